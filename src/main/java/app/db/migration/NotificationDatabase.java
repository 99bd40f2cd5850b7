/*
 * Stores push notifications, their key/value extras and string settings in an SQLite database
 * opened through SQLiteOpenHelper, which creates or upgrades the schema through the migrations
 * registered in Migrations. Callers bracket work with beginTransaction and endTransaction, and
 * must call markSuccessful on the returned handle for a write to commit; the data methods accept
 * that handle but do not read it, and go straight to getWritableDatabase. Notifications are
 * written with toContentValues and read back with cursorToNotification plus loadExtras, which
 * joins extras through the notification's rowid. Settings are upserted by name, and dates,
 * booleans and tag lists are all kept as text in the same setting table.
 */
package app.db.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import app.text.TextBuilder;

import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.storage.AlreadyExistsException;

import storage.StorageException;
import storage.Transactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class NotificationDatabase extends SQLiteOpenHelper implements Transactional {

    /**
     * Application id given to the constructor, used here only as the Android log tag.
     */
    public final String tag;
    /**
     * Number of newest notifications, by date, that getOldNotificationIds leaves out; anything
     * older counts as old and deleteOldNotifications removes it.
     */
    public int maxNotifications = 100;

    public NotificationDatabase(Context ctx, String appId) {
        // Opens bxc.db at schema version 6; a stored version below 6 makes SQLiteOpenHelper call
        // onUpgrade on first access, and a new database gets onCreate.
        super(ctx, "bxc.db", null, 6);

        this.tag = appId;
    }

    public Transactional.Transaction beginTransaction(
            boolean readOnly) {
        Object[] objArr = new Object[1];
        objArr[0] = readOnly ? "read" : "write";
        String.format("Started %s transaction", objArr);
        // A read-only request opens its transaction on the readable handle and a write on the
        // writable one; endTransaction picks the handle from the same flag so begin and end pair
        // up.
        if (readOnly) {
            getReadableDatabase().beginTransaction();
        } else {
            getWritableDatabase().beginTransaction();
        }
        // The handle starts out successful only when read-only; see NotificationTransaction.
        return new NotificationTransaction(readOnly);
    }

    /**
     * Must receive the handle returned by beginTransaction. Any other Transaction subclass fails
     * the cast.
     */
    public void endTransaction(Transactional.Transaction transaction) {
        NotificationTransaction notificationTransaction =
                (NotificationTransaction) transaction;
        SQLiteDatabase writableDatabase;
        if (notificationTransaction.readOnly) {
            String.format("Read-only transaction %s",
                    notificationTransaction.successful ? "finished successfully" : "failed");
        } else {
            String.format("%s transaction",
                    notificationTransaction.successful ? "Committing" : "Rollingback");
        }
        if (!notificationTransaction.readOnly) {
            writableDatabase = getWritableDatabase();
        } else {
            writableDatabase = getReadableDatabase();
        }
        // Without setTransactionSuccessful, endTransaction rolls back every change made since
        // beginTransaction, so an unmarked write transaction discards its work.
        if (notificationTransaction.successful) {
            writableDatabase.setTransactionSuccessful();
        }
        writableDatabase.endTransaction();
    }

    public List<String> getLastTags(Transactional.Transaction transaction) throws StorageException {
        String setting = getSetting("last_tags");
        List<String> arrayList = new ArrayList<String>();
        if (setting != null) {
            // Tags are stored comma-joined by setLastTags; StringTokenizer skips empty pieces and
            // each token is trimmed, so " a, b,,c" reads back as [a, b, c]. A missing setting or
            // an empty string yields an empty list.
            StringTokenizer stringTokenizer = new StringTokenizer(setting, ",");
            while (stringTokenizer.hasMoreTokens()) {
                arrayList.add(stringTokenizer.nextToken().trim());
            }
        }
        return arrayList;
    }

    public final List<String> getOldNotificationIds(Transactional.Transaction transaction) throws StorageException {
        List<String> arrayList = new ArrayList<String>();
        Cursor rawQuery = null;
        try {
            // Selects every id outside the maxNotifications newest by date: with 130 rows and the
            // default 100, the 30 oldest ids come back. maxNotifications is concatenated into the
            // SQL, and 0 makes the subquery empty so every id is returned.
            rawQuery = getWritableDatabase().rawQuery(
                    SQLiteQueryBuilder.buildQueryString(true, "notification",
                            new String[]{"notification_id"}, "notification_id NOT IN (SELECT notification_id FROM notification ORDER BY date DESC LIMIT " +
                                    maxNotifications + ")", null, null, null, null), new String[0]);
            // An empty result gives an empty list, never null.
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    arrayList.add(rawQuery.getString(rawQuery.getColumnIndex("notification_id")));
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            return arrayList;
        } catch (Exception e) {
            // Any failure, including a database that cannot be opened, is wrapped in
            // StorageException; the cursor is still closed in finally.
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    /**
     * A fresh database runs the latest migration once, starting from version 1, instead of
     * replaying every step. Errors are logged and rethrown, so SQLiteOpenHelper records no version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(tag, "Creating database...");
        try {
            // The key 6 matches the version the constructor passes to SQLiteOpenHelper; the
            // fallback keeps creation working if the map holds no entry for it.
            Migrations.Migration migrationLatest =
                    Migrations.migrations.get(6);
            if (migrationLatest == null) {
                migrationLatest = new Migration6();
            }
            migrationLatest.up(1, db);
            Log.i(tag, "Database created");
        } catch (Exception e) {
            Log.e(tag, "Unable to create database", e);
            throw new SQLiteException("Unable to create database", e);
        }
    }

    /**
     * Runs only the migration registered for newVersion, passing the old version to its down
     * method. That single migration has to bring any older version up to date. Errors are logged
     * and rethrown, so the version is not recorded and the upgrade runs again on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int
            newVersion) {

        Log.i(tag, String.format("Upgrading database from version %d to version %d...",
                oldVersion, newVersion));

        try {
            // For example, oldVersion 3 and newVersion 6 call the version-6 migration as down(3,
            // db); a target version with no registered migration falls back to Migration6.
            Migrations.Migration migrationNext =
                    Migrations.migrations.get(newVersion);
            if (migrationNext == null) {
                migrationNext = new Migration6();
            }

            migrationNext.down(oldVersion, db);
            Log.i(tag, "Database successfully upgraded");
        } catch (Exception e) {
            Log.e(tag, "Unable to upgrade database", e);
            throw new SQLiteException("Unable to upgrade database", e);
        }
    }

    public void insertNotification(Transactional.Transaction transaction, BXCNotification notification) throws StorageException {
        TextBuilder.startBuilder("Storing notification with id: ").append(notification.getId()).append(" and body: ").append(notification.getBody()).toString();
        try {
            // The generated rowid links each extras row through notif_id. The notification and its
            // extras go in as separate inserts, so a failing extra leaves the notification row in
            // place unless the caller's transaction is rolled back.
            long rowId = getWritableDatabase().insertOrThrow("notification", null, toContentValues(notification));
            Map<String, String> extras = notification.getExtras();
            // A notification with no extras writes only the notification row.
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", key);
                contentValues.put("value", value);
                contentValues.put("notif_id", Long.valueOf(rowId));
                getWritableDatabase().insertOrThrow("notification_extras", null, contentValues);
            }
        } catch (SQLiteConstraintException e) {
            Log.e(tag, "Duplicated message", e);
            throw new AlreadyExistsException("Unable to insert duplicate messages");
        } catch (Exception e) {
            Log.e(tag, "Unexpected db exception", e);
            throw new StorageException("Unexpected db exception", e);
        }
    }

    public final String getSetting(String name) throws StorageException {
        Cursor rawQuery = null;
        try {
            // Returns null both when no row has this name and when the row's value is NULL.
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(false, "setting", new String[]{"name", "value"}, "name = ?", null, null, null, null), new String[]{name});
            if (rawQuery.moveToFirst()) {
                String string = rawQuery.getString(rawQuery.getColumnIndex("value"));
                return string;
            }
            return null;
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    public final Date getSettingDate(String name) throws StorageException {
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(false, "setting", new String[]{"name", "value"}, "name = ?", null, null, null, null), new String[]{name});
            if (rawQuery.moveToFirst()) {
                // The value must be the decimal millisecond count written by putDateSetting; a
                // non-numeric or NULL value makes Long.parseLong throw, which surfaces as
                // StorageException.
                Date date = new Date(Long.parseLong(rawQuery.getString(rawQuery.getColumnIndex("value"))));
                return date;
            }
            return null;
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    /**
     * Returns one page of notifications in the given state, newest first, each with its extras
     * loaded. limit is the page size, so offset=20 and limit=10 yields the 21st to 30th newest.
     */
    public List<BXCNotification> getNotificationsByState(Transactional.Transaction transaction, int state, int offset, int limit) throws StorageException {
        String message = "Obtaning notifications below state " + state;
        List<BXCNotification> arrayList = new ArrayList<BXCNotification>();
        Cursor rawQuery = null;
        try {
            // ORDER BY, LIMIT and OFFSET ride inside the where text, so they follow the WHERE
            // condition in the built SQL; limit and offset are concatenated, while state is bound.
            // rowid is selected so that each row's extras can be fetched, at one extra query per
            // notification.
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification", notificationColumns, new StringBuilder().append("state = ? ORDER BY date DESC LIMIT ").append(limit).append(" OFFSET ").append(offset).toString(), null, null, null, null), new String[]{Integer.toString(state)});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    BXCNotification cursorToNotification = cursorToNotification(rawQuery);
                    loadExtras(cursorToNotification, rawQuery.getInt(rawQuery.getColumnIndex("rowid")));
                    arrayList.add(cursorToNotification);
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            new StringBuilder().append("There are no notifications with state ").append(state).toString();
            return arrayList;
        } catch (Exception e) {
            Log.e(tag, new StringBuilder().append("Error retrieving notifications with state ").append(state).toString(), e);
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    public final void putBooleanSetting(String name, boolean value) throws StorageException {
        // Stored as the text "true" or "false".
        putSetting(name, Boolean.toString(value));
    }

    public List<BXCNotification> getNotificationsByStateSince(Transactional.Transaction transaction, int state, int offset, int limit, Date date) throws StorageException {
        String message = "Obtaning notifications below state: " + state + " since: " + date;
        List<BXCNotification> arrayList = new ArrayList<BXCNotification>();
        Cursor rawQuery = null;
        try {
            // Same paging as getNotificationsByState with a lower date bound; date >= ? is
            // inclusive against the stored millisecond value, so a notification dated exactly at
            // date is returned. A null date throws inside the try and becomes StorageException.
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification", notificationColumns, new StringBuilder().append("state = ? AND date >= ? ORDER BY date DESC LIMIT ").append(limit).append(" OFFSET ").append(offset).toString(), null, null, null, null), new String[]{Integer.toString(state), Long.toString(date.getTime())});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    BXCNotification cursorToNotification = cursorToNotification(rawQuery);
                    loadExtras(cursorToNotification, rawQuery.getInt(rawQuery.getColumnIndex("rowid")));
                    arrayList.add(cursorToNotification);
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            new StringBuilder().append("There are no notifications with state ").append(state).append(" since: ").append(date).toString();
            return arrayList;
        } catch (Exception e) {
            Log.e(tag, new StringBuilder().append("Error retrieving notifications with state ").append(state).toString(), e);
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    public void updateNotificationState(Transactional.Transaction transaction, String id, int state) throws StorageException {
        String message = "Updating notification with id " + id + " to state " + state;
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("state", Integer.valueOf(state));
            // An id with no matching row updates nothing and raises no error.
            writableDatabase.update("notification", contentValues, "notification_id = ?", new String[]{id});
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * Removes notifications with state >= state, so that state itself is deleted too. Extras go first so
     * that no extras row points at a removed rowid.
     */
    public void deleteNotificationsAboveState(Transactional.Transaction transaction, int state) throws StorageException {
        String message = "Removing notifications above state " + state;
        try {
            getWritableDatabase().delete("notification_extras", "notif_id in (SELECT m.rowid FROM notification_extras q INNER JOIN notification m ON q.notif_id = m.rowid AND m.state >= ? )", new String[]{Integer.toString(state)});
            int delete = getWritableDatabase().delete("notification", "state >= ?", new String[]{Integer.toString(state)});
            new StringBuilder().append("Removed notifications above state ").append(state).append(" = ").append(delete).toString();
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    public void deleteOldNotifications(Transactional.Transaction transaction) throws StorageException {
        try {
            // Ids are collected first, then each notification's extras and its row are deleted one
            // id at a time, extras first.
            List<String> oldNotificationIds = getOldNotificationIds(transaction);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            for (String notificationId : oldNotificationIds) {
                getWritableDatabase().delete("notification_extras", "notif_id in (SELECT m.rowid FROM notification_extras q INNER JOIN notification m ON q.notif_id = m.rowid AND m.notification_id = ? )", new String[]{notificationId});
                writableDatabase.delete("notification", "notification_id = ? ", new String[]{notificationId});
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    public void setLastTags(Transactional.Transaction transaction, List<String> list) throws StorageException {
        List<String> tags;
        // A null list is stored like an empty one, as an empty string.
        if (list == null) {
            tags = new ArrayList<String>();
        } else {
            tags = list;
        }
        // Tags are joined with commas and no spaces, so ["a","b"] becomes "a,b"; a tag that itself
        // contains a comma reads back through getLastTags as two tags.
        StringBuffer stringBuffer = new StringBuffer("");
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            stringBuffer.append(it.next());
            if (it.hasNext()) {
                stringBuffer.append(',');
            }
        }
        putSetting("last_tags", stringBuffer.toString());
    }

    public void setLastCleanup(Transactional.Transaction transaction, Date date) throws StorageException {
        String message = "Storing notification check time: " + date;
        // Stored through putDateSetting as a millisecond string under last_cleanup.
        putDateSetting("last_cleanup", date);
    }

    public final void putDateSetting(String name, Date date) throws StorageException {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("value", Long.toString(date.getTime()));
            // Update first: when no row with this name exists, update reports 0 rows and a new row
            // is inserted; otherwise the existing value is replaced in place.
            if (getWritableDatabase().update("setting", contentValues, "name = ?", new String[]{name}) == 0) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("name", name);
                insertValues.put("value", Long.toString(date.getTime()));
                getWritableDatabase().insert("setting", null, insertValues);
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    public final void putSetting(String name, String value) throws StorageException {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("value", value);
            // Same update-then-insert upsert as putDateSetting; a null value is stored as NULL,
            // which getSetting returns as null.
            if (getWritableDatabase().update("setting", contentValues, "name = ?", new String[]{name}) == 0) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("name", name);
                insertValues.put("value", value);
                getWritableDatabase().insert("setting", null, insertValues);
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    public final boolean getBooleanSetting(String name) throws StorageException {
        String setting = getSetting(name);
        // A missing or NULL setting reads as false; Boolean.parseBoolean returns true only for
        // "true" in any letter case, so any other text is false.
        if (setting == null) {
            return false;
        }
        return Boolean.parseBoolean(setting);
    }

    public final boolean getBooleanSettingOrDefault(String name, boolean defaultValue) throws StorageException {
        String setting = getSetting(name);
        // The default applies only when the setting is missing or NULL; a stored value other than
        // "true" still reads as false rather than the default.
        if (setting == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(setting);
    }

    public void setDeviceId(Transactional.Transaction transaction, Long deviceId) throws StorageException {
        // A null id is stored as an empty string, not NULL, so getSetting returns "" afterwards.
        String value = deviceId != null ? String.valueOf(deviceId) : "";
        putSetting("device_id", value);
    }

    public final ContentValues toContentValues(BXCNotification notification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("notification_id", notification.getId());
        contentValues.put("body", notification.getBody());
        contentValues.put("badge", Integer.valueOf(notification.getBadge()));
        contentValues.put("date", Long.valueOf(notification.getDate().getTime()));
        // Booleans are stored as 1 or 0; toBoolean turns only 1 back into true.
        contentValues.put("rich_push", Integer.valueOf(notification.isRichPush() ? 1 : 0));
        // Nullable fields are put only when present, so absent ones are left to the column
        // default.
        if (notification.getSound() != null) {
            contentValues.put("sound", notification.getSound());
        }
        if (notification.getCategory() != null) {
            contentValues.put("category", notification.getCategory());
        }
        contentValues.put("content_available", Integer.valueOf(notification.isContentAvailable() ? 1 : 0));
        if (notification.getUrl() != null) {
            contentValues.put("url", notification.getUrl());
        }
        if (notification.getImageURL() != null) {
            contentValues.put("img_url", notification.getImageURL());
        }
        if (notification.getTitle() != null) {
            contentValues.put("title", notification.getTitle());
        }
        // Every inserted notification starts as STATE_UNREAD, whatever state the object carries.
        contentValues.put("state", Integer.valueOf(BXCNotification.STATE_UNREAD));
        return contentValues;
    }

    public static boolean toBoolean(int i) {
        return i == 1;
    }

    public final BXCNotification cursorToNotification(Cursor cursor) {
        // The cursor must sit on a row that holds the notificationColumns. The state column is not
        // read, and the extras map starts empty for loadExtras to fill.
        String id = cursor.getString(cursor.getColumnIndex("notification_id"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        boolean richPush = toBoolean(cursor.getInt(cursor.getColumnIndex("rich_push")));
        boolean contentAvailable = toBoolean(cursor.getInt(cursor.getColumnIndex("content_available")));
        int badge = cursor.getInt(cursor.getColumnIndex("badge"));
        // Optional text columns are checked with isNull so that SQL NULL maps to a Java null.
        String sound = !cursor.isNull(cursor.getColumnIndex("sound")) ? cursor.getString(cursor.getColumnIndex("sound")) : null;
        String category = !cursor.isNull(cursor.getColumnIndex("category")) ? cursor.getString(cursor.getColumnIndex("category")) : null;
        String url = !cursor.isNull(cursor.getColumnIndex("url")) ? cursor.getString(cursor.getColumnIndex("url")) : null;
        String imageUrl = !cursor.isNull(cursor.getColumnIndex("img_url")) ? cursor.getString(cursor.getColumnIndex("img_url")) : null;
        String title = !cursor.isNull(cursor.getColumnIndex("title")) ? cursor.getString(cursor.getColumnIndex("title")) : null;
        BXCNotification notification = new BXCNotification(id, body, richPush, url, badge, sound, imageUrl, date, contentAvailable, new HashMap<String, String>());
        notification.setCategory(category);
        notification.setTitle(title);
        return notification;
    }

    public final void loadExtras(BXCNotification notification, int rowId) throws StorageException {
        Cursor rawQuery = null;
        try {
            // Extras are matched by the notification's rowid in notif_id; when two rows share a
            // key, the later row read overwrites the earlier one in the map.
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification_extras", extrasColumns, "notif_id = ?", null, null, null, null), new String[]{String.valueOf(rowId)});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    notification.getExtras().put(rawQuery.getString(rawQuery.getColumnIndex("key")), rawQuery.getString(rawQuery.getColumnIndex("value")));
                    rawQuery.moveToNext();
                }
                return;
            }
        } catch (Exception e) {
            Log.e(tag, "Error retrieving notification extras", e);
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }

    }


    /**
     * Includes rowid, the implicit SQLite key that notification_extras.notif_id refers to; every
     * query feeding cursorToNotification must select these columns.
     */
    public static final String[] notificationColumns = new String[]{"notification_id", "body", "badge", "sound", "category", "content_available", "rich_push", "date", "url", "img_url", "state", "title", "rowid"};
    public static final String[] extrasColumns = new String[]{"key", "value", "notif_id", "rowid"};

    /**
     * Handle returned by beginTransaction and cast back by endTransaction.
     */
    final class NotificationTransaction extends Transaction {
        public boolean readOnly;
        public boolean successful;

        public NotificationTransaction(boolean readOnly) {
            this.readOnly = readOnly;
            // Read-only transactions count as successful from the start, so they end without
            // markSuccessful; write transactions stay unsuccessful, and are rolled back at
            // endTransaction, until markSuccessful is called.
            this.successful = readOnly;
        }

        @Override
        public final void markSuccessful() {
            this.successful = true;
        }
    }
}
