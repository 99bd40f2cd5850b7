/*
 * Checked exception carrying no message or cause; its type alone signals.
 */
package com.calvetec.fieldnotesv3.exception;

public class FieldNotesConflictException extends Exception {
}
