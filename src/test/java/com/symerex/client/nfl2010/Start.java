package com.symerex.client.nfl2010;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;

/**
 * The README's start command: starts the app from its launcher intent and runs it until the
 * screen that main.lua opens shows, printing each activity started and the Lua log, and writes a
 * PNG of that screen to target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
	Host host = new Host(System.out);
	Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
	Activity shown = host.run(launch, new Host.Until() {
	    public boolean reached(Activity a) {
		return !(a instanceof DeepLinkActivity) && !(a instanceof SplashScreen);
	    }
	}, 30000);
	Thread.sleep(500);
	host.idle();
	host.printLuaLog();
	host.snapshot(shown, new File("target/start.png"));
    }
}
