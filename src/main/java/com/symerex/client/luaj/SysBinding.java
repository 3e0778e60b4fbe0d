/*
 * Binds the host Sys services into a LuaJ global environment and carries out each script call into
 * them. install builds the globals device, event, schedule, paint, aio, cache, media and util, and
 * fills them with constants and with SysBinding instances that each hold one opcode; invoke
 * switches on that opcode, checks the Lua arguments and calls the matching Sys subsystem. Returned
 * Java handles become userdata whose metatable __index is the matching global table, so
 * handle:method() reaches the same bindings. Platform notifications come back through the nested
 * callback classes, which queue Lua calls on sys.schedule. install must run first, since
 * constructors copy the static globals field.
 */
package com.symerex.client.luaj;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Cache;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Device;
import com.symerex.client.sys.Event;
import com.symerex.client.sys.Gps;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Media.Playback;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Net.Options;
import com.symerex.client.sys.Net.Socket;
import com.symerex.client.sys.NetworkInfo;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.Paint.Buffer;
import com.symerex.client.sys.Paint.PaintOp;
import com.symerex.client.sys.Paint.Param;
import com.symerex.client.sys.Paint.SysFont;
import com.symerex.client.sys.Paint.Value;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.Screen;
import com.symerex.client.sys.Sys;
import com.symerex.client.sys.paint.ImgPaintOp;
import com.symerex.client.sys.paint.MetadataValue;
import com.symerex.client.sys.paint.XYValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import org.luaj.vm2.Lua;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Each instance is one Lua-callable function: install chooses its opcode, invoke runs the branch
 * for it, and name is what toString returns and what argument errors quote, e.g. "bad argument ...
 * to delay".
 */
public class SysBinding extends VarArgFunction {

    // context sensitive constants
    private static final int SCREEN__INDEX = 1;
    /**
     * These ids pick the branch in ScreenBinding.invoke, not in SysBinding.invoke, so they may
     * reuse numbers that the opcodes below also use.
     */
    private static final int SCREEN_SETROOT = 2;
    private static final int SCREEN_CONFIG = 3;
    
    // opcodes
    private static final int INIT = 0;
    /**
     * Opcodes are the case labels in invoke, so each must stay distinct from the others; INIT has
     * no case there and reaches the default branch, which returns no values.
     */
    private static final int RESOURCE = 1;
    private static final int MAINLOOP = 2;
    private static final int SET_HANDLER = 3;
    private static final int POST = 4;
    private static final int QUEUE = 5;
    private static final int DELAY = 6;
    private static final int REPEAT = 7;
    private static final int CANCEL = 8;
    private static final int APPTIME = 9;
    private static final int SET_ROOT = 10;
    private static final int FILL = 11;
    private static final int IMAGE = 12;
    private static final int TRANS = 13;
    private static final int CLIP = 14;
    private static final int GLYPH = 15;
    private static final int LIST = 16;
    private static final int VIDEO = 17;
    private static final int VAR = 18;
    private static final int GETVARS = 19;
    private static final int SETVARS = 20;
    private static final int BUFFER = 21;
    private static final int RENDER = 22;
    private static final int TOIMAGE = 23;
    private static final int FONT = 24;
    private static final int PAINT_TEXT = 25;
    private static final int FONT_TEXT = 26;
    private static final int FONT_MEASURE = 27;
    private static final int COUNTER = 28;
    private static final int IS_FOREGROUND = 29;
    private static final int AIO_TCP = 30;
    private static final int AIO_UDP = 31;
    private static final int AIO_WRITE = 32;
    private static final int AIO_CLOSE = 33;
    private static final int AIO_HTTP = 34;
    private static final int AIO_SMS = 35;
    private static final int AIO_DIR = 36;
    private static final int AIO_FREAD = 37;
    private static final int AIO_SHUTDOWN = 38;
    private static final int CACHE_KEYS = 40;
    private static final int CACHE_PUT = 41;
    private static final int CACHE_GET = 42;
    private static final int CACHE_CLEAR = 43;
    private static final int MEDIA_PLAYER = 50;
    private static final int MEDIA_STOP = 51;
    private static final int MEDIA_CLOSE = 52;
    private static final int MEDIA_START = 53;
    private static final int MEDIA_GET_TIME = 54;
    private static final int MEDIA_SET_TIME = 55;
    private static final int MEDIA_GET_VOL = 56;
    private static final int MEDIA_SET_VOL = 57;
    private static final int MEDIA_GET_DUR = 58;
    private static final int MEDIA_PLAY = 59;
    
    private static final int UTIL_BASE64DECODE = 60;
    private static final int UTIL_CRC32 = 61;
    private static final int UTIL_LOG = 62;
    private static final int UTIL_SYSLOG = 63;
    private static final int UTIL_PACKBITS = 64;
    private static final int UTIL_UNPACKBITS = 65;
    private static final int UTIL_MD5 = 66;
    private static final int UTIL_BASE64ENCODE = 67;
    private static final int UTIL_BASE32DECODE = 68;
    private static final int UTIL_BASE32ENCODE = 69;
    
    private static final int DEVICE_NETWORK = 91;
    private static final int DEVICE_PROMPTUSER = 92;
    private static final int DEVICE_SHOWKEYBOARD = 93;
    private static final int DEVICE_GETMODE = 94;
    private static final int DEVICE_BATTERY = 95;
    private static final int DEVICE_SIGNAL_LEVEL = 96;
    private static final int DEVICE_AVAILMEM = 97;
    private static final int DEVICE_TOTALMEM = 98;
    private static final int DEVICE_BROWSER = 99;
    private static final int DEVICE_CREDENTIALS = 100;
    private static final int DEVICE_VIBRATE = 101;
    private static final int DEVICE_SETMENUS = 102;
    private static final int DEVICE_PATHS = 103;
    private static final int DEVICE_GPS = 104;
    private static final int DEVICE_UPGRADE = 105;
    private static final int DEVICE_PUSH_REGISTER = 106;
    private static final int DEVICE_CAPS = 107;
    private static final int DEVICE_TVOUT = 108;
    private static final int DEVICE_UNIMPLEMENTED = 109;
    private static final int AIO_FILE = 110;
    private static final int AIO_READ = 111;
    private static final int AIO_SEEK = 112;
    private static final int AIO_SIZE = 113;
    private static final int AIO_REMOVE = 114;
    private static final int AIO_MKDIR = 115;
    private static final int AIO_RMDIR = 116;
    private static final int AIO_AVAILFS = 117;
    private static final int CACHE_AVAILFS = 45;
    private static final int CACHE_STATUS = 44;
    private static final int CACHE_FILESIZE = 46;
    private static final int GPS = 120;
    private static final int DECODE = 121;
    private static final int SIZE = 122;
    private static final int TILE = 123;
    private static final int NINEPATCH = 124;
    private static final int MEDIA_PAUSE = 125;
    private static final int MEDIA_RESUME = 126;
    private static final int MEDIA_PLAYLIST = 127;
    private static final int MEDIA_QUEUELIST = 128;
    private static final int DEVICE_PHONECALL = 129;
    private static final int DEVICE_LOCALIZE = 130;
    private static final int DEVICE_PUSH_ENABLED = 131;
    private static final int DEVICE_MACADDR = 132;
    private static final int CALENDAR = 140;
    
    /**
     * Matched against the first argument of device.getmode; install exports the same numbers as
     * device.MODE_AIRPLANE and device.MODE_SILENT, so scripts can pass those fields rather than
     * literals.
     */
    private static final int MODE_AIRPLANE = 2;
    private static final int MODE_SILENT = 3;
    
    /**
     * Keys of the tables returned by device.localize (lang) and device.caps (the rest); each caps
     * key holds the value of the matching Device getter.
     */
    private static final String DEVICE_LOCALE_LANGUAGE = "lang";
    private static final String DEVICE_CAPS_KEY_RTSPSEEK = "rtspseek";
    private static final String DEVICE_CAPS_KEY_PGDLSEEK = "pgdlseek";
    private static final String DEVICE_CAPS_KEY_FMP4 = "fmp4";
    private static final String DEVICE_CAPS_KEY_PGDL = "pgdl";
    private static final String DEVICE_CAPS_KEY_EHRPD = "ehrpd";
    private static final String DEVICE_CAPS_KEY_LTE = "lte";
    private static final String DEVICE_CAPS_KEY_HTTPCACHE = "http_cache";

    // constants
    private static final int MAX_PARAMS = 12;
    /**
     * Keys built once and reused for the event, location, option and sequence tables below rather
     * than rebuilt on each use. MAX_PARAMS above caps how many paint variables one paint op may
     * take; setPaintParamArg throws when a thirteenth is added.
     */
    private static final LuaString CODE = valueOf("code");
    private static final LuaString X = valueOf("x");
    private static final LuaString Y = valueOf("y");
    private static final LuaString KEY = valueOf("key");
    private static final LuaString RAWKEY = valueOf("rawkey");
    private static final LuaString ALT = valueOf("alt");
    private static final LuaString SHIFT = valueOf("shift");
    private static final LuaString CTRL = valueOf("ctrl");
    private static final LuaString SCREENID = valueOf("screenid");
    private static final LuaString ANGLE = valueOf("angle");
    private static final LuaString MAGNITUDE = valueOf("magnitude");
    private static final LuaString T = valueOf("t");
    private static final LuaString ALTCHARS = valueOf("altchars");
    private static final LuaString LEVEL = valueOf("level");
    private static final LuaString DEVPATH = valueOf("devpath");
    private static final LuaString LAT = valueOf("lat");
    private static final LuaString LONG = valueOf("long");
    private static final LuaString ACCURACY = valueOf("accuracy");
    private static final LuaString ON = valueOf("on");
    private static final LuaString CONNECTED = valueOf("connected");
    private static final LuaString ORIENTATION = valueOf("orientation");
    private static final LuaString ONPHONECALL = valueOf("onphonecall");
    private static final LuaString ERROR = valueOf("error");
    private static final LuaString PORT = valueOf("port");
    private static final LuaString STATE = valueOf("state");
    private static final LuaString STATUS = valueOf("status");
    private static final LuaString TOKEN = valueOf("token");
    private static final LuaString HEADER = valueOf("header");
    private static final LuaString BODY = valueOf("body");
    private static final LuaString PENDING = valueOf("pending");
    private static final LuaString TYPE = valueOf("type");
    private static final LuaString A2DP = valueOf("A2DP");
    private static final LuaString I = valueOf("i");
    private static final LuaString I0 = valueOf("i0");
    private static final LuaString I1 = valueOf("i1");
    private static final LuaString N = valueOf("n");
    private static final LuaString _PACKAGE = valueOf("_PACKAGE");
    private static final LuaString FLAGS = valueOf("FLAGS");
    private static final LuaString LOOP = valueOf("loop");
    private static final LuaString CVEL = valueOf("cvel");
    private static final LuaString TEXT = valueOf("text");
    private static final LuaString APN = valueOf("apn");
    private static final LuaString APN_USERNAME = valueOf("apn_username");
    private static final LuaString APN_PASSWORD = valueOf("apn_password");
    private static final LuaString USE_PROXY = valueOf("proxy");
    private static final LuaString PROXY_HOST = valueOf("proxy_host");
    private static final LuaString PROXY_PORT = valueOf("proxy_port");
    private static final LuaString NET_INTERFACE = valueOf("netinterface");
    private static final LuaString TV_OUT = valueOf("tvout");
    private static final LuaString BUFFER_OPTION = valueOf("buffer");
    private static final LuaString LICENSE = valueOf("license");
    private static final LuaString POLICY = valueOf("policy");
    private static final LuaString POLICY2 = valueOf("policy_v2");
    private static final LuaString SERVERTIME = valueOf("servertime");

    /**
     * Maps raw key codes to the key value scripts see; onKeyEvent consults it before building a
     * key event, and install publishes this same table as device.keymap, so a script that edits
     * device.keymap changes the mapping used for later key events.
     */
    private static final LuaTable KEYMAP = new LuaTable();

    /**
     * A later call for the same rawkey replaces the earlier mapping; the value is stored as a Lua
     * number so onKeyEvent can read it back with toint.
     */
    public static void addKeyMapEntry(int rawkey, int key) {
        KEYMAP.set(rawkey, valueOf(key));
    }

    /**
     * Published as device.sysapi, while PLATFORM_VERSION becomes device.player; either can be
     * replaced by an environment value through setOverridableProperty.
     */
    public static final String SYSAPI_LEVEL = "3.5";
    public static final String PLATFORM_VERSION = "3.5.36";

    /**
     * 2 * 60 * 1000 = 120000; aio.tcp and aio.http pass it to Net when their timeout argument is
     * nil.
     */
    public static final int DEFAULT_NET_TIMEOUT = 2 * 60 * 1000;
    /**
     * XORed with the script's init value in the crc32 branch, so the default init of 0 reaches
     * sys.util.crc32 as -1, all 32 bits set.
     */
    public static final int CRC32_INIT = -1;

    /**
     * Set once per binding; sys is the service bundle every branch of invoke calls into.
     */
    private final String name;
    private final int opcode;
    private final Sys sys;

    /**
     * Set by install before any binding is constructed; each constructor copies it into env,
     * util.log looks up print there, and onPushReceivedEvent uses it to find loadstring.
     */
    public static LuaValue globals;
    /**
     * Class objects resolved by classForName the first time a to* checker needs them, then reused
     * for later userdata type checks.
     */
    static Class playbackClass;
    static Class socketClass;
    static Class bufferClass;
    static Class paintOpClass;
    static Class paramClass;
    static Class sysFontClass;
    static Class taskClass;
    static Class imgPaintOpClass;
    /**
     * Separator that toTable puts between repeated header values, so two headers with the same
     * name end up as one string "first\n second".
     */
    static LuaString comma = valueOf("\n ");

    /**
     * Filled by install; the push* helpers and box attach one of these to each handle, and because
     * __index is the matching global table, task:cancel(), sock:write(...) or player:stop() reach
     * the same bindings with the handle as argument 1.
     */
    private static LuaTable SCHEDULE_METATABLE;
    private static LuaTable PAINT_METATABLE;
    private static LuaTable FONT_METATABLE;
    private static LuaTable AIO_METATABLE;
    private static LuaTable MEDIA_METATABLE;

    /**
     * Scratch list used by every list() call; list empties it before use and again in a finally
     * block.
     */
    private static Vector s_paintOpArgs = new Vector();

    /**
     * Creates a new binding for name and opcode and stores it under name in table; used for plain
     * functions and for __index handlers alike.
     */
    private static void setFunction(LuaValue table, Sys sys, String name, int opcode) {
        table.set(name, new SysBinding(sys, name, opcode));
    }

    /**
     * os.getenv receives defvalue as the fallback, so an environment value wins over the
     * platform's; when both are null the field is not set at all and reads as nil in Lua.
     */
    public static void setOverridableProperty(OsBinding os, LuaTable device, String name, String defvalue) {
        String value = os.getenv(name, defvalue);
        if (value != null) device.set(name, value);
    }

    /**
     * Metatable whose __index is f, so indexing userdata that carries it looks the key up in f.
     */
    private static LuaTable newMetatable(LuaTable f) {
        LuaTable t = new LuaTable();
        t.set(INDEX, f);
        return t;
    }
    /**
     * Single instance created by install and used by every binding: event.sethandler stores the
     * Lua function in it and event.post queues through it, so posted and platform events reach the
     * same handler.
     */
    public static EventHandlerBinding handlerBinding;

