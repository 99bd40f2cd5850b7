/*
 * Brings an SQLite database to schema version 18 for the entries, projects, assigned_tasks,
 * messages and uploaded_shards tables. populate reads the stored version. A database at 10 through
 * 17 enters the switch at its own version and falls through every later upgrade step. Any other
 * version below 18 has all five tables dropped and rebuilt from scratch. Both paths end by
 * stamping version 18, so a second call does nothing, and each upgrade step expects the schema
 * left by the one before it.
 */
package com.calvetec.fieldnotesv3.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseHelper {

    /**
     * Target schema version. Raising it without adding a case for the previous value would send
     * databases at that value to the default branch, which drops every table and its rows.
     */
    private static final int DATABASE_VERSION = 18;

    public DatabaseHelper(){

    }

    public void populate(SQLiteDatabase database){
        Log.d("","DB:POPULATE " + database.getVersion()+" "+DATABASE_VERSION);
        // Databases already at 18, or newer, are left entirely untouched.
        if(database.getVersion() < DATABASE_VERSION){
            Log.i("DatabaseHelper", "Database version existing="+database.getVersion() + " new="+ DATABASE_VERSION);
            // Upgrades are cumulative: each case falls through to the next one
            switch(database.getVersion()){
                // Each case label is the version being upgraded from: a version-12 database runs
                // V12, V13, V14, V15, V16 and V17 in that order, six steps, and ends with the v18
                // columns.
                case 10:
                    upgradeTablesV10(database);
                case 11:
                    upgradeTablesV11(database);
                case 12:
                    upgradeTablesV12(database);
                case 13:
                    upgradeTablesV13(database);
                case 14:
                    upgradeTablesV14(database);
                case 15:
                    upgradeTablesV15(database);
                case 16:
                    upgradeTablesV16(database);
                case 17:
                    upgradeTablesV17(database);
                    // Without this break a v17 upgrade would fall into default and drop the tables
                    // it just altered.
                    break;
                default:
                    //This should only be when version < 10
                    dropTables(database);
                    // The fresh tables already carry every column added by the upgrade steps, so
                    // nothing else runs on this path.
                    createTables(database);
                    break;
            }

            // Reached only if every execSQL above returned; an exception leaves the old version
            // stored, so the next call re-enters the switch at the same case.
            database.setVersion(DATABASE_VERSION);
        }
    }

    void dropTables(SQLiteDatabase database){
        Log.d("DatabaseHelper", "drop tables");
        database.execSQL("DROP TABLE IF EXISTS entries");
        database.execSQL("DROP TABLE IF EXISTS projects");
        database.execSQL("DROP TABLE IF EXISTS assigned_tasks");
        database.execSQL("DROP TABLE IF EXISTS messages");
        database.execSQL("DROP TABLE IF EXISTS uploaded_shards");
    }

    /**
     * Runs plain CREATE TABLE without IF NOT EXISTS, so it relies on the tables being gone, as
     * dropTables leaves them.
     */
    void createTables(SQLiteDatabase database){
        Log.d("DatabaseHelper", "create tables");
        database.execSQL("CREATE TABLE projects (project_id INTEGER PRIMARY KEY, name TEXT, brand_name TEXT, brand_logo_url TEXT, background_picture_url TEXT, colour INTEGER, last_updated LONG, assigned_task_count INTEGER, project_position INTEGER )");
        database.execSQL("CREATE TABLE assigned_tasks (task_id INTEGER PRIMARY KEY, project_id INTEGER, title TEXT, picture_url TEXT, description TEXT, deadline LONG,completed INTEGER, video_brief_url TEXT, criteria TEXT, reward TEXT, entries_completed TEXT, entries_failed TEXT, viewed INTEGER, minimum_number_entries INTEGER, completion_timestamp LONG, task_position INTEGER, expired INTEGER, has_unread_messages INTEGER, entries_read_only TEXT, task_type TEXT, state TEXT, buttons_order TEXT DEFAULT 'video photo text audio')");
        database.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, entry_id INTEGER, capture_time INT8, file_path VARCHAR(255), description TEXT, latitude NUMERIC(8,4), longitude NUMERIC(8,4), preview_file_path VARCHAR(255), remote_path VARCHAR(255), uuid VARCHAR(255), assigned_task_id INTEGER, media_type INTEGER, remoteURL TEXT, remoteUsername TEXT, remotePassword TEXT, SHA TEXT, shardSHAs TEXT, shardSize INT, numSHAs INT, fileSize LONG, bytesUploaded LONG, state INT, duration INTEGER, endpointId TEXT, endpointName TEXT)");
        database.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, message_id TEXT, timestamp LONG, assigned_task_id INTEGER, message TEXT, from_person TEXT, is_read INTEGER )");
        database.execSQL("CREATE TABLE uploaded_shards (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, entry_id INTEGER, shard TEXT)");
    }

    private void upgradeTablesV10(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v10");
        database.execSQL("ALTER TABLE projects ADD project_position INTEGER" );
    }

    private void upgradeTablesV11(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v11");
        // Creates messages, so a database reaching this step must not already have that table, or
        // the CREATE fails.
        database.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, message_id TEXT, timestamp LONG, assigned_task_id INTEGER, message TEXT, from_person TEXT, is_read INTEGER )");
        database.execSQL("ALTER TABLE assigned_tasks ADD has_unread_messages INTEGER");
    }

    private void upgradeTablesV12(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v12");
        database.execSQL("ALTER TABLE assigned_tasks ADD entries_read_only TEXT");
    }

    private void upgradeTablesV13(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v13");
        database.execSQL("ALTER TABLE entries ADD duration INTEGER");
    }

    private void upgradeTablesV14(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v14");
        // Written as task_Type, but SQLite matches column names without regard to case, so it is
        // the same task_type column createTables defines.
        database.execSQL("ALTER TABLE assigned_tasks ADD task_Type TEXT");
    }

    private void upgradeTablesV15(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v15");
        database.execSQL("CREATE TABLE uploaded_shards (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, entry_id INTEGER, shard TEXT)");
        database.execSQL("ALTER TABLE entries ADD endpointId TEXT");
        database.execSQL("ALTER TABLE entries ADD endpointName TEXT");
    }

    private void upgradeTablesV16(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v16");
        database.execSQL("ALTER TABLE assigned_tasks ADD state TEXT");
    }

    private void upgradeTablesV17(SQLiteDatabase database){
        Log.d("DatabaseHelper", "upgrade tables for v17");
        // The DEFAULT also applies to rows already in the table, so existing tasks read back
        // 'video photo text audio' rather than NULL.
        database.execSQL("ALTER TABLE assigned_tasks ADD buttons_order TEXT DEFAULT 'video photo text audio'");

    }

}
