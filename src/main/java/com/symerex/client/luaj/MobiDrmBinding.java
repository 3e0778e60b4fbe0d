/*
 * Exposes a platform DRM service to Lua as a "mobidrm" table: call() builds the table, and each
 * function in it forwards a data string and a Lua callback to the Mobidrm object that a subclass
 * supplies. Results come back asynchronously. The native side calls methods on
 * MobiDrmCallbackImpl, which turn them into Lua values and queue the callback, with those values,
 * on sys.schedule. The Lua callback therefore always receives a result code first, followed by the
 * data. The static sys must be assigned before any result arrives, and call() must run before Lua
 * code can reach the functions.
 */
package com.symerex.client.luaj;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Mobidrm;
import com.symerex.client.sys.Sys;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 *
 * Binding between the Java Mobi DRM interface lua DRM mobi lib
 * 
 */
public abstract class MobiDrmBinding extends ZeroArgFunction {
    /**
     * Shared by every binding instance; each callback method dereferences sys.schedule, so a null
     * here fails only when a DRM result is delivered.
     */
    public static Sys sys;
	
	/* Binding constants for main MOBI DRM functions */
	public static final int INSTALL = 0;
	/**
	 * Opcodes captured by each function built in newBinding and matched in its switch.
	 */
	public static final int INIT = 1;
	public static final int GET_LICENSE_INFO = 2;
	public static final int GET_CONTENT_INFO = 3;
	
	/**
	 * Fixed at construction and shared by all three Lua functions created in call().
	 */
	private final Mobidrm impl;

	public MobiDrmBinding() {
		// getImplementation runs inside this superclass constructor, so a subclass's own field
		// initializers and constructor body have not run yet when it is called.
		this.impl = this.getImplementation();
    }
	
	/**
	 * Returns an implementation of the Mobidrm interface that accesses the platform native drm services.
	 * 
	 * @return The Mobidrm implementation
	 */
	protected abstract Mobidrm getImplementation();

	/**
	 * Returns the MobiDrm module version. Override to report a different version.
	 * @return The MobiDrm module version
	 */
	protected String getVersion() {
		return "1.0";
	}
	
	/**
	 * 	Creates the "mobidrm" table with its functions and result codes and registers it
	 * 	as a global and as a loaded package.
	 */
    public LuaValue call() {
        // A new table is built on every call, so calling this twice replaces the global and the
        // loaded package with a fresh table.
        LuaTable t = new LuaTable();
        t.set("VERSION", this.getVersion());
        t.set("init", newBinding(INIT));
        t.set("getlicenseinfo", newBinding(GET_LICENSE_INFO));
        t.set("getcontentinfo", newBinding(GET_CONTENT_INFO));
        
        /* Result codes passed as the first argument to the Lua callbacks */
        t.set("OK", 0);
        // These codes match the first value each callback method queues: 0 from onInitDrm, 1 from
        // onNewKey, 2 from onLicenseInfo, 3 from onContentInfo and -1 from onError.
        t.set("NEW_KEY", 1);
        t.set("LICENSE_INFO", 2);
        t.set("CONTENT_INFO", 3);
        t.set("ERROR", -1);
        
        
        /* Register global table and return its value */
        env.set("mobidrm", t);
        // Marking the package as loaded makes require("mobidrm") return this same table instead of
        // searching for a module.
        PackageLib.instance.setIsLoaded("mobidrm", t);
        return t;
    }

