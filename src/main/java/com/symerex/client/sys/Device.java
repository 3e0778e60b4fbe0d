package com.symerex.client.sys;

/**
 * Device properties and services.
 * getProtectedData ids: mdn 0, nai 1, esn 2, meid 3, imsi 4, imei 5, pin 6, permissions 7,
 * wifi_enable 8, serial 9, android_id 12; permission ids 20 to 41. getPath ids: sd 10,
 * internal 11.
 */
public interface Device
{
    public interface PushNotification
    {
        public void onPushStatus(boolean result, int port);
    }

    public String getHardware();

    public String getFirmware();

    public String getPlatformName();

    public String getPlatformVersion();

    public String getAppName();

    public String getManufacturer();

    /** {mobile, wimax, wifi}; entries may be null. */
    public NetworkInfo[] networks(boolean activeOnly);

    /** prompted may be null; otherwise prompted[0] tells whether the user was asked. */
    public String getProtectedData(int which, int level, boolean[] prompted);

    public boolean[] getProtectedData(int[] permissionIds, boolean[] prompted, int level);

    public boolean isAirplaneModeOn();

    public boolean isSilentModeOn();

    /** -1 when unknown. */
    public int getBatteryLevel();

    /** -1 unknown, 0 not charging, 1 charging. */
    public int isBatteryCharging();

    public int getSignalStrength();

    public boolean openBrowser(String url, Net.Options options);

    public void vibrate(int millis);

    public String getPath(int drive);

    public void upgrade(boolean required, Callback callback, String url);

    public boolean registerPush(boolean enable, int port, String androidService, String rimService, String url);

    public boolean pushEnabled();

    public boolean getCapsRtspseek();

    public boolean getCapsPgdlseek();

    public boolean getCapsFmp4();

    public boolean getCapsPgdl();

    public boolean getCapsEHRPD();

    public boolean getCapsLTE();

    public boolean getCapsHttpCache();

    public boolean hasTvOut();

    public boolean tvOut();

    public boolean phoneCall();

    public String getDeviceLanguage();

    public String getDeviceMacAddr();
}
