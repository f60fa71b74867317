/*
 * Names the download_items table and its columns; ALL_COLUMNS fixes the order that
 * DownloadDBOperator.mappingToTask reads by position, id first.
 */
package com.torsazo.appstore.client2.download;

import android.provider.BaseColumns;

public interface DownloadDBColumns extends BaseColumns {
	// 数据库中的列名
	public static final String RES_URL = "res_url";
	public static final String RES_SIZE = "res_size";
	public static final String RES_COMPLETED = "res_completed";
	public static final String TARGET_PATH = "target_path";
	
	public static final String TABLE_NAME = "download_items";
	public static final String[] ALL_COLUMNS = new String[] {
			BaseColumns._ID, RES_URL, RES_SIZE, RES_COMPLETED, TARGET_PATH
	};
}
