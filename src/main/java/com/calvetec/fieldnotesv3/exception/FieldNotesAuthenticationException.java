/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.calvetec.fieldnotesv3.exception;

public class FieldNotesAuthenticationException extends Exception {
}
