/*
 * Stand-in for the printer platform's API: the panel's texts, from the ResourceBundle of each
 * message resource name, in the language its ResourceManager has.
 */
package net.xoaframework.ui.message;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

public final class Message {

	private static final Map<String, ResourceManager> managers = new HashMap<String, ResourceManager>();

	private Message() {
	}

	/**
	 * The text of the key in the resource, or null when the resource or the key is missing.
	 */
	public static String getMessage(String resourceName, String key) {
		ResourceManager manager = getResourceManager(resourceName);
		return manager == null ? null : manager.getString(key);
	}

	/**
	 * The manager of the resource, or null while no ResourceBundle of that name exists.
	 */
	public static synchronized ResourceManager getResourceManager(String resourceName) {
		ResourceManager manager = managers.get(resourceName);
		if (manager == null) {
			try {
				manager = new ResourceManager(resourceName);
			} catch (MissingResourceException e) {
				return null;
			}
			managers.put(resourceName, manager);
		}
		return manager;
	}
}
