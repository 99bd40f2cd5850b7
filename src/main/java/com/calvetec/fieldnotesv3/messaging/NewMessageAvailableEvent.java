/*
 * Event carrying a list of (messageId, assignedTaskId) pairs, one per message update. The
 * constructor keeps the list reference it is given.
 */
package com.calvetec.fieldnotesv3.messaging;

import java.util.List;

public class NewMessageAvailableEvent {

  public static class MessageUpdateInfo {
    public MessageUpdateInfo(int messageId, int assignedTaskId) {
      this.messageId = messageId;
      this.assignedTaskId = assignedTaskId;
    }
    public int messageId;
    public int assignedTaskId;

  }


  public List<MessageUpdateInfo> messageUpdates;

  public NewMessageAvailableEvent(List<MessageUpdateInfo> messageUpdates) {
    this.messageUpdates = messageUpdates;
  }
}
