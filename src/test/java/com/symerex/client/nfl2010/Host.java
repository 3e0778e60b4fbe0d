package com.symerex.client.nfl2010;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
    private final PrintStream out;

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
		top.pause().stop().destroy();
		stack.remove(top);
		if (!stack.isEmpty())
		    stack.get(stack.size() - 1).restart().resume();
		continue;
	    }
	    if (current() != null && until.reached(current()))
		return current();
	    Thread.sleep(10);
	}
	throw new AssertionError("not reached in " + timeoutMs + " ms; current " + current());
    }

    public void idle() {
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
	if (prev != null && !prev.get().isFinishing())
	    prev.pause();
	ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
	stack.add(c);
	c.setup();
	if (prev != null) {
	    if (prev.get().isFinishing()) {
		prev.pause().stop().destroy();
		stack.remove(prev);
	    } else {
		prev.stop();
	    }
	}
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
