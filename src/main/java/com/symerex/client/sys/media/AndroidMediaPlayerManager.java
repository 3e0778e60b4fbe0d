package com.symerex.client.sys.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Device;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.net.AndroidNet;
import com.symerex.client.sys.util.AndroidUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AndroidMediaPlayerManager implements Media, Callback
{
    // ////////////////////////
    // State Variables
    // ///////////////////////
    /** Log shared with the player subclasses */
    private final Log m_log;
    // ///////////////////////
    // Background Variables
    // ///////////////////////
    /** Used to track and enable the video player. */
    private PlaybackWrapper m_playback;
    /** Used to toggle the backlight and wakelock */
    private static Device m_device;
    /** Time delay in seconds before the back light is turned off */
    private static final int BACKLIGHT_OFF_DELAYTIME = 30;
    /** The activity that created this class. */
    private Context m_activity;
    /** The view that holds the video portion of this application. */
    private AndroidMediaScreenHooks m_screenHooks;
    /** Handler shared with the players. */
    private static Handler m_handler;
    // ///////////////////////
    // Debug Variables
    // ///////////////////////
    /** if true displays logging messages. */
    public static final boolean DEBUG_LOG = true;

    public static final String EXIT_APP = "com.symerex.app.exit";

    /** Used to cache possible player types suported on this platform */
    private static final Map<String[], Class<? extends Media>> m_playbackDB =
            new HashMap<String[], Class<? extends Media>>();

    public AndroidMediaPlayerManager(final Log log, final Context viewContext,
            final Handler handler, final AndroidMediaScreenHooks screenHooks,
            final Device device)
    {
        this.m_log = log;
        m_activity = viewContext;

        m_screenHooks = screenHooks;
        // These fields are static, so the most recently constructed manager's handler and device
        // are used by every instance and wrapper.
        m_handler = handler;
        m_device = device;
        m_playback = null;

        // Get the proxy information
        String proxyAddress =
                AndroidUtil.getSprintProperty(m_activity, 414);
        if (proxyAddress != null && !proxyAddress.equals("0.0.0.0"))
        {
            System.setProperty("PgdlProxyHost", proxyAddress);
        }
        String proxyPort =
                AndroidUtil.getSprintProperty(m_activity, 415);
        if (proxyPort != null && !proxyPort.equals("0"))
        {
            System.setProperty("PgdlProxyPort", proxyPort);
        }

        // send a broadcast to tell the music player to pause/stop playback
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        m_activity.sendBroadcast(i);
    }

    /**
     * Android devices need to specify the protocol, file extension, and
     * AndroidPlayback that will handle it. Playback must return a valid
     * AndroidPlayback instance. This method is used not only to handle specific
     * protocol requests and file extensions, but also to pick yet another
     * custom parser that can handle a protocol/extension combination the
     * default AndroidDefaultPlayer doesn't support.
     * 
     * @see AndroidDefaultPlayer
     * @param protocol
     *            The protocol that will be handled by playback.
     * @param filetypes
     *            File types associated with the protocol.
     * @param playback
     *            The class that will handle the protocol/filetype universe.
     */
    public static void registerPlayback(final String protocol,
            final String[] filetypes, final Class<? extends Media> playback)
    {
        // Arrays compare by identity, so registering the same protocol and file types twice adds a
        // second entry rather than replacing the first. Example: ("rtsp", {".3gp", "*"}) gives key
        // ["rtsp", ".3gp", "*"]. Extensions must carry the leading dot, as getFileExtension
        // returns it. An empty filetypes array yields a key that never matches.
        String[] key = new String[1 + filetypes.length];
        // Use protocol or default to file
        if (protocol != null)
        {
            key[0] = protocol;
        }
        else
        {
            key[0] = "file";
        }
        // Copy supported file extensions
        for (int i = 0; i < filetypes.length; i++)
        {
            key[i + 1] = filetypes[i];
        }
        // Add to the DB
        m_playbackDB.put(key, playback);
    }

    public Playback getCurrentPlayback()
    {
        // Always null. The active wrapper is returned by getPlaybackWrapper.
        return null;
    }

    public Playback player(final String url, final Notification callbacks,
            final Net.Options options)
    {
        // Replaces m_playback without closing the previous wrapper.
        m_playback =
                new PlaybackWrapper(url, callbacks, options, m_activity,
                        m_screenHooks);

        return m_playback;
    }

    /**
     * Wraps the player selected for the url and keeps backlight and tv out
     * state in line with playback.
     * 
     * @see AndroidDefaultPlayer
     */
    private class PlaybackWrapper implements AndroidPlayback
    {
        /** Options set at start */
        private Net.Options m_options = Net.Options.DEFAULT;
        /** Internal player event callbacks */
        private Notification m_callbacks;
        /** Internal player */
        private Playback m_internalPlayback;
        /** The view that holds the video portion of this application. */
        private ViewGroup m_videoview;
        /** URL to stream */
        private String m_url;
        /** Player class type */
        private Class<? extends Media> m_playerClass;
        /** The system tv out state before playback was created */
        private boolean m_sysTvOutState;
        /** The tv out state requested by the playback options */
        private boolean m_appTvOutState;

        /**
         * Creates the internal player for the url.
         * 
         * @param url
         * @param callbacks
         * @param options
         * @param context
         * @param screenhook
         */
        private PlaybackWrapper(String url, final Notification callbacks,
                final Net.Options options, final Context context,
                final AndroidMediaScreenHooks screenhook)
        {
            // Store callbacks, options
            m_callbacks = callbacks;
            m_options = (options == Net.Options.DEFAULT ? m_options : options);
            // Video holder activity
            m_screenHooks = screenhook;
            // Default internal playback instance
            m_internalPlayback = null;
            // Default video surface holder
            m_videoview = null;

            // Select a player based on the url
            m_url = url;
            m_playerClass = AndroidDefaultPlayer.class;

            // Play file
            createInternalPlayback(m_url);
            // Request network so route can be validated
            AndroidNet.requestRoute(context, null, 5000, m_options);
            // set tv out on or off
            m_sysTvOutState = AndroidUtil.GetTVOut(context);
            // The system tv-out state is read before it is overridden so that close, pause and
            // stop can restore it.
            m_appTvOutState = m_options.tvout;
            AndroidUtil.SetTVOut(m_appTvOutState, context);
            ((AndroidDevice)m_device).setTvOutListener(this);
            // The cast requires an AndroidDevice. A cable already plugged in when the options
            // disallow tv-out is reported right away. m_callbacks must be non-null here.
            if(!m_options.tvout && m_device.tvOut()) {
                m_callbacks.onProtocolError(this,"HDMI/TV-out cable plugged in",
                        2264924161L);
            }
        }

        /**
         * Create a new playback instance based on the requested url or the
         * URL/filetype combination. If a custom player can't be found
         * AndroidDefaultPlayer will be used.
         * 
         * @see AndroidDefaultPlayer
         * @param url
         *            The URL to play.
         */
        public void createInternalPlayback(String url)
        {
            /* if we don't have a url we don't know what to do */
            if (url == null)
            {
                // A null url leaves the current internal player untouched.
                return;
            }

            // Find out which player we support
            Class<? extends Media> player = findPlayerType(url);
            System.out.println(" PLAYER TYPE : " + player + ":" + m_playerClass);
            // Use whichever player was found
            m_url = url;
            if (null != m_internalPlayback)
            {
                // The old player is closed before the new one is built, which also restores the
                // system tv-out state.
                close();
            }

            if (null != player)
            {
                m_playerClass = player;
                debugMsg("************ found supported player ******* "
                        + m_playerClass);
            }
            else
            {
                m_playerClass = AndroidDefaultPlayer.class;
                debugMsg("************ URL DOESN'T SUPPORT ******* ");
            }

            Media media = null;
            Constructor<?> constructor = null;
            // Reflection failures are only printed. m_internalPlayback then stays null, so the
            // wrapper's getters return -1, false or null and its controls do nothing.
            try
            {
                // Player classes must declare a constructor taking the manager, such as a
                // non-static inner class of it. setAccessible lets a private one be used.
                constructor =
                        m_playerClass
                                .getDeclaredConstructor(AndroidMediaPlayerManager.class);
                constructor.setAccessible(true);
                media = (Media)constructor.newInstance(AndroidMediaPlayerManager.this);
                m_internalPlayback = media.player(url, m_callbacks, m_options);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }

        }

        public void close()
        {
            // Release the backlight right away
            setBackLightOff(0);
            // set tv out to be system
            AndroidUtil.SetTVOut(m_sysTvOutState, m_activity);
            // The cast needs m_internalPlayback to implement SurfaceHolder.Callback. The system
            // tv-out state is restored even when no player exists.
            SurfaceView videoView = (SurfaceView)(m_screenHooks.getVideo());
            if (videoView != null)
            {
                videoView.getHolder().removeCallback(
                        (SurfaceHolder.Callback)m_internalPlayback);
            }

            if (null != m_internalPlayback)
                m_internalPlayback.close();
            // Cleared so the getters fall back to -1 and repeated close calls skip the player.
            m_internalPlayback = null;
        }

        public int getDuration()
        {
            return m_internalPlayback != null ? m_internalPlayback.getDuration()
                    : -1;
        }

        public int getMediaTime()
        {
            return m_internalPlayback != null ? m_internalPlayback
                    .getMediaTime() : -1;
        }

        public int getVolume()
        {
            return m_internalPlayback != null ? m_internalPlayback.getVolume()
                    : -1;
        }

        /**
         * Pause releases the wake lock with no delay, whereas stop keeps the screen on for
         * BACKLIGHT_OFF_DELAYTIME seconds.
         */
        public void pause()
        {
            // Release the backlight right away
            setBackLightOff(0);
            // set tv out to be system
            AndroidUtil.SetTVOut(m_sysTvOutState, m_activity);
            // Pause playback
            if (m_internalPlayback != null)
                m_internalPlayback.pause();
        }

        public boolean playlist(String playlist, Net.Options opt)
        {
            // A null opt keeps the previous options.
            if (opt != null)
                m_options = opt;
            // clean up previous one
            if (null != m_internalPlayback)
                close();
            // Create a new one base on the play list
            createInternalPlayback(playlist);
            // start
            start();
            // Returns true even if no player could be created.
            return true;
        }

        public void resume()
        {
            // Keep the backlight on while playing
            setBackLightOn();
            // set tv out to be tv out
            AndroidUtil.SetTVOut(m_appTvOutState, m_activity);
            if (m_internalPlayback != null)
                m_internalPlayback.resume();
        }

        public void setMediaTime(int time)
        {
            if (m_internalPlayback != null)
                m_internalPlayback.setMediaTime(time);
        }

        public void setVolume(int v)
        {
            if (m_internalPlayback != null)
                m_internalPlayback.setVolume(v);
        }

        public void start()
        {
            setBackLightOn();
            // set tv out to be tv out
            AndroidUtil.SetTVOut(m_appTvOutState, m_activity);
            if (m_internalPlayback != null)
                m_internalPlayback.start();
        }

        public void stop()
        {
            setBackLightOff(BACKLIGHT_OFF_DELAYTIME);
            // set tv out to be system
            AndroidUtil.SetTVOut(m_sysTvOutState, m_activity);
            if (m_internalPlayback != null)
                m_internalPlayback.stop();
        }

        public boolean start(String url, Net.Options opt)
        {
            // turn on the backlight
            setBackLightOn();
            if (opt != null)
                m_options = opt;

            createInternalPlayback(url);
            start();
            return true;
        }

        public boolean queuelist(String playlist)
        {
            // With no player yet, queueing falls back to playlist, which creates and starts one.
            if (m_internalPlayback == null)
                return playlist(playlist, m_options);
            else
                return m_internalPlayback.queuelist(playlist);
        }

        public void setVideoView(Object view)
        {
            m_videoview = (ViewGroup)view;
            // The view must be both a ViewGroup and an AndroidMediaScreenHooks, or a
            // ClassCastException is thrown. It replaces the manager's hooks that close uses.
            m_screenHooks = (AndroidMediaScreenHooks)view;
            if (m_internalPlayback != null)
                m_internalPlayback.setVideoView(view);
        }

        public Object getVideoView()
        {
            return m_videoview;
        }

        public String[] getfmp4position()
        {
            return m_internalPlayback != null ? m_internalPlayback
                    .getfmp4position() : null;
        }

        public boolean isPlaying()
        {
            return m_internalPlayback != null ? m_internalPlayback.isPlaying()
                    : false;
        }

        private Class<? extends Media> findPlayerType(String url)
        {
            // Keys are arrays, which hash by identity, so entries are found by scanning every key.
            // get(key) below finds the entry only because key is the very instance taken from the
            // key set.
            Set<String[]> contentType = m_playbackDB.keySet();
            Iterator<String[]> iter = contentType.iterator();
            String[] key;

            String protocol = getUrlProtocol(url);
            String fileEx = getFileExtension(url);
            debugMsg("findPlayerType pro and Ex are: " + protocol + ":" + fileEx);

            // HashMap order is unspecified, so when two registrations both match, which class wins
            // is not fixed. A "*" entry matches any extension, including the empty one.
            while (iter.hasNext())
            {
                key = iter.next();
                if (key[0].equalsIgnoreCase(protocol))
                {
                    for (int i = 1; i < key.length; i++)
                    {
                        if (("*".equals(key[i])) || (key[i].equalsIgnoreCase(fileEx)))
                        {
                            return m_playbackDB.get(key);
                        }
                    }
                }
            }

            return null;
        }

        // help function to get the protocal of the url
        private String getUrlProtocol(String url)
        {
            String proto;
            // Strings starting with "[{" are taken as an inline playlist, not a URL.
            if (url.startsWith("[{"))
            {
                proto = "playlist";
            }
            else
            {
                int idx = url.toLowerCase(Locale.ROOT).indexOf("://");
                if (idx != -1)
                {
                    proto = url.substring(0, idx).toLowerCase(Locale.ROOT);
                }
                else
                {
                    proto = "file";
                }
            }
            return proto;
        }

        // help function to get the file type of the url
        private String getFileExtension(String url)
        {
            int index = url.indexOf("?");
            // A '?' at index 0 is not treated as the start of a query.
            if (index > 0)
            {
                url = url.substring(0, url.indexOf("?"));
            }
            int idx = url.lastIndexOf(".");
            return (idx == -1) ? "" : url.substring(idx, url.length())
                    .toLowerCase(Locale.ROOT);
        }

		@Override
		public void onTvOutStateChanged(boolean state) {
			// Only plugging in while playing is reported. Unplugging, or a change while not
			// playing, raises nothing.
			if (!m_options.tvout && state && isPlaying()) {
				m_callbacks.onProtocolError(this,"HDMI/TV-out cable plugged in",
								2264924161L);
			}
		}

        public void onNetworkInterfaceChanged(String newIface) {
        }

    }

    public interface AndroidPlayback extends Media.Playback
    {
        public void onNetworkInterfaceChanged(String newIface);

        public void onTvOutStateChanged(boolean state);
    }

    public interface AndroidMediaScreenHooks
    {
        public View getVideo();

        public void addVideo(final View view);

        public void removeVideo(final View view);
    }

    public AndroidMediaScreenHooks getScreenHooks()
    {
        return m_screenHooks;
    }

    public Context getActivity()
    {
        return m_activity;
    }

    public Handler getHandler()
    {
        return m_handler;
    }

    /**
     * accessor methods for the subclasses sharing the log event
     */
    public Log getLog()
    {
        return m_log;
    }

    public Device getDevice()
    {
        return m_device;
    }

    public Media.Playback getPlaybackWrapper()
    {
        return m_playback;
    }
    
    
    // ///////////////////////////////////////
    // Basic Backlight Control
    // //////////////////////////////////////
    /**
     * Acquire the wake lock so the backlight stays on.
     */
    private void setBackLightOn()
    {
        // The cast requires the Device passed to the constructor to be an AndroidDevice.
        debugMsg("Screen turned on");
        // Get backlight if we don't already have it
        ((AndroidDevice)m_device).acquireWakeLock();
    }

    /**
     * Release the wake lock so the back light can turn off.
     * 
     * @param timeinseconds
     *            Time delay in seconds to turn off the back light.
     */
    private void setBackLightOff(int timeinseconds)
    {
        debugMsg("Screen turned off in seconds " + timeinseconds);
        ((AndroidDevice)m_device).releaseWakeLock(timeinseconds);
    }

    // ///////////////////////////////////////
    // Debug Control
    // //////////////////////////////////////
    /**
     * Used to store all debug messages.
     */
    public static void debugMsg(String s)
    {
        // DEBUG_LOG is a constant true, so every message reaches the Android log.
        if (DEBUG_LOG)
        {
            android.util.Log.d("AndroidMediaPlayerManager", s);
        }
    }

	@Override
	public void call(Object[] args) {
		// m_playback is not cleared, so a later call closes the same wrapper again, which then
		// only resets tv-out.
		if (m_playback != null) {
            m_playback.close();
		}
	}
}
