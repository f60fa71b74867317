package com.torsazo.appstore.client2.usermanager.dao;

import android.provider.BaseColumns;

/**
 * This interface defines useful static values mapping all column names, which are used in cursor.
 *
 */

/*
 *table: userinfo_items
 */
public interface UserInfoDBColumns extends BaseColumns {
	
	String DB_NAME = "userinfo.db";
	String TABLE_NAME = "userinfo_items";
	
	String USER_ID = "user_id",
			USER_STATE = "user_state",
			TOKEN = "token",
			
			REGISTER_CODE = "register_code",
			REGISTER_TYPE = "register_type";
	
	String[] ALL_COLUMNS = new String[]{_ID,USER_ID,TOKEN,USER_STATE,REGISTER_CODE,REGISTER_TYPE};

}
