/*
 * Stores AssignedTask objects in the assigned_tasks table through the shared DatabaseConnection.
 * Each public call gets the instance, does one operation and closes it before returning. Reads
 * select COLUMNS in the order the AssignedTask Cursor constructor indexes, and writes build their
 * values with getContentValues. Where clauses are built by concatenating integer ids or the
 * current time in milliseconds into SQL text.
 */
package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class AssignedTaskDbAdapter {

    /**
     * The position of each name is the cursor index AssignedTask reads, so reordering or inserting
     * a name here shifts every field after it.
     */
    private static final String[] COLUMNS = {
            "task_id",
            "project_id",
            "title",
            "picture_url",
            "description",
            "deadline",
            "completed",
            "video_brief_url",
            "criteria",
            "reward",
            "entries_completed",
            "entries_failed",
            "viewed",
            "minimum_number_entries",
            "completion_timestamp",
            "task_position",
            "expired",
            "has_unread_messages",
            "entries_read_only",
            "task_type",
            "state",
            "buttons_order"
    };

    /**
     * getContentValues leaves out task_id, so it is added only on insert; this way update never
     * changes a row's key.
     */
    public void create(AssignedTask task) {
        DatabaseConnection connection = DatabaseConnection.getInstance();

        ContentValues initialValues = getContentValues(task);
        initialValues.put("task_id", task.getId());

        connection.insert("assigned_tasks", null, initialValues);
        connection.close();
    }

    public void update(AssignedTask task) {
        DatabaseConnection connection = DatabaseConnection.getInstance();
        connection.update("assigned_tasks", getContentValues(task),
                "task_id=" + task.getId(), null);
        connection.close();
    }

    public ContentValues getContentValues(AssignedTask task) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("project_id", task.getProjectId());
        initialValues.put("title", task.getTitle());
        initialValues.put("picture_url", task.getPictureUrl());
        initialValues.put("description", task.getDescription());
        initialValues.put("deadline", task.getDeadline());
        initialValues.put("completed", task.hasBeenCompleted() ? 1 : 0);
        initialValues.put("video_brief_url", task.getVideoBriefUrl());
        initialValues.put("criteria", task.getCriteria());
        initialValues.put("reward", task.getReward());
        initialValues.put("entries_completed", task.getEntriesCompletedAsString());
        initialValues.put("entries_failed", task.getEntriesFailedAsString());
        initialValues.put("viewed", task.hasBeenViewed() ? 1 : 0);
        initialValues.put("minimum_number_entries", task.getMinimumNumberOfEntries());
        initialValues.put("completion_timestamp", task.getCompletionTimestamp());
        initialValues.put("task_position", task.getTaskPosition());
        initialValues.put("expired", task.getExpired());
        initialValues.put("has_unread_messages", task.hasUnreadMessages());
        initialValues.put("entries_read_only", task.getEntriesReadOnlyAsString());
        initialValues.put("task_type", task.getTaskType());
        initialValues.put("state", task.getState());
        initialValues.put("buttons_order", task.getButtonsOrderString());

        return initialValues;
    }

    /**
     * Reads only the task_id column; the list is presized to the row count and filled in cursor
     * order.
     */
    public ArrayList<Integer> fetchAllIds() {
        DatabaseConnection connection = DatabaseConnection.getInstance();
        Cursor cursor = connection.query("assigned_tasks",
                new String[] {"task_id"}, null, null);
        ArrayList<Integer> ids = new ArrayList<Integer>(cursor.getCount());
        while(cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        connection.close();
        return ids;
    }

    public AssignedTask fetchById(int id) {
        return fetchOne("task_id=" + id);
    }

    public AssignedTask[] fetchByProjectId(int projectId) {
        return fetchAll("project_id = " + projectId, "task_position ASC");
    }
    /**
     * In SQL a NULL state fails the != comparison, so only rows whose state is a non-null value
     * other than 'hidden' are returned.
     */
    public AssignedTask[] fetchNonHiddenByProjectId(int projectId) {
        return fetchAll("project_id = " + projectId + " AND "
                + "state != 'hidden'", "task_position ASC");
    }

    /**
     * Compares the stored deadline with the current time, not the expired column. A deadline equal
     * to now counts as open. Both open and closed lists put the latest deadline first.
     */
    public AssignedTask[] fetchOpen() {
        return fetchAll("deadline >= " + System.currentTimeMillis(), "deadline DESC");
    }

    public AssignedTask[] fetchClosed() {
        return fetchAll("deadline < " + System.currentTimeMillis(), "deadline DESC");
    }

    public void deleteAssignedTaskById(int id) {
        DatabaseConnection connection = DatabaseConnection.getInstance();
        connection.delete("assigned_tasks", "task_id=" + id, null);
        connection.close();
    }

    /**
     * Returns null when no row matches; if several match, only the first row the cursor returns is
     * used.
     */
    private AssignedTask fetchOne(String whereClause) {
        DatabaseConnection connection = DatabaseConnection.getInstance();

        Cursor cursor = connection.query("assigned_tasks", COLUMNS, whereClause, null);
        AssignedTask task = null;
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            task = new AssignedTask(cursor);
        }
        cursor.close();
        connection.close();

        return task;
    }

    private AssignedTask[] fetchAll(String whereClause, String sortOrder) {
        DatabaseConnection connection = DatabaseConnection.getInstance();

        Cursor cursor = connection.query("assigned_tasks", COLUMNS, whereClause,
                sortOrder);
        // The array is sized from the row count and filled in the cursor's sort order.
        AssignedTask[] assignedTasks = new AssignedTask[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            assignedTasks[index] = new AssignedTask(cursor);
            ++index;
        }
        cursor.close();
        connection.close();

        return assignedTasks;
    }
}
