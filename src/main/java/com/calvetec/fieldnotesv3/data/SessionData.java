/*
 * Holds a session id and its time-to-live, exposed through accessors without the snake_case field
 * names.
 */
package com.calvetec.fieldnotesv3.data;

public class SessionData {
    private String session_id;
    private long ttl;

    public String sessionId(){
        return session_id;
    }
    public long ttl(){
        return ttl;
    }
}
