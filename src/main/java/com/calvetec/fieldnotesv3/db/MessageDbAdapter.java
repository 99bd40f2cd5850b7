package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Creates an interface for the messages table
 */
public class MessageDbAdapter {
    /**
     * The order here must match the indexes read by Message(Cursor), 0 through 6.
     */
    public static final String[] COLUMNS = { "_id", "message_id", "timestamp", "assigned_task_id", "message", "from_person", "is_read" };

    /**
     * Creates a new message in the table
     * @param message the details of the messages to save
     */
    public void createMessage(Message message) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        ContentValues values = new ContentValues(8);
        populateContentValues(values, message, true);

        db.insert("messages", null, values);

        db.close();
    }

    /**
     * Updates an existing message with the given data
     * @param message the message and details of the message to update
     * @return the number of rows updated
     */
    public int updateMessage(Message message) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        ContentValues values = new ContentValues(8);
        populateContentValues(values, message, true);

        // Matches on the local _id and returns the number of rows changed, 0 if no row has that
        // id.
        int id = db.update("messages", values, "_id=" + message.getId(), null);

        db.close();

        return id;
    }

    /**
     * Updates an existing message with the given data
     * @param message the message and details of the message to update
     * @return the number of rows updated
     */
    public int updateMessageWithMessageId(Message message) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        ContentValues values = new ContentValues(8);
        // is_read is left out, so refreshing a message from incoming data keeps the local read
        // flag.
        populateContentValues(values, message, false);

        int id = db.update("messages", values, "message_id=" + message.getMessageId(), null);

        db.close();

        return id;
    }

    /**
     * Either updates an existing message or creates a new one
     * @param message the details of the message
     */
    public void createOrUpdateMessage(Message message) {
        // Updates by message_id first and inserts only when no row matched, so a message already
        // stored gets no second row.
        if (updateMessageWithMessageId(message) == 0) {
            createMessage(message);
        }
    }

    /**
     * Removes a message from the database
     * @param messageId the ID of the messages to remove
     */
    public void deleteMessage(int messageId) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        // Matches the local _id column, so pass Message.getId(), not getMessageId().
        db.delete("messages", "_id=" + messageId, null);

        db.close();
    }

    /**
     * _id is never written. With all false, is_read is omitted and the stored value stays
     * untouched.
     */
    private void populateContentValues(ContentValues values, Message message, boolean all) {
        values.put("message_id", message.getMessageId());
        values.put("timestamp", message.getTimeStamp());
        values.put("assigned_task_id", message.getAssignedTaskId());
        values.put("message", message.getText());
        values.put("from_person", message.getFromPerson());
        if (all) {
            values.put("is_read", message.isRead() ? 1 : 0);
        }
    }

    /**
     * Rows are ordered by timestamp.
     */
    public Cursor fetchForAssignedTaskCursor(int taskId) {
        return fetchAllCursor("assigned_task_id=" + taskId, "timestamp");
    }

    public Cursor fetchUnreadForAssignedTaskCursor(int taskId) {
        return fetchAllCursor("assigned_task_id=" + taskId + " AND is_read=0", "timestamp");
    }

    public Message[] fetchForAssignedTask(int taskId) {
        return fetchAll("assigned_task_id=" + taskId, "timestamp");
    }

    public Message[] fetchAllUnreadMessages() {
        return fetchAll("is_read=0", "timestamp");
    }
    public Message[] fetchUnreadForTask(int taskId) {
        return fetchAll("is_read=0 AND assigned_task_id=" + taskId, "timestamp");
    }

    private Message[] fetchAll(String where, String order) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        Cursor cursor = db.query("messages", COLUMNS, where, order);
        // The array is sized from the row count up front and filled one slot per row. No match
        // gives an empty array, not null.
        Message[] messages = new Message[cursor.getCount()];

        int i=0;
        while (cursor.moveToNext()) {
            messages[i] = new Message(cursor);
            i++;
        }
        cursor.close();

        db.close();

        return messages;
    }

    private Cursor fetchAllCursor(String where, String order) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        Cursor cursor = db.query("messages", COLUMNS, where, order);

        db.close();

        return cursor;
    }
}
