/*
 * Supplies the Media player factory that builds playback objects on top of the vome2player native
 * engine, and prepares that engine's .cfg files by deleting old ones in the app files directory
 * and copying fresh ones from the APK assets. Each MediaPlayer runs one dedicated thread: public
 * calls such as start, pause, stop, seek, volume and close only edit a desired-state bit set under
 * the object lock and bump a signal counter. The thread then compares desired and current state in
 * handleMessage and makes the native calls. Engine events and surface callbacks come in on other
 * threads and feed the same state and signal path. Screen work is posted to the shared Handler.
 */
package com.symerex.lib.vomeplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.android.NetworkHandler;
import com.symerex.client.luaj.android.AndroidMobiDrm;
import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Device;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.util.AndroidUtil;
import com.telvinex.vome.vome2player;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Media factory whose constructor rewrites the engine config files and whose player() hands out a
 * new MediaPlayer for each URL; the handler, device, manager and DRM fields are static, so the
 * most recently built factory, or the last setMobiDrm call, supplies them to every player.
 */
public class MobiMKPlayer implements Media {
	public static final boolean DEBUG_LOG = true;
	
	private static Handler m_handler = null;
	private static Device m_device = null;
	private static AndroidMediaPlayerManager m_manager = null;	
	private static AndroidMobiDrm m_drm = null;
	private Context m_activity = null;
	private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenHooks = null;
	
	/**
	 * Logs under the "MobiMKPlayer" tag only while DEBUG_LOG is true; every debug line in the
	 * nested player goes through here.
	 */
	public static void debugMsg(String msg) {
		if(DEBUG_LOG) {
			Log.d("MobiMKPlayer", msg);
		}
	}
	
	/**
	 * Must be called before any player reaches its init pass, because setDefaultMediaKitOptions
	 * reads the device ID and key location from this object without a null check.
	 */
	public static void setMobiDrm(AndroidMobiDrm _drm) {
		m_drm =_drm;
	}

	/**
	 * Old .cfg files are deleted before the four copies run; in the reverse order the delete pass
	 * would also remove the fresh copies.
	 */
	public MobiMKPlayer(final AndroidMediaPlayerManager mgr) {
			m_activity = mgr.getActivity();
			m_screenHooks = mgr.getScreenHooks();
			m_handler = mgr.getHandler();
			m_device = mgr.getDevice();
			m_manager = mgr;
			_removeOldCfgs( mgr.getActivity());
			_copyFromAPK("mkvome2.cfg",mgr.getActivity());
			_copyFromAPK("vomobiCodec.cfg",mgr.getActivity());
			_copyFromAPK("vomobiMP.cfg",mgr.getActivity());
			_copyFromAPK("vomobiVOME2.cfg",mgr.getActivity());
			System.out.println("MobiMKPlayer m contrcuctor");
	}

	@Override
	public Playback player(String url, Notification notifications, Net.Options options) {
			System.out.println(" CREATING VOME INTERNAL PLAYBACK");			
			return new MediaPlayer(url, notifications, options, m_activity, m_screenHooks, m_manager.getPlaybackWrapper());
	}
	
	
	/**
	 * Streams one asset into a same-named file in the app files directory, overwriting any
	 * existing file, in 4096-byte chunks; any failure, including a missing asset, is only printed,
	 * so the constructor goes on with the remaining files.
	 */
	private void _copyFromAPK(String strFile, Context cntx) {
		try {
			String strDefPath = cntx.getFilesDir() + "/";
			InputStream inStr = cntx.getAssets().open(strFile);
			// Nested finally blocks close the output stream and then the input stream even when a
			// read or write throws.
			try {
		    FileOutputStream tmpStr = new FileOutputStream(
		    		new File(strDefPath + strFile));
		    try {

		    byte[] temp = new byte[4096];
		    int nSize = 0;
		    while ((nSize = inStr.read(temp)) != -1) 
		            tmpStr.write(temp, 0, nSize);
		    tmpStr.flush();
		    } finally {
		    tmpStr.close();
		    }
			} finally {
				inStr.close();
			}
		} catch (Exception exc) { 
			System.out.println("MobiMKPlayer: Error copying file from apk: " + strFile);
		}	
	}
	
	
	/**
	 * Deletes every file whose name ends in ".cfg" directly inside the app files directory;
	 * subdirectories are not scanned.
	 */
	private void _removeOldCfgs(Context ctx) {
	    final File localScanDir = new File(ctx.getFilesDir().toString());
	    if (localScanDir.isDirectory()) {
	        final File[] files = localScanDir.listFiles(new FileFilter(){
	            @Override
	            public boolean accept(File file) {
	                return file.getName().endsWith(".cfg");
	            }});
	        for (File file : files)
	            file.delete();
	    }		
	}	
	
	@Override
	public Playback getCurrentPlayback() {
		return null;
	}	
	
	/**
	 * One playback session: the constructor posts the video surface setup and starts a worker
	 * thread, and every later request is turned into desired-state bits that handleMessage applies
	 * on that thread. Implements the surface callbacks to follow the video surface's life cycle,
	 * and the engine event listener to pass engine events on to the Notification sink.
	 */
	public static class MediaPlayer implements AndroidMediaPlayerManager.AndroidPlayback, SurfaceHolder.Callback,  vome2player.OnEventListener, Runnable {
		
		private Media.Notification m_notifications = null;
		private Context m_activity = null;
		/**
		 * Static counter shared by all players; it only numbers the worker thread names, such as
		 * "MediaPlayer-1" and "MediaPlayer-2".
		 */
		private static int threadCount = 0;
		private Thread m_vomeThread = null;
		private vome2player m_vomePlayer = null;
		private Net.Options m_options = null;			
		
		/**
		 * Number of signals not yet processed; guarded by m_waitLock, raised by _SignalMediaThread
		 * and reset to zero by run.
		 */
		private int m_waitLockRqst = 0;
		private Object m_waitLock = new Object();
		private SurfaceView m_videoView = null;
		private SurfaceHolder m_surfaceHolder = null;
		
		/**
		 * Both state words carry STFLG_* bits in the low byte and a seek time from bit 8 up. The
		 * caller side writes m_desiredState, while m_currentState records what the engine has
		 * confirmed; the two are XORed in handleMessage to find pending work.
		 */
		private int m_currentState = 0;
		private int m_desiredState = 0;
		private int m_desiredVolume = 100;
		/**
		 * Surface the engine should render to; null means no usable surface, which blocks the
		 * start of playback.
		 */
		private SurfaceHolder m_desiredSurface = null;
		private String m_desiredNetIfc = "";
		/**
		 * Playlist URLs queued by queuelist and handed to the engine, then cleared, on the next
		 * worker pass.
		 */
		private Vector<String> m_desiredPlaylstAdd = null;
		
