package com.symerex.client.sys.device;

/**
 * Implemented by the application: AndroidDevice calls it when push registration needs a Google
 * account. The implementer answers with AndroidDevice.accountAdded(null) on success, or with an
 * error string on failure.
 */
public interface AccountHandler {
	public void onAddAccount();
}
