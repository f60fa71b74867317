/*
 * Creates the SQLite database holding the user-info table at schema version 1, issuing one CREATE
 * TABLE on first open, in which user_id is unique and required while register_code is unique but
 * may be null.
 */
package com.torsazo.appstore.client2.usermanager.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserInfoDBOpenHelper extends SQLiteOpenHelper {
	
	private static String TAG ="UserInfoDBOpenHelper";
	
	/**
	 * Static, so every construction overwrites it and getDB_NAME reports the name given to the
	 * most recently built helper, or null before any.
	 */
	private static String DB_NAME;
	private static final int VERSION = 1;
	
	/**
	 * constructor only to read database or write database, use <code>SQLiteDatabase</code> for concurrency.
	 * @param context 
	 * @param name
	 * 		database name
	 */
	public UserInfoDBOpenHelper(Context context,String name) {
		super(context, name, null, VERSION);
		DB_NAME = name;
	}
	
	public static String getDB_NAME() {
		return DB_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql_Create_Table =
		cat(
			"CREATE TABLE ",UserInfoDBColumns.TABLE_NAME," (",
				UserInfoDBColumns._ID," INTEGER PRIMARY KEY AUTOINCREMENT, ",
				UserInfoDBColumns.USER_ID," VARCHAR(32) NOT NULL UNIQUE, ",
				UserInfoDBColumns.USER_STATE," INTEGER NOT NULL, ",
				UserInfoDBColumns.TOKEN," VARCHAR(32) NOT NULL, ",
				
				UserInfoDBColumns.REGISTER_CODE," VARCHAR(255) UNIQUE, ",
				UserInfoDBColumns.REGISTER_TYPE," VARCHAR(32) ",
			");"
		);
		
		Log.d(TAG,"sql_Create_Table:"+sql_Create_Table);
		db.execSQL(sql_Create_Table);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	}
	
	/**
	 * Joins the pieces in order; the builder starts at 8 chars per piece, e.g. the 16 pieces of
	 * onCreate reserve 128, and grows past that as needed.
	 */
	String cat(String... ss){
        StringBuilder sb = new StringBuilder(ss.length<<3);
        for(String s:ss){
            sb.append(s);
        }
        return sb.toString();
    }

}
