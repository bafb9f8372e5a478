/*
 * Stand-in for the printer platform's JSON writer library: a JSON array over org.json, null
 * elements included. toString() prints it as JSON.
 */
package com.springsource.json.writer;

import org.json.JSONString;

public class JSONArray implements JSONString {

	private final org.json.JSONArray values = new org.json.JSONArray();

	public JSONArray put(Object value) {
		values.put(value);
		return this;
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
