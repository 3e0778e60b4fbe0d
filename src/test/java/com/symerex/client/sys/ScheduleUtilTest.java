package com.symerex.client.sys;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;

import com.symerex.client.nfl2010.Host;
import com.symerex.client.sys.task.BasicSchedule;
import com.symerex.client.sys.util.RingLog;

/** The schedule and util as the scripts use them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilTest {

    /** A script in the started app queues, delays and cancels callbacks and uses util. */
    @Test
    public void luaQueuesDelaysCancelsAndUsesUtil() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("R = {}\n"
		+ "local function add(s) R[#R + 1] = s end\n"
		+ "schedule.delay(function() add('late') end, 80)\n"
		+ "schedule.delay(function() add('d40') end, 40)\n"
		+ "local c = schedule.delay(function() add('cancelled') end, 20)\n"
		+ "schedule.queue(function() add('q1') end)\n"
		+ "schedule.queue(function() add('q2') end)\n"
		+ "schedule.cancel(c)\n"
		+ "add('sync')");
	Varargs v = host.luaUntil("return #R == 5, table.concat(R, ' ')");
	assertEquals("sync q1 q2 d40 late", v.arg(2).tojstring());

	v = host.lua("local s = ('xxhello worldxx'):sub(3, 13)\n"
		+ "local b64 = util.base64encode(s)\n"
		+ "local md5 = util.md5('abc'):gsub('.', function(c) return string.format('%02x', c:byte()) end)\n"
		+ "return b64, util.base64decode(b64), md5, util.crc32('123456789'),"
		+ " util.crc32('6789', util.crc32('12345'))");
	assertEquals("aGVsbG8gd29ybGQ=", v.arg(1).tojstring());
	assertEquals("hello world", v.arg(2).tojstring());
	assertEquals("900150983cd24fb0d6963f7d28e17f72", v.arg(3).tojstring());
	assertEquals(3421780262L, v.arg(4).tolong());
	assertEquals(3421780262L, v.arg(5).tolong());
    }

    private static Callback record(final List<String> order, final String name) {
	return new Callback() {
	    public void call(Object[] args) {
		order.add(name);
	    }
	};
    }

    /**
     * Due tasks run lowest priority first (ties in the order queued: aio and event callbacks rely
     * on it), then timed tasks by their time; cancelled ones never run; exit tasks run last to first.
     */
    @Test
    public void dueTasksRunByPriorityThenTimedTasksByTime() throws Exception {
	BasicSchedule s = new BasicSchedule(new RingLog(false), null);
	final List<String> order = java.util.Collections.synchronizedList(new ArrayList<String>());
	final CountDownLatch held = new CountDownLatch(1), hold = new CountDownLatch(1);
	s.queue(new Callback() {
	    public void call(Object[] args) {
		held.countDown();
		try {
		    hold.await();
		} catch (InterruptedException e) {
		}
	    }
	}, null);
	new Thread(s, "Schedule").start();
	held.await();
	s.schedule(record(order, "d30"), null, 30, 0, 1);
	s.queue(record(order, "p6"), null, 6);
	s.queue(record(order, "q"), null);
	s.queue(record(order, "p2a"), null, 2);
	s.schedule(record(order, "d0"), null, 0, 0, 1);
	s.queue(record(order, "p2b"), null, 2);
	s.queue(record(order, "cancelled"), null, 1).cancel();
	s.atExit(record(order, "exit1"), null, null);
	s.atExit(record(order, "exit2"), null, null);
	hold.countDown();
	long end = System.currentTimeMillis() + 10000;
	while (order.size() < 6 && System.currentTimeMillis() < end)
	    Thread.sleep(5);
	s.shutdown();
	assertEquals(Arrays.asList("p2a", "p2b", "q", "p6", "d0", "d30", "exit2", "exit1"), order);
    }
}
