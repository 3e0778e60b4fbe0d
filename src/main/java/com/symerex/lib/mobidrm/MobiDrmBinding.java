/*
 * Exposes a MobiDrm implementation to Lua as a global "mobidrm" table of functions and status
 * constants. Subclasses supply the implementation, fetched once in the constructor. Each Lua call
 * wraps its function argument in a callback adapter, and the adapter delivers results by queueing
 * them on the shared static scheduler with a status code as the first argument, rather than
 * calling Lua directly.
 */
package com.symerex.lib.mobidrm;

import com.symerex.client.luaj.ClosureCallback;
import com.symerex.client.sys.Sys;

import org.luaj.vm.LFunction;
import org.luaj.vm.LInteger;
import org.luaj.vm.LNil;
import org.luaj.vm.LString;
import org.luaj.vm.LTable;
import org.luaj.vm.LValue;
import org.luaj.vm.LuaState;

public abstract class MobiDrmBinding extends LFunction {
		
	public static final int INSTALL = 0;
	public static final int INIT = 1;
	public static final int GET_LICENSE_INFO = 2;
	public static final int GET_CONTENT_INFO = 3;
	
	/**
	 * Shared by every instance; all callbacks dereference sys.schedule, so it must be assigned
	 * before any result arrives.
	 */
	public static Sys sys;

	private final MobiDrm impl;
    protected abstract MobiDrm getImplementation();
        
    /**
     * getImplementation runs before any subclass constructor body, so it cannot rely on subclass
     * fields being initialized.
     */
    public MobiDrmBinding(){
        impl = getImplementation();
    }
    
	/**
	 * Installs the table as the global "mobidrm" and also pushes it, returning 1 as the count of
	 * values left for Lua.
	 */
	public int invoke(LuaState jse) {
        LTable pkg = new LTable();
        
        pkg.put("init", newBinding(INIT));
        pkg.put("getlicenseinfo", newBinding(GET_LICENSE_INFO));
        pkg.put("getcontentinfo", newBinding(GET_CONTENT_INFO));
        
        // These codes are the first argument each callback receives, so Lua code can branch on
        // them.
        pkg.put("OK", MobiDrm.OK);
        pkg.put("NEW_KEY", MobiDrm.NEW_KEY);
        pkg.put("LICENSE_INFO", MobiDrm.LICENSE_INFO);
        pkg.put("CONTENT_INFO", MobiDrm.CONTENT_INFO);
        pkg.put("ERROR", MobiDrm.ERROR);
        
        jse._G.put("mobidrm", pkg);
        
        jse.pushlvalue(pkg);
        
        return 1;    
    }
	
	/**
	 * Each returned function captures its action code; codes without a case do nothing. It returns
	 * 0 values because results come later through the callback.
	 */
	private final LFunction newBinding(final int action_code) {
    	return new LFunction() {
			public int invoke(LuaState jse) {
				switch (action_code) {
				case INIT:
                    impl.init(checkMobiDrmCallback(jse, 1));
                    break;
				case GET_LICENSE_INFO:
				{
					// checklstring raises a Lua error unless argument 1 is a string. The
					// implementation receives the string's backing array with its offset and
					// length, not a copy.
					LString ls = jse.checklstring(1);
					impl.getLicenseInfo(ls.m_bytes, ls.m_offset, ls.m_length, checkMobiDrmCallback(jse, 2));
					break;
				}
				case GET_CONTENT_INFO:
				{
					LString ls = jse.checklstring(1);
					impl.getContentInfo(ls.m_bytes, ls.m_offset, ls.m_length, checkMobiDrmCallback(jse, 2));
					break;
				}
				}
                
				return 0;
			}
		};
	}
    
    private MobiDrm.MobiDrmCallback checkMobiDrmCallback(LuaState jse, int n) {
        // checkfunction raises a Lua error unless argument n is a function.
        return new MobiDrmCallbackImpl(jse, jse.checkfunction(n));
    }
    
    private class MobiDrmCallbackImpl extends ClosureCallback implements MobiDrm.MobiDrmCallback {        
        MobiDrmCallbackImpl(LuaState jse, LFunction callback) {
            super(jse, callback);
        }

        public void onError(String message) {
            // Errors put nil in second place, so the message arrives as the callback's third
            // argument.
            sys.schedule.queue(this,new LValue[]{
                    LInteger.valueOf(MobiDrm.ERROR),
                    LNil.NIL,
                    LString.valueOf(message)
                }); 
        }
    	
        public void onInitDrm(byte[] pub){
        	sys.schedule.queue(this,new LValue[]{
                    LInteger.valueOf(MobiDrm.OK),
                    new LString(pub)
                });
        }
        
    	public void onNewKey(byte[] pub) {
            
            LString lpub = new LString(pub);

            sys.schedule.queue(this,new LValue[]{
                    LInteger.valueOf(MobiDrm.NEW_KEY),
                    lpub
                });
        }
    	
        public void onLicenseInfo(String version,
        		                  String assetId, 
        		                  int licenseStart, 
        		                  int licenseExpiration, 
        		                  String uid,
        		                  String did,
        		                  String xid) {
            // The table uses lowercase keys, and the asset ID is stored under "licenseid".
            LTable info = new LTable();
            System.out.println("version" +  version);
            info.put("version", new LString(version));
            System.out.println("licenseid" +  assetId);
            info.put("licenseid", new LString(assetId));
            System.out.println("beginDate" +  licenseStart);
            info.put("begindate", LInteger.valueOf(licenseStart));
            System.out.println("expirationDate" +  licenseExpiration);
            info.put("expirationdate", LInteger.valueOf(licenseExpiration));
            System.out.println("uid" +  uid);
            info.put("uid",  new LString(uid));
            System.out.println("did" +  did);
            info.put("did",  new LString(did));
            System.out.println("xid" +  xid);
            info.put("xid",  new LString(xid));
            
            System.out.println("onLicenseInfo, " + sys + ", " + sys.schedule);
            // Only this callback catches exceptions from queue; the others let them propagate to
            // the calling thread.
            try {
            	sys.schedule.queue(this,new LValue[]{
            			LInteger.valueOf(MobiDrm.LICENSE_INFO),
            			info
            	});
            } catch (Exception e) {
            	System.out.println(e.getMessage());
            	e.printStackTrace();
            }
        }
        
        public void onContentInfo(String version, String assetId, int contentExpiration) {
            LTable info = new LTable();
            info.put("version", new LString(version));
            info.put("assetid", new LString(assetId));
            info.put("expirationdate", LInteger.valueOf(contentExpiration));
            
            sys.schedule.queue(this,new LValue[]{
            		LInteger.valueOf(MobiDrm.CONTENT_INFO),
            		info
            		});        	
        }
    }    
}
