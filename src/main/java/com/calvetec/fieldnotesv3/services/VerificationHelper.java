/*
 * Checks HTTP responses for server headers: an Apache response must carry an
 * X-Fieldnotes-Verification header equal to the expected value, and a Retrofit response must carry
 * any X-Can-Request-Id header.
 */
package com.calvetec.fieldnotesv3.services;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import retrofit2.Response;

public class VerificationHelper {

    public static boolean checkForVerificationHeader(HttpResponse response, String expectedVerificationHeaderValue) {
        if (response != null) {
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
                // A null expected value never matches, so the result is then false.
                if (header.getName().equals("X-Fieldnotes-Verification") && expectedVerificationHeaderValue != null
                        && expectedVerificationHeaderValue.equals(header.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean verifyUploadHeader(Response<?> response) {
        return response != null && response.headers().get("X-Can-Request-Id") != null;
    }

}
