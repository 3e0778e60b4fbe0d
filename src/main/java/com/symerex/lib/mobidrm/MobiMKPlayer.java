package com.symerex.lib.mobidrm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.media.AndroidMedia;
import com.symerex.vome.MKPlayerInterface;
import com.symerex.vome.TelvinexInterface;
import com.symerex.vome.mobitvjni;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * m_activePlayer records the last playback returned by player(); the call and network listeners
 * only act on it when it is an MKPlaybackImpl.
 */
public class MobiMKPlayer implements Media, Callback
{
	public static final int BUFFER_CHECK_INTERVAL = 1000; //millisecond
	public static final int BUFFER_CHECK_INITIAL = 5; //times of check
	public static final boolean DEBUG_LOG = true; // change to false to turn off debug logging
	public final Log log;
	protected final Activity context;
	protected final AndroidMedia.AndroidMediaScreenHooks screenHooks;
	private Media.Playback m_activePlayer = null;
	private AndroidMedia fallbackMedia = null;
	/**
	 * Created by the first native playback and reused by later ones, so each MKPlaybackImpl
	 * registers itself again as this player's listener.
	 */
	private mobitvjni m_VOMPlayer = null;
	protected PhoneStateListener phoneListener;
	/**
	 * Shared with MKPlaybackImpl: true while the phone is off hook, and read by transition() to
	 * hold back prepareAsync and start.
	 */
	protected boolean callInProgress;
	protected BroadcastReceiver networkReceiver;
	private AndroidMobiDrm m_drmModule;
	
	public static void DebugMsg(String msg)
	{
		if (DEBUG_LOG == true)
			System.out.println(msg);
	}
	
