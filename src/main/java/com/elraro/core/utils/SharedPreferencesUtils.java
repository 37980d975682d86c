/*
 * Static helpers for string values in the app's default SharedPreferences. Each method first calls
 * init, which caches the preferences from the first Context passed in. A later Context is used
 * only while that cache is still empty.
 */
package com.elraro.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtils {
	
	private static SharedPreferences preferences = null;
	
	/**
	 * An absent key is compared using the default "lampapp"; a null tempFilter gives false.
	 */
	public static boolean compare(Context c,String sPreName,String tempFilter){
		init(c);
		String ret = getSharedPref(c,sPreName);
		return ret.equals(tempFilter);
	}
	
	public static void setSharedPref(Context c,String sPreName,String str) {
		init(c);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(sPreName, str);
		// commit writes synchronously, and its boolean result is dropped here and in
		// removeSharedPref.
		editor.commit();
	}
	
	public static void removeSharedPref(Context c,String sPreName) {
		init(c);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(sPreName);
		editor.commit();
	}
	
	public static String getSharedPref(Context c,String sPreName) {
		init(c);
		return preferences.getString(sPreName, "lampapp");
	}
	
	private static void init(Context c){
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
		}
	}
}
