/*
 * Records which shard hashes have already been uploaded for each entry, with one row per entry id
 * and sha pair. Each method takes the shared DatabaseConnection, runs one statement and closes it
 * again. Shards can be added, checked, listed, or removed one at a time or all at once for an
 * entry. The sha is placed into the where clause as a quoted literal, so it always passes through
 * escape first.
 */
package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide an interface for the uploaded shards table
 */
public class UploadedShardDbAdapter {

    /**
     * Despite its name, this holds the table name that every query targets.
     */
    private static final String DATABASE_NAME = "uploaded_shards";
    private static final String ENTRY_ID   = "entry_id";
    private static final String SHARD      = "shard";

    /**
     * No check for an existing row is made here, so adding the same sha twice stores two rows.
     */
    public void addShard(int entryId, String sha) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        ContentValues values = new ContentValues(2);
        values.put(ENTRY_ID, entryId);
        values.put(SHARD, sha);

        db.insert(DATABASE_NAME, null, values);

        db.close();
    }

    public void clearShards(int entryId) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        db.delete(DATABASE_NAME, ENTRY_ID + "=" + entryId, null);

        db.close();
    }

    public void clearShardBySHA(int entryId, String sha) {
        DatabaseConnection db = DatabaseConnection.getInstance();

        // Only the row matching both the entry and the sha is removed; for example, a sha of a'b
        // is written as 'a''b' in the clause.
        db.delete(DATABASE_NAME, ENTRY_ID + "=" + entryId + " AND " + SHARD + "='" + escape(sha) + "'", null);

        db.close();
    }

    public boolean containsShard(int entryId, String sha) {
        DatabaseConnection db = DatabaseConnection.getInstance();
        Cursor cursor = db.query(DATABASE_NAME, new String[]{ SHARD }, ENTRY_ID + "=" + entryId + " AND " + SHARD + "='" + escape(sha) + "'", null);

        // Any match gives true, so duplicate rows still count as one answer.
        boolean contains = cursor.getCount() > 0;

        cursor.close();
        db.close();

        return contains;
    }

    /**
     * Returns an empty list when the entry has no recorded shards.
     */
    public List<String> getUploadedShards(int entryId) {
        List<String> shards = new ArrayList<String>();
        DatabaseConnection db = DatabaseConnection.getInstance();
        Cursor cursor = db.query(DATABASE_NAME, new String[]{ SHARD }, ENTRY_ID + "=" + entryId, null);

        while (cursor.moveToNext()) {
            shards.add(cursor.getString(0));
        }

        cursor.close();
        db.close();

        return shards;
    }

    /**
     * Doubles single quotes so the value is safe inside a quoted SQL string literal
     */
    private static String escape(String value) {
        // A null sha becomes the quoted text 'null', so the clause compares against that string
        // rather than testing for SQL NULL.
        return value == null ? "null" : value.replace("'", "''");
    }
}
