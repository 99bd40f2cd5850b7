/*
 * Immutable event holding one flag: whether the email completed successfully.
 */
package com.calvetec.fieldnotesv3.event;

public class EmailCompletedEvent {
    public final boolean success;

    public EmailCompletedEvent(boolean success) {
        this.success = success;
    }
}
