package com.symerex.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.symerex.client.nfl2010.Host;
import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.cache.AndroidCache;

/** The platform classes as Sys and SysBinding join them in the started app, driven from Lua. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /** A server on 127.0.0.1 that answers 201 with an X-Echo header and a body telling what it got. */
    private static HttpServer server() throws Exception {
	HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
	server.createContext("/", new HttpHandler() {
	    public void handle(HttpExchange x) {
		try {
		    InputStream in = x.getRequestBody();
		    ByteArrayOutputStream got = new ByteArrayOutputStream();
		    for (int c; (c = in.read()) >= 0;)
			got.write(c);
		    byte[] body = (x.getRequestMethod() + " " + x.getRequestURI() + " " + got).getBytes();
		    x.getResponseHeaders().add("X-Echo", String.valueOf(x.getRequestHeaders().getFirst("X-Req")));
		    x.sendResponseHeaders(201, body.length);
		    OutputStream out = x.getResponseBody();
		    out.write(body);
		    out.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
	server.start();
	return server;
    }

    /** A loopback port that refuses connections. */
    private static int closedPort() throws Exception {
	ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	int port = s.getLocalPort();
	s.close();
	return port;
    }

    /** The Lua callback that logs the aio codes of a request into the global named. */
    private static final String LOGGER = "function logger(name)\n"
	    + "  local log = {}\n"
	    + "  return function(s, c, a, b)\n"
	    + "    if c == aio.HTTP_STATUS then log[#log + 1] = 'status ' .. a\n"
	    + "    elseif c == aio.HTTP_HEADERS then log[#log + 1] = 'echo ' .. tostring(a['x-echo'])\n"
	    + "    elseif c == aio.DATA then log[#log + 1] = 'data ' .. a\n"
	    + "    elseif c == aio.EOD then log[#log + 1] = 'eod' aio.close(s)\n"
	    + "    elseif c == aio.CLOSED then log[#log + 1] = 'closed' _G[name] = table.concat(log, ', ')\n"
	    + "    elseif c == aio.ERROR then _G[name] = 'error ' .. a .. ' ' .. tostring(b) end\n"
	    + "  end\n"
	    + "end\n";

    /** aio.http posts to a server on this machine through AndroidHttpClientNet; a refused connection is an error. */
    @Test
    public void httpFetchesFromALoopbackServer() throws Exception {
	HttpServer server = server();
	try {
	    Host host = new Host(System.out);
	    host.startApp();
	    host.lua(LOGGER + "URL = 'http://127.0.0.1:" + server.getAddress().getPort() + "' REFUSED = 'http://127.0.0.1:" + closedPort() + "/'\n"
		    + "aio.http(URL .. '/hello?a=1', logger('GOT'), {['X-Req'] = 'lua'}, 'ping')\n"
		    + "aio.http(REFUSED, logger('NONE'))");
	    Varargs v = host.luaUntil("return GOT and NONE, GOT, NONE");
	    assertEquals("status 201, echo lua, data POST /hello?a=1 ping, eod, closed", v.arg(2).tojstring());
	    assertTrue(v.arg(3).tojstring(), v.arg(3).tojstring().startsWith("error -1 "));
	} finally {
	    server.stop(0);
	}
    }

    /**
     * Net.Options: by default a request off wifi goes through the system's proxy, {proxy = false}
     * goes direct, proxy_host/proxy_port name another proxy, and an interface that is down refuses.
     */
    @Test
    public void netOptionsPickTheProxyAndTheInterface() throws Exception {
	HttpServer server = server();
	String port = String.valueOf(server.getAddress().getPort());
	try {
	    Host host = new Host(System.out);
	    host.startApp();
	    System.setProperty("http.proxyHost", "127.0.0.1");
	    System.setProperty("http.proxyPort", port);
	    host.lua(LOGGER + "local direct = 'http://127.0.0.1:" + closedPort() + "/x'\n"
		    + "aio.http(direct, logger('DEFAULT'))\n"
		    + "aio.http(direct, logger('NOPROXY'), nil, nil, nil, nil, {proxy = false})\n"
		    + "aio.http(direct, logger('WIFI'), nil, nil, nil, nil, {netinterface = 'wifi'})");
	    Varargs v = host.luaUntil("return DEFAULT and NOPROXY and WIFI, DEFAULT, NOPROXY, WIFI");
	    System.clearProperty("http.proxyHost");
	    System.clearProperty("http.proxyPort");
	    assertTrue(v.arg(2).tojstring(), v.arg(2).tojstring().startsWith("status 201, echo null, data GET http://127.0.0.1:"));
	    assertTrue(v.arg(3).tojstring(), v.arg(3).tojstring().startsWith("error -1 "));
	    assertEquals("error -1 Requested interface not available", v.arg(4).tojstring());

	    host.lua("aio.http('http://127.0.0.1:" + closedPort() + "/y', logger('NAMED'), nil, nil, nil, nil,"
		    + " {proxy = true, proxy_host = '127.0.0.1', proxy_port = " + port + "})");
	    v = host.luaUntil("return NAMED");
	    assertTrue(v.arg1().tojstring(), v.arg1().tojstring().startsWith("status 201, echo null, data GET http://127.0.0.1:"));
	} finally {
	    System.clearProperty("http.proxyHost");
	    System.clearProperty("http.proxyPort");
	    server.stop(0);
	}
    }

    /** What cache.put stores, a second AndroidCache (as EnvReceiver makes) reads, and the other way round. */
    @Test
    public void cacheEntriesSurviveASecondInstance() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("cache.put('team/fav', 'NYG\\0 1', function(code) PUT = code end)");
	assertEquals(0, host.luaUntil("return PUT ~= nil, PUT").arg(2).toint());
	AndroidCache other = new AndroidCache(host.app);
	assertEquals("NYG\0 1", other.get("team/fav", null).toString());
	other.put("env.lua", new ByteSegment("x = 1".getBytes()), null);
	host.lua("cache.get('env.lua', function(code, value, key) GOT = code .. ' ' .. key .. ' ' .. value end)");
	assertEquals("0 env.lua x = 1", host.luaUntil("return GOT ~= nil, GOT").arg(2).tojstring());
	assertTrue(host.lua("cache.put('team/fav', nil) return cache.get('team/fav')").isnil(1));
	assertEquals(null, other.get("team/fav", null));
    }

    /** A paint tree set as the screen root from Lua shows in the current activity and is drawn by AndroidScreen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenDrawsThePaintTreeSetAsRoot() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("device.screen[1].setroot(paint.list{paint.fill(0x000000), paint.trans(paint.fill(0xff0000, 0, 0, 30, 40), 10, 20)})");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return content.getChildCount() > 0 && content.getChildAt(0) instanceof AndroidScreen && content.getChildAt(0).getWidth() > 0;
	    }
	});
	AndroidScreen screen = (AndroidScreen) ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0);
	Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
	screen.draw(new Canvas(b));
	int red = 0xffff0000, black = 0xff000000;
	assertEquals(red, b.getPixel(10, 20));
	assertEquals(red, b.getPixel(39, 59));
	assertEquals(black, b.getPixel(40, 59));
	assertEquals(black, b.getPixel(39, 60));
	assertEquals(black, b.getPixel(9, 20));
    }
}
