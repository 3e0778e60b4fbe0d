/*
 * Gives every UI element a single generic property interface. An integer id selects what is read
 * or written, and the value travels as an Object.
 */
package com.symerex.client.ui;

public interface UiElement {

	/**
	 * The ids run without gaps from 0 to 37. LuaMarkupLoader sets NAME to the id string declared
	 * for each element.
	 */
	public static final int NOOP = 0;
	public static final int NAME = 1;
	public static final int VISIBLE = 2;
	public static final int TEXT = 3;
	public static final int URL = 4;
	public static final int CHECKED = 5;
	public static final int MINVALUE = 6;
	public static final int MAXVALUE = 7;
	public static final int POSITION = 8;
	public static final int PERCENTAGE = 9;
	public static final int TEMPLATES = 10;
	public static final int DATA = 11;
	public static final int PLAYER = 12;
	public static final int ONCLICK = 13;
	public static final int ONCHANGE = 14;
	public static final int ONROWSELECT = 15;
	public static final int ONROWCLICK = 16;
	public static final int ONROWCHANGE = 17;
	public static final int PLACEHOLDER = 18;
	public static final int TRANSITION = 19;
	public static final int DATE = 20;
	public static final int ONPICK = 21;
	public static final int LABELS = 22;
	public static final int URLS = 23;
	public static final int SELECTED = 24;
	public static final int ONSWIPE = 25;
	public static final int ONLOADED = 26;
	public static final int SETDATA = 27;
	public static final int MINWINDOW = 28;
	public static final int MAXWINDOW = 29;
	public static final int FULLSCREEN = 30;
	public static final int IMGDATA = 31;
	public static final int PAGES = 32;
	public static final int PAGE = 33;
	public static final int TABS = 34;
	public static final int ENABLED = 35;
	public static final int ONLONGPRESS = 36;
	public static final int ONROWLONGPRESS = 37;

	/**
	 * Both methods take one of the constants above as id. The Object that getProperty returns must
	 * be cast by the caller according to that id.
	 */
	public boolean setProperty(int id, Object value);
	public Object getProperty(int id);

}
