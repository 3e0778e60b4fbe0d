/*
 * Exposes the app's package name, read once from the context, and the app's data path built from
 * that name under /data/data/.
 */
package com.symerex.client.luaj.android;

import android.content.Context;

public class AppSettings
{
    private String m_PackageName = "";
    
    public AppSettings(Context ctx)
    {
        m_PackageName = ctx.getPackageName();  
    }

    public String getPackageName()
    {        
        return m_PackageName;
    }

    public String getPackagePath()
    {
        return String.format("%s%s","/data/data/",m_PackageName);
    }
}
