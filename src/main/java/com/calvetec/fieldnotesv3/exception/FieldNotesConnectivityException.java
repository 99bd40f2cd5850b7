/*
 * Checked, message-less exception; catching it also catches its subclass
 * FieldNotesExpiredException.
 */
package com.calvetec.fieldnotesv3.exception;

public class FieldNotesConnectivityException extends Exception {
}
