package com.symerex.client.ui;

/**
 * Creates the platform elements that LuaMarkupLoader declares.
 */
public interface UiElementFactory {

	public UiElement createContainer(UiElement[] children, Style style);
	public UiElement createButton(String text, UiElement[] children, Style style, UiDelegate delegate);
	public UiElement createLabel(String text, Style style);
	public UiElement createText(String text, Style style);
	public UiElement createEntry(String text, Style style, UiDelegate delegate);
	public UiElement createCheckbox(String label, boolean checked, Style style, UiDelegate delegate);
	public UiElement createTabpanel(UiElement[] children, String[] names, Style style);
	public UiElement createTable(UiBundleLoader loader, Style style, UiDelegate delegate);
	public UiElement createSlider(int position, int min, int max, Style style, UiDelegate delegate);
	public UiElement createImage(String src, Style style);

}
