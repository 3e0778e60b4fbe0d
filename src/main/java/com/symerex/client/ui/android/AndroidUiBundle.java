/*
 * Wraps an Android view hierarchy, either inflated from the layout resource named by bundleName or
 * supplied directly, into a table of AndroidUiElement wrappers keyed by name. Construction calls
 * createBundle, which inflates and walks the views on the UI thread through listViews,
 * addOrUpdateViewToBundle and createOrUpdateUiElement. It then records which configuration changes
 * the layout depends on, so reload inflates and walks again only when a change needs new
 * resources. Four device-button elements are created once and registered in the same table, and
 * the key handlers send back, menu, home and search presses to their click listeners. Later walks
 * update existing entries in place instead of replacing them.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.symerex.client.luaj.AbstractUiLib;
import com.symerex.client.sys.CallbackWithResult;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiElement;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AndroidUiBundle implements UiBundle {
	/**
	 * Keyed by the view's id name from idNameMap, or "main" for an unnamed parentless root; it
	 * also holds the device buttons and menu-item elements.
	 */
	final Hashtable<String , AndroidUiElement> elements = new Hashtable<String , AndroidUiElement>();
	final Context context;
	
	final Resources resources;
	public String id;
	public final String bundleName;

	
	protected AndroidUiElement.UiDelegate delegate;
	/**
	 * Bit mask of the configuration changes the layout resource depends on; createBundle sets it
	 * and reload tests against it.
	 */
	public int changingConfiguration;
	public AndroidUiElement mainElement;
	
	public AndroidUiElement device_btn_back;
	public AndroidUiElement device_btn_home;
	public AndroidUiElement device_btn_menu;
	public AndroidUiElement device_btn_srch;
	
	/**
	 * Indexes 0 to 3 mean back, home, menu and search wherever this list is used.
	 */
	public static final List<String> device_btn_ids = Arrays.asList("device_btn_back", "device_btn_home", "device_btn_menu" , "device_btn_srch");
	final Sys sys;


    /**
     * Recycles every wrapper in the table, including the device buttons, but leaves the entries in
     * place.
     */
    public void releaseViews() {
    	Enumeration<String> ids = elements.keys();
    	while(ids.hasMoreElements()){
    		String name = ids.nextElement();
    		AndroidUiElement ele = elements.get(name);
    		if (ele != null) {
    			ele.recycle();
    		}
    	}
    }
	
	AndroidUiBundle(Context context, Sys sys, String bundleName){
		this(context,sys,bundleName,null);
	}
	
	
	AndroidUiBundle(Context context, Sys sys, String bundleName , AndroidUiElement.UiDelegate delegate){
		this(context,sys, null,bundleName,delegate);
	}
	
	public AndroidUiBundle(Context context, Sys sys ,View v, String bundleName) {
		this(context,sys, v , bundleName,null);
	}
	
	public String toString(){
		return bundleName+"<"+id+">";
	}
	
	/**
	 * The other constructors all end here. With v null the layout named bundleName is inflated,
	 * otherwise v is walked as given; resources are read from context at once.
	 */
	public AndroidUiBundle(Context context, Sys sys , View v, String bundleName , AndroidUiElement.UiDelegate del) {
		this.context = context;
		this.sys = sys;
		resources = context.getResources();
		this.bundleName = bundleName;
		delegate = del;
		mainElement = createBundle(context,v,bundleName);
	}
	
	/**
	 * Re-inflates only when the changed-configuration mask requires new resources for this layout;
	 * existing elements then get the new views through updateView rather than being replaced.
	 */
	public void reload(int newConfig){
		if(Configuration.needNewResources(newConfig, changingConfiguration)){
			mainElement = createBundle(context,null,bundleName);
		}
	}
	
	protected AndroidUiElement createBundle(Context context, View v , final String bundleName){
		final int layoutId = AndroidUiLib.layout(bundleName);
		
	  	// id holds the layout resource id as a decimal string, shown by toString.
	  	id = ""+layoutId;

		//create device buttons (if they are required)
		if(device_btn_back == null){
			// Each button is created only once, so a reload keeps the same objects and any click
			// listener already set on them.
			device_btn_back= new AndroidUiElement(context ,sys, null);
			device_btn_back.name = device_btn_ids.get(0);
		}
		if(device_btn_home == null){
			device_btn_home = new AndroidUiElement(context,sys,null);
			device_btn_home.name =device_btn_ids.get(1);
		}
		
		if(device_btn_menu == null){
			device_btn_menu= new AndroidUiElement(context,sys,null);
			device_btn_menu.name =device_btn_ids.get(2);
		}

		if(device_btn_srch == null){
			device_btn_srch = new AndroidUiElement(context,sys,null);
			device_btn_srch.name =device_btn_ids.get(3);
		}
		
    	// Inflation and the walk touch views, so they run through callOnUiThread with v and
    	// layoutId passed as args; any failure is rethrown as a RuntimeException that names the
    	// bundle.
    	try {
    		AndroidUiElement ret = (AndroidUiElement) 
    				AndroidUiLib.callOnUiThread(new CallbackWithResult(){
    				public Object callForResult(Object[] args) {
			View innerV = (View) args[0];
			int innerLayoutId = (Integer) args[1];
    	
			//create the view from xml(skipped if it's already a view)
			if(innerV == null){
				LayoutInflater factory  =
			    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				innerV  = factory.inflate(innerLayoutId, null);
			}
			//inflate all sub views (inc. stock android)
	    	AndroidUiElement ret;
			// A ViewGroup root has its whole subtree walked; a single view is wrapped on its own.
			// An inflated root has no parent, so if its id is unnamed it is stored as "main".
			if(innerV instanceof ViewGroup){
				ret = listViews((ViewGroup) innerV);
			}else{
				ret = createOrUpdateUiElement(innerV);
			}
			// Registered after the walk, so these entries overwrite any view whose id name matches
			// a device button id.
			addDeviceButtons();
			return ret;
		    	}        
    		},new Object[]{v,layoutId});
    		
    		
    		TypedValue value = new TypedValue();
    		// The resolved value carries changingConfigurations, the mask that reload compares new
    		// configurations against.
    		resources.getValue(layoutId,value, true);
    		changingConfiguration = value.changingConfigurations;
    		
    		return ret;
    	} catch (Throwable e){
    		throw new RuntimeException("Error creating bundle for "+bundleName,e);
    	}
	}
	
	public void addOrUpdateViewsToBundle(View[] views){
		if(views != null){
			for(View view : views){
				addOrUpdateViewToBundle(view);
			}
		}
	}
	
	/**
	 * Wraps the group first, then each child from last to first, recursing into nested groups.
	 * Only the group's own wrapper is returned, and it is null for an unnamed group that has a
	 * parent.
	 */
	protected AndroidUiElement listViews(ViewGroup v) {
		
	    	AndroidUiElement root = createOrUpdateUiElement(v);
			int count = v.getChildCount();
			for (int i = count-1; i >=0; i--) {
			    View view = v.getChildAt(i);
			    addOrUpdateViewToBundle(view);
			}
			return root;
	}
	
	public void addOrUpdateViewToBundle(View v){ 
		if (v instanceof ViewGroup) {
			listViews((ViewGroup) v);
		} else{
		    	createOrUpdateUiElement(v);
		}
	}
	
	protected void addDeviceButtons(){
		elements.put(device_btn_ids.get(0), device_btn_back);
		elements.put(device_btn_ids.get(1), device_btn_home);
		elements.put(device_btn_ids.get(2), device_btn_menu);
		elements.put(device_btn_ids.get(3), device_btn_srch);
	}
	

	
	/**
	 * Only views named in idNameMap are wrapped, plus an unnamed parentless view stored as "main".
	 * For example, an unnamed child inside a layout returns null and its own children are still
	 * walked by listViews, while a second walk that finds a name already present calls updateView.
	 */
	AndroidUiElement createOrUpdateUiElement(View v){
		//try and find a name
		int viewID = v.getId();
		String viewName = AndroidUiLib.idNameMap.get(viewID);
		AndroidUiElement retv;
		if(viewName == null){
			if(v.getParent() != null){
				//this is a child view, don't wrap it 
				return null;
			}else{
				viewName = "main";
			}
		}
		//add it to the bundle, or update the existing element
		retv = elements.get(viewName);
		if(retv == null){
			retv = wrapViewWithUiElement(v);
			elements.put(viewName, retv);
		}else{
			retv.updateView(v);
		}
		return retv;
	}
	
	
	public AndroidUiElement.UiDelegate getDelegate(){
		return delegate;
	}
	
	public void setDelegate(AndroidUiElement.UiDelegate del){
		delegate = del;
	}
	
	/**
	 * MobiTable views become AndroidUiCustomTable and other AdapterViews become AndroidTable, both
	 * without the delegate; plain views get the bundle's delegate, which may be null.
	 */
	protected AndroidUiElement wrapViewWithUiElement(View innerV){
		if(innerV instanceof AbstractUiLib.MobiTable){
			return new AndroidUiCustomTable(context,sys,innerV, AndroidUiLib.idNameMap.get(innerV.getId()),null);
		}else if(innerV instanceof AdapterView<?>){
			return new AndroidTable(context,sys,innerV, AndroidUiLib.idNameMap.get(innerV.getId()),null);
		}
		if(delegate == null){
			return new AndroidUiElement(context,sys,innerV, AndroidUiLib.idNameMap.get(innerV.getId()),null);
		}else{
			return new AndroidUiElement(context,sys,innerV, AndroidUiLib.idNameMap.get(innerV.getId()),delegate);
		}
	}

	
	public UiElement findUiElement(String elementName){
		AndroidUiElement ele = elements.get(elementName);
		return ele;
	}
	
	public UiElement getRootElement(){
		return mainElement;
	}
	
	/**
	 * Returns bundleName, not the numeric id field.
	 */
	public String id(){
		return bundleName;
	}
	
	/**
	 * Returning true consumes the key-down. Back is consumed whenever back navigation is disabled,
	 * and the others only when the matching device button has a click listener; the click itself
	 * fires in onKeyUp.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    final boolean override_back = !AndroidUiLib.instance.backNavigationAllowed;
	    switch(keyCode){
	    case KeyEvent.KEYCODE_BACK:
	    	//consume if back navigation is not allowed
	    	return override_back;
	    case KeyEvent.KEYCODE_MENU:
	    	return device_btn_menu != null && device_btn_menu.onClickListener != null;
	    case KeyEvent.KEYCODE_HOME:
	    	return device_btn_home != null && device_btn_home.onClickListener != null;
	    case KeyEvent.KEYCODE_SEARCH:
	    	return device_btn_srch != null && device_btn_srch.onClickListener != null;	    }
	    return false;
	}
	
	/**
	 * Expects an element under the mapped name, as addAsUiElement stores; a mapped name with no
	 * element would throw on the get.
	 */
	public void onMenuItemClicked(MenuItem item){
		String elementName = AndroidUiLib.idNameMap.get(item.getItemId());
		if(elementName!=null){
			elements.get(elementName).onClick(null);
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event){
	    final boolean override_back = !AndroidUiLib.instance.backNavigationAllowed;
	    switch(keyCode){
	    case KeyEvent.KEYCODE_BACK:
		    	//consume if back navigation is not allowed
	    		if(override_back){
	    			// When back is overridden the key is consumed even if no listener is set.
	    			if(device_btn_back != null && device_btn_back.onClickListener != null){
	    				device_btn_back.onClick(null);
	    			}
	    			return true;
	    		}else{
	    			return false;
	    		}
		}
	    
	    if(keyCode == KeyEvent.KEYCODE_MENU && device_btn_menu != null && device_btn_menu.onClickListener != null){
			device_btn_menu.onClick(null);
			return true;
	    }else if(keyCode == KeyEvent.KEYCODE_HOME && device_btn_home != null && device_btn_home.onClickListener != null){
			device_btn_home.onClick(null);
			return true;
	    }else if(keyCode == KeyEvent.KEYCODE_SEARCH && device_btn_srch != null && device_btn_srch.onClickListener != null){
			device_btn_srch.onClick(null);
			return true;
	    }
	    return false;
	}
	
	/**
	 * Registers a placeholder element with no view under the item's id name; items whose id has no
	 * mapped name are not stored.
	 */
	public void addAsUiElement(MenuItem menuItem) {
		String name = AndroidUiLib.idNameMap.get(menuItem.getItemId());
		AndroidUiElement ele = new AndroidUiElement(context,sys,null);
		ele.name =name; 
		if(name != null){
			elements.put(name,ele);
		}
	}
	
}
