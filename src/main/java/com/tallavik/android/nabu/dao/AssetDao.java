/*
 * Reads and writes rows of the asset table for Asset objects through a lazily created singleton.
 * Inserts go straight to the SQLite database from SqliteHelper inside one transaction and store
 * each generated row id back on its Asset. Updates, deletes and existence checks go through the
 * content resolver at AssetContentProvider's URI and select rows by _id. Those calls therefore
 * depend on an _id that was set by an earlier insert or by the caller.
 */
package com.tallavik.android.nabu.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallavik.android.nabu.cp.AssetContentProvider;
import com.tallavik.android.nabu.db.SqliteHelper;
import com.tallavik.android.nabu.models.Asset;

import java.util.ArrayList;
import java.util.List;

public class AssetDao extends AbstractDao {
    static AssetDao instance = null;

    private AssetDao() {

    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create their own
     * instance.
     */
    public synchronized static AssetDao getInstance() {
        if (instance == null) {
            instance = new AssetDao();
        }

        return instance;
    }

    public void bulkInsertAsset(Context context, List<Asset> items) {
        insertData(context, items);
    }

    public void insertAsset(Context context, Asset item) {
        // Wraps the single item in a list so it goes through the same transactional insert path as
        // a batch.
        List<Asset> items = new ArrayList<>();
        items.add(item);
        insertData(context, items);
    }

    public void updateAsset(Context context, Asset item) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // Selects by the item's _id, so the item must carry the id of an existing row or nothing
        // is updated.
        String[] selectionArgs = new String[]{Long.toString(item._id)};
        resolver.update(AssetContentProvider.CONTENT_URI, getCVForUpdate(item), "_id = ? ", selectionArgs);
    }

    public void deleteAsset(Context context, long id) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        String[] selectionArgs = new String[]{Long.toString(id)};
        resolver.delete(AssetContentProvider.CONTENT_URI, "_id = ? ", selectionArgs);
    }

    public void deleteAllAssetTypes(Context context) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // A null selection and null args match every row at the URI, so the whole table is
        // cleared.
        resolver.delete(AssetContentProvider.CONTENT_URI, null, null);
    }

    private void insertData(Context context, List<Asset> items) {
        // Writes to the database directly, not through the content resolver that the other methods
        // use.
        SQLiteDatabase db = SqliteHelper.getHelper(context).getWritableDatabase();
        try {
            db.beginTransaction();
            for (Asset item :
                    items) {
                // insert returns the new row id, or -1 if the row could not be inserted, and that
                // value is stored on the item.
                long id = db.insert("asset", "", getCVForInsert(item));
                item._id = id;
            }
            // Marked successful only after every item is inserted; if an SQLException escapes the
            // loop, endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isExists(Context context, Asset item) {
        boolean result = false;
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        String[] selectionArgs = new String[]{Long.toString(item._id)};
        // Looks up rows by _id through the provider; a null cursor counts as not found.
        Cursor cursor = resolver.query(AssetContentProvider.CONTENT_URI, null, "_id = ? ", selectionArgs, null);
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

    /**
     * _id is left out so the AUTOINCREMENT key in the table assigns it.
     */
    private ContentValues getCVForInsert(Asset item) {
        ContentValues cv = new ContentValues();
        cv.put("icon_res_id", item.iconResID);
        cv.put("name", item.name);
        return cv;
    }

    /**
     * Puts the same columns as insert; the row to change is chosen by updateAsset's selection, not
     * by any value here.
     */
    private ContentValues getCVForUpdate(Asset item) {
        ContentValues cv = new ContentValues();
        cv.put("icon_res_id", item.iconResID);
        cv.put("name", item.name);
        return cv;
    }
}
