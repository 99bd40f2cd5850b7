/*
 * Bundles the seven values that describe an upload session. All are private and final, they are
 * set once in the constructor, and nothing in the class reads them back. The snake_case field
 * names are kept exactly as written.
 */
package com.calvetec.fieldnotesv3.data;

import java.util.List;

public class UploadSessionInformation {
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final String token_id;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final String session_claim;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final List<String> filesize;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final String partition;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final String hmac;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final String client;
    @SuppressWarnings({"unused", "CanBeFinal"})
    private final double latency;

    /**
     * Each argument is stored as given; the filesize list is kept by reference, so later changes
     * to that list show up in this object.
     */
    public UploadSessionInformation(String token_id, String session_claim, List<String> filesize, String partition, String hmac, String client, double latency) {
        this.token_id = token_id;
        this.session_claim = session_claim;
        this.filesize = filesize;
        this.partition = partition;
        this.hmac = hmac;
        this.client = client;
        this.latency = latency;
    }
}
