/*
 * Stand-in for the printer platform's API: values kept under their ValueTags, in the order
 * they were put.
 */
package net.xoaframework.types.support;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ValueMap {

	private final Map<ValueTag<?, ?>, Object> values = new LinkedHashMap<ValueTag<?, ?>, Object>();

	public <V> void put(ValueTag<?, V> tag, V value) {
		values.put(tag, value);
	}

	public Object get(ValueTag<?, ?> tag) {
		return values.get(tag);
	}

	public boolean containsTag(ValueTag<?, ?> tag) {
		return values.containsKey(tag);
	}

	public Set<Map.Entry<ValueTag<?, ?>, Object>> allEntries() {
		return Collections.unmodifiableMap(values).entrySet();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
