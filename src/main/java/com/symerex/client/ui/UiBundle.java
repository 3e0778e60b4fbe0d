package com.symerex.client.ui;

/**
 * A loaded set of UI elements that can be looked up by name.
 */
public interface UiBundle {

	public UiElement findUiElement(String name);
	public UiElement getRootElement();
	public String id();

}
