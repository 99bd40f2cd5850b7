package app.db.migration;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public class Migrations {

  public interface Migration {
    /**
     * Perform the actual migration to the current schema.
     * @param curVer The current version of the database
     * @param  db the database to be created
     * @throws java.lang.Exception If any error occurs
     */
    public void up(int curVer, SQLiteDatabase db) throws Exception;

    /**
     * Upgrades the database from the given version.
     * @param currentVersion The current version of the database
     * @param db the database to be upgraded
     * @throws java.lang.Exception If any error occurs
     */
    public void down(int currentVersion, SQLiteDatabase db) throws Exception;
  }

    /**
     * Maps a schema version number to its migration. The helper looks up version 6 on create and
     * newVersion on upgrade. It falls back to Migration6 when the key is absent.
     */
    public static SparseArray<Migration> migrations =
            new SparseArray<Migration>();

    static {
        // Each key is the version passed to Migrations.get, so the keys must keep matching the
        // helper's version numbers.
        migrations.put(2, new CreateSchemaMigration());
        migrations.put(3, new Migration3());
        migrations.put(4, new Migration4());
        migrations.put(5, new Migration5());
        migrations.put(6, new Migration6());
    }
}
