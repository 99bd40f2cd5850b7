/*
 * Adds a nullable img_url column to notification on top of the version 4 schema, either after a
 * fresh build through the parent classes or by replaying the missing upgrade steps on an older
 * database.
 */
package app.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class Migration5 extends Migration4 {

    @Override
    public void up(int currentVersion, SQLiteDatabase database) throws Exception {
        // Create the version 4 schema first
        super.up(currentVersion, database);

        database.execSQL("ALTER TABLE notification ADD COLUMN img_url TEXT");
    }

    @Override
    public void down(int currentVersion, SQLiteDatabase database) throws Exception {
        // Databases at version 5 or later already have img_url, and adding it again would fail.
        if (currentVersion >= 5) return;

        // The nested checks replay older steps in order: version 3 gets category then img_url,
        // while version 1 gets the extras table, content_available, category and img_url.
        if (currentVersion < 4) {
            if (currentVersion < 3) {
                if (currentVersion < 2) {
                    final String CREATE_NOTIFICATION_EXTRAS_TABLE_SQL = "CREATE TABLE notification_extras ( key TEXT NOT NULL, value TEXT NOT NULL, notif_id INTEGER, FOREIGN KEY( notif_id ) REFERENCES notification (rowid))";
                    database.execSQL(CREATE_NOTIFICATION_EXTRAS_TABLE_SQL);
                }

                database.execSQL("ALTER TABLE notification ADD COLUMN content_available INTEGER NOT NULL DEFAULT 0");
            }

            database.execSQL("ALTER TABLE notification ADD COLUMN category TEXT");
        }

        database.execSQL("ALTER TABLE notification ADD COLUMN img_url TEXT");
    }

}
