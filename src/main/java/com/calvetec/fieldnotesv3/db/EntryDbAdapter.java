/*
 * Saves, changes, deletes and loads Entry rows in the entries table. Each database method gets the
 * shared DatabaseConnection instance, runs its statement or query and closes it before returning.
 * The exceptions are fetchAllCursor and the two public methods built on it, which hand back an
 * open cursor. Where clauses are built by joining integers into SQL text, and only the uuid lookup
 * escapes its string. Reads list COLUMNS in a fixed order because Entry(Cursor) picks fields by
 * position, and writes go through populateContentValues so inserts and updates set the same
 * columns.
 */
package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

public class EntryDbAdapter {

    /**
     * Order matches the positions Entry(Cursor) reads, 0 id to 24 endpointName; the last item adds
     * a constant 0 in a column named _id to every row, which Entry never reads.
     */
    public static final String[] COLUMNS = new String[]{"id", "entry_id", "capture_time", "file_path", "description", "latitude", "longitude", "preview_file_path", "remote_path", "uuid", "assigned_task_id", "media_type", "remoteURL",
            "remoteUsername", "remotePassword", "SHA", "shardSHAs", "shardSize", "numSHAs", "fileSize", "bytesUploaded", "state", "duration", "endpointId", "endpointName", "0 _id"};

    public EntryDbAdapter(){

    }

    public void createEntry(Entry pEntry) {
        DatabaseConnection database = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(23);
        // assigned_task_id is only written here, since populateContentValues leaves it out, so
        // later updates never change an entry's task.
        values.put("assigned_task_id", pEntry.getAssignedTaskId());
        populateContentValues(values, pEntry);

        // Stores the inserted row id on the entry, narrowed to int, so later updates by id and
        // setShardSHA can find the row.
        pEntry.setId((int) database.insert("entries", null, values));
        database.close();
    }

    /** updates the entry based on its id */
    public void updateEntry(Entry pEntry) {
        // Rewrites every column populateContentValues sets for the row whose local id matches.
        updateDbEntry(pEntry, "id=" + pEntry.getId());
    }

    /** updates the entry based on its entry id */
    public boolean updateEntryStateByEntryId(int pEntryId, int pState){
        DatabaseConnection database = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(1);
        values.put("state", pState);
        // Matches every row with that entry_id, and reports true when the update counted at least
        // one.
        int updatedEntries = database.update("entries", values, "entry_id=" + pEntryId, null);
        database.close();
        return updatedEntries > 0;
    }

    public void updateEntryState(Entry pEntry, int pState){
        DatabaseConnection database = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(1);
        values.put("state", pState);
        database.update("entries", values, "id=" + pEntry.getId(), null);
        database.close();
    }

    public void updateSHAs(Entry pEntry, String pSHAs){
        DatabaseConnection database = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(1);
        values.put("shardSHAs", pSHAs);
        database.update("entries", values, "id=" + pEntry.getId(), null);
        database.close();
    }

    private void updateDbEntry(Entry pEntry, String pSelection){
        DatabaseConnection database = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(21);
        populateContentValues(values, pEntry);
        database.update("entries", values, pSelection, null);
        database.close();
    }

    public void deleteEntry(int pEntryId) {
        DatabaseConnection database = DatabaseConnection.getInstance();
        database.delete("entries", "id=" + pEntryId, null);
        database.close();
    }

    public void deleteAllEntriesForTask(int pAssignedTaskId) {
        DatabaseConnection database = DatabaseConnection.getInstance();
        database.delete("entries", "assigned_task_id=" + pAssignedTaskId, null);
        database.close();
    }

    /**
     * Covers every column except id and assigned_task_id; shard hashes go in as the newline-joined
     * string from getShardShaString.
     */
    private void populateContentValues(ContentValues pValues, Entry pEntry){

        pValues.put("entry_id", pEntry.getEntryId());
        pValues.put("capture_time", pEntry.getCaptureTime());
        pValues.put("description", pEntry.getDescription());
        pValues.put("latitude", pEntry.getLatitude());
        pValues.put("longitude", pEntry.getLongitude());
        pValues.put("file_path", pEntry.getFilePath());
        pValues.put("preview_file_path", pEntry.getPreviewFilePath());
        pValues.put("media_type", pEntry.getMediaType());
        pValues.put("uuid", pEntry.getUuid());
        pValues.put("remote_path", pEntry.getRemotePreviewPath());

        pValues.put("remoteURL", pEntry.getRemoteURL());
        pValues.put("remoteUsername", pEntry.getRemoteUsername());
        pValues.put("remotePassword", pEntry.getRemotePassword());
        pValues.put("SHA", pEntry.getSHA());
        pValues.put("shardSHAs", pEntry.getShardShaString());
        pValues.put("shardSize", pEntry.getShardSize());
        pValues.put("numSHAs", pEntry.getNumSHAs());
        pValues.put("fileSize", pEntry.getFileSizeInBytes());
        pValues.put("bytesUploaded", pEntry.getBytesUploaded());
        pValues.put("state", pEntry.getState());
        pValues.put("duration", pEntry.getDuration());
        pValues.put("endpointId", pEntry.getEndpointId());
        pValues.put("endpointName", pEntry.getEndpointName());

    }
    public Cursor fetchForAssignedTaskCursor(int pAssignedTaskId, boolean pUploadedOnly ){
        String where = "assigned_task_id=" + pAssignedTaskId;
        // Uploaded-only keeps states 100 and up; both forms list newest entry_id first.
        if(pUploadedOnly){
            where += " AND state >= "+ Entry.UPLOADED_STATES_START;
        }

        return fetchAllCursor(where,"entry_id DESC, id DESC");
    }

