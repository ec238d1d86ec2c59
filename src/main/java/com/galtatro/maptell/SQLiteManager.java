/*
 * Thin wrapper over an SQLite database from DBHelper that stores chat messages and user records.
 * The constructor opens the database for writing, and CloseDB should be called once the manager is
 * no longer needed.
 */
package com.galtatro.maptell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteManager {
	DBHelper DBH;
	SQLiteDatabase DB;

	public SQLiteManager(Context context) {
		DBH = new DBHelper(context);
		// The database stays open for the life of this object, and every method uses this one
		// handle.
		DB = DBH.getWritableDatabase();
	}

	public long NewMessage(String Message, String From, String To) {
		// The timestamp is stored as a millisecond count in string form.
		String time=String.valueOf(System.currentTimeMillis());
		ContentValues CV = new ContentValues();
		CV.put(DBHelper.Key_Time, time);
		CV.put(DBHelper.Key_Message, Message);
		CV.put(DBHelper.Key_From, From);
		CV.put(DBHelper.Key_To, To);
		// Returns the new row id, or -1 if the insert fails.
		return DB.insert(DBHelper.Messages_TABLE, null, CV);
	}

	/**
	 * Filters on the sender column only. The caller must close the returned cursor.
	 */
	public Cursor RetreiveMessages(String friend) {
		Cursor cu = DB.query(DBHelper.Messages_TABLE, DBHelper.MessagesARColumns,
				DBHelper.Key_From + "=?", new String[] { friend }, null, null, null);
		return cu;
	}

	public long Insert_Update_UserInfo(String Name, String Email, String Pass,
			String RegID) {
		ContentValues CV = new ContentValues();
		CV.put(DBHelper.Key_Username, Name);
		CV.put(DBHelper.Key_Useremail, Email);
		CV.put(DBHelper.Key_password, Pass);
		CV.put(DBHelper.Key_regid, RegID);

		// Acts as an upsert keyed by email. An existing email is updated and a new one inserted.
		// The return value is the number of updated rows in the first case and the new row id in
		// the second.
		Cursor cu = GetUser(Email);
		boolean known = cu.getCount() > 0;
		// Closed right after counting so the lookup cursor does not stay open.
		cu.close();
		if (known) {
			return DB.update(DBHelper.UserInfoTable, CV, DBHelper.Key_Useremail + "=?",
					new String[] { Email });
		}
		return DB.insert(DBHelper.UserInfoTable, null, CV);
	}

	public Cursor GetUser(String email) {
		Cursor cu = DB.query(DBHelper.UserInfoTable, DBHelper.UserInfoARColumns,
				DBHelper.Key_Useremail + "=?", new String[] { email }, null, null,
				null);
		return cu;
	}

	public void CloseDB() {
		DB.close();
	}

}
