/*
 * Holds a status string, a session claim and its time-to-live. Nothing in the class assigns these
 * fields; they are only read through accessors.
 */
package com.calvetec.fieldnotesv3.data;

public class EndPointStatus {
    private static final String STATUS_ONLINE = "online";

    private String status;
    private String session_claim;
    private int claim_ttl;

    public String status() {
        return status;
    }

    public String sessionClaim(){
        return session_claim;
    }

    public int claimTtl(){ return claim_ttl; }

    /**
     * True only for an exact, case-sensitive match with "online".
     */
    public boolean isOnline(){
        return status.equals(STATUS_ONLINE);
    }
}
