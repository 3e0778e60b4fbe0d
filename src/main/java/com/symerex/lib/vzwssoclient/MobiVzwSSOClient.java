package com.symerex.lib.vzwssoclient;

/**
 * API specification for the "vzwssoclient" module.
 * <p>
 * The purpose of this module is to fetch the subscriber SSO token.
 */
public interface MobiVzwSSOClient {
	
	/** Current version of vzwssoclient module. */
	final public static String VERSION = "1.1";
	
	/** Return code indicating that the call was successful */
	final public static int OK = 1;
	/** Return code indicating that the call failed */
	final public static int ERROR = -1;
	
	/**
	 * Gets the auth token using the SSO service.
	 * <p>
	 * The returned value is a two element array where the first element is
	 * the token string (or null), and the second element is a task object
	 * (or null).
	 * 
	 * @param callback
	 *            optional callback to be called when token is available for
	 *            nonblocking version.
	 * @exception VzwSsoTokenException
	 *            to indicate error occurred while fetching the token
	 */
	public Object[] getToken(Runnable callback) throws VzwSsoTokenException;
	
	/**
	 * Invalidates the current auth token.
	 */
	public void invalidateToken();
}