    /**
     * Create a Lua function that dispatches its arguments to the Mobidrm operation identified by op.
     */
    private final LuaFunction newBinding(final int op) {
        // The captured op lets one anonymous class serve all three functions; each returns
        // nothing, since results reach Lua only through the callback.
        return new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                switch (op) {
               
                /**
                 * Initialize the DRM. The Lua function at argument 1 is the callback.
                 */ 
                case INIT:
                	// The callback is checked before impl.init runs, so a non-function argument
                	// raises a Lua argument error and the DRM is never touched.
                	impl.init(checkMobiDrmCallback(args, 1));
                    return NONE;
                /**
                 * Read the license information from the license data string at argument 1.
                 * The Lua function at argument 2 is the callback.
                 */	
                case GET_LICENSE_INFO:
                	LuaString luaLicenseData = args.checkstring(1);
                	// The LuaString's backing array is passed with its offset and length rather
                	// than a copy, so the implementation must read only that slice; for offset 4
                	// and length 10 it reads bytes 4 to 13.
                	impl.getLicenseInfo(luaLicenseData.m_bytes, luaLicenseData.m_offset, luaLicenseData.m_length, checkMobiDrmCallback(args, 2));
                    return NONE;
                /**
                 * Read the content information from the content data string at argument 1.
                 * The Lua function at argument 2 is the callback.
                 */
                case GET_CONTENT_INFO:
                	LuaString luaContentData = args.checkstring(1);
                	impl.getContentInfo(luaContentData.m_bytes, luaContentData.m_offset, luaContentData.m_length, checkMobiDrmCallback(args, 2));
                    return NONE;
                }
                return NONE;
            }
        };
    }

    /**
     * checkfunction raises a Lua error naming this argument index when the value is not a
     * function.
     */
    private Mobidrm.MobiDrmCallback checkMobiDrmCallback(Varargs args, int index) {
      return new MobiDrmCallbackImpl(args, args.checkfunction(index));
    }
    
    /**
     * Acts as the native result listener and also as the Callback that sys.schedule later runs,
     * passing itself to queue together with the values to deliver.
     */
    private class MobiDrmCallbackImpl implements Callback, Mobidrm.MobiDrmCallback {
        private final LuaValue function;
       
        MobiDrmCallbackImpl(Varargs args, LuaValue function) {
            this.function = function;
        }
        public void call(Object[] args) {
            // The cast needs the runtime array type to be LuaValue[]; every queue call in this
            // class builds exactly that.
            function.invoke(LuaValue.varargsOf((LuaValue[]) args));
        }
        public void onError(String error) {
        	// Lua receives (-1, nil, message), which keeps the message out of the second position
        	// where the other codes put their data.
        	sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(-1), 
        			LuaValue.NIL, LuaValue.valueOf(error)}, 5l);
        }

        public void onInitDrm(byte[] key) {
        	System.out.println("######### sys ="+sys);
        	// The key bytes arrive in Lua as a string, after code 0.
        	sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(0), LuaValue.valueOf(key)}, 5l);
        }
        public void onNewKey(byte[] key) {
        	sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(1), LuaValue.valueOf(key)}, 5l);        	
        }
        public void onLicenseInfo(String licenseVersion, String mobiDeviceGeneratedId,
									int licenseBeginDate, int licenseExpirationDate, String drmPackageId,
									String drmReferenceId, String drmPlaybackId) {
        	// Field names differ from the parameters: licenseid holds mobiDeviceGeneratedId, uid
        	// drmPackageId, did drmReferenceId and xid drmPlaybackId.
        	LuaTable licenseInfo = new LuaTable();
        	licenseInfo.set("version", LuaValue.valueOf(licenseVersion));
        	licenseInfo.set("licenseid", LuaValue.valueOf(mobiDeviceGeneratedId));
        	licenseInfo.set("begindate", LuaValue.valueOf(licenseBeginDate));
        	licenseInfo.set("expirationdate", LuaValue.valueOf(licenseExpirationDate));
        	licenseInfo.set("uid", LuaValue.valueOf(drmPackageId));
        	licenseInfo.set("did", LuaValue.valueOf(drmReferenceId));
        	licenseInfo.set("xid", LuaValue.valueOf(drmPlaybackId));
        	// A failure to queue is printed and swallowed, so the native caller is not
        	// interrupted, but the Lua callback then never runs.
        	try {
        		sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(2), licenseInfo}, 5l);
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
        }

        public void onLicenseInfo(String licenseVersion, String mobiDeviceGeneratedId,
        		int licenseBeginDate, int licenseExpirationDate,
        		String drmPackageId, String drmReferenceId, String drmPlaybackId, int broadcastId,
        		int packageId, int contentExpiration,
        		int maxPlaybackCount, boolean autoRenew, boolean deteleOnExpiry, byte licenseType) {
        	// Queues the same code 2 as the shorter overload, so Lua tells the two apart only by
        	// the presence of the extra fields such as broadcastId.
        	LuaTable licenseInfo = new LuaTable();
        	licenseInfo.set("version", LuaValue.valueOf(licenseVersion));
        	licenseInfo.set("licenseid", LuaValue.valueOf(mobiDeviceGeneratedId));
        	licenseInfo.set("begindate", LuaValue.valueOf(licenseBeginDate));
        	licenseInfo.set("expirationdate", LuaValue.valueOf(licenseExpirationDate));
        	licenseInfo.set("uid", LuaValue.valueOf(drmPackageId));
        	licenseInfo.set("did", LuaValue.valueOf(drmReferenceId));
        	licenseInfo.set("xid", LuaValue.valueOf(drmPlaybackId));
        	licenseInfo.set("broadcastId", LuaValue.valueOf(broadcastId));
        	licenseInfo.set("packageId", LuaValue.valueOf(packageId));
        	licenseInfo.set("contentExpiration", LuaValue.valueOf(contentExpiration));
        	licenseInfo.set("maxPlaybackCount", LuaValue.valueOf(maxPlaybackCount));
        	licenseInfo.set("packageId", LuaValue.valueOf(packageId));
        	licenseInfo.set("autoRenew", LuaValue.valueOf(autoRenew));
        	licenseInfo.set("deteleOnExpiry", LuaValue.valueOf(deteleOnExpiry));
        	// The byte is widened to a Lua integer, so a negative byte stays negative.
        	licenseInfo.set("licenseType", LuaValue.valueOf(licenseType));
        	try {
        		sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(2), licenseInfo}, 5l);
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
        }

        public void onContentInfo(String contentInfoVersion, String csiAssetId, 
        							int contentExpiration) {
        	// Unlike the license methods, the content methods do not catch a queueing exception,
        	// so it propagates to the native caller.
        	LuaTable contentInfo = new LuaTable();
        	contentInfo.set("version", LuaValue.valueOf(contentInfoVersion));
        	contentInfo.set("assetid", LuaValue.valueOf(csiAssetId));
        	contentInfo.set("expirationdate", LuaValue.valueOf(contentExpiration));
       		sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(3), contentInfo}, 5l);
        }
	    public void onContentInfo(String contentInfoVersion, String csiAssetId, int contentExpiration, 
	    		int drmBroadcastId) {
        	// Same table as the shorter overload, plus broadcastId, delivered after code 3.
        	LuaTable contentInfo = new LuaTable();
        	contentInfo.set("version", LuaValue.valueOf(contentInfoVersion));
        	contentInfo.set("assetid", LuaValue.valueOf(csiAssetId));
        	contentInfo.set("expirationdate", LuaValue.valueOf(contentExpiration));
        	contentInfo.set("broadcastId", LuaValue.valueOf(drmBroadcastId));
       		sys.schedule.queue(this, new LuaValue[] { LuaValue.valueOf(3), contentInfo}, 5l);
	    }
        
    }

    
}
