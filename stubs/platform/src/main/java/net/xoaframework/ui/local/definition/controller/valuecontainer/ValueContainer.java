/*
 * Stand-in for the printer platform's API: values the controllers of a panel session share, by
 * name. Putting null removes the name, so a name is present only while it has a value.
 */
package net.xoaframework.ui.local.definition.controller.valuecontainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ValueContainer {

	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public Map<String, String> getValueMap() {
		return values;
	}

	public String get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Starts the values of a new panel session; subclasses fill them in.
	 */
	public void init() {
		values.clear();
	}
}