    public Cursor fetchUploadingCursor(){
        // The <= includes 100, so entries waiting for confirmation appear alongside all unsent
        // ones; sorting by state puts uploading (0) first.
        String where = "state <= "+ Entry.UPLOADED_STATES_START;
        return fetchAllCursor(where, "state, entry_id DESC");
    }

    public Entry[] fetchForAssignedTask(int pAssignedTaskId){
        String where = "assigned_task_id=" + pAssignedTaskId;
        return fetchAll(where, "state, id DESC");
    }

    public Entry[] fetchNotUploaded(){
        // Strictly below 100, unlike the <= queries, so waiting-for-confirmation entries are left
        // out; oldest row first.
        String where = "state < "+ Entry.UPLOADED_STATES_START;
        return fetchAll(where, "id ASC");
    }

    public Entry[] fetchUploading(){
        // Only uploading and queued; paused, failed, incomplete and cancelled entries are
        // excluded.
        String where = "state = "+ Entry.STATE_UPLOAD_QUEUED + " OR state = " + Entry.STATE_UPLOADING;
        return fetchAll(where, "id DESC");
    }

    public Entry[] fetchUploadingOrPending(){
        String where = "state <= "+ Entry.UPLOADED_STATES_START;
        return fetchAll(where, "id DESC");
    }

    public Entry[] fetchUploadingOrPendingAscending(){
        String where = "state <= "+ Entry.UPLOADED_STATES_START;
        return fetchAll(where, "id ASC");
    }


    public void resetAllUploads(){
        // queues again every entry whose upload has not reached an uploaded state
        DatabaseConnection database = DatabaseConnection.getInstance();

        // Picks every state below 100, including paused, failed and cancelled, and sets each to
        // queued one row at a time; state 100 is left alone.
        Entry[] uploadingTasks = fetchAll("state < "+ Entry.UPLOADED_STATES_START,null);
        Log.d("","UPDATEDB: found "+uploadingTasks.length);
        ContentValues queued = new ContentValues(1);
        queued.put("state", Entry.STATE_UPLOAD_QUEUED);
        for ( Entry entryAwatingUploadResetDone : uploadingTasks ) {
            int id = entryAwatingUploadResetDone.getId();
            database.update("entries", queued,"id=" + id, null);
            Log.d("","UPDATEDB: updating entry id "+id+" "+entryAwatingUploadResetDone.getDescription());
        }

        database.close();
    }

    public Entry fetchByEntryId(int pId) {
        return fetchOne("entry_id=" + pId);
    }

    public Entry fetchById(int pId) {
        return fetchOne("id=" + pId);
    }

    public Entry fetchByUuid(String pUuid) {
        // String.valueOf turns a null uuid into the text null, and sqlEscapeString wraps the value
        // in single quotes, doubling any inside, e.g. ab'c becomes 'ab''c'.
        return fetchOne("uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(pUuid)));
    }

    private Entry fetchOne(String pWhere){
        DatabaseConnection database = DatabaseConnection.getInstance();
        Cursor entryCursor = database.query("entries", COLUMNS, pWhere, null);
        Entry entry = null;
        // Only the first matching row is read; no match returns null.
        if(entryCursor.moveToNext())  {
            entry = new Entry(entryCursor);
        }
        entryCursor.close();
        database.close();
        return entry;
    }

    private Entry[] fetchAll(String pWhere, String pOrder){
        DatabaseConnection database = DatabaseConnection.getInstance();
        Cursor cursor = database.query("entries", COLUMNS, pWhere, pOrder );

        // The array is sized from getCount, so the loop fills exactly that many slots.
        Entry[] tasks = new Entry[cursor.getCount()];

        int index = 0;
        while(cursor.moveToNext())  {
            tasks[index] = new Entry(cursor);
            index++;
        }
        cursor.close();
        database.close();
        return tasks;
    }

    private Cursor fetchAllCursor(String pWhere, String pOrder){
        DatabaseConnection database = DatabaseConnection.getInstance();
        // The caller owns the returned cursor and must close it when done.
        Cursor cursor = database.query("entries", COLUMNS, pWhere, pOrder );

        //Intentionally left out database.close() as this method returns a cursor;
        return cursor;
    }
}
