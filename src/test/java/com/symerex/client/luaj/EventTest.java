package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.symerex.client.android.AndroidScreen;
import com.symerex.client.nfl2010.Host;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /** The screen goes off and on again: LuaActivity posts 32 and 33 and event.isforeground follows. */
    @Test
    public void backgroundAndForegroundReachTheHandler() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("EV = '' event.sethandler(function(e) EV = EV .. e.code .. ' ' end)");
	ActivityController<? extends Activity> home = host.stack.get(host.stack.size() - 1);
	// The screen turns off: the app's own task stays on top.
	host.ownTask();
	home.pause().stop();
	assertEquals(false, host.luaUntil("return EV == '32 ', event.isforeground()").arg(2).toboolean());
	home.restart().resume();
	assertEquals(true, host.luaUntil("return EV == '32 33 ', event.isforeground()").arg(2).toboolean());
    }

    /** A script that sets a paint root shows the AndroidScreen; touches on it reach Lua. */
    @Test
    public void pointerOnTheScreenReachesTheHandler() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("EV = '' event.sethandler(function(e) EV = EV .. e.code .. ':' .. e.x .. ':' .. e.y .. ' ' end)\n"
		+ "device.screen[1].setroot(paint.fill(0xff000000))");
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return content.getChildAt(0) instanceof AndroidScreen;
	    }
	});
	Activity a = host.current();
	long now = SystemClock.uptimeMillis();
	a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
	a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 30, 0));
	assertEquals("3:20:30 4:20:30 ", host.luaUntil("return #EV >= 16, EV").tojstring(2));
    }
}
