/*
 * Stand-in for the printer platform's JSON writer library: a JSON object over org.json. get and
 * getString give null for a missing key, and getString gives the text of any other value. Putting
 * null removes the key. toString() prints it as JSON.
 */
package com.springsource.json.writer;

import java.util.Iterator;

import org.json.JSONString;

public class JSONObject implements JSONString {

	private final org.json.JSONObject values = new org.json.JSONObject();

	public JSONObject put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public boolean has(String key) {
		return values.has(key);
	}

	public Object get(String key) {
		return values.opt(key);
	}

	public String getString(String key) {
		Object value = values.opt(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The number, or a text holding one; throws org.json.JSONException otherwise.
	 */
	public int getInt(String key) {
		return values.getInt(key);
	}

	public String optString(String key, String defaultValue) {
		return values.optString(key, defaultValue);
	}

	public Iterator<String> keys() {
		return values.keys();
	}

	@Override
	public String toJSONString() {
		return values.toString();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