		/**
		 * Cached values refreshed by the worker thread; -1 means not yet known, and getDuration
		 * and getMediaTime return these cached values.
		 */
		private int m_playbackTime = -1;
		private int m_duration = -1;
		private int m_volume = 100;
		
		private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_scrnHooks = null;
		
		private String m_url = null;
		private Playback m_playbackwrapper = null;
		/**
		 * Raw JSON text from the engine's "MK_Player_GetPosition" query, parsed on demand by
		 * getfmp4position.
		 */
		private String m_fmp4Position="";
		/**
		 * Time of the last buffering report, used to limit onBuffering to one call per second; 0
		 * means the next buffering event starts a new measurement.
		 */
		private long m_lastBufferEvt = 0;
		private long m_lastTimeRqst = 0;
			
		/**
		 * Set once a 0x0 video size arrives; an audio-only session is not preempted when its
		 * surface is destroyed.
		 */
		private boolean m_audioOnly = false;
		private boolean m_use24BitColor = false;
		private boolean m_useHWDecoder = false;
		private boolean m_audioUseDolby = false;
		
		
	
		
		/**
		 * State bits: INIT means the engine is created and opened, PLAY running, ERROR an engine
		 * error that forces a close, CLOSE released, PRMPT paused because the surface was lost,
		 * and STOP stopped.
		 */
		private final static int STFLG_INIT  = 0x01;
		private final static int STFLG_PLAY  = 0x02;
		private final static int STFLG_ERROR = 0x04;
		private final static int STFLG_CLOSE = 0x08;
		private final static int STFLG_PRMPT = 0x10;
		private final static int STFLG_STOP =  0x20;
		/**
		 * Buffer settings sent as the Min and Ths values of "MK_Player_Media_SetBufferLimits": the
		 * initial Min is used until buffering first reaches 100%, after which Min is raised to
		 * PLYSETTING_MINBUFFER. Ths depends on whether the URL contains "live".
		 */
		private final static int PLYSETTING_MINBUFFER = 6000;
		private final static int PLYSETTING_LIVETHSBUFFER = 12000;
		private final static int PLYSETTING_INITMINBUFFER = 3000;
		private final static int PLYSETTING_VODTHSBUFFER = 40000;
		
		private final static int SOCKET_TIMEOUT = 10000;
		private final static int PLYSETTING_USEPIPELINE = 10;
		private final static int PLYSETTING_BA_UPPER = 120;
		private final static int PLYSETTING_BA_LOWER = 110;
		/**
		 * Minimum gap in milliseconds between two worker wakeups caused by getMediaTime.
		 */
		private final static int RQST_TIMEMAX = 500;
		
		/**
		 * Track event codes compared in onEvent against the value from GetTrackEvent().
		 */
		private final static int MK_kTrackEvent_FragStart  =  5;     /**< fragment start event */
		private final static int MK_kTrackEvent_FragEnd  =  6;     /**< fragment end event */
		private final static int MK_kTrackEvent_ItemStart  =  7;     /**< item start event */
		private final static int MK_kTrackEvent_ItemEnd  =  8;     /**< item end event */
		private final static int MK_kTrackEvent_PlaylistStart  =  9;     /**< playlist start event */
		private final static int MK_kTrackEvent_PlaylistEnd  =  10;     /**< playlist end event */
		
		/**
		 * Interface name that the current media policy was chosen for; it selects the
		 * per-interface entry in setMediaPolicy.
		 */
		private String m_currentNetIfc = "";

		private int _ClearState(int state, int mask) {
			return state & (~mask);
		}

		/**
		 * Turns an engine status into notifications and returns true when it is an error. A null
		 * status counts as no error. MKLIB errors are reported as protocol errors with the code
		 * widened to an unsigned long, so 0x80000001 stays 2147483649, and they set STFLG_ERROR so
		 * that the next worker pass closes the player. Errors of any other type are only sent as a
		 * status string.
		 */
		private boolean _HandleStatus(vome2player.IVomeStatus status) {
			
			boolean fStop = false;
			
			
			if (status == null) {
				debugMsg("Vome/MediaKit Error: Status object null 1");
				return fStop;
			}
			
			fStop = status.IsError();
			
			if (fStop) {
				
				debugMsg("Vome/MediaKit Error Message code ="+Integer.toHexString(status.QueryCode()));
				if(status.QueryType() == vome2player.ErrorType.EMK_ERROR_MKLIB) {
					m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:"+Integer.toHexString(status.QueryCode()), status.QueryCode() & 0xFFFFFFFFL);
					synchronized (this) {
						m_currentState = _SetState(m_currentState, STFLG_ERROR);
					}
				} else {
					m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:"+Integer.toHexString(status.QueryCode()));
				}
			}

			return fStop;
		}

		/**
		 * Scans the option pairs for the first "VOME_LIB_Set24BitColor" key and parses its value
		 * as JSON, returning its "Enable" string as a boolean; a value that fails to parse lets
		 * the scan go on to later pairs, and with no match the result is false.
		 */
		private boolean use24BitColor(String[][] csiOptions) {
			
			
			boolean _use24BitColor = false;
			if(csiOptions != null) {
				for (int  i = 0; i < csiOptions.length; ++i) {
					if(csiOptions[i][0].equalsIgnoreCase("VOME_LIB_Set24BitColor")) {
						debugMsg("24BitColor, "+csiOptions[i][0]+":"+csiOptions[i][1]);
						try {
							JSONObject obj = new JSONObject(csiOptions[i][1]);
							return Boolean.parseBoolean(obj.getString("Enable"));
						}  catch(Exception e) {
								e.printStackTrace();
						}
					}
				}
			}
			
			return _use24BitColor;
		}
		
		private int _QueryTime(int state) {
			// Arithmetic shift, so a negative time stored by _SetTime comes back negative.
			return state >> 8;
		}

		private int _SetState(int state, int mask) {
			return state | mask;
		}

		private int _SetTime(int state, int time) {
			// Flags live in the low bits and the seek time in bits 8 and up; the low eight
			// flag bits are carried over. For example, state 0x03 with time 5000 (0x1388) gives
			// 0x138803, and _QueryTime of that gives back 5000.
			return (state & 0x0FF) | (time << 8);
		}

