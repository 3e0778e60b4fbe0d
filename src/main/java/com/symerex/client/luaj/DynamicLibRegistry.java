package com.symerex.client.luaj;

/**
 * Global registry for libraries to register Libs
 */
public abstract class DynamicLibRegistry {
	private static DynamicLibRegistry instance = null;
	
	/**
	 * Install an implementation of the Lib registry
	 * @param impl the registry implementation
	 */
	public static void install(DynamicLibRegistry impl) {
		// Replaces any earlier registry. getInstance() returns null until this is called.
		instance = impl;
	}

	/**
	 * Get the current instance, or null
	 * @return the installed registry, or null
	 */
	public static DynamicLibRegistry getInstance() { 
		return instance; 
	}

	/**
	 * Register a Dynamic library for use
	 * 
	 * @param lib Dynamic library instance
	 */
	public final void register(DynamicLib lib) {
		// Final, so subclasses customise registration only through onRegister.
		onRegister(lib);
	}

	/**
	 * Callback event hook, called when register has been called, handle actual registration
	 * here
	 * @param lib Dynamic library instance
	 */
	protected abstract void onRegister(DynamicLib lib);
}
