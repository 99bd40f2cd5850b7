package com.calvetec.fieldnotesv3.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvetec.fieldnotesv3.application.FieldNotesApplication;

/**
 * singleton class that ensures only one database connection is created per DB.
 *
 */
public class DatabaseConnection {

    private static final String DATABASE_FILE = FieldNotesApplication.FILES_DIRECTORY + "/fieldnotes" ;
    private static final String DATABASE_FILE_DEBUG = "/data/data/com.calvetec.fieldnotesv3/databases/fieldnotes" ;

    private SQLiteDatabase mDatabase;
    private static DatabaseConnection mConnection;
    private static int sInstances = 0; // number of getInstance() calls not yet balanced by close()

    /**
     * The database opens here, so the first getInstance call does the open.
     */
    private DatabaseConnection() {
        mDatabase = getDatabase();
    }

    /**
     * Counts how many callers reference the single instance of
     * mConnection. When that number reaches 0, the database connection can be
     * closed
     *
     * @return the shared connection
     */
    public static synchronized DatabaseConnection getInstance() {
        // Every getInstance call must be matched by exactly one close(). The count rises even when
        // the instance already exists.
        sInstances++;

        if (mConnection == null) {
            mConnection = new DatabaseConnection();
        }

        return mConnection;
    }

    /**
     * Reuses an open handle. Otherwise it opens the file, creating it if needed, and runs
     * DatabaseHelper.populate. If opening throws, the exception is only logged and mDatabase stays
     * null.
     */
    private synchronized SQLiteDatabase getDatabase() {
        // if mDatabase != null then that says that there is
        // an open database connection and we can just re-use it
        if (mDatabase != null) {
            return mDatabase;
        }

        try {
                // start up database
                mDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception e) {
            Log.w("FieldNotes", Thread.currentThread().getName()
                    + ": Exception opening database", e);
        }

        DatabaseHelper helper = new DatabaseHelper();
        helper.populate(mDatabase);

        return mDatabase;
    }

    /**
     * Drops and recreates all tables. With no handle open, the file is opened read-write without
     * being created. If that open fails, nothing is dropped. This call does not change the
     * instance count.
     */
    public synchronized void deleteDatabaseTables() {
        if (mDatabase == null) {
            try {
                mDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE, null,
                        SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                Log.w("FieldNotes", Thread.currentThread().getName()
                        + ": Exception opening database", e);
            }
        }
        if (mDatabase != null) {
            DatabaseHelper helper = new DatabaseHelper();
            helper.dropTables(mDatabase);
            // recreate the tables
            helper.createTables(mDatabase);
        }
    }

    /**
     * query: returns a cursor for the given table, columns, selection and order.
     *
     * @param table
     * @param columns
     * @param where
     * @param sortOrder
     * @return the query result
     */
    public synchronized Cursor query(String table, String[] columns,
                                     String where, String sortOrder) {

        // No selection arguments are passed, so where must carry its values inline.
        Cursor cursor = mDatabase.query(table, columns, where, null, null, null, sortOrder);
        return cursor;
    }

    /**
     * update: updates the matching rows.
     *
     * @param table
     * @param values
     * @param where
     * @param whereArgs
     * @return the number of rows affected
     */
    public synchronized int update(String table, ContentValues values,
                                   String where, String[] whereArgs) {

        return mDatabase.update(table, values, where, whereArgs);
    }

    public synchronized long replace(String table, String nullColumnHack,
                                     ContentValues initialValues) {

        return mDatabase.replace(table, nullColumnHack, initialValues);
    }

    /**
     * delete: deletes the matching rows.
     *
     * @param table
     * @param where
     * @param whereArgs
     */
    public synchronized void delete(String table, String where, String[] whereArgs) {

        mDatabase.delete(table, where, whereArgs);
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues initialValues) {
        return mDatabase.insert(table, nullColumnHack, initialValues);
    }

    /**
     * Keeps track of how many DatabaseConnection references are in use and
     * only closes the database when none are using it.
     */
    public void close() {
        // When the count reaches zero, the handle is closed and the singleton cleared. The next
        // getInstance then opens a fresh connection. The lock is getInstance's.
        synchronized (DatabaseConnection.class) {
            sInstances--;
            if (sInstances == 0) {
                mDatabase.close();
                mDatabase = null;
                mConnection = null;
            }
        }
    }

}
