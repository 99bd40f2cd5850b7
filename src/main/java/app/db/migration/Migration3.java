/*
 * Builds the version 3 notification storage schema in SQLite through two paths. up creates it from
 * nothing: the notification and setting tables, a date index on notification, the
 * notification_extras table, and finally the content_available column. down brings an existing
 * older database to the same shape by adding only what that version lacks.
 */
package app.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class Migration3 extends CreateSchemaMigration {

    @Override
    public void up(int currentVersion, SQLiteDatabase database) throws Exception {
        final String CREATE_NOTIFICATIONS_TABLE_SQL = "CREATE TABLE notification ( notification_id TEXT NOT NULL, date INTEGER NOT NULL, badge INTEGER NOT NULL, body TEXT NOT NULL, sound TEXT, rich_push INTEGER NOT NULL, url TEXT, state INTEGER NOT NULL, PRIMARY KEY (notification_id) )";
        database.execSQL(CREATE_NOTIFICATIONS_TABLE_SQL);

        final String CREATE_SETTINGS_TABLE_SQL = "CREATE TABLE setting ( name TEXT PRIMARY KEY NOT NULL, value TEXT)";
        database.execSQL(CREATE_SETTINGS_TABLE_SQL);

        final String CREATE_NOTIFICATION_DATE_INDEX_SQL = "CREATE INDEX notification_date_idx ON notification(date)";
        database.execSQL(CREATE_NOTIFICATION_DATE_INDEX_SQL);

        // Each extras row points at its notification through notif_id, which references the
        // notification table's implicit rowid rather than its notification_id key.
        final String CREATE_NOTIFICATION_EXTRAS_TABLE_SQL = "CREATE TABLE notification_extras ( key TEXT NOT NULL, value TEXT NOT NULL, notif_id INTEGER, FOREIGN KEY( notif_id ) REFERENCES notification (rowid))";
        database.execSQL(CREATE_NOTIFICATION_EXTRAS_TABLE_SQL);

        // SQLite only accepts an added NOT NULL column when it has a non-null default, so existing
        // rows get 0.
        database.execSQL("ALTER TABLE notification ADD COLUMN content_available INTEGER NOT NULL DEFAULT 0");
    }

    @Override
    public void down(int currentVersion, SQLiteDatabase database) throws Exception {
        // SQLite rejects adding a column that already exists, so databases already at version 3 or
        // later are left untouched.
        if (currentVersion >= 3) return;

        // Only databases before version 2 lack the extras table: version 1 gets the table and then
        // the column, while version 2 gets just the column.
        if (currentVersion < 2) {
            final String CREATE_NOTIFICATION_EXTRAS_TABLE_SQL = "CREATE TABLE notification_extras ( key TEXT NOT NULL, value TEXT NOT NULL, notif_id INTEGER, FOREIGN KEY( notif_id ) REFERENCES notification (rowid))";
            database.execSQL(CREATE_NOTIFICATION_EXTRAS_TABLE_SQL);
        }

        database.execSQL("ALTER TABLE notification ADD COLUMN content_available INTEGER NOT NULL DEFAULT 0");
    }

}
