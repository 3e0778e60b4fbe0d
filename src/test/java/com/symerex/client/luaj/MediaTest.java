package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.symerex.client.nfl2010.Host;
import com.symerex.client.nfl2010.HomeScreen;
import com.symerex.client.nfl2010.R;
import com.symerex.client.sys.media.AndroidDefaultPlayer;
import com.symerex.client.ui.android.AndroidMobiVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.ShadowSizedSurfaceView.class)
public class MediaTest {
    /** The window system's surface, whose frame is the view's size (Robolectric's holder has no frame). */
    @Implements(SurfaceView.class)
    public static class ShadowSizedSurfaceView extends ShadowSurfaceView {
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
	    @Override
	    public Rect getSurfaceFrame() {
		return new Rect(0, 0, realView.getWidth(), realView.getHeight());
	    }
	};

	@Implementation
	protected SurfaceHolder getHolder() {
	    return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
	    return holder;
	}
    }

    /** As the window system does once the player's video view is on screen: the surface is created. */
    static void createSurface(Host host, final AndroidMobiVideoView view) throws Exception {
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		if (view.getVideo() == null || view.getVideo().getParent() != view)
		    return false;
		for (SurfaceHolder.Callback cb : holder(view).getCallbacks())
		    if (cb instanceof AndroidDefaultPlayer.PlaybackImpl)
			return true;
		return false;
	    }
	});
	ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
	for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
	    cb.surfaceCreated(holder);
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(AndroidMobiVideoView view) {
	return ((ShadowSurfaceView) Shadow.extract(view.getVideo())).getFakeSurfaceHolder();
    }

    /**
     * On the video screen a player set on the video element plays a file URL through
     * AndroidDefaultPlayer (started, duration, position, end of media reach Lua), and an http URL
     * that cannot be opened gives an error.
     */
    @Test
    public void playerOnTheVideoScreenPlaysAFileAndReportsAnError() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.ownTask();
	String clip = Uri.fromFile(new File(host.app.getFilesDir(), "clip.m4v")).toString();
	String missing = "http://127.0.0.1:9/missing.mp4";
	// The host's media: a 3 s clip, and a URL that cannot be opened.
	ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(3000, 0));
	ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(missing)), new IOException("cannot open"));
	host.lua("ui.loadshow('videoplayer', function(ok, b) VP = b end)");
	host.luaUntil("return VP ~= nil");
	AndroidMobiVideoView view = (AndroidMobiVideoView) host.current().findViewById(R.id.video_playback_element);
	// EV records the notifications other than status, progress and the buffering monitor's.
	Varargs v = host.lua("EV = ''\n"
		+ "P = media.player(function(p, c, a) if c ~= media.STATUS and c ~= media.PROGRESS and c ~= media.BUFFERING and c ~= media.PLAYING then EV = EV .. c .. ' ' end if c == media.ERROR then ERR = a end end)\n"
		+ "VP.video_playback_element.player = P\n"
		+ "return media.play(P, '" + clip + "')");
	assertTrue(v.arg1().toboolean());
	createSurface(host, view);
	host.luaUntil("return EV == '1 13 '");
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	int t = host.lua("return media.time(P)").toint(1);
	assertTrue(String.valueOf(t), t >= 1000 && t < 3000);
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	host.luaUntil("return EV == '1 13 5 '");
	host.lua("EV = '' media.play(P, '" + missing + "')");
	createSurface(host, view);
	v = host.luaUntil("return ERR ~= nil, EV, ERR");
	// The clip's playback is stopped and closed first.
	assertEquals("2 0 -1 ", v.arg(2).tojstring());
	assertTrue(v.arg(3).tojstring(), v.arg(3).tojstring().contains("cannot open"));
	// Closed, the player takes its video off the element, which then hands out none.
	host.lua("media.close(P)");
	host.waitFor(a -> view.getChildCount() == 0);
	assertNull(view.getVideo());
    }

    /**
     * On home, a layout screen with no video element, audio plays: the player's surface goes
     * into the screen's window, the window system creates it, and the file plays to its end.
     */
    @Test
    public void audioPlaysOnAScreenWithNoVideoElement() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	String tune = Uri.fromFile(new File(host.app.getFilesDir(), "tune.wav")).toString();
	ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(tune)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	assertTrue(host.lua("EV = '' P = media.player(function(p, c) if c == 1 or c == 13 or c == 5 then EV = EV .. c .. ' ' end end)"
		+ " return media.play(P, '" + tune + "')").arg1().toboolean());
	ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
	host.waitFor(a -> content.getChildAt(content.getChildCount() - 1) instanceof SurfaceView);
	SurfaceView surface = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
	ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
	for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
	    cb.surfaceCreated(holder);
	host.luaUntil("return EV == '1 13 5 '");
	// Playback keeps the screen on; closing the player, as the scripts do, lets it turn off.
	assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	host.lua("media.close(P)");
	assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
