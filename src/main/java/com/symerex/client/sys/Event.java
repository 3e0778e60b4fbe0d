package com.symerex.client.sys;

/**
 * Delivers platform events to the one installed Handler. Events posted while no handler is set
 * are dropped.
 */
public interface Event
{
    public interface Handler
    {
        public void onKeyEvent(int code, int sysKey, int rawKey, int modKeys, int screenId, int time, String modChars);

        public void onPointerEvent(int code, int x, int y, int screenId, int time);

        public void onAppEvent(int code, String url, int time);

        public void onAppEvent(int code, String url, int time, int pending);

        public void onPushRegisterEvent(int code, String error, int port, boolean state, boolean status, String token, long time);

        public void onPushReceivedEvent(int code, String header, String body, long time);

        public void onScreenEvent(int code, int width, int height, int screenId, int time);

        public void onSwipeGesture(int angle, int magnitude, int screenId, int time);

        public void onBatteryEvent(int level, int time);

        public void onNetworkEvent(int time);

        public void onSDInsertedEvent(String path, int time);

        public void onSDRemovedEvent(String path, int time);

        public void onTvOutEvent(boolean connected, int time);

        public void onBluetoothA2DPEvent(int state, int time);

        public void onPhoneCallEvent(boolean onCall);

        public void onBacklightEvent(boolean on, int time);

        public void onOrientationEvent(String orientation, int time);
    }

    public void setHandler(Handler handler);

    public boolean isForeground();

    public void postAppEvent(int code, String url, int time);

    public void postPushReceivedEvent(int code, String header, String body, long time);

    /** The time of the event is filled in by the implementation. */
    public void postScreenEvent(int code, int width, int height, int screenId);

    public void postNetworkEvent();
}
