/*
 * Turns JSON text into lists of Item. The text comes either from a config.json resource on the
 * class path or from the caller. In both cases the top-level object is read, the array under the
 * given key is taken, and Gson maps each element to an Item. A null input, a missing key or a
 * non-array value returns null rather than throwing.
 */
package com.elraro.core.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elraro.core.model.Item;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public final static String TAG_AD = "ads";
	public final static String TAG_DATA = "datas";
	public final static String TAG_EXPIRE_TIME="enddate";
	/**
	 * Returns the "enddate" value, an empty string if that key is absent, or null when the input
	 * is null or not a JSON object.
	 */
	public static String getExpireTime(String jsonString){
		if(jsonString==null)	return null;
		try {
			JSONObject job=new JSONObject(jsonString);
			return job.optString(TAG_EXPIRE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies the resource into memory in 1 KB chunks and decodes it with the platform default
	 * charset. Any exception while reading, including a missing resource, makes it return null.
	 */
	public static String getJson() {
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			in = JsonUtil.class.getClassLoader().getResourceAsStream("config.json");
			bos = new ByteArrayOutputStream();
			int len = 0;
			byte[] by = new byte[1024];
			while ((len = in.read(by)) != -1) {
				bos.write(by, 0, len);
			}
			by = bos.toByteArray();
			return new String(by);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				bos.close();
			} catch (IOException e) {
				Log.e("test", e.getMessage(), e);
			}

		}
	}

	/**
	 * Same as the two-argument form, but it reads config.json first; a JSONException still
	 * propagates when that text is not a JSON object.
	 */
	public static LinkedList<Item> handleJson(String TAG) throws JSONException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
			String jsonString = getJson();
			LinkedList<Item> items = null;
			if (jsonString == null)
				return null;
			JSONObject job = new JSONObject(jsonString);
			if (job == null)
				return null;
			JSONArray array = job.optJSONArray(TAG);
			if (array == null)
				return null;
			Gson gson = new Gson();
			Type type = new TypeToken<LinkedList<Item>>() {
			}.getType();
			// Re-serialises the array and lets Gson build the list; the TypeToken keeps Item as
			// the element type, which a plain LinkedList.class would lose.
			items = gson.fromJson(array.toString(), type);
			return items;
	}
	
	public static LinkedList<Item> handleJson(String jsonString,String TAG) throws JSONException,
	NoSuchFieldException, IllegalArgumentException,
	IllegalAccessException {
		LinkedList<Item> items = null;
		if (jsonString == null)
			return null;
		JSONObject job = new JSONObject(jsonString);
		if (job == null)
			return null;
		// optJSONArray gives null both when the key is missing and when its value is not an array.
		JSONArray array = job.optJSONArray(TAG);
		if (array == null)
			return null;
		Gson gson = new Gson();
		Type type = new TypeToken<LinkedList<Item>>() {
		}.getType();
		items = gson.fromJson(array.toString(), type);
		return items;
	}
}