	public MobiMKPlayer(Log log,
						Activity context,
						AndroidMedia.AndroidMediaScreenHooks screenHooks,
						Media fallbackMedia,
						AndroidMobiDrm DrmModule) {
		this.log = log;
		this.context = context;
		this.screenHooks = screenHooks;
		this.fallbackMedia = (AndroidMedia)fallbackMedia;
		this.m_drmModule = DrmModule;
		
		if (!(fallbackMedia instanceof AndroidMedia))
		{
			throw new IllegalArgumentException("AndroidMedia type expected");
		}
		
		// Config files live in the app's private data directory; old .cfg files are deleted first
		// so the copies below come from the current assets.
		String config_root = "/data/data/"+context.getPackageName()+"/";
		File root = new File(config_root);
		if (root.isDirectory())
		{
			FileFilter filter = new FileFilter()
			{
			    @Override
			    public boolean accept(File file)
			    {
			        return file.getName().endsWith(".cfg");
			    }
			};
			File[] files = root.listFiles(filter);
			for(File f: files) 
				f.delete();
		}
		// Each copy overwrites its target; a missing asset only prints a stack trace and
		// construction goes on.
		copyfile("vomeComp.cfg");		
		copyfile("vomeCore.cfg");		
		copyfile("vomeplay.cfg");
		copyfile("vommcodec.cfg");
		copyfile("vowplay.cfg");	
		copyfile("voVidDec.dat");
		
		//  Notifications only - requires no permissions
		context.runOnUiThread(
	            new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                    // Only the off-hook state counts as a call; ringing and idle both mean no
	                    // call. Events are forwarded only to an MKPlaybackImpl and only when the
	                    // state changed, and the playback is called after the outer lock is
	                    // released so it can take its own lock.
	                    PhoneStateListener phoneListener = new PhoneStateListener() {
	                	    @Override 
	                		public void onCallStateChanged(int state, String incomingNumber) {
	                	    	boolean in_call = state == TelephonyManager.CALL_STATE_OFFHOOK;
	                	    	MKPlaybackImpl playback;
	                	    	synchronized (MobiMKPlayer.this) {
	                	    		if (!(m_activePlayer instanceof MKPlaybackImpl))
	                	    			return;
	                	    		playback = (MKPlaybackImpl)m_activePlayer;
	                				if (playback == null)
	                					return;
	                	    		if (in_call == callInProgress)
	                	    			return;
	                	    		callInProgress = in_call;
	                	    	}
	                	    	playback.onCallInProgressChanged(in_call);
	                		}			
	                	};
	                	
		                BroadcastReceiver networkStateIntentReceiver = new BroadcastReceiver(){					
		                    @Override
		                    public void onReceive(Context context, Intent intent)
		                    {
		                        // A null intent yields an empty action, which matches nothing
		                        // below.
		                        String action = intent == null ? "" : intent.getAction();
		                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) 
		                        {
		                            NetworkInfo connInfo = (NetworkInfo) intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
		                            DebugMsg("(MobiMKPlayer::MobjMKPlayer):NetworkInfo=" + connInfo);
		                            if (connInfo!= null)
		                            {
		                            	// Only CONNECTED events are forwarded, carrying the
		                            	// network type so the playback can pick its bandwidth
		                            	// limit.
		                            	if (connInfo.getState() == NetworkInfo.State.CONNECTED && m_activePlayer != null 
		                            			&& m_activePlayer instanceof MKPlaybackImpl)
		                            		{
		                            			MKPlaybackImpl playback = (MKPlaybackImpl)m_activePlayer;
			                            		playback.onNetworkInterfaceUpdate(connInfo.getType());
		                            		}
		                            }
		                        }
		                    }    				
		                };
		                
		                //  Monitor call state
		                TelephonyManager telMgr = (TelephonyManager) MobiMKPlayer.this.context.getSystemService(Context.TELEPHONY_SERVICE);
		                synchronized (this) {
		                	// Seeded from the current state so a call already in progress when the
		                	// player is built blocks playback before any change event arrives.
		                	MobiMKPlayer.this.callInProgress = telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
			                telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			                MobiMKPlayer.this.phoneListener = phoneListener;
			                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				            MobiMKPlayer.this.context.registerReceiver(networkStateIntentReceiver, intentFilter); 
				            MobiMKPlayer.this.networkReceiver = networkStateIntentReceiver;
		                }
	                }
		        });
	}
	
	private boolean IsUrlFragMP4(String url)
	{
		url = url.toLowerCase();
		boolean retval = false;
		
		if (url.startsWith("http://"))
		{
			int q = url.indexOf("?");
			if (q == -1) retval = url.endsWith(".fmp4");
			else retval = url.substring(0, q).endsWith(".fmp4");
		}
		
		return retval;
	}
	
	/**
	 * Copies the asset of the same name into the app data directory in 4096-byte chunks.
	 */
	private void copyfile(String filename)
	{	
		try 
		{
			InputStream myInput = context.getAssets().open(filename);
			String outFileName = "/data/data/" + context.getPackageName() + "/" + filename;
			File outFile = new File(outFileName);
			outFile.createNewFile();
			FileOutputStream myOutput = new FileOutputStream(outFile);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = myInput.read(buffer)) != -1) 
				myOutput.write(buffer, 0, length);
			myOutput.flush();
			myOutput.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public synchronized void call(Object[] args) {
		if (m_activePlayer != null) 
		{
			m_activePlayer.close();
			m_activePlayer = null;
		}
		
		//  Turn off monitoring for notifications            
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);        
        if(phoneListener != null)
        	telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if(networkReceiver != null)
        	context.unregisterReceiver(networkReceiver);		
	}

	@Override
	public Playback getCurrentPlayback() 
	{			
		return m_activePlayer;
	}
	
	@Override
	public synchronized Playback player(String url, Notification notification,
			Net.Options options) 
	{
		Playback playback = null;
		if (url.startsWith("/") || url.startsWith("file://") || IsUrlFragMP4(url))
		{
			DebugMsg("(MobiMKPlayer::player)Using VOME player");
			if (url.startsWith("/"))
			{
				url = "file:/"+url;
			}
			if (m_VOMPlayer == null)
			{
				m_VOMPlayer = new mobitvjni();
			}	
			// The DRM module supplies the private key each time a native playback is built.
			playback = new MKPlaybackImpl(url, notification, options, m_drmModule.getPrivateKey(context), m_VOMPlayer);
			m_activePlayer = playback;
		}
		else
		{
			DebugMsg("(MobiMKPlayer::player)Using Native player");
			playback = fallbackMedia.player(url, notification, options);
			m_activePlayer = playback;
		} 
		
		return playback;
	}
	
	private final class MKPlaybackImpl implements Playback, 
											TelvinexInterface.OnInfoListener,
											TelvinexInterface.OnPreparedListener,
											TelvinexInterface.OnCompletionListener,
											TelvinexInterface.OnErrorListener, 
											TelvinexInterface.OnSeekCompleteListener,
											TelvinexInterface.OnVideoSizeChangedListener, 
											TelvinexInterface.OnBufferingUpdateListener,
											SurfaceHolder.Callback
	{
		private Notification callbacks;
		private View videoView;
		/**
		 * Set when a lost surface or a call stops a running playback; cleared by checkResumable
		 * once playback can continue.
		 */
		private boolean interrupted;
		/**
		 * start, stop, setMediaTime and the player callbacks return early once this is set.
		 */
		private boolean closed;
		private int vol = 100; // 0 to 100
		private mobitvjni m_vomPlayer = null;
		private ByteBuffer m_license;
		private ByteBuffer m_privateKey;
		/**
		 * Time of the last onBuffering report, used to send at most one report per
		 * BUFFER_CHECK_INTERVAL.
		 */
		private long m_lastBufferingEvent = 0;
		/**
		 * Start of the current buffering period, 0 when none; reset when buffering reaches 100
		 * percent.
		 */
		private long m_bufferingStartTime = 0;
		
		/**
		 * actual mirrors what has been done to the native player, desired what callers and
		 * callbacks have asked for; transition() compares them and issues native calls to close
		 * the gap.
		 */
		private PlayerState actual;
		private PlayerState desired;
		
		public MKPlaybackImpl(String url, Notification notification,
				Net.Options options, byte[] privateKey, mobitvjni vomeplayer) {
			long _t0 = System.currentTimeMillis();
			vol = 100;
			callbacks = notification;
			videoView = null;
			interrupted = false;
			closed = false;
			
			actual = new PlayerState(null, null, 0, 0, false, false, false, false, 0);
			// desired starts with the URL and prepared set, so the source is given to the native
			// player and prepared as soon as a surface exists or the media is known to be audio
			// only.
			desired = new PlayerState(url, null, 0, 0, false, true, false, false, 0);
			
			m_vomPlayer = vomeplayer;
			
			// DRM data is used only when the options carry a license; without one both buffers
			// stay null and transition() skips the DRM calls.
			m_license = options.license != null ? ByteBuffer.wrap(options.license, options.license_offset, options.license_length) : null;
			m_privateKey = options.license != null ? ByteBuffer.wrap(privateKey) : null;

			m_lastBufferingEvent = 0;			

			try
			{
				// Registers this object for all seven native event types; close() and onError()
				// detach them again.
				m_vomPlayer.setOnInfoListener(this);
				m_vomPlayer.setOnVideoSizeChangedListener(this);
				m_vomPlayer.setOnPreparedListener(this);
				m_vomPlayer.setOnBufferingUpdateListener(this);
				m_vomPlayer.setOnCompletionListener(this);
				m_vomPlayer.setOnSeekCompleteListener(this);
				m_vomPlayer.setOnErrorListener(this);
				// With no surface yet this first transition issues no native call; the real work
				// starts from surfaceCreated on the UI thread.
				transition();
				context.runOnUiThread( new Runnable() {
						public void run() {
							// The SurfaceView is built on the UI thread; its holder callbacks then
							// drive transition() through handleSurfaceChange.
							SurfaceView surface = new SurfaceView(context);
							SurfaceHolder holder = surface.getHolder();
							holder.addCallback(MKPlaybackImpl.this);
							holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
							videoView = surface;
	
							screenHooks.addVideo(surface);
						}
					});
			}
			catch (Exception ex)
			{
				// Failures are reported through the notification instead of thrown, so the
				// constructor still completes.
				notification.onError(this, ex.toString());
			}
			long diff = System.currentTimeMillis() - _t0;
			DebugMsg("(MobiMKPlayer::MKPlaybackImpl)Time:"+diff);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{ 
			try { handleSurfaceChange(holder, width, height); } 
			catch (Throwable t) {} 
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{ 
			// Creation reports no size, so only the surface is recorded; the size arrives through
			// surfaceChanged.
			try { handleSurfaceChange(holder, 0, 0); } 
			catch (Throwable t) {} 
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{ 	
			// A destroyed surface is passed as null, which preempts a started video playback
			// unless it is audio only.
			try { handleSurfaceChange(null, 0, 0); } 
			catch (Throwable t) {} 
		}	
		
		@Override
		public String toString() {
			return "MKPlayer.Playback."+hashCode();
		}
		
		/**
		 * Immutable snapshot of player state; each setter returns a changed copy, so a state
		 * changes only by assigning a new object under the playback's lock.
		 */
		private final class PlayerState {
			public final String url;
			public final SurfaceHolder surface;
			public final int surfaceWidth;
			public final int surfaceHeight;
			public final boolean audioOnly;
			public final boolean prepared;
			public final boolean started;
			public final boolean seeking;
			public final int mediaTime;
			
			public PlayerState(String url, SurfaceHolder surface,
					int surfaceWidth, int surfaceHeight, boolean audioOnly,
					boolean prepared, boolean started, boolean seeking,
					int mediaTime)
			{
				this.url = url;
				this.surface = surface;
				this.surfaceWidth = surfaceWidth;
				this.surfaceHeight = surfaceHeight;
				this.audioOnly = audioOnly;
				this.prepared = prepared;
				this.started = started;
				this.seeking = seeking;
				this.mediaTime = mediaTime;
			}
			
			/**
			 * Keeps the surface and its size but clears the URL and resets audio-only, prepared,
			 * started, seeking and media time.
			 */
			public PlayerState removeUrl() {
				return new PlayerState(null, surface, surfaceWidth, surfaceHeight,
						false, false, false, false, 0);
			}
			
			/**
			 * Audio-only media needs no surface size, so width and height are zeroed.
			 */
			public PlayerState setAudioOnly() {
				return new PlayerState(url, surface, 0, 0, true, prepared, started,
						seeking, mediaTime);
			}
			
			public PlayerState setMediaTime(int mediaTime) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						audioOnly, prepared, started, seeking, mediaTime);
			}
			
			public PlayerState setPrepared(boolean prepared) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						audioOnly, prepared, started, seeking, mediaTime);
			}
			
			public PlayerState setStarted(boolean started) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						audioOnly, prepared, started, seeking, mediaTime);
			}
			
			public PlayerState setSurface(SurfaceHolder surface) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						audioOnly, prepared, started, seeking, mediaTime);
			}
			
			/**
			 * Setting a size also clears audio-only.
			 */
			public PlayerState setSurfaceSize(int surfaceWidth, int surfaceHeight) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						false, prepared, started, seeking, mediaTime);
			}
			
			/**
			 * Setting a URL also clears audio-only.
			 */
			public PlayerState setUrl(String url) {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						false, prepared, started, seeking, mediaTime);
			}
			
			public PlayerState toggleSeeking() {
				return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
						audioOnly, prepared, started, !seeking, mediaTime);
			}
		}

		/**
		 * Maps the 0-100 volume onto e^(vol*ln2/100) - 1: 100 gives 1.0, 50 about 0.414 and 0
		 * gives 0, applied to both channels.
		 */
		private void changeVolume() {
			double d = Math.exp(vol * VOLUME_FACTOR) - 1;
			float f = (float)d;
			callbacks.onStatus(this, "setVolume "+f);
			m_vomPlayer.setVolume(f, f);
		}
		
		/**
		 * After handling a surface change, takes one step in the URL, size or play branch; callers
		 * invoke it again after each event until actual matches desired. It needs the playback
		 * lock, which its callers already hold.
		 */
		private synchronized void transition() throws Exception {
			long _t0 = System.currentTimeMillis();
			DebugMsg("(MobiMKPlayer::transition)called");
			
			// When the surface changes during video playback the native player is stopped and the
			// URL dropped, so the URL branch below prepares again against the new surface.
			if (actual.surface != desired.surface) {
				if (actual.url != null && !desired.audioOnly) {
					m_vomPlayer.stop();
					actual = actual.removeUrl();
				}
				if (desired.surface != null) {
					long _startSurface = System.currentTimeMillis();
					callbacks.onStatus(this, "setDisplay");
					m_vomPlayer.setDisplay(desired.surface);
					actual = actual.setSurface(desired.surface);
					m_vomPlayer.setScreenOnWhilePlaying(true);
					DebugMsg("(MobiMKPlayer::transition)setDisplay+setSurface():" +(System.currentTimeMillis() - _startSurface));
				}
			}
			
			// set data format/data source
			if (actual.url != desired.url) {
				// removeUrl also clears prepared, so playback waits for a new onPrepared.
				if (actual.url != null) {
					actual = actual.removeUrl();
					m_vomPlayer.stop();
				}
				// Prepares only once a surface exists or the media is known to be audio only.
				if (desired.prepared && (desired.surface != null || desired.audioOnly)) {
					String url = desired.url;
					callbacks.onStatus(this, url);
					// Key and license are loaded before setDataSource; a nonzero result from
					// either throws MKPlayerException, which callers pass to onError as a protocol
					// error with that code.
					if (m_license != null)
					{				
						long now = getSecureClock();
						long privErr = m_vomPlayer.mkplayer_MobiDrmSetPrivateKey(m_privateKey.array());
						if (privErr != 0)
						{
							throw new MKPlayerException(privErr);
						}
						
						long licErr = m_vomPlayer.mkplayer_MobiDrmSetLicense(m_license.array(), now);
						if (licErr != 0)
						{
							throw new MKPlayerException(licErr);
						}
						System.out.println("privErr = " + Long.toHexString(privErr) + ", licErr = " + Long.toHexString(licErr) + ", now = " + now);
					}
					
					long _startDS = System.currentTimeMillis();
					// The current network type sets the bandwidth limit before the source is
					// opened.
					ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connManager.getActiveNetworkInfo();
					if (netInfo != null)
						onNetworkInterfaceUpdate(netInfo.getType());
					m_vomPlayer.setDataSource(url);
					m_vomPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// During a call the source is set but not prepared and actual.url stays null,
					// so the transition run when the call ends repeats this branch.
					if (!callInProgress)
					{
						m_vomPlayer.prepareAsync();
						// setUrl receives the same String object as desired.url, so the identity
						// comparison above sees them as equal on the next call.
						actual = actual.setUrl(url);
						long diff = System.currentTimeMillis() - _t0;
						DebugMsg("(MobiMKPlayer::transition):prepareAsync():Ended, Time:"+diff);	
					}
					else
						DebugMsg("(MobiMKPlayer::transition)Call in progress, won't prepare");
				}
				long diff = System.currentTimeMillis() - _t0;
				DebugMsg("(MobiMKPlayer::transition):Ended, Time:"+diff);
			}
			
			// set surface dimensions on the UI thread
			else if (actual.prepared && 
					actual.surface != null &&  desired.surfaceWidth > 0 && desired.surfaceHeight > 0 &&
					(actual.surfaceWidth != desired.surfaceWidth || actual.surfaceHeight != desired.surfaceHeight)) {
				// The size is applied on the UI thread, checking the surface again under the lock.
				// actual's size is not changed here; handleSurfaceChange records it when the
				// surface reports the new size.
				context.runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							synchronized (MKPlaybackImpl.this)
							{
								if (actual.surface != null)
								{
									int width = desired.surfaceWidth;
									int height = desired.surfaceHeight;
									callbacks.onStatus(MKPlaybackImpl.this, "setFixedSize "+width+"x"+height);
									actual.surface.setFixedSize(width, height);
								}
								videoView.invalidate();
							}
						}
					});
				long diff = System.currentTimeMillis() - _t0;
				DebugMsg("(MobiMKPlayer::transition):Ended, Time:"+diff);
			}
			
			// seek and start playback, do not start
			// when call in progress
			else
			{
				// Start and stop are only acted on once prepared; until then onPrepared calls
				// transition() again.
				if (actual.prepared && desired.started != actual.started) {
					if (desired.started) {
						// A pending position is sought before starting, and the start comes from
						// the transition run by onSeekComplete. With desired 5000 and actual 0,
						// this call seeks to 5000 and records it; the next call finds the times
						// equal and starts.
						if (desired.mediaTime != actual.mediaTime) {
							int time = desired.mediaTime;
							callbacks.onStatus(this, "seekTo "+time);
							m_vomPlayer.seekTo(time);
							actual = actual.setMediaTime(time);
						}
						// do not start when call in progress
						else if (!callInProgress) {
							changeVolume();
							callbacks.onStatus(this, "starting");
							m_vomPlayer.start();
							actual = actual.setStarted(true);
						}
						else {
							callbacks.onStatus(this, "call in progress - won't start");
						}
					}
					else if (m_vomPlayer.getDuration() > 0) {
						callbacks.onStatus(this, "pausing");
						m_vomPlayer.pause();
						actual = actual.setStarted(false);
						desired = desired.setMediaTime(0);
						actual = actual.setMediaTime(0);
					}
					else {
						callbacks.onStatus(this, "stopping");
						m_vomPlayer.stop();
						actual = actual.removeUrl();
					}
				}

				long diff = System.currentTimeMillis() - _t0;
				DebugMsg("(MobiMKPlayer::transition):Ended, Time:"+diff);
			}
		}

		
		/**
		 * Runs under the lock when a surface is lost or a call begins: a started playback with URL
		 * and surface is switched to stopped and marked interrupted, and media with a known
		 * duration has its target position reset to 0. True tells the caller to send onPreempted.
		 */
		boolean checkPreempted() {
			if (actual.url != null && actual.surface != null && desired.started) {
				desired = desired.setStarted(false);
				interrupted = true;
				if (actual.prepared && m_vomPlayer.getDuration() > 0) {
					desired = desired.setMediaTime(0);
				}
				return true;
			}
			return false;
		}

		
		/**
		 * Clears interrupted and returns true when an interrupted playback has a URL and surface
		 * again and no call is active, telling the caller to send onResumable.
		 */
		boolean checkResumable() {
			if (actual.url != null && actual.surface != null &&
					interrupted && !callInProgress) {
				interrupted = false;
				return true;
			}
			return false;
		}

		@Override
		public void close() {
			DebugMsg("(MobiMKPlayer::close):Called");
			
			if (closed) return;
			boolean started;
			String url;
			synchronized (this) {
				closed = true;
				started = desired.started && actual.prepared;
				url = actual.url;
				desired = desired.removeUrl();
				actual = actual.removeUrl();
				notifyAll();
			}			
			if (url != null) try {
				m_vomPlayer.stop();
				m_vomPlayer.reset();
			}
			catch (Throwable t) {
				log.log("media.close", t);
			}
			// Detaching the listeners keeps later native events from reaching this closed
			// playback, because the native player is shared with the next one.
			m_vomPlayer.setOnInfoListener(null);
			m_vomPlayer.setOnVideoSizeChangedListener(null);
			m_vomPlayer.setOnPreparedListener(null);
			m_vomPlayer.setOnBufferingUpdateListener(null);
			m_vomPlayer.setOnCompletionListener(null);
			m_vomPlayer.setOnSeekCompleteListener(null);
			m_vomPlayer.setOnErrorListener(null);

			// The view was added on the UI thread, so it is removed there too.
			context.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						screenHooks.removeVideo(videoView);
					}
				});
			try 
			{
				if (started) try {
					callbacks.onStopped(this);
				}
				finally {
					callbacks.onClosed(this);
				}
				else {
					callbacks.onClosed(this);
				}
			}
			catch (Throwable t) {
				log.log("media.close", t);
			}

		}

		/**
		 * Stores the new surface in desired and, when a real size is given, the size in actual; a
		 * null surface preempts video. After transition() the resume check runs, and onPreempted
		 * or onResumable is sent outside the lock, never both.
		 */
		void handleSurfaceChange(SurfaceHolder surface, int surfaceWidth, int surfaceHeight) {
			boolean preempted = false;
			boolean resumable = false;
			DebugMsg("(MobiMKPlayer::handleSurfaceChange) Called");
			try
			{
				synchronized (this) {
					if (closed) return;
					desired = desired.setSurface(surface);
					if (surfaceWidth > 0 && surfaceHeight > 0) {
						actual = actual.setSurfaceSize(surfaceWidth, surfaceHeight);
					}
					if (surface == null && !desired.audioOnly) {
						preempted = checkPreempted();
					}
					transition();
					resumable = checkResumable();
					notifyAll();
				}
				if (preempted) {
					callbacks.onPreempted(this);
				}
				else if (resumable) {
					callbacks.onResumable(this);
				}
			}
			catch (Exception e)
			{
				log.log("surfacechange", e);
				onError(e);
			}
			DebugMsg("(MobiMKPlayer::handleSurfaceChange) Ended");	
		}
		
		private static final double VOLUME_FACTOR = 0.0069314718055995; // log(2)/100
		
		@Override
		public int getDuration() {
			DebugMsg("(MobiMKPlayer::getDuration):Called");
			
			int duration = -1;
			long _t0 = System.currentTimeMillis();
			if (!closed) {
				synchronized (this) {
					if (actual.prepared) {
						duration = m_vomPlayer.getDuration();
					}
				}
			}
			long diff = System.currentTimeMillis() - _t0;
			DebugMsg("(MobiMKPlayer::getDuration):Ended, Time:"+diff);
			return duration;
		}

		@Override
		public int getMediaTime() {
			DebugMsg("(MobiMKPlayer::getMediaTime):Called");
			int result = 0;
			long _t0 = System.currentTimeMillis();
			if (!closed && actual.prepared) {
				result = interrupted ? desired.mediaTime : m_vomPlayer.getCurrentPosition();
			}
			long diff = System.currentTimeMillis() - _t0;
			DebugMsg("(MobiMKPlayer::getMediaTime):Ended, Time:"+diff);
			return result;
		}
		
		/**
		 * Whole seconds since the epoch; for example 12,345 ms gives 12. Passed with the license
		 * to the native DRM call.
		 */
		protected int getSecureClock()
		{
			long now = System.currentTimeMillis();
			return (int)(now / 1000);
		}

		public int getVolume() {
			return vol;
		}

		/**
		 * Runs from the call-state listener. A starting call preempts a started playback and
		 * transition() holds back prepare and start; when the call ends transition() retries and
		 * the resume check runs. Callbacks are sent outside the lock.
		 */
		protected void onCallInProgressChanged(boolean in_call)
		{
			DebugMsg("(MobiMKPlayer::onCallInProgressChanged)Called");
			boolean preempted = false;
			boolean resumable = false;
			synchronized (this) {
				if (closed) return;
				try {
					if (in_call) {
						preempted = checkPreempted();
					}
					transition();
					if (!in_call) {
						resumable = checkResumable();
					}
				}
				catch (Exception e) {
					onError(e);
				}
			}
			if (preempted) {
				callbacks.onPreempted(this);
			}
			if (resumable) {
				callbacks.onResumable(this);
			}
		}
		public void onCompletion(MKPlayerInterface mp) 
		{
			DebugMsg("(MobiMKPlayer::onCompletion) called");
			if(!closed)
				callbacks.onEndOfMedia(this);
		}
		
		/**
		 * MKPlayerException carries a native error code and becomes a protocol error; any other
		 * exception uses code -1, a plain error.
		 */
		protected void onError(Exception e)
		{
			if(e instanceof MKPlayerException)
				onError(e.toString(), ((MKPlayerException)e).getError());
			else
				onError(e.toString(), -1);
		}

		/**
		 * Drops the URL from both states so nothing restarts, stops the native player if a URL was
		 * set, detaches listeners and removes the view, then reports the error with the URL that
		 * was playing. Unlike close it leaves closed false.
		 */
		protected void onError(String message, int code)
		{
			String url;
			DebugMsg("(MobiMKPlayer::onError) called");
			synchronized (this) {
				if (closed) return;
				url = actual.url;
				desired = desired.removeUrl();
				actual = actual.removeUrl();
				notifyAll();
			}

			if (url != null) try
			{
				m_vomPlayer.stop();
			}
			catch (Throwable t) {
				log.log("onError", t);
			}
			m_vomPlayer.setOnInfoListener(null);
			m_vomPlayer.setOnVideoSizeChangedListener(null);
			m_vomPlayer.setOnPreparedListener(null);
			m_vomPlayer.setOnBufferingUpdateListener(null);
			m_vomPlayer.setOnCompletionListener(null);
			m_vomPlayer.setOnSeekCompleteListener(null);
			m_vomPlayer.setOnErrorListener(null);

			context.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						screenHooks.removeVideo(videoView);
					}
				});

			try {
				if(code == -1)
					callbacks.onError(this, message+"; url="+url);
				else
					callbacks.onProtocolError(this, message+"; url="+url, code);
			} catch (Throwable t) {
				log.log("media.close", t);
			}
		}

		/**
		 * The native extra value becomes the error code, so extra -1 is reported as a plain error
		 * and any other value as a protocol error. Returning true marks the error as handled.
		 */
		public boolean onError(MKPlayerInterface mp, int what, int extra) 
		{			
			DebugMsg("(MobiMKPlayer::onError) called");
			if (closed) return true;
			try {
				onError("what=" + what + ", extra=" + extra, extra);
			} 
			catch (Throwable t) {
			}
			return true;
		}
		
		@Override
		public boolean onInfo(MKPlayerInterface mp, int what, int extra)
		{
			DebugMsg("(MobiMKPlayer::onInfo):Called");
			
			if (closed) return true;
			callbacks.onStatus(this, "onInfo: " + what + ", " + extra);
			return true;
		}
		
	    protected void onNetworkInterfaceUpdate(int m_activeInterface)
	    {
			// Mobile networks get a limit of 256, other types 0.
			int bwLimit = m_activeInterface == ConnectivityManager.TYPE_MOBILE ? 256 : 0;
				    	
	    	DebugMsg("(MobiMKPlayer::onNetworkInterfaceUpdate)Interface ="+m_activeInterface+", bwlimit = " + bwLimit);
	    	
	    	synchronized (MKPlaybackImpl.this) 
	    	{
	    		if (m_vomPlayer != null)
	    		{
	    			m_vomPlayer.mkplayer_Net_SetLocalIF("0.0.0.0", bwLimit);
	    		}
	    	}
	    }
		
		/**
		 * Reports elapsed buffering time at most once per BUFFER_CHECK_INTERVAL: the first update
		 * fires at once with 0 ms because m_lastBufferingEvent starts at 0, one 400 ms later is
		 * skipped, one 1000 ms after the first reports 1000. Reaching 100 percent ends the period
		 * and sends onPlaying.
		 */
		public void onBufferingUpdate(MKPlayerInterface mp, int percent)
		{
			DebugMsg("(MobiMKPlayer::onBufferingUpdate) Called");
			if(closed) return;
			long curTime = System.currentTimeMillis();
			long diff = curTime - m_lastBufferingEvent;
			DebugMsg("(MobiMKPlayer::onBufferingUpdate):"+percent);
			
			if(m_bufferingStartTime == 0)
				m_bufferingStartTime = curTime;
				
			if(diff >= BUFFER_CHECK_INTERVAL)
			{
				m_lastBufferingEvent = curTime;
				// post playing buffering event here
				callbacks.onBuffering(this, (int)(curTime - m_bufferingStartTime));
			}
			
			if(percent == 100)
			{
				m_bufferingStartTime = 0;
				callbacks.onPlaying(this);
			}
		}
		
		/**
		 * Marks actual prepared, then applies the video size or, for 0x0 media, switches desired
		 * to audio only, and runs transition(), which may start playback. onStarted is sent only
		 * when start was requested before preparation finished, because start() reports it itself
		 * when already prepared.
		 */
		public void onPrepared(MKPlayerInterface mp) {
			if (closed) return;
			DebugMsg("(MobiMKPlayer::onPrepared)");
			callbacks.onStatus(this, "onPrepared");
			try
			{
				int width = mp.getVideoWidth();
				int height = mp.getVideoHeight();
				boolean mayStart = false;
				synchronized (this) {
					PlayerState oldState = actual;
					actual = actual.setPrepared(true);
					if (width != 0 && height != 0) {
						// Called with the lock already held; Java monitors are reentrant.
						onVideoSizeChanged(mp, width, height);
					}
					else {
						desired = desired.setAudioOnly();
					}
					transition();
					mayStart = desired.started && !oldState.prepared && actual.prepared;
					notifyAll();
				}
				if (mayStart) {
					callbacks.onStarted(this);
				}
			}
			 catch (Exception e) 
			 {
				log.log("onPrepared", e);
			}

		}

		/**
		 * If the wanted position still equals the one sought, the seeking flag is cleared;
		 * otherwise the newer target is sought and recorded, leaving seeking set for the next
		 * completion. transition() then continues, which can start playback after a seek issued by
		 * transition().
		 */
		public void onSeekComplete(MKPlayerInterface mp)
		{
			DebugMsg("(MobiMKPlayer::onSeekComplete) called");
			if (closed) return;
			try
			{
					callbacks.onStatus(this, "onSeekComplete");
					synchronized (this)
					{
						if (actual.started && actual.seeking)
						{
							if (desired.mediaTime == actual.mediaTime)
							{
								DebugMsg("(MobiMKPlayer::transition):seek done");
								actual = actual.toggleSeeking();
							}
							else
							{
								DebugMsg("(MobiMKPlayer::transition):addressing pending seeks");
								int time = desired.mediaTime;
								m_vomPlayer.seekTo(time);
								actual = actual.setMediaTime(time);
							}
						}
						transition();
					}
			}
			catch (Exception e)
			{
				log.log("onSeekComplete", e);
				onError(e);
			}

		}

		public void onVideoSizeChanged(MKPlayerInterface mp, int width,	int height)
		{
			DebugMsg("(MobiMKPlayer::onVideoSizeChange):Called");
			if (closed) return;
			callbacks.onStatus(this, "onVideoSizeChanged "+width+"x"+height);
			try
			{
				synchronized (this)
				{
					if (width > 0 && height > 0)
					{
						// An unchanged size returns early, skipping transition and
						// onSizeAvailable.
						if (width == desired.surfaceWidth && height == desired.surfaceHeight)
						{
							return;
						}
						desired = desired.setSurfaceSize(width, height);
					}
					transition();
					notifyAll();
				}
				if (width > 0 && height > 0)
				{
					callbacks.onSizeAvailable(this, width, height);
				}
				else
				{
					// A zero size means no video, so the screen need not stay on.
					m_vomPlayer.setScreenOnWhilePlaying(false);
				}

			}
			catch (Exception e)
			{
				log.log("onVideoSizeChanged", e);
			}
			DebugMsg("(MobiMKPlayer::onVideoSizeChange):Ended");
		}

		@Override
		public void setMediaTime(int time) {
			DebugMsg("(MobiMKPlayer::setMediaTime):Called");
			if (!closed) {
				synchronized (this) {
					if (actual.started && !actual.seeking) {
						m_vomPlayer.seekTo(time);
						actual = actual.toggleSeeking();
					}
					else {
						desired = desired.setMediaTime(time);
					}	
				}
			}
			DebugMsg("(MobiMKPlayer::setMediaTime):Ended");			
		}

		@Override
		public synchronized void setVolume(int volume) {
			DebugMsg("(MobiMKPlayer::setVolume):Called");
			if (closed) return;
			vol = volume;
			changeVolume();
		}

		@Override
		public void start() {
			DebugMsg("(MobiMKPlayer::start):Called");
			if (closed) return;
			boolean mayStart = false;
			try {
				synchronized (this) {
					if (desired.started) {
						return;
					}
					desired = desired.setPrepared(true).setStarted(true);
					transition();
					mayStart = actual.prepared;
					notifyAll();
				}
				if (mayStart) {
					callbacks.onStarted(this);
				}
			} catch (Exception e)
			{
				onError(e);
			}
		}

		@Override
		public void stop() 
		{
			DebugMsg("(MobiMKPlayer::stop):Called");
			if (closed) return;
			if (!desired.started) return;
			try
			{
				synchronized (this)
				{
					desired = desired.setStarted(false);
					transition();
					notifyAll();
				}
				callbacks.onStopped(this);
			} 
			catch (Exception e)
			{
				onError(e);
			}
		}
	}
}
