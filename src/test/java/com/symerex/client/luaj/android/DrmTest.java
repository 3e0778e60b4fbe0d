package com.symerex.client.luaj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;

import com.symerex.client.nfl2010.Host;

/**
 * mobidrm and MediaKit playback from Lua in the started app: AndroidMobiDrm -> vomeplayer ->
 * vome2player -> the native stand-in (stubs/native/vojni_mobi.c), which refuses every licence
 * and plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmTest {

    /** init makes a key once (NEW_KEY), then finds it (OK); licence and content blobs are refused through the callbacks. */
    @Test
    public void mobidrmInitAnswersAndTheBlobsAreRefused() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("R = {} mobidrm.init(function(code, key) R.first = {code, key} end)");
	host.luaUntil("return R.first ~= nil");
	host.lua("mobidrm.init(function(code, key) R.second = {code, key} end)"
		+ " mobidrm.getlicenseinfo('not a licence', function(code, info, err) R.lic = {code, info, err} end)"
		+ " mobidrm.getcontentinfo('not content', function(code, info, err) R.con = {code, info, err} end)");
	Varargs v = host.luaUntil("if R.second and R.lic and R.con then return true,"
		+ " R.first[1] == mobidrm.NEW_KEY, #R.first[2], R.second[1] == mobidrm.OK, R.second[2] == R.first[2],"
		+ " R.lic[1] == mobidrm.ERROR, R.lic[2], R.lic[3], R.con[1] == mobidrm.ERROR, R.con[2], R.con[3] end");
	assertTrue(v.arg(2).toboolean());
	assertEquals(256, v.arg(3).toint());
	assertTrue(v.arg(4).toboolean());
	assertTrue(v.arg(5).toboolean());
	assertTrue(v.arg(6).toboolean());
	assertTrue(v.arg(7).isnil());
	assertTrue(v.arg(8).tojstring(), v.arg(8).tojstring().startsWith("License Parse Error, "));
	assertTrue(v.arg(9).toboolean());
	assertTrue(v.arg(10).isnil());
	assertTrue(v.arg(11).tojstring(), v.arg(11).tojstring().startsWith("content parse error = "));
    }

    /**
     * A MediaKit URL goes to MobiMKPlayer: the licence the script gives is refused, and the
     * engine's error reaches the script's media callback, for every player, also once an earlier
     * player's video surface is on screen; none reports STARTED, and a closed playback says so.
     */
    @Test
    public void mediaKitUrlGoesToMobiMKPlayerAndTheEngineErrorReachesLua() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	for (String options : new String[] { "{license = 'licence bytes'}", "{}", "{}" }) {
	    assertTrue(host.lua("E = {} P = media.player(function(p, code, desc, err) E[#E + 1] = {code, desc, err} end)"
		    + " return media.play(P, 'http://127.0.0.1:9/live/game.fmp4', " + options + ")").arg1().toboolean());
	    Varargs v = host.luaUntil("local lic, mk for _, e in ipairs(E) do"
		    + " if e[2] == 'LICENSE ERROR' then lic = e end if e[2] and e[2]:find('^MK ERROR:') then mk = e end end"
		    + " if mk and (lic or " + options.equals("{}") + ") then return true, mk[1], mk[2], mk[3], lic and lic[1] end");
	    assertEquals(-1, v.arg(2).toint());
	    assertEquals("MK ERROR:80000001", v.arg(3).tojstring());
	    assertEquals(0x80000001L, v.arg(4).tolong());
	    if (!options.equals("{}"))
		assertEquals(-1, v.arg(5).toint());
	    host.lua("media.close(P)");
	    host.luaUntil("for _, e in ipairs(E) do if e[1] == media.CLOSED then return true end end");
	    assertFalse(host.lua("for _, e in ipairs(E) do if e[1] == media.STARTED then return true end end return false").arg1().toboolean());
	}
    }
}