		/**
		 * Counts the request before notifying, so a signal that arrives while the worker is busy
		 * is still seen: run only waits while the counter is zero.
		 */
		private void _SignalMediaThread() {
			synchronized(m_waitLock) {
				++m_waitLockRqst;
				m_waitLock.notify();
			}
		}
		
		/**
		 * Posts the resize to the Handler; the holder is read under the player lock, while the
		 * view is invalidated outside it.
		 */
		private void _changeScreenSize(final int width, final int height) {
			m_handler.post(new Runnable() {
				public void run() {
					synchronized (MediaPlayer.this) {
						if(m_surfaceHolder != null) {
							m_surfaceHolder.setFixedSize(width,height);
						}
					}
					m_videoView.invalidate();
				}
			});
		}

		/**
		 * True only when all bits of the mask are set, so a mask of several flags needs every one
		 * of them.
		 */
		private boolean _isStateSet(int state, int mask) {
			return (state & mask) == mask;
		}
		
		/**
		 * Local clock in whole seconds, used as the license "Now" value when the options carry no
		 * server time.
		 */
		private int _querySecureClock() {
			return (int)(System.currentTimeMillis()/1000L);
		}
		

		/**
		 * Translates the app's flat policy JSON into the engine's option object. Format switching
		 * defaults to enabled, and each numeric or B-frame limit is added only when its key is
		 * present, so {"MaxBR":500000} yields only the two switch flags plus
		 * "MK_Player_Media_SetSwitchConstraints":{"BitRate":{"<=":500000}}. It also sets
		 * m_useHWDecoder and m_audioUseDolby as side effects, false when their keys are missing,
		 * and returns an empty string if the input is not valid JSON.
		 */
		private  String interpretAppMediaPolicy(String mediapolicy) {
			String mkMediaPolicy = "";
			
			try {
				JSONObject jsonMobiPolicy = new JSONObject (mediapolicy);
				JSONObject mkmediasetup = new JSONObject();
				JSONObject mkformatconstaints = new JSONObject();
				
				JSONObject vidoeFmtSwitch = new JSONObject();
				try {
					vidoeFmtSwitch.put("Enable", jsonMobiPolicy.getBoolean("Video_AllowFormatSwitch"));
				} catch (JSONException e) {
					vidoeFmtSwitch.put("Enable", true);
				}
				
				mkmediasetup.put("MK_Player_Video_SetAllowFmtSwitch", vidoeFmtSwitch);
				debugMsg(" vidoeFmtSwitch done ");
				
				JSONObject audioFmtSwitch = new JSONObject();
				try {
					audioFmtSwitch.put("Enable", jsonMobiPolicy.getBoolean("Audio_AllowFormatSwitch"));
				} catch (JSONException e) {
					audioFmtSwitch.put("Enable", true);
				}
				mkmediasetup.put("MK_Player_Audio_SetAllowFmtSwitch", audioFmtSwitch);
				debugMsg(" audioFmtSwitch done ");
				
				
				JSONObject fmtconstraintBR = new JSONObject();
				try {
					fmtconstraintBR.put("<=",jsonMobiPolicy.getInt("MaxBR") );
					mkformatconstaints.put("BitRate",fmtconstraintBR);
				} catch (JSONException e) {
					debugMsg(" MAX BitRate: no constraint ");
				}
				debugMsg(" BIT RATE done ");
				
				JSONObject fmtconstraintVW = new JSONObject();
				try {
					fmtconstraintVW.put("<=",jsonMobiPolicy.getInt("Video_MaxWidth") );
					mkformatconstaints.put("Video/Width",fmtconstraintVW);					
				} catch (JSONException e) {
					debugMsg(" VIDEO WID: no constraint ");
				}
				debugMsg(" VIDEO WID done ");
				
				JSONObject fmtconstraintVH = new JSONObject();
				try {
					fmtconstraintVH.put("<=",jsonMobiPolicy.getInt("Video_MaxHeight") );
					mkformatconstaints.put("Video/Height",fmtconstraintVH);					
				} catch (JSONException e) {
					debugMsg("VIDEO HEIGHT: no constraint ");
				}
				debugMsg(" VIDEO HEIGHT done ");
				
				JSONObject fmtconstraintBF = new JSONObject();
				try {
					fmtconstraintBF.put("==",jsonMobiPolicy.getBoolean("Video_AllowBFrames") );
					mkformatconstaints.put("Video/B-Frames",fmtconstraintBF);					
				} catch (JSONException e) {
					debugMsg(" VIDEO BFrames: no constraint");
				}
				debugMsg(" VIDEO BFrames done ");
				
				JSONObject fmtconstraintUseHW = new JSONObject();
				try {
					m_useHWDecoder = jsonMobiPolicy.getBoolean("Video_AllowHWDecoder");
				} catch (JSONException e) {
					m_useHWDecoder = false;
				}
				debugMsg(" Video_AllowHWDecoder done ");
				
				JSONObject fmtconstraintAs = new JSONObject();
				try {
					fmtconstraintAs.put("<=",jsonMobiPolicy.getInt("Audio_MaxSampleRate") );
					mkformatconstaints.put("Audio/SampleRate",fmtconstraintAs);					
				} catch (JSONException e) {
					debugMsg(" AUDIO MAX SR: no constraint ");
				}
				debugMsg(" AUDIO MAX SR done ");
				
				JSONObject fmtconstraintAc = new JSONObject();
				try {
					fmtconstraintAc.put("<=",jsonMobiPolicy.getInt("Audio_MaxChannels") );
					mkformatconstaints.put("Audio/Channels",fmtconstraintAc);					
				} catch (JSONException e) {
					debugMsg(" AUDIO MAX CHANNELs: no constraint ");
				}
				debugMsg(" AUDIO MAX CHANNELs done ");
				
				
				
				try {
					m_audioUseDolby = jsonMobiPolicy.getBoolean("Audio_AllowDolby");
				} catch (JSONException e) {
					m_audioUseDolby = false;
				}
				debugMsg(" Audio_AllowDolby done ");
				
				

				// The allowed names go under "[]" and the disallowed names under "]["; the group
				// is attached only when at least one of the two was present.
				JSONObject fmtconstraintAllowedVariantNames = new JSONObject();
				try {
					String strAllowedVariantNames  = jsonMobiPolicy.getString("AllowedVariantNames");
					fmtconstraintAllowedVariantNames.put("[]",strAllowedVariantNames);
					debugMsg(" AllowedVariantNames done ="+strAllowedVariantNames);
				} catch (JSONException e) {
					debugMsg(" AllowedVariantNames: no constraint ");
				}
				debugMsg(" AllowedVariantNames done ");
				
				try {
					fmtconstraintAllowedVariantNames.put("][",jsonMobiPolicy.getString("DisallowedVariantNames") );					
				} catch (JSONException e) {
					debugMsg(" DisallowedVariantNames: no constraint ");
				}
				debugMsg(" DisallowedVariantNames done ");
								
				
				if (fmtconstraintAllowedVariantNames.length() > 0) {
					mkformatconstaints.put("Varians",fmtconstraintAllowedVariantNames);
				}
				
				mkmediasetup.put("MK_Player_Media_SetSwitchConstraints",mkformatconstaints);

				debugMsg(" INTERPRET JSON STRING ="+mkmediasetup.toString());
				mkMediaPolicy = mkmediasetup.toString();
			} catch(JSONException e) {
				e.printStackTrace();
			}

			return mkMediaPolicy;
		
			
		}
		
