/*
 * Maps User objects to and from rows of the user-info table. The constructor opens one writable
 * database through the helper, and every method reuses it. Delete and update match rows by
 * user_id. Each query closes its cursor before returning and reads rows through mappingToUser.
 */
package com.torsazo.appstore.client2.usermanager.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsazo.appstore.client2.usermanager.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserInfoDBOperator {
	
	private SQLiteDatabase db ;
	private UserInfoDBOpenHelper openHelper;
	
	/**
	 * create a <code>SQLiteDatabase</code> object for read/write.
	 * @param context
	 */
	public UserInfoDBOperator(Context context,String dbName) {
		super();
		openHelper = new UserInfoDBOpenHelper(context,dbName);
		db = openHelper.getWritableDatabase();
	}
	
	public long insertUserInfo(User userInfo) {
		ContentValues values = new ContentValues();
		values.put(UserInfoDBColumns.USER_ID, userInfo.getUserId());
		values.put(UserInfoDBColumns.USER_STATE, Integer.valueOf(userInfo.getUserState()));
		values.put(UserInfoDBColumns.TOKEN, userInfo.getToken());
		values.put(UserInfoDBColumns.REGISTER_CODE, userInfo.getRegisterCode());
		values.put(UserInfoDBColumns.REGISTER_TYPE, userInfo.getRegisterType());
		
		// Returns the new row id, or -1 when the insert fails, e.g. on a duplicate user_id or
		// register_code under the table's UNIQUE constraints.
		return db.insert(UserInfoDBColumns.TABLE_NAME, null, values);
	}

	public boolean deleteUserInfo(User userInfo) {
		return db.delete(UserInfoDBColumns.TABLE_NAME, UserInfoDBColumns.USER_ID+"=?", new String[]{userInfo.getUserId()}) > 0;
	}
	
	public boolean updateUserInfo(User userInfo) {
		ContentValues values = new ContentValues();
		values.put(UserInfoDBColumns.USER_ID, userInfo.getUserId());
		values.put(UserInfoDBColumns.USER_STATE, Integer.valueOf(userInfo.getUserState()));
		values.put(UserInfoDBColumns.TOKEN, userInfo.getToken());
		values.put(UserInfoDBColumns.REGISTER_CODE, userInfo.getRegisterCode());
		values.put(UserInfoDBColumns.REGISTER_TYPE, userInfo.getRegisterType());
		
		// True when at least one row matched the user's id; the id itself is written back
		// unchanged.
		return db.update(UserInfoDBColumns.TABLE_NAME, values, UserInfoDBColumns.USER_ID+"=?", new String[]{userInfo.getUserId()}) > 0;
	}
	
	/**
	 * query user's user information from the database by user id
	 * @param userId
	 * @return
	 */
	public User queryUserInfo(String userId) {
		User user = null;
		
		final String ORDER = UserInfoDBColumns._ID + " DESC";
		Cursor c = db.query(
				UserInfoDBColumns.TABLE_NAME,
				UserInfoDBColumns.ALL_COLUMNS,
				UserInfoDBColumns.USER_ID+"=?",new String[]{userId},
				null,null,
				ORDER
				);
		
		int count = c.getCount();
		
		// Returns null when no row has this id; user_id is UNIQUE, so at most one row can match.
		if(count == 0){
			c.close();
		} else{
			c.moveToFirst();
			user = mappingToUser(c);
			c.close();
		}
		
		return user;
	}
	/**
	 * query current user's information from the database
	 * @return
	 */
	public User queryCurrentUserInfo(String userState) {
		User user = null;
		
		// Several users may share a state, so descending _ID makes the most recently inserted
		// match the one returned. The state is bound as text, which SQLite's integer column
		// affinity compares numerically, so "1" matches a stored 1.
		final String ORDER = UserInfoDBColumns._ID + " DESC";
		Cursor c = db.query(
				UserInfoDBColumns.TABLE_NAME,
				UserInfoDBColumns.ALL_COLUMNS,
				UserInfoDBColumns.USER_STATE+"=?",new String[]{userState},
				null,null,
				ORDER
				);
		
		int count = c.getCount();
		
		if(count == 0){
			c.close();
		} else{
			c.moveToFirst();
			user = mappingToUser(c);
			c.close();
		}
		
		return user;
	}
	
	public List<User> queryAllUserInfo() {
		
		final String ORDER = UserInfoDBColumns._ID + " DESC";
		Cursor c = db.query(
				UserInfoDBColumns.TABLE_NAME,
				UserInfoDBColumns.ALL_COLUMNS,
				null,null, null, null,
				ORDER
				);
		
		List<User> result = null;
		int count = c.getCount();
		
		if(count == 0){
			c.close();
			// An immutable empty list, so callers must not add to the result when the table is
			// empty.
			result = Collections.emptyList();
		} else{
			c.moveToFirst();
			result = new ArrayList<User>(count);
			while(!c.isAfterLast()){
				result.add(mappingToUser(c));
				c.moveToNext();
			}
			c.close();
		}
		
		return result;
	}

	/**
	 * Reads by position, which must follow ALL_COLUMNS: index 0 (_ID) is skipped, and reordering
	 * that array silently swaps fields here.
	 */
	private User mappingToUser(Cursor c) {
		User user = new User();
		//USER_ID,TOKEN,USER_STATE,REGISTER_CODE,REGISTER_TYPE
		user.userId = c.getString(1);
		user.token = c.getString(2);
		user.userState = c.getInt(3);
		user.registerCode = c.getString(4);
		user.registerType = c.getString(5);
		
		return user;
	}
}
