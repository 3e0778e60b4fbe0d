/*
 * Adapts the AppMeasurement analytics library to the scripting layer. Construction registers with
 * the dynamic library registry, onRegister builds the measurement object from the application
 * context, config copies recognised keys onto it, and the two track calls forward to it.
 */
import android.app.Application;
import android.content.Context;

import com.symerex.client.luaj.DynamicLib;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.sys.Sys;
import com.symerex.lib.omniture.Omniture;
import com.symerex.lib.omniture.OmnitureBinding;
import com.omniture.AppMeasurement;

import java.util.Hashtable;

public class omniture extends OmnitureBinding implements DynamicLib, Omniture {

	AppMeasurement appMeasure;

	public omniture() {
		DynamicLibRegistry dlr = DynamicLibRegistry.getInstance();
		if(dlr != null) {
			dlr.register(this);
		}
	}

	@Override
	protected Omniture getImplementation() {
		return this;
	}
	
	@Override
	public void onRegister(Object ctx, Sys sys ) {

		omniture.sys = sys;
		Application application = (Application) ((Context) ctx).getApplicationContext();
		// Until this runs, appMeasure is null: track and trackLink then do nothing, but config
		// needs it to be set.
		appMeasure = new AppMeasurement(application);
	}

	@Override
	public void config(Hashtable varhash) {
		// This only ever switches debugging on; any other value leaves the earlier setting. Values
		// are cast to String, so other value types throw.
		if(varhash.containsKey("debugTracking") && "true".equalsIgnoreCase((String)varhash.get("debugTracking"))) {
			appMeasure.debugTracking = true;
		}
		if(varhash.containsKey("account")) {
			appMeasure.account = (String)varhash.get("account");
		}
		if(varhash.containsKey("trackingServer")) {
			appMeasure.trackingServer = (String)varhash.get("trackingServer");
		}
		if(varhash.containsKey("trackingServerSecure")) {
			appMeasure.trackingServerSecure = (String)varhash.get("trackingServerSecure");
		}
		if(varhash.containsKey("ssl")) {
			// Unlike debugTracking, any value other than "true", ignoring case, turns ssl off.
			if("true".equalsIgnoreCase((String)varhash.get("ssl"))) {
				appMeasure.ssl = true;
			} else {
				appMeasure.ssl = false;
			}
		}
	}
	
	@Override
	public void track(Hashtable varhash) {
		if(appMeasure != null) {
			appMeasure.track(varhash);
		}
	}

	@Override
	public void trackLink(String url, String linkType, String linkName, Hashtable varhash) {
		if(appMeasure != null) {
			appMeasure.trackLink(url, linkType, linkName, varhash);
		}	
	}

}
