/*
 * Names the appinfo_items table and its columns for the app info database. ALL_COLUMNS lists every
 * column, starting with _ID, in one fixed order for queries.
 */
package com.torsazo.appstore.client2.download;

import android.provider.BaseColumns;

public interface AppInfoDBColumns extends BaseColumns {
    String TABLE_NAME = "appinfo_items";
    String PKG_NAME = "pkg_name";
    String VERSION_CODE = "ver_code";
    String APP_NAME = "app_name";
    String VERSION_NAME = "ver_name";
    String DOWNLOAD_URL = "download_url";
    String FORCE_TYPE = "force_type";
    String ICON_URL = "icon_url";
    String APP_RANK = "app_rank";
    String CATEGORY_FUNCTION = "cat_func";
    String CATEGORY_TOPIC = "cat_topic";
    String SERVER_ID = "server_id";

    String[] ALL_COLUMNS = { _ID, PKG_NAME, VERSION_CODE, APP_NAME, VERSION_NAME, DOWNLOAD_URL, FORCE_TYPE, ICON_URL, APP_RANK,
            CATEGORY_FUNCTION, CATEGORY_TOPIC, SERVER_ID };
}
