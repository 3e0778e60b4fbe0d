package com.symerex.lib.vzwssoclient;

public class VzwSsoTokenException extends Exception {
	/** Error code: no row was returned */
	final public static int
	ROW_MISSING = 1,
	/** Error code: required column is missing */
	COLUMN_MISSING = 2,
	/** Error code: received token value is null */
	NULL_TOKEN = 3;
	
	/**
	 * Reaches Lua scripts unchanged as the second return value of getToken.
	 */
	public final int errorCode;
	
	public VzwSsoTokenException(int errorCode) {
		this.errorCode = errorCode;
	}
}
