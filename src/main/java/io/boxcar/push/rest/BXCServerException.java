/*
 * Checked exception for push-server failures that can carry an ErrorResponse along with the usual
 * message and cause. Every constructor sets networkResponse exactly once, and those without an
 * ErrorResponse argument set it to null, so callers must null-check it before reading.
 */
package io.boxcar.push.rest;

import java.io.Serializable;

public class BXCServerException extends Exception implements Serializable {

    public final ErrorResponse networkResponse;

    public BXCServerException() {
        networkResponse = null;
    }

    public BXCServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        networkResponse = null;
    }

    public BXCServerException(String detailMessage) {
        super(detailMessage);
        networkResponse = null;
    }

    public BXCServerException(Throwable throwable) {
        super(throwable);
        networkResponse = null;
    }

    /**
     * Neither message nor cause is set here, so getMessage() returns null and networkResponse
     * holds the only detail.
     */
    public BXCServerException(ErrorResponse response) {
        networkResponse = response;
    }

    public BXCServerException(String detailMessage, Throwable throwable, ErrorResponse response) {
        super(detailMessage, throwable);
        networkResponse = response;
    }

    public BXCServerException(String detailMessage, ErrorResponse response) {
        super(detailMessage);
        networkResponse = response;
    }

    public BXCServerException(Throwable throwable, ErrorResponse response) {
        super(throwable);
        networkResponse = response;
    }

    /**
     * Fixed value so serialized instances stay compatible while the class shape is unchanged.
     */
    public static final long serialVersionUID = 6356046504089078269L;

}
