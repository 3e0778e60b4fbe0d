package com.symerex.client.sys;

/**
 * One network as reported by Device.networks().
 */
public class NetworkInfo
{
    /** Names of the GSM levels; netLevel indexes them when netClass is 0. */
    public static final String[] GSM_TYPES = {"GPRS", "EDGE", "UMTS", "HSDPA", "HSUPA", "HSPA", "LTE", "HSPAP"};

    /** Names of the CDMA levels; netLevel indexes them when netClass is 1. */
    public static final String[] CDMA_TYPES = {"1xRTT", "EVDO_0", "EVDO_A", "EVDO_B", "EHRPD", "LTE"};

    /** 0 gsm, 1 cdma, 2 wifi, 3 wimax; -1 unknown. */
    public int netClass = -1;

    /** Index into GSM_TYPES or CDMA_TYPES; -1 unknown. */
    public int netLevel = -1;

    public String netName;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public String bsid;
    public String sid;
    public String nid;
    public String cellid;
    public String lac;
    public boolean isRoaming;
    public boolean active;
    public String[] apns;
}
