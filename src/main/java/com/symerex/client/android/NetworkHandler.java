/*
 * Reports the device's network connections to the client by building
 * com.symerex.client.sys.NetworkInfo records for mobile, WiMAX and WiFi on request, and by keeping
 * a static string that names the active interface. The constructor computes that string once from
 * ConnectivityManager. After that, the inner receiver updates it on each connectivity broadcast,
 * posts a network event and passes the new value to the static playback object. networks() gathers
 * the three records through getMobileInfo, getWimaxInfo and getWifiInfo; getMobileInfo goes
 * through getMobileState and addCellInfo for operator codes, cell identifiers, network level and
 * APNs. Much of the telephony data is read by reflection, so members absent on a platform are
 * skipped instead of failing.
 */
package com.symerex.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.client.sys.Event;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.util.AndroidUtil;

import java.lang.reflect.Method;

/**
 * NetworkHandler  - detects the network types for android platform
 */
public class NetworkHandler {

  public static final String TAG = "MobiNetworkHandler";

  private final Event evt;
  private final NetworkListener listener;
  private final Context ctx;

  /**
   * Order matters here because getMobileState stores the index of the matching entry as netLevel,
   * so a GSM HSPA connection gives 5. Each name is looked up as the TelephonyManager field
   * NETWORK_TYPE_ followed by the name.
   */
  protected static final String GSM_NETWORK_TYPES[] = {
        "GPRS",
        "EDGE",
        "UMTS",
        "HSDPA",
        "HSUPA",
        "HSPA",
        "LTE",
        "HSPAP"
  };

  /**
   * Same lookup as the GSM list, used for CDMA phones; an LTE connection on a CDMA phone gives
   * netLevel 5.
   */
  protected static final String CDMA_NETWORK_TYPES[] = {
      "1xRTT",
      "EVDO_0",
      "EVDO_A",
      "EVDO_B",
      "EHRPD",
      "LTE",
  };

  public static final int TYPE_HSPAP = 15;
  /**
   * Connectivity type queried for WiMAX, and accepted by the receiver alongside mobile and WiFi.
   */
  public static final int TYPE_WIMAX = 6;

  /**
   * Static, so it is shared by every instance and by the receiver; it holds "unknown", "WIFI",
   * "WIMAX" or a mobile name from mapNetworkType.
   */
  private static String activeInterface;

  /**
   * Told of each interface change by the receiver; while it is null nobody is notified.
   */
  private static AndroidMediaPlayerManager.AndroidPlayback playback;


  public NetworkHandler(Context ctx, Event evt) {
    this.ctx = ctx;
    this.evt = evt;
    // The receiver is only created here; it gets broadcasts once its register method is called.
    listener = new NetworkListener();

    // Seeds activeInterface so that getActiveInterface has a value before any broadcast arrives.
    initActiveInterface(ctx);
  }

  public  static void setPlayback(AndroidMediaPlayerManager.AndroidPlayback p) {
    // Locks on the previous playback object, if there is one, while swapping in the new one;
    // passing null stops notifications.
    if (playback != null) {
      synchronized (playback) {
        playback = p;
      }
    } else {
      playback = p;
    }
  }

  public static String getActiveInterface() {
      return activeInterface;
  }

  private static void initActiveInterface(Context ctx) {
    ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Stays "unknown" when none of the checked networks is connected.
    activeInterface = "unknown";

    // Checked in the order WiFi, WiMAX, mobile, and the first connected one wins, so with WiFi and
    // mobile both up the result is "WIFI".
    NetworkInfo net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if ((net != null) && net.isConnected()) {
      activeInterface = "WIFI";
    } else {
      net = connMgr.getNetworkInfo(TYPE_WIMAX);
      if ((net != null) && net.isConnected()) {
        activeInterface = "WIMAX";
      } else {
        net = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if ((net != null) && net.isConnected()) {
          // The mobile name depends on the subtype; for example, subtype 9 gives GSM_TYPES[5].
          activeInterface = mapNetworkType(net.getTypeName(), net.getSubtype());
        }
      }
    }
  }

