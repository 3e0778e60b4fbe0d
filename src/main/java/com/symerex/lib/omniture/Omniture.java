package com.symerex.lib.omniture;

import java.util.Hashtable;

/**
 * API specification for the "omniture" module.
 * <p>
 * The purpose of this module is to report analytics: configure the reporting
 * account and send page views and link events.
 */
public interface Omniture {
	
	/**
	 * Sets the reporting configuration. Values are strings; the keys read are
	 * debugTracking, account, trackingServer, trackingServerSecure and ssl.
	 * 
	 * @param vars configuration keys and values
	 */
	public void config(Hashtable vars);
	
	/**
	 * Sends a page view with the given variables.
	 * 
	 * @param vars tracking variables, or null
	 */
	public void track(Hashtable vars);
	
	/**
	 * Sends a link event with the given variables.
	 * 
	 * @param url the link url
	 * @param linkType the link type
	 * @param linkName the link name
	 * @param vars tracking variables, or null
	 */
	public void trackLink(String url, String linkType, String linkName, Hashtable vars);
}
