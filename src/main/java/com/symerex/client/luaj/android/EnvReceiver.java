/*
 * Handles broadcasts that store or return a Lua environment script kept under the cache key
 * "env.lua". A write action saves the string extra "com.symerex.command.lua", or erases the entry
 * when that extra is empty or absent. A read action sends the stored text back as the broadcast
 * result. Each broadcast creates its own AndroidCache on the receiving context, and only the write
 * path registers this receiver for cache notifications, whose callbacks just print status.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Cache;
import com.symerex.client.sys.cache.AndroidCache;

public class EnvReceiver extends BroadcastReceiver implements Cache.CacheNotification
{
    @Override
    public void onReceive( Context ctx, Intent intent )
    {
        String action = intent.getAction();
        // Only the suffix is matched, so ".env.write" or ".env.read" after any prefix triggers the
        // branch.
        if ( action != null ) {
                
            // read and persist
            if ( action.endsWith( ".env.write" ) ) {
            
                Bundle extras = intent.getExtras();
                if ( extras != null ) {
                
                    String data = extras.getString( "com.symerex.command.lua" );
                    AndroidCache cache = new AndroidCache(ctx);
                    if ( data != null && data.length() > 0 ) {
                        // Passing this as the notification means success or failure shows up in
                        // onCachePersist or onCacheError.
                        cache.put( "env.lua", new ByteSegment( data.getBytes() ), this );
                    }
                    else {
                        // erase cache
                        cache.put( "env.lua", null, null );
                    }
                }
            }
            // load config file
            else if ( action.endsWith( ".env.read" ) ) {
                
                AndroidCache cache = new AndroidCache(ctx);
                try
                {
                    // A missing entry returns null and leaves the broadcast result untouched.
                    ByteSegment result = cache.get( "env.lua", null );
                    if (result != null)
                    {
                        String content = new String( result.m_bytes, result.m_offset, result.m_length );
                        // The text goes back to the sender as result data together with RESULT_OK.
                        setResult( Activity.RESULT_OK, content, null );
                    }
                }
                catch( Throwable e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    
    
    @Override
    public void onCacheGet( String key, ByteSegment data )
    {
    }

    
    
    @Override
    public void onCacheKeys( String[] key )
    {
    }

    
    
    @Override
    public void onCachePersist()
    {
        System.out.println( "EnvReceiver: settings updated" );
    }

    
    
    @Override
    public void onCacheError( String description )
    {
        System.out.println( "ConfigReceiver: could not write to cache: " + description );
    }
}
