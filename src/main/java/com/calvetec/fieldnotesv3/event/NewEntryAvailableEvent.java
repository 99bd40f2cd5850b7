/*
 * Immutable event naming the assigned task whose new entry is available.
 */
package com.calvetec.fieldnotesv3.event;

public class NewEntryAvailableEvent {
    public final int assignedTaskId;

    public NewEntryAvailableEvent(int assignedTaskId) {
        this.assignedTaskId = assignedTaskId;
    }
}
