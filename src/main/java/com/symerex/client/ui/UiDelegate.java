/*
 * Receives UI events along with the Lua function registered for each one. Every row variant also
 * names the table row the event came from.
 */
package com.symerex.client.ui;

import com.symerex.client.luaj.AbstractUiLib;

import org.luaj.vm2.LuaFunction;

public interface UiDelegate {

	void onButtonClick(LuaFunction closure);
	void onCheckChange(LuaFunction closure, boolean checked);
	/**
	 * The slider callbacks pass the slider's range along with the new number.
	 */
	void onSliderChange(LuaFunction closure, int min, int max, int number);
	void onTextChange(LuaFunction closure, String text);
	void onRowClick(LuaFunction closure, AbstractUiLib.MobiTableRow row);
	void onRowTextChange(LuaFunction closure, AbstractUiLib.MobiTableRow row, String text);
	void onRowCheckChange(LuaFunction closure, AbstractUiLib.MobiTableRow row, boolean checked);
	void onRowSliderChange(LuaFunction closure, AbstractUiLib.MobiTableRow row, int min, int max, int number);

}
