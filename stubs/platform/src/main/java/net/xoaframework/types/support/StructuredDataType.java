/*
 * Stand-in for the printer platform's API: the base of the platform's data types; their
 * public fields are their data.
 */
package net.xoaframework.types.support;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class StructuredDataType {

	/**
	 * The public instance fields of a data type, those of its base types included.
	 */
	public static Field[] getInterestingFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
		String separator = "";
		for (Field field : getInterestingFields(getClass())) {
			text.append(separator).append(field.getName()).append('=');
			try {
				text.append(field.get(this));
			} catch (IllegalAccessException e) {
				text.append("n/a");
			}
			separator = ", ";
		}
		return text.append('}').toString();
	}
}