    /**
     * Must run before scripts call any binding; it assigns globals first because every SysBinding
     * constructor below reads it.
     */
    public static void install(LuaValue g, Sys sys) {
        globals = g;
        setFunction(g, sys, "init", INIT);
        setFunction(g, sys, "resource", RESOURCE);

        LuaTable d = new LuaTable();
        g.set("device", d);
        
        // Supplies the environment overrides for the device properties; OsBinding.instance has to
        // be set up before install is called.
        OsBinding os = OsBinding.instance;
        
        setOverridableProperty(os, d, "hardware", sys.device.getHardware());
        setOverridableProperty(os, d, "firmware", sys.device.getFirmware());
        setOverridableProperty(os, d, "platform", sys.device.getPlatformName() + "/" + sys.device.getPlatformVersion());
        setOverridableProperty(os, d, "sysapi", SysBinding.SYSAPI_LEVEL);
        setOverridableProperty(os, d, "vm", "luaj 2.0.2-m2/mobilua 1.0");
        setOverridableProperty(os, d, "app", sys.device.getAppName());
        setOverridableProperty(os, d, "player",SysBinding.PLATFORM_VERSION);
        setOverridableProperty(os, d, "manufacturer", sys.device.getManufacturer());
        setOverridableProperty(os, d, "appid", sys.device.getAppName());

        {
            // device.screen is an array holding only entry 1; its width and height are not stored
            // but computed by the SCREEN__INDEX binding on each read, so they follow later size
            // changes.
            LuaTable sm1 = tableOf();
            sm1.set(INDEX, new ScreenBinding(sys.screen, SCREEN__INDEX));
            LuaTable s1 = tableOf();
            s1.setmetatable(sm1);
            s1.set("setroot", new ScreenBinding(sys.screen, SCREEN_SETROOT));
            s1.set("config", new ScreenBinding(sys.screen, SCREEN_CONFIG));

            LuaTable sc = new LuaTable();
            sc.set(1, s1);

            d.set("screen", sc);
        }
        {
            // device.credentials starts empty; reading a field calls the DEVICE_CREDENTIALS branch
            // through __index, which stores any non-nil answer in the table so later reads of that
            // field skip the lookup.
            LuaTable credMt = new LuaTable(0, 1);
            setFunction(credMt, sys, "__index", SysBinding.DEVICE_CREDENTIALS);
            LuaTable cm = tableOf();
            cm.setmetatable(credMt);
            d.set("credentials", cm);
        }
        // Stores the KEYMAP table itself, so device.keymap and the key event code share one
        // mapping.
        d.set("keymap", KEYMAP);
        setFunction(d, sys, "availmem", DEVICE_AVAILMEM);
        setFunction(d, sys, "battery", DEVICE_BATTERY);
        setFunction(d, sys, "getmode", DEVICE_GETMODE);
        // DEVICE_UNIMPLEMENTED returns nil for any arguments, so haptic, productinfo and
        // productpurchase exist but do nothing.
        setFunction(d, sys, "haptic", DEVICE_UNIMPLEMENTED);
        setFunction(d, sys, "network", DEVICE_NETWORK);
        setFunction(d, sys, "promptuser", DEVICE_PROMPTUSER);
        setFunction(d, sys, "setmenus", DEVICE_SETMENUS);
        setFunction(d, sys, "showkeyboard", DEVICE_SHOWKEYBOARD);
        setFunction(d, sys, "signallevel", DEVICE_SIGNAL_LEVEL);
        setFunction(d, sys, "totalmem", DEVICE_TOTALMEM);
        setFunction(d, sys, "browser", DEVICE_BROWSER);
        setFunction(d, sys, "vibrate", DEVICE_VIBRATE);
        setFunction(d, sys, "tvout", DEVICE_TVOUT);
        setFunction(d, sys, "phonecall", DEVICE_PHONECALL);
        setFunction(d, sys, "localize", DEVICE_LOCALIZE);
        setFunction(d, sys, "macaddr", DEVICE_MACADDR);
        // unimplemented hooks, they return nil
        setFunction(d, sys, "productinfo", DEVICE_UNIMPLEMENTED);
        setFunction(d, sys, "productpurchase", DEVICE_UNIMPLEMENTED);
        // Orientation values 1 to 3 and screen modes 4 and 8 are the flags ScreenBinding's config
        // branch accepts and ORs together.
        d.set("AUTO_ORIENTATION", 3);
        d.set("LANDSCAPE", 1);
        d.set("PORTRAIT", 2);
        d.set("SCREEN_NORMAL", 4);
        d.set("SCREEN_FULL", 8);
        d.set("MENU_SEPARATOR", 1);
        d.set("MODE_AIRPLANE", 2);
        d.set("MODE_SILENT", 3);
        d.set("NETWORK_ACTIVE", 1);
        d.set("NETWORK_ALL", 0);
        {
            // Same lazy caching as credentials: device.paths.sd or device.paths.internal is
            // resolved by DEVICE_PATHS on first read and stored in the table.
            LuaTable pathsMt = tableOf();
            setFunction(pathsMt, sys, "__index", DEVICE_PATHS);
            LuaTable paths = tableOf();
            paths.setmetatable(pathsMt);
            d.set("paths", paths);
        }
        setFunction(d, sys, "gps", DEVICE_GPS);
        setFunction(d, sys, "upgrade", DEVICE_UPGRADE);
        setFunction(d, sys, "caps", DEVICE_CAPS);
        setFunction(d, sys, "pushregister", DEVICE_PUSH_REGISTER);
        setFunction(d, sys, "pushenabled", DEVICE_PUSH_ENABLED);

        // Event code constants; they match the code fields the EventHandlerBinding methods write,
        // e.g. BATTERY 35 in onBatteryEvent and TOUCH_MOVE 10 in the drag merging of
        // onPointerEvent.
        LuaTable e = new LuaTable();
        g.set("event", e);
        setFunction(e, sys, "mainloop", MAINLOOP);
        setFunction(e, sys, "isforeground", IS_FOREGROUND);
        setFunction(e, sys, "sethandler", SET_HANDLER);
        setFunction(e, sys, "post", POST);
        e.set("KEY_PRESSED", 1);
        e.set("KEY_RELEASED", 2);
        e.set("POINTER_PRESSED", 3);
        e.set("POINTER_RELEASED", 4);
        e.set("POINTER_DRAGGED", 5);
        e.set("SD_INSERTED", 6);
        e.set("SD_REMOVED", 7);
        e.set("TOUCH_DOWN", 8);
        e.set("TOUCH_UP", 9);
        e.set("TOUCH_MOVE", 10);
        e.set("BACKLIGHT", 11);
        e.set("GESTURE_SWIPE", 64);
        e.set("SCREEN_ADDED", 16);
        e.set("SCREEN_ENABLED", 17);
        e.set("SCREEN_DISABLED", 18);
        e.set("SCREEN_RESIZED", 19);
        e.set("APP_FOREGROUND", 33);
        e.set("APP_BACKGROUND", 32);
        e.set("OPEN_URL", 34);
        e.set("BATTERY", 35);
        e.set("NETWORK", 36);
        e.set("TVOUT", 37);
        e.set("BLUETOOTH", 43);
        e.set("PHONECALL", 39);
        e.set("PUSH_RECEIVED", 38);
        e.set("PUSH_REGISTER", 42);
        e.set("ORIENTATION", 41);
        // LuaTable.set takes an int here, so the characters become numbers: RETURN is 13,
        // BACKSPACE 8 and CLEAR 127.
        e.set("RETURN", '\r');
        e.set("BACKSPACE", '\b');
        e.set("CLEAR", '\u007f');
        // Navigation and phone keys use negative codes, distinct from the character codes above.
        e.set("UP", -1);
        e.set("DOWN", -2);
        e.set("LEFT", -3);
        e.set("RIGHT", -4);
        e.set("SOFTMIDDLE", -5);
        e.set("SOFTLEFT", -6);
        e.set("SOFTRIGHT", -7);
        e.set("MENU", -9);
        e.set("MUTE", -8);
        e.set("HOME", -12);
        e.set("ANSWER", -10);
        e.set("HANGUP", -11);
        e.set("VOLUMEUP", -13);
        e.set("VOLUMEDOWN", -14);
        e.set("SEARCH", -15);
        

        // Created before the schedule table is filled so SET_HANDLER and POST always find it; it
        // keeps sys.schedule to queue events.
        handlerBinding = new EventHandlerBinding(sys.schedule);
        
        LuaTable s = new LuaTable();
        g.set("schedule", s);
        setFunction(s, sys, "queue", QUEUE);
        setFunction(s, sys, "delay", DELAY);
        setFunction(s, sys, "repeated", REPEAT);
        setFunction(s, sys, "cancel", CANCEL);
        setFunction(s, sys, "apptime", APPTIME);
        setFunction(s, sys, "gps", GPS);
        setFunction(s, sys, "calendar", CALENDAR);
        s.set("LOCATION_DISABLED", 1);
        s.set("LOCATION_ERROR", 2);
        // Task handles returned by queue, delay, repeated, gps and calendar carry this metatable.
        SCHEDULE_METATABLE = newMetatable(s);

        LuaTable p = new LuaTable();
        g.set("paint", p);
        setFunction(p, sys, "setroot", SET_ROOT);
        setFunction(p, sys, "fill", FILL);
        setFunction(p, sys, "image", IMAGE);
        setFunction(p, sys, "trans", TRANS);
        setFunction(p, sys, "clip", CLIP);
        setFunction(p, sys, "glyph", GLYPH);
        setFunction(p, sys, "list", LIST);
        setFunction(p, sys, "video", VIDEO);
        setFunction(p, sys, "var", VAR);
        setFunction(p, sys, "getvars", GETVARS);
        setFunction(p, sys, "setvars", SETVARS);
        setFunction(p, sys, "font", FONT);
        setFunction(p, sys, "text", PAINT_TEXT);
        setFunction(p, sys, "buffer", BUFFER);
        setFunction(p, sys, "render", RENDER);
        setFunction(p, sys, "toimage", TOIMAGE);
        setFunction(p, sys, "counter", COUNTER);
        setFunction(p, sys, "decode", DECODE);
        setFunction(p, sys, "ninepatch", NINEPATCH);
        setFunction(p, sys, "size", SIZE);
        // Style flags for the fourth argument of paint.font, each a distinct power of two; BORDER
        // shares the value 1 with BOLD.
        p.set("BOLD", 1);
        p.set("ITALIC", 2);
        p.set("UNDERLINE", 4);
        p.set("BORDER", 1);
        PAINT_METATABLE = newMetatable(p);

        // Not published as a global: these functions are reachable only through the metatable of
        // font userdata from paint.font, so font:measure(s) and font:text(s, x, y) pass the font
        // as argument 1.
        LuaTable f = new LuaTable();
        setFunction(f, sys, "measure", FONT_MEASURE);
        setFunction(f, sys, "text", FONT_TEXT);
        FONT_METATABLE = newMetatable(f);

        // Notification types that AioCallback passes as the second callback argument, e.g. OPENED
        // 6 from onOpened and DATA 1 from onPacket.
        LuaTable aio = new LuaTable();
        g.set("aio", aio);
        setFunction(aio, sys, "tcp", AIO_TCP);
        setFunction(aio, sys, "udp", AIO_UDP);
        setFunction(aio, sys, "http", AIO_HTTP);
        setFunction(aio, sys, "sms", AIO_SMS);
        setFunction(aio, sys, "dir", AIO_DIR);
        setFunction(aio, sys, "fread", AIO_FREAD);
        setFunction(aio, sys, "write", AIO_WRITE);
        setFunction(aio, sys, "close", AIO_CLOSE);
        setFunction(aio, sys, "shutdown", AIO_SHUTDOWN);
        
        setFunction(aio, sys, "file", AIO_FILE);
        setFunction(aio, sys, "read", AIO_READ);
        setFunction(aio, sys, "seek", AIO_SEEK);
        setFunction(aio, sys, "remove", AIO_REMOVE);
        setFunction(aio, sys, "size", AIO_SIZE);
        setFunction(aio, sys, "mkdir", AIO_MKDIR);
        setFunction(aio, sys, "rmdir", AIO_RMDIR);
        setFunction(aio, sys, "availfs", AIO_AVAILFS);

        // Error codes, passed by onError as the third callback argument after the ERROR type -1
        // and before the description.
        aio.set("GENERAL", -1);
        aio.set("TIMEOUT", -2);
        aio.set("NOT_FOUND", -3);
        aio.set("APN_ERROR", -4);
        aio.set("PROXY_ERROR", -5);
        aio.set("INTERFACE_ERROR", -6);
        aio.set("NO_NETWORK", -7);

        aio.set("CREATED", 21);
        aio.set("REMOVED", 20);
        aio.set("HTTP_STATUS", 10);
        aio.set("HTTP_HEADERS", 11);
        aio.set("SMS_SENT", 4);
        aio.set("DIR", 3);
        aio.set("FILE", 2);
        aio.set("DETAILS", 9);
        aio.set("DATA", 1);
        aio.set("CLOSED", 0);
        aio.set("OPENED", 6);
        aio.set("WRITTEN", 7);
        aio.set("SEEKED", 19);
        aio.set("EOD", 8);
        aio.set("ERROR", -1);
        aio.set("SHUT_RD", 0);
        aio.set("SHUT_WR", 1);
        aio.set("FMODE_READ", 1);
        aio.set("FMODE_WRITE", 2);
        aio.set("FMODE_APPEND", 4);
        aio.set("FMODE_TRUNCATE", 8);
        
        // Origins for aio.seek; optOrigin uses SEEK_START (16) when the third argument is nil.
        aio.set("SEEK_START", 16);
        aio.set("SEEK_END", 17);
        aio.set("SEEK_CURRENT", 18);
        // size notification
        aio.set("SIZE", 15);
        AIO_METATABLE = newMetatable(aio);

        // SUCCESS 0 and ERROR -1 match the first argument that SysClosureCallback passes to cache
        // callbacks.
        LuaTable c = new LuaTable();
        g.set("cache", c);
        setFunction(c, sys, "keys", CACHE_KEYS);
        setFunction(c, sys, "put", CACHE_PUT);
        setFunction(c, sys, "get", CACHE_GET);
        setFunction(c, sys, "clear", CACHE_CLEAR);
        setFunction(c, sys, "availfs", CACHE_AVAILFS);
        setFunction(c, sys, "filesize", CACHE_FILESIZE);
        c.set("KEYS", 3);
        c.set("GET", 4);
        c.set("SUCCESS", 0);
        c.set("ERROR", -1);

        // Handles from media.player carry MEDIA_METATABLE, so player:play(url), player:stop() and
        // the rest pass the player as argument 1.
        LuaTable m = new LuaTable();
        g.set("media", m);

        //Media.Playback api
        setFunction(m, sys, "player", MEDIA_PLAYER);
        setFunction(m, sys, "play", MEDIA_PLAY);
        setFunction(m, sys, "stop", MEDIA_STOP);
        setFunction(m, sys, "pause", MEDIA_PAUSE);
        setFunction(m, sys, "resume", MEDIA_RESUME);
        setFunction(m, sys, "close", MEDIA_CLOSE);
        setFunction(m, sys, "playlist", MEDIA_PLAYLIST);
        setFunction(m, sys, "queuelist", MEDIA_QUEUELIST);
        
        setFunction(m, sys, "start", MEDIA_START);
        setFunction(m, sys, "time", MEDIA_GET_TIME);
        setFunction(m, sys, "settime", MEDIA_SET_TIME);
        setFunction(m, sys, "volume", MEDIA_GET_VOL);
        setFunction(m, sys, "setvolume", MEDIA_SET_VOL);

        //Media notification codes
        m.set("STARTED", 1);
        // Notification codes that MediaCallback passes as the second callback argument, e.g.
        // PAUSED 12 from onPaused.
        m.set("STOPPED", 2);
        m.set("BUFFERING", 3);
        m.set("PLAYING", 4);
        m.set("END_OF_MEDIA", 5);
        m.set("SIZE", 6);
        m.set("STATUS", 7);
        m.set("PREEMPTED", 8);
        m.set("RESUMABLE", 9);
        m.set("CLOSED", 0);
        m.set("ERROR", -1);
        m.set("URL_CHANGED", 10);
        m.set("PROGRESS", 11);
        m.set("PAUSED", 12);
        m.set("DURATION", 13);
        m.set("STATS", 14);

        MEDIA_METATABLE = newMetatable(m);

        // The base64, base32 and md5 functions read the argument's bytes through checkByteSegment
        // and return bytes through toStrValue.
        LuaTable u = new LuaTable();
        g.set("util", u);
        setFunction(u, sys, "base64decode", UTIL_BASE64DECODE);
        setFunction(u, sys, "base64encode", UTIL_BASE64ENCODE);
        setFunction(u, sys, "base32decode", UTIL_BASE32DECODE);
        setFunction(u, sys, "base32encode", UTIL_BASE32ENCODE);
        setFunction(u, sys, "crc32", UTIL_CRC32);
        setFunction(u, sys, "log", UTIL_LOG);
        setFunction(u, sys, "syslog", UTIL_SYSLOG);
        setFunction(u, sys, "packbits", UTIL_PACKBITS);
        setFunction(u, sys, "unpackbits", UTIL_UNPACKBITS);
        setFunction(u, sys, "md5", UTIL_MD5);
        
        // remove unsupported and unsafe functions from globals
        LuaValue math = g.get(valueOf("math"));
        // Each listed math function is replaced by nil, so scripts see nil where it was.
        for (String element : new String[] { "frexp", "ldexp", "log" } ) {
            math.set(element, NIL);
        }
        LuaValue pkg = g.get(valueOf("package"));
        pkg.set("loadlib", LuaValue.NIL );
        g.set("dofile", NIL);
        
        setFunction( m, sys, "play", MEDIA_PLAY );
    }

    /**
     * Copies the static globals into env, so install must set globals before any binding is built.
     */
    private SysBinding(Sys sys, String name, int opcode) {
        this.name = name;
        this.opcode = opcode;
        this.sys = sys;
        this.env = globals;
    }

    public String toString() {
        return name;
    }