		/**
		 * A URL that begins with "[" is treated as a JSON playlist, and the result is passed to
		 * open as 1 or 0.
		 */
		private boolean isJsonString(String _url) {
			boolean rval = false;
			if(_url == null) {
				rval =false;
			} else if(_url.startsWith("[")) {
				rval = true;
			} 
			
			return rval;
		}
		
		/**
		 * Sends the fixed engine options once per init, before open: the device ID base64-encoded
		 * in a JSON string, the key file path, the license with its reference time, an optional
		 * proxy, the initial buffer limits, pipelining, bandwidth limits and the socket timeout. A
		 * nonzero license result is reported as a protocol error, but setup still goes on.
		 */
		private void setDefaultMediaKitOptions() {
			
			AndroidUtil m_util = new AndroidUtil();
			//Setup Device ID
			String deviceid = m_drm.getDeviceID();
			if(deviceid != null) {
				ByteSegment ba = new ByteSegment(deviceid.getBytes());
				String enCodeddeviceid = m_util.base64encode(ba).toString();
						
				String deviceidJsonStr = "{\"DID\" : \""+enCodeddeviceid+"\"}";
				long rval = m_vomePlayer.nativeMKSetOption("MK_Player_MobiDRM_SetDeviceIDs", deviceidJsonStr);
				debugMsg("Setting deviceId returned:"+rval);
			}
			
			
			//Set KeyLoc
			
			String keylocation = m_drm.getKeyLocationDir();
			if(keylocation != null) {
				String keylocJsonStr = "{\"Path\" : \""+keylocation+"\"}";
				long rval = m_vomePlayer.nativeMKSetOption("MK_Player_MobiDRM_SetKeyF", keylocJsonStr);
				debugMsg("Set Private KeyFile location returned:"+rval);
			}
			
			
			if(m_options.license != null) {
				debugMsg("Licese Key Set");
				long servertime = 0;
				
				
				// A servertime of 0 means the options carry none, so the local clock in seconds
				// stands in.
				if(m_options.servertime == 0) {
					servertime = _querySecureClock();
				} else {
					servertime = m_options.servertime;
				}
				
				String licenseJsonStr = "{\"License\": \""+m_util.base64encode(new ByteSegment(m_options.license))+"\", \"Now\":"+servertime+" }";
				long rval = m_vomePlayer.nativeMKSetOption("MK_Player_MobiDRM_SetLicense",licenseJsonStr);
				if(rval != 0) {
					m_notifications.onProtocolError(this.m_playbackwrapper, "LICENSE ERROR", rval & 0xFFFFFFFFL);
				}
				debugMsg("Licese Key String set returned:"+rval);
			}
			
			
			if(m_options.useProxy == 1) {
				m_vomePlayer.nativeMKSetOption("MK_Player_HTTP_SetProxy", "{ \"Host\": \""+m_options.proxyHost+"\", \"Port\" : "+m_options.proxyPort+"}"); 
			}
			
			
			//Set Max Buffer
			if (m_url.contains("live")) {
				m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" + PLYSETTING_LIVETHSBUFFER + "}"); 
			} else {
				m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" + PLYSETTING_VODTHSBUFFER + "}");
			}
			
			
			long rval = m_vomePlayer.nativeMKSetOption("MK_Player_HTTP_SetUsePipelining", "{\"Enable\": true ,\"Value\":" + PLYSETTING_USEPIPELINE + "}");
			debugMsg("MK_Player_HTTP_GetUsePipelining set percent="+PLYSETTING_USEPIPELINE+" and returned:"+rval);
			
			rval = m_vomePlayer.nativeMKSetOption("MK_Player_HTTP_SetBALimits", "{\"Lower\":" + PLYSETTING_BA_LOWER + ", \"Upper\":" + PLYSETTING_BA_UPPER + "}");
			debugMsg("MK_Player_HTTP_SetBALimits set lower = 110 and upper = 120 returned:"+rval);
			
