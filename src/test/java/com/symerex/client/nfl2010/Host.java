package com.symerex.client.nfl2010;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.symerex.client.sys.Callback;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * The host's part under Robolectric: starts each activity the app asks for as Android would
 * (the one before is paused, and stopped and destroyed once it finishes), runs the main looper
 * and gives the Schedule thread time to work.
 */
public class Host {
    public interface Until {
	boolean reached(Activity current);
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
    private final PrintStream out;
    private long clock = SystemClock.uptimeMillis() - System.nanoTime() / 1000000;

    static {
	// The app's schedule takes its clock origin once per JVM, when its class loads, and
	// Robolectric turns the uptime clock back to its start for each test. Loaded before any
	// clock runs, the origin is where every test's clock starts, so no start in this JVM (nor
	// the threads an earlier one leaves running) sees the app time go below zero.
	try {
	    Class.forName("com.symerex.client.sys.task.AndroidSchedule");
	} catch (ClassNotFoundException e) {
	    throw new AssertionError(e);
	}
    }

    public Host(PrintStream out) {
	this.out = out;
    }

    public Activity current() {
	return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the intent as the host would, then runs until the condition holds. */
    public Activity run(Intent intent, Until until, long timeoutMs) throws Exception {
	start(intent);
	return runUntil(until, timeoutMs);
    }

    public Activity runUntil(Until until, long timeoutMs) throws Exception {
	long end = System.currentTimeMillis() + timeoutMs;
	while (System.currentTimeMillis() < end) {
	    idle();
	    Intent next = shadowOf(app).getNextStartedActivity();
	    if (next != null) {
		start(next);
		continue;
	    }
	    ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
	    if (top != null && top.get().isFinishing()) {
		finish(top);
		if (!stack.isEmpty()) {
		    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		    paused.remove(below);
		    below.restart().resume();
		}
		continue;
	    }
	    if (until.reached(current()))
		return current();
	    Thread.sleep(10);
	}
	throw new AssertionError("not reached in " + timeoutMs + " ms; current " + current());
    }

    /** Starts the app from its launcher intent and runs it until the home screen shows. */
    public HomeScreen startApp() throws Exception {
	Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	return (HomeScreen) run(launch, new Until() {
	    public boolean reached(Activity a) {
		return a instanceof HomeScreen && ((HomeScreen) a).getBundle() != null;
	    }
	}, 30000);
    }

    /**
     * Runs a Lua chunk on the Schedule thread, as the scripts run, and returns what it returns
     * (the looper and the started activities go on meanwhile).
     */
    public Varargs lua(final String chunk) throws Exception {
	final NFLMobileApp csi = (NFLMobileApp) app;
	final Object[] result = new Object[1];
	csi.sys.schedule.queue(new Callback() {
	    public void call(Object[] args) {
		try {
		    Varargs f = csi._G.get("loadstring").invoke(LuaValue.valueOf(chunk));
		    if (f.isnil(1))
			throw new AssertionError(f.arg(2).tojstring());
		    result[0] = f.arg1().invoke();
		} catch (Throwable t) {
		    result[0] = t;
		}
	    }
	}, null, 0);
	// Queued behind what the chunk queues for now (its UI property changes run at priority 1),
	// so those have reached the main thread when it has run.
	final boolean[] after = new boolean[1];
	csi.sys.schedule.queue(new Callback() {
	    public void call(Object[] args) {
		after[0] = true;
	    }
	}, null, 6);
	runUntil(new Until() {
	    public boolean reached(Activity a) {
		return result[0] != null && after[0];
	    }
	}, 30000);
	idle();
	if (result[0] instanceof Throwable)
	    throw new AssertionError("Lua chunk failed", (Throwable) result[0]);
	return (Varargs) result[0];
    }

    /**
     * Runs the Lua chunk on the Schedule thread again and again, the app running in between,
     * until its first result is true (30 s max); returns its results.
     */
    public Varargs luaUntil(String chunk) throws Exception {
	long end = System.currentTimeMillis() + 30000;
	while (true) {
	    Varargs v = lua(chunk);
	    if (v.arg1().toboolean())
		return v;
	    if (System.currentTimeMillis() > end)
		throw new AssertionError("not reached in 30 s: " + chunk);
	    Thread.sleep(10);
	}
    }

    /** Runs the app (looper, Schedule thread, started activities) until the condition holds. */
    public void waitFor(Until until) throws Exception {
	runUntil(until, 30000);
    }

    /**
     * Has the activity manager report the app's own task as the running one (launcher activity at
     * its base, a screen of the app on top), as Android does while the app is in front;
     * Robolectric reports none, and ActionBarActivity.onPause reads the top task's package
     * (another package on top shuts the app down).
     */
    public void ownTask() {
	android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
	task.baseActivity = new android.content.ComponentName(app, DeepLinkActivity.class);
	task.topActivity = new android.content.ComponentName(app, HomeScreen.class);
	shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
		.setTasks(java.util.Collections.singletonList(task));
    }

    /** Runs the main looper, its clock (the uptime clock) keeping pace with real time. */
    public void idle() {
	long behind = clock + System.nanoTime() / 1000000 - SystemClock.uptimeMillis();
	if (behind > 0)
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
	else
	    shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
	ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
	if (ri == null)
	    throw new AssertionError("no activity for " + intent);
	Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
	if (out != null)
	    out.println("started " + cls.getSimpleName() + (intent.getDataString() != null ? " (" + intent.getDataString() + ")" : ""));
	ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
	if (prev != null && prev.get().getClass() == cls && ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
	    prev.newIntent(intent);
	    return;
	}
	if (prev != null && !prev.get().isFinishing()) {
	    prev.pause();
	    paused.add(prev);
	}
	ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
	stack.add(c);
	c.setup();
	if (prev != null) {
	    if (prev.get().isFinishing())
		finish(prev);
	    else
		prev.stop();
	}
    }

    /** Ends a finished activity; the one at the bottom of the stack is the task's root. */
    private void finish(ActivityController<? extends Activity> c) {
	if (!paused.remove(c))
	    c.pause();
	shadowOf(c.get()).setIsTaskRoot(stack.indexOf(c) == 0);
	c.stop().destroy();
	stack.remove(c);
    }

    public void printLuaLog() {
	for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LuaPrint"))
	    out.println("LuaPrint: " + item.msg);
    }

    /** Draws the activity's window into a PNG file. */
    public void snapshot(Activity activity, File file) throws Exception {
	View root = activity.getWindow().getDecorView();
	Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
	root.draw(new Canvas(bitmap));
	file.getParentFile().mkdirs();
	try (FileOutputStream fos = new FileOutputStream(file)) {
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	}
	out.println("wrote " + file);
    }
}
