/*
 * Stand-in for the printer platform's API: a panel controller that answers a JSON command with
 * JSON. The value container is injected; the panel calls handleCommand.
 */
package net.xoaframework.ui.local.definition.controller;

import com.springsource.json.writer.JSONObject;

import net.xoaframework.ui.local.definition.controller.valuecontainer.ValueContainer;

public abstract class JsonCommandController {

	private volatile ValueContainer valueContainer;

	public ValueContainer getValueContainer() {
		return valueContainer;
	}

	public void setValueContainer(ValueContainer valueContainer) {
		this.valueContainer = valueContainer;
	}

	protected abstract JSONObject processCommand(JSONObject json);

	/**
	 * The panel's way in: the reply to the command.
	 */
	public JSONObject handleCommand(JSONObject json) {
		return processCommand(json);
	}
}
