package com.symerex.client.ui;

/**
 * Loads a UI bundle by name, wiring its elements to the given delegate.
 */
public interface UiBundleLoader {

	public UiBundle load(String name, UiDelegate delegate);

}
