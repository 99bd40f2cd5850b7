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

/**
 * SQLite helper holding notifications, their key/value extras and named settings. Creation and
 * upgrades go through Migrations.
 */
public class NotificationDatabase extends SQLiteOpenHelper implements Transactional {

    public final String tag;
    /**
     * Number of newest notifications kept. Older ones are listed by getOldNotificationIds and
     * removed by deleteOldNotifications.
     */
    public int maxNotifications = 100;

    public NotificationDatabase(Context ctx, String appId) {
        // Version 6 must have a matching migration, because onCreate and onUpgrade look migrations
        // up by version.
        super(ctx, "bxc.db", null, 6);

        this.tag = appId;
    }

    /**
     * Begins a SQLite transaction on the readable or writable handle. The returned handle starts
     * marked successful only when read-only, so write work must call markSuccessful before
     * endTransaction or it rolls back.
     */
    public Transactional.Transaction beginTransaction(
            boolean readOnly) {
        String str = tag;
        Object[] objArr = new Object[1];
        objArr[0] = readOnly ? "read" : "write";
        String.format("Started %s transaction", objArr);
        if (readOnly) {
            getReadableDatabase().beginTransaction();
        } else {
            getWritableDatabase().beginTransaction();
        }
        return new NotificationTransaction(readOnly);
    }

    /**
     * Must receive the handle returned by beginTransaction2. Any other Transaction subclass fails
     * the cast.
     */
    public void endTransaction(Transactional.Transaction transaction) {
        NotificationTransaction notificationTransaction =
                (NotificationTransaction) transaction;
        String str;
        SQLiteDatabase writableDatabase;
        if (notificationTransaction.readOnly) {
            str = tag;
            String.format("Read-only transaction %s",
                    notificationTransaction.successful ? "finished successfully" : "failed");
        } else {
            str = tag;
            String.format("%s transaction",
                    notificationTransaction.successful ? "Committing" : "Rollingback");
        }
        if (!notificationTransaction.readOnly) {
            writableDatabase = getWritableDatabase();
        } else {
            writableDatabase = getReadableDatabase();
        }
        // Without setTransactionSuccessful, endTransaction rolls back every change made since
        // beginTransaction.
        if (notificationTransaction.successful) {
            writableDatabase.setTransactionSuccessful();
        }
        writableDatabase.endTransaction();
    }

    /**
     * Splits the comma-separated last_tags setting and trims each tag. Empty tokens are skipped,
     * so "a, b,,c" gives [a, b, c]. An unset setting gives an empty list.
     */
    public List<String> getLastTags(Transactional.Transaction transaction) throws StorageException {
        String str = tag;
        String setting = getSetting("last_tags");
        List<String> arrayList = new ArrayList<String>();
        if (setting != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(setting, ",");
            while (stringTokenizer.hasMoreTokens()) {
                arrayList.add(stringTokenizer.nextToken().trim());
            }
        }
        return arrayList;
    }

    /**
     * Lists ids outside the newest maxNotifications by date. With 100 kept and 130 stored, it
     * returns the 30 oldest ids. When nothing exceeds the limit, it returns an empty list.
     */
    public final List<String> getOldNotificationIds(Transactional.Transaction transaction) throws StorageException {
        List<String> arrayList = new ArrayList<String>();
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(
                    SQLiteQueryBuilder.buildQueryString(true, "notification",
                            new String[]{"notification_id"}, "notification_id NOT IN (SELECT notification_id FROM notification ORDER BY date DESC LIMIT " +
                                    maxNotifications + ")", null, null, null, null), new String[0]);
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    arrayList.add(rawQuery.getString(rawQuery.getColumnIndex("notification_id")));
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            String str = tag;
            return arrayList;
        } catch (Exception e) {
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

    /**
     * Inserts the notification row, then one extras row per entry. If no transaction encloses this
     * call, a failure while inserting extras leaves the notification row already stored.
     */
    public void insertNotification(Transactional.Transaction transaction, BXCNotification bXCNotification) throws StorageException {
        String str = tag;
        TextBuilder.startBuilder("Storing notification with id: ").append(bXCNotification.getId()).append(" and body: ").append(bXCNotification.getBody()).toString();
        try {
            long insertOrThrow = getWritableDatabase().insertOrThrow("notification", null, toContentValues(bXCNotification));
            Map<String, String> extras = bXCNotification.getExtras();
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String str2 = entry.getKey();
                String str3 = entry.getValue();
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", str2);
                contentValues.put("value", str3);
                // insertOrThrow returns the new row's rowid, which is the key the extras point to.
                contentValues.put("notif_id", Long.valueOf(insertOrThrow));
                getWritableDatabase().insertOrThrow("notification_extras", null, contentValues);
            }
        } catch (SQLiteConstraintException e2) {
            Log.e(tag, "Duplicated message", e2);
            throw new AlreadyExistsException("Unable to insert duplicate messages");
        } catch (Exception e3) {
            Log.e(tag, "Unexpected db exception", e3);
            throw new StorageException("Unexpected db exception", e3);
        }
    }

