package com.symerex.client.ui.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Gallery;
import android.widget.ListView;

import com.symerex.client.luaj.AbstractUiLib.MobiTable;
import com.symerex.client.luaj.AbstractUiLib.MobiTableRow;
import com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate;
import com.symerex.client.luaj.AbstractUiLib.MobiTableTemplateImpl;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;

/**
 * A UIElement that renders a MobiTable (rows built from templates) in a
 * native Android AdapterView such as a list, spinner or gallery.
 */
public class AndroidTable extends AndroidUiElement implements MobiTable {
	/**
	 * An internal Android adapter for our MobiTable more basic interface
	 */
    public static class AndroidTableAdapter extends BaseAdapter
                             implements OnItemSelectedListener,
                                        OnItemClickListener,
                                        OnItemLongClickListener {
        MobiTableRow[] data;
        Vector<String> styles;
        ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
        Hashtable<String, AndroidTableTemplate> name2Template;
        int itemBackground;
        int[] sectionIndexes;
        AndroidTable table;
    	Context context;
    	Sys sys;

        AndroidTableAdapter(AndroidTable table, Context ctx, Sys sys) {
        	this.table = table;
        	this.context = ctx;
        	this.sys = sys;
        }

        public int getCount() {
            return data != null ? data.length : 0;
        }

        /**
         * Each section index at or before position shifts the result by one. For example,
         * sectionIndexes {0, 4} maps position 3 to 4 and position 4 to 6. A null or empty array
         * returns position unchanged.
         */
        public int adjustForSection(int position) {
        	int retPosition = position;
        	if ( sectionIndexes != null ){
        		if ( sectionIndexes.length > 0 ){
                	for ( int i = sectionIndexes.length-1; i >= 0; i-- ){
                		if ( sectionIndexes[i] <= position ){
                			retPosition += 1;
                		}
                	}
        		}
        	}
        	return retPosition;
        }
        
        public Object getItem(int position) {
            Object row = null;
            if ( data != null ) {
            	row = data[position];
            }
            return row;
        }

        public long getItemId(int position) {
            return data != null ? position : -1;
        }

        private View getView(int inPosition, View convertView, ViewGroup parent, boolean isDropDown ) {
            int position = inPosition;
            MobiTableRow row = data[position];
            String sectionTitle = null;
            View retView;
            if ( row.isSection() ){
                sectionTitle = (String)row.valueAt(0);
            }
            AndroidTableTemplate template = name2Template.get(row.template());
            if ( sectionTitle != null ){
            	retView = template.createViewFromSection(table, context, sys, sectionTitle, convertView);
            } else {
            	retView = template.createViewFromRow(table, context, sys, row, convertView, isDropDown);
            }
            return retView;
        }

        public View getView(int position, View view, ViewGroup parent) {
            return getView( position, view, parent, false);
        }
        
        /**
         * The value must lie in 0..getViewTypeCount()-1 so list views recycle rows of the same
         * style. It is always found, because setTemplates puts every template's style into styles.
         */
        public int getItemViewType(int position) {
            AndroidTableTemplate template = name2Template.get(data[position].template());
            String style = template.style();
            return styles.indexOf(style);
        }

        public View getDropDownView(int position, View view, ViewGroup parent) {
            return getView( position, view, parent, true);
        }
        
        public int getViewTypeCount() {
            return styles.size();
        }

        public boolean hasStableIds() {
            return false;
        }
        
        public boolean isEmpty() {
            return data == null || data.length == 0;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        
        /**
         * OnItemSelectedListener (implemented by our adapter)
         */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			// The flag is one-shot. It is set just before setAdapter or updateView, and the first
			// selection event after that only clears it. Later events pass through.
			if ( table.suppressDefaultItemSelect) {
				// the android adapter does a select event after we set the initial selection.  see AndroidTable.updateView().
				table.suppressDefaultItemSelect = false;
			} else {
				/*
				 * In the case of Gallery (carousel) support, onItemSelected is used
				 * for spinner as well as carousel (gallery).  Table.select() calls
				 * fall into this clause.   Carousel will also get item select for
				 * many other items as well.   We should ignore most of these but 
				 * pass select() events through. 
				 */
				if ( view != null && view.getTag() != null ) {
					AndroidUiElement uie = getUiElement(view);
					if ( uie != null ){
						if ( table.view.get() instanceof Gallery){
							// this is a gallery event, send a rowSelect event to the delegate.
							this.getDelegate(view).onRowSelect();
						} else {
							uie.onClick(view);
						}
					}
				}
			}
		}

        /**
         * OnItemSelectedListener (implemented by our adapter)
         */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		/**
		 * The element is looked up by the view's id name, falling back to "main" when the id has
		 * no name. The view must carry an AndroidUiBundle tag.
		 */
		private AndroidUiElement getUiElement(View view) {
			AndroidUiBundle bundle = (AndroidUiBundle)view.getTag();
			String name = AndroidUiLib.idNameMap.get(view.getId());
			String key = name != null ? name : "main"; 
			Hashtable<String,AndroidUiElement> elements = bundle.elements;
			return elements.get(key);
		}
		
		private UiDelegate getDelegate(View view) {
			AndroidUiBundle bundle = (AndroidUiBundle)view.getTag();
			return bundle != null ? bundle.delegate : null;
		}

		/**
         * OnItemClickListener (implemented by our adapter)
         */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
			
			// We get AdapterView item click events.  Typically these come in when a button
			// is clicked in table row.  We need to kick these to the row's 'main' element's onClick
			// passing on the view that had the click.   If there is no tag on the view we can
			// ignore the event since the only views that will be tagged are those made by templates.
			// we'll also check the id map for a valid id from the button.

			
			if ( view.getTag() != null ) {
    			AndroidUiElement uie = getUiElement(view);
    			if ( uie != null ){
    	    		if ( uie.getView() instanceof android.widget.Checkable ){
    	    			// we should never get click events on radio/checkboxes, that would be a change!
    	    			Checkable c = (Checkable)view;
    	    			// The element receives the opposite of the view's current checked state,
    	    			// which is the state the click would produce.
    	    			uie.onCheckedChanged(c, !c.isChecked());
    	    		} else {
    	    			uie.onClick(view);
        			}
    			}
			}
		}

