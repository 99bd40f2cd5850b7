/*
 * Ids parsed from a push URL by MessagingHelper.getMessageInfo.
 */
package com.calvetec.fieldnotesv3.messaging;

public class MessageInfo {
    public int projectId;
    public int assignedTaskId;
    public int messageId;
}
