/*
 * Stand-in for the printer platform's API: one message resource in its current language.
 */
package net.xoaframework.ui.message;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceManager {

	private final String resourceName;
	private volatile ResourceBundle bundle;

	ResourceManager(String resourceName) {
		this.resourceName = resourceName;
		bundle = ResourceBundle.getBundle(resourceName, Locale.getDefault());
	}

	/**
	 * Switches to the language given as "en" or "en_US".
	 */
	public void changeResource(String language) {
		String[] parts = language.split("_");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		bundle = ResourceBundle.getBundle(resourceName, locale);
	}

	String getString(String key) {
		ResourceBundle current = bundle;
		return current.containsKey(key) ? current.getString(key) : null;
	}
}
