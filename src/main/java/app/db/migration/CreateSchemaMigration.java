/*
 * Builds the base notification schema: a notification table keyed by notification_id and indexed
 * by date, a name/value setting table, and a notification_extras table whose rows point at a
 * notification's rowid. up creates all four objects on an empty database. down adds only the
 * extras table, and only when the recorded version is below 2.
 */
package app.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class CreateSchemaMigration extends MigrationBase {

  @Override
  public void up(int curVer, SQLiteDatabase db) throws Exception {
      String label =
              this.label;

    db.execSQL("CREATE TABLE notification ( "
                 + "notification_id TEXT NOT NULL, "
                 + "date INTEGER NOT NULL, "
                 + "badge INTEGER NOT NULL, "
                 + "body TEXT NOT NULL, "
                 + "sound TEXT, "
                 + "rich_push INTEGER NOT NULL, "
                 + "url TEXT, "
                 + "state INTEGER NOT NULL, "
                 + "PRIMARY KEY (notification_id) )");

    db.execSQL("CREATE TABLE setting ( "
                 + "name TEXT PRIMARY KEY NOT NULL, "
                 + "value TEXT)");

    db.execSQL("CREATE INDEX notification_date_idx ON notification(date)");

    // notif_id holds the parent notification's implicit rowid, not its notification_id text.
    db.execSQL("CREATE TABLE notification_extras ( key TEXT NOT NULL, "
                 + "value TEXT NOT NULL, notif_id INTEGER, "
                 + "FOREIGN KEY( notif_id ) REFERENCES notification (rowid))");
  }

  @Override
  public void down(int currentVersion, SQLiteDatabase db) throws Exception {
    // From version 2 on, the extras table is taken to exist, so nothing runs; repeating CREATE
    // TABLE on an existing table would throw.
    if (currentVersion >= 2) {
      return;
    }

    /* Databases older than version 2 have no extras table */
    db.execSQL("CREATE TABLE notification_extras ( key TEXT NOT NULL, "
                 + "value TEXT NOT NULL, notif_id INTEGER, "
                 + "FOREIGN KEY( notif_id ) REFERENCES notification (rowid))");
  }
}
