package com.symerex.client.ui.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.symerex.client.nfl2010.Host;
import com.symerex.client.nfl2010.PlayerDetailActivity;
import com.symerex.client.nfl2010.R;

/** ui.* through the real AndroidUiLib and AndroidUiBundle, on the project's player_detail layout. */
@RunWith(RobolectricTestRunner.class)
public class UiLibTest {

    /** Opens player_detail from Lua; the bundle its onLoaded gets is the Lua global P. */
    static PlayerDetailActivity openPlayerDetail(Host host) throws Exception {
	host.ownTask();
	host.startApp();
	host.lua("P = nil; ui.loadshow('player_detail', function(ok, b) P = ok and b end)");
	host.luaUntil("return P ~= nil");
	return (PlayerDetailActivity) host.current();
    }

    @Test
    public void loadGivesTheLayoutsViewsByIdAsElements() throws Exception {
	Host host = new Host(System.out);
	openPlayerDetail(host);
	Varargs v = host.lua("local b = ui.load('player_detail')"
		+ " return b == ui.load('player_detail'), b.player_detail_first_name_text ~= nil,"
		+ " b.player_detail_stats_table ~= nil, b.main ~= nil, b.no_such_view, pcall(ui.load, 'no_such_layout')");
	assertTrue("a bundle is loaded once", v.arg(1).toboolean());
	assertTrue(v.arg(2).toboolean());
	assertTrue(v.arg(3).toboolean());
	assertTrue("the id-less root is main", v.arg(4).toboolean());
	assertTrue(v.arg(5).isnil());
	assertFalse("no layout, no bundle", v.arg(6).toboolean());

	// The views of the shown bundle (a bundle holds its views weakly; shown, they live).
	AndroidUiBundle b = (AndroidUiBundle) host.lua("return P").arg1().touserdata();
	View thumb = ((AndroidUiElement) b.findUiElement("player_detail_portrait_thumb")).getView();
	assertTrue(thumb instanceof ImageView);
	assertEquals(R.id.player_detail_portrait_thumb, thumb.getId());
	View root = b.mainElement.getView();
	assertSame(thumb, root.findViewById(R.id.player_detail_portrait_thumb));
	assertSame(root.findViewById(R.id.player_detail_stats_table), ((AndroidUiElement) b.findUiElement("player_detail_stats_table")).getView());
	assertTrue(b.findUiElement("player_detail_stats_table") instanceof AndroidTable);
    }

