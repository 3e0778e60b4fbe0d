/*
 * Collects device helpers that probe optional platform or vendor APIs by reflection: an MD5 digest
 * over a byte segment, switching and reading HDMI/TV output through three separate mechanisms,
 * looking up string resources and system or carrier properties by name, reading a properties file,
 * and choosing storage paths. Each reflective probe sits in its own try block whose catch discards
 * the exception, so a missing class, field or method just leaves the default result, which is null
 * or false. The env and storage lookups cache their results in static fields that all callers
 * share.
 */
package com.symerex.client.sys.util;

import android.content.Context;
import android.os.IBinder;
import android.provider.Settings;

import com.symerex.client.sys.ByteSegment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class AndroidUtil extends BaseUtil
{
    /**
     * Cache of the properties file read by getEnvFileProperty; it starts empty and only grows as
     * the file is loaded.
     */
    static Properties env = new Properties();
    /**
     * Candidate external card mount points, tried in this order by getExternalStorage; the first
     * one that exists as a directory wins.
     */
    static String externalPaths[] = {"/sdcard/external_sd", "/sdcard-ext", "/sdcard/_ExternalSD"};
    /**
     * Cached result of getExternalStorage; null means not yet computed.
     */
    static String externalStorage = null;
    /**
     * Cached result of getInternalStorage; null means not yet computed.
     */
    static String internalStorage = null;

    /**
     * Hashes only the slice starting at m_offset for m_length bytes and returns a new 16-byte
     * segment at offset 0; returns null if the runtime has no MD5 provider.
     */
    @Override
    public ByteSegment md5(ByteSegment message)
    {
        byte buffer[] = message.m_bytes;
        int offset = message.m_offset;
        int length = message.m_length;
        ByteSegment hash = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer, offset, length);
            buffer = md.digest();
            hash = new ByteSegment(buffer, 0, buffer.length);
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return hash;
    }

    /**
     * Applies the requested state through three attempts, each tried whether or not the earlier
     * ones worked: the TV_STATUS system setting, a vendor HDMI manager singleton, and the display
     * system service. An attempt whose class, field or method is absent throws and is skipped, so
     * the method never reports failure.
     */
    public static void SetTVOut(boolean state, Context context)
    {
    	try {
    		// The key name is read by reflection, so builds without a TV_STATUS field throw here
    		// and skip this mechanism; the setting is written as 1 for on and 0 for off.
    		Field tv_status = Settings.System.class.getField("TV_STATUS");
    		if (state)
    		{
    			Settings.System.putInt(context.getContentResolver(), (String)tv_status.get(null), 1);
    		}
    		else
    		{
    			Settings.System.putInt(context.getContentResolver(), (String)tv_status.get(null), 0);
    		}
    	} catch (Exception e) {}
    	
    	// Dell HDMI manager
        try {
    		Class<?> hdmiManager = Class.forName("com.dell.android.hdmi.HdmiManager");
    		Method getInstance = hdmiManager.getMethod("getInstance", Context.class);
			// getInstance is invoked as a static method, so the class object passed as receiver is
			// ignored by Method.invoke.
			Object manager = getInstance.invoke(hdmiManager, context);

			if (state)
			{
				Method enable = hdmiManager.getMethod("enableHdmi");
				enable.invoke(manager);
			}
			else
			{
				Method disable = hdmiManager.getMethod("disableHdmi");
				disable.invoke(manager);
			}
    	} catch (Exception e) {}
    	
    	// Devices exposing android.os.IDisplayService
        try {
        	Class<?> IDisplayService = Class.forName("android.os.IDisplayService");
        	Class<?> IDisplayServiceStub = null;
        	// Finds the nested Stub class by canonical name; if none matches, IDisplayServiceStub
        	// stays null, the getMethod call below throws NullPointerException, and the catch
        	// absorbs it.
        	for(Class<?> c: IDisplayService.getClasses())
        	{
        		if (c.getCanonicalName().equals("android.os.IDisplayService.Stub"))
        		{
        			IDisplayServiceStub = c;
        		}
        	}
    		Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
    		Method getService = ServiceManager.getMethod("getService", String.class);
    		Method asInterface = IDisplayServiceStub.getMethod("asInterface", IBinder.class);
    		Method setHDMI = IDisplayService.getMethod("setHDMI", boolean.class, String.class);
    		
    		// Fetches the binder registered under the name display and wraps it as the service
    		// interface before calling setHDMI with the state and a fixed caller tag.
    		Object displayService = getService.invoke(ServiceManager, "display");
    		Object hdmiService = asInterface.invoke(IDisplayServiceStub, displayService);
    		setHDMI.invoke(hdmiService, state, "SymeRex");
    	} catch (Exception e) {}
    }
    
    /**
     * Reads TV-out state from the same three sources as SetTVOut, in the same order, and each
     * later source that succeeds overwrites the earlier answer. For example, TV_STATUS 0 gives
     * false, then the presence of the vendor HDMI manager class makes it true, and a working
     * display service finally replaces it with its IsHDMIEnable result. If every probe fails the
     * result is false.
     */
    public static boolean GetTVOut(Context context)
    {
    	Boolean status = false;
    	
    	// First, check the default tv out
    	try {
    		Field tv_status = Settings.System.class.getField("TV_STATUS");
    		int i = Settings.System.getInt(context.getContentResolver(), (String)tv_status.get(null), 0);
    		if (i == 1)
    		{
    			status = true;
    		}
    		else
    		{
    			status = false;
    		}
    	} catch (Exception e) {}
    	
    	// Now, the Dell HDMI manager
        try {
    		// Only checks that the class loads; no manager is queried, so loading is enough to set
    		// true.
    		Class.forName("com.dell.android.hdmi.HdmiManager");
    		status = true;
    	} catch (Exception e) {}
    	
    	// Now, devices exposing android.os.IDisplayService
        try {
        	Class<?> IDisplayService = Class.forName("android.os.IDisplayService");
        	Class<?> IDisplayServiceStub = null;

        	for(Class<?> c: IDisplayService.getClasses())
        	{
        		if (c.getCanonicalName().equals("android.os.IDisplayService.Stub"))
        		{
        			IDisplayServiceStub = c;
        		}
        	}
    		Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
    		Method getService = ServiceManager.getMethod("getService", String.class);
    		Method asInterface = IDisplayServiceStub.getMethod("asInterface", IBinder.class);
    		Method isHDMIEnable = IDisplayService.getMethod("IsHDMIEnable");

    		Object displayService = getService.invoke(ServiceManager, "display");
    		Object hdmiService = asInterface.invoke(IDisplayServiceStub, displayService);
    		
    		// Unboxing throws NullPointerException if the call returns null; that is caught and
    		// leaves the value from the earlier probes.
    		if ((Boolean)isHDMIEnable.invoke(hdmiService) == true)
    		{
    			status = true;
    		}
    		else
    		{
    			status = false;
    		}
    	} catch (Exception e) {}
    	
    	return status;
    }

    /**
     * Resolves a string resource by field name through the R$string class under the application's
     * package name; returns null when the class, field or resource lookup fails, which also
     * happens when R lives in a different package.
     */
    public static String getResourceString(Context context, String name)
    {
        String str = null;
        try
        {
            Class<?> res = Class.forName(context.getPackageName().concat(".R$string"));
            Field fld = res.getField(name);
            int id = fld.getInt(null);
            str = context.getResources().getString(id);
        }
        catch (Exception e)
        {
        }
        return str;
    }

    /**
     * Reads a platform property through the hidden SystemProperties.get; an empty value comes back
     * as null, the same as a failed lookup, so callers cannot tell an unset key from an
     * unavailable API.
     */
    public static String getSystemProperty(final String key)
    {
        String str = null;
        try
        {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String s = (String) method.invoke(null, key);
            if (!"".equals(s))
                str = s;
        }
        catch (Exception e)
        {
        }
        return str;
    }

    /**
     * Builds a carrier-specific properties object from the context and reads the integer-keyed
     * string; any non-String result or any Throwable, linkage errors included, yields null.
     */
    public static String getSprintProperty(Context context, final int key)
    {
        String str = null;
        try
        {
            Class<?> SystemProperties = Class.forName("com.sprint.internal.SystemProperties");
            if (SystemProperties != null)
            {
                Constructor<?> constructor = SystemProperties.getConstructor(Context.class);
                Object obj = constructor.newInstance(context);
                Method method = SystemProperties.getMethod("getString", int.class);
                Object result = method.invoke(obj, key);
                if (result instanceof String)
                    str = (String) result;
            }
        }
        catch (Throwable t)
        {
        }
        return str;
    }
    
    /**
     * Looks the key up in the cached env properties; on a miss it loads the file at a fixed path
     * into that cache and looks again. A key absent from the file therefore rereads the file on
     * every call, and a missing or unreadable file leaves the cache as it was and returns null.
     */
    public static String getEnvFileProperty(final String key)
    {
        String str = null;
    	if (env.containsKey(key))
    	{
        	str = env.getProperty(key);
    	}
    	else
    	{
	        try
	        {
	        	URI envUri = URI.create("file:///data/local/.symerex/qa/.env.properties");
	        	File envFile = new File(envUri);
	        	FileInputStream inStream = new FileInputStream(envFile);
	    		// load adds entries to the existing cache rather than clearing it first.
	    		env.load(inStream);
	    		inStream.close();
	        }
	        catch (Exception e)
	        {
	        }

        	str = env.getProperty(key);
    	}
        
        return str;
    }
    
	/**
	 * Returns the first existing directory from externalPaths, else /sdcard, and stores the
	 * absolute path; ctx is not used. Later calls return the stored path while the field stays
	 * set.
	 */
	public static String getExternalStorage(Context ctx)
	{
		if (externalStorage == null)
		{
			File extPath = null;
			File esd = null;
			File sd = new File("/sdcard");
			for (int i = 0; i < externalPaths.length; i++) {
				esd = new File(externalPaths[i]);
				if (esd.exists() && esd.isDirectory())
				{
					extPath = esd;
					externalStorage = extPath.getAbsolutePath();
					break;
				}
			}
			// No candidate existed, so /sdcard itself is treated as external storage.
			if (extPath == null)
			{
				externalStorage = sd.getAbsolutePath();
			}
			return externalStorage;
		}
		else
		{
			return externalStorage;
		}
	}


	/**
	 * Picks internal storage in priority order and stores it: an /emmc directory, else /sdcard
	 * when getExternalStorage found a separate card, else the app's files directory. Example: with
	 * /sdcard-ext present, external is /sdcard-ext, so internal becomes /sdcard.
	 */
	public static String getInternalStorage(Context ctx)
	{
		if (internalStorage == null)
		{
			File inPath = null;
			File emmc = new File("/", "emmc");
	        if (emmc.exists() && emmc.isDirectory())
	        {
				// an /emmc directory is used as internal storage
	        	inPath = emmc;
	        	internalStorage = inPath.getAbsolutePath();
	        }
	        else if (!getExternalStorage(ctx).equals("/sdcard"))
	        {
				// a separate external card exists, so /sdcard is internal storage
	        	inPath = new File("/sdcard");
	        	internalStorage = inPath.getAbsolutePath();
	        }
	        else
	        {
				// fall back to the application's files directory
	        	inPath = ctx.getFilesDir();
	        	internalStorage = inPath.getAbsolutePath();
	        }
	        return internalStorage;
		}
		else
		{
			return internalStorage;
		}
	}

}
