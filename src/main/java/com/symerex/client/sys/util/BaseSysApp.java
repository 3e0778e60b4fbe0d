/*
 * Base for system apps that receive device events: init stores the Sys, installs an Event.Handler
 * that re-queues each incoming event onto sys.schedule, and then calls the subclass's start. The
 * queued callbacks later call the overridable hook methods below, which do nothing by default, so
 * a subclass overrides only the events it needs. A2DP, orientation, phone call and TV-out events
 * stop inside the handler and have no hook.
 */
package com.symerex.client.sys.util;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Event;
import com.symerex.client.sys.Sys;

public abstract class BaseSysApp
{
    /**
     * Set by init and read by every queued callback; null until init runs.
     */
    protected Sys sys;

    /**
     * Must be given a Sys whose event and schedule members are ready, because both are used before
     * start. The handler is installed before start runs, so events that arrive while start is
     * still running are already routed to the queue. Calling init again calls start again.
     */
    public void init(Sys sys)
    {
        this.sys = sys;
        // Each handler method keeps its arguments in final parameters and queues a Callback
        // instead of calling the hook directly, so the hook runs when the schedule executes that
        // callback rather than inside the delivering call. The callbacks ignore their args array,
        // and null is passed for it.
        this.sys.event.setHandler(new Event.Handler()
        {
            @Override
            public void onAppEvent(final int code, final String pkg, final int timestamp)
            {
                // The third queue argument depends on the event kind: 2 for app, backlight,
                // battery and push events, 3 for key, pointer, screen and swipe events, 6 for
                // network and SD card events.
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onAppEvent(code, pkg, timestamp);
                    }
                }, null, 2L);
            }

            @Override
            public void onAppEvent(final int type, final String ident, final int stamp, final int screen)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onAppEvent(type, ident, stamp, screen);
                    }
                }, null, 2L);
            }

            @Override
            public void onBacklightEvent(final boolean state, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onBacklightEvent(state, timestamp);
                    }
                }, null, 2L);
            }

            @Override
            public void onBatteryEvent(final int level, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onBatteryEvent(level, timestamp);
                    }
                }, null, 2L);
            }

            // A2DP events are accepted and dropped; nothing is queued.
            @Override
            public void onBluetoothA2DPEvent(final int enabled, final int timestamp)
            {
            }

            // Only type, key, action and timestamp reach the hook; duration, state and input are
            // dropped.
            @Override
            public void onKeyEvent(final int type, final int key, final int action, final int duration,
                                   final int state, final int timestamp, final String input)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onKeyEvent(type, key, action, timestamp);
                    }
                }, null, 3L);
            }

            @Override
            public void onNetworkEvent(final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onNetworkEvent(timestamp);
                    }
                }, null, 6L);
            }

            // Orientation events are dropped without queueing anything.
            @Override
            public void onOrientationEvent(final String orientation, final int timestamp)
            {
            }

            // Phone call events are dropped without queueing anything.
            @Override
            public void onPhoneCallEvent(final boolean state)
            {
            }

            // The count argument is not forwarded to onPointerEvent.
            @Override
            public void onPointerEvent(final int type, final int x, final int y, final int count, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onPointerEvent(type, x, y, timestamp);
                    }
                }, null, 3L);
            }

            // Push events carry a long timestamp, unlike the int timestamps of the other events,
            // and pass it through unchanged.
            @Override
            public void onPushReceivedEvent(final int tag, final String source, final String sound, final long timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onPushReceivedEvent(tag, source, sound, timestamp);
                    }
                }, null, 2L);
            }

            @Override
            public void onPushRegisterEvent(final int type, final String string,
                                            final int expires, final boolean flash, final boolean report,
                                            final String payload, final long timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onPushRegisterEvent(type, string, expires, flash, report, payload, timestamp);
                    }
                }, null, 2L);
            }

            @Override
            public void onSDInsertedEvent(final String path, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onSDInsertedEvent(path, timestamp);
                    }
                }, null, 6L);
            }

            @Override
            public void onSDRemovedEvent(final String path, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onSDRemovedEvent(path, timestamp);
                    }
                }, null, 6L);
            }

            // The four ints are passed in order to onScreenEvent, whose parameters have other
            // names: kgstate arrives as seq, output as screen, and screen as bids.
            @Override
            public void onScreenEvent(final int state, final int kgstate, final int output, final int screen, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onScreenEvent(state, kgstate, output, screen, timestamp);
                    }
                }, null, 3L);
            }

            @Override
            public void onSwipeGesture(final int phase, final int code, final int screen, final int timestamp)
            {
                BaseSysApp.this.sys.schedule.queue(new Callback()
                {
                    @Override
                    public void call(Object[] args)
                    {
                        BaseSysApp.this.onSwipeGesture(phase, code, screen, timestamp);
                    }
                }, null, 3L);
            }

            // TV-out events are dropped without queueing anything.
            @Override
            public void onTvOutEvent(boolean state, int timestamp)
            {
            }
        });
        // start runs last, after sys and the handler are in place.
        this.start();
    }

    /**
     * Subclass entry point, called from init once sys and the handler are set.
     */
    public abstract void start();

    /**
     * Every hook below is an empty default, so overriding one is enough to receive that event
     * kind.
     */
    public void onAppEvent(int code, String pkg, int timestamp)
    {
    }

    /**
     * Four-argument overload, reached from the handler's four-argument app event; overriding one
     * overload does not route the other.
     */
    public void onAppEvent(final int type, final String ident, final int stamp, final int screen)
    {
    }

    public void onBacklightEvent(boolean state, int timestamp)
    {
    }

    public void onBatteryEvent(int level, int timestamp)
    {
    }

    /**
     * Receives the reduced key data described in the handler; the extra fields are not available
     * here.
     */
    public void onKeyEvent(int type, int key, int action, int timestamp)
    {
    }

    public void onNetworkEvent(int timestamp)
    {
    }

    public void onPointerEvent(int type, int x, int y, int timestamp)
    {
    }

    /**
     * Arguments arrive positionally from the handler's onScreenEvent, so seq holds the keyguard
     * state value and bids the screen value.
     */
    public void onScreenEvent(int state, int seq, int screen, int bids, int timestamp)
    {
    }

    public void onSwipeGesture(int phase, int angle, int screen, int timestamp)
    {
    }

    public void onSDInsertedEvent(String path, int timestamp)
    {
    }

    public void onSDRemovedEvent(String path, int timestamp)
    {
    }

    /**
     * Parameters match the handler's onPushRegisterEvent one to one, in the same order.
     */
    public void onPushRegisterEvent(int type, String string, int expires, boolean flash,
                                    boolean report, String payload, long timestamp)
    {
    }

    public void onPushReceivedEvent(int tag, String source, String sound, long timestamp)
    {
    }
}
