/*
 * Wraps a SQLite database with a single "gender" table keyed by a unique contact_id, storing a
 * gender text and a used_p text per contact. getAllData loads every row into the Const.mapSex and
 * Const.mapUsed caches that ContactAdapter reads. Most methods need open() to have been called
 * first, while inserUsedData and updateUsedData open and close the database themselves.
 */
package com.IxveLio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selriria.avatar.Const;

public class ContactsManagerDbAdater {
	public static final String TAG = "ContactsManagerDbAdater";
	private DatabaseHelper dbHelper;
	private Context context;
	public SQLiteDatabase mSQLiteDatabase = null;

	public static final String DATABASE_NAME = "contactsmanager.db";
	/**
	 * onUpgrade drops and recreates the table, so changing this number discards all stored genders
	 * and used flags.
	 */
	public static final int DATABASE_VERSON = 6;
	public static final String TABLE_SEX = "gender";
	/**
	 * Because contact_id is UNIQUE, inserting an id that already exists fails, and
	 * SQLiteDatabase.insert then returns -1; callers pick insert or update for this reason.
	 */
	public static final String table_gender = "create table " + TABLE_SEX
			+ "(_id INTEGER PRIMARY KEY,contact_id TEXT UNIQUE NOT NULL,gender TEXT,used_p TEXT);";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSON);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("TAG", "create table start...");
			db.execSQL(table_gender);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("TAG", DATABASE_NAME + " Upgrade...");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEX);
			onCreate(db);
		}
	}

	public ContactsManagerDbAdater(Context context) {
		this.context = context;

	}

	/**
	 * A new helper is created on every call, and getWritableDatabase creates or upgrades the file
	 * if needed.
	 */
	public void open() {
		dbHelper = new DatabaseHelper(context);
		mSQLiteDatabase = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * With a null projection the columns follow the create statement: 1 is contact_id, 2 is gender
	 * and 3 is used_p. A row with only used_p set still puts the id into mapSex with a null value,
	 * so containsKey is true there.
	 */
	public void getAllData(){
		Cursor c = mSQLiteDatabase.query(
				TABLE_SEX,
				null,
				null,
				null, null, null, null);
		Log.d("", "total="+ c.getCount());
		
		while(c.moveToNext()){
			String id = c.getString(1);
			String sex = c.getString(2);
			String use = c.getString(3);
			Const.mapSex.put(id, sex);
			Const.mapUsed.put(id, use);
		}
		
		if (c != null)
			c.close();
		c = null;
	}
	
	/**
	 * This returns a row count, 0 or 1 because contact_id is unique.
	 */
	public int getCountByContactID(String contanct_id){
		int count = 0;

		String sql = "select count(*) from gender where contact_id=?";
		Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[] { contanct_id });
		if(cursor.moveToFirst()){
			count = cursor.getInt(0);
		} 
		cursor.close();
		return count;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getCursorBySql(String sql,String[] selectionArgs){
		return mSQLiteDatabase.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * Leaves used_p null in the new row.
	 */
	public long inserSexData(String contact_id, String sex) {
		ContentValues content = new ContentValues();
		content.put("contact_id", contact_id);
		content.put("gender", sex);
		return mSQLiteDatabase.insert(TABLE_SEX, null, content); 

	}

	/**
	 * Returns the number of rows changed: 0 when the id has no row, 1 otherwise.
	 */
	public long updateSexData(String contact_id, String sex) {
		String where;
		ContentValues content = new ContentValues();
		where = "contact_id=?";
		content.put("gender", sex);
		
		return mSQLiteDatabase.update(TABLE_SEX, content,
				where, new String[] { contact_id });
	}
	
	/**
	 * Opens and closes the database itself, so afterwards mSQLiteDatabase is closed until open()
	 * runs again. Errors are swallowed and give -1.
	 */
	public long inserUsedData(String contact_id, String used) {
		try {
			open();
			ContentValues content = new ContentValues();
			content.put("contact_id", contact_id);
			// 1.used, 0 unused
			content.put("used_p", used);
			return mSQLiteDatabase.insert(TABLE_SEX, null, content);
		} catch (Exception e) {
		} finally {
			// Runs after the return value has been computed, so the insert result is still
			// returned.
			close();
		}
		return -1;
	}

	public long updateUsedData(String contact_id, String used) {
		try {
			open();
			String where;
			ContentValues content = new ContentValues();
			where = "contact_id=?";
			content.put("used_p", used);

			return mSQLiteDatabase.update(TABLE_SEX, content, where,
					new String[] { contact_id });
		} catch (Exception e) {
		} finally {
			close();
		}
		return -1;
	}

	/**
	 * Empties the table but leaves Const.mapSex and Const.mapUsed as they were.
	 */
	public void deleteAll() {
		String sql = "delete from " + TABLE_SEX;
		mSQLiteDatabase.execSQL(sql);

	}

	/**
	 * Counts every row in the table, whichever columns are filled.
	 */
	public int getCount() {
		int count = 0;

		String sql = "select count(*) from " + TABLE_SEX;
		
		Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			count = cursor.getInt(0);
		} 
		cursor.close();
		return count;
	}
}
