/*
 * Creates the download_items table for schema version 4 and recreates it on some upgrades,
 * building the CREATE statement by concatenating the column names.
 */
package com.torsazo.appstore.client2.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBOpenHelper extends SQLiteOpenHelper {

	private static final int VERSION = 4;
	private String DBNAME;
	
	public DownloadDBOpenHelper(Context context, String dbname) {
		super(context, dbname, null, VERSION);
		DBNAME = dbname;
	}

	String getDBName(){
		return DBNAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String sql_create_table = cat(
				"CREATE TABLE ",DownloadDBColumns.TABLE_NAME," (",
				DownloadDBColumns._ID," INTEGER PRIMARY KEY AUTOINCREMENT, ",
				DownloadDBColumns.RES_URL," VARCHAR(1024), ",
				DownloadDBColumns.RES_SIZE," INTEGER, ",
				DownloadDBColumns.RES_COMPLETED," INTEGER, ",
				DownloadDBColumns.TARGET_PATH," VARCHAR(260) ",
				");");
		db.execSQL(sql_create_table);
	}
	
	/**
	 * Joins the pieces in order. The builder starts at 8 characters per piece, so the 14 pieces in
	 * onCreate give an initial capacity of 112, which grows as needed.
	 */
	String cat (final String ... ss) {
		StringBuilder sb = new StringBuilder(ss.length<<3);
		for (String s : ss) {
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Coming from version 1 or 3, the table is dropped and recreated, discarding saved tasks.
		// From any other old version the table is kept as it is.
		if ( oldVersion == 1 ){
			db.execSQL("DROP TABLE IF EXISTS download_items");
			onCreate(db);
		} else if (oldVersion == 3){
			db.execSQL("DROP TABLE IF EXISTS download_items");
			onCreate(db);
		}
		return;
	}

}
