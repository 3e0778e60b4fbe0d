package com.symerex.client.nfl2010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.symerex.client.app.android.LuaActivity;
import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.nfl2010.customcontrols.NFLTabbedViewPager;
import com.symerex.client.nfl2010.customcontrols.ViewPagerSwipeyTab;
import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;
import com.symerex.client.ui.android.AndroidUiElement;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Opens a screen from Lua and runs until it shows and Lua holds its bundle; returns it. */
    static Activity open(Host host, String name) throws Exception {
	host.lua("got = nil; ui.loadshow('" + name + "', function(ok, b) got = ok and b end)");
	host.luaUntil("return got ~= nil");
	return host.current();
    }

    /** Leaves the top screen by ui.back (a screen above home: not the task's root). */
    static void back(Host host) throws Exception {
	Activity top = host.current();
	host.lua("ui.back()");
	host.waitFor(a -> a != top);
    }

    /** The name of the layout the bundle Lua got was built from ("name<id>"). */
    static String bundleLayout(Host host) throws Exception {
	String s = host.lua("return tostring(got)").arg1().tojstring();
	return s.substring(0, s.indexOf('<'));
    }

    /** Checks that every view id of the named layout is shown under root. */
    static void showsLayout(View root, String layout) {
	int res = MobiCsiApplication.getRvalue(root.getContext(), "layout", layout);
	List<Integer> ids = new ArrayList<>();
	collectIds(LayoutInflater.from(root.getContext()).inflate(res, null), ids);
	for (int id : ids)
	    assertNotNull(layout + " shows " + root.getResources().getResourceEntryName(id), root.findViewById(id));
    }

    private static void collectIds(View v, List<Integer> ids) {
	if (v.getId() != View.NO_ID)
	    ids.add(v.getId());
	if (v instanceof ViewGroup)
	    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
		collectIds(((ViewGroup) v).getChildAt(i), ids);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void everyScreenAndDialogOpensFromLuaWithItsLayoutAndBundle() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	Field f = NFLMobileApp.class.getDeclaredField("screenMap");
	f.setAccessible(true);
	Map<String, Class<?>> screens = new TreeMap<>((Map<String, Class<?>>) f.get(host.app));
	screens.remove("home");
	assertEquals(29, screens.size());
	PackageManager pm = host.app.getPackageManager();
	for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
	    Activity a = open(host, e.getKey());
	    assertEquals(e.getKey(), e.getValue(), a.getClass());
	    assertEquals(e.getKey(), ((LuaActivity) a).getBundleName());
	    showsLayout(a.getWindow().getDecorView(), bundleLayout(host));
	    if (a instanceof ActionBarActivity) {
		ActivityInfo ai = pm.getActivityInfo(a.getComponentName(), PackageManager.GET_META_DATA);
		assertTrue(e.getKey() + " actionbar_type", ai.metaData != null && ai.metaData.containsKey("actionbar_type"));
	    }
	    back(host);
	}

	// Each dialog of NFLActivity's map (options_popup joined it with the EULA screen) opens
	// over home as the fragment of its class, with its layout, and hands Lua its bundle.
	assertTrue(NFLActivity.mDialogFragmentMap.containsKey("options_popup"));
	for (Map.Entry<String, LuaActivity.FragmentReplaceInfo> e : new TreeMap<>(NFLActivity.mDialogFragmentMap).entrySet()) {
	    host.lua("got = nil; ui.alert('" + e.getKey() + "', function(ok, b) got = ok and b end)");
	    host.luaUntil("return got ~= nil");
	    FragmentActivity home = (FragmentActivity) host.current();
	    assertTrue(home instanceof HomeScreen);
	    DialogFragment frag = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DialogFragment");
	    assertEquals(e.getKey(), e.getValue().getFragmentClass(), frag.getClass());
	    Dialog d = frag.getDialog();
	    assertTrue(d.isShowing());
	    showsLayout(d.getWindow().getDecorView(), bundleLayout(host));
	    host.lua("ui.alert(nil)");
	    host.waitFor(a -> home.getSupportFragmentManager().findFragmentByTag("DialogFragment") == null);
	    assertFalse(d.isShowing());
	}
    }

    static void tap(View v, float x) {
	long t = SystemClock.uptimeMillis();
	v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
	v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void tabbedScreenPagesEndlesslyByItsTabStripAndFromLua() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	SettingsActivity settings = (SettingsActivity) open(host, "settings");
	NFLTabbedViewPager tabs = (NFLTabbedViewPager) settings.findViewById(R.id.view_pager_tabs);
	ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
	ViewPagerSwipeyTab strip = (ViewPagerSwipeyTab) tabs.findViewById(R.id.tab);
	// Every page's views are in the bundle; the pager starts on page 1 of 5, mid-way through
	// its repeats.
	Varargs v = host.lua("page = nil local t = got.view_pager_tabs"
		+ " t.onchange = function(p) page = p end"
		+ " t.labels = {'Team', 'Alerts', 'Quality', 'Language', 'Facebook'}"
		+ " return got.favorite_team_list ~= nil and got.alert_setup_title_text ~= nil"
		+ " and got.high_quality_radio_btn ~= nil and got.language_btn ~= nil and got.auto_post_toggle_btn ~= nil, t.page");
	assertTrue(v.arg1().toboolean());
	assertEquals(1, v.arg(2).toint());
	assertEquals(250, pager.getAdapter().getCount());
	assertEquals(125, pager.getCurrentItem());
	// The strip holds the five labels Lua gave, with the last two before and the first two
	// after.
	host.waitFor(a -> strip.getChildCount() == 9 && ((TextView) strip.getChildAt(2)).getText().toString().equals("Team"));
	String[] shown = new String[9];
	for (int i = 0; i < 9; i++)
	    shown[i] = ((TextView) strip.getChildAt(i)).getText().toString();
	assertArrayEquals(new String[] { "Language", "Facebook", "Team", "Alerts", "Quality", "Language", "Facebook", "Team", "Alerts" }, shown);

	// A tap on the strip's right third goes to the next page, on its left third back; left of
	// page 1 is page 5. Lua hears each page.
	tap(strip, strip.getWidth() * 5 / 6f);
	host.luaUntil("return page == 2");
	tap(strip, strip.getWidth() / 6f);
	host.luaUntil("return page == 1");
	tap(strip, strip.getWidth() / 6f);
	host.luaUntil("return page == 5");
	assertEquals(124, pager.getCurrentItem());
	tap(strip, strip.getWidth() / 2f);
	host.idle();
	assertEquals(124, pager.getCurrentItem());

	// Lua sets the page (1-based) wherever the pager stands.
	host.lua("got.view_pager_tabs.page = 3");
	host.luaUntil("return page == 3");
	assertEquals(2, pager.getCurrentItem() % 5);
	assertEquals(3, host.lua("return got.view_pager_tabs.page").toint(1));
    }

    static View view(Activity a, String name) {
	return ((AndroidUiElement) ((LuaActivity) a).getBundle().findUiElement(name)).getView();
    }

    @Test
    public void gameCentrePlaysOfEachQuarterExpandAndCollapse() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	Activity live = open(host, "gc_live");
	assertTrue(live instanceof NFLLiveGameScreen);
	for (String screen : new String[] { "gc_live", "gc_final" }) {
	    Activity gc = screen.equals("gc_live") ? live : open(host, screen);
	    String[] toggles = { "cell_details_button_ot", "cell_details_button4", "cell_details_button3", "cell_details_button2", "cell_details_button1" };
	    String[] sections = { "ot", "q4", "q3", "q2", "q1" };
	    for (int i = 0; i < 5; i++) {
		View expander = view(gc, sections[i] + "_list_expander");
		View table = view(gc, sections[i] + "_list_table");
		ToggleButton toggle = (ToggleButton) view(gc, toggles[i]);
		assertEquals(screen + " " + sections[i], View.GONE, table.getVisibility());
		expander.performClick();
		assertEquals(screen + " " + sections[i], View.VISIBLE, table.getVisibility());
		assertTrue(toggle.isChecked());
		expander.performClick();
		assertEquals(View.GONE, table.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, table.getVisibility());
	    }
	}
	// Going from one game screen to another closes the first: back from the final screen
	// returns home.
	assertTrue(live.isFinishing());
	back(host);
	assertTrue(host.current() instanceof HomeScreen);
    }

    /** A play table set from Lua shows rows of both its templates and, after setdata, reports the row clicked. */
    @Test
    public void playTableShowsRowsOfTwoTemplatesAndReportsTheRowClickedAfterSetdata() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	ViewGroup table = (ViewGroup) view(open(host, "gc_live"), "q1_list_table");
	host.lua("local t = got.q1_list_table"
		+ " t.templates = {play = {'cell_text.text', style = 'cell_plain_text'}, score = {'cell_text.text', style = 'cell_plain_text'}}"
		+ " t.data = {{'Kickoff', template = 'play'}, {'Punt', template = 'play'}, {'Field goal', template = 'score'}}"
		+ " t.onrowclick = function(row) clicked = row[1] end");
	// setdata splices: from row 2, one row out and two in.
	host.lua("got.q1_list_table.setdata({{'Sack', template = 'play'}, {'Touchdown', template = 'score'}}, 2, 1)");
	String[] rows = new String[table.getChildCount()];
	for (int i = 0; i < rows.length; i++)
	    rows[i] = ((TextView) table.getChildAt(i)).getText().toString();
	assertEquals("Kickoff Sack Touchdown Field goal", String.join(" ", rows));
	table.getChildAt(2).performClick();
	assertEquals("Touchdown", host.luaUntil("return clicked ~= nil, clicked").arg(2).tojstring());
    }

    @Test
    public void scheduleShowsThreeSeasonPagersWithAWeekPerPage() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	ScheduleActivity schedule = (ScheduleActivity) open(host, "schedule");
	// Every week's table of the three seasons is in the bundle.
	Varargs v = host.lua("local n = 0"
		+ " for w = 0, 4 do if got['pre_season_week' .. w .. '_table'] then n = n + 1 end end"
		+ " for w = 1, 17 do if got['regular_season_week' .. w .. '_table'] then n = n + 1 end end"
		+ " for w = 1, 5 do if got['post_season_week' .. w .. '_table'] then n = n + 1 end end"
		+ " return n");
	assertEquals(27, v.toint(1));
	int[] pagerIds = { R.id.pre_season_viewpager, R.id.regular_season_viewpager, R.id.post_season_viewpager };
	int[] weeks = { 5, 17, 5 };
	ViewPager[] pagers = new ViewPager[3];
	for (int i = 0; i < 3; i++) {
	    NFLTabbedViewPager season = (NFLTabbedViewPager) schedule.findViewById(pagerIds[i]);
	    pagers[i] = (ViewPager) season.getChildAt(1);
	    assertEquals(weeks[i] * 50, pagers[i].getAdapter().getCount());
	    assertEquals(weeks[i] + 4, ((ViewPagerSwipeyTab) season.getChildAt(0)).getChildCount());
	}
	// Lua shows the preseason instead of the regular season and turns each season's pager on
	// its own; each tells its own handler.
	host.lua("seen = {}"
		+ " for _, n in ipairs{'pre_season_viewpager', 'regular_season_viewpager', 'post_season_viewpager'} do"
		+ "   got[n].onchange = function(p) seen[n] = p end end"
		+ " got.pre_season_viewpager.visible = true got.regular_season_viewpager.visible = false"
		+ " got.pre_season_viewpager.page = 5 got.post_season_viewpager.page = 2");
	host.luaUntil("return seen.pre_season_viewpager == 5 and seen.post_season_viewpager == 2");
	assertEquals(View.VISIBLE, schedule.findViewById(R.id.pre_season_viewpager).getVisibility());
	assertEquals(View.GONE, schedule.findViewById(R.id.regular_season_viewpager).getVisibility());
	assertEquals(4, pagers[0].getCurrentItem() % 5);
	assertEquals(0, pagers[1].getCurrentItem() % 17);
	assertEquals(1, pagers[2].getCurrentItem() % 5);
	assertTrue(host.lua("return seen.regular_season_viewpager == nil").toboolean(1));
    }

    /**
     * Plays the web engine Robolectric lacks: fetches the page the view was told to load, adds it
     * to the view's history, finishes it for the view's client and runs the script that client
     * injects (it hands the page to the HTML_CONTENT interface).
     */
    static void engineLoads(WebView w) throws Exception {
	ShadowWebView sw = shadowOf(w);
	String url = sw.getLastLoadedUrl();
	String html;
	try (InputStream in = new URL(url).openStream()) {
	    html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
	sw.pushEntryToHistory(url);
	sw.getWebViewClient().onPageFinished(w, url);
	assertTrue(sw.getLastLoadedUrl().startsWith("javascript:HTML_CONTENT.onloadedCallback("));
	// From API 17 the engine calls only the methods marked for page scripts.
	assertNotNull(AndroidUiElement.class.getMethod("onloadedCallback", String.class, String.class).getAnnotation(JavascriptInterface.class));
	((AndroidUiElement) sw.getJavascriptInterface("HTML_CONTENT")).onloadedCallback("<head>" + html + "</head>", url);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webViewLoadsPagesFromLuaAndItsBackButtonGoesBack() throws Exception {
	HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	server.createContext("/", new HttpHandler() {
	    public void handle(HttpExchange x) throws IOException {
		byte[] body = ("<title>" + x.getRequestURI().getPath() + "</title>").getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	    }
	});
	server.start();
	try {
	    Host host = new Host(System.out);
	    host.ownTask();
	    host.startApp();
	    final String web = "http://127.0.0.1:" + server.getAddress().getPort();
	    host.lua("WEB = '" + web + "'");
	    for (String name : new String[] { "generic_web_view", "action_bar_web_view" }) {
		Activity a = open(host, name);
		WebView w = (WebView) a.findViewById(R.id.web_view_page);
		View backButton = a.findViewById(R.id.web_back_btn);
		// Its art is an image: the layout's disabled one.
		assertEquals(0xffb0b0b0, ((BitmapDrawable) backButton.getBackground()).getBitmap().getPixel(0, 0));
		for (String page : new String[] { "/one.html", "/two.html" }) {
		    // With no page to go back to, the back button does nothing.
		    backButton.performClick();
		    assertEquals(0, shadowOf(w).getGoBackInvocations());
		    host.lua("page = nil got.web_view_page.onloaded = function(html, url) page = html end"
			    + " got.web_view_page.url = WEB .. '" + page + "'");
		    host.waitFor(c -> (web + page).equals(shadowOf(w).getLastLoadedUrl()));
		    engineLoads(w);
		    host.luaUntil("return page == '<head><title>" + page + "</title></head>'");
		}
		backButton.performClick();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertEquals(web + "/one.html", w.getUrl());
		back(host);
	    }
	} finally {
	    server.stop(0);
	}
    }

    /** Runs the app until the view has the visibility (moving the looper's clock for animations). */
    static void waitVisibility(Host host, View v, int visibility) throws Exception {
	host.waitFor(a -> {
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	    return v.getVisibility() == visibility;
	});
    }

    @Test
    public void videoPlayerCarriesItsBarInItsFrameAndATapSlidesTheBarsInAndOut() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	NFLVideoPlayer player = (NFLVideoPlayer) open(host, "videoplayer");
	View frame = player.findViewById(R.id.actionbar_frame);
	assertNotNull(frame.findViewById(R.id.actionbar_compat_title_items));
	assertTrue(host.lua("return got.video_playback_element ~= nil and got.video_tile_table ~= nil and got.video_scores_strip ~= nil"
		+ " and got.vod_video_playback_controls ~= nil").toboolean(1));
	// Lua lets the VOD controls slide; the live ones stay put.
	host.lua("got.vod_video_playback_controls.visible = true");
	View bar = player.findViewById(R.id.upper_drawer);
	View vod = player.findViewById(R.id.vod_video_playback_controls);
	View live = player.findViewById(R.id.live_video_playback_controls);
	// 3 s after the screen shows, the bar and the VOD controls slide away; a tap brings them
	// back, and 5 s later they go again.
	assertEquals(View.VISIBLE, bar.getVisibility());
	waitVisibility(host, bar, View.GONE);
	waitVisibility(host, vod, View.GONE);
	long t = SystemClock.uptimeMillis();
	player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
	player.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	waitVisibility(host, bar, View.VISIBLE);
	waitVisibility(host, vod, View.VISIBLE);
	waitVisibility(host, bar, View.GONE);
	waitVisibility(host, vod, View.GONE);
	assertEquals(View.VISIBLE, live.getVisibility());
    }

    @Test
    public void startupPageGivesWayToTheNextPage() throws Exception {
	Host host = new Host(System.out);
	host.ownTask();
	host.startApp();
	EulaActivity eula = (EulaActivity) open(host, "eula");
	// Opening the next page closes the EULA for good, without stopping the app.
	Activity wifi = open(host, "enable_wifi");
	assertTrue(wifi instanceof EnableWifiActivity);
	assertTrue(eula.isFinishing());
	assertEquals(2, host.stack.size());
	assertFalse(((MobiCsiApplication) host.app).handler.hasMessages(1025));
	// Its button opens the system's Wi-Fi settings.
	wifi.findViewById(R.id.config_enable_wifi_btn).performClick();
	assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
