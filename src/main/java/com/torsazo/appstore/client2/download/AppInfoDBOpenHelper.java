/*
 * Opens and creates the SQLite database that stores app info rows for pending downloads. onCreate
 * builds the appinfo_items table from the names in AppInfoDBColumns, and onUpgrade rebuilds it
 * from some older schema versions.
 */
package com.torsazo.appstore.client2.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppInfoDBOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open.
     */
    private static final int VERSION = 4;
    private String DBNAME;

    public AppInfoDBOpenHelper(Context context, String dbName) {
        super(context, dbName, null, VERSION);
        DBNAME = dbName;
    }

    String getDBName() {
        return DBNAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // _ID is an autoincrement primary key, and the remaining columns follow the order of
        // ALL_COLUMNS.
        String sql_create_table = cat("CREATE TABLE ", AppInfoDBColumns.TABLE_NAME, " (", AppInfoDBColumns._ID, " INTEGER PRIMARY KEY AUTOINCREMENT, ", AppInfoDBColumns.PKG_NAME, " VARCHAR(30), ",
                AppInfoDBColumns.VERSION_CODE, " INTEGER, ", AppInfoDBColumns.APP_NAME, " VARCHAR(15), ", AppInfoDBColumns.VERSION_NAME, " VARCHAR(10), ", AppInfoDBColumns.DOWNLOAD_URL, " VARCHAR(1024), ", AppInfoDBColumns.FORCE_TYPE,
                " INTEGER, ", AppInfoDBColumns.ICON_URL, " VARCHAR(15), ", AppInfoDBColumns.APP_RANK, " REAL, ", AppInfoDBColumns.CATEGORY_FUNCTION, " INTEGER, ", AppInfoDBColumns.CATEGORY_TOPIC, " INTEGER, ", AppInfoDBColumns.SERVER_ID,
                " VARCHAR(20) ", ");");
        db.execSQL(sql_create_table);
    }

    String cat(String... ss) {
        // Pre-sizes the buffer at eight characters per piece. The StringBuilder grows past this
        // when the pieces are longer.
        StringBuilder sb = new StringBuilder(ss.length << 3);
        for (String s : ss)
            sb.append(s);
        return sb.toString();
    }

    /**
     * Only upgrades from versions 1 and 3 drop appinfo_items and run onCreate. An upgrade from
     * version 2 leaves the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            final String sql_drop_table = "DROP TABLE IF EXISTS appinfo_items";
            db.execSQL(sql_drop_table);
            onCreate(db);
        } else if (oldVersion == 3) {
            final String sql_drop_table = "DROP TABLE IF EXISTS appinfo_items";
            db.execSQL(sql_drop_table);
            onCreate(db);
        }
    }
}
