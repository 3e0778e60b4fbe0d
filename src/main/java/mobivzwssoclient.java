/*
 * Supplies a carrier single sign-on token to the scripting layer by reading it from a content
 * provider, and registers itself with the dynamic library registry when constructed. onRegister
 * must run first, since it stores the shared static context that getToken, invalidateToken and
 * ObserverTask all read. getToken checks device features and the provider's owning package, then
 * queries the token. When no token exists yet, it can return an ObserverTask that waits for the
 * provider's data to change. That task runs its callback at most once and unregisters itself,
 * whether it is fired by a change or cancelled.
 */
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.symerex.client.luaj.DynamicLib;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.Sys;
import com.symerex.lib.vzwssoclient.MobiVzwSSOClient;
import com.symerex.lib.vzwssoclient.MobiVzwSSOClientBinding;
import com.symerex.lib.vzwssoclient.VzwSsoTokenException;

public class mobivzwssoclient extends MobiVzwSSOClientBinding implements DynamicLib, MobiVzwSSOClient {
    /**
     * The context passed in at registration.
     */
    private static Context ctx;

    public mobivzwssoclient() {
        DynamicLibRegistry dlr = DynamicLibRegistry.getInstance();
        if(dlr != null) {
            dlr.register(this);
        }
    }

    @Override
    protected MobiVzwSSOClient getImplementation() {
        return this;
    }

    @Override
    public Object[] getToken(Runnable observer) throws VzwSsoTokenException {
        // Slot 0 holds the token and slot 1 the ObserverTask; every early return hands back both
        // slots null, meaning no token is available.
        final Object[] result = new Object[] {
                (String)null,           // the token
                (Object)null };         // task returned if observer is not null
        PackageManager pm;
        // A null context, or any other kind, fails both instanceof tests and yields the empty
        // result rather than an exception.
        if(ctx instanceof Activity) {
            pm = ((Activity)ctx).getApplication().getPackageManager();
        } else if(ctx instanceof Application) {
            pm = ((Application)ctx).getPackageManager();
        } else {
            return result;
        }

        // first check to see whether Verizon single sign-on is enabled on this
        // system.
        boolean zwp = (pm.hasSystemFeature("com.verizon.hardware.telephony.lte") ||
                pm.hasSystemFeature("com.verizon.hardware.telephony.ehrpd") ||
                pm.hasSystemFeature("com.vzw.telephony.lte") ||
                pm.hasSystemFeature("com.vzw.telephony.ehrpd") ||
                pm.hasSystemFeature("com.vzw.hardware.ehrpd") ||
                pm.hasSystemFeature("com.verizon.hardware.ehrpd"));

        // Not a "Verizon" device, bail out fast.
        if(!zwp) {
            return result;
        }

        // next check whether the version of the VSP SSO client needed with this
        // SDK is installed.
        ProviderInfo info = pm.resolveContentProvider("com.verizon.loginclient", 0);
        String packageName = info == null ? null : info.packageName;
        // The provider must be owned by one of the two expected packages; a missing provider or
        // any other owner ends the lookup.
        if(packageName == null ||
           !(packageName.equals("com.motricity.verizon.ssodownloadable") ||
             packageName.equals("com.motricity.verizon.ssoengine"))) {
            // it is not.
            return result;
        }
        // OK, at this point, we think a token may be available

        // Query the silent token provider first and fall back to the regular one.
        ContentResolver resolver = ctx.getContentResolver();
        Uri token = Uri.parse("content://com.verizon.loginclient/token/silent");
        // A null cursor means the silent URI could not be queried, so the plain token URI is tried
        // next; token is reassigned so that a later observer watches whichever URI answered.
        Cursor cursor = resolver.query(token, null, null, null, null);
        if(cursor == null) {
            token = Uri.parse("content://com.verizon.loginclient/token");
            cursor = resolver.query(token, null, null, null, null);
            if(cursor == null) {
                return result;
            }
        }
        try {
            int idx = cursor.getColumnIndex("token");
            if (idx < 0) {
                // Error code 2 means the cursor has no token column; code 3 below means no token
                // is present and no observer was given.
                throw new VzwSsoTokenException(2);
            }
            String r = null;
            // Only the first row is read; an empty cursor leaves r null and is treated like a
            // missing token.
            if (cursor.moveToFirst() == true) {
                r = cursor.getString(idx);
            }
            if (r == null) {
                if (observer == null) {
                    throw new VzwSsoTokenException(3);
                }
                // Example: an empty first row with a non-null observer gives {null, task}; the
                // task watches the same URI with descendants included, and the caller can cancel
                // it through slot 1.
                ObserverTask task = new ObserverTask(observer);
                resolver.registerContentObserver(token,
                        true, task);
                result[1] = task;
            }
            result[0] = r;
        } finally {
            // Runs on every path, including both thrown exceptions.
            cursor.close();
        }

        return result;
    }

    @Override
    public void invalidateToken() {
        // Needs onRegister to have set ctx; deletion targets the plain token URI, not the silent
        // one.
        ContentResolver resolver = ctx.getContentResolver();
        Uri deleteUri = Uri.parse("content://com.verizon.loginclient/token");
        resolver.delete(deleteUri, null, null);
    }

    @Override
    public void onRegister(Object ctx, Sys sys) {
        mobivzwssoclient.sys = sys;
        // The cast assumes the registry passes an Android Context.
        mobivzwssoclient.ctx = (Context)ctx;
    }

    public class ObserverTask extends ContentObserver implements Schedule.Task {
        final Runnable callback;
        /**
         * Guarded by this; it is set once by whichever of cancel or onChange runs first.
         */
        boolean finished;

        public ObserverTask(Runnable callback) {
            // A handler on the main looper makes onChange arrive on the main thread.
            super(new Handler(ctx.getMainLooper()));
            this.callback = callback;
            this.finished = false;
        }

        /* (non-Javadoc)
         * @see com.symerex.client.sys.Schedule.Task#cancel()
         */
        @Override
        public boolean cancel() {
            boolean ret;
            ContentResolver resolver = ctx.getContentResolver();
            synchronized(this) {
                // Test-and-set under the lock lets only the first caller see true and unregister,
                // so cancel after a change, or a second cancel, returns false.
                ret = !finished;
                finished = true;
            }
            if(ret) {
                resolver.unregisterContentObserver(this);
            }
            return ret;
        }

        /* (non-Javadoc)
         * @see com.symerex.client.sys.Schedule.Task#isFinished()
         */
        @Override
        public synchronized boolean isFinished() {
            return this.finished;
        }

        /* (non-Javadoc)
         * @see android.database.ContentObserver#onChange(boolean)
         */
        @Override
        public void onChange(boolean selfChange) {
            ContentResolver resolver = ctx.getContentResolver();
            synchronized(this) {
                if(finished) {
                    return;
                }
                finished = true;
            }
            try {
                callback.run();
            } catch(Throwable t) {
                // unregister, then log the callback's failure (or the unregister failure)
                try {
                    resolver.unregisterContentObserver(this);
                    // Rethrowing inside this try sends the callback's own failure to the catch
                    // below, so one log entry records either that failure or, if unregistering
                    // threw first, the unregister failure.
                    throw t;
                } catch(Throwable th) {
                    sys.log.log("mobivzwssoclient.onChange", th);
                    return;
                }
            }
            try {
                resolver.unregisterContentObserver(this);
            } catch(Throwable th) {
                sys.log.log("mobivzwssoclient.onChange", th);
            }
        }
    }
}
