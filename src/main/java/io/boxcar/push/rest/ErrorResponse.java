package io.boxcar.push.rest;

import java.io.Serializable;
import java.util.Map;

/**
 * The server's reply to a failed request: status, body, headers and the not-modified flag.
 */
public class ErrorResponse implements Serializable {
    public final int status;
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public ErrorResponse(int status, byte[] data, Map<String, String> headers, boolean notModified) {
        this.status = status;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }
}
