/*
 * Stand-in for the printer platform's API: a panel controller that gives the model of a page for
 * the request's JSON. The value container is injected; the panel calls handlePage.
 */
package net.xoaframework.ui.local.definition.controller;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;

import net.xoaframework.ui.local.definition.controller.valuecontainer.ValueContainer;

public abstract class PageDisplayController {

	private volatile ValueContainer valueContainer;

	public ValueContainer getValueContainer() {
		return valueContainer;
	}

	public void setValueContainer(ValueContainer valueContainer) {
		this.valueContainer = valueContainer;
	}

	protected abstract HashMap<Object, Object> prepareContentsData(JSONObject json);

	/**
	 * The panel's way in: the page's model.
	 */
	public HashMap<Object, Object> handlePage(JSONObject json) {
		return prepareContentsData(json);
	}
}
