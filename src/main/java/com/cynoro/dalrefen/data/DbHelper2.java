/*
 * Wraps a second SQLite file with five unkeyed tables, each with insert, update, lookup and
 * presence-check methods for one kind of cached item. Most methods, readers included, call
 * getWritableDatabase, while getJson and getJsonPastFeeds call getReadableDatabase; both reuse the
 * connection the base class caches, and this class never closes it. Each lookup returns only the
 * first matching row, and each update rewrites every matching row. The json and past-feed tables
 * share one layout keyed by an integer id; comments and likes are keyed by a post id held as text.
 */
package com.cynoro.dalrefen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a second file, DalreFen.db, for cached feed JSON, downloaded video paths, comments and
 * likes. No table has a key or unique constraint, so one row per id holds only if callers check
 * the isXAvailable methods before the put or add methods.
 */
public class DbHelper2 extends SQLiteOpenHelper {

    /**
     * Opened at version 1 by the constructor; raising that number makes the base class call
     * onUpgrade, which drops every table.
     */
    private static final String DATABASE_NAME = "DalreFen.db";
    Context context;

    /**
     * json_id has INTEGER affinity, so a string id such as "7" bound in isJsonIdAvailable compares
     * equal to a stored 7.
     */
    public final String JSON_DATA = "create table json_table "+
            "(json_id integer, json_data text)";

    /**
     * Maps a remote video URL to the local file path it was saved under; both columns are text,
     * and neither is unique.
     */
    public final String VIDEO_DATA = "create table video_table "+
            "(video_url text, video_path text)";

    public final String COMMENT_DATA = "create table comment_table "+
            "(comment_post_id text, comment_message text)";

    /**
     * self_like and like_count are stored in separate columns, and getAllLikes joins them into one
     * string.
     */
    public final String LIKE_DATA = "create table like_table "+
            "(like_post_id text, like_count text, self_like text)";

    /**
     * Same layout as json_table but a separate table, so a past feed and a current feed can share
     * a json_id without touching each other's row.
     */
    public final String JSON_DATA_PAST_FEEDS = "create table table_past_feeds "+
            "(json_id integer, json_data text)";


    public DbHelper2(Context context) {
        super(context, DATABASE_NAME,null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(JSON_DATA);
        database.execSQL(VIDEO_DATA);
        database.execSQL(COMMENT_DATA);
        database.execSQL(LIKE_DATA);
        database.execSQL(JSON_DATA_PAST_FEEDS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // All cached data is dropped rather than migrated, then onCreate rebuilds the tables
        // empty, so every stored feed, path, comment and like is lost on a version change.
        database.execSQL("DROP TABLE IF EXISTS json_table");
        database.execSQL("DROP TABLE IF EXISTS video_table");
        database.execSQL("DROP TABLE IF EXISTS comment_table");
        database.execSQL("DROP TABLE IF EXISTS like_table");
        database.execSQL("DROP TABLE IF EXISTS table_past_feeds");
        onCreate(database);
    }

    /**
     * Inserts without checking for an existing json_id, so a second call with id 3 adds a second
     * row that getJson never returns; the result is true whatever insert did.
     */
    public Boolean putJSON(int json_id, String json_data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("json_id", json_id);
        contentValues.put("json_data", json_data);

        db.insert("json_table", null, contentValues);

        return true;
    }

    /**
     * Rewrites json_data on every row whose json_id matches and changes nothing when none does; it
     * returns true either way, so it cannot show whether a row existed. Only a
     * NullPointerException is caught; other SQLite errors still propagate.
     */
    public Boolean updateJson(int json_id, String json_data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("json_id", json_id);
            contentValues.put("json_data", json_data);

            db.update("json_table", contentValues, "json_id = ?", new String[]{String.valueOf(json_id)});
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        return true;
    }


    public String getJson(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select json_data from json_table where json_id = " + id, null);
        String get_json_data = null;
        try {
            if (res != null) {
                // With no matching row, moveToFirst returns false and getString throws
                // CursorIndexOutOfBoundsException, which the catch turns into a null result; with
                // several rows, the first is returned.
                res.moveToFirst();
                get_json_data = res.getString(0);
            }
        }
        catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        finally {
            if(res != null) {
                res.close();
            }
        }
        return get_json_data;
    }

    /**
     * Only tests for presence, so one matching row or several both give true.
     */
    public boolean isJsonIdAvailable(String json_id){
        SQLiteDatabase db  = this.getWritableDatabase();
        boolean used = false;
        Cursor cursor = db.query("json_table", new String[] {"json_id"},"json_id" + " = ? ",new String[] {
                json_id }, null, null, null);
        if (cursor.getCount() != 0) {
            used = true;
        }
        cursor.close();
        return used;
    }

    /************************************************************************************

     VIDEO_PATH

     ************************************************************************************/
    public String getVideoPath(String url){
        // Returns the stored path of the first row for this URL, or null when the URL was never
        // saved; whether the file still exists on disk is not checked.
        SQLiteDatabase db  = this.getWritableDatabase();
        Cursor cursor = db.query("video_table", new String[] {"video_path"},"video_url" + " = ? ",new String[] {
                url }, null, null, null);

        String videoPath = null;
        if (cursor != null && cursor.moveToFirst()){
            videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
        }
        cursor.close();
        return videoPath;
    }

    public boolean isUrlAvailable(String url){
        SQLiteDatabase db  = this.getWritableDatabase();
        boolean used = false;
        Cursor cursor = db.query("video_table", new String[]{"video_url"}, "video_url" + " = ? ", new String[]{url}, null, null, null);
        if (cursor.getCount() != 0) {
            used = true;
        }
        cursor.close();
        return used;
    }

    public boolean insertData(String url,String localpath) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_url", url);
        contentValues.put("video_path", localpath);

        db.insert("video_table", null, contentValues);
        return true;
    }

    /**
     * Removes every row with this path, not just one, and returns how many rows went, which is 0
     * for an unknown path.
     */
    public Integer deleteSingleRow(String localpath) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("video_table", "video_path = ? ", new String[]{localpath});
    }

