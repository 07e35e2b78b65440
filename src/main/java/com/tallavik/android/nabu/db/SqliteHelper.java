/*
 * Singleton SQLiteOpenHelper for the version-1 database file. Its onCreate builds the asset,
 * Settings and notification tables in one transaction the first time the database is opened.
 */
package com.tallavik.android.nabu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static String DB_NAME = "NabuDatabase.db";
    private static SqliteHelper instance = null;

    private SqliteHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Only the first caller's Context is used to build the helper; contexts passed in later calls
     * are ignored.
     */
    public synchronized static SqliteHelper getHelper(Context context) {
        if (instance == null) {
            instance = new SqliteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If any CREATE statement throws, the exception is printed and the transaction ends
            // without success, so none of the three tables is kept.
            db.beginTransaction();

            // Create asset table
            db.execSQL("CREATE TABLE asset (" +
                    "    \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    \"name\" TEXT," +
                    "    \"icon_res_id\" TEXT);");

            // Create Settings Table
            db.execSQL("CREATE TABLE \"Settings\" (" +
                    "    \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    \"name\" TEXT," +
                    "    \"value\" TEXT);");


            // Create notification table
            db.execSQL("CREATE TABLE notification (" +
                    "    \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "    \"icon_res_id\" TEXT," +
                    "    \"text1\" TEXT," +
                    "    \"text2\" TEXT," +
                    "    \"type\" INTEGER, " +
                    "    \"priority\" INTEGER," +
                    "    \"date_created\" INTEGER," +
                    "    \"date_modified\" INTEGER);");

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
