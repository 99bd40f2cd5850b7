/*
 * Holds one row of the messages table in memory. It is built either from explicit values or from a
 * Cursor read by column position. The timestamp is kept in seconds and is turned into a short date
 * only when it is displayed. The read flag is the only field that can change after construction.
 */
package com.calvetec.fieldnotesv3.db;

import android.database.Cursor;

import java.text.DateFormat;
import java.util.Date;

/**
 * Implementation of a local version of a Message.
 */
public class Message {
    private int     mId;

    private int     mMessageId;
    private long    mTimeStamp;
    private int     mAssignedTaskId;
    private String  mText;
    private String  mFromPerson;
    private boolean mIsRead;

    public Message(int id, int messageId, long timeStamp, int assignedTaskId, String text, String fromPerson, boolean isRead) {
        mId = id;
        mMessageId = messageId;
        mTimeStamp = timeStamp;
        mAssignedTaskId = assignedTaskId;
        mText = text;
        mFromPerson = fromPerson;
        mIsRead = isRead;
    }


    public String getText() {
        return mText;
    }

    public int getId() {
        return mId;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public int getAssignedTaskId() {
        return mAssignedTaskId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getFormattedDate() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        // mTimeStamp holds seconds and Date expects milliseconds, so a stored 1000 becomes
        // 1,000,000 ms; the multiplication is done as long so it cannot overflow int.
        return format.format(new Date(mTimeStamp*1000L));
    }


    public String getFromPerson() {
        return mFromPerson;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setIsRead(boolean isRead) {
        mIsRead = isRead;
    }

    /**
     * Reads columns by index, so the cursor must list them in the order of
     * MessageDbAdapter.COLUMNS: _id, message_id, timestamp, assigned_task_id, message,
     * from_person, is_read.
     */
    public Message(Cursor cursor) {
        mId = cursor.getInt(0);
        mMessageId = cursor.getInt(1);
        mTimeStamp = cursor.getInt(2);
        mAssignedTaskId = cursor.getInt(3);
        mText = cursor.getString(4);
        mFromPerson = cursor.getString(5);
        // Any non-zero stored value counts as read, so 1 gives true and 0 gives false.
        mIsRead = cursor.getInt(6) != 0;
    }
}
