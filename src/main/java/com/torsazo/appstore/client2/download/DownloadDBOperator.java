/*
 * Persists download tasks in download_items, each row holding the resource URL, total size, bytes
 * completed and target path under an auto-increment id. Tasks are created with completed set to 0
 * and have their progress updated by id. Rows are read back into DownloadTask objects, newest
 * first. One writable database is opened in the constructor and shared by every method.
 */
package com.torsazo.appstore.client2.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadDBOperator {
	private DownloadDBOpenHelper openHelper = null;
	private SQLiteDatabase db = null;
	
	public DownloadDBOperator(Context context, String DBName){
		openHelper = new DownloadDBOpenHelper(context, DBName);
		db = openHelper.getWritableDatabase();
	}
	/**
	 * Returns the new row id, which the update and delete methods take as taskId, or -1 if the
	 * insert fails.
	 */
	public long createTaskRecord ( final String url, final String path, final int size ) {
		ContentValues cv = new ContentValues();
		cv.put(DownloadDBColumns.RES_URL, url);
		cv.put(DownloadDBColumns.RES_SIZE, size);
		cv.put(DownloadDBColumns.RES_COMPLETED, 0);
		cv.put(DownloadDBColumns.TARGET_PATH, path);
		long ret = db.insert(DownloadDBColumns.TABLE_NAME, null, cv);
		return ret;
	}

	public boolean deleteTaskRecord ( final long taskId ) {
		int ret = db.delete(DownloadDBColumns.TABLE_NAME, "_id=?", new String[]{String.valueOf(taskId)});
		return (ret>0);
	}
	/**
	 * Overwrites only the completed count. Returns false when no row has that id.
	 */
	public boolean updateTaskRecord ( final long taskId, final int completed ) {
		ContentValues cv = new ContentValues();
		cv.put(DownloadDBColumns.RES_COMPLETED, completed);
		int ret = db.update(DownloadDBColumns.TABLE_NAME, cv, "_id=?", new String[]{ String.valueOf(taskId) });
		return (ret>0);
	}
	
	/**
	 * When several rows share the URL, ordering by id descending makes the first row the most
	 * recently created one; null comes back if none match.
	 */
	public DownloadTask recoverTask (final String URL) {
		final String orderBy = DownloadDBColumns._ID + " DESC";
		Cursor cursor = db.query(DownloadDBColumns.TABLE_NAME, DownloadDBColumns.ALL_COLUMNS, 
				DownloadDBColumns.RES_URL + "=?", new String[]{URL}, null, null, orderBy);
		int count = cursor.getCount();
		if ( count == 0 ) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		DownloadTask task = null;
		task = mappingToTask(cursor);
		cursor.close();
		return task;
	}
	
	public List<DownloadTask> recoverAllTask(){
		final String orderBy = DownloadDBColumns._ID + " DESC";
		Cursor cursor = db.query(DownloadDBColumns.TABLE_NAME, DownloadDBColumns.ALL_COLUMNS,
				null, null, null, null, orderBy);
		int count = cursor.getCount();
		// With no rows an immutable empty list is returned.
		if (count == 0) {
			cursor.close();
			return Collections.<DownloadTask>emptyList();
		}
		cursor.moveToFirst();
		List<DownloadTask> list = new ArrayList<DownloadTask>(count);
		while (!cursor.isAfterLast()) {
			list.add(mappingToTask(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Positions 0 to 4 follow ALL_COLUMNS: id, URL, size, completed and path.
	 */
	DownloadTask mappingToTask (final Cursor cursor) {
		DownloadTask task = new DownloadTask(cursor.getLong(0), 
				cursor.getString(1), cursor.getInt(2), cursor.getInt(3), 
				cursor.getString(4));
		return task;
	}

}
