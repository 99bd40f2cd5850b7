/*
 * Checked exception with only the default constructor; its type alone carries meaning.
 */
package com.calvetec.fieldnotesv3.exception;

public class FieldNotesLockedException extends Exception {
}
