/*
 * Creates and opens the app's local SQLite database, which holds a messages table and a user-info
 * table whose columns are all text. Table and column names are public static constants, so other
 * code can build queries with the same names, and onUpgrade leaves existing tables unchanged.
 */
package com.galtatro.maptell;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

	public class DBHelper extends SQLiteOpenHelper {
		public final static int DATABASE_VERSION = 1;
		public final static String DATABASE_NAME = "GCMDB";
		public final static String Messages_TABLE = "MessagesTable";
		public final static String UserInfoTable = "UserInfoTable";
		static public String Key_Message="Message";
		static public String Key_Time="time";
		static public String Key_From="senderf";
		static public String Key_To="sendto";
		/**
		 * Column order matches the create statement below, so the array can serve as a projection
		 * for the messages table.
		 */
		public final static String[] MessagesARColumns ={Key_Message,Key_Time,Key_From,Key_To};
		
		static public String Key_Username="username";
		static public String Key_Useremail="useremail";
		static public String Key_password="passw";
		static public String Key_regid="userregid";
		public final static String[] UserInfoARColumns ={Key_Username,Key_Useremail,Key_password,Key_regid};
		
		public DBHelper(Context context) {
			// The null argument selects the default cursor factory, and onCreate runs only when
			// the GCMDB file does not exist yet.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			}
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("create table "+Messages_TABLE+" ("+ Key_Message +" text, "+Key_Time+
				" text, "+Key_From+" text, "+Key_To+" text);");
				db.execSQL("create table "+UserInfoTable+" ("+ Key_Username +" text, "+Key_Useremail+
						" text, "+Key_password+" text, "+Key_regid+" text);");
				Log.i("SQLite Creation", Messages_TABLE+" Created" +", "+UserInfoTable+" Created" );
			} catch (SQLException e) {
				// The exception is logged and not rethrown, so callers of the helper see no
				// failure here.
				Log.e("SQLite Helper", "Exception On table creation");
				e.printStackTrace();
			}
		}
		/**
		 * Raising DATABASE_VERSION would call this empty method, so an existing database would
		 * keep its old schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
}
