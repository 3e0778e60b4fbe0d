/*
 * Activity with no UI that routes an incoming intent by the app's start state and then finishes.
 * In state 1 it turns view, Facebook and push-launch intents into app events. In state 0 it
 * forwards them to SplashScreen. Any other state does nothing except finish.
 */
package com.symerex.client.nfl2010;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeepLinkActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		Intent i;
		i = getIntent();
		
		String action = i.getAction();
		
		NFLMobileApp csiApp = (NFLMobileApp)getApplication();
			
		if(csiApp.getCsiStartState() == 1)
		{
			// Actions starting with com.facebook.application are handled like a plain view link,
			// passing the intent's data string along.
			if(action.equals(Intent.ACTION_VIEW)||action.startsWith("com.facebook.application"))
			{				
				String deepLink = i.getDataString();
				csiApp.sys.event.postAppEvent(34, deepLink, csiApp.sys.schedule.apptime());
			}
			else if(action.equals(Intent.ACTION_MAIN))
			{
				//app drawer launch
				//do nothing;
			}
			else if(action.equals("com.symerex.client.action.PUSH_LAUNCH"))
			{
				Bundle extra = null;
				String header = null;
				String msg = null;
				Long time = 0L;
				// A failure while reading extras is only logged, and the event below is still
				// posted with whatever was read before it, e.g. a null header and body with time
				// 0.
				try {
					extra = i.getExtras();		
					header = extra.getString("header");
					msg = extra.getString("body");
					time = extra.getLong("time");
					
				} catch (Exception e) {
					csiApp.sys.log.log("onResume, extra = "+extra+", msg = "+msg+", time = "+time, e);
				}
				csiApp.sys.event.postPushReceivedEvent(38, header, msg, time);
			}
		}
		else if(csiApp.getCsiStartState() == 0) 
		{	
			if(action.equals(Intent.ACTION_VIEW) || action.startsWith("com.facebook.application"))
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
						i.getData(), this, SplashScreen.class));	
				
			}
			else if(action.equals(Intent.ACTION_MAIN))
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
						null, this, SplashScreen.class));
			}
			else if(action.equals("com.symerex.client.action.PUSH_LAUNCH"))
			{ 
				// Copies the whole push intent, extras included, and retargets it at SplashScreen.
				startActivity(
						new Intent(i).setClass(this, SplashScreen.class));
			}
		}
		finish();
	}
}
