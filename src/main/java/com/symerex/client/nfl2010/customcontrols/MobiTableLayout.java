/*
 * Shows a list of rows as table rows, builds each row's view from a named template, and sends user
 * events from those views back to script callbacks. Templates come first, through setTemplates or
 * setProperty 10, which record each template and its style. setData and updateData then keep the
 * rows array in step with the child views, so each row and its view share an index.
 * createViewFromRow builds a bundle from the template's style, copies each template column into
 * the element of the same name, and gives each row view its own event delegate. That delegate
 * queues the row, the element name and the new value onto sys.schedule; whole-row clicks go to
 * customDelegate instead.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableLayout;

import com.symerex.client.app.android.LuaActivity;
import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.luaj.AbstractUiLib.MobiTable;
import com.symerex.client.luaj.AbstractUiLib.MobiTableRow;
import com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiCustomView;
import com.symerex.client.ui.UiElement;
import com.symerex.client.ui.android.AndroidUiBundle;
import com.symerex.client.ui.android.AndroidUiElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;

public class MobiTableLayout extends TableLayout 
	implements UiCustomView, MobiTable, OnClickListener {
	
	/**
	 * Receives whole-row clicks from onClick; while it is null, those clicks are ignored.
	 */
	private UiCustomViewDelegate customDelegate;
	
	/**
	 * Parallel to the child views, so onClick can turn a child index into its row; null until
	 * setData or updateData runs.
	 */
	private MobiTableRow[] rows;
	public Sys sys;
	
	/**
	 * Each listener is skipped while null. The change listener gets value edits, the select
	 * listener gets button clicks and row selection, and the click listener gets radio-button and
	 * rating events.
	 */
	public Callback onRowChangeListener;
	public Callback onRowSelectListener;
	public Callback onRowClickListener;
	
	/**
	 * Holds the distinct style names of all templates added, each name once.
	 */
	private Vector<String> styles; 
	private Context context;
	/**
	 * Keyed by template name and read with row.template(). Later setTemplates calls add entries or
	 * overwrite them but never clear the map.
	 */
	private Hashtable<String, MobiTableTemplate> name2Template;
	
	public MobiTableLayout(Context context) {
		super(context);		
		styles = new Vector<String>();
		
		name2Template = new Hashtable<String, MobiTableTemplate>();
		this.context = context;
		// The context must be a LuaActivity whose application is a MobiCsiApplication, or these
		// casts throw ClassCastException.
		this.sys = ((MobiCsiApplication)((LuaActivity)context).getApplication()).sys;
	}
	
	public MobiTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
		styles = new Vector<String>();
		
		name2Template = new Hashtable<String, MobiTableTemplate>();
		
		this.context = context;
		this.sys = ((MobiCsiApplication)((LuaActivity)context).getApplication()).sys;
	}
	
	@Override
	public void setData(MobiTableRow[] data) {
		int row;
		View newrow;
		
		// Every old view is removed before the new rows are added, so the rows and views stay
		// aligned. data must not be null, because its length is read.
		removeAllViews();
		
		rows = data;
		
		for(row = 0; row < data.length; row++) {
			newrow = createViewFromRow(context, sys, data[row], null);
			addView(newrow);
		}
		
		requestLayout();
	}

	@Override 
	public void updateData(MobiTableRow[] update, int startIndex, int numDelete) {
		// startIndex is one-based. Example: 5 old rows, startIndex 2, numDelete 1 and 2 update
		// rows give position 1 and a new array of length 6.
		int position = startIndex - 1;
		View newrow;
		
		removeViews(position, numDelete);
		
		// A table that has never had data counts as empty.
		MobiTableRow[] old = (rows != null) ? rows : new MobiTableRow[0];
		MobiTableRow[] newRows = new MobiTableRow[old.length - numDelete + update.length];
		// In the example, old[0] is kept, update fills slots 1 and 2, and old[2..4] shift to slots
		// 3 to 5.
		System.arraycopy(old, 0, newRows, 0, position);
		System.arraycopy(update, 0, newRows, position, update.length);
		System.arraycopy(old, position + numDelete, newRows, position + update.length,
				old.length - position - numDelete);
		rows = newRows;
		
		for (MobiTableRow row : update) {
            newrow = createViewFromRow(context, sys, row, null);

            // position is incremented after each insert, so the new views appear in update order,
            // starting at the first removed slot.
            addView(newrow, position++);
		}
	}
	
	/**
	 * Sets the table's data or templates.  
	 * @param attributeType The UiElement identifier for the attribute.
	 * @param value The value to set.
	 */
	public boolean setProperty(int attributeType, Object value) {
		boolean retval = false;
		
		// Only attributes 11 and 10 are handled; any other id changes nothing and returns false.
		switch (attributeType) {
			case 11: // data
				setData((MobiTableRow[])value);
				retval = true;
				break;
			case 10: // templates
				setTemplates((Hashtable)value);
				retval = true;
				break;
		}
		
		return retval;
	}

	/**
	 * No properties can be read; always returns null.
	 * @param attributeType The UiElement identifier for the attribute.
	 */
	public Object getProperty(int attributeType) {
		return null;
	}

	/**
	 * Sets the delegate
	 */
	public void setDelegate(UiCustomViewDelegate delegate) {
		customDelegate = delegate;
	}
	
	/*
	 * Implements the click listener interface
	 */
	@Override
	public void onClick(View v) {
		int idx;
		
		if(customDelegate != null) {
			// The child index equals the row index because views are added in row order. v must be
			// a direct child of this table.
			idx = indexOfChild(v);
			
			customDelegate.onRowClick(rows[idx], new Object[0]);
		}
	}

	/**
	 * Set the templates
	 * @param templateName2Template The name to template mapping
	 */
	@Override
	public void setTemplates(Hashtable templateName2Template) {
		Enumeration<String> keys;
		String key;
		MobiTableTemplate t;
		
		// An empty map is rejected before any state changes.
		if(templateName2Template.size() == 0) {
			throw new IllegalArgumentException("table.templates cannot be empty");
		}
		
		keys = templateName2Template.keys();
		
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			
			t = (MobiTableTemplate)templateName2Template.get(key);

			// A style shared by several templates is recorded only once.
			if(!styles.contains(t.style())) {
				styles.add(t.style());
			}
			name2Template.put(key, t);
		}
	}
	
	/**
	 * With view null it makes a new bundle and delegate, listens for clicks on the main view, and
	 * stores the bundle in the view's tag. With an existing view it takes the bundle back from the
	 * tag and points its delegate at the new row. Either way, column i of the template sets its
	 * attribute on the element with that name to row.valueAt(i); columns with no such element are
	 * skipped. row.template() must name a template that setTemplates has added.
	 */
	public View createViewFromRow(Context context, Sys sys, MobiTableRow row, View view) {
		AndroidUiBundle bundle;
		MobiTableLayoutEventDelegate delegate;
		View mainElement;
		MobiTableTemplate t;
		int i, n, attr;
		LuaString name;
		UiElement ele;
		Object v;
		
		Log.i("MobiTableLayout", "Creating row");
      
        /* Find the table's properties and create UI for it */
        t = name2Template.get(row.template());
        
        if (view == null) {
        	 delegate = new MobiTableLayoutEventDelegate(this, row);
             bundle = new AndroidUiBundle(context, sys, view, t.style(), delegate);
             mainElement = bundle.mainElement.getView();
            
             mainElement.setOnClickListener(this);
             
             if(mainElement != null)
            	 mainElement.setTag(bundle);
        }
        else {
        	// Reuse only works for views that came from this method, since only those carry the
        	// bundle as their tag.
        	bundle = (AndroidUiBundle)view.getTag();
        	bundle.getDelegate().setRow(row);
        }
        	
        /* Fill in values for elements */
        n = t.numColumns();
        
        for(i = 0; i < n; i++) {
        	name = t.columnName(i);
        	attr = t.columnAttribute(i);
        	ele = bundle.findUiElement(name.tojstring());
        	
        	if(ele != null) {
        		v = row.valueAt(i);
        		
        		ele.setProperty(attr, v);
        	}
        }
        
        return bundle.mainElement.getView();
	}
	
	/**
	 * One delegate per row view. It holds the row so that each event reports which row it came
	 * from, and setRow moves it to a new row when the view is reused.
	 */
	public static class MobiTableLayoutEventDelegate implements AndroidUiElement.UiDelegate {
		private MobiTableLayout table;
		private MobiTableRow row;
		
		public MobiTableLayoutEventDelegate(MobiTableLayout table, MobiTableRow row) {
			this.table = table;
			this.row = row;
		}

		public void onButtonClick(AndroidUiElement uie) {
			if(table.onRowSelectListener != null) {
				table.sys.schedule.queue(table.onRowSelectListener, new LuaValue[]{row.toTable()}, 3);
			}
		}

		public void onCheckChange(AndroidUiElement uie, boolean isChecked) {
			if(table.onRowChangeListener != null) {
				table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[]{
					row.toTable(),
					uie.getName(),
					LuaValue.valueOf(isChecked)
				}, 3);
			}
		}

		public void onChange(AndroidUiElement uie) {
			if(table.onRowChangeListener != null) {
				table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[]{
					row.toTable(),
					uie.getName(),
				}, 3);
			}
		}

		public void onDateChange(AndroidUiElement uie, long time) {
			if(table.onRowChangeListener != null) {
				table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[]{
						row.toTable(),
						uie.getName(),
						LuaValue.valueOf(time)
				}, 3);
			}
		}

		/**
		 * Long presses are ignored.
		 */
		public void onLongPress(AndroidUiElement uie) {
		}

		public void onRadioButtonClick(AndroidUiElement uie, int button) {
			if(table.onRowClickListener != null) {
				table.sys.schedule.queue(table.onRowClickListener, new LuaValue[]{
						row.toTable(),
						uie.getName(),
						LuaValue.valueOf(button)
				}, 3);
			}
		}

		public void onRatingChange(AndroidUiElement uie, float rating) {
			if(table.onRowClickListener != null) {
				table.sys.schedule.queue(table.onRowClickListener, new LuaValue[]{
						row.toTable(),
						uie.getName(),
						LuaValue.valueOf(rating)
				}, 3);
			}
		}

		public void onRowSelect() {
			System.out.println("on row select");
			if(table.onRowSelectListener != null) {
				table.sys.schedule.queue(table.onRowSelectListener, new LuaValue[]{row.toTable()}, 3);
			}
		}

		public void onSliderChange(AndroidUiElement uie, int min,
				int max, int newValue) {
			if(table.onRowChangeListener != null) {
				// The arguments go in this order: row, element name, new value, then min and max.
				table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[]{
						row.toTable(),
						uie.getName(),
						LuaValue.valueOf(newValue),
						LuaValue.valueOf(min),
						LuaValue.valueOf(max)
				}, 3);
			}
		}

		public void onTextChange(AndroidUiElement uie, String newText) {
			if(table.onRowChangeListener != null) {
				table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[]{
						row.toTable(),
						uie.getName(),
						LuaValue.valueOf(newText)
				}, 3);
			}
		}

		public void setRow(MobiTableRow row) {
			this.row = row;
		}
		
	}
}
