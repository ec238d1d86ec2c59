/*
 * Holds shared static values: preference file and key names, the device's current ids, and the
 * characters GetDataBody leaves unescaped.
 */
package com.galtatro.maptell;

public class Consts {

	
	public static String PasswordEncryptionKey = "YOUR_PASSWORD_ENCRYPTION_KEY";
	
	public static String SPName = "GCMSP";
	public static String SP_userEmail = "UserEmail";
	public static String SP_userPassword = "Password";
	public static String SP_userRegID = "regID";
	public static String SP_Autologin ="KeepLogin";
	/**
	 * ChatRoomNew.onCreate overwrites this with the device's ANDROID_ID.
	 */
	public static String MyEmail = "ooo";
	public static String MyRegID = "";
	
	public static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	
}
