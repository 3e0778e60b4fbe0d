/*
 * Declares a view that exposes properties keyed by integer ids and reports user input to a
 * delegate set through setDelegate.
 */
package com.symerex.client.ui;

import com.symerex.client.luaj.AbstractUiLib;

public interface UiCustomView {

	/**
	 * The callbacks are overloaded by parameter type. The row callbacks pass the affected row, and
	 * three of them also pass its column values.
	 */
	public interface UiCustomViewDelegate {

		void onChange(String urls);
		void onChange(boolean checked);
		void onChange(int min, int max, int number);
		void onChange(float value);
		void onChange(long value);
		void onRowClick(AbstractUiLib.MobiTableRow row, Object[] columns);
		void onRowLongPress(AbstractUiLib.MobiTableRow row, Object[] columns);
		void onRowChange(AbstractUiLib.MobiTableRow row, Object[] columns);
		void onRowSelect(AbstractUiLib.MobiTableRow row);
		void onClick(int second);
		void onClick();
		void onChange();
		void onLongPress();
		void onLoaded(String name, String url);
		void onSwipe(String direction);

	}

	public boolean setProperty(int id, Object value);
	public Object getProperty(int id);
	public void setDelegate(UiCustomViewDelegate delegate);

}