			rval = m_vomePlayer.nativeMKSetOption("MK_Player_Net_SetTimeout", "{\"Timeout\":" + SOCKET_TIMEOUT + "}");
			debugMsg("MK_Player_Net_SetTimeout set timeout = 10000 returned=:"+rval);
			
		}
		
		/**
		 * Applies the policy pairs from the options to the engine in order; a null policy array
		 * does nothing. It is called at init and again from onNetworkInterfaceChanged, so limits
		 * can change mid-stream when the active interface changes.
		 */
		private void setMediaPolicy() {

			long rval = 0;

			debugMsg(" set media policy ");
			
			debugMsg("m_options.policy = " + m_options.policy);
			if (m_options.policy == null) {
				return;
			}

			for (int i = 0; i < m_options.policy.length; ++i) {
				debugMsg("Media Policy :" + m_options.policy[i][0] + ":"+ m_options.policy[i][1]);

				// The value maps interface names to policy strings; the entry for m_currentNetIfc
				// wins when it is non-empty, otherwise "DEFAULT" is used. For example,
				// {"DEFAULT":"{...}","wifi":"{\"MaxBR\":2000000}"} on interface "wifi" uses the
				// second string.
				if (m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints")) {
					JSONObject mobiPolicyObj = null;
					String strjsonPolicy = "";
					String ifcDefaultPolicy = "";
					String ifcSpecificPolicy = "";
					
					
					try {

						debugMsg("m_options.policy[i][1] = "+m_options.policy[i][1]);
						mobiPolicyObj = new JSONObject(m_options.policy[i][1]);
						
						try {
							ifcDefaultPolicy  = mobiPolicyObj.getString("DEFAULT");
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						
						try {
							ifcSpecificPolicy = mobiPolicyObj.getString(m_currentNetIfc);
							debugMsg(" m_currentNetIfc = " + m_currentNetIfc);
						} catch(Exception e) {
							e.printStackTrace();
						}
						
							if("".equals(ifcSpecificPolicy)) {
								strjsonPolicy = ifcDefaultPolicy;
							} else {
								strjsonPolicy = ifcSpecificPolicy;
							}
							String mkmediapolicy  = interpretAppMediaPolicy(strjsonPolicy);
							rval = m_vomePlayer.nativeMKSetOptions(mkmediapolicy);
							debugMsg(" current LUA media policy is  " + strjsonPolicy);
							debugMsg(" current MK media policy is " + mkmediapolicy);
							debugMsg(" mediaKit set media policy result = " + rval);
							
						
					} catch (Exception e) {
						e.printStackTrace();
						debugMsg(" jsaon exception"+e.getMessage());
					}

				} else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_SetMaxBR")) {

					JSONObject jsonBRPolicy = null;
					int maxBRInBps = 0;

					try {
						jsonBRPolicy = new JSONObject(m_options.policy[i][1]);
						maxBRInBps = jsonBRPolicy.getInt("MaxBR");
						rval = m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetSwitchConstraints","{ \"Video/BitRate\": { \"<=\" : " + maxBRInBps + " }}"); 
						m_notifications.onStatus(m_playbackwrapper, "SET Media Max BR TO:" + Integer.toString(maxBRInBps));
						debugMsg(" CSI_MK_Player_Media_SetMaxBR set MaxBR = " + maxBRInBps + " returns = " + rval);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxHeight")) {
					JSONObject jsonVPolicy = null;
					int maxHeight = 0;

					try {
						jsonVPolicy = new JSONObject(m_options.policy[i][1]);
						maxHeight = jsonVPolicy.getInt("MaxHeight");
						rval = m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetSwitchConstraints","{ \"Video/Height\": { \"<=\" : " + maxHeight + " }}"); 
						m_notifications.onStatus(m_playbackwrapper, "SET Max Height TO:" + Integer.toString(maxHeight));
						debugMsg(" CSI_MK_Player_Media_Video_SetMaxHeight set Video Max Height = " + maxHeight + " returns = " + rval);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxWidth")) {
					JSONObject jsonVPolicy = null;
					int maxWidth = 0;

					try {
						jsonVPolicy = new JSONObject(m_options.policy[i][1]);
						maxWidth = jsonVPolicy.getInt("MaxWidth");
						rval = m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetSwitchConstraints","{ \"Video/Width\": { \"<=\" : " + maxWidth + " }}");
						m_notifications.onStatus(m_playbackwrapper, "SET Max Width TO:" + Integer.toString(maxWidth));
						debugMsg(" CSI_MK_Player_Media_Video_SetMaxWidth set Video Max Width = " + maxWidth + " returns = " + rval);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetAllowBFrames")) {
					JSONObject jsonVPolicy = null;
					String allowB = "";

					try {
						jsonVPolicy = new JSONObject(m_options.policy[i][1]);
						allowB = jsonVPolicy.getString("Enable");
					
						// The "Enable" string is spliced into the JSON unquoted, so it has to read
						// as a JSON literal such as true or false.
						rval = m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetSwitchConstraints","{ \"Video/B-Frames\": { \"==\" : " + allowB + " }}");
						m_notifications.onStatus(m_playbackwrapper, "SET Allow B-Frames TO:" + allowB);
						debugMsg(" CSI_MK_Player_Media_Video_SetAllowBFrames = " + allowB + " returns = " + rval);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					m_vomePlayer.nativeMKSetOption(m_options.policy[i][0], m_options.policy[i][1]);
				}

			}

		}		

		public MediaPlayer(String url, Notification notifications,Net.Options options,final Context activity,final AndroidMediaPlayerManager.AndroidMediaScreenHooks mgrHooks, Playback playbackObj) {
			
			m_notifications = notifications;
			m_activity = activity;
			m_scrnHooks = mgrHooks;
			m_url = url.indexOf("/")== 0?"file:/"+url:url;
			m_options = options;
			m_playbackwrapper =  playbackObj;
			m_surfaceHolder = null;
			m_audioOnly = false;
		
			
			debugMsg("******NEW VOME Player Called*******");
			
			m_use24BitColor = use24BitColor(options.policy);
			
			NetworkHandler.setPlayback(this);
			m_desiredNetIfc = NetworkHandler.getActiveInterface();
	        
			//setup video screen and hooks
			m_handler.post(new Runnable(){ public void run() {
					//Get Video or set defualt
				SurfaceView videoViewTemp = (SurfaceView) m_scrnHooks.getVideo();
				SurfaceHolder newSurface = null;				
				
				// When the hooks supply no view, a new SurfaceView is made and m_desiredSurface
				// stays null until surfaceCreated fires for it; a supplied view's holder is taken
				// as the target right away.
				if(videoViewTemp == null) {
					videoViewTemp = new SurfaceView(activity);
					newSurface = videoViewTemp.getHolder();					
				} else {
					newSurface = videoViewTemp.getHolder();					
					synchronized(MediaPlayer.this) {
						m_desiredSurface = newSurface;
					}
				}
									
				newSurface.addCallback(MediaPlayer.this);
				newSurface.setType(SurfaceHolder.SURFACE_TYPE_GPU);
				m_videoView = videoViewTemp;

				//Show Screen Hooks
				if(m_scrnHooks != null && videoViewTemp != null) {
					m_scrnHooks.addVideo(videoViewTemp);
				}
			}
			});
			//Create Media Thread
			m_desiredState = _SetState(m_desiredState, STFLG_INIT);
			m_vomeThread = new Thread(this, "MediaPlayer-" + (++threadCount));
			m_vomeThread.start();
			_SignalMediaThread();
		}
		@Override
		public void close() {
			debugMsg("******Close Called*******");
			synchronized(this) {
				m_desiredState = _SetState(m_desiredState, STFLG_CLOSE);
			}
			_SignalMediaThread();
			m_notifications.onClosed(m_playbackwrapper);
			
		}

		@Override
		public int getDuration() {
			int vDur;
			synchronized(this) {
				vDur = m_duration;
			}
			if(m_duration == -1) {
				_SignalMediaThread();
			}
			return vDur;
		}
		
		@Override
		public int getMediaTime() {
			long now = System.currentTimeMillis();

			long delta = 1000;
			debugMsg("******Media Time Requested******");
			if(m_lastTimeRqst != 0) {
				delta = now - m_lastTimeRqst;
				debugMsg("Media Time: Last Call:"+delta);
			} else {
				m_lastTimeRqst = System.currentTimeMillis();
			}
			
			if(delta >= RQST_TIMEMAX ) {
				m_lastTimeRqst = now;
				_SignalMediaThread();
			}
			
			
			synchronized (this) {
				return m_playbackTime;
			}
		}
		
		@Override
		public Object getVideoView() {
			return null;
		}

		@Override
		public int getVolume() {
			synchronized(this) {
				return m_volume;
			}
		}

		@Override
		public String[] getfmp4position() {
			String[] fmp4position = new String[3];
			
			if(m_fmp4Position == null || m_fmp4Position.equals("")) {
				return fmp4position;
			}
			synchronized(this) {
				JSONTokener tokener;
				
				try {
					tokener = new JSONTokener(m_fmp4Position);
					JSONObject finalResult = (JSONObject)tokener.nextValue();
					fmp4position[1] = finalResult.getString("Item-Time");
					fmp4position[2] = finalResult.getString("Tot-Time");
					fmp4position[0] = finalResult.getString("Url");
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			return fmp4position;
		}
		
		/**
		 * One worker pass, returning true when the thread should exit. The shared fields are
		 * copied under the lock so that the slow native calls run without holding it. XOR of
		 * desired and current state gives the pending changes; close comes first, then stop, and
		 * otherwise init, play or pause, seek, volume, surface, interface, playlist and a refresh
		 * of the cached data run in that order.
		 */
		public boolean handleMessage() {
			
			boolean fExit;
			int desiredState;
			int currentState;
			int volume;
			int desiredVolume;
			SurfaceHolder videoView;
			SurfaceHolder desiredSurface;
			String desiredNetIfc;

			synchronized(this) {
				desiredState = m_desiredState;
				currentState = m_currentState;
				volume = m_volume;
				desiredVolume = m_desiredVolume;
				videoView = m_surfaceHolder;
				desiredSurface = m_desiredSurface;
				desiredNetIfc = m_desiredNetIfc;
			}

			// A time in the high bits means the desired seek differs from the last one applied:
			// desired 5000 against current 5000 gives 0, so repeating the same seek does nothing.
			int stateMask = desiredState ^ currentState;
			int time = _QueryTime(stateMask);
			boolean setTime = time != 0;
			boolean setVolume = volume != desiredVolume;
			boolean setSurface = videoView != desiredSurface;
			
			debugMsg(" desiredState + current state and stateMask"+desiredState+":"+currentState+":"+stateMask);
			
			if (_isStateSet(currentState, STFLG_CLOSE)) {
				debugMsg("Closed already");
				fExit = true;
			} else if (_isStateSet(stateMask, STFLG_CLOSE)) {
				debugMsg("Close Handled");
				// Stop is needed only when the engine was opened and not already stopped; release
				// runs in every case.
				if (_isStateSet(currentState,STFLG_INIT) && !_isStateSet(currentState, STFLG_STOP)) {

					m_vomePlayer.setDisplay(null, m_use24BitColor);
					m_vomePlayer.stop();
				}
				
				m_vomePlayer.release();
				synchronized (this) {
					m_currentState = _SetState(m_currentState, STFLG_CLOSE);
					fExit = true;
				}
			} else if (_isStateSet(stateMask, STFLG_STOP)) {
				debugMsg("Stop Handled");
				
				// The display is detached before stop, as the original comment requires.
				if (_isStateSet(currentState,STFLG_INIT)) {
					//Need to Set video view to null before stop	
					m_vomePlayer.setDisplay(null,m_use24BitColor);
					m_vomePlayer.stop();	
				}
				
				synchronized (this) {
					m_currentState = _SetState(m_currentState, STFLG_STOP);
					debugMsg(" AFTER STOP m_currentState ="+m_currentState);
					fExit = false;
				}
			} else {
				
				debugMsg(" state mask is not stop ");
				fExit = false;
				
				// An error flag requests a close, which the next pass runs.
				if (_isStateSet(currentState, STFLG_ERROR)) {
					
					debugMsg(" error state, request to close ");
					synchronized (this) {
						m_desiredState = _SetState(m_desiredState, STFLG_CLOSE);
					}
					_SignalMediaThread();
				} else {
					
					
					// Any earlier engine is released first. INIT is recorded only when open
					// succeeds; after a non-MKLIB error the INIT bit stays pending and this block
					// runs again on the next pass.
					if (_isStateSet(stateMask, STFLG_INIT)) {
						debugMsg("INIT A NEW PLAYER");
						if (m_vomePlayer != null) {
							m_vomePlayer.release();
						}
						m_vomePlayer = new vome2player();
						m_vomePlayer.setEventListener(this);
						m_vomePlayer.create(m_vomePlayer, m_activity);
						NetworkHandler.setPlayback(this);
						m_currentNetIfc = NetworkHandler.getActiveInterface();
						setDefaultMediaKitOptions();
						setMediaPolicy();
						long isJson = isJsonString(m_url)?1:0;
						
						boolean fStop = _HandleStatus(m_vomePlayer.open(m_url, isJson));
						if(!fStop) {
							synchronized (this) {
								m_currentState = _SetState(m_currentState, STFLG_INIT);
							}
						} 
					} else {
						debugMsg(" PLAYER ALREADY INITED ");
					}
					
					// Play needs no preemption, a known surface and a successful run before PLAY
					// is recorded and onStarted is sent; if the surface is missing the bit stays
					// pending until a later signal. Pausing also captures the position.
					if ((_isStateSet(stateMask, STFLG_PLAY)) && !_isStateSet(m_currentState,STFLG_STOP)) {
						if (_isStateSet(desiredState, STFLG_PLAY)) {
							if (!_isStateSet(currentState, STFLG_PRMPT) && desiredSurface != null
									&& !_HandleStatus(m_vomePlayer.run())) {
								synchronized (this) {
									m_currentState = _SetState(m_currentState, STFLG_PLAY);
								}
								m_notifications.onStarted(m_playbackwrapper);						
							}
						} else {
							if (!_HandleStatus(m_vomePlayer.pause())) {
								synchronized (this) {
									m_playbackTime = m_vomePlayer.getCurrentPosition();
									m_currentState = _ClearState(m_currentState, STFLG_PLAY);
								}
							}
						}
					} else if(( (_isStateSet(stateMask, STFLG_PLAY)))&& _isStateSet(m_currentState, STFLG_STOP)) {
						synchronized (this) {
							m_desiredState = _SetState(m_desiredState, STFLG_INIT);
						}
					}

					if (setTime && !_HandleStatus(m_vomePlayer.seek(_QueryTime(desiredState)))) {
							synchronized (this) {
								m_currentState = _SetTime(m_currentState, 
										_QueryTime(desiredState));
							}
					}

					if (setVolume) {
						// Maps the 0-100 volume onto 0.0-1.0 on an exponential curve: 100 gives
						// e^(ln 2) - 1 = 1.0, 50 gives about 0.414, and 0 gives 0.
						float dB = (float)(Math.exp(0.0069314718055995*desiredVolume) - 1);
						m_vomePlayer.setVolume(dB,dB);
						synchronized (this) {
							m_volume = desiredVolume;
						}
					}

					if (setSurface) {
						m_vomePlayer.setDisplay(desiredSurface,m_use24BitColor);
						
						synchronized (this) {
							m_surfaceHolder = desiredSurface;
						}
					}
					
					// The active interface option is sent only when the desired interface matches
					// the one the policy was chosen for.
					if (desiredNetIfc.equals(m_currentNetIfc)) {
						String ActiveIfs = "{\""+desiredNetIfc+"\": \"0.0.0.0\"}"; 
						m_vomePlayer.nativeMKSetOption("MK_Player_Net_SetActiveIFs", ActiveIfs);
						synchronized (this) {
							m_currentNetIfc = desiredNetIfc;
						}
					}

					// The queue is drained and cleared under the lock, so a URL added by queuelist
					// during this pass goes either into this batch or into the next one.
					synchronized (this) {
						
						if( m_desiredPlaylstAdd != null ) {
							for(int i = 0; i < m_desiredPlaylstAdd.size(); i++) {
								m_vomePlayer.nativeQueuePlaylist(m_desiredPlaylstAdd.get(i));
							}
						}
						m_desiredPlaylstAdd = null;
					}
					
					//Mid State Data
					synchronized(this) {
						// Duration is queried only while unknown, and onMediaDuration fires only
						// when the engine returns a positive value.
						if(-1 == m_duration) {
							m_duration = m_vomePlayer.getDuration();
							if(m_duration > 0) {
								m_notifications.onMediaDuration(m_playbackwrapper, m_duration);
							}
						}
						
						m_fmp4Position = m_vomePlayer.nativeMKGetInfo("MK_Player_GetPosition");
						m_playbackTime = m_vomePlayer.getCurrentPosition();
						debugMsg("Current Playback Time:"+m_playbackTime);
					}
					
				}
			}
			return fExit;
		}
		
		@Override
		public synchronized boolean isPlaying() {
			return _isStateSet(m_currentState, STFLG_PLAY);
		}
		
		@Override
		public void onEvent(vome2player.IVomeEvt evt) {

			debugMsg("ON EVENT RECEIVED "+evt.QueryEvt());
			switch (evt.QueryEvt()) {
			case EMK_EVENT_UNDEFINED:
				debugMsg("Undefined Vome Evt Message");
				m_notifications.onStatus(m_playbackwrapper, "Undefined Vome Evt Message");
				break;
			case EMK_EVENT_ENGINE_ERROR: {
				boolean error = false;
				vome2player.IVomeStatus status = ((vome2player.VomeStatusEvt) evt).QueryStatus();
				error = status.IsError();
				if (error) {
					debugMsg("Vome/MediaKit Error Message code="+ Integer.toHexString(status.QueryCode()));
					if(status.QueryType() == vome2player.ErrorType.EMK_ERROR_MKLIB) {
						m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:"+Integer.toHexString(status.QueryCode()), status.QueryCode() & 0xFFFFFFFFL);
						synchronized (this) {
							m_currentState = _SetState(m_currentState, STFLG_ERROR);
						}
						_SignalMediaThread();
					} else {
						m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:"+Integer.toHexString(status.QueryCode()));
					}
					
				}
				break;
			}

			case EMK_EVENT_PLAY_COMPLETE:
				debugMsg("End of stream data event");
				m_notifications.onEndOfMedia(m_playbackwrapper);
				break;
			// onBuffering reports the elapsed milliseconds at most once a second: the first event
			// starts the clock, and an event 1200 ms later reports 1200 and restarts it. At 100%
			// the clock resets, onPlaying fires and the buffer Min is raised from its initial
			// value.
			case EMK_EVENT_BUFFERING_UPDATE: {
				
				vome2player.VomeBufferingEvt buffevt = (vome2player.VomeBufferingEvt) evt;
				
				long now = System.currentTimeMillis();
				long lastMsTime = now - m_lastBufferEvt;
				debugMsg("Buffering event "
						+ buffevt.QueryPercentage());
				if(m_lastBufferEvt == 0) {
					m_lastBufferEvt = now;
					lastMsTime = 0;
				}
				if(lastMsTime >= 1000) {
					m_lastBufferEvt = now;
					m_notifications.onBuffering(m_playbackwrapper, (int)lastMsTime);
					
				} 
				
				if(buffevt.QueryPercentage() == 100) {
					m_lastBufferEvt = 0;//0 to get the first event
					m_notifications.onPlaying(m_playbackwrapper);
					if (m_url.contains("live")) {
						m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" + PLYSETTING_LIVETHSBUFFER + "}");
					} else {
						m_vomePlayer.nativeMKSetOption("MK_Player_Media_SetBufferLimits", "{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" + PLYSETTING_VODTHSBUFFER + "}");
					}
				
				}
				
				break;
			}
			case EMK_EVENT_SET_VIDEOSIZE: {
				vome2player.VideoSizeChangeEvt sizechange = (vome2player.VideoSizeChangeEvt) evt;
				int width = sizechange.GetWidth();
				int height = sizechange.GetHeight();
				
				_changeScreenSize(width, height);
				m_notifications.onSizeAvailable(m_playbackwrapper, width, height);
				
				// A 0x0 size marks the stream audio-only, which keeps surfaceDestroyed from
				// preempting it.
				if (width == 0 && height == 0) {
					m_audioOnly = true;
				}
				debugMsg("Video size event" + width + "x" + height + ": audioOnly = " + m_audioOnly);
				break;
			}
			
			case EMK_EVENT_TRACK_EVENT: {
				debugMsg("EMK_EVENT_TRACK_EVENT");
				vome2player.TrackNotifyEvt trackEvt = (vome2player.TrackNotifyEvt)evt;
				int trackIndex = trackEvt.GetTrackIndex();
				int trackEventName = trackEvt.GetTrackEvent();
				String trackStr = trackEvt.GetTrackEventName();
				
				// A start of item on track 0 reports the "Url" field of the event JSON, or an
				// empty string when the event carries no text; a fragment end on any track
				// forwards the event text as stats.
				if(trackIndex == 0 && trackEventName == MK_kTrackEvent_ItemStart) {
					
					if(trackStr != null) {
						try {
							JSONObject trackObj = new JSONObject(trackStr);
							debugMsg(" URL CHANGE =" + trackObj.getString("Url"));
							m_notifications.onUrlChanged(m_playbackwrapper, trackObj.getString("Url"), (float)0.0);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						m_notifications.onUrlChanged(m_playbackwrapper, "", (float)0.0);
					}
				} else if( trackEventName == MK_kTrackEvent_FragEnd ) {
					if(trackStr != null ) {
						try {
							m_notifications.onMediaStats(m_playbackwrapper, trackStr);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				} 
				break;
			}
			case EMK_EVENT_MKLIB_EVENT:
				debugMsg("MKLib event" + evt);
				break;
			default:
				break;
			}
		}

		@Override
		public void onNetworkInterfaceChanged(String netIfc) {
			debugMsg(" onNetworkInterfaceChanged  " + netIfc);
			if (netIfc != m_currentNetIfc) {
				m_currentNetIfc = netIfc;
				setMediaPolicy();
			}
		}

		@Override
		public void onTvOutStateChanged(boolean state) {
		}

		@Override
		public void pause() {
			debugMsg("******pause Called*******");
			synchronized (this) {
				m_desiredState = _ClearState(m_desiredState, STFLG_PLAY);
			}
			_SignalMediaThread();
			m_notifications.onPaused(m_playbackwrapper);

		}

		@Override
		public boolean playlist(String url, Net.Options options) {
			debugMsg("******playlist Called*******");
			return true;
		}
		
		@Override
		public boolean queuelist(String url) {
			synchronized (this) {
				if( m_desiredPlaylstAdd  == null) {
					m_desiredPlaylstAdd = new Vector<String>();
				}
				m_desiredPlaylstAdd.add(url);
			}
			return true;
		}

		@Override
		public void resume() {
			debugMsg("******resume Called*******");
			synchronized (this) {
				m_desiredState = _SetState(m_desiredState, STFLG_PLAY);
			}
			_SignalMediaThread();

		}

		@Override
		public void run() {
			
			boolean fDone = false;
			while (!fDone) {
				try {
					synchronized (m_waitLock) {
						if (m_waitLockRqst == 0) {
							m_waitLock.wait();
						}
					}
					int lTimes, i;
					synchronized (m_waitLock) {
						lTimes = m_waitLockRqst;
						m_waitLockRqst = 0;
						i = 0;
					}
					while (i < lTimes && fDone == false) {
						fDone = handleMessage();
						i++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					fDone = true;
				}
			}
		}

		@Override
		public void setMediaTime(int time) {

			debugMsg("******setMediaTime Called*******");
			synchronized (this) {
				m_desiredState = _SetTime(m_desiredState, time);
			}
			_SignalMediaThread();
		}
		
		@Override
		public void setVideoView(Object view) {
			
			AndroidMediaPlayerManager.AndroidMediaScreenHooks hooks = (AndroidMediaPlayerManager.AndroidMediaScreenHooks)view;

			
			if(m_scrnHooks != hooks) {
				if(m_scrnHooks != null) {
					m_scrnHooks.removeVideo(m_videoView);
				}
				m_scrnHooks = hooks;
				if(m_videoView != null) {
					m_scrnHooks.addVideo(m_videoView);
				}
			}
		}

		
		@Override
		public void setVolume(int volume) {
			synchronized (this) {
				m_desiredVolume =  volume;
			}
			_SignalMediaThread();
		}
		
		@Override
		public void start() {
			synchronized (this) {
				debugMsg("******start Called*******");
				synchronized (this) {
					m_desiredState = _SetState(m_desiredState, STFLG_PLAY);
				}
				_SignalMediaThread();
			}
		}

		@Override
		public boolean start(String url, Net.Options options) {
			return false;
		}

		@Override
		public void stop() {
			debugMsg("******stop Called*******");

			synchronized (this) {
				m_desiredState = _SetState(m_desiredState, STFLG_STOP);
				debugMsg("******stop Called******* " + m_desiredState);
			}
			_SignalMediaThread();
			m_notifications.onStopped(m_playbackwrapper);

		}

		@Override
		public synchronized void surfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			_changeScreenSize(width,height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			boolean fWasPreempted = false;
			synchronized (this) {
				m_desiredSurface = holder;
				if (_isStateSet(m_currentState, STFLG_PRMPT)) {
					m_currentState = _ClearState(m_currentState, STFLG_PRMPT);
					fWasPreempted = true;
				}
			}
			_SignalMediaThread();
			
			if(fWasPreempted) {
				debugMsg("Player resumable");
				m_notifications.onResumable(m_playbackwrapper);
			}
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean fWasPlaying = false;
			
			debugMsg("****** surface Destroyed *******"+holder);
			
			synchronized (this) {
				if (_isStateSet(m_currentState, STFLG_INIT)) {
					debugMsg("currentState = " + m_currentState + ", desiredState = " + m_desiredState);
					m_desiredSurface = null;
					fWasPlaying = _isStateSet(m_currentState, STFLG_PLAY) && !m_audioOnly;

					if (fWasPlaying) {
						m_desiredState = _ClearState(m_desiredState,STFLG_PLAY);
						m_currentState = _SetState(m_currentState, STFLG_PRMPT);
					}
				}
			}
			_SignalMediaThread();
			
			if(fWasPlaying) {
				debugMsg("Player preempted");
				m_notifications.onPreempted(m_playbackwrapper);
			}
			
		}

	}
	
}