    /**
     * Dispatches on opcode. Helpers signal bad input with IllegalArgumentException, which the
     * handler at the end turns into one Lua error naming this function; LuaErrors raised by
     * argerror or error pass through unchanged.
     */
    public Varargs invoke(final Varargs args) {
        try {
            switch(opcode) {
                // Both failure checks raise a Lua error, so the return below only runs with a
                // non-null byte array; an empty name fails before any lookup.
                case RESOURCE: {
                    String name = args.checkjstring(1);
                    if (name == null || name.equals("")) {
                        error("not found: '" + name + "'");
                    }
                    byte[] bytes = resource(args, name);
                    if (bytes == null) {
                        error("not found: '" + name + "'");
                    }
                    return valueOf(bytes, 0, bytes.length);
                }

                // Returns at once with no values.
                case MAINLOOP:
                    return NONE;

                case SET_HANDLER:
                    // A nil or missing argument stores null, after which EventHandlerBinding.call
                    // drops every event until a function is set again.
                    handlerBinding.handler = args.optfunction(1, null);
                    sys.event.setHandler(handlerBinding);
                    return NONE;

                // Posts a script-made event through the same queue path as platform events. A
                // missing t is filled with the current apptime, e.g. {code=100} is queued as
                // {code=100, t=<apptime>}; a non-integer code or t raises an argument error
                // instead.
                case POST: {
                    LuaTable evt = args.checktable(1);
                    if (!evt.get(CODE).isint()) {
                        argerror(1, "event must have an integer \"code\" field");
                    }
                    LuaValue t = evt.get(T);
                    if (t.isnil()) {
                        evt.set(T, valueOf(sys.schedule.apptime()));
                    } else if (!t.isint()) {
                        argerror(1, "event must have an integer \"t\" field");
                    }
                    // Uses the same last queue argument (3L) as key, pointer and most screen
                    // events.
                    sys.schedule.queue(handlerBinding, new LuaValue[] { evt }, 3L);
                    return NONE;
                }

                //--------------------------------------------------------------
                case QUEUE: {
                    // The function is queued with no arguments; the result is a task handle, or
                    // nil when the scheduler returned none.
                    return pushTask(sys.schedule.queue(checkCallbackArg(args, 1), null, 3L));
                }
                case DELAY: {
                    // One-shot: the given non-negative delay, no loop delay, one run.
                    return pushTask(sys.schedule.schedule(checkCallbackArg(args, 1), null, checkNatural(args, 2), 0, 1));
                }
                // With an explicit fourth argument, a zero loop delay is only allowed for exactly
                // one repetition; without it the count is 0 and the loop delay must be positive.
                // E.g. repeated(f, 0, 0, 1) is accepted, while repeated(f, 0, 0) and repeated(f,
                // 0, 0, 3) raise "bad argument #3 expected a positive number to repeated".
                case REPEAT: {
                    int initDelay = checkNatural(args, 2);
                    int loopDelay = checkNatural(args, 3);
                    int repeatCount = optNatural(args, 4, 0, false);
                    if (!args.isnil(4)) {
                        if (repeatCount != 1 && loopDelay == 0) {
                            throw new IllegalArgumentException("#3 expected a positive number");
                        }
                    } else {
                        if (loopDelay == 0) {
                            throw new IllegalArgumentException("#3 expected a positive number");
                        }
                    }
                    return pushTask(sys.schedule.schedule(checkCallbackArg(args, 1), null, initDelay, loopDelay, repeatCount));
                }

                // Returns what Task.cancel reports, as a Lua boolean.
                case CANCEL:
                    return valueOf(toTask(args, 1).cancel());

                case APPTIME:
                    return valueOf(sys.schedule.apptime());


                // With a callback the keys arrive later through onCacheKeys and the call returns
                // true; without one the keys come back at once as an array.
                case CACHE_KEYS:
                    {
                        SysClosureCallback cb = optSysCallbackArg(args, 1);
                        String[] keys = sys.cache.keys(cb);
                        return cb == null ? toStringList(keys) : TRUE;
                    }

                case CACHE_PUT: {
                    String key = args.checkjstring(1);
                    // Argument 2 must be present, but an explicit nil passes this check and
                    // reaches cache.put as a null segment.
                    args.checkvalue(2);
                    sys.cache.put(key, optByteSegment(args, 2), optSysCallbackArg(args, 3));
                    return NONE;
                }

                case CACHE_GET:
                    {
                        String key = args.checkjstring(1);
                        SysClosureCallback cb = optSysCallbackArg(args, 2);
                        ByteSegment val = sys.cache.get(key, cb);
                        // Three outcomes: true when a callback will receive the value, otherwise
                        // the bytes, or nil when the cache returned nothing.
                        return cb != null ? TRUE
                                : val != null ? toStrValue(val)
                                : NIL;
                    }

                case CACHE_CLEAR:
                    sys.cache.clear(optSysCallbackArg(args, 1));
                    return NONE;

                // IO failures are returned as nil plus the exception text rather than raised, here
                // and in filesize below.
                case CACHE_AVAILFS:
                    try {
                        return valueOf(sys.cache.avail());
                    }
                    catch(IOException exn) {
                        return varargsOf(NIL, valueOf(exn.toString()));
                    }
                    
                case CACHE_FILESIZE:
                    try {
                        return valueOf(sys.cache.filesize(args.checkjstring(1)));
                    } catch(IOException exn) {
                        return varargsOf(NIL, valueOf(exn.toString()));
                    }
                    
                //--------------------------------------------------------------
                case SET_ROOT: 
                {
                    // The root must be PaintOp userdata; toPaintOp raises otherwise.
                    sys.screen.setRoot(toPaintOp(args, 1));
                    return NONE;
                }

                case FILL: {
                    return pushPaintOp(fill(args));
                }

                // image returns the op together with the image width and height, so it builds its
                // own varargs instead of going through pushPaintOp.
                case IMAGE:
                    return (image(args));

                case TRANS:
                    return pushPaintOp(trans(args));

                case CLIP: 
                    return pushPaintOp(clip(args));

                case GLYPH:
                    return pushPaintOp(glyph(args));

                case LIST:
                    return pushPaintOp(list(args));

                case VIDEO:
                    return pushPaintOp(video(args));

                // The variable handle has no metatable; it is passed where paint functions accept
                // a number, and read or changed with getvars and setvars.
                case VAR: {
                    return userdataOf(sys.paint.var(args.checkint(1)));
                }

                case GETVARS:
                {
                    return getVars(args);
                }

                case SETVARS:
                {
                    return setVars(args);
                }

                // Arguments are width then height; the buffer userdata has no metatable, so
                // scripts use it through paint.render and paint.toimage.
                case BUFFER: {
                    return userdataOf(sys.paint.newbuffer(args.checkint(1), args.checkint(2)));
                }

                // Draws the op into the buffer at call time; toimage later turns the buffer into
                // an image op.
                case RENDER: {
                    final Buffer paintBuf = toPaintBuffer(args, 1);
                    final PaintOp pop = toPaintOp(args, 2);
                    paintBuf.render(pop);
                    return NONE;
                }

                case TOIMAGE: {
                    return pushPaintOp(toPaintBuffer(args, 1).toImage());
                }

                case FONT:
                    return font(args);

                // Two call forms: a single table {font, str, x=, y=} is unpacked into font, str,
                // x, y; otherwise the arguments pass on unchanged. The font's text field resolves
                // through FONT_METATABLE to the FONT_TEXT binding. A value whose text field is
                // this very binding, such as a paint op reaching paint.text through
                // PAINT_METATABLE, is rejected, which keeps the call from invoking itself.
                case PAINT_TEXT: {
                    if (args.narg() == 1 && args.istable(1)) {
                        LuaTable t = args.checktable(1);
                        final LuaValue font = t.get(1);
                        final LuaValue textfunc = font.get(TEXT);
                        args.argcheck(textfunc.isfunction() && textfunc != this, 1, "font required");
                        return textfunc.invoke(new LuaValue[] { font, t.get(2), t.get(X), t.get(Y) });
                    } else {
                        final LuaValue textfunc = args.arg1().get(TEXT);
                        args.argcheck(textfunc.isfunction() && textfunc != this, 1, "font required");
                        return textfunc.invoke(args);
                    }
                }

                case FONT_TEXT: 
                    return pushPaintOp(font_text(args));

                // Only screen 1 reports counts, as the first two entries of sys.screen.frames();
                // any other id returns nothing.
                case COUNTER: {
                    int screenid = args.optint(1, 1);
                    if (screenid == 1) {
                        int[] counts = sys.screen.frames();
                        return varargsOf(valueOf(counts[0]), valueOf(counts[1]));
                    }
                    return NONE;
                }

                case IS_FOREGROUND:
                    return valueOf(sys.event.isForeground());

                //--------------------------------------------------------------
                case FONT_MEASURE: 
                {
                    // Width of the whole string in the font, measured from index 0 to its length.
                    final SysFont f = (SysFont)args.checkuserdata(1, (sysFontClass != null) ? sysFontClass : (sysFontClass=SysBinding.classForName("com.symerex.client.sys.Paint$SysFont")));
                    String s = args.checkjstring(2);
                    return valueOf(f.stringWidth(s, 0, s.length()));
                }

                //--------------------------------------------------------------
                case AIO_TCP:
                    // The string at argument 1 and the callback at 3 are required; the timeout at
                    // 4 defaults to DEFAULT_NET_TIMEOUT and the options at 5 go through
                    // optNetOptions.
                    return pushSocket(sys.net.socket(args.checkjstring(1),
                                                     optNatural(args, 2, -1, false), // -1 denotes does not matter
                                                     checkAioCallbackArg(args, 3),
                                                     args.optint(4, DEFAULT_NET_TIMEOUT),
                                                     optNetOptions(args, 5)));

                case AIO_UDP:
                    return pushSocket(sys.net.dgram(args.checkjstring(1),
                                                    optNatural(args, 2, -1, false),  // -1 denotes does not matter
                                                    checkAioCallbackArg(args, 3),
                                                    optNetOptions(args, 4)));

                // The method defaults to POST when a body is given and GET otherwise;
                // optHttpMethod upper-cases it, so "put" is accepted as PUT.
                case AIO_HTTP: 
                {
                    String url = args.checkjstring(1);
                    AioCallback cb = checkAioCallbackArg(args, 2);
                    String[][] headers = toHeaders(args, 3);
                    ByteSegment body = optByteSegment(args, 4);
                    String method = optHttpMethod(args, 5, body != null ? "POST" : "GET");
                    int timeout = args.optint(6, DEFAULT_NET_TIMEOUT);
                    Options opts = optNetOptions(args, 7);
                    return pushSocket(sys.net.http(url, cb, headers, body, method, timeout, opts));
                }

                // Both strings and the callback are required; results reach the callback as aio
                // notifications.
                case AIO_SMS:
                    return pushSocket(sys.net.sms(args.checkjstring(1),
                                                  args.checkjstring(2),
                                                  checkAioCallbackArg(args, 3)));

                // The path may be nil; a nil third argument means false and any other value must
                // be a boolean.
                case AIO_DIR:
                    return pushSocket(sys.net.dir(args.optjstring(1, null),
                                                  checkAioCallbackArg(args, 2),
                                                  args.isnil(3) ? false :args.checkboolean(3) ));

                // Opens the file with mode 1 (FMODE_READ) and at once asks for Integer.MAX_VALUE
                // bytes, so the contents arrive as DATA notifications without a separate aio.read
                // call.
                case AIO_FREAD: {
                    final Net.Socket f = sys.net.file(args.checkjstring(1), 1,
                                                      checkAioCallbackArg(args, 2), false);
                    f.read(Integer.MAX_VALUE);
                    return pushSocket(f);
                }

                // The third argument is an optional int, 0 when nil.
                case AIO_WRITE:
                    toSocket(args, 1).write(checkByteSegment(args, 2), args.optint(3, 0));
                    return NONE;

                // Close failures are returned, not raised: nil means success, 1 plus the exception
                // text means failure.
                case AIO_CLOSE:
                    try {
                        toSocket(args, 1).close();
                        return NIL;
                    } catch (IOException e) {
                        return varargsOf(valueOf(1), valueOf(e.toString()));
                    }
                // The second argument is SHUT_RD (0) or SHUT_WR (1) from the aio table.
                case AIO_SHUTDOWN:
                    toSocket(args, 1).shutdown(args.checkint(2));
                    return NONE;

                // The mode at argument 2 takes the FMODE_* values from the aio table; the fourth
                // argument is a boolean defaulting to false.
                case AIO_FILE:
                    return pushSocket(sys.net.file(args.checkjstring(1), optNatural(args, 2, -1, false), // -1 indicates it does not matter
                            checkAioCallbackArg(args, 3), args.optboolean(4, false)));

                // With no count, Integer.MAX_VALUE bytes are requested.
                case AIO_READ:
                    toSocket(args, 1).read(optNatural(args, 2, Integer.MAX_VALUE, false));
                    return NONE;

                case AIO_SEEK:
                    toSocket(args, 1).seek(args.checklong(2), optOrigin(args, 3));
                    return NONE;

                // Returns nothing; the size arrives later as a SIZE (15) notification from onSize.
                case AIO_SIZE:
                    toSocket(args, 1).size();
                    return NONE;

                // Results of remove, mkdir and rmdir arrive through the callback; mkdir and rmdir
                // also return true at once while remove returns nothing.
                case AIO_REMOVE:
                     sys.net.remove(args.checkjstring(1),checkAioCallbackArg(args, 2));
                     return NONE;
                case AIO_MKDIR:
                    sys.net.mkdir(args.checkjstring(1),checkAioCallbackArg(args, 2));
                    return TRUE;
                case AIO_RMDIR:
                    sys.net.rmdir(args.checkjstring(1),checkAioCallbackArg(args, 2));
                    return TRUE;
                // Keys are set only for usable figures: internal, music and videos when the value
                // is 0 or more, sd only when it is above 0, so an empty table means no figure
                // qualified.
                case AIO_AVAILFS:{
                    long[] avail = sys.net.availfs();
                    LuaTable availfs = new LuaTable();
                    if (avail[0] >= 0) {
                        availfs.set("internal", valueOf(avail[0]));
                    }
                    if (avail[1] > 0) {
                        availfs.set("sd", valueOf(avail[1]));
                    }
                    if (avail[2] >= 0) {
                        availfs.set("music", valueOf(avail[2]));
                    }
                    if (avail[3] >= 0) {
                        availfs.set("videos", valueOf(avail[3]));
                    }
                    return availfs;
                }
                //--------------------------------------------------------------
                case MEDIA_PLAYER:
                    // A string first argument is logged as an old-style call and answered with
                    // nil; otherwise argument 1 is the notification callback and argument 2
                    // optional net options.
                    if (args.isstring(1)) {
                        sys.log.log("THIS IS deprecated 2.5 MEDIA SYS API", new IllegalArgumentException("Invalid argument of media.player"));
                        return NIL;
                    }
                    else {
                        return pushPlayer(sys.media.player(null, checkMediaCallbackArg(args, 1), optNetOptions(args, 2)));
                    }
                // Options are parsed only when argument 3 is a table, and a non-table, non-nil
                // value there raises an argument error through opttable. The result is true, nil
                // when start accepted the url, else false and a message.
                case MEDIA_PLAY: {
                    if (args.isstring(1)) {
                        sys.log.log("THIS IS deprecated 2.5 MEDIA SYS API", new IllegalArgumentException("Invalid Media SYS API"));
                        return NIL;
                    }
                    else {
                        final Playback p = toPlayback(args, 1);
                        Options opt = null;
                        if (args.opttable(3, null) == null) {
                            opt = null;
                        } else {
                            opt = optNetOptions(args, 3);
                        }
                        return p.start(args.checkjstring(2), opt) ? varargsOf(TRUE, NIL) : varargsOf(FALSE,
                                valueOf("player doesn't support this url"));
                    }
                }
                case MEDIA_STOP: {
                    final Playback p = toPlayback(args, 1);
                    p.stop();
                    return NONE;
                }
                case MEDIA_PAUSE: {
                    final Playback p = toPlayback(args,1);
                    p.pause();
                    return NONE;
                }
                case MEDIA_RESUME : {
                    final Playback p = toPlayback(args,1);
                    p.resume();
                    return NONE;
                }
                case MEDIA_CLOSE: {
                    final Playback p = toPlayback(args, 1);
                    p.close();
                    return NONE;
                }
                // Argument 2 is an array of flat tables that luaTableArray2Json turns into a JSON
                // array string; options follow the same rule as play.
                case MEDIA_PLAYLIST : {
                    Options opt = null;
                    if (args.opttable(3, null) == null) {
                        opt = null;
                    } else {
                        opt = optNetOptions(args, 3);
                    }
                    return toPlayback(args, 1).playlist(luaTableArray2Json(args, 2), opt) ? varargsOf(TRUE, NIL) : varargsOf(FALSE, valueOf("playlist failed"));
                }
                case MEDIA_QUEUELIST: {
                    // Same JSON conversion as playlist, without options.
                    return toPlayback(args, 1).queuelist(luaTableArray2Json(args, 2)) ? varargsOf(TRUE, NIL) : varargsOf(FALSE, valueOf("queuelist failed"));
                }
                //Deprecated in 2.5
                case MEDIA_START: {
                    sys.log.log("THIS IS deprecated 2.5 MEDIA SYS API", new IllegalArgumentException("Invalid SYS API: media.start"));
                    return NONE;
                }
                // Returns the media time and, when the player reports a fragmented position, a
                // table with Url, Item-Time and Tot-Time. Missing or unparsable numbers become -1,
                // e.g. {"u", "1500", null} gives Url "u", Item-Time 1500, Tot-Time -1.
                case MEDIA_GET_TIME: {
                    LuaValue mediaTime = valueOf(toPlayback(args, 1).getMediaTime());
                    String[] fmp4pos = toPlayback(args, 1).getfmp4position();
                    if (fmp4pos == null) {
                        return varargsOf(mediaTime, NIL);
                    }
                    String url = (fmp4pos[0] != null) ? fmp4pos[0] : "";
                    int itemTime = -1;
                    int totalTime = -1;
                    if (fmp4pos[1] != null) {
                        try {
                            itemTime = Integer.parseInt(fmp4pos[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fmp4pos[2] != null) {
                        try {
                            totalTime = Integer.parseInt(fmp4pos[2]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    LuaTable t = new LuaTable(0, 3);
                    t.set("Url", valueOf(url));
                    t.set("Item-Time", itemTime);
                    t.set("Tot-Time", totalTime);
                    return varargsOf(mediaTime, t);
                }
                case MEDIA_SET_TIME: {
                    toPlayback(args, 1).setMediaTime(args.checkint(2));
                    return NONE;
                }
                case MEDIA_GET_VOL: {
                    return valueOf(toPlayback(args, 1).getVolume()); 
                }
                case MEDIA_SET_VOL: {
                    toPlayback(args, 1).setVolume(args.checkint(2));
                    return NONE;
                }

                //--------------------------------------------------------------
                case UTIL_BASE64DECODE:
                    return toStrValue(sys.util.base64decode(checkByteSegment(args, 1)));

                case UTIL_BASE32DECODE:
                    return toStrValue(sys.util.base32decode(checkByteSegment(args, 1)));
                    
                case UTIL_BASE64ENCODE:
                    return toStrValue(sys.util.base64encode(checkByteSegment(args, 1)));
                
                case UTIL_BASE32ENCODE:
                    return toStrValue(sys.util.base32encode(checkByteSegment(args, 1)));

                // The CRC is computed directly over the Lua string's backing bytes, offset and
                // length.
                case UTIL_CRC32: {
                    final LuaString buf = args.checkstring(1);
                    // The init value is read as a long and cut to its low 32 bits, so 4294967295
                    // becomes -1.
                    final int init = (int)args.optlong(2, 0);
                    final int crc = sys.util.crc32(CRC32_INIT ^ init, buf.m_bytes, buf.m_offset, buf.m_length);
                    // Masking returns the result as an unsigned number, e.g. an int of -1 comes
                    // back as 4294967295.
                    return valueOf(crc & 0xffffffffL);
                }

                // Argument 1 is dropped and the rest go to the print function in env, so
                // util.log(x, "a", 1) prints "a" and 1.
                case UTIL_LOG:
                    env.get("print").invoke(args.subargs(2));
                    return NONE;

                // Takes no arguments and returns the messages from sys.log.resetlog as a 1-based
                // array.
                case UTIL_SYSLOG: {
                    if (args.narg() > 0) {
                        error("bad argument");
                    }
                    final String[] msgs = sys.log.resetlog();
                    LuaTable t = new LuaTable(msgs.length, 0);
                    // i is incremented inside the call, so key i+1 gets msgs[i]: the first message
                    // lands at key 1.
                    for (int i = 0; i < msgs.length; )
                        t.set(++i, valueOf(msgs[i - 1]));
                    return t;
                }

                case UTIL_PACKBITS: {
                    return packbits(args);
                }

                case UTIL_UNPACKBITS: {
                    return unpackbits(args);
                }
                case UTIL_MD5: {
                    return toStrValue(sys.util.md5(checkByteSegment(args, 1)));
                }
                //--------------------------------------------------------------
                case DEVICE_NETWORK:
                {
                    // nil or 1 asks only for active networks; any other integer asks for all of
                    // them.
                    boolean onlyActive = args.isnil(1) || args.checkint(1) == 1 ? true : false;
                    NetworkInfo[] nets = sys.device.networks(onlyActive);
                    if (nets != null) {
                        // The result is keyed by network class (gsm, cdma, wifi, wimax), so a
                        // later network of the same class replaces an earlier one; classes outside
                        // 0 to 3 are left out.
                        LuaTable r = new LuaTable(0, nets.length);
                        for (int i = 0; i < nets.length; i++) {
                            NetworkInfo ni = nets[i];
                            if (ni != null) {
                                // Inactive entries are skipped when only active ones were asked
                                // for, even if networks returned them.
                                if (!onlyActive || ni.active) {
                                    LuaTable n = new LuaTable(0,5);
                                    if (ni.netName != null) n.set("name", valueOf(ni.netName));
                                    if (ni.mobileCountryCode != null) n.set("mcc", valueOf(ni.mobileCountryCode));
                                    if (ni.mobileNetworkCode != null) n.set("mnc", valueOf(ni.mobileNetworkCode));
                                    if (ni.bsid != null) n.set("bsid", valueOf(ni.bsid));
						            if (ni.sid != null) n.set("sid", valueOf(ni.sid));
						            if (ni.nid != null) n.set("nid", valueOf(ni.nid));
						            if (ni.cellid != null) n.set("cellid", valueOf(ni.cellid));
						            if (ni.lac != null ) n.set("lac", valueOf(ni.lac));						            
                                    n.set("roaming", valueOf(ni.isRoaming));
                                    n.set("active", valueOf(ni.active));
                                    if (ni.apns != null) {
                                        LuaTable ap = new LuaTable(ni.apns.length, 0);
                                        for (int p = 0; p < ni.apns.length; p++)
                                            ap.set(p + 1, valueOf(ni.apns[p]));
                                        n.set("apn", ap);
                                    }
                                    
                                    // netLevel becomes a technology name per class; values outside
                                    // the listed cases become "unknown".
                                    switch (ni.netClass) {
                                        case 0: // gsm
                                            switch (ni.netLevel) {
                                                case 0: n.set("level", valueOf("GPRS")); break;
                                                case 1: n.set("level", valueOf("EDGE")); break;
                                                case 2: n.set("level", valueOf("UMTS")); break;
                                                case 3:
                                                case 4:
                                                case 5: n.set("level", valueOf("HSPA")); break;
                                                case 6:
                                                	n.set("level", valueOf("LTE")); break;
                                                case 7:
                                                	n.set("level", valueOf("HSPAP")); break;
                                                default: n.set("level", valueOf("unknown")); break;
                                                
                                            }
                                            r.set("gsm", n);
                                            break;

                                        case 1: // cdma
                                            switch (ni.netLevel) {
                                                case 0: n.set("level", valueOf("1XRTT")); break;
                                                case 1: n.set("level", valueOf("EVDO")); break;
                                                case 2: n.set("level", valueOf("DORA")); break;
                                                case 3: n.set("level", valueOf("DORB")); break;
                                                case 4: n.set("level", valueOf("DORA")); break;
                                                case 5: n.set("level", valueOf("LTE")); break;
                                                default: n.set("level", valueOf("unknown")); break; 
                                            }
                                            r.set("cdma", n);
                                            break;

                                        case 2:
                                            r.set("wifi", n);
                                            break;

                                        case 3:
                                            r.set("wimax", n);
                                            break;
                                    }
                                }
                            }
                        }
                        return r;
                    }
                    return NIL;
                }

                // Argument 1 names the data and is mapped by deviceIdKey; argument 2 is a level
                // passed to the platform, defaulting to 1.
                case DEVICE_PROMPTUSER: {
                    final int which = deviceIdKey(args.checkjstring(1));
                    final int level = args.optint(2, 1);
                    // The permissions form: each argument after the second is a permission name,
                    // mapped by permissionIdKey, and an unknown name raises an argument error. The
                    // result is "undefined", whether the user was prompted, then one boolean per
                    // permission, e.g. promptuser("permissions", 1, "internet", "phone") gives n =
                    // 4 - 2 = 2 and returns four values.
                    if (which == 7) {
                        final boolean[] prompted = new boolean[1];
                        int n = args.narg();
                        if (n < 2) {
                            throw new IllegalArgumentException("number of arguments have to be > 2");
                        } else {
                            n = n - 2;
                        }
                        final int[] permissions = new int[n];
                        for (int i = 0; i < n; i++) {
                            final String permission = args.checkjstring(i + 3);
                            permissions[i] = permissionIdKey(permission);
                            if (permissions[i] == -1) {
                                throw new IllegalArgumentException("Invalid permission specified "+permission);
                            }
                        }

                        final boolean[] granted = sys.device.getProtectedData(permissions, prompted, level);
                        final LuaValue[] v = new LuaValue[n + 2];
                        v[0] = valueOf("undefined");
                        v[1] = valueOf(prompted[0]);
                        for (int i = 0; i < n; i++) {
                            v[i + 2] = valueOf(granted[i]);
                        }
                        return varargsOf(v);
                    }
                    else if (which >= 0) {
                        // Known data keys return the value or nil, plus whether the user was
                        // prompted; unknown keys fall through to nil, false.
                        final boolean[] prompted = new boolean[1];
                        final String data = sys.device.getProtectedData(which, level, prompted);
                        return varargsOf(data == null ? NIL : valueOf(data), valueOf(prompted[0]));
                    }
                    return varargsOf(NIL, FALSE);
                }

                case DEVICE_SHOWKEYBOARD:
                    // true sends flag 16 and false 32 to configure, with no new root; only a 0
                    // result counts as success.
                    return sys.screen.configure(args.checkboolean(1) ? 16 : 32, null) == 0 ? valueOf(true) : varargsOf(FALSE, valueOf("not implemented"));

                case DEVICE_GETMODE:
                    // Unknown modes fall through to argerror, which raises, so the return after it
                    // is not reached.
                    switch (args.checkint(1)) {
                        case MODE_AIRPLANE: return valueOf(sys.device.isAirplaneModeOn());
                        case MODE_SILENT: return valueOf(sys.device.isSilentModeOn());
                    }
                    argerror(1, "unknown mode");
                    return NONE;

                case DEVICE_BATTERY: {
                    // -1 from either getter means unknown and becomes nil; a charging status of 1
                    // becomes true and any other known value false.
                    final int level = sys.device.getBatteryLevel();
                    final int status = sys.device.isBatteryCharging();
                    return varargsOf(level != -1 ? valueOf(level) : NIL,
                                     status != -1 ? valueOf(status == 1) : NIL);
                }

                case DEVICE_SIGNAL_LEVEL:
                    return valueOf(sys.device.getSignalStrength());

                case DEVICE_AVAILMEM: {
                    // Collecting garbage first makes the figure include memory just freed; bytes
                    // are divided by 1024, e.g. 2097152 free bytes are reported as 2048.
                    System.gc();
                    return valueOf((int)(Runtime.getRuntime().freeMemory() / 1024));
                }

                case DEVICE_TOTALMEM:
                    return valueOf((int)(Runtime.getRuntime().totalMemory() / 1024));

                case DEVICE_BROWSER:
                    return valueOf(sys.device.openBrowser(args.checkjstring(1),
                                                          optNetOptions(args, 2)));

                case DEVICE_CREDENTIALS: {
                    // Called as __index(table, key) from device.credentials; a found value is
                    // stored in the table under the same key so the next read does not come back
                    // here.
                    final LuaTable creds = args.checktable(1);
                    final LuaString field = args.checkstring(2);
                    final int which = deviceIdKey(field.toString());
                    final String result = sys.device.getProtectedData(which, 1, null);
                    if (result != null) {
                        final LuaString value = valueOf(result);
                        creds.set(field, value);
                        return value;
                    }
                    return NIL;
                }
                case DEVICE_VIBRATE:
                {
                    sys.device.vibrate(args.checkint(1));
                    return NONE;
                }
                case DEVICE_SETMENUS: {
                    // Only the type of argument 1 is checked; the call answers false and "not
                    // implemented".
                    args.checktable(1);
                    return varargsOf(FALSE, valueOf("not implemented"));
                }

                case DEVICE_PATHS: {
                    // __index handler for device.paths: only "sd" and "internal" map to drives,
                    // other names pass -1 to getPath; found paths are cached in the table.
                    final LuaTable paths = args.checktable(1);
                    final LuaString field = args.checkstring(2);
                    final int drive = devicePathKey(field.toString());
                    final String result = sys.device.getPath(drive);
                    if (result != null) {
                        final LuaString value = valueOf(result);
                        paths.set(field, value);
                        return value;
                    }
                    return NIL;
                }

                case DEVICE_GPS: {
                    LuaTable gps = new LuaTable(0,3);
                    // null means no GPS status; otherwise entries 1 to 3 of the status array are
                    // stored under the names at the same positions in Gps.GPS_VALUES.
                    boolean[] status = sys.gps.gps();
                    if (status != null) {
                        for (int i=1; i<=3; i++) {
                            gps.set(Gps.GPS_VALUES[i], valueOf(status[i]));
                        }
                        return gps;
                    } 
                    else {
                        return NIL;
                    }
                }

                case DEVICE_UPGRADE: {
                    // The callback at argument 2 is optional; argument 3 is required and turned
                    // into a Java string through ByteSegment.toString.
                    sys.device.upgrade(args.checkboolean(1),optSysCallbackArg(args,2),checkByteSegment(args,3).toString());
                    return NONE;
                }

                case DEVICE_PUSH_REGISTER: {
                    // Options are optional; missing fields give port 0 and null services and url.
                    // The result is true on success and nil otherwise.
                    final LuaTable options = args.opttable(2, null);
                    int port = 0;
                    String androidService = null;
                    String rimService = null;
                    String serverUrl = null;
                    if (options != null) {
                        port = options.get("port").optint(0);
                        androidService = options.get("android_service").optjstring(null);
                        rimService = options.get("rim_service").optjstring(null);
                        serverUrl = options.get("url").optjstring(null);
                    }            
                    return sys.device.registerPush(args.checkboolean(1), port, androidService, rimService, serverUrl) ? TRUE:NIL;
                }
                
                case DEVICE_CAPS: {
                    // Each capability is stored under its DEVICE_CAPS_KEY_* name, so scripts read
                    // fields such as caps.lte.
                    LuaTable caps = new LuaTable(0,3);
                    caps.set(DEVICE_CAPS_KEY_RTSPSEEK, valueOf(sys.device.getCapsRtspseek()));
                    caps.set(DEVICE_CAPS_KEY_PGDLSEEK, valueOf(sys.device.getCapsPgdlseek()));
                    caps.set(DEVICE_CAPS_KEY_FMP4, valueOf(sys.device.getCapsFmp4()));
                    caps.set(DEVICE_CAPS_KEY_PGDL, valueOf(sys.device.getCapsPgdl()));
                    caps.set(DEVICE_CAPS_KEY_EHRPD, valueOf(sys.device.getCapsEHRPD()));
                    caps.set(DEVICE_CAPS_KEY_LTE, valueOf(sys.device.getCapsLTE()));
                    caps.set(DEVICE_CAPS_KEY_HTTPCACHE, valueOf(sys.device.getCapsHttpCache()));
                    return caps;
                    
                }
                case DEVICE_PUSH_ENABLED: {
                    return sys.device.pushEnabled() ? TRUE:NIL;
                }
                
                case DEVICE_TVOUT : {
                    // nil when the device reports no tv-out, otherwise the current tvOut value.
                    return sys.device.hasTvOut()?valueOf(sys.device.tvOut()):NIL;
                }
                
                case DEVICE_PHONECALL : {
                    return valueOf(sys.device.phoneCall());
                }
                
                case DEVICE_UNIMPLEMENTED:                    
                    return NIL;

                case DEVICE_LOCALIZE: {
                    LuaTable locale = new LuaTable();
                    locale.set(DEVICE_LOCALE_LANGUAGE, valueOf(sys.device.getDeviceLanguage()));
                    return locale;
                }
                case DEVICE_MACADDR: {
                    return valueOf(sys.device.getDeviceMacAddr());
                }
                
                case GPS: {
                    // All three timing arguments are optional non-negative integers defaulting to
                    // 0; the callback receives onLocation or onLocationError results through
                    // SysClosureCallback.
                    final int initDelay = optNatural(args, 2, 0, false);
                    final int loopDelay = optNatural(args, 3, 0, false);
                    final int repeatCount = optNatural(args, 4, 0, false);
                    return pushTask(sys.gps.location(checkSysCallbackArg(args, 1), initDelay, loopDelay, repeatCount, null));
                }
                
                case DECODE: {
                    final LuaString buf = args.checkstring(1);
                    // The image is decoded from the string's backing bytes; the optional x and y
                    // (default 0) travel in the DecodeCallback and become the position of the
                    // image op it delivers.
                    sys.paint.decode(buf.m_bytes, buf.m_offset, buf.m_length,
                                     checkDecodeCallback(args, 2, args.optint(3, 0), args.optint(4, 0)));
                    return NONE;
                }
                case SIZE: {
                    // Needs image op userdata; the size comes from the image object it holds.
                    final ImgPaintOp mdv = toImgPaintOp(args, 1);
                    final int w = sys.paint.getImageWidth(mdv.image);
                    final int h = sys.paint.getImageHeight(mdv.image);
                    return varargsOf(valueOf(w), valueOf(h));
                }
                case TILE: {
                    return pushPaintOp(tile(args));
                }
                case NINEPATCH : {
                    return pushPaintOp(ninepatch(args));
                }
                case CALENDAR :
                    {
                        // Title and body strings and start and end integers are required; the
                        // repeat interval string and repeat-until integer default to null and 0.
                        String repInterval = null;
                        int repUntil = 0;
                        String title= args.checkjstring(1);
                        String body= args.checkjstring(2);
                        int pstart= args.checkint(3);
                        int pend= args.checkint(4);
                        repInterval= args.optjstring(5,repInterval);
                        repUntil= args.optint(6,repUntil);
                        return pushTask(sys.calendar.calendarEvent(title,body,pstart,pend,repInterval,repUntil));
                     }
                //--------------------------------------------------------------
                default:
                    // Opcodes without a case here, INIT among them, return no values.
                    return NONE;
            }
        } catch (IllegalArgumentException iae) {
            // error raises, so the return below is not reached.
            error("bad argument " + iae.getMessage() + " to " + name);
            return NONE;
        }
    }

    /**
     * Class.forName failures become NoClassDefFoundError, an Error that invoke's
     * IllegalArgumentException handler does not catch.
     */
    static Class classForName( final String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( final ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

// Util

    static String[][] toHeaders(Varargs args, int index) {
        // nil gives null. Each key of the table becomes one name/value pair, both turned into Java
        // strings, so {["Content-Length"]=5} gives {"Content-Length", "5"}; pair order follows
        // LuaTable.keys.
        if (args.isnil(index)) return null;
        LuaTable t = args.checktable(index);
        LuaValue[] keys = t.keys();
        int n = keys.length;
        String[][] h = new String[n][2];
        for (int i = 0; i < n; i++) {
            h[i][0] = keys[i].toString();
            h[i][1] = t.get(keys[i]).toString();
        }
        return h;
    }

    // convert name/table pairs to name/JSON string pairs
    static String[][] toPolicys(Varargs args, int index) {
        if (args.isnil(index)) return null;
        LuaTable t = args.checktable(index);
        LuaValue[] keys = t.keys();
        int n = keys.length;
        String[][] h = new String[n][2];
        for (int i = 0; i < n; i++) {
            h[i][0] = keys[i].toString();
            // Each value must be a table; when no AbstractPlatformUtils instance exists, its JSON
            // slot stays null.
            if ( AbstractPlatformUtils.instance != null)
                h[i][1] = AbstractPlatformUtils.instance.encodeJson(t.get(keys[i]).checktable());
        }
        return h;
    }
    
    static LuaValue toTable(String[][] headers) {
        // Builds the table handed to the HTTP_HEADERS callback from the platform's name/value
        // rows.
        if (headers == null) return NIL;
        int n = headers.length;
        LuaTable table = new LuaTable(n, 0);
        for (int i = 0; i < n; i++) {
            // Rows that are null or shorter than two entries are skipped.
            if (headers[i] == null || headers[i].length < 2) continue;
            // Names are lower-cased with Locale.ROOT, so headers differing only in case merge and
            // the result does not depend on the device locale.
            String key = headers[i][0].toLowerCase(Locale.ROOT);
            LuaValue val = valueOf(headers[i][1]);
            LuaValue old = table.get(key);
            // A repeated name is joined to the earlier value with comma, e.g. Set-Cookie: a and
            // set-cookie: b give set-cookie = "a\n b".
            if (!old.isnil())
                val = old.concat(comma.concat(val));
            table.set(key, val);
        }
        return table;
    }

    /**
     * 1-based array of the strings; used for cache keys both returned at once and passed to
     * callbacks.
     */
    static LuaTable toStringList(String[] keys) {
        int n = keys.length;
        LuaTable t = new LuaTable(n, 0);
        for (int i = 0; i < n; i++)
            t.set(i + 1, valueOf(keys[i]));
        return t;
    }

    static LuaString toStrValue(ByteSegment val) {
        // Builds a Lua string over the segment's bytes, offset and length.
        return valueOf(val.m_bytes, val.m_offset, val.m_length);
    }

    static ByteSegment checkByteSegment(Varargs args, int index) {
        LuaString val = args.checkstring(index);
        // Wraps the Lua string's backing array with its offset and length, so the segment covers
        // exactly the string's bytes.
        return new ByteSegment(val.m_bytes, val.m_offset, val.m_length);
    }

    static ByteSegment optByteSegment(Varargs args, int index) {
        // nil gives null; any other value goes through checkstring and raises if it is not a
        // string.
        if (args.isnil(index)) return null;
        LuaString val = args.checkstring(index);
        return new ByteSegment(val.m_bytes, val.m_offset, val.m_length);
    }

    /**
     * Returns the argument as a non-negative int, or defvalue when it is nil. A non-integer is
     * rejected unless allowFloats is set, in which case it is truncated, e.g. 2.7 gives 2. A
     * negative value, or a negative default reached through nil, raises "expected nil or
     * non-negative int", which is how checkNatural makes its argument required.
     */
    static int optNatural(Varargs args, int narg, int defvalue, boolean allowFloats) {
        final LuaValue n = args.optnumber(narg, null);
        // -1 marks a rejected number so the single check below raises for it.
        if (n != null) defvalue = n.isint() || allowFloats ? n.toint() : -1;
        if (defvalue < 0) argerror(narg, "expected nil or non-negative int");
        return defvalue;
    }

    /**
     * Default -1 with floats allowed: nil and negatives raise, and 3.9 is accepted as 3.
     */
    static int checkNatural(Varargs args, int narg) {
        return optNatural(args, narg, -1, true);
    }

    /**
     * nil leaves 0 and raises, as does any value that truncates to 0 or less, e.g. 0.5.
     */
    static int checkPositive(Varargs args, int narg) {
        int rv = 0;
        final LuaValue n = args.optnumber(narg, null);
        if (n != null) rv = n.toint();
        if (rv <= 0) argerror(narg, "expected positive int");
        return rv;
    }
    private String optHttpMethod(Varargs args, int narg, String defvalue) {
        // Upper-cased with Locale.ROOT, so any letter case matches the list below; other methods
        // raise an argument error.
        String method = args.optjstring(narg, defvalue).toUpperCase(Locale.ROOT);
        if (!"GET".equals(method) &&
            !"POST".equals(method) &&
            !"HEAD".equals(method) &&
            !"TRACE".equals(method) &&            
            !"PUT".equals(method) &&
            !"OPTIONS".equals(method) &&
            !"DELETE".equals(method)) {
            argerror(narg, "expected HTTP method");
            method = null;
        }
        return method;
    }

    /**
     * Parses the optional net options table into an Options object; nil gives Options.DEFAULT.
     * Each key must be one of the known names, else a Lua error naming the key is raised.
     */
    private Options optNetOptions(Varargs args, int narg) {
        LuaTable t = args.opttable(narg, null);
        if (t == null) return Options.DEFAULT;

        String proxyHost = null;
        int proxyPort = 0;
        int useProxy = 0;
        int buffer = 0;
        String apn = null;
        int iface = 0;
        String apnUser = null;
        String apnPasswd = null;

        byte[] license = null;
        int license_offset = 0;
        int license_length = 0;
        boolean tvout = false;

        String[][] policy = null;
        long servertime = 0;

        // Walks the table with next, starting from nil and stopping when next returns nil as the
        // key.
        for ( LuaValue key = NIL; ; )
        {
            Varargs next = t.next( key );
            if ( next.arg1().isnil() )
                break;

            key = next.optstring( 1, EMPTYSTRING );
            final LuaValue val = next.arg( 2 );
            // proxy true gives 1 and false 2; leaving it out keeps 0, so the three states stay
            // distinct.
            if ( key.equals( USE_PROXY ) ) {
                if(val.checkboolean())
                {
                    useProxy=1;
                }
                else
                {
                    useProxy=2;
                }
            } else if ( key.equals( NET_INTERFACE ) ) {
                // wifi maps to 2, the mobile names to 1 and any other name to -1.
                final String ifaceName = val.checkjstring();
                if ("wifi".equals(ifaceName)) {
                    iface = 2;
                } else if ("mobile".equals(ifaceName) ||
                           "cdma".equals(ifaceName) ||
                           "gsm".equals(ifaceName) ||
                           "wimax".equals(ifaceName))
                {
                    iface = 1;
                }
                else {
                    iface = -1;  //invalid input
                }
            } else if ( key.equals( PROXY_HOST ) ) {
                proxyHost = val.checkjstring();

            } else if ( key.equals( PROXY_PORT ) ) {
                proxyPort = val.checkint();

            } else if ( key.equals( APN ) ) {
                apn = val.checkjstring();

            } else if ( key.equals( APN_USERNAME ) ) {
                apnUser = val.checkjstring();

            } else if ( key.equals( APN_PASSWORD ) ) {
                apnPasswd = val.checkjstring();

            } else if ( key.equals( TV_OUT ) ) {
            	tvout = val.checkboolean();
            } else if ( key.equals( BUFFER_OPTION ) ) {
            	buffer = val.checkint();
            } else if ( key.equals( LICENSE ) ) {
                // Keeps the string's backing array together with its offset and length.
                final LuaString bytes = val.checkstring();
                license = bytes.m_bytes;
                license_offset = bytes.m_offset;
                license_length = bytes.m_length;
            } else if ( key.equals( POLICY ) ) {
                // The old key is logged and otherwise ignored.
                sys.log.log("options.policy is now deprecated, use options.policy_v2 instead", new IllegalArgumentException("Invalid option 'policy'"));
            } else if ( key.equals( POLICY2) ) {
                // next holds key then value, so index 2 is the value: a table of name/table pairs
                // converted by toPolicys.
                policy = toPolicys( next, 2 );
            }  else if ( key.equals( SERVERTIME) ) {
                servertime = val.checklong();
            } else {
                error( "unrecognized net option: " + key );
            }
        }
        // Options never given keep the zero, null or false values declared above.
        return new Options(apn, apnUser, apnPasswd,
                           proxyHost, proxyPort, useProxy, iface,
                           license, license_offset, license_length,
                           buffer, tvout, policy, servertime);
    }

    /**
     * SEEK_START (16) unless argument narg is given; any integer is accepted.
     */
    private int optOrigin(Varargs args, int narg) {
        int origin = 16;
        if (!args.isnil(narg)) origin = args.checkint(narg);
        return origin;
    }

    /**
     * Loads a resource as bytes, or null when it is missing or cannot be read.
     */
    private byte[] resource(Varargs args, String name) {
        byte[] retval = null;
        LuaValue t = NIL;
        // When the calling Lua function's environment has a string _PACKAGE, it becomes a prefix
        // with dots turned into slashes and no separator added, e.g. _PACKAGE "app.ui." and
        // "logo.png" give "app/ui/logo.png".
        LuaFunction caller = LuaThread.getCallstackFunction(1);
        if (caller != null) {
            final LuaValue pkg = caller.getfenv().get(_PACKAGE);
            if (pkg.isstring())
                name = pkg.toString().replace('.', '/') + name;
        }
        final InputStream is = BaseLib.FINDER.findResource(name);
        if (is != null) {
            try {
                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final byte[] buf = new byte[2048];
                    // Copies in 2048-byte chunks until read returns -1; the finally closes the
                    // stream even when reading fails.
                    for ( int n; ( n = is.read( buf ) ) >= 0; ) {
                        baos.write( buf, 0, n );
                    }
                    retval = baos.toByteArray();
                } finally {
                    is.close();
                }
            } catch (Exception ioe) {
                // Read failures are logged and give null, which the RESOURCE branch reports as
                // "not found".
                retval = null;
                sys.log.log("warn: error loading resource(" + name + ")", ioe);
            }
        }
        return retval;
    }

    /**
     * Builds a clip op around argument 1; x, y, width and height may each be a number or a paint
     * variable.
     */
    private PaintOp clip(Varargs args) {
        final PaintOp subop = toPaintOp(args, 1);
        int[] indices = null;
        Param[] vars = null;
        // A variable among arguments 2 to 5 switches to the variable path, where all four go
        // through maybeVar.
        final boolean hasVars =
            args.isuserdata(2) ||
            args.isuserdata(3) ||
            args.isuserdata(4) ||
            args.isuserdata(5);

        final int cx;
        final int cy;
        final int cw;
        final int ch;
        if (hasVars) {
            vars = new Param[4];
            // Four slots for parameter positions plus a fifth that counts how many are used.
            indices = new int[5];
            indices[4] = 0;
            cx = maybeVar(args, 2, 0, indices, vars);
            cy = maybeVar(args, 3, 1, indices, vars);
            cw = maybeVar(args, 4, 2, indices, vars);
            ch = maybeVar(args, 5, 3, indices, vars);
        } else {
            cx = args.checkint(2);
            cy = args.checkint(3);
            // Without variables, width and height default to 32767 while x and y are required; on
            // the variable path nil gives 0 instead.
            cw = args.optint(4, 32767);
            ch = args.optint(5, 32767);
        }
        MetadataValue clip = sys.paint.clip(subop, cx, cy, cw, ch);
        PaintOp result = clip;
        // varop binds the recorded variables to their parameter positions on the clip op.
        if (hasVars)
            result = sys.paint.varop(clip, indices, vars, indices[4]);
        return result;
    }

    private PaintOp glyph(Varargs args) {
        PaintOp subop = toPaintOp(args, 1);
        final int sx = args.checkint(2);
        final int sy = args.checkint(3);
        final int dx = args.checkint(4);
        final int dy = args.checkint(5);
        // Width and height default to 32767 and the values ax and ay to 0.
        final int dw = args.optint(6, 32767);
        final int dh = args.optint(7, 32767);
        final int ax = args.optint(8, 0);
        final int ay = args.optint(9, 0);
        if(dw<=0 || dh<=0) // no subop when width or height is not positive
            subop = null;
        return sys.paint.glyph(subop, sx, sy, dx, dy, dw, dh, ax, ay);
    }

    private PaintOp tile(Varargs args)
    {
        PaintOp subop = toPaintOp(args, 1);
        // Tile width and height must be positive; the offsets at arguments 4 and 5 default to 0.
        final int sw = checkPositive(args, 2);
        final int sh = checkPositive(args, 3);
        final int sx = args.optint(4,0);
        final int sy = args.optint(5,0);
        if( sw>0 && sh >0)
            return sys.paint.tile(subop,sw,sh,sx,sy);
        return sys.paint.tile(null,sw,sh,sx,sy);
    }

    private PaintOp ninepatch ( final Varargs args )
    {
        final PaintOp subop = toPaintOp( args, 1 );
        // Arguments 2 and 3 must be non-negative, 4 to 7 positive, and 8 is an optional int
        // defaulting to 0.
        return sys.paint.ninepatch( subop, checkNatural( args, 2 ), checkNatural( args, 3 ),
                                     checkPositive( args, 4 ), checkPositive( args, 5 ),
                                     checkPositive( args, 6 ),
                                     checkPositive( args, 7 ),
                                     args.optint( 8, 0 ) );

    }

    /**
     * Finishes an op built with the setPaintParam helpers: with no recorded variables the op is
     * returned as is, else varop wraps it with the recorded parameter positions and variables.
     */
    private Paint.PaintOp wrapPaintOp(final MetadataValue value)
    {
        PaintOp op = value;
        int n = paintOpCtorParamCount;
        if (n > 0) {
            // The count is cleared before varop so the next op starts empty even though the arrays
            // are reused.
            paintOpCtorParamCount = 0;
            op = sys.paint.varop(value, paintOpCtorParamIndices, paintOpCtorParams, n);
        }
        return op;
    }
    
    /**
     * Starts from a full-size fill and overwrites parameters from the arguments. Argument 1 is
     * required and goes to parameter 11; arguments 2 to 5 go to parameters 0 to 3 and may be nil,
     * keeping what sys.paint.fill set. E.g. fill(c, 10, 20) sets parameters 11, 0 and 1.
     */
    private PaintOp fill(Varargs args)
    {
        MetadataValue fillOp = sys.paint.fill(0, 0, 0, 32767, 32767);
        
        // Clears the shared count before recording variables for this op.
        paintOpCtorParamCount = 0;
        setPaintParamFromStack(fillOp, 11, args, 1, false);
        setPaintParamFromStack(fillOp, 0, args, 2, true);
        setPaintParamFromStack(fillOp, 1, args, 3, true);
        setPaintParamFromStack(fillOp, 2, args, 4, true);
        setPaintParamFromStack(fillOp, 3, args, 5, true);
        
        return wrapPaintOp(fillOp);
    }
    
    private Varargs image(Varargs args) 
    {
        final LuaString string = args.checkstring(1);

        Object o = null;
        // Decoding errors are swallowed and leave o null, so a bad image returns nil rather than
        // raising.
        try {
            o = sys.paint.loadImage(new ByteArrayInputStream(string.m_bytes, string.m_offset, string.m_length));
        } catch (Exception ignored) {
        }

        Varargs varargs;
        if (o != null) {
            MetadataValue result = sys.paint.image(o);
            final XYValue mdv = (XYValue)result;

            paintOpCtorParamCount = 0;
            // Optional x and y at arguments 2 and 3 may be numbers or paint variables.
            setPaintParamFromStack(mdv, 0, args, 2, true);
            setPaintParamFromStack(mdv, 1, args, 3, true);

            // Returns the op with the decoded image's width and height.
            varargs = varargsOf(pushImageOp(wrapPaintOp(result)),
                                valueOf(sys.paint.getImageWidth(o)),
                                valueOf(sys.paint.getImageHeight(o)));
        } else {
            varargs = NIL;
        }
        return varargs;
    }
    
    /**
     * Wraps argument 1 in a translation; argument 2 is required and argument 3 optional, each a
     * number or paint variable.
     */
    private PaintOp trans(Varargs args)
    {
        PaintOp subop = toPaintOp(args, 1);
        MetadataValue transPop = sys.paint.translate(subop, 0, 0);
        final XYValue mdv = (XYValue)transPop;

        setPaintParamFromStack(mdv, 0, args, 2, false);
        setPaintParamFromStack(mdv, 1, args, 3, true);

        return wrapPaintOp(transPop);
    }
    
    /**
     * Builds a list op either from one table, which must be the last argument, or from paint op
     * arguments; nil entries are skipped in both forms.
     */
    private PaintOp list(Varargs args) 
    {   
        s_paintOpArgs.setSize( 0 );
        try
        {
            final LuaTable tbl = constructFromTable(args, 1);
            if (tbl != null) {
                final int n = tbl.length();
                for (int i = 1; i <= n; ++i) {
                    // A nil entry in the table is skipped; any other non-op raises with its table
                    // index.
                    final PaintOp op = (PaintOp)checkuserdata(args, tbl, i, (paintOpClass != null) ? paintOpClass : (paintOpClass=SysBinding.classForName("com.symerex.client.sys.Paint$PaintOp")), true);
                    if (op != null)
                        s_paintOpArgs.addElement(op);
                }
                MetadataValue listPop = sys.paint.list(s_paintOpArgs);

                paintOpCtorParamCount = 0;
                // The table's i, n, i0 and i1 fields become sequence parameters of the list op.
                setSequenceValuesFromTable(listPop, tbl);
                return wrapPaintOp(listPop);
            }
            
            // No table: each non-nil argument from 1 on must be a paint op.
            return sys.paint.list(toVarArgsPaintOps(args, 1, s_paintOpArgs));
        }
        finally
        {
            // Emptied again so the shared vector holds no references to this call's ops.
            s_paintOpArgs.setSize( 0 );
        }
    }
    
    private PaintOp video(Varargs args)
    {
        final int x = args.checkint(1);
        final int y = args.checkint(2);
        // Position may be any integer; width and height must be non-negative.
        final int w = checkNatural(args, 3);
        final int h = checkNatural(args, 4);
        return sys.paint.video(x, y, w, h);
    }
    
    private Varargs font(Varargs args)
    {
        paintOpCtorParamCount = 0;
        final String name = args.checkjstring(1);
        final int color = args.checkint(2);
        final int size = args.checkint(3);
        final int style = args.optint(4, 0);
        // A fifth numeric argument selects the font overload that takes a horizontal scale.
        final LuaValue scaleX = args.optnumber(5, null);
        final SysFont f = scaleX != null
                ? sys.paint.font(name, color, size, style, scaleX.tofloat()) : sys.paint.font(name, color, size, style);
        // Returns the font handle with FONT_METATABLE, so its methods resolve, followed by height,
        // ascent and descent.
        return varargsOf(new LuaValue[] { 
                userdataOf(f, FONT_METATABLE),
                valueOf(f.height()),
                valueOf(f.ascent()),
                valueOf(f.descent()) 
        });
    }
    
    private PaintOp font_text(Varargs args)
    {
        final SysFont f = toSysFont(args, 1);
        final String s = args.checkjstring(2);
        // The text op covers the whole string, from 0 to its length; x and y at arguments 3 and 4
        // are optional numbers or variables.
        MetadataValue textPop = sys.paint.text(f, s, 0, 0, 0, s.length());
        final XYValue mdv = (XYValue)textPop;
        paintOpCtorParamCount = 0;
        setPaintParamFromStack(mdv, 0, args, 3, true);
        setPaintParamFromStack(mdv, 1, args, 4, true);
        return wrapPaintOp(textPop);
    }
    
    /**
     * Chooses sequence parameters from the fields present. With i: i goes to 14 (required) and n
     * to 16. Without i but with n: n goes to 16 with i0 at 12 when i0 is given, otherwise n to 15
     * with i1 at 13. With neither, i0 and i1 go to 12 and 13, both optional. Numbers become
     * variables in the first two cases, so {op1, op2, i=3} binds sys.paint.var(3), the same call
     * paint.var(3) makes.
     */
    private void setSequenceValuesFromTable(final MetadataValue mdv, final LuaTable args) {
        final LuaValue i = args.get(I);
        final LuaValue n = args.get(N);
        if (!i.isnil()) {
            setPaintParamFromTable(mdv, 14, I, i, false, true);
            setPaintParamFromTable(mdv, 16, N, n, true, true);
        }
        else {
            final LuaValue i0 = args.get(I0);
            final LuaValue i1 = args.get(I1);
            if (!n.isnil()) {
                if (!i0.isnil()) {
                    setPaintParamFromTable(mdv, 16, N, n, false, true);
                    setPaintParamFromTable(mdv, 12, I0, i0, true, true);
                }
                else {
                    setPaintParamFromTable(mdv, 15, N, n, false, true);
                    setPaintParamFromTable(mdv, 13, I1, i1, true, true);
                }
            }
            else {
                setPaintParamFromTable(mdv, 12, I0, i0, true, false);
                setPaintParamFromTable(mdv, 13, I1, i1, true, false);
            }
        }
    }
    
    /**
     * Reports a bad field by name, e.g. "field i: expecting Paint Variable or number, was
     * boolean".
     */
    private void setPaintParamFromTable(final MetadataValue mdv, final int paramIndex, final LuaString key, final LuaValue v, boolean allowNil, boolean forceVar) {
        try {
            setPaintParamArg(mdv, paramIndex, v, allowNil, forceVar);
        }
        catch (IllegalArgumentException iae) {
            throw new LuaError("field " + key + ": " + iae.getMessage());
        }
    }
    
    /**
     * Reports a bad argument by position, e.g. "bad argument #2: expecting Paint Variable or
     * number, was table".
     */
    private void setPaintParamFromStack(final MetadataValue mdv, final int paramIndex, final Varargs args, final int stackPos, final boolean allowNil) {
        try {
            setPaintParamArg(mdv, paramIndex, args.arg(stackPos), allowNil, false);
        }
        catch (IllegalArgumentException iae) {
            throw new LuaError("bad argument #" + stackPos + ": " + iae.getMessage());
        }
    }
    
    /**
     * Stores a number straight into the op's parameter, or records a paint variable for
     * wrapPaintOp to bind later.
     */
    private void setPaintParamArg(final MetadataValue mdv, final int paramIndex, LuaValue v, final boolean allowNil, boolean forceVar) {
        Param p = null;
        // numeric strings are treated as numbers
        if (v.type() == LuaValue.TSTRING) {
            final LuaValue n = v.tonumber();
            if (!n.isnil())
                v = n;
        }
        final int ltype = v.type();
        // The number is truncated through long to int; with forceVar it selects a variable by that
        // number instead of being stored directly.
        if (ltype == LuaValue.TNUMBER) {
            final int i = (int)v.tolong();
            if (forceVar) {
                p = sys.paint.var(i);
            }
            else {
                mdv.set(paramIndex, i);
            }
        }
        else if (ltype == LuaValue.TUSERDATA) {
            // Userdata must be a Paint.Param.
            final Object o = v.checkuserdata();
            if (!(o instanceof Param)) {
                throw new IllegalArgumentException("expecting Paint Variable or number, was " + o.getClass());
            }
            p = (Paint.Param)o;
        }
        else if (ltype != LuaValue.TNIL) {
            throw new IllegalArgumentException("expecting Paint Variable or number, was " + v.typename());
        }
        else if (!allowNil) {
            // nil leaves the parameter unchanged when allowNil is set and raises otherwise.
            throw new IllegalArgumentException("expecting Paint Variable or number, was nil");
        }
        if (p != null) {
            final int i = paintOpCtorParamCount++;
            // The thirteenth variable for one op raises, since the shared arrays hold MAX_PARAMS
            // entries.
            if (paintOpCtorParamCount > MAX_PARAMS) {
                throw new IllegalArgumentException("Too many paint variables in one PaintOp");
            }
            paintOpCtorParamIndices[i] = paramIndex;
            paintOpCtorParams[i] = p;
        }
    }

    /**
     * Returns the table at pos, or null when that argument is not a table; a table followed by
     * more arguments raises.
     */
    private LuaTable constructFromTable(Varargs args, int pos) {
        LuaTable table=null;
        if (args.istable(pos)) {
            if (args.narg() > pos) error("bad argument #" + pos + " (table must be last argument)");
            table = args.checktable(pos);
        }
        return table;
    } 


    /**
     * Reads the current values of the given variables, one int each, in argument order; each
     * argument must be a paint variable.
     */
    private Varargs getVars(Varargs args) {
        final int n = args.narg();
        final Param[] params = new Param[n];
        int i;
        for (i = 0; i < n; i++)
            params[i] = toVar(args, i + 1);
        final int[] values = sys.paint.getvars(params);
        LuaValue[] v = new LuaValue[n];
        for (i = 0; i < n; i++)
            v[i] = valueOf(values[i]);
        return varargsOf(v);
    }

    private Varargs setVars(Varargs args) {
        // Arguments come in (variable, value) pairs; an odd trailing argument is ignored because n
        // rounds down.
        final int n = args.narg() / 2;
        final Param[] params = new Param[n];
        final Paint.Value[] values = new Paint.Value[n];
        for (int i = 0, j = 1; i < n; i++) {
            params[i] = (Paint.Param)args.checkuserdata(j++, (paramClass != null) ? paramClass : (paramClass=SysBinding.classForName("com.symerex.client.sys.Paint$Param")));
            // A table value becomes a bezier animation; anything else must be an int and becomes a
            // constant.
            if (args.istable(j))
                values[i] = tobezier(args.checktable(j++));
            else
                values[i] = sys.paint.constant(args.checkint(j++));
        }
        sys.paint.setvars(params, values);
        return NONE;
    }

    /**
     * Builds a bezier from a table of points or from one point. FLAGS gives the start value, loop
     * adds bit 1 and cvel bit 2, e.g. {{0,0},{10,20}, loop=true} gives spline {{0,0},{10,20}} and
     * flags 1.
     */
    private Value tobezier(LuaTable table) {
        int flags = table.get(FLAGS).optint(0);
        final int n = table.length();
        int[][] spline;
        LuaValue t0 = table.get(1);
        // The first element decides the shape: a table means a list of points, anything else means
        // the table itself is the only point.
        if (t0.type() == LuaValue.TTABLE) {
            spline = new int[n][];
            for (int i = 0; i < n;)
                spline[i] = tosplinepoint((LuaTable)table.get(++i));
        }
        else
            spline = new int[][] { tosplinepoint(table) };
        if (table.get(LOOP).toboolean())
            flags |= 1;
        if (table.get(CVEL).toboolean())
            flags |= 2;
        return sys.paint.bezier(flags, spline);
    }

    /**
     * Converts the array part 1..n to ints through toint.
     */
    private int[] tosplinepoint(LuaTable table) {
        final int n = table.length();
        final int[] p = new int[n];
        for (int i = 0; i < n;)
            p[i] = table.get(++i).toint();
        return p;
    }

    /**
     * Shared by every binding and by DecodeCallback: setPaintParamArg fills them and wrapPaintOp
     * consumes them, so each op build must record and wrap without another build in between.
     */
    private static int[] paintOpCtorParamIndices = new int[MAX_PARAMS];
    private static Param[] paintOpCtorParams = new Param[MAX_PARAMS];
    private static int paintOpCtorParamCount = 0;

    /**
     * Reads one clip argument: nil gives 0, a number is returned as is, and a paint variable is
     * recorded at the next slot with its parameter position while 1 is returned. E.g. clip(op, 5,
     * v, nil, 40) gives cx 5, cy 1 with indices[0] = 1, cw 0, ch 40 and a count of 1.
     */
    private int maybeVar(Varargs args, int argIndex, int param, int[] indices, Param[] vars) {
        int i;
        if (args.isnil(argIndex)) {
            i = 0;
        } else if (args.isuserdata(argIndex)) {
            final Param p = (Param)args.checkuserdata(argIndex, (paramClass != null) ? paramClass : (paramClass=SysBinding.classForName("com.symerex.client.sys.Paint$Param")));
            final int n = indices[indices.length - 1]++;
            indices[n] = param;
            vars[n] = p;
            i = 1;
        } else {
            i = args.checkint(argIndex);
        }
        return i;
    }

    /**
     * Returns the compiled push body when it only builds and returns constants and tables, and
     * throws otherwise: the body comes from a remote party, so it is read as data, not run as code.
     */
    public static LuaValue checkDataChunk(LuaValue chunk) {
        // A function that is not a LuaClosure raises ClassCastException, which
        // onPushReceivedEvent's catch absorbs like the LuaError below.
        Prototype p = ((LuaClosure) chunk).p;
        // Only the main prototype's instructions are scanned; nested prototypes could only be
        // reached through OP_CLOSURE, which the default branch rejects.
        for (int pc = 0; pc < p.code.length; pc++) {
            switch (Lua.GET_OPCODE(p.code[pc])) {
            case Lua.OP_SETLIST:
                // With C 0 the next word is the real C, not an instruction; then it falls
                // through, as allowed.
                if (Lua.GETARG_C(p.code[pc]) == 0)
                    pc++;
            // These instructions only move registers, load constants, booleans and nils, build and
            // fill tables, and return, so what the chunk returns is built from constants and
            // tables.
            case Lua.OP_MOVE: case Lua.OP_LOADK: case Lua.OP_LOADBOOL: case Lua.OP_LOADNIL:
            case Lua.OP_NEWTABLE: case Lua.OP_SETTABLE: case Lua.OP_RETURN:
                break;
            // Anything else, such as a call, a global access or a closure, rejects the whole body.
            default:
                throw new LuaError("push body is not data");
            }
        }
        return chunk;
    }

    /**
     * Each push helper returns nil for a null object, so a failed platform call reaches Lua as nil
     * rather than as a handle.
     */
    private LuaValue pushTask(Schedule.Task task) {
        return task != null ? userdataOf(task, SCHEDULE_METATABLE) : NIL;
    }
    private LuaValue pushSocket(Net.Socket s) {
        return s != null ? userdataOf(s, AIO_METATABLE) : NIL;
    }
    private LuaValue pushPlayer(Media.Playback p) {
        return p != null ? userdataOf(p, MEDIA_METATABLE) : NIL;
    }

    private LuaValue pushPaintOp(Paint.PaintOp p) {
        return p != null ? userdataOf(p, PAINT_METATABLE) : NIL;
    }
    private LuaValue pushImageOp(Paint.PaintOp p) {
        return p != null ? userdataOf(p, PAINT_METATABLE) : NIL;
    }

    /**
     * The argument must be a function; this wrapper holds no schedule, unlike the ones below.
     */
    private Callback checkCallbackArg(Varargs args, int index) {
        return new ClosureCallback(args.checkfunction(index));
    }

    /**
     * nil gives null; in cache.keys and cache.get a null callback means the result is returned at
     * once.
     */
    private SysClosureCallback optSysCallbackArg(Varargs args, int index) {
        final LuaValue f = args.optfunction(index, null);
        return f != null ? new SysClosureCallback(f, sys.schedule) : null;
    }

    private SysClosureCallback checkSysCallbackArg(Varargs args, int index) {
        return new SysClosureCallback(args.checkfunction(index), sys.schedule);
    }

    /**
     * The Aio, Media and Decode wrappers keep the schedule to queue their own notifications.
     */
    private AioCallback checkAioCallbackArg(Varargs args, int index) {
        return new AioCallback(args.checkfunction(index), sys.schedule);
    }

    private MediaCallback checkMediaCallbackArg(Varargs args, int index) {
        return new MediaCallback(args.checkfunction(index), sys);
    }

    private DecodeCallback checkDecodeCallback(Varargs args, int index, int x, int y) {
        return new DecodeCallback(args.checkfunction(index), sys.schedule, x, y);
    }

    /**
     * Adds each non-nil argument from starting to the last as a paint op; with no arguments n is
     * 1, argument 1 is nil, and the list stays empty.
     */
    private Vector toVarArgsPaintOps(Varargs args, int starting, Vector result) {
        final int n = Math.max(1, args.narg());
        result.ensureCapacity(n + 1 - starting);
        for (int i = starting; i <= n; i++) {
            if (!args.arg(i).isnil())
                result.addElement(toPaintOp(args, i));
        }
        return result;
    }

    /**
     * These checkers raise a Lua argument error when the value is not userdata of the expected
     * class.
     */
    static PaintOp toPaintOp(Varargs args, int i) {
        return (PaintOp)args.checkuserdata(i, (paintOpClass != null) ? paintOpClass : (paintOpClass=SysBinding.classForName("com.symerex.client.sys.Paint$PaintOp")));
    }

    static ImgPaintOp toImgPaintOp(Varargs args, int i) {
        return (ImgPaintOp)args.checkuserdata(i, (imgPaintOpClass != null) ? imgPaintOpClass : (imgPaintOpClass=SysBinding.classForName("com.symerex.client.sys.paint.ImgPaintOp")));
    }

    static SysFont toSysFont(Varargs args, int i) {
        return (SysFont)args.checkuserdata(i, (sysFontClass != null) ? sysFontClass : (sysFontClass=SysBinding.classForName("com.symerex.client.sys.Paint$SysFont")));
    }

    static Buffer toPaintBuffer(Varargs args, int i) {
        return (Buffer)args.checkuserdata(i, (bufferClass != null) ? bufferClass : (bufferClass=SysBinding.classForName("com.symerex.client.sys.Paint$Buffer")));
    }

    static Param toVar(Varargs args, int index) {
        return (Param)args.checkuserdata(index, (paramClass != null) ? paramClass : (paramClass=SysBinding.classForName("com.symerex.client.sys.Paint$Param")));
    }

    static Socket toSocket(Varargs args, int i) {
        return (Socket)args.checkuserdata(i, (socketClass != null) ? socketClass : (socketClass=SysBinding.classForName("com.symerex.client.sys.Net$Socket")));
    }

    static Schedule.Task toTask(Varargs args, int i) {
        return (Schedule.Task)args.checkuserdata(i, (taskClass != null) ? taskClass : (taskClass=SysBinding.classForName("com.symerex.client.sys.Schedule$Task")));
    }

    static Playback toPlayback(Varargs args, int i) {
        return (Playback)args.checkuserdata(i, (playbackClass != null) ? playbackClass : (playbackClass=SysBinding.classForName("com.symerex.client.sys.Media$Playback")));
    }

    /**
     * Checks one table entry the way checkuserdata checks arguments, reporting the table index as
     * the argument number.
     */
    private Object checkuserdata(Varargs args, LuaTable tbl, int key, Class expected, boolean allowNil) {
        final LuaValue v = tbl.get(key);
        if (v.type() == LuaValue.TUSERDATA) {
            final Object o = v.checkuserdata();
            if (expected.isInstance(o))
                return o;
            error("bad argument #" + key + " (expected " + expected.getName() + ", got " + o.getClass().getName() + ")");
        } else if (!v.isnil() || !allowNil) {
            error("bad argument #" + key + " (expected userdata, got " + v.typename() + ")");
        }
        return null;
    }

    /**
     * Maps data names to the ids Device.getProtectedData takes; unknown names give -1.
     */
    private int deviceIdKey(String key) {
        return "android_id".equals(key) ? 12
            : "mdn".equals(key) ? 0
            : "nai".equals(key) ? 1
            : "esn".equals(key) ? 2
            : "meid".equals(key) ? 3
            : "imsi".equals(key) ? 4
            : "imei".equals(key) ? 5
            : "pin".equals(key) ? 6
            : "serial".equals(key) ? 9
            : "permissions".equals(key) ? 7
            : "wifi_enable".equals(key) ? 8
            : -1;
    }

    /**
     * Names must match these strings exactly as written; anything else gives -1, which promptuser
     * rejects.
     */
    private int permissionIdKey(String key) {
        return "application_mangement".equals(key) ? 20
            : "bluetooth".equals(key) ? 21
            : "browser_filter".equals(key) ? 22
            : "cross_application_communication".equals(key) ? 23
            : "device_settings".equals(key) ? 24
            : "email".equals(key) ? 26
            : "file_api".equals(key) ? 28
            : "idle_timer".equals(key) ? 29
            : "input_simulation".equals(key) ? 30
            : "internet".equals(key) ? 31
            : "location_data".equals(key) ? 32
            : "media".equals(key) ? 33
            : "orgranizer_data".equals(key) ? 34
            : "phone".equals(key) ? 35
            : "recording".equals(key) ? 36
            : "security_data".equals(key) ? 37
            : "server_network".equals(key) ? 38
            : "themes".equals(key) ? 39
            : "usb".equals(key) ? 40
            : "wifi".equals(key) ? 41
            : -1;
    }

    /**
     * Only sd and internal are known; others give -1.
     */
    private int devicePathKey(String key) {
        return "sd".equals(key) ? 10 : "internal".equals(key) ? 11 : -1;
    }

    /**
     * Builds the argument array for a queued callback: the handle with its metatable, a
     * notification code, then extra values in parameter order. Java picks the overload from the
     * static types, so an int and a long protocol error code use different overloads with the same
     * layout.
     */
    static LuaValue[] box(Object instance, LuaTable mt, int type) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, int intArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), valueOf(intArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, long longArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), valueOf(longArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, int intArg1, int intArg2) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), valueOf(intArg1), valueOf(intArg2) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, String stringArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), LuaString.valueOf(stringArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, String stringArg, int intArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), LuaString.valueOf(stringArg), valueOf(intArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, int intArg, String stringArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), valueOf(intArg), LuaString.valueOf(stringArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, String stringArg, long longArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), LuaString.valueOf(stringArg), valueOf(longArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, String stringArg, float floatArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), LuaString.valueOf(stringArg), valueOf(floatArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, String stringArg, String strArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), LuaString.valueOf(stringArg), LuaString.valueOf(strArg) };
    }

    static LuaValue[] box(Object instance, LuaTable mt, int type, LuaTable tableArg) {
        return new LuaValue[] { userdataOf(instance, mt), valueOf(type), tableArg };
    }

    // packs (width, value) argument pairs into one integer
    public static LuaValue packbits(Varargs args) {
        // Fields are shifted in from the low end, so the first pair ends in the highest bits; each
        // value is masked to its width. E.g. packbits(4, 10, 4, 5) gives 10 << 4 | 5 = 165, and
        // packbits(2, 7) gives 3.
        final int n = args.narg();
        int result = 0;
        int totalbits = 0;
        // An odd last argument has no partner and is ignored.
        for (int i = 1; i < n; ) {
            final int w = args.checkint(i++);
            final int v = args.checkint(i++);
            totalbits += w;
            result <<= w;
            result |= ((1 << w) - 1) & v;
        }
        // The total width is checked after packing, so more than 32 bits raises instead of
        // returning the number.
        if (totalbits > 32)
            error("width of all bit fields exceeds 32");
        return valueOf(result);
    }

    // splits an integer into fields of the given widths, last width is the lowest bits
    public static Varargs unpackbits(Varargs args) {
        // The input is read as a long and cut to an int; fields are taken from the last width
        // backward, so unpackbits(165, 4, 4) returns 10, 5.
        int input = (int)args.checklong(1);
        final int n = args.narg();
        final LuaValue[] v = new LuaValue[n - 1];
        for (int i = n; i > 1; i--) {
            final int width = args.checkint(i);
            v[i - 2] = valueOf(((1 << width) - 1) & input);
            input >>= width;
        }
        return varargsOf(v);
    }

    // converts an array of flat tables with string keys into a JSON array of objects
    public static String luaTableArray2Json(Varargs args, int index) {
        // Builds the JSON text by hand: one object per table entry, each string field written as a
        // number truncated to int or as an escaped string. E.g. {{t="a"}} gives [{"t":"a"}].
        final StringBuffer jsonStr = new StringBuffer("[");
        LuaValue key = NIL;
        int count = 0;
        final LuaTable t = args.opttable(index, null);
        while (true) {
            final Varargs next = t.next(key);
            if (next.arg1().isnil())
                break;
            key = next.arg(1);
            final LuaValue val = next.arg(2);
            if (count > 0)
                jsonStr.append(",");
            // Keys must be numbers and values tables; error raises, so the break after it is not
            // reached.
            if (key.type() != LuaValue.TNUMBER || val.type() != LuaValue.TTABLE) {
                error("wrong type of key in table");
                break;
            }
            jsonStr.append("{");
            int innercount = 0;
            LuaValue k = NIL;
            while (true) {
                final Varargs n = val.next(k);
                if (n.arg1().isnil())
                    break;
                k = n.arg(1);
                final LuaValue v = n.arg(2);
                if (innercount > 0)
                    jsonStr.append(",");
                // Only string keys are written.
                if (k.type() == LuaValue.TSTRING) {
                    jsonStr.append("\"");
                    jsonStr.append(jsonEscape(k.tojstring()));
                    jsonStr.append("\":");
                    switch (v.type()) {
                        case LuaValue.TNUMBER:
                            // Numbers are truncated, so 2.5 is written as 2.
                            jsonStr.append(Integer.toString(v.toint()));
                            break;
                        case LuaValue.TSTRING:
                            jsonStr.append("\"");
                            jsonStr.append(jsonEscape(v.tojstring()));
                            jsonStr.append("\"");
                            break;
                        default:
                            error("wrong type of value in table");
                            break;
                    }
                }
                innercount++;
            }
            jsonStr.append("}");
            count++;
        }
        jsonStr.append("]");
        return jsonStr.toString();
    }

    // escapes a string for use inside a JSON string literal
    private static String jsonEscape(String s) {
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                final String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++)
                    sb.append('0');
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns cache, location and push notifications into queued calls of the Lua function. Cache
     * results start with 0 on success or -1 with a message on error; locations give true and a
     * table, location errors false, nil, message and code.
     */
    private static final class SysClosureCallback extends ClosureCallback implements Cache.CacheNotification, Gps.Notification, Device.PushNotification {
        private final Schedule schedule;

        SysClosureCallback(LuaValue c, Schedule s) {
            super(c);
            schedule = s;
        }

        /**
         * Each notification queues this same callback with its own argument array, so several
         * results may be pending at once.
         */
        public void onCacheError(String description) {
            schedule.queue(this, new LuaValue[]
                {
                    LuaValue.valueOf(-1), valueOf(description)},
                4L);
        }

        public void onCachePersist() {
            schedule.queue(this, new LuaValue[]
                {
                    LuaValue.valueOf(0)},
                4L);
        }

        /**
         * The value may be null, reaching Lua as nil; the key is passed third.
         */
        public void onCacheGet(String key, ByteSegment value) {
            schedule.queue(this, new LuaValue[]
                {
                    LuaValue.valueOf(0),
                    value != null ? toStrValue(value) : NIL,
                    LuaValue.valueOf(key)},
                4L);
        }

        public void onCacheKeys(String[] keys) {
            schedule.queue(this, new LuaValue[]
                {
                    LuaValue.valueOf(0),
                    toStringList(keys)},
                4L);
        }
        
        /* Gps Notification methods */
        public void onLocationError(String error, int errorCode) {
            // Starts with false and nil where onLocation gives true and its table, so the callback
            // can test its first argument.
            schedule.queue(this, new LuaValue[]{ 
                FALSE, NIL, valueOf(error), valueOf(errorCode)},
                4L);
        }

        /**
         * The table has lat, long, accuracy and t.
         */
        public void onLocation(double lat, double lon, double accuracy, long time) {
            LuaTable t = new LuaTable(0,3);
            t.set(LAT, valueOf(lat));
            t.set(LONG, valueOf(lon));
            t.set(ACCURACY, valueOf(accuracy));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] {TRUE, t, NIL}, 2L);
        }

        /**
         * Push registration status: result then port.
         */
        public void onPushStatus(boolean result, int port) {
            schedule.queue(this, new LuaValue[] {valueOf(result), valueOf(port)}, 2L);
        }
    }

