/*
 * Keeps notification rows for NabuNotification objects behind a lazily created singleton. Batch
 * and single inserts both go through insertData, which writes to the SQLite database directly in
 * one transaction and copies each new row id onto its item. Updates, deletes and existence checks
 * go through NotificationContentProvider's URI and match on _id. The content-value builders add
 * timestamps from DateTimeUtils, so callers never set the dates themselves.
 */
package com.tallavik.android.nabu.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.cp.NotificationContentProvider;
import com.tallavik.android.nabu.db.SqliteHelper;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.utilities.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class NabuNotificationDao extends AbstractDao {
    static NabuNotificationDao instance = null;

    private NabuNotificationDao() {

    }

    /**
     * Synchronized lazy creation, so every caller shares one instance.
     */
    public synchronized static NabuNotificationDao getInstance() {
        if (instance == null) {
            instance = new NabuNotificationDao();
        }

        return instance;
    }

    public void bulkInsertNabuNotification(Context context, List<NabuNotification> items) {
        insertData(context, items);
    }

    public void insertNabuNotification(Context context, NabuNotification item) {
        // A one-element list lets a single insert share the batch transaction code.
        List<NabuNotification> items = new ArrayList<>();
        items.add(item);
        insertData(context, items);
    }

    public void updateNabuNotification(Context context, NabuNotification item) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // The update reaches the row only if item._id holds the id of an existing row, for example
        // one assigned by an earlier insert.
        String[] selectionArgs = new String[]{Long.toString(item._id)};
        resolver.update(NotificationContentProvider.CONTENT_URI, getCVForUpdate(item), "_id = ? ", selectionArgs);
    }

    public void deleteNabuNotification(Context context, long id) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        String[] selectionArgs = new String[]{Long.toString(id)};
        resolver.delete(NotificationContentProvider.CONTENT_URI, "_id = ? ", selectionArgs);
    }

    public void deleteAllNabuNotificationTypes(Context context) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // Null selection deletes all notification rows, not only those of one type.
        resolver.delete(NotificationContentProvider.CONTENT_URI, null, null);
    }

    private void insertData(Context context, List<NabuNotification> items) {
        // Inserts bypass the provider and use the writable database from the shared SqliteHelper.
        SQLiteDatabase db = SqliteHelper.getHelper(context).getWritableDatabase();
        try {
            db.beginTransaction();
            for (NabuNotification item :
                    items) {
                // The returned row id, or -1 on a failed insert, is written back into the item.
                long id = db.insert("notification", "", getCVForInsert(item));
                item._id = id;
            }
            // Without this call, endTransaction would discard every row inserted in the loop.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isExists(Context context, NabuNotification item) {
        boolean result = false;
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        String[] selectionArgs = new String[]{Long.toString(item._id)};
        // Any non-empty result means the id exists; a null cursor leaves the result false.
        Cursor cursor = resolver.query(NotificationContentProvider.CONTENT_URI, null, "_id = ? ", selectionArgs, null);
        try {
            if (cursor != null && cursor.getCount() > 0)
                result = true;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    private ContentValues getCVForInsert(NabuNotification item) {
        ContentValues cv = new ContentValues();
        // The clock is read once, so date_created and date_modified get the same value on insert.
        long time = System.currentTimeMillis();
        // The type and priority columns of the table are not set here, so new rows leave them
        // null.
        cv.put("icon_res_id", item.iconResID);
        cv.put("text1", item.text1);
        cv.put("text2", item.text2);
        cv.put("date_created", DateTimeUtils.getDate(time));
        cv.put("date_modified", DateTimeUtils.getDate(time));
        return cv;
    }

    /**
     * date_created is left out so an update keeps the original creation date and refreshes only
     * date_modified.
     */
    private ContentValues getCVForUpdate(NabuNotification item) {
        ContentValues cv = new ContentValues();
        long time = System.currentTimeMillis();
        cv.put("icon_res_id", item.iconResID);
        cv.put("text1", item.text1);
        cv.put("text2", item.text2);
        cv.put("date_modified", DateTimeUtils.getDate(time));
        return cv;
    }
}