    @Test
    public void attributeWrittenOnTheScheduleThreadReachesTheViewOnTheMainThread() throws Exception {
	Host host = new Host(System.out);
	final PlayerDetailActivity a = openPlayerDetail(host);
	final TextView name = (TextView) a.findViewById(R.id.player_detail_first_name_text);
	final Thread[] setOn = new Thread[1];
	name.addTextChangedListener(new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    public void afterTextChanged(Editable s) {
		setOn[0] = Thread.currentThread();
	    }
	});
	host.lua("P.player_detail_first_name_text.text = 'Tom'; P.player_detail_last_name_text.visible = false");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity current) {
		return "Tom".equals(name.getText().toString());
	    }
	});
	assertSame(Looper.getMainLooper().getThread(), setOn[0]);
	assertEquals(View.GONE, a.findViewById(R.id.player_detail_last_name_text).getVisibility());
	Varargs v = host.lua("return P.player_detail_first_name_text.text, P.player_detail_last_name_text.visible");
	assertEquals("Tom", v.arg(1).tojstring());
	assertFalse(v.arg(2).toboolean());
    }

    @Test
    public void tableFillsFromLuaRowsAndReportsTheRowClicked() throws Exception {
	Host host = new Host(System.out);
	PlayerDetailActivity a = openPlayerDetail(host);
	final ListView list = (ListView) a.findViewById(R.id.player_detail_stats_table);
	host.lua("local t = P.player_detail_stats_table"
		+ " t.templates = {stat = {'cell_text.text', style = 'cell_plain_text'}}"
		+ " t.data = {{'Passing', template = 'stat'}, {'Rushing', template = 'stat'}, {'Kicking', template = 'stat'}}"
		+ " t.onrowclick = function(row, name) clicked = row[1] .. ' ' .. tostring(name) end");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity current) {
		return list.getChildCount() == 3;
	    }
	});
	assertEquals("Rushing", ((TextView) list.getChildAt(1)).getText().toString());

	// setdata splices: from row 2, one row out and two in.
	host.lua("P.player_detail_stats_table.setdata({{'Receiving', template = 'stat'}, {'Defence', template = 'stat'}}, 2, 1)");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity current) {
		return list.getChildCount() == 4;
	    }
	});
	String[] rows = new String[4];
	for (int i = 0; i < 4; i++)
	    rows[i] = ((TextView) list.getChildAt(i)).getText().toString();
	assertEquals("Passing Receiving Defence Kicking", String.join(" ", rows));

	list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
	assertEquals("Defence cell_text", host.luaUntil("return clicked ~= nil, clicked").arg(2).tojstring());
    }

    @Test
    public void imageManagerPutsAnImageFetchedFromAServerOnTheView() throws Exception {
	BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
	ByteArrayOutputStream png = new ByteArrayOutputStream();
	ImageIO.write(img, "png", png);
	final byte[] body = png.toByteArray();
	final int[] served = new int[1];
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/portrait.png", new HttpHandler() {
	    public void handle(HttpExchange ex) throws java.io.IOException {
		served[0]++;
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
		    os.write(body);
		}
	    }
	});
	server.start();
	try {
	    Host host = new Host(System.out);
	    PlayerDetailActivity a = openPlayerDetail(host);
	    final ImageView thumb = (ImageView) a.findViewById(R.id.player_detail_portrait_thumb);
	    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/portrait.png";
	    host.lua("P.player_detail_portrait_thumb.url = '" + url + "'");
	    host.waitFor(new Host.Until() {
		public boolean reached(Activity current) {
		    return thumb.getDrawable() instanceof BitmapDrawable;
		}
	    });
	    assertEquals(1, served[0]);
	    assertEquals(3, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
	    assertEquals(2, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
	} finally {
	    server.stop(0);
	}
    }

    /** A 3x2 PNG. */
    static byte[] png() throws Exception {
	ByteArrayOutputStream png = new ByteArrayOutputStream();
	ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
	return png.toByteArray();
    }

    /** Serves the 3x2 PNG at path with the given Cache-Control, counting the requests. */
    static HttpServer servePng(String path, final String cacheControl, final int[] served) throws Exception {
	return servePng(path, cacheControl, 0, served);
    }

    /** As above, with an Expires time the given seconds after each request when that is not 0. */
    static HttpServer servePng(String path, final String cacheControl, final int expiresIn, final int[] served) throws Exception {
	final byte[] body = png();
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext(path, new HttpHandler() {
	    public void handle(HttpExchange ex) throws java.io.IOException {
		served[0]++;
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.getResponseHeaders().set("Cache-Control", cacheControl);
		ex.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
		if (expiresIn != 0)
		    ex.getResponseHeaders().set("Expires", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
			    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(expiresIn)));
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
		    os.write(body);
		}
	    }
	});
	server.start();
	return server;
    }

    /** The size of the view's image (for other views, its background) as "WxH", or "none". */
    static String shown(View v) {
	Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
	if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
	    return "none";
	return ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight();
    }

    /** Runs until the view shows the 3x2 image. */
    static void waitForThe3x2Image(Host host, final View v) throws Exception {
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity current) {
		return "3x2".equals(shown(v));
	    }
	});
    }

    /** An image served with max-age of 30 days is shown again from the cache, with no second request. */
    @Test
    public void imageServedWithAThirtyDayMaxAgeIsNotFetchedAgain() throws Exception {
	int[] served = new int[1];
	HttpServer server = servePng("/month.png", "max-age=2592000", served);
	try {
	    Host host = new Host(System.out);
	    PlayerDetailActivity a = openPlayerDetail(host);
	    View thumb = a.findViewById(R.id.player_detail_portrait_thumb);
	    String set = "P.player_detail_portrait_thumb.url = 'http://127.0.0.1:" + server.getAddress().getPort() + "/month.png'";
	    host.lua(set);
	    waitForThe3x2Image(host, thumb);
	    host.lua(set);
	    waitForThe3x2Image(host, thumb);
	    assertEquals(1, served[0]);
	} finally {
	    server.stop(0);
	}
    }

    /** An image past its Expires time is fetched again for another view; the view that shows it keeps its bitmap. */
    @Test
    public void imagePastItsExpiresTimeStaysOnTheViewThatShowsIt() throws Exception {
	int[] served = new int[1];
	HttpServer server = servePng("/expiring.png", "max-age=600", 2, served);
	try {
	    Host host = new Host(System.out);
	    PlayerDetailActivity a = openPlayerDetail(host);
	    ImageView thumb = (ImageView) a.findViewById(R.id.player_detail_portrait_thumb);
	    String url = "'http://127.0.0.1:" + server.getAddress().getPort() + "/expiring.png'";
	    host.lua("P.player_detail_portrait_thumb.url = " + url);
	    waitForThe3x2Image(host, thumb);
	    Thread.sleep(3000);
	    host.lua("P.main.url = " + url);
	    waitForThe3x2Image(host, ((AndroidUiBundle) host.lua("return P").arg1().touserdata()).mainElement.getView());
	    assertEquals(2, served[0]);
	    assertFalse(((BitmapDrawable) thumb.getDrawable()).getBitmap().isRecycled());
	} finally {
	    server.stop(0);
	}
    }

    /** An image served with Cache-Control: no-cache is still shown. */
    @Test
    public void imageServedWithNoCacheIsShown() throws Exception {
	int[] served = new int[1];
	HttpServer server = servePng("/nocache.png", "no-cache", served);
	try {
	    Host host = new Host(System.out);
	    PlayerDetailActivity a = openPlayerDetail(host);
	    host.lua("P.player_detail_portrait_thumb.url = 'http://127.0.0.1:" + server.getAddress().getPort() + "/nocache.png'");
	    waitForThe3x2Image(host, a.findViewById(R.id.player_detail_portrait_thumb));
	} finally {
	    server.stop(0);
	}
    }

    /** A file: URL on a view that is not an image becomes its background. */
    @Test
    public void fileUrlBecomesTheBackgroundOfAView() throws Exception {
	Host host = new Host(System.out);
	PlayerDetailActivity a = openPlayerDetail(host);
	File f = new File(a.getCacheDir(), "bkg.png");
	java.nio.file.Files.write(f.toPath(), png());
	host.lua("P.main.url = 'file:" + f.getAbsolutePath() + "'");
	assertEquals("3x2", shown(((AndroidUiBundle) host.lua("return P").arg1().touserdata()).mainElement.getView()));
    }
}
