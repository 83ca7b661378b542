/*
 * Keeps the friend list in a local SQLite table and serves it in pages of at most 51 rows after a
 * username cursor, each page paired with a list of notification flags. A full refresh goes through
 * a temp table: addFriends creates it and appends every page on the single WRITER thread, and the
 * page with hasMore false swaps it in as the friends table. While the temp table exists,
 * addFriend, updateNotification, updateNotifications and deleteFriend write to it instead, so
 * their edits land in the table the swap installs. Reads use only the friends table. Each method
 * brackets its database work with openR/openW and closeR/closeW.
 */
package com.dalsaria.melt.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalsaria.melt.models.User;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsDataSource {

    /**
     * Static and shared by reads and writes of every instance. A handle is closed only when every
     * openR/openW has been matched, so a closeR inside a write, as in isTempTableExist, leaves the
     * writer open. The UI and writer threads share the one instance, whose opens and closes take
     * turns.
     */
    private static int sDatabaseThreadCount = 0;

    /**
     * One thread for every instance, so queued pages are written one at a time in submission
     * order, and the page that renames runs after all earlier ones.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private MeltSQLiteHelper mMeltSQLiteHelper;
    private SQLiteDatabase mDatabaseR;
    private SQLiteDatabase mDatabaseW;

    public FriendsDataSource(Context context) {
        this.mMeltSQLiteHelper = new MeltSQLiteHelper(context);
    }

    /**
     * Each call must be matched by one closeR. getReadableDatabase runs MeltSQLiteHelper.onCreate
     * when the database file is new.
     */
    public synchronized void openR() throws SQLException {
        sDatabaseThreadCount++;
        mDatabaseR = mMeltSQLiteHelper.getReadableDatabase();
    }

    public synchronized void openW() throws SQLException {
        sDatabaseThreadCount++;
        mDatabaseW = mMeltSQLiteHelper.getWritableDatabase();
    }

    /**
     * Example: two overlapping reads raise the count to 1, then 2. The first closeR leaves 1 and
     * keeps the handle; the second reaches 0 and closes it.
     */
    public synchronized void closeR() {
        sDatabaseThreadCount--;

        if (mDatabaseR  != null && mDatabaseR.isOpen() && sDatabaseThreadCount == 0) {
            mDatabaseR.close();
        }
    }

    public synchronized void closeW() {
        sDatabaseThreadCount--;

        if (mDatabaseW  != null && mDatabaseW.isOpen() && sDatabaseThreadCount == 0) {
            mDatabaseW.close();
        }
    }

    /**
     * Upserts one friend on the calling thread. id is the INTEGER PRIMARY KEY, so CONFLICT_REPLACE
     * swaps out any row with the same id instead of failing.
     */
    public void addFriend(int userId, String userName, Boolean hasGem, String location, Boolean isVerified, String imageUrl, Boolean isNotificationOn) {
        openW();
        ContentValues values = new ContentValues();
        values.put(MeltSQLiteHelper.KEY_ID, userId);
        values.put(MeltSQLiteHelper.KEY_USERNAME, userName);
        values.put(MeltSQLiteHelper.KEY_HAS_GEM, hasGem);
        values.put(MeltSQLiteHelper.KEY_LOCATION, location);
        values.put(MeltSQLiteHelper.KEY_IS_VERIFIED, isVerified);
        values.put(MeltSQLiteHelper.KEY_IMAGE_URL, imageUrl);

        values.put(MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON, isNotificationOn);

        String tableName = MeltSQLiteHelper.TABLE_FRIENDS;
        boolean isTempTableExist = isTempTableExist();
        if (isTempTableExist) {
            tableName = MeltSQLiteHelper.TABLE_FRIENDS_TEMP;
        }

        mDatabaseW.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        closeW();
    }

    /**
     * Paged refresh. If no temp table exists, a fresh one is created, and every page is appended
     * to it. The page with hasMore false replaces the friends table with it. Rows are written on a
     * background thread shared by every page, so this returns before they are stored. isNotificationOnList is read at the same
     * index as userList and must be at least as long.
     */
    public void addFriends(final ArrayList<User> userList, final ArrayList<Boolean> isNotificationOnList, final boolean hasMore) {
        // Checked and created on the caller's thread before this page is queued, so the table
        // exists by the time WRITER inserts into it. Later pages find it and skip creation.
        boolean isTempTableExist = isTempTableExist();
        if (!isTempTableExist) {
            createTemporaryTable();
        }

        WRITER.execute(new Runnable() {
            public void run() {
                openW();
                // One transaction per page, so a page's rows commit together instead of each
                // insert committing on its own.
                mDatabaseW.beginTransaction();

                // Placeholders 1 to 7 follow this column list, and the bind calls below match them
                // by index.
                String sql = "INSERT OR REPLACE INTO " + MeltSQLiteHelper.TABLE_FRIENDS_TEMP +
                        " (" + MeltSQLiteHelper.KEY_ID +
                        "," + MeltSQLiteHelper.KEY_USERNAME +
                        "," + MeltSQLiteHelper.KEY_HAS_GEM +
                        "," + MeltSQLiteHelper.KEY_LOCATION +
                        "," + MeltSQLiteHelper.KEY_IS_VERIFIED +
                        "," + MeltSQLiteHelper.KEY_IMAGE_URL +
                        "," + MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON +
                        ") VALUES(?,?,?,?,?,?,?)";
                SQLiteStatement insert = mDatabaseW.compileStatement(sql);

                for (int i = 0; i < userList.size(); i++) {
                    User user = userList.get(i);
                    Boolean isNotificationOn = isNotificationOnList.get(i);

                    // bindString rejects null, so username, location and image link must all be
                    // non-null.
                    insert.bindLong(1, user.id());
                    insert.bindString(2, user.username());
                    // Flags are stored as 1 or 0, and the readers turn 1 into true.
                    insert.bindDouble(3, user.hasGem() ? 1 : 0);
                    insert.bindString(4, user.location());
                    insert.bindDouble(5, user.isVerified() ? 1 : 0);
                    insert.bindString(6, user.image().link());
                    insert.bindDouble(7, isNotificationOn ? 1 : 0);
                    insert.execute();
                }
                insert.close();

                mDatabaseW.setTransactionSuccessful();
                mDatabaseW.endTransaction();

                // Runs after this page's transaction ends but before closeW, so the write handle
                // is still counted open during the swap.
                if (!hasMore) {
                    renameTableTempToFriend();
                }

                closeW();
            }
        });
    }

    /**
     * Returns up to 51 friends whose username starts with query and sorts after lastSeenString
     * under NOCASE, in NOCASE username order. Passing the last username of one page as
     * lastSeenString yields the next page. Example: query an with lastSeenString Anna matches
     * Annie but not Andy or Anna. String.valueOf turns a null argument into the text null.
     */
    public Friends getFriendListSortByUsername(String query, String lastSeenString) {

        openR();
        mDatabaseR.beginTransaction();

        // Define userList
        ArrayList<User> userList = new ArrayList<>();
        ArrayList<Boolean> isNotificationOnList = new ArrayList<>();

        // Select up to 51 records
        String selectQuery = "SELECT * FROM " + MeltSQLiteHelper.TABLE_FRIENDS +
                " WHERE " + MeltSQLiteHelper.KEY_USERNAME + " LIKE ?" +
                " AND " + MeltSQLiteHelper.KEY_USERNAME + " > ?" +
                " COLLATE NOCASE ORDER BY " + MeltSQLiteHelper.KEY_USERNAME + " COLLATE NOCASE LIMIT 51";

        // The % appended to query makes LIKE a prefix match; a % or _ inside query still acts as a
        // wildcard.
        Cursor c = mDatabaseR.rawQuery(selectQuery, new String[] { String.valueOf(query) + "%", String.valueOf(lastSeenString) });
        if (c.moveToFirst()) {
            do {
                JSONObject jsonUserObject = new JSONObject();
                JSONObject jsonImageObject = new JSONObject();

                try {
                    // SELECT * is read by position: id, username, has_gem, location, is_verified,
                    // image, is_notification_on. Both CREATE TABLE statements share this order.
                    jsonUserObject.put("id", c.getLong(0));
                    jsonUserObject.put("username", c.getString(1));
                    // A stored 1 becomes the string true, and any other value becomes false.
                    jsonUserObject.put("has_gem", c.getDouble(2) == 1d ? "true" : "false");
                    jsonUserObject.put("location", c.getString(3));
                    jsonUserObject.put("is_verified", c.getDouble(4) == 1d ? "true" : "false");
                    jsonImageObject.put("link", c.getString(5));
                    jsonUserObject.put("image", jsonImageObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                User user = new User(jsonUserObject);
                userList.add(user);

                // Kept at the same index as its User, so both lists grow together.
                isNotificationOnList.add(c.getDouble(6) != 0);

            } while (c.moveToNext());
        }

        mDatabaseR.setTransactionSuccessful();
        mDatabaseR.endTransaction();

        // Close Cursor
        c.close();

        closeR();

        return new Friends(userList, isNotificationOnList);
    }

    /**
     * Lists notification-on friends first, only when isNotificationOn is true. The remaining of
     * the 51 slots are then filled with notification-off friends, and both groups are sorted by
     * username.
     */
    public Friends getFriendListSortByNotification(Boolean isNotificationOn, String lastSeenString) {

        openR();
        mDatabaseR.beginTransaction();

        // Define userList
        ArrayList<User> userList = new ArrayList<>();
        ArrayList<Boolean> isNotificationOnList = new ArrayList<>();

        // Select up to 51 records with is_notification_on = 1
        Cursor c = null;
        String selectQuery = "";
        if (isNotificationOn) {
            selectQuery = "SELECT * FROM " + MeltSQLiteHelper.TABLE_FRIENDS +
                    " WHERE " + MeltSQLiteHelper.KEY_USERNAME + " > ?" +
                    " COLLATE NOCASE AND " + MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON + " = 1 " +
                    "ORDER BY " + MeltSQLiteHelper.KEY_USERNAME + " COLLATE NOCASE LIMIT 51";

            c = mDatabaseR.rawQuery(selectQuery, new String[] { String.valueOf(lastSeenString) });
            if (c.moveToFirst()) {
                do {
                    JSONObject jsonUserObject = new JSONObject();
                    JSONObject jsonImageObject = new JSONObject();

                    try {
                        jsonUserObject.put("id", c.getLong(0));
                        jsonUserObject.put("username", c.getString(1));
                        jsonUserObject.put("has_gem", c.getDouble(2) == 1d ? "true" : "false");
                        jsonUserObject.put("location", c.getString(3));
                        jsonUserObject.put("is_verified", c.getDouble(4) == 1d ? "true" : "false");
                        jsonImageObject.put("link", c.getString(5));
                        jsonUserObject.put("image", jsonImageObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    User user = new User(jsonUserObject);
                    userList.add(user);

                    isNotificationOnList.add(c.getDouble(6) != 0);

                } while (c.moveToNext());
            }
        }

        // Fills the remaining slots. If the first query returned 30 rows, LIMIT becomes 51 - 30 =
        // 21; with 51 rows this query is skipped.
        if (userList.size() < 51) {
            selectQuery = "SELECT * FROM " + MeltSQLiteHelper.TABLE_FRIENDS +
                    " WHERE " + MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON + " = 0 " +
                    "AND " + MeltSQLiteHelper.KEY_USERNAME + " > ?" +
                    " COLLATE NOCASE ORDER BY " + MeltSQLiteHelper.KEY_USERNAME + " COLLATE NOCASE LIMIT " + (51 - userList.size());

            // The first query's cursor is closed before c is reused for the second query.
            if (c != null) {
                c.close();
            }
            // When the first query ran, lastSeenString bounds only that group, and the off group
            // gets an empty-string bound instead. When it did not run, lastSeenString pages the
            // off group.
            c = mDatabaseR.rawQuery(selectQuery, new String[] { isNotificationOn ? "" : String.valueOf(lastSeenString) });
            if (c.moveToFirst()) {
                do {
                    JSONObject jsonUserObject = new JSONObject();
                    JSONObject jsonImageObject = new JSONObject();

                    try {
                        jsonUserObject.put("id", c.getLong(0));
                        jsonUserObject.put("username", c.getString(1));
                        jsonUserObject.put("has_gem", c.getDouble(2) == 1d ? "true" : "false");

                        jsonUserObject.put("location", c.getString(3));
                        jsonUserObject.put("is_verified", c.getDouble(4) == 1d ? "true" : "false");
                        jsonImageObject.put("link", c.getString(5));
                        jsonUserObject.put("image", jsonImageObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    User user = new User(jsonUserObject);
                    userList.add(user);

                    isNotificationOnList.add(c.getDouble(6) != 0);

                } while (c.moveToNext());
            }
        }

        // Both queries run inside one transaction. When isNotificationOn is false, userList is
        // empty, so the second query always runs and c is set before it is closed.
        mDatabaseR.setTransactionSuccessful();
        mDatabaseR.endTransaction();

        // Close Cursor
        c.close();

        closeR();

        return new Friends(userList, isNotificationOnList);
    }

    /**
     * Counts only the friends table, so rows still in an unswapped temp table are left out.
     * getCount walks the whole result to count it.
     */
    public int getFriendsCount() {
        openR();
        String countQuery = "SELECT  * FROM " + MeltSQLiteHelper.TABLE_FRIENDS;
        Cursor cursor = mDatabaseR.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        closeR();

        return count;
    }

    /**
     * Sets one friend's flag in the table edits currently go to. friendId is an int, so the
     * spliced WHERE is a plain number match, and an absent id changes nothing.
     */
    public void updateNotification(int friendId, Boolean isNotificationOn) {
        openW();
        ContentValues values = new ContentValues();
        values.put(MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON, isNotificationOn);

        String tableName = MeltSQLiteHelper.TABLE_FRIENDS;
        boolean isTempTableExist = isTempTableExist();
        if (isTempTableExist) {
            tableName = MeltSQLiteHelper.TABLE_FRIENDS_TEMP;
        }

        mDatabaseW.update(tableName, values, MeltSQLiteHelper.KEY_ID + "=" + friendId, null);

        closeW();
    }


    /**
     * Sets the flag on every row, on a new thread per call rather than WRITER. It returns before
     * the update is stored and is not queued behind pending pages.
     */
    public void updateNotifications(final Boolean isNotificationOn) {

        new Thread(new Runnable() {
            public void run() {
                openW();
                mDatabaseW.beginTransaction();

                ContentValues values = new ContentValues();
                values.put(MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON, isNotificationOn);

                String tableName = MeltSQLiteHelper.TABLE_FRIENDS;
                boolean isTempTableExist = isTempTableExist();
                if (isTempTableExist) {
                    tableName = MeltSQLiteHelper.TABLE_FRIENDS_TEMP;
                }

                mDatabaseW.update(tableName, values, null, null);

                mDatabaseW.setTransactionSuccessful();
                mDatabaseW.endTransaction();

                closeW();
            }
        }).start();
    }

    /**
     * Deletes from whichever table edits go to; an absent id removes nothing.
     */
    public void deleteFriend(int friendId) {
        openW();
        String tableName = MeltSQLiteHelper.TABLE_FRIENDS;
        boolean isTempTableExist = isTempTableExist();
        if (isTempTableExist) {
            tableName = MeltSQLiteHelper.TABLE_FRIENDS_TEMP;
        }

        mDatabaseW.delete(tableName, MeltSQLiteHelper.KEY_ID + " = " + friendId, null);
        closeW();
    }


    /**
     * Always empties the friends table, even during a refresh; any temp table is left as it is.
     */
    public void clearFriends() {
        openW();
        mDatabaseW.delete(MeltSQLiteHelper.TABLE_FRIENDS, null, null);
        closeW();
    }

    /**
     * Drops any earlier temp table first, so a refresh starts from an empty one. The new table
     * repeats the friends table's columns in the same order, which the positional reads rely on
     * after the swap.
     */
    public void createTemporaryTable() {
        openW();
        dropTempTable();

        final String CREATE_FRIENDS_TABLE = "CREATE TABLE IF NOT EXISTS " + MeltSQLiteHelper.TABLE_FRIENDS_TEMP + "(" +
                MeltSQLiteHelper.KEY_ID + " INTEGER PRIMARY KEY," +
                MeltSQLiteHelper.KEY_USERNAME + " TEXT," +
                MeltSQLiteHelper.KEY_HAS_GEM + " INTEGER," +
                MeltSQLiteHelper.KEY_LOCATION + " TEXT," +
                MeltSQLiteHelper.KEY_IS_VERIFIED + " INTEGER," +
                MeltSQLiteHelper.KEY_IMAGE_URL + " TEXT," +
                MeltSQLiteHelper.KEY_IS_NOTIFICATION_ON + " INTEGER)";

        mDatabaseW.execSQL(CREATE_FRIENDS_TABLE);

        closeW();
    }

    public boolean isTempTableExist() {
        openR();
        // sqlite_master lists the database's tables, so any row for the temp name means the table
        // exists. A null cursor counts as not existing.
        Cursor cursor = mDatabaseR.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + MeltSQLiteHelper.TABLE_FRIENDS_TEMP + "'", null);
        if(cursor != null) {
            if(cursor.getCount()>0) {
                cursor.close();
                closeR();
                return true;
            }
            cursor.close();
        }
        closeR();
        return false;
    }

    /**
     * Opens nothing itself: callers must already hold openW, so mDatabaseW is set and counted
     * open.
     */
    public void dropFriendsTable() {
        final String DROP_TEMP_TABLE = "DROP TABLE IF EXISTS " + MeltSQLiteHelper.TABLE_FRIENDS;
        mDatabaseW.execSQL(DROP_TEMP_TABLE);
    }

    /**
     * Has the same precondition as dropFriendsTable; createTemporaryTable calls it under its own
     * openW.
     */
    public void dropTempTable() {
        final String DROP_TEMP_TABLE = "DROP TABLE IF EXISTS " + MeltSQLiteHelper.TABLE_FRIENDS_TEMP;
        mDatabaseW.execSQL(DROP_TEMP_TABLE);
    }

    /**
     * Drops first, then renames, in one transaction, so a read never finds the friends table
     * missing. Afterwards the temp table no longer exists, so later edits target the friends table
     * again.
     */
    public void renameTableTempToFriend() {
        openW();
        mDatabaseW.beginTransaction();
        // ALTER TABLE RENAME fails when the target name already exists, so the old friends table
        // goes first.
        dropFriendsTable();

        final String RENAME_TABLE_TEMP_TO_FRIEND = "ALTER TABLE " + MeltSQLiteHelper.TABLE_FRIENDS_TEMP + " RENAME TO " + MeltSQLiteHelper.TABLE_FRIENDS;
        mDatabaseW.execSQL(RENAME_TABLE_TEMP_TO_FRIEND);

        mDatabaseW.setTransactionSuccessful();
        mDatabaseW.endTransaction();
        closeW();
    }

    @SuppressWarnings("unused")
    private void explain(String query) {
        String explainQuery = "EXPLAIN QUERY PLAN " + query;
        Cursor cursor = mDatabaseR.rawQuery(explainQuery, null);
        if (cursor.moveToFirst()) {
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    sb.append(cursor.getColumnName(i)).append(":").append(cursor.getString(i)).append(", ");
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Result pair for the page queries. userList and isNotificationOnList have the same length,
     * and index i of each describes the same friend.
     */
    public class Friends {
        public final ArrayList<User> userList;
        public final ArrayList<Boolean> isNotificationOnList;

        public Friends(ArrayList<User> userList, ArrayList<Boolean> isNotificationOnList) {
            this.userList = userList;
            this.isNotificationOnList = isNotificationOnList;
        }
    }
}
