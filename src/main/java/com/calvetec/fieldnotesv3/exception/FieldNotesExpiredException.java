package com.calvetec.fieldnotesv3.exception;

/**
 * The user's login has expired; callers that only declare connectivity failures pass it on.
 */
public class FieldNotesExpiredException extends FieldNotesConnectivityException {
}