        /**
         * OnItemLongClickListener (implemented by our adapter)
         */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if ( view.getTag() != null ) {
    			AndroidUiElement uie = getUiElement(view);
    			if ( uie != null ){
    				// Returning true consumes the long press only when an element handled it.
    				uie.onLongClick(view);
         			return true;
    			}
			}
			return false;

		}
    }

    /**
     * Our extension of the basic Mobi template, that actually
     * builds views and does the internal Android rendering.
     */
    public static class AndroidTableTemplate extends MobiTableTemplateImpl {
        String style;
        String styleDropDown;

        public AndroidTableTemplate(LuaString[] names, int[] attributes, String style) {
            super(names, attributes, style);
            // styleDropDown is "<style>_dropdown". It stays null when style is null or
            // AndroidUiLib.layout(dropDownStyle) returns 0.
            if ( style != null ){
                this.style = style;
                String dropDownStyle = style + "_dropdown";
                if ( AndroidUiLib.layout(dropDownStyle) != 0 ) {
                    this.styleDropDown = dropDownStyle;
                }
            }
        }
        
        /**
         * This clears tags on all descendants but not on the root. The adapter listeners treat a
         * tagged view as a template element, so stale tags on recycled children would route events
         * to old bundles.
         */
        private void recycleView( ViewGroup view ){
            int cnt = view.getChildCount();
            while( --cnt >= 0 ){
                View v = view.getChildAt(cnt);
                v.setTag(null);
                if ( v instanceof ViewGroup ){
                    recycleView( (ViewGroup)v );
                }
            }
        }

        public View createViewFromRow(AndroidTable table, Context ctx, Sys sys, MobiTableRow row, View convertView, boolean isDropDown) {
        	AndroidUiBundle bundle;
        	if ( convertView == null || ((AndroidUiBundle)convertView.getTag()).getDelegate() == null ){
        		
        		// Each new row view gets its own delegate bound to this row. It is rebound on
        		// reuse below.
        		TableEventDelegate delegate = new TableEventDelegate(table,row);
        		// The drop-down layout is used only for drop-down views and only when
        		// styleDropDown was set. Otherwise style is used.
        		String usedStyle = ( isDropDown && styleDropDown != null ) ? styleDropDown : style; 
        		bundle = new AndroidUiBundle(ctx, sys, usedStyle, delegate);
        		View mainView = bundle.mainElement.getView();
        		// Only the main view carries the bundle. The adapter's click, select and
        		// long-press handlers ignore untagged views.
        		if ( mainView != null ){
                    mainView.setTag(bundle);
        		}
        	} else {
        		// The recycled root keeps its bundle tag, because recycleView only clears
        		// descendants. The tag must be read here before anything else touches it.
        		bundle = (AndroidUiBundle)convertView.getTag();
        		if ( convertView instanceof ViewGroup ){
            		ViewGroup g = (ViewGroup)convertView;
        			recycleView(g);
        		}
        		// A recycled row view still holds the delegate of the row it last showed.
        		// Rebinding here makes callbacks report the row now on screen.
        		bundle.getDelegate().setRow(row);
        	}
        	
        	// fill in template sub-elements with values 
            int cnt = this.numColumns();
            for ( int i = 0; i < cnt; ++i ) {
                LuaString name = columnName(i);
                int col = columnAttribute(i);
                UiElement ele = bundle.findUiElement( name.tojstring());
                
                if ( ele != null ) {
                    Object v = row.valueAt(i);
                    ele.setProperty(col, v);
                }
            }
            return bundle.mainElement.getView();
        }
        
        public View createViewFromSection(AndroidTable table, Context ctx, Sys sys, String section, View convertView) {
        	// could recycle like table rows to optimize.
        	AndroidUiBundle bundle = new AndroidUiBundle(ctx, sys, this.style, null);
    		View mainView = bundle.mainElement.getView();
    		if ( mainView != null ){
                    mainView.setTag(bundle);  // so our adapter will know who to send picks to
    		}

        	// fill in template sub-elements with values
            int cnt = this.numColumns();
            for ( int i = 0; i < cnt; ++i ) {
                LuaString name = columnName(i);
                int col = columnAttribute(i);
                UiElement ele = (UiElement)bundle.elements.get(name.tojstring());
                
                if ( ele != null ) {
                    // Every column that has a matching element receives the section title as its
                    // value.
                    Object v = section;
                    ele.setProperty(col, v);
                }
            }
            return bundle.mainElement.getView();
        }
    }
    
    protected Callback onRowSelectListener;
    protected Callback onRowClickListener;
    protected Callback onRowChangeListener;
    protected Callback onRowLongPressListener;

    AndroidTableAdapter adapter;
    boolean suppressDefaultItemSelect = false;
    
    /**
     * Constructor
     */
    public AndroidTable(Context ctx, Sys sys, View view, String name, UiDelegate uiDelegate) {
        super( ctx, sys, view, name, uiDelegate);
        // The adapter must exist before setListeners, which registers it as the listener.
        this.adapter = getAdapter();
        setListeners(view);
    }
    
    /**
     * updateView  (subclass from AndroidUiElement)
     */

    public void updateView(View view) {
        this.adapter = getAdapter();
        setListeners(view);
        // A new adapter and listeners are attached, and the next selection event Android delivers
        // is ignored.
        suppressDefaultItemSelect = true;
        super.updateView( view);
    }
    
    /**
     * getAdapter  (internal methods for us and our separate adapter object)
     */
    AndroidTableAdapter getAdapter( ){
    	// subclasses can use a subclassed adapter...
    	return new AndroidTableAdapter(this, context, sys);
    }
    
    /**
     * setListeners (internal method)
     */
    void setListeners(View view){
        // Each listener sits in its own try block. A view that is not an AdapterView, or one that
        // rejects a listener (Spinner rejects item clicks), still gets the others. Failures are
        // ignored.
        try {
        	((AdapterView)view).setOnItemClickListener(adapter);
		} catch ( Exception e ) {
		}
        try {
        	((AdapterView)view).setOnItemSelectedListener(adapter);
		} catch ( Exception e ) {
		}
        try {
        	((AdapterView)view).setOnItemLongClickListener(adapter);
		} catch ( Exception e ) {
		}

    }
	
	@Override
	public boolean setProperty(int id, Object obj ) {
		boolean retVal = true;
		View view = getView();

        // The value is stored before dispatch, so unknown ids are stored too.
        storeValue(id, obj);

        switch (id) {
	        // Lua indexes are 1-based, so a value of 1 selects position 0. obj must be an Integer.
	        case 24: {
		        if ( view instanceof AdapterView ){
			        // by convention selected items that are indexed by luaj in a one
			        // based array.   This normalize to zero based that android expects.
			        // for ListView we are assuming that choice mode will be checking item.  
			        // for lists this may be overridden for at least Gallery 
		        	if ( view instanceof ListView){
		        		final ListView listView = (ListView)view;
		        		// Lists with a choice mode check the item. Other lists only move the
		        		// selection.
		        		if ( listView.getChoiceMode() > ListView.CHOICE_MODE_NONE ){ 
		        			listView.setItemChecked(((Integer)obj).intValue()-1, true);
		        		} else {
		        			listView.setSelection(((Integer)obj).intValue()-1);
		        		}
		        	} else {
			        	((AdapterView)view).setSelection(((Integer)obj).intValue()-1);
		        	}
		        }
	        	break;
	        }
	        case 10: {
		        if ( view instanceof AdapterView ){
		        	setTemplates( (Hashtable)obj );
		        }
	        	break;
	        }
	        case 11: {
		        if ( view instanceof AdapterView ){
		        	setData( (MobiTableRow[])obj );
		        }
	        	break;
	        }
	    	case 15: {
	    		onRowSelectListener = registerCallback((LuaFunction)obj);
	    		break;
        	}
	    	case 16: {
	    		onRowClickListener = registerCallback((LuaFunction)obj);
	    		break;
        	}
	    	case 17: {
	    		onRowChangeListener = registerCallback((LuaFunction)obj);
	    		break;
        	}
	    	case 37: {
	    		onRowLongPressListener = registerCallback((LuaFunction)obj);
	    		break;
        	}
            default: {
                // Ids not handled here go to the parent, and its result is returned.
                retVal = super.setProperty(id, obj);
            }
        }
        return retVal;
	}
	
	/**
	 * Template setter (implementation of our abstract UiLib Mobi interface)
	 */    
	public void setTemplates(Hashtable templateName2Template) {
        getView();

        // An empty template table is rejected before any state changes.
        if ( templateName2Template.size() == 0 ){
        	throw new IllegalArgumentException("table.templates cannot be empty");
        }

        // make sure we have no old data
        if ( adapter.data != null ){
        	adapter.data = null;
        	adapter.notifyDataSetInvalidated();
        }

        // make table of templates and styles
        adapter.name2Template = templateName2Template;
        // Styles are deduplicated. Their order, and so each style's view type number, follows
        // Hashtable enumeration order.
        Enumeration<String> e = templateName2Template.keys();
		Vector<String> styles = new Vector<String>();
		while (e.hasMoreElements()) {
	        MobiTableTemplate t = (MobiTableTemplate)templateName2Template.get(e.nextElement());
			if ( !styles.contains(t.style()) ){
				styles.add(t.style());
			}
		}
		adapter.styles = styles;
	}
    
    /**
	 * Data setter (implementation of our abstract UiLib Mobi interface)
     */    
	public void setData(MobiTableRow[] tableRows) {
		View view = getView();
        // The first data installs the adapter on the view. Later data only notifies, and a null
        // array invalidates.
        if ( adapter.data == null ) {
        	adapter.data = tableRows;
            setupSectionIndexes();
        	AdapterView aView = (AdapterView)view;
        	// this call does a selection, and we need to suppress the selection 
        	// callback since our select has also gone through in the .data= call.
        	suppressDefaultItemSelect = true;
        	aView.setAdapter(adapter);
        } else {
        	adapter.data = tableRows;
            setupSectionIndexes();
            if ( tableRows != null ){
            	adapter.notifyDataSetChanged();
            } else {
            	adapter.notifyDataSetInvalidated();
            }
        	((AdapterView)view).setSelection(0);   // will generate a selection event, which might cause actions down the line.
        }
    }

	/**
	 * Afterwards sectionIndexes holds the ascending positions of section rows. For example,
	 * sections at 0 and 4 give {0, 4}. With null data or no sections, the array is left as it was.
	 */
	public void setupSectionIndexes() {
		// the lua data model never builds in 'header' entries.  we build these on the fly
		// locate and init the section index array
		if ( adapter.data == null ){
			return;
		}
		int sectionCount = 0;
		int cnt = adapter.data.length;
		// count section headers
		for ( int i = 0; i < cnt; ++i ) {
           	if ( adapter.data[i].isSection() ){
				sectionCount++;
			}
		}
		if ( sectionCount > 0 ){
			adapter.sectionIndexes = new int[sectionCount];
	        for ( int i = 0, j = 0; i < cnt; ++i ) {
	           	if ( adapter.data[i].isSection() ){
	        		adapter.sectionIndexes[j++] = i;
	        	}
	        }
    	}
	}
	
	/**
	 * Call to perform in-place modification of affected rows in a MobiTable row array. This is the
	 * same array as accessible via table.data.
	 * 
	 * @param rows the new MobiTableRow[] to insert in the table
	 * @param index offset (1-based) to insert replacement rows
	 * @param count number of rows to remove from data at index
	 */

	@Override
	public void updateData(MobiTableRow[] rows, int index, int count )  {
		// if table is empty or the whole data is replaced, set it, otherwise splice.
		if ( adapter.data == null || (index == 0 && count == adapter.data.length) ){
			storeValue(11, rows);
			setData(rows);
		} else {
			MobiTableRow[] origData = adapter.data;
			MobiTableRow[] newData = splice(origData, rows, index, count);

			storeValue(11, newData);
	        adapter.data = newData;
            setupSectionIndexes();
	        adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Internal helper to do splices for updateData
	 * 
	 * @param array the MobiTableRow array to operate on for inserting/deleting entries
	 * @param rows the new MobiTableRow[] to insert in the table
	 * @param index offset (1-based) to insert replacement rows
	 * @param deleteCount number of rows to remove from data at index
	 */

	public static MobiTableRow[] splice(MobiTableRow[] array, MobiTableRow[] rows, int index, int deleteCount )  {
        ArrayList<MobiTableRow> l = new ArrayList<MobiTableRow>(Arrays.asList(array));
        // The removal index stays at index-1 because every remove shifts the later rows down. The
        // i < array.length bound caps removals at the rows from index-1 to the end. For example, 5
        // rows, index 2 and deleteCount 2 remove old rows 2 and 3 (1-based); 3 inserted rows then
        // give 6 rows.
        for ( int i = index-1; i < index-1+deleteCount && i < array.length; ++i ) {
            l.remove(index - 1);      // remove at index
         }
         for ( int i = 0; i < rows.length; ++i ) {
            // Inserting at index-1+i keeps the new rows in their given order, starting at the
            // 1-based index.
            l.add(index - 1+i, rows[i]);      // add at index
         }
         MobiTableRow[] newData = new MobiTableRow[l.size()];
         return l.toArray(newData);
	}
	
	/**
	 * Local event delegate for handling events on native Android lists.
	 * 
	 */
    public static class TableEventDelegate implements UiDelegate {
    	private AndroidTable table;
    	private MobiTableRow row;
    	
    	public TableEventDelegate(AndroidTable table, MobiTableRow row){
    		this.table = table;
    		this.row = row;
    	}
    	
        public void setRow( MobiTableRow row){
        	this.row = row;
        }
        
        /**
         * Callbacks are queued, not called directly. The row's table is the first argument.
         */
        public void onRowSelect(){
            if ( table.onRowSelectListener != null ){
                table.sys.schedule.queue(table.onRowSelectListener, new LuaValue[] {row.toTable()}, 3L);
            }
        }

        public void onButtonClick( AndroidUiElement uie ){
            if ( table.onRowClickListener != null ){
            	// A null element is reported as nil.
            	LuaValue elementName = uie != null ? uie.getName() : LuaValue.NIL;
                table.sys.schedule.queue(table.onRowClickListener, new LuaValue[] {row.toTable(), elementName}, 3L);
            }
        }
        
        public void onRadioButtonClick( AndroidUiElement uie, int index ){
            if ( table.onRowClickListener != null ){
                // uie must be non-null here.
                table.sys.schedule.queue(table.onRowClickListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(index)}, 3L);
            }
        }
        
        public void onChange( AndroidUiElement uie ){
            if ( table.onRowChangeListener != null ){
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName() }, 3L);
            }
        }
        
        public void onCheckChange( AndroidUiElement uie, boolean state ){
            if ( table.onRowChangeListener != null ){
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(state) }, 3L);
            }
        }
        
        public void onRatingChange( AndroidUiElement uie, float change ){
            if ( table.onRowChangeListener != null ){
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(change) }, 3L);
            }
        }
        
        public void onSliderChange( AndroidUiElement uie, int min, int max, int val ){
            if ( table.onRowChangeListener != null ){
                // The argument order is value, min, max, which differs from this method's
                // parameter order.
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(val), LuaValue.valueOf(min), LuaValue.valueOf(max) }, 3L);
            }
        }
        
        public void onTextChange( AndroidUiElement uie, String text ){
            if ( table.onRowChangeListener != null ){
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(text) }, 3L);
            }
        }
        
        public void onDateChange( AndroidUiElement uie, long value ){
            if ( table.onRowChangeListener != null ){
                table.sys.schedule.queue(table.onRowChangeListener, new LuaValue[] {row.toTable(), uie.getName(), LuaValue.valueOf(value) }, 3L);
            }
        }
        
        public void onLongPress( AndroidUiElement uie ){
            if ( table.onRowLongPressListener != null ){
                table.sys.schedule.queue(table.onRowLongPressListener, new LuaValue[] {row.toTable(), uie != null ? uie.getName() : LuaValue.NIL}, 3L);
            }
        }
        
    }

}
