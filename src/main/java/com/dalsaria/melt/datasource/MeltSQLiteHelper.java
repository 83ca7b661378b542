/*
 * Names the melt database and the friends tables and columns used by FriendsDataSource. It builds
 * the friends table with two username indexes on first open and rebuilds it when the version
 * rises.
 */
package com.dalsaria.melt.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeltSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "melt";
    /**
     * A higher value than the stored version makes SQLiteOpenHelper call onUpgrade on the next
     * open.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String INDEX_FRIENDS_USERNAME = "index_of_friends_on_username";
    private static final String INDEX_FRIENDS_NOTIFICATION_USERNAME = "index_of_friends_on_notification_username";

    public static final String TABLE_FRIENDS = "tbl_friends";
    /**
     * FriendsDataSource creates and drops this table during a refresh; nothing here creates it.
     */
    public static final String TABLE_FRIENDS_TEMP = "tbl_friends_temp";

    public static final String KEY_ID = "id";
    public static final String KEY_JSON = "json";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_HAS_GEM = "has_gem";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_IS_VERIFIED = "is_verified";
    public static final String KEY_IMAGE_URL = "image";

    public static final String KEY_IS_NOTIFICATION_ON = "is_notification_on";


    public MeltSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positions FriendsDataSource reads through SELECT *.
        String CREATE_FRIENDS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_USERNAME + " TEXT," +
                KEY_HAS_GEM + " INTEGER," +
                KEY_LOCATION + " TEXT," +
                KEY_IS_VERIFIED + " INTEGER," +
                KEY_IMAGE_URL + " TEXT," +
                KEY_IS_NOTIFICATION_ON + " INTEGER)";
        db.execSQL(CREATE_FRIENDS_TABLE);

        // NOCASE here matches the NOCASE comparison and ordering in the page queries.
        String CREATE_FRIENDS_INDEX_USERNAME = "CREATE INDEX " + INDEX_FRIENDS_USERNAME + " ON " + TABLE_FRIENDS + "(" + KEY_USERNAME + " COLLATE NOCASE)";
        db.execSQL(CREATE_FRIENDS_INDEX_USERNAME);

        // Leads with the flag, matching queries that filter on is_notification_on and order by
        // username.
        String CREATE_FRIENDS_INDEX_NOTIFICATION_USERNAME = "CREATE INDEX " + INDEX_FRIENDS_NOTIFICATION_USERNAME + " ON " + TABLE_FRIENDS + "(" + KEY_IS_NOTIFICATION_ON + "," + KEY_USERNAME + " COLLATE NOCASE)";
        db.execSQL(CREATE_FRIENDS_INDEX_NOTIFICATION_USERNAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("MeltSQLiteHelper: onUpgrade");

        // Dropping the table drops its indexes too, so onCreate's plain CREATE INDEX does not
        // collide. Every stored friend is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        onCreate(db);
    }
}