    /**
     * Turns socket, file and HTTP notifications into queued calls of the Lua function, with the
     * socket handle first and an aio code second. Incoming packets are merged while a DATA call is
     * still waiting in the queue.
     */
    private static final class AioCallback extends ClosureCallback implements Net.Notification {
        private final Schedule schedule;
        /**
         * The argument array of the DATA call still waiting; onPacket replaces its string entry
         * while that call is pending.
         */
        Object[] args;
        byte[] oldByteArray;

        /**
         * The queued DATA task, or null once PacketCallback has started it; guarded by this
         * object's lock.
         */
        Schedule.Task pendingPacket = null;
        private PacketCallback packetCallback = new PacketCallback();

        AioCallback(LuaValue c, Schedule s) {
            super(c);
            schedule = s;
        }

        // Net.Notification interface
        public void onOpened(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 6), 6L);
        }
        public void onClosed(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 0), 6L);
        }
        public void onError(Socket s, int code, String description) {
            String s1 = description == null?"Aio Error":description;
            schedule.queue(this, box(s, AIO_METATABLE, -1, code, s1), 6L);
        }

        /**
         * Three cases, all under this object's lock. Nothing pending: the packet is queued as DATA
         * and its array remembered. Pending and same array: the string in the pending arguments is
         * replaced by one from the old offset with the length grown, e.g. offset 0 length 100 plus
         * 50 bytes gives length 150, which relies on the new bytes following the old ones in that
         * array. Pending and a different array: nothing is queued and the pending task is
         * returned.
         */
        public Schedule.Task onPacket(Socket s, byte[] data, int offset,
                                              int length) {
            Schedule.Task task = null;
            synchronized (this) 
            {
                if (pendingPacket != null) {
                    if (data == oldByteArray) {
                        LuaString oldLString = (LuaString)this.args[2];
                        LuaString newLString = valueOf(data, oldLString.m_offset, oldLString.m_length + length);
                        this.args[2] = newLString;
                    } 
                    else {
                        task = pendingPacket;
                    }
                } else {
                    oldByteArray = data;
                    args = new LuaValue[]
                    { userdataOf(s, AIO_METATABLE), valueOf(1),
                      valueOf(data, offset, length)};
                    pendingPacket = schedule.queue(packetCallback, args, 6L); 
                }
            }
            return task;
        }

        public void onEndOfData(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 8), 6L);
        }
        public void onWritten(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 7), 6L);
        }
        /**
         * Two calls are queued: HTTP_STATUS (10) with the status code, then HTTP_HEADERS (11) with
         * the header table from toTable, both with one socket handle.
         */
        public void onHeaders(Socket s, int httpStatusCode,
                                      String[][] headers) {
            LuaUserdata wrappedSocket = userdataOf(s, AIO_METATABLE);
            schedule.queue(this, new LuaValue[]{ wrappedSocket, valueOf(10), valueOf(httpStatusCode) }, 
                        6L);
            schedule.queue(this, new LuaValue[]{ wrappedSocket, valueOf(11), toTable(headers) }, 
                        6L);
        }
        public void onDirectory(Socket s, String subdir) {
            schedule.queue(this, box(s, AIO_METATABLE, 3, subdir), 6L);
        }
        public void onFile(Socket s, String filename) {
            schedule.queue(this, box(s, AIO_METATABLE, 2, filename), 6L);
        }
        /**
         * Rows are name, size, type and modified; size is nil for rows of type "dir".
         */
        public void onDetails(Socket s, String[][] details) {
            LuaTable info = new LuaTable();
            for (int i = 0; i < details.length; ++i) {
                LuaTable entry = new LuaTable();
                entry.set("name", LuaString.valueOf(details[i][0])); // Name
                entry.set("size", "dir".equals(details[i][2]) ? NIL : LuaString.valueOf(details[i][1]));  // Size
                entry.set("type", LuaString.valueOf(details[i][2])); // Type
                entry.set("modified",LuaString.valueOf(details[i][3])); // modified
                info.set(i + 1, entry);
            }
            schedule.queue(this, new LuaValue[]{ userdataOf(s, AIO_METATABLE), valueOf(9), info }, 
                        6L);
        }
        public void onRemoved(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 20), 6L);
        }

        public void onSmsSent(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 4), 6L);
        }

        public void onSeeked(Socket s, long position) {
            schedule.queue(this, box(s,AIO_METATABLE,19,position), 6L);
        }
        public void onSize(Socket s, long length) {
            schedule.queue(this, new LuaValue[]{ userdataOf(s, AIO_METATABLE), valueOf(15), valueOf(length) }, 
                        6L);
        }
        public void onCreated(Socket s) {
            schedule.queue(this, box(s, AIO_METATABLE, 21), 6L);
        }
        
        class PacketCallback implements Callback
        {
            private final AioCallback owner = AioCallback.this;

            public void call(Object[] args) 
            {
                synchronized (owner) {
                    // pendingPacket is cleared under the owner's lock before the Lua callback
                    // runs, so a packet arriving during it starts a new DATA call instead of
                    // growing one already delivered.
                    owner.pendingPacket = null;
                }
                owner.call(args);
            }
        };
    }
    
    /**
     * Non-static because onDecode needs sys and wrapPaintOp; wraps a decoded image as a paint op
     * placed at the x and y given to paint.decode.
     */
    private class DecodeCallback extends ClosureCallback implements Paint.DecodeCallback {
        private int x;
        private int y;
        private final Schedule schedule;
        DecodeCallback(LuaValue c, Schedule s, int x, int y) {
            super(c);
            schedule = s;
            this.x = x;
            this.y = y;
        }

        // DecodeCallback interface
        public void onDecode(final Object img, final int width, int height) {
            // A null image queues nothing, so the Lua function is only called on success.
            if (img != null) {
                final MetadataValue result = sys.paint.image(img);
                final XYValue mdv = (XYValue)result;
                paintOpCtorParamCount = 0;
                final LuaValue xc = LuaValue.valueOf(x);
                final LuaValue yc = LuaValue.valueOf(y);
                // Plain numbers are stored directly, so no variables are recorded and wrapPaintOp
                // returns the image op itself.
                setPaintParamArg(mdv, 0, xc, false, false);
                setPaintParamArg(mdv, 1, yc, false, false);
                // The box overload puts width and height after the op, so the callback receives
                // op, width, height.
                schedule.queue(this, SysBinding.box(wrapPaintOp(result), SysBinding.PAINT_METATABLE, width, height), 4L);
            }
        }
    }
    
    /**
     * Turns playback notifications into queued Lua calls with the player handle and a media code,
     * e.g. onBuffering gives BUFFERING (3) and the duration.
     */
    private static final class MediaCallback extends ClosureCallback implements Media.Notification {
        private final Schedule schedule;
        private final Sys sys;
        
        MediaCallback (LuaValue f, Sys s) {
            super(f);
            sys = s;
            schedule = s.schedule;
        }
        
        /**
         * Delegates to ClosureCallback unchanged.
         */
        public void call(Object [] args)
        {
            super.call(args);
        }

        // Media.Notification interface
        public void onStarted(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 1), 5L);
        }
        public void onSizeAvailable(Playback p, int width, int height) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 6, width, height), 5L);
        }
        public void onPlaying(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 4), 5L);
        }
        public void onStopped(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 2), 5L);
        }
        public void onPaused(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 12), 5L);
        }
        public void onEndOfMedia(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 5), 5L);
        }
        public void onError(Playback p, String description) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, -1,description), 5L);
        }
        public void onProtocolError(Playback p, String description, int protocolErrorCode) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, -1,description,protocolErrorCode), 5L);
        }
        public void onProtocolError(Playback p, String description,
                long protocolErrorCode) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, -1,description,protocolErrorCode), 5L);
        }
        public void onProtocolError(Playback p, String description,
                String protocolErrorCode) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, -1,description,protocolErrorCode), 5L);
        }
        public void onClosed(Playback p) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 0), 5L);
        }
        public void onBuffering(Playback p,int duration) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 3, duration), 5L);
        }
        public void onProgress(Playback p,int percent) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 11, percent), 5L);
        }
        public void onProgress(Playback p,int startPercent,int endPercent) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 11, startPercent, endPercent), 5L);
        }
        public void onStatus(Playback p,String description) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 7, description), 5L);
        }
        public void onPreempted(Playback p) {
            schedule.queue(this, SysBinding.box(p,MEDIA_METATABLE,8), 5L);
        }
        public void onResumable(Playback p) {
            schedule.queue(this, SysBinding.box(p,MEDIA_METATABLE,9), 5L);
        }

        public void onUrlChanged(Playback p, String url, float timeInSeconds) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 10, url, timeInSeconds), 5L);
        }

        public void onMediaDuration(Playback p, int duration) {
            schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 13, duration), 5L );
        }
        /**
         * Stats are queued only when AbstractPlatformUtils.instance exists to decode the JSON;
         * otherwise the notification is dropped.
         */
        public void onMediaStats(Playback p, String jsonString) {
            LuaTable stats = null;
            if ( AbstractPlatformUtils.instance != null)
            {
                stats = AbstractPlatformUtils.instance.decodeJson(jsonString);
            
                schedule.queue(this, SysBinding.box(p, MEDIA_METATABLE, 14, stats), 5L );
            }
        }
    }

    /**
     * Receives platform input, screen, app and device events, turns each into a table with a code
     * and usually a time t, and queues itself so that call later passes the table to the current
     * handler. Pointer drags are merged while one is still queued.
     */
    private static final class EventHandlerBinding implements Event.Handler, Callback {
        /**
         * The handler set by event.sethandler; null drops events.
         */
        LuaValue handler;
        /**
         * The drag or touch-move table still waiting in the queue, or null; guarded by this
         * object's lock.
         */
        private LuaTable pendingDrag = null;
        private PointerCallback pointerCallback = new PointerCallback();
        private final Schedule schedule;

        public EventHandlerBinding(Schedule s) {
            schedule = s;
        }

        /**
         * Builds a key event; a KEYMAP entry for rawKey replaces sysKey, and key is only set when
         * the result is non-zero.
         */
        public void onKeyEvent(int code, int sysKey, int rawKey, int modKeys,
                int screenId, int time, String modChars) {
            LuaTable t = new LuaTable(0,5);
            t.set(CODE, valueOf(code));
            t.set(RAWKEY, valueOf(rawKey));
            t.set(SCREENID, valueOf(screenId));
            t.set(T, valueOf(time));
            final LuaValue v = KEYMAP.get(rawKey);
            if (!v.isnil())
                sysKey = v.toint();
            if (sysKey != 0)
                t.set(KEY, valueOf(sysKey));
            // Modifier bits: 1 shift, 2 alt, 4 ctrl, e.g. modKeys 5 sets shift and ctrl.
            if ((modKeys & 1) != 0) t.set(SHIFT, TRUE);
            if ((modKeys & 2) != 0) t.set(ALT, TRUE);
            if ((modKeys & 4) != 0) t.set(CTRL, TRUE);
            if (modChars != null) t.set(ALTCHARS, valueOf(modChars));
            schedule.queue(this, new LuaValue[] { t }, 3L);
        }

        /**
         * Merges pointer moves: while a drag (5) or touch move (10) table waits in the queue, a
         * new event with the same code overwrites its fields and returns without queueing.
         * Presses, releases, touch down and touch up clear the pending table, so the next move
         * starts fresh. E.g. moves to x = 1, 2, 3 before the handler runs reach it as one event
         * with x = 3.
         */
        public void onPointerEvent(int code, int x, int y, int screenId, int time) {
            LuaTable t;
            synchronized (this) {
                final boolean mergeDrag =
                    pendingDrag != null &&
                    pendingDrag.get(CODE).toint() == code;
                t = mergeDrag ? pendingDrag : new LuaTable(0,5);
                t.set(CODE, valueOf(code));
                t.set(X, valueOf(x));
                t.set(Y, valueOf(y));
                t.set(SCREENID, valueOf(screenId));
                t.set(T, valueOf(time));
                if (mergeDrag) return;
                switch (code) {
                    case 5:
                    case 10:
                        pendingDrag = t;
                        break;
                    case 4:
                    case 3:
                    case 9:
                    case 8:
                        pendingDrag = null;
                        break;
                    default:
                        break;
                }
            }
            // Queued through pointerCallback, which clears pendingDrag when this table is
            // delivered.
            schedule.queue(pointerCallback, new LuaValue[] { t }, 3L);
        }

        public void onAppEvent(int code, String url, int time) {
            final LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(code));
            t.set(T, valueOf(time));
            if (url != null) {
                t.set("url", valueOf(url));
            }
            schedule.queue(this, new LuaValue[] { t }, 2L);
        }

        /**
         * Same as the three-argument form plus a pending count.
         */
        public void onAppEvent(int code, String url, int time, int pending) {
            final LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(code));
            t.set(T, valueOf(time));
            if (url != null) {
                t.set("url", valueOf(url));
            }
            t.set(PENDING, valueOf(pending));
            schedule.queue(this, new LuaValue[] { t }, 2L);
        }
        
        /* push register event */
        public void onPushRegisterEvent(int code, String error, int port, boolean state, boolean status, String token, long time){
            // status is always set; error only when status is false; port only when positive.
            LuaTable t = new LuaTable(0,7);
            t.set(CODE, valueOf(code));
            if(!status){
                t.set(STATUS, valueOf(status));
                if(error!=null)
                    t.set(ERROR, valueOf(error));
            }else{
                t.set(STATUS, valueOf(status));
            }
            if(port>0)
                t.set(PORT, valueOf(port));
            t.set(STATE, valueOf(state));
            t.set(T, valueOf(time));
            if(token!=null){
                t.set(TOKEN, valueOf(token));
            }
            schedule.queue(this, new LuaValue[] { t }, 2L);

        }
        /**
         * The body is Lua source expected to evaluate to a table: it is compiled with loadstring,
         * checked by checkDataChunk, run with an empty environment, and its result stored as body.
         * Any runtime failure is printed and the event is still queued without body.
         */
        public void onPushReceivedEvent(int code, String header,String body, long time){
            LuaTable t = new LuaTable(0,4);
            t.set(CODE, valueOf(code));
            t.set(T, valueOf(time));
            if(header != null)
                t.set(HEADER, valueOf(header));
            if(body!=null){
              try {
               LuaString retBody=valueOf(body); 
               // loadstring returns nil and a message on a syntax error, so checkfunction raises a
               // LuaError that the catch below handles.
               LuaValue chunk = checkDataChunk(globals.get("loadstring").invoke(retBody).arg1().checkfunction());
               // The empty environment is set before the chunk runs.
               chunk.setfenv(new LuaTable());
               LuaValue table = chunk.call(); 
               t.set(BODY, table);
              } catch (RuntimeException e) {
               e.printStackTrace();
              }
            }
            schedule.queue(this, new LuaValue[] { t }, 2L);
            
        }

        /**
         * A resize (19) adds w and h and is delivered through schedule.invoke instead of queue;
         * other screen events are queued.
         */
        public void onScreenEvent(int code, int width, int height,
                int screenId, int time) {
            LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(code));
            t.set(SCREENID, valueOf(screenId));
            t.set(T, valueOf(time));
            if (code == 19) {
                t.set("w", valueOf(width));
                t.set("h", valueOf(height));
                schedule.invoke(this, new LuaValue[] { t });
            } else
                schedule.queue(this, new LuaValue[] { t }, 3L);
        }

        public void onSwipeGesture(int angle, int magnitude, int screenId, int time) {
            LuaTable t = new LuaTable(0,5);
            t.set(CODE, valueOf(64));
            t.set(ANGLE, valueOf(angle));
            t.set(MAGNITUDE, valueOf(magnitude));
            t.set(SCREENID, valueOf(screenId));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 3L);
        }

        public void onBatteryEvent(int level, int time) {
            LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(35));
            t.set(LEVEL, valueOf(level));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 2L);
        }

        public void onNetworkEvent(int time) {
            LuaTable t = new LuaTable(0,2);
            t.set(CODE, valueOf(36));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 6L);
        }

        public void onSDInsertedEvent(String path, int time) {
            LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(6));
            t.set(DEVPATH, valueOf(path));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 6L);
        }

        public void onSDRemovedEvent(String path, int time) {
            LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(7));
            t.set(DEVPATH, valueOf(path));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 6L);
        }
        
        public void onTvOutEvent(boolean connected, int time) {
        	LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(37));
            t.set(CONNECTED, valueOf(connected));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[]{ t }, 2L);
        }

        public void onBluetoothA2DPEvent(int connectionstate, int time){
            LuaTable t = new LuaTable(0,4);
            t.set(CODE,valueOf(43));
            t.set(TYPE,A2DP);
            t.set(STATE,valueOf(connectionstate));
            t.set(T,valueOf(time));
            // Uses the queue overload without the last numeric argument, as does onPhoneCallEvent.
            schedule.queue(this,new LuaValue[]{t});
        }

        public void onPhoneCallEvent(boolean phoneoncall){
            LuaTable t= new LuaTable(0,2);
            t.set(CODE,valueOf(39));
            t.set(ONPHONECALL,valueOf(phoneoncall));
            schedule.queue(this,new LuaValue[]{t});
        }

        public void onBacklightEvent(boolean on, int time) {
            LuaTable t = new LuaTable(0,3);
            t.set(CODE, valueOf(11));
            t.set(ON, valueOf(on));
            t.set(T, valueOf(time));
            schedule.queue(this, new LuaValue[] { t }, 2L);
        }
        public void onOrientationEvent(String orientation, int time){
            LuaTable t= new LuaTable(0,3);
            t.set(CODE,valueOf(41));
            t.set(ORIENTATION,valueOf(orientation));
            t.set(T,valueOf(time));
            schedule.queue(this,new LuaValue[]{t},2L);
        }

        /* Callback interface for event handler (user's) */
        public void call(final Object[] args) {
            // With a null handler the event is dropped; an empty argument array calls the handler
            // with no arguments.
            if (handler != null) {
                if (args == null || args.length == 0) {
                    handler.call();
                } else {
                    handler.invoke((LuaValue[])args);
                }
            }
        }

        /**
         * Runs queued pointer events: if the delivered table is the pending drag, it is cleared
         * under the lock first, so later moves build a new table rather than change one the
         * handler already holds.
         */
        final class PointerCallback implements Callback 
        {
            private final EventHandlerBinding owner = EventHandlerBinding.this;

            public void call(Object[] args) 
            {
                synchronized (owner) {
                    if (args != null && args.length > 0 && args[0] == owner.pendingDrag) {
                        owner.pendingDrag = null;
                    }
                }
                owner.call(args);
            }
        };
    }

    /**
     * Implements the device.screen[1] functions; id chooses between the __index lookup, setroot
     * and config.
     */
    private static class ScreenBinding extends VarArgFunction {
        Screen screen;
        private final int id;

        public ScreenBinding(Screen screen, int id) {
            this.screen = screen;
            this.id = id;
        }

        public Varargs invoke(final Varargs args) {
            switch (id) {
                // Called as __index(table, key): width and height are read from the screen each
                // time, other keys give no value, which Lua sees as nil.
                case SCREEN__INDEX: {
                    final String key = args.checkjstring(2);
                    return "width".equals(key) ? valueOf(screen.getWidth()) :
                        "height".equals(key) ? valueOf(screen.getHeight()) : NONE;
                }
                case SCREEN_SETROOT:
                {
                    screen.setRoot(toPaintOp(args, 1));
                    return NONE;
                }
                // Config keys: mode accepts 4 or 8 and orientation 1, 2 or 3, all ORed into one
                // flag word, e.g. {mode=8, orientation=1} gives 9. An unknown key or value returns
                // false and a message before configure runs.
                case SCREEN_CONFIG: {

                    Varargs varargs = NONE;
                    final LuaTable config = args.checktable(1);
                    // An optional new root op, null when argument 2 is nil.
                    final Paint.PaintOp newRoot = args.isnil(2) ? null : toPaintOp(args, 2);

                    int screenFlags = 0;
                    LuaValue key = NIL;
                    while (true) {
                        final Varargs next = config.next(key);
                        if (next.arg1().isnil())
                            break;
                        
                        boolean validConfig = false;
                        key = next.arg1();
                        final String jkey = key.toString();
                        if ("mode".equals(jkey)) {
                            final int v = next.optint(2, -1);
                            switch (v) {
                                case 4:
                                case 8:
                                    validConfig = true;
                                    screenFlags |= v;
                                    break;
                            }
                        } else if ("orientation".equals(jkey)) {
                            final int v = next.optint(2, -1);
                            switch (v) {
                                case 1:
                                case 2:
                                case 3:
                                    screenFlags |= v;
                                    validConfig = true;
                                    break;
                            }
                        }
                        if (!validConfig){
                            return varargsOf(FALSE, valueOf("unknown config option: " + jkey));
                        }
                    }
                    
                    // A configure result of 0 gives true; -1, -2 and -3 give the matching "not
                    // implemented" messages; any other value gives "unknown error".
                    switch (screen.configure(screenFlags, newRoot)) {
                        case 0:
                            varargs = TRUE;
                            break;
                        case -1:
                            varargs = varargsOf(FALSE, valueOf("not implemented"));
                            break;
                        case -3:
                            varargs = varargsOf(FALSE, valueOf("not implemented: mode"));
                            break;
                        case -2:
                            varargs = varargsOf(FALSE, valueOf("not implemented: orientation"));
                            break;
                        default:
                            varargs = varargsOf(FALSE, valueOf("unknown error"));
                    }
                    return varargs;
                }
            }
            return NONE;
        }
    }
}
