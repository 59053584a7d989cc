/*
 * Parses the online ringtone server's JSON into app data objects. getAllLists builds RingtoneList
 * categories from "ringcls" and sorts them by order. getAllRings builds a map from each "ringlist"
 * category id to its MusicInfo rings, reading fields through getRingValue and formatting lengths
 * with getDuration. getLogoInfo reads four branding fields. Failed top-level parsing yields null,
 * and no state is shared beyond the log tag.
 */
package com.obtatec.onlineringtone.util;

import android.util.Log;

import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.RingtoneList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static final String TAG = "JsonUtil";

	/**
	 * Bytes are decoded with the platform default charset; a missing id, ord or name aborts the
	 * whole parse and returns null, never a partial list.
	 */
	public static LinkedList<RingtoneList> getAllLists(byte[] ary) {
		LinkedList<RingtoneList> list = null;
		if (ary == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(new String(ary));
			JSONArray jsonArray = jsonObject.getJSONArray("ringcls");
			list = new LinkedList<RingtoneList>();
			for (int i = 0, j = jsonArray.length(); i < j; i++) {
				JSONObject type_desc = jsonArray.getJSONObject(i);
				list.add(new RingtoneList(type_desc.getInt("id"),
						type_desc.getInt("ord"), type_desc.getString("name")));
				Log.d(TAG, "id = " + type_desc.getInt("id")
						+ ",name = " + type_desc.getString("name") 
						+ ",order = " + type_desc.getInt("ord"));
			}
			
			// Ascending by order, so ord 3, 1, 2 comes out 1, 2, 3; Collections.sort is stable, so
			// equal orders keep server sequence.
			Collections.sort(list, new Comparator<RingtoneList>(){
				@Override
				public int compare(RingtoneList lhs, RingtoneList rhs) {
				    return (lhs.getOrder()).compareTo(rhs.getOrder());
				}
				
			});
			
			for(RingtoneList e : list) {
				Log.d(TAG, "id = " + e.getId()
						+ ",name = " + e.getName() 
						+ ",order = " + e.getOrder());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * A repeated category id replaces the earlier entry, since put overwrites; a category with an
	 * empty rings array still maps to an empty list.
	 */
	public static HashMap<Integer, List<MusicInfo>> getAllRings(byte[] ary) {
		String temp_type_name, temp_music_duration;
		int temp_total;
		MusicInfo musicInfo;
		String jsonStr;
		HashMap<Integer, List<MusicInfo>> rtnMap;
	    Log.d(TAG, "getAllRings " + (ary == null));
		if (ary == null)
			return null;
		try {
	        Log.d(TAG, "init ..................................");
			JSONObject jsonObject = new JSONObject(new String(ary));
			JSONArray jsonArray = jsonObject.getJSONArray("ringlist");
	        jsonStr = jsonObject.toString();
	        // The backslash-stripped copy only feeds the log line below; parsing uses jsonObject.
	        jsonStr = jsonStr.replace("\\", "");
	        Log.d(TAG, "" + jsonStr);
			rtnMap = new HashMap<Integer, List<MusicInfo>>();
			for (int i = 0, j = jsonArray.length(); i < j; i++) {
				List<MusicInfo> music = new ArrayList<MusicInfo>();
				JSONObject type_desc = jsonArray.getJSONObject(i);
				int type_key = type_desc.getInt("id");
				JSONArray rings = type_desc.getJSONArray("rings");
				/** Util的资源加日志 **/
				temp_type_name = type_desc.getString("name");
				Log.d(TAG, "id = " + type_desc.getInt("id") + ",name = " + temp_type_name + ",count = " + type_desc.getString("total"));
				/** Util的资源加日志  结束 **/
				for (int m = 0, n = rings.length(); m < n; m++) {
					temp_total = Integer.parseInt(type_desc.getString("total"));
					// An exception while building one ring, such as a non-numeric len, drops only
					// that ring; the category's other rings are still added.
					try {
						JSONObject ring = rings.getJSONObject(m);
						musicInfo = new MusicInfo(
								getRingValue(ring, "title"), // music_title
								getRingValue(ring, "size"), // size
								getRingValue(ring, "url"), // play_url
								temp_total, // total
								getRingValue(ring, "suffix")); // suffix
						temp_music_duration = getRingValue(ring, "len");
						temp_music_duration = getDuration(temp_music_duration);
						musicInfo.setDuration(temp_music_duration);
						musicInfo.setUploadDate(getRingValue(ring, "ctime"));
						musicInfo.setHot(getRingValue(ring, "heat"));
						music.add(musicInfo);
					} catch (Exception e) {
					}
				}
				rtnMap.put(type_key, music);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		return rtnMap;
	}

	private static String getRingValue(JSONObject obj, String key) {
		String str = "";
		try {
			str = obj.getString(key);
		} catch (Exception e) {

		}
		if (str.equals("")) {
			if (key.equals("url")) {
				str = "http://";
			} else if (key.equals("size")) {
				str = "0";
			}
		}

		return str;
	}

	/**
	 * Seconds to minutes'seconds'', e.g. "125" gives 2 and 5, so "2'5''", unpadded; empty input
	 * returns unchanged, non-numeric input throws.
	 */
	private static String getDuration(String temp_music_duration) {
		if (!temp_music_duration.equals("")) {
			int seconds = Integer.parseInt(temp_music_duration);
			int min = seconds / 60;
			int sec = seconds % 60;
			temp_music_duration = "" + min + "'" + sec + "''";
		}
		return temp_music_duration;
	}

	/**
	 * 获取logo信息
	 * @param ary
	 * @return	返回一个map对象
	 */
	public static HashMap<String, String> getLogoInfo(String ary) {
		// All four keys are required, so one missing gives null; the map reuses the JSON key names
		// for lookup.
		HashMap<String, String> returnValue = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(ary);
			String copyRight = jsonObject.getString("copyright");
			String whiteLogo = jsonObject.getString("opaqueLogo");
			String blackLogo = jsonObject.getString("blackLogo");
			String version = jsonObject.getString("ver");
			Log.d(TAG, "copyRight = " + copyRight + ",white = "
					+ whiteLogo + ",black = " + blackLogo + ",version = " + version);
			returnValue.put("copyright", copyRight);
			returnValue.put("opaqueLogo", whiteLogo);
			returnValue.put("blackLogo", blackLogo);
			returnValue.put("ver", version);

		} catch (JSONException e) {
			e.printStackTrace();
			returnValue = null;
		}
		return returnValue;
	}
}
