package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.symerex.client.nfl2010.Host;

@RunWith(RobolectricTestRunner.class)
public class CacheScheduleTest {
    /** keys and clear, and the callback forms of keys, get and clear, which run on the cache thread. */
    @Test
    public void cacheKeysAndClearWithCallbacks() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("cache.clear() cache.put('k1', 'v1') cache.put('k/2', 'v2')\n"
		+ "local k = cache.keys() table.sort(k) SYNC = table.concat(k, ',')\n"
		+ "cache.keys(function(c, list) table.sort(list) KEYS = c .. ' ' .. table.concat(list, ',')\n"
		+ "  cache.get('k/2', function(c, v, key) GOT = c .. ' ' .. v .. ' ' .. key\n"
		+ "    cache.clear(function(c) CLEARED = c .. ' ' .. #cache.keys() end)\n"
		+ "  end)\n"
		+ "end)");
	Varargs v = host.luaUntil("return CLEARED ~= nil, SYNC, KEYS, GOT, CLEARED");
	assertEquals("k/2,k1", v.arg(2).tojstring());
	assertEquals("0 k/2,k1", v.arg(3).tojstring());
	assertEquals("0 v2 k/2", v.arg(4).tojstring());
	assertEquals("0 0", v.arg(5).tojstring());
    }

    /** A key and the same key with ".tmp" appended are two keys: both keep their values and both are listed. */
    @Test
    public void cacheKeysDifferingByATmpSuffixAreBothKept() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	Varargs v = host.lua("cache.clear() cache.put('notes.tmp', 'draft') cache.put('notes', 'final')\n"
		+ "local k = cache.keys() table.sort(k) return table.concat(k, ','), cache.get('notes.tmp'), cache.get('notes')");
	assertEquals("notes,notes.tmp", v.arg(1).tojstring());
	assertEquals("draft", v.arg(2).tojstring());
	assertEquals("final", v.arg(3).tojstring());
    }

    /** repeated runs its count and then is finished; without a count it runs until cancelled. apptime follows the uptime clock. */
    @Test
    public void repeatedAndApptime() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("N, M = 0, 0\n"
		+ "T = schedule.repeated(function() N = N + 1 end, 0, 5, 3)\n"
		+ "U = schedule.repeated(function() M = M + 1 end, 0, 5)");
	host.luaUntil("return N == 3 and M > 3");
	Varargs v = host.lua("return schedule.cancel(T), schedule.cancel(U), N");
	assertEquals(false, v.arg(1).toboolean());
	assertEquals(true, v.arg(2).toboolean());
	assertEquals(3, v.arg(3).toint());
	int t0 = host.lua("return schedule.apptime()").toint(1);
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	int t1 = host.lua("return schedule.apptime()").toint(1);
	assertTrue(t0 + " " + t1, t1 - t0 >= 1000);
    }
}