    /**
     * Returns the stored text for a setting name. Returns null when no row exists or the value is
     * NULL.
     */
    public final String getSetting(String str) throws StorageException {
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(false, "setting", new String[]{"name", "value"}, "name = ?", null, null, null, null), new String[]{str});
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

    /**
     * Dates are stored as epoch milliseconds in text. A non-numeric value surfaces as
     * StorageException, and a missing row returns null.
     */
    public final Date getSettingDate(String str) throws StorageException {
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(false, "setting", new String[]{"name", "value"}, "name = ?", null, null, null, null), new String[]{str});
            if (rawQuery.moveToFirst()) {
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
     * Returns one page of notifications whose state equals i, newest first, each with its extras
     * loaded. i3 is the page size and i2 the offset, so i2=20 and i3=10 yields the 21st to 30th
     * newest.
     */
    public List<BXCNotification> getNotificationsByState(Transactional.Transaction transaction, int i, int i2, int i3) throws StorageException {
        String str = tag;
        String message = "Obtaning notifications below state " + i;
        List<BXCNotification> arrayList = new ArrayList<BXCNotification>();
        Cursor rawQuery = null;
        try {
            // ORDER BY, LIMIT and OFFSET are appended to the WHERE text, because buildQueryString
            // gets null for its own order and limit arguments.
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification", notificationColumns, new StringBuilder().append("state = ? ORDER BY date DESC LIMIT ").append(i3).append(" OFFSET ").append(i2).toString(), null, null, null, null), new String[]{Integer.toString(i)});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    BXCNotification cursorToNotification = cursorToNotification(rawQuery);
                    loadExtras(cursorToNotification, rawQuery.getInt(rawQuery.getColumnIndex("rowid")));
                    arrayList.add(cursorToNotification);
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            String str2 = tag;
            new StringBuilder().append("There are no notifications with state ").append(i).toString();
            return arrayList;
        } catch (Exception e) {
            Log.e(tag, new StringBuilder().append("Error retrieving notifications with state ").append(i).toString(), e);
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    public final void putBooleanSetting(String str, boolean z) throws StorageException {
        putSetting(str, Boolean.toString(z));
    }

    /**
     * Uses the same paging as getNotificationsByState, but keeps only rows dated at or after date,
     * compared as epoch milliseconds.
     */
    public List<BXCNotification> getNotificationsByStateSince(Transactional.Transaction transaction, int i, int i2, int i3, Date date) throws StorageException {
        String str = tag;
        String message = "Obtaning notifications below state: " + i + " since: " + date;
        List<BXCNotification> arrayList = new ArrayList<BXCNotification>();
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification", notificationColumns, new StringBuilder().append("state = ? AND date >= ? ORDER BY date DESC LIMIT ").append(i3).append(" OFFSET ").append(i2).toString(), null, null, null, null), new String[]{Integer.toString(i), Long.toString(date.getTime())});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    BXCNotification cursorToNotification = cursorToNotification(rawQuery);
                    loadExtras(cursorToNotification, rawQuery.getInt(rawQuery.getColumnIndex("rowid")));
                    arrayList.add(cursorToNotification);
                    rawQuery.moveToNext();
                }
                return arrayList;
            }
            String str2 = tag;
            new StringBuilder().append("There are no notifications with state ").append(i).append(" since: ").append(date).toString();
            return arrayList;
        } catch (Exception e) {
            Log.e(tag, new StringBuilder().append("Error retrieving notifications with state ").append(i).toString(), e);
            throw new StorageException("Unexpected db exception", e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    /**
     * Sets the state of the notification with this id. An unknown id matches no rows and is not
     * reported.
     */
    public void updateNotificationState(Transactional.Transaction transaction, String str, int i) throws StorageException {
        String str2 = tag;
        String message = "Updating notification with id " + str + " to state " + i;
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("state", Integer.valueOf(i));
            writableDatabase.update("notification", contentValues, "notification_id = ?", new String[]{str});
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * Removes notifications with state >= i, so state i itself is deleted too. Extras go first so
     * that no extras row points at a removed rowid.
     */
    public void deleteNotificationsAboveState(Transactional.Transaction transaction, int i) throws StorageException {
        String str = tag;
        String message = "Removing notifications above state " + i;
        try {
            getWritableDatabase().delete("notification_extras", "notif_id in (SELECT m.rowid FROM notification_extras q INNER JOIN notification m ON q.notif_id = m.rowid AND m.state >= ? )", new String[]{Integer.toString(i)});
            int delete = getWritableDatabase().delete("notification", "state >= ?", new String[]{Integer.toString(i)});
            String str2 = tag;
            new StringBuilder().append("Removed notifications above state ").append(i).append(" = ").append(delete).toString();
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * Prunes everything outside the newest maxNotifications one id at a time, deleting extras
     * before each notification.
     */
    public void deleteOldNotifications(Transactional.Transaction transaction) throws StorageException {
        String str = tag;
        try {
            List<String> oldNotificationIds = getOldNotificationIds(transaction);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            for (String str2 : oldNotificationIds) {
                getWritableDatabase().delete("notification_extras", "notif_id in (SELECT m.rowid FROM notification_extras q INNER JOIN notification m ON q.notif_id = m.rowid AND m.notification_id = ? )", new String[]{str2});
                writableDatabase.delete("notification", "notification_id = ? ", new String[]{str2});
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * Joins the tags with commas. A null list is stored as an empty string, which getLastTags
     * reads back as an empty list. A tag containing a comma comes back as separate tags.
     */
    public void setLastTags(Transactional.Transaction transaction, List<String> list) throws StorageException {
        List<String> list2;
        String str = tag;
        if (list == null) {
            list2 = new ArrayList<String>();
        } else {
            list2 = list;
        }
        StringBuffer stringBuffer = new StringBuffer("");
        Iterator<String> it = list2.iterator();
        while (it.hasNext()) {
            stringBuffer.append(it.next());
            if (it.hasNext()) {
                stringBuffer.append(',');
            }
        }
        putSetting("last_tags", stringBuffer.toString());
    }

    public void setLastCleanup(Transactional.Transaction transaction, Date date) throws StorageException {
        String str = tag;
        String message = "Storing notification check time: " + date;
        putDateSetting("last_cleanup", date);
    }

    /**
     * Update first and insert only when no row matched, so each name keeps a single row. The value
     * is epoch milliseconds as text, the form getSettingDate parses.
     */
    public final void putDateSetting(String str, Date date) throws StorageException {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("value", Long.toString(date.getTime()));
            if (getWritableDatabase().update("setting", contentValues, "name = ?", new String[]{str}) == 0) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("name", str);
                contentValues2.put("value", Long.toString(date.getTime()));
                getWritableDatabase().insert("setting", null, contentValues2);
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * Same update-then-insert as putDateSetting, storing the string value unchanged.
     */
    public final void putSetting(String str, String str2) throws StorageException {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("value", str2);
            if (getWritableDatabase().update("setting", contentValues, "name = ?", new String[]{str}) == 0) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("name", str);
                contentValues2.put("value", str2);
                getWritableDatabase().insert("setting", null, contentValues2);
            }
        } catch (Exception e) {
            throw new StorageException("Unexpected db exception", e);
        }
    }

    /**
     * An unset setting reads as false, and so does any value other than "true" ignoring case.
     */
    public final boolean getBooleanSetting(String str) throws StorageException {
        String setting = getSetting(str);
        if (setting == null) {
            return false;
        }
        return Boolean.parseBoolean(setting);
    }

    public final boolean getBooleanSettingOrDefault(String str, boolean z) throws StorageException {
        String setting = getSetting(str);
        if (setting == null) {
            return z;
        }
        return Boolean.parseBoolean(setting);
    }

    /**
     * A null id is stored as an empty string; the setting row is not removed.
     */
    public void setDeviceId(Transactional.Transaction transaction, Long l) throws StorageException {
        String str = l != null ? String.valueOf(l) : "";
        putSetting("device_id", str);
    }

    /**
     * New rows always start in state 0. Null optional fields are omitted, so those columns stay
     * NULL.
     */
    public final ContentValues toContentValues(BXCNotification bXCNotification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("notification_id", bXCNotification.getId());
        contentValues.put("body", bXCNotification.getBody());
        contentValues.put("badge", Integer.valueOf(bXCNotification.getBadge()));
        // Stored as epoch milliseconds, matching cursorToNotification and the date filter.
        contentValues.put("date", Long.valueOf(bXCNotification.getDate().getTime()));
        contentValues.put("rich_push", Integer.valueOf(bXCNotification.isRichPush() ? 1 : 0));
        if (bXCNotification.getSound() != null) {
            contentValues.put("sound", bXCNotification.getSound());
        }
        if (bXCNotification.getCategory() != null) {
            contentValues.put("category", bXCNotification.getCategory());
        }
        contentValues.put("content_available", Integer.valueOf(bXCNotification.isContentAvailable() ? 1 : 0));
        if (bXCNotification.getUrl() != null) {
            contentValues.put("url", bXCNotification.getUrl());
        }
        if (bXCNotification.getImageURL() != null) {
            contentValues.put("img_url", bXCNotification.getImageURL());
        }
        if (bXCNotification.getTitle() != null) {
            contentValues.put("title", bXCNotification.getTitle());
        }
        contentValues.put("state", Integer.valueOf(0));
        return contentValues;
    }

    /**
     * Only 1 reads as true; any other stored integer reads as false.
     */
    public static boolean toBoolean(int i) {
        return i == 1;
    }

    /**
     * Builds a notification from the cursor's current row, with an empty extras map for loadExtras
     * to fill. NULL text columns become null.
     */
    public final BXCNotification cursorToNotification(Cursor cursor) {
        String string = cursor.getString(cursor.getColumnIndex("notification_id"));
        String string2 = cursor.getString(cursor.getColumnIndex("body"));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        boolean bool = toBoolean(cursor.getInt(cursor.getColumnIndex("rich_push")));
        boolean bool2 = toBoolean(cursor.getInt(cursor.getColumnIndex("content_available")));
        int i = cursor.getInt(cursor.getColumnIndex("badge"));
        String string3 = !cursor.isNull(cursor.getColumnIndex("sound")) ? cursor.getString(cursor.getColumnIndex("sound")) : null;
        String string4 = !cursor.isNull(cursor.getColumnIndex("category")) ? cursor.getString(cursor.getColumnIndex("category")) : null;
        String string5 = !cursor.isNull(cursor.getColumnIndex("url")) ? cursor.getString(cursor.getColumnIndex("url")) : null;
        String string6 = !cursor.isNull(cursor.getColumnIndex("img_url")) ? cursor.getString(cursor.getColumnIndex("img_url")) : null;
        String string7 = !cursor.isNull(cursor.getColumnIndex("title")) ? cursor.getString(cursor.getColumnIndex("title")) : null;
        BXCNotification bXCNotification = new BXCNotification(string, string2, bool, string5, i, string3, string6, date, bool2, new HashMap<String, String>());
        bXCNotification.setCategory(string4);
        bXCNotification.setTitle(string7);
        return bXCNotification;
    }

    /**
     * Adds each extras row whose notif_id equals the given rowid to the notification's extras. If
     * a key repeats, the last row read wins.
     */
    public final void loadExtras(BXCNotification bXCNotification, int i) throws StorageException {
        Cursor rawQuery = null;
        try {
            rawQuery = getWritableDatabase().rawQuery(SQLiteQueryBuilder.buildQueryString(true, "notification_extras", extrasColumns, "notif_id = ?", null, null, null, null), new String[]{String.valueOf(i)});
            if (rawQuery.moveToFirst()) {
                while (!rawQuery.isAfterLast()) {
                    bXCNotification.getExtras().put(rawQuery.getString(rawQuery.getColumnIndex("key")), rawQuery.getString(rawQuery.getColumnIndex("value")));
                    rawQuery.moveToNext();
                }
                return;
            }
            String str = tag;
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
     * rowid is listed explicitly because SELECT does not return it otherwise, and loadExtras needs
     * it to find extras.
     */
    public static final String[] notificationColumns = new String[]{"notification_id", "body", "badge", "sound", "category", "content_available", "rich_push", "date", "url", "img_url", "state", "title", "rowid"};
    public static final String[] extrasColumns = new String[]{"key", "value", "notif_id", "rowid"};

    /**
     * Read-only transactions start successful; write transactions commit only after
     * markSuccessful.
     */
    final class NotificationTransaction extends Transaction {
        public boolean readOnly;
        public boolean successful;

        public NotificationTransaction(boolean z) {
            this.readOnly = z;
            this.successful = z;
        }

        @Override
        public final void markSuccessful() {
            this.successful = true;
        }
    }
}
