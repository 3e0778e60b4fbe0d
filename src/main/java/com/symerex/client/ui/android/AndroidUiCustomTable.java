/*
 * Element for views that implement MobiTable: the template and full-data setters do nothing, and
 * updateData passes the rows and the insert and remove counts straight to the wrapped view.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.view.View;

import com.symerex.client.luaj.AbstractUiLib;
import com.symerex.client.sys.Sys;

import java.util.Hashtable;

public class AndroidUiCustomTable extends AndroidUiElement implements AbstractUiLib.MobiTable{

	public AndroidUiCustomTable(Context context, Sys sys, View v, String name, UiDelegate del) {
		super(context,sys, v, name, del);
	}
	public AndroidUiCustomTable(Context context, Sys sys, View v) {
			super(context,sys,v);
	}
	
	public void setTemplates(Hashtable templateName2Tempate) {
		//do nothing
		return;
	}

	public void setData(AbstractUiLib.MobiTableRow[] rows) {
		//do nothing
		return;
	}
	
	/**
	 * Applies only when the wrapped view is itself a MobiTable; otherwise the call has no effect.
	 */
	public void updateData(AbstractUiLib.MobiTableRow[] rows, int insert, int remove){
		View v = getView();
		if(v instanceof AbstractUiLib.MobiTable){
			((AbstractUiLib.MobiTable)v).updateData(rows, insert, remove);
		}
	}
	
}