  private com.symerex.client.sys.NetworkInfo getMobileState(TelephonyManager telmgr, int netClass, String [] net_types) throws SecurityException {

    com.symerex.client.sys.NetworkInfo mobileInfo = new com.symerex.client.sys.NetworkInfo();

    mobileInfo.netClass = netClass;

    String operator = telmgr.getNetworkOperator();
    // The operator string is the country code followed by the network code, so "310260" gives
    // country "310" and network "260". A string of three characters or fewer leaves both unset.
    if (operator != null && operator.length() > 3) {
      mobileInfo.mobileCountryCode = operator.substring(0, 3);
      mobileInfo.mobileNetworkCode = operator.substring(3);
    }

    // Cached in the instance: after the first lookup a missing property is stored as "", so the
    // env file is read at most once per NetworkHandler for each key.
    if (env_mcc == null) {
      env_mcc = AndroidUtil.getEnvFileProperty("ri1");
      if (env_mcc == null) {
        env_mcc = "";
      }
    }

    if (env_mnc == null) {
      env_mnc = AndroidUtil.getEnvFileProperty("ri2");
      if (env_mnc == null) {
        env_mnc = "";
      }
    }

    // A non-empty env value overrides the code taken from the operator string.
    if (env_mcc != null && env_mcc.length() > 0) {
      mobileInfo.mobileCountryCode = env_mcc;
    }

    if (env_mnc != null && env_mnc.length() > 0) {
      mobileInfo.mobileNetworkCode = env_mnc;
    }

    CellLocation cell = telmgr.getCellLocation();
    addCellInfo(cell, mobileInfo);

    String name = telmgr.getNetworkOperatorName();
    if (name != null) {
      mobileInfo.netName = name;
    }

    // netLevel becomes the index in net_types whose NETWORK_TYPE_ constant equals the current
    // network type. Names with no such field on this platform are skipped, and if nothing matches,
    // netLevel keeps its default.
    Integer networkType = new Integer(telmgr.getNetworkType());
    Integer netInfo;
    Class<TelephonyManager> telephonyMgrClass = TelephonyManager.class;
    for (int i = 0; i < net_types.length; i++) {
      try {
        netInfo = (Integer) (telephonyMgrClass.getField("NETWORK_TYPE_"+net_types[i]).get(null));
        if(networkType.equals(netInfo)){
          mobileInfo.netLevel = i;
          break;
        }
      } catch (NoSuchFieldException nse) {
      } catch (IllegalArgumentException iae) {
      } catch (IllegalAccessException e) {
      }
    }

    // APNs are read only on the GSM path, which passes netClass 0.
    if (netClass == 0) {
      enumerateApns(mobileInfo);
    }

    return mobileInfo;
  }


  private void enumerateApns(com.symerex.client.sys.NetworkInfo gsm) {
    // Queries the carriers provider for the apn column only; each row becomes one entry of
    // gsm.apns, in cursor order.
    Cursor carriers = ctx.getContentResolver().query(
        Uri.parse(CARRIERS_URI),
          new String[] { "apn" },
        null, null, null);

    // With no rows, or no carriers provider (a null cursor), apns is left as it was.
    try {
      if (carriers != null && carriers.moveToFirst()) {
        int cnt = carriers.getCount();
        gsm.apns = new String[cnt];

        int ci = carriers.getColumnIndex("apn");

        // moveToNext runs in the loop update, so after moveToFirst places the cursor on row 0, row
        // i is read into index i.
        for (int i = 0;i < cnt; i++, carriers.moveToNext()) {
          gsm.apns[i] = carriers.getString(ci);
        }
      }
    } finally {
      if (carriers != null) {
        carriers.close();
      }
    }
  }

  private static final String CARRIERS_URI = "content://telephony/carriers";

  private String env_mcc = null;
  private String env_mnc = null;

