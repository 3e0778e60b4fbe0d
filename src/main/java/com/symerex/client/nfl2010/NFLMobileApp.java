/*
 * Application object that maps bundle names to activity classes and tracks the splash activity
 * during CSI startup. onCreate fills screenMap, and getNavigationIntent turns a name into an
 * explicit ACTION_VIEW intent whose data is the name itself; the game-center screens read that
 * data back in startActivity. startCsi records the splash activity that getCsiStartState and
 * launchMain later use, so it has to be called before either. All three are synchronized on the
 * application object.
 */
package com.symerex.client.nfl2010;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.sys.task.AndroidSchedule;

import java.util.HashMap;
import java.util.Map;

public class NFLMobileApp extends MobiCsiApplication {

	/**
	 * Keys are the names each activity passes to ActionBarActivity's constructor, for example
	 * "gc_live" for NFLLiveGameScreen.
	 */
	private Map<String, Class<?>> screenMap;
	/**
	 * Null until startCsi stores the activity passed to it; launchMain and getCsiStartState
	 * dereference it.
	 */
	private SplashScreen  splashScreenActivity;
	/**
	 * The values getCsiStartState can return.
	 */
	final int CSI_STOPPED = 0; 
	final int CSI_STARTED = 1;
	final int IN_SPLASH = 2;
	

	public NFLMobileApp() {
		screenMap = new HashMap<String, Class<?>>();
		splashScreenActivity = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A later put with the same key would replace the earlier class, so every key must stay
		// unique.
		screenMap.put("splash", SplashScreenLuaActivity.class);
		screenMap.put("main", MainActivity.class);
		screenMap.put("home", HomeScreen.class);
		screenMap.put("gc_pregame", NFLPreGameScreen.class);
		screenMap.put("gc_live", NFLLiveGameScreen.class);
		screenMap.put("gc_final", NFLPostGameScreen.class);
		screenMap.put("teams", TeamsActivity.class);
		screenMap.put("team_details", TeamDetailsActivity.class);
		screenMap.put("news", NewsScreen.class);
		screenMap.put("videos", VideoScreen.class);
		screenMap.put("settings", SettingsActivity.class);
		screenMap.put("article", NFLArticleActivity.class);
		screenMap.put("eula", EulaActivity.class);
		screenMap.put("enable_wifi", EnableWifiActivity.class);
		screenMap.put("facebook_startup", FacebookStartupActivity.class);
		screenMap.put("startup_favorite_team", StartupFavoriteTeam.class);
		screenMap.put("video_quality_startup", StartupVideoQuality.class);
		screenMap.put("startup_settings_alerts", StartupSettingsAlerts.class);
		screenMap.put("help", HelpActivity.class);
		screenMap.put("player_detail", PlayerDetailActivity.class);
		screenMap.put("sizzle", SizzleActivity.class);
		screenMap.put("schedule", ScheduleActivity.class);
		screenMap.put("subscription", SubscriptionActivity.class);
		screenMap.put("live_audio", NFLAudioActivity.class);
		screenMap.put("generic_web_view", GenericWebView.class);
		screenMap.put("action_bar_web_view", ActionBarWebView.class);
		screenMap.put("videoplayer", NFLVideoPlayer.class);
		screenMap.put("promotions", PromotionsActivity.class);
		screenMap.put("social_fans", SocialFansActivity.class);
        screenMap.put("forced_upgrade", NFLForcedUpgrade.class);
	}
	
	@Override
	public Intent getNavigationIntent(String bundleName) {
	    Log.i("NFLMobileApp", "Opening screen --------------- " + bundleName);
	    // A name missing from screenMap yields a null target class. The Uri holds the bare name,
	    // for example "gc_live", which the game screens compare in startActivity.
	    return new Intent(Intent.ACTION_VIEW, Uri.parse(bundleName), this, screenMap.get(bundleName));

	}
	
	@Override
	public synchronized void startCsi(Activity start) {
		// start must be a SplashScreen, otherwise the cast throws ClassCastException before CSI is
		// started.
		splashScreenActivity = (SplashScreen)start;
		super.startCsi(start);
	}
	
	/**
	 * Returns IN_SPLASH (2) while the SplashScreen that started CSI has not finished, CSI_STARTED
	 * (1) once CSI has started, otherwise CSI_STOPPED (0).
	 */
	public synchronized int getCsiStartState() {
		int state;
		state=CSI_STOPPED;
		if(hasCsiStarted())
			state=CSI_STARTED;
		// The splash is consulted only once hasCsiStarted is true. For example, started with the
		// splash not finishing gives 2, and started with the splash finishing gives 1.
		if(state == CSI_STARTED && !splashScreenActivity.isFinishing())
			state=IN_SPLASH;
	    return(state);
	}
	
	@Override
	protected void launchMain(AndroidSchedule schedule) {
		// The splash is notified before the main launch proceeds.
		splashScreenActivity.notifyAboutToLaunch();
		super.launchMain(schedule);	
	}
    
}