    /************************************************************************************

            ALL_COMMENTS

    ************************************************************************************/
    public String getAllComments(String post_id){
        SQLiteDatabase db  = this.getWritableDatabase();
        Cursor cursor = db.query("comment_table", new String[] {"comment_message"},"comment_post_id" + " = ? ",new String[] {
                post_id }, null, null, null);

        String comments = null;
        if (cursor != null && cursor.moveToFirst()){
            comments = cursor.getString(cursor.getColumnIndex("comment_message"));
        }
        cursor.close();
        return comments;
    }

    public Boolean addAllComments(int post_id,String all_comments) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The int id goes into a TEXT column, so SQLite stores 42 as "42", the same form the
        // String arguments of getAllComments and isPostIDAvailable bind against.
        contentValues.put("comment_post_id", post_id);
        contentValues.put("comment_message", all_comments);

        db.insert("comment_table", null, contentValues);
        return true;
    }

    public Boolean updateAllComments(int post_id,String all_comments) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("comment_post_id", post_id);
            contentValues.put("comment_message", all_comments);

            // String.valueOf gives the id the same text form the insert stored, so this update
            // matches rows written by addAllComments.
            db.update("comment_table", contentValues, "comment_post_id = ?", new String[]{String.valueOf(post_id)});
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        return true;
    }

    public boolean isPostIDAvailable(String post_id) throws RuntimeException {
        SQLiteDatabase db  = this.getWritableDatabase();
        boolean used = false;
        Cursor cursor = db.query("comment_table", new String[] {"comment_post_id"},"comment_post_id" + " = ? ",new String[] {
                post_id }, null, null, null);
        if (cursor.getCount() != 0) {
            used = true;
        }
        cursor.close();
        return used;
    }

    /************************************************************************************

    ALL_LIKES (SELF AND COUNTS)

    ************************************************************************************/
    public Boolean addAllLikes(int post_id,String self_like,String like_counts) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("like_post_id", post_id);
        contentValues.put("self_like",self_like  );
        contentValues.put("like_count",like_counts  );

        db.insert("like_table", null, contentValues);
        return true;

    }

    public String getAllLikes(String post_id){
        SQLiteDatabase db  = this.getWritableDatabase();
        Cursor cursor = db.query("like_table", new String[] {"like_count","self_like"},"like_post_id" + " = ? ",new String[] {
                post_id }, null, null, null);

        String likes = null;
        // Joins self_like, the marker <TT> and like_count, for example "1<TT>25"; a null self_like
        // becomes the text null in front of the marker.
        if (cursor != null && cursor.moveToFirst()){
            likes = cursor.getString(cursor.getColumnIndex("self_like"));
            likes = likes+"<TT>"+cursor.getString(cursor.getColumnIndex("like_count"));
        }
        cursor.close();
        return likes;
    }

    public boolean isLikePostIDAvailable(String post_id) throws RuntimeException {
        SQLiteDatabase db  = this.getWritableDatabase();
        boolean used = false;
        Cursor cursor = db.query("like_table", new String[] {"like_post_id"},"like_post_id" + " = ? ",new String[] {
                post_id }, null, null, null);
        if (cursor.getCount() != 0) {
            used = true;
        }
        cursor.close();
        return used;
    }

    /**
     * Takes like_count before self_like, the reverse of addAllLikes, which takes self_like first.
     */
    public Boolean updateAllLikes(int post_id,String like_count,String self_like) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("like_post_id", post_id);
            contentValues.put("like_count",like_count);
            contentValues.put("self_like",self_like);

            db.update("like_table", contentValues, "like_post_id = ?", new String[]{String.valueOf(post_id)});
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        return true;

    }

    /****************************************************************************************/
    /*
       *       This section deals with past feeds
    */
    public Boolean putJSONPastFeeds(int json_id, String json_data) {
        // The past-feed methods mirror putJSON, updateJson, getJson and isJsonIdAvailable on
        // table_past_feeds, with the same duplicate, null and return-value behaviour.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("json_id", json_id);
        contentValues.put("json_data", json_data);

        db.insert("table_past_feeds", null, contentValues);

        return true;
    }


    public Boolean updateJsonPastFeeds(int json_id, String json_data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("json_id", json_id);
            contentValues.put("json_data", json_data);

            db.update("table_past_feeds", contentValues, "json_id = ?", new String[]{String.valueOf(json_id)});
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        return true;
    }


    public String getJsonPastFeeds(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select json_data from table_past_feeds where json_id = " + id, null);
        String get_json_data = null;
        try {
            if (res != null) {
                res.moveToFirst();
                get_json_data = res.getString(0);
            }
        }
        catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        finally {
            if(res != null) {
                res.close();
            }
        }
        return get_json_data;
    }

    public boolean isJsonIdAvailablePastFeeds(String json_id){
        SQLiteDatabase db  = this.getWritableDatabase();
        boolean used = false;
        Cursor cursor = db.query("table_past_feeds", new String[] {"json_id"},"json_id" + " = ? ",new String[] {
                json_id }, null, null, null);
        if (cursor.getCount() != 0) {
            used = true;
        }
        cursor.close();
        return used;
    }

}