  public void addCellInfo(CellLocation cell, com.symerex.client.sys.NetworkInfo mobileInfo) {
    if (cell != null) {
      // Matches the runtime class name instead of using instanceof, and calls every getter by
      // reflection. Each field is filled only when its getter exists and returns an Integer; any
      // failure just leaves that field unset.
      String cellClassName = cell.getClass().getName();

      if ("android.telephony.cdma.CdmaCellLocation".equals(cellClassName)) {
        try {
          Method getBaseStationId = Class.forName(
              "android.telephony.cdma.CdmaCellLocation").getMethod("getBaseStationId",
                  (Class[]) null);
          Object result = getBaseStationId.invoke(cell);
          if (result instanceof Integer) {
            mobileInfo.bsid = ((Integer) (result)).toString();
          }
        } catch (Exception e) {
        }

        try {
          Method getSystemId =
              Class.forName("android.telephony.cdma.CdmaCellLocation").getMethod(
                  "getSystemId", (Class[]) null);
          Object result = getSystemId.invoke(cell);
          if (result instanceof Integer) {
            mobileInfo.sid = ((Integer) (result)).toString();
          }
        } catch (Exception e) {
        }

        try {
          Method getNetworkId =
              Class.forName("android.telephony.cdma.CdmaCellLocation").getMethod(
                  "getNetworkId", (Class[]) null);
          Object result = getNetworkId.invoke(cell);
          if (result instanceof Integer) {
            mobileInfo.nid = ((Integer) (result)).toString();
          }
        } catch (Exception e) {
        }
      } else if ("android.telephony.gsm.GsmCellLocation".equals(cellClassName)) {
        try {
          Method getCid =
              Class.forName("android.telephony.gsm.GsmCellLocation").getMethod(
                  "getCid", (Class[]) null);
          Object result = getCid.invoke(cell);
          if (result instanceof Integer) {
            mobileInfo.cellid = ((Integer) (result)).toString();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          Method getLac =
              Class.forName("android.telephony.gsm.GsmCellLocation").getMethod(
                  "getLac", (Class[]) null);
          Object result = getLac.invoke(cell);
          if (result instanceof Integer) {
            mobileInfo.lac = ((Integer) (result)).toString();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        //Try getting CDMA stuff if we are using CDMA phone
        if (mobileInfo.netClass == 1) {
          //Try getting Cell info from system properties
          try {
            // These overwrite any values set earlier; if one read throws, the ones before it stay
            // set and the rest are skipped.
            mobileInfo.bsid = AndroidUtil.getSystemProperty("ril.cdma.bid");
            mobileInfo.nid = AndroidUtil.getSystemProperty("ril.cdma.nid");
            mobileInfo.sid = AndroidUtil.getSystemProperty("ril.cdma.sid");
          } catch (Exception e) {
          }
        }
      }
    }
  }

  protected com.symerex.client.sys.NetworkInfo getWifiInfo(ConnectivityManager connMgr, boolean activeOnly) {

    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    com.symerex.client.sys.NetworkInfo wifiInfo = new com.symerex.client.sys.NetworkInfo();

    wifiInfo.active = (wifi != null) && wifi.isConnected();
    // With activeOnly false, netClass and SSID are filled even when WiFi is not connected. With
    // activeOnly true and no connection, or with no WiFi on the device, only active=false is set.
    if ((wifi != null) && (!activeOnly || wifiInfo.active)) {
      wifiInfo.netClass = 2;
      WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

      WifiInfo wfInfo = wifiMgr.getConnectionInfo();

      wifiInfo.netName = wfInfo.getSSID();
    }
    return wifiInfo;
  }

  protected com.symerex.client.sys.NetworkInfo getMobileInfo(ConnectivityManager connMgr) {

    com.symerex.client.sys.NetworkInfo mobileInfo = null;
    NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    TelephonyManager telmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

    Method m;
    Integer pType;
    Class<TelephonyManager> telephonyMgrClass = TelephonyManager.class;

    // A phone type of none triggers a reflective call to getCurrentPhoneType. If that call fails,
    // the type stays none and the method returns a NetworkInfo with only the mobile state filled.
    int phoneType = telmgr.getPhoneType();
    if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
      try {
        m = telephonyMgrClass.getMethod("getCurrentPhoneType");
        pType = (Integer)m.invoke(telmgr);
        phoneType = pType.intValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // GSM passes netClass 0 and CDMA passes netClass 1; these values also decide APN enumeration
    // and the system-property fallback in addCellInfo.
    if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
      mobileInfo = getMobileState(telmgr, 0, GSM_NETWORK_TYPES);
    } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
      mobileInfo = getMobileState(telmgr, 1, CDMA_NETWORK_TYPES);
    } else {
      mobileInfo = new com.symerex.client.sys.NetworkInfo();
    }

    if (mobile != null) {
      NetworkInfo.State state = mobile.getState();
      // SUSPENDED counts as active, as well as CONNECTED. With no mobile network info, active and
      // isRoaming keep their defaults.
      mobileInfo.active =
          ((state == NetworkInfo.State.CONNECTED) || (state == NetworkInfo.State.SUSPENDED));

      mobileInfo.isRoaming = mobile.isRoaming();
    }
    return mobileInfo;
  }

  protected com.symerex.client.sys.NetworkInfo getWimaxInfo(ConnectivityManager connMgr) {

    NetworkInfo wimax = connMgr.getNetworkInfo(TYPE_WIMAX);
    com.symerex.client.sys.NetworkInfo wimaxInfo = null;

    TelephonyManager telmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

    // Returns null unless a WiMAX network exists and its type name is "wimax"; the name reported
    // is the telephony operator name.
    if (wimax != null && wimax.getTypeName().equalsIgnoreCase("wimax")) {

      wimaxInfo = new com.symerex.client.sys.NetworkInfo();
      
      wimaxInfo.netClass = 3;

      String name = telmgr.getNetworkOperatorName();
      if (name != null) {
        wimaxInfo.netName = name;
      }

      wimaxInfo.active = wimax.isConnected();
    }

    return wimaxInfo;
  }

  public com.symerex.client.sys.NetworkInfo [] networks(boolean activeOnly) {

    ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Always three entries, in the order mobile, WiMAX, WiFi. The WiMAX slot may be null, and
    // activeOnly affects only the WiFi entry.
    com.symerex.client.sys.NetworkInfo [] nets = {
      getMobileInfo(connMgr),
      getWimaxInfo(connMgr),
      getWifiInfo(connMgr, activeOnly)
    };

    return nets;
  }

  protected class NetworkListener extends AndroidReceiver {

    public void onReceive(Context ctx, Intent i) {
      String a = i.getAction();

      // Other actions, such as the phone-state action added in register, reach this method but are
      // not handled.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(a)) {
        Bundle b = i.getExtras();
        NetworkInfo n = b.getParcelable("networkInfo");

        NetworkInfo.State s = n.getState();

        String name = n.getTypeName();
        int type = n.getType();
        Log.i(TAG, "NetworkListener" +
            " getTypeName= " + name +
            ":" + s +
            ":" + type +
            ":" + n.isAvailable());

        if ((type == ConnectivityManager.TYPE_MOBILE) ||
            (type == ConnectivityManager.TYPE_WIFI) ||
            (type == TYPE_WIMAX)) {

          // Set from the network named in the broadcast when it is connected; otherwise recomputed
          // from the current connections.
          if (s == NetworkInfo.State.CONNECTED) {
            // activeInterface is updated before the event is posted and before playback is
            // notified, so both see the new value.
            activeInterface = mapNetworkType(name, n.getSubtype());
          } else {
            initActiveInterface(ctx);
          }

          // The event is posted only for the CONNECTED and DISCONNECTED states, not for
          // transitional states such as CONNECTING.
          if ((n != null) &&
              ((s == NetworkInfo.State.CONNECTED) || (s == NetworkInfo.State.DISCONNECTED)) &&
              ("mobile".equalsIgnoreCase(name) ||
                  "wifi".equalsIgnoreCase(name) ||
                  "wimax".equalsIgnoreCase(name))) {
            evt.postNetworkEvent();
          }

          // Playback is told only when the network in the broadcast is available, and it receives
          // the already updated activeInterface.
          if ((playback != null)) {
            if (n.isAvailable()) {
              playback.onNetworkInterfaceChanged(activeInterface);
            }
          }
        } else {
          Log.i(TAG, "### ignores the network type change: " + type);
        }
      }
    }

    /**
     * registerReceiver returns the current sticky connectivity intent, or null if there is none,
     * which the caller can use as the starting state.
     */
    public Intent register(Context ctx) {
      IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      netFilter.addAction("android.intent.action.PHONE_STATE");
      return ctx.registerReceiver(this, netFilter);
    }
  };

  public static String mapNetworkType(String name, int subType) {
    // Unlisted mobile subtypes, and any name other than mobile, wifi or wimax, give "unknown".
    String activeIntf = "unknown";

    if ("mobile".equalsIgnoreCase(name)) {
      switch(subType) {
        case 1:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[0];
          break;
        case 2:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[1];
          break;
        case 3:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[2];
          break;
        case 10:
          // Subtypes 10, 9 and 8 all map to GSM_TYPES[5], and subtypes 4 and 7 both map to
          // CDMA_TYPES[0].
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[5];
          break;
        case 9:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[5];
          break;
        case 8:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[5];
          break;
        case 5:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[1];
          break;
        case 6:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[2];
          break;
        case 4:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[0];
          break;
        case 7:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[0];
          break;
        case 12:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[3];
          break;
        case 14:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[4];
          break;
        case 13:
          activeIntf = com.symerex.client.sys.NetworkInfo.CDMA_TYPES[5];
          break;
        case TYPE_HSPAP:
          activeIntf = com.symerex.client.sys.NetworkInfo.GSM_TYPES[7];
          break;
      }

    } else if ("wifi".equalsIgnoreCase(name)) {
      activeIntf = "WIFI";

    } else if ("wimax".equalsIgnoreCase(name)) {
      activeIntf = "WIMAX";
    }

    return activeIntf;
  }
}
