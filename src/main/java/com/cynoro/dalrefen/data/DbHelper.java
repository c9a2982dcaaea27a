/*
 * Defines the schema of the app's local SQLite file and builds it through Android's
 * SQLiteOpenHelper. Each CREATE TABLE statement is held in a public string field, and onCreate
 * runs all ten in one pass when the file does not yet exist, so every table is present before any
 * read or write. Every table has an autoincrementing integer key named sequence, and every other
 * column is TEXT except ChatSenderID.
 */
package com.cynoro.dalrefen.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    SQLiteDatabase db;
    Context context;

    /**
     * Lets a caller choose the file name, cursor factory and schema version; a version higher than
     * the one on disk makes the base class call onUpgrade instead of onCreate.
     */
    public DbHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public DbHelper(Context context) {
        // Uses my_table.db at schema version 2 with the default cursor factory; onCreate only runs
        // for a new file, so changes to the statements below do not reach a file that already
        // exists.
        super(context, "my_table.db", null, 2);
        this.context = context;
    }

    // Database creation sql statements
    public  final String NEAR_USER = "CREATE TABLE Near_User_Table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "User_ID TEXT,f_reg TEXT,l_reg TEXT,Name TEXT, Email TEXT,profession TEXT, "
            + "profile_pic TEXT,Lat TEXT, Lon TEXT,"
            + "interest TEXT, user_status TEXT ,"
            + "pic_hide TEXT, Friend_Status TEXT);";

    /**
     * Coordinates, distance, duration and dates are TEXT columns, so a latitude stored as 12.5 is
     * read back as the string "12.5" and callers must parse it themselves.
     */
    public final String ENTITY_TABLE_DATABASE_CREATE = "CREATE TABLE entity_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id TEXT,entity_name TEXT,entity_address TEXT,latitude TEXT,longitude TEXT,distance TEXT,"
            + "push_message TEXT,unit TEXT,duration TEXT,"
            + "status TEXT,adddate TEXT);";

    public final String ADD_FRIEND_DATABASE_CREATE = "CREATE TABLE add_friend_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "friend_id TEXT,from_friend_id TEXT,from_friend_name TEXT,user_status TEXT,profession TEXT,"
            + "interest TEXT,profile_pic TEXT,pic_hide TEXT,"
            + "l_reg TEXT,f_reg TEXT);";


    /**
     * Unlike add_friend_table, this layout has no from_friend_id column and adds
     * friend_reply_status and friend_email_id.
     */
    public final String ADD_FRIEND_REPLY_DATABASE_CREATE = "CREATE TABLE add_friend_reply_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "friend_id TEXT,from_friend_name TEXT,user_status TEXT,profession TEXT,"
            + "interest TEXT,profile_pic TEXT,pic_hide TEXT,"
            + "l_reg TEXT,f_reg TEXT,friend_reply_status TEXT,friend_email_id TEXT);";

    public final String MY_GROUP_TABLE_DATABASE_CREATE = "CREATE TABLE my_group_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "group_id TEXT,group_name TEXT,"
            + "group_location TEXT);";

    public final String FRIEND_PENDING_TABLE_DATABASE_CREATE = "CREATE TABLE friend_pending_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "friend_id TEXT,friend_req_from_id TEXT,friend_req_from TEXT,friend_pic TEXT,friend_add_date TEXT,"
            + "friend_pic_hide TEXT,friend_view_request TEXT);";

    public final String FRIEND_LIST_TABLE_DATABASE_CREATE = "CREATE TABLE friend_list_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "friend_id TEXT,friend_name TEXT,"
            + "friend_pic TEXT,friend_interest TEXT,friend_profession TEXT,friend_status_now TEXT,friend_pic_hide TEXT,"
            + "friend_f_type TEXT,friend_l_type TEXT);";

    public final String FRIEND_GROUP_TABLE_DATABASE_CREATE = "CREATE TABLE friend_group_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "friend_id TEXT,group_id TEXT,"
            + "creator_id TEXT,group_name TEXT,group_location TEXT);";

    /**
     * With INTEGER affinity on ChatSenderID, SQLite converts numeric text written there, such as
     * "17", into the integer 17.
     */
    public final String UNREAD_CHAT_DATABASE = "CREATE TABLE UnreadChatTable " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ChatSenderID INTEGER,Message TEXT,"
            + "SenderName TEXT,group_id TEXT,ProfileImage TEXT,pic_hide TEXT,add_date TEXT);";

    public final String UNREAD_CHAT_COUNT_DATABASE = "CREATE TABLE unread_chat_count_table " +
            "(sequence INTEGER PRIMARY KEY AUTOINCREMENT,unread_chat_count TEXT);";

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The statements run in order on the database the base class passes in; if one throws, the
        // base class's transaction around onCreate rolls back, and no table is kept.
        database.execSQL(ENTITY_TABLE_DATABASE_CREATE);
        database.execSQL(ADD_FRIEND_DATABASE_CREATE);
        database.execSQL(ADD_FRIEND_REPLY_DATABASE_CREATE);
        database.execSQL(MY_GROUP_TABLE_DATABASE_CREATE);
        database.execSQL(FRIEND_PENDING_TABLE_DATABASE_CREATE);
        database.execSQL(FRIEND_LIST_TABLE_DATABASE_CREATE);
        database.execSQL(FRIEND_GROUP_TABLE_DATABASE_CREATE);
        database.execSQL(UNREAD_CHAT_DATABASE);
        database.execSQL(NEAR_USER);
        database.execSQL(UNREAD_CHAT_COUNT_DATABASE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
    }

    @Override
    public void close() {
        super.close();
    }


}
