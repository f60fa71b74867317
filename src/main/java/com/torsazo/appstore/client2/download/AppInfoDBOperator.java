/*
 * Stores and restores app download requests in the appinfo_items SQLite table. Each row is keyed
 * by package name plus version code. The constructor opens a writable database once, and every
 * method reuses it. Rows are written from an AppDownloadRequest and its App, and recoverAllAppInfo
 * rebuilds requests from the rows, newest first.
 */
package com.torsazo.appstore.client2.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsazo.appstore.client2.api.model.bean.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用信息数据库操作
 */
public class AppInfoDBOperator {
    private AppInfoDBOpenHelper openHelper = null;
    private SQLiteDatabase db = null;
    public AppInfoDBOperator(Context context, String DBName) {
        openHelper = new AppInfoDBOpenHelper(context, DBName);
        db = openHelper.getWritableDatabase();
    }
    /**
     * 创建数据在数据库
     */
    public long createAppInfoRecord(AppDownloadRequest req) {
        // app_rank is always written as -1, and server_id takes the App id. The return value is
        // the new row id, or -1 when SQLite rejects the insert.
        ContentValues cv = new ContentValues();
        cv.put("pkg_name", req.getApp().getPackageName());
        cv.put("ver_code", req.getApp().getVersionCode());
        cv.put("app_name", req.getApp().getAppName());
        cv.put("ver_name", req.getApp().getVersionName());
        cv.put("download_url", req.getActualDownloadURL());
        cv.put("force_type", req.getType());
        cv.put("icon_url", req.getApp().getIconSmall());
        cv.put("app_rank", -1);
        cv.put("server_id", req.getApp().getId());
        long ret = db.insert("appinfo_items", null, cv);
        return ret;
    }

    /**
     * 删除数据库中数据
     */
    public boolean deleteAppInfoRecord(AppDownloadRequest req) {
        // The version code is passed as a string argument, and every row matching the package and
        // version pair is removed. Returns true when at least one row went.
        int ret = db.delete("appinfo_items", "pkg_name=? AND ver_code=?",
             new String[]{req.getApp().getPackageName(), String.valueOf(req.getApp().getVersionCode())});
        return (ret > 0);
    }

    /**
     * 更新数据库中数据
     */
    public boolean updateTaskRecord(AppDownloadRequest req) {
        // Package name and version code form the lookup key and stay unchanged; only the remaining
        // fields are rewritten. Returns false when no row has that pair.
        ContentValues cv = new ContentValues();
        cv.put("app_name", req.getApp().getAppName());
        cv.put("ver_name", req.getApp().getVersionName());
        cv.put("download_url", req.getActualDownloadURL());
        cv.put("force_type", req.getType());
        cv.put("icon_url", req.getApp().getIconSmall());
        cv.put("app_rank", -1);
        cv.put("server_id", req.getApp().getId());
        int effect = db.update("appinfo_items", cv, "pkg_name=? AND ver_code=?", new String[]{req.getApp().getPackageName(), String.valueOf(req.getApp().getVersionCode())});
        return (effect > 0);
    }

    /**
     * 本地数据库获取数据
     */
    public List<AppDownloadRequest> recoverAllAppInfo() {
        final String orderBy = "_id DESC";
        Cursor cursor = db.query("appinfo_items",
                 AppInfoDBColumns.ALL_COLUMNS, null, null, null, null, orderBy);
        int count = cursor.getCount();
        // With no rows an immutable empty list comes back, so callers must not add to it.
        if (count == 0) {//无数据
            cursor.close();
            return Collections.<AppDownloadRequest>emptyList();
        } else {
            cursor.moveToFirst();
            List<AppDownloadRequest> list = new ArrayList<AppDownloadRequest>(count);
            while (!cursor.isAfterLast()) {
                list.add(mappingToAppInfo(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Columns are read by position in the ALL_COLUMNS projection the query used, so positions 1 to
     * 7 and 11 must keep matching that order. The stored download URL fills both the App download
     * URI and the request's actual URL, and the request's second constructor argument is left
     * null.
     */
    AppDownloadRequest mappingToAppInfo(Cursor cursor) {
        App app = new App();
        app.setPackageName(cursor.getString(1));
        app.setVersionCode(cursor.getInt(2));
        app.setAppName(cursor.getString(3));
        app.setVersionName(cursor.getString(4));
        app.setDownloadUri(cursor.getString(5));
        app.setIconSmall(cursor.getString(7));
        app.setId(cursor.getString(11));
        AppDownloadRequest appDownloadRequest = new AppDownloadRequest(app, null,
                cursor.getInt(6));
        appDownloadRequest.setActualDownloadURL(cursor.getString(5));
        return appDownloadRequest;
    }
}
