package com.symerex.client.nfl2010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.nfl2010.customcontrols.CirclePageIndicator;
import com.symerex.client.nfl2010.customcontrols.IdleTimerButton;
import com.symerex.client.nfl2010.customcontrols.MobiGalleryCarousel;
import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ViewPagerSwipeyTab;
import com.symerex.client.ui.android.AndroidUiBundle;
import com.symerex.client.ui.android.AndroidUiElement;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static View element(AndroidUiBundle b, String name) {
	return ((AndroidUiElement) b.findUiElement(name)).getView();
    }

    static void tap(View v, float x, float y) {
	long t = SystemClock.uptimeMillis();
	v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the indicator; returns how many dots it drew and which one it filled. */
    static int[] dots(View indicator) {
	Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
	indicator.draw(canvas);
	ShadowCanvas drawn = shadowOf(canvas);
	int n = drawn.getCirclePaintHistoryCount();
	List<Float> xs = new ArrayList<>();
	for (int i = 0; i < n - 1; i++)
	    if (!xs.contains(drawn.getDrawnCircle(i).centerX))
		xs.add(drawn.getDrawnCircle(i).centerX);
	return new int[] { xs.size(), xs.indexOf(drawn.getDrawnCircle(n - 1).centerX) };
    }

    /** Lets the main looper's clock run on, so view animations and animators finish. */
    static void animate() {
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void launcherShowsTheHomeScreenWithItsTabsAndBundle() throws Exception {
	Host host = new Host(System.out);
	HomeScreen home = host.startApp();
	assertEquals("home", home.getBundleName());
	// The screen holds its bundle only weakly; main.lua's onLoaded keeps it, so it outlives a
	// collection and a tap on an action bar button reaches it.
	System.gc();
	System.gc();
	assertNotNull(home.getBundle());
	home.findViewById(R.id.nav_audio_btn).performClick();
	// The home layout under the action bar: the tab strip and the pager on the first page.
	assertNotNull(home.findViewById(R.id.actionbar_compat));
	NFLTabbedViewPager tabs = (NFLTabbedViewPager) home.findViewById(R.id.view_pager_tabs);
	ViewPagerSwipeyTab strip = (ViewPagerSwipeyTab) tabs.findViewById(R.id.tab);
	ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
	assertTrue(strip.isShown() && strip.getHeight() > 0);
	View scores = home.findViewById(R.id.home_scores_table);
	assertEquals(pager.getScrollX(), scores.getLeft());
	assertTrue(scores.isShown());

	// The bundle holds the views of the layout, of the five pages and of the action bar.
	AndroidUiBundle bundle = home.getBundle();
	assertSame(tabs, element(bundle, "view_pager_tabs"));
	assertSame(scores, element(bundle, "home_scores_table"));
	for (String page : new String[] { "home_media_table", "home_standings_table", "home_fantasy_table", "home_favorite_team" })
	    assertNotNull(page, bundle.findUiElement(page));
	assertSame(home.findViewById(R.id.home_tiles_table), element(bundle, "home_tiles_table"));
	assertSame(home.findViewById(R.id.nav_live_tv_btn), element(bundle, "nav_live_tv_btn"));

	// Opening home again hands Lua's onLoaded true and that bundle.
	host.lua("loaded = nil; ui.loadshow('home', function(ok, b) loaded = {ok, b} end)");
	Varargs v = host.luaUntil("local l = loaded or {} return loaded ~= nil, l[1], l[2]");
	assertTrue(v.arg(2).toboolean());
	assertSame(bundle, v.arg(3).touserdata());
    }

    @Test
    public void mainLuasOnLoadedGetsTheBundleAndBackOnTheSplashStopsCsiOnlyInSplash() throws Exception {
	Host host = new Host(System.out);
	NFLMobileApp app = (NFLMobileApp) host.app;
	Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	Robolectric.buildActivity(DeepLinkActivity.class, launch).setup();
	Intent toSplash = shadowOf(app).getNextStartedActivity();
	assertEquals(SplashScreen.class.getName(), toSplash.getComponent().getClassName());

	// Created, the splash has started CSI; main.lua has not run yet (the looper has not run),
	// so the splash is in front: back stops CSI.
	ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class, toSplash).create();
	SplashScreen splash = c.get();
	assertFalse(splash.isFinishing());
	assertEquals(app.IN_SPLASH, app.getCsiStartState());
	splash.onBackPressed();
	assertTrue(app.handler.hasMessages(MobiCsiApplication.STOP_CSI));
	app.handler.removeMessages(MobiCsiApplication.STOP_CSI);

	// main.lua's own onLoaded (seen through ui.loadshow, wrapped before main.lua runs) is
	// called with true and the home screen's bundle.
	c.start().postCreate(null).resume();
	host.stack.add(c);
	host.lua("local show = ui.loadshow"
		+ " ui.loadshow = function(name, onLoaded, ...)"
		+ " return show(name, function(ok, b) mainLoaded = {name, ok, b} return onLoaded(ok, b) end, ...) end");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return a instanceof HomeScreen;
	    }
	});
	HomeScreen home = (HomeScreen) host.current();
	Varargs v = host.luaUntil("local m = mainLoaded or {} return mainLoaded ~= nil, m[1], m[2], m[3]");
	assertEquals("home", v.arg(2).tojstring());
	assertTrue(v.arg(3).toboolean());
	assertSame(home.getBundle(), v.arg(4).touserdata());

	// Once the splash has handed over to home, back on it sends nothing; nor on another
	// splash while CSI runs (the state is CSI_STARTED, not IN_SPLASH).
	assertTrue(splash.isFinishing());
	splash.onBackPressed();
	SplashScreen other = Robolectric.buildActivity(SplashScreen.class, toSplash).create().get();
	assertEquals(app.CSI_STARTED, app.getCsiStartState());
	other.onBackPressed();
	assertFalse(app.handler.hasMessages(MobiCsiApplication.STOP_CSI));
    }

    @Test
    public void homeDrawerVideoTileAndCarouselAnswerTouchAndLua() throws Exception {
	Host host = new Host(System.out);
	final HomeScreen home = host.startApp();
	View drawer = home.findViewById(R.id.home_sliding_drawer);
	View handle = home.findViewById(R.id.handle);
	View banner = home.findViewById(R.id.home_tile_banner);
	View fullScreen = home.findViewById(R.id.btn_full_screen);
	View video = home.findViewById(R.id.video_playback_element);

	// A tap on the video tile hides the full-screen button and the banner, and the open
	// drawer's top then moves up over the banner; a second tap brings them back.
	assertEquals(View.VISIBLE, fullScreen.getVisibility());
	assertTrue(handle.getTop() > drawer.getHeight() / 2);
	video.performClick();
	animate();
	assertEquals(View.GONE, fullScreen.getVisibility());
	assertEquals(View.INVISIBLE, banner.getVisibility());
	// A tap on the closed drawer's handle opens it at that top; the drawer says "open" and
	// home shows the banner again, the drawer's top 15 px above its own.
	tap(drawer, handle.getLeft() + handle.getWidth() / 2f, handle.getTop() + handle.getHeight() / 2f);
	animate();
	assertEquals(View.VISIBLE, banner.getVisibility());
	host.idle();
	assertEquals(-15, handle.getTop());
	video.performClick();
	animate();
	assertEquals(View.VISIBLE, fullScreen.getVisibility());
	// Open, the handle still shows below the action bar, and a tap on its middle closes the drawer.
	int[] at = new int[2];
	handle.getLocationInWindow(at);
	tap(home.getWindow().getDecorView(), at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f);
	animate();
	assertTrue(handle.getTop() > drawer.getHeight() / 2);

	// The tile carousel fills from Lua rows, its indicator draws a dot per tile; a fling moves
	// on a tile, Lua hears the tile's number and the indicator follows.
	host.lua("local t = home.home_tiles_table"
		+ " t.templates = {tile = {'cell_text.text', style = 'cell_plain_text'}}"
		+ " t.data = {{'One', template = 'tile'}, {'Two', template = 'tile'}, {'Three', template = 'tile'}}"
		+ " t.onchange = function(n) tile = n end");
	final MobiGalleryCarousel carousel = (MobiGalleryCarousel) home.findViewById(R.id.home_tiles_table);
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return carousel.getChildCount() > 0;
	    }
	});
	assertEquals("One", ((TextView) carousel.getChildAt(0)).getText().toString());
	CirclePageIndicator dots = (CirclePageIndicator) home.findViewById(R.id.page_control);
	assertArrayEquals(new int[] { 3, 0 }, dots(dots));
	long t = SystemClock.uptimeMillis();
	carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
	carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 50, 0));
	carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 50, 0));
	assertEquals(2, host.luaUntil("return tile ~= nil, tile").arg(2).toint());
	View shown = carousel.getChildAt(carousel.getChildCount() - 1);
	assertEquals("Two", ((TextView) shown).getText().toString());
	assertEquals(0, shown.getLeft());
	assertArrayEquals(new int[] { 3, 1 }, dots(dots));
    }

    @Test
    public void actionBarMenuLogoAndUpFollowTheScreensActionbarType() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	final HomeScreen home = host.startApp();
	// Home (action_home): the logo alone, not a button; it flips between its two images.
	ViewGroup logo = (ViewGroup) home.findViewById(R.id.nfl_vzw_logo);
	assertEquals(1, logo.getChildCount());
	assertFalse(logo.isClickable());
	final View rear = home.findViewById(R.id.logo_rear);
	assertEquals(View.GONE, rear.getVisibility());
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return rear.getVisibility() == View.VISIBLE;
	    }
	});
	assertEquals(View.GONE, home.findViewById(R.id.logo_front).getVisibility());

	// The menu's items are the bar's buttons, the live-TV one an idle-timer button; Lua hears
	// their taps, and the live-TV idle timeout.
	View tv = home.findViewById(R.id.nav_live_tv_btn);
	assertTrue(tv instanceof IdleTimerButton);
	host.lua("home.nav_live_tv_btn.onclick = function() tapped = 'tv' end"
		+ " home.nav_audio_btn.onclick = function() tapped = 'audio' end"
		+ " home.nav_live_tv_btn.onchange = function(n) idle = n end");
	host.idle();
	tv.performClick();
	host.luaUntil("return tapped == 'tv'");
	home.findViewById(R.id.nav_audio_btn).performClick();
	host.luaUntil("return tapped == 'audio'");
	host.lua("home.nav_live_tv_btn.position = 200");
	assertEquals(-1, host.luaUntil("return idle ~= nil, idle").arg(2).toint());

	// A parent screen (action_parent): an up arrow before the logo, and a tap goes home.
	host.lua("got = nil; ui.loadshow('teams', function(ok, b) got = b end)");
	host.luaUntil("return got ~= nil");
	Activity teams = host.current();
	ViewGroup up = (ViewGroup) teams.findViewById(R.id.nfl_vzw_logo);
	assertEquals(2, up.getChildCount());
	assertTrue(up.performClick());
	Intent toHome = shadowOf(host.app).getNextStartedActivity();
	assertEquals(HomeScreen.class.getName(), toHome.getComponent().getClassName());
	assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

	// A startup page (action_no_upicon): no buttons, and the logo is no way home.
	host.lua("got = nil; ui.loadshow('eula', function(ok, b) got = b end)");
	host.luaUntil("return got ~= nil");
	Activity eula = host.current();
	assertEquals(View.GONE, eula.findViewById(R.id.actionbar_compat_menu_items).getVisibility());
	assertFalse(eula.findViewById(R.id.nfl_vzw_logo).isClickable());
    }
}
