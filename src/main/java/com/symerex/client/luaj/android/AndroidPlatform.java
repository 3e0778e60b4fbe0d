package com.symerex.client.luaj.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.luaj.vm2.lib.ResourceFinder;

public class AndroidPlatform implements ResourceFinder {

    private final AssetManager assets;
    private final Context appContext;

    
    /**
     * constructor
     * 
     * @param appContext the context of the calling application.
     */
    public AndroidPlatform(final Context appContext) {
        this.assets = appContext.getAssets();
        this.appContext = appContext;
    }

    
    public String getName() {
        return "android";
    }

    
    /**
     * attempt to open a file from the assets.
     * 
     * Load the file if it exists within the assets directory of the application,
     * otherwise fall back to a Java resource, then to an Android raw or drawable
     * resource named after the file without its four-character extension.
     * 
     * @param fileName - the file to open
     */
    public InputStream findResource(final String fileName) {
        InputStream result = null;
        
        // if it is an asset
        try
        {
        	result = assets.open(fileName);
        }
        catch (final Exception ignore)
        {
        }
        if (result == null)
        {
            String resName = fileName;
            // if it is a Java VM resource
            try
            {
            	result = getClass().getResourceAsStream("/" + resName);
            }
            catch (Exception exn)
            {
            	exn.printStackTrace();
            }

            // if it is an Android raw or drawable resource
            if( result == null )
            {
            	try
            	{
                    final String packageName = appContext.getPackageName();

                    try
                    {
                        String rfilename = fileName.substring(0, fileName.length()-4);
                        Class<?> c = Class.forName(packageName.concat(".R$raw"));
                        //get the associated file
                        Field f = c.getField(rfilename);
                        if (f != null)
                        {
                            int resourceId = f.getInt(null);
                            result = appContext.getResources().openRawResource(resourceId);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if( result == null )
                    {
                        try
                        {                        
                            String rfilename = fileName.substring(0, fileName.length()-4);

                            Class<?> c = Class.forName(packageName.concat(".R$drawable"));
                            //get the associated file
                            Field f = c.getField(rfilename);
                            if (f != null)
                            {
                                int resourceId = f.getInt(null);
                                result = appContext.getResources().openRawResource(resourceId);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
            	}
            	catch(Exception exn)
            	{
            	}
            }
        }
        return result;
    }
}
