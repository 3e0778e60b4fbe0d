package com.telvinex.vome;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Java interface for the VOME Dynamic Link Library.
 * <p> This class provides the ability to:
 * <ol> 
 * <li>Load and play multimedia files.</li>
 * <li>Seek to a specific time position in the media being played.</li>
 * <li>Send event notifications back from the playback engine to the Java environment.</li>
 * </ol>
 */
public class vome2player {


	/**
	 * Log tag.
	 */
	private static final String TAG = "Javavome2player";
	
	/**
	 * Sent from the native VOME Engine to the Java interface when a video buffer
	 * is to be rendered.
	 */
	private static int EVT_RendVideoBuffer = 1;

	/**
	 * This event shall be sent from native VOME Engine to the Java interface when an 
	 * audio buffer is available for copy to the buffer used for audio playback. 
	 */
	private static int EVT_RendAudioBuffer = 10;
	
	/**
	 * This event shall be sent from the native VOME Engine to the Java interface to 
	 * have the Java audio engine start playback.
	 */
	private static int EVT_RendAudio_Run = 11;
	
	/**
	 * This event shall be sent from the native VOME Engine to the Java interface to 
	 * have the Java audio engine pause playback.
	 */
	private static int EVT_RendAudio_Pause = 12;
	
	/**
	 * This event shall be sent from the native VOME Engine to the Java interface to 
	 * have the Java audio engine stop playback.
	 */
	private static int EVT_RendAudio_Stop = 13;
	
	/**
	 * This event shall be send from the native VOME Engine to the Java interface to
	 * have the Java audio engine clear/flush its open buffers
	 */
	private static int EVT_RendAudio_Flush = 14;

	/**
	 * Parameter ID of the audio thread loop.
	 */
	private static int EVT_PARAM_T_Audio = 2001;

	/**
	 * Parameter ID of the video thread loop.
	 */
	private static int EVT_PARAM_T_Video = 2002;
    
   /** 
	 * Parameter ID of the event polling loop.
	 */
	private static int EVT_PARAM_T_Event = 2003;
	
	/**
	 * Read with nativegetParam by getAudioCodec.
	 */
	private static int EVT_PARAM_T_Audio_Codec = 2004;
	
	/**
	 * Written by setAudioEffect and read by getAudioEffect.
	 */
	private static int EVT_PARAM_AudioEffect = 3001;
	
	
	
	
	/**
	 * Used by the native VOME Engine to store its context for this object.
	 */
	@SuppressWarnings("unused")
	private int mNativeContext;
	
	/**
	 * The event listener used to determine player status.
	 */
	private OnEventListener mEventListener;

	/**
	 * The surface is set in the 'setDisplay' call.
	 */
	public Surface mSurface;
	
	/**
	 * The SurfaceHolder is set in the 'setDisplay' call.
	 */
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Last status reported by the native engine.
	 */
	private volatile IVomeStatus mStatus;

	/**
	 * Interface to audio rendering functions.
	 */	
	public voAudioRender mAudioRender = null;
	
	/**
	 * Interface to video rendering functions.
	 */
	public voVideoRender mVideoRender = null;
	
	/**
	 * Used only to number thread names; each call to playbackAudio or playbackVideo increments
	 * them.
	 */
	private static int AudiothreadCount = 0;
	private static int VideothreadCount = 0;
	
	private volatile boolean m_bAudioStop = true;
	private volatile boolean m_bVideoStop = true;
	private volatile boolean m_bEventStop = true;
	private volatile boolean m_bEventRun = false;
	
	private boolean mDeferredResize = false; /* video dimensions are reported after the next rendered frame */
	
	/**
	 * Ordinals are compared with native status values in isPlaying and HandleEvent; keep this
	 * order.
	 */
	public enum VomeState{
		EMK_STATUS_INIT,       ///< init status.
		EMK_STATUS_CONNECTED,  ///< the vome2player has been connected;
		EMK_STATUS_PLAY,       ///< playbacking;
		EMK_STATUS_PAUSE,      ///< playback pause;
		EMK_STATUS_STOP,       ///< stop playback;
		EMK_STATUS_CLOSE,      ///< close all
	}
	
	/**
	 * Ordinals are the message IDs sent by the native engine, so entries must not be reordered or
	 * inserted.
	 */
	public enum VomeMsg{
		EMK_EVENT_UNDEFINED,        ///< for netrual value, do not carry any matter data
		EMK_EVENT_ENGINE_ERROR,     ///< engine error, ref the IVomeStatus class
		EMK_EVENT_PLAY_COMPLETE,    ///< play complete for current stream
		EMK_EVENT_BUFFERING_UPDATE, ///< buffer the data
		EMK_EVENT_STATUS_UPDATE,    ///< some status updated
		EMK_EVENT_SET_VIDEOSIZE,   /* New video dimension set by the engine.  Retrieve the dimension from the event 
		                              handling function and set the Android objects to draw.   */
		EMK_EVENT_VIDEO_RENDER,     ///< New video buffer is available and should be rendered
		EMK_EVENT_TRACK_EVENT,
		EMK_EVENT_MKLIB_EVENT,
	}
	
	/**
	 * Built from the ordinal in p1 of status events; keep this order.
	 */
	public enum ErrorType{
		/**
		 * The error type is undefined.
		 */
		EMK_ERROR_UNDEFINED,
		/**
		 * The error occurred in the MKLIB. 
		 */
		EMK_ERROR_MKLIB,
		/**
		 * The error occurred in the VOME Engine.
		 */
		EMK_ERROR_VOME
	}
	
	/**
	 * getAudioCodec indexes this enum by the native codec value, so the order must match the
	 * native IDs.
	 */
	public enum AudioCodecType
	{
		/** Unused or unknown */
		EMK_AUDIO_CodingUnused,
		/** PCM Raw audio */
		EMK_AUDIO_CodingPCM,
		/** ADPCM */
		EMK_AUDIO_CodingADPCM,
		/** AMR Narrow Band */
		EMK_AUDIO_CodingAMRNB,
		/** AMR Wide Band */
		EMK_AUDIO_CodingAMRWB,
		/** AMR Wide Band Plus */
		EMK_AUDIO_CodingAMRWBP,
		/** QCELP 13Khz */
		EMK_AUDIO_CodingQCELP13,
		/** EVRC */
		EMK_AUDIO_CodingEVRC,
		/** AAC */
		EMK_AUDIO_CodingAAC,
		/** AC3 */
		EMK_AUDIO_CodingAC3,
		/** FLAC */
		EMK_AUDIO_CodingFLAC,
		/** MP1 */
		EMK_AUDIO_CodingMP1,
		/** MP3 */
		EMK_AUDIO_CodingMP3,
		/** OGG Vorbis */
		EMK_AUDIO_CodingOGG,
		/** WMA */
		EMK_AUDIO_CodingWMA,
		/** RealAudio */
		EMK_AUDIO_CodingRA,
		/** MIDI */
		EMK_AUDIO_CodingMIDI,
		/** DRA */
		EMK_AUDIO_CodingDRA,
		/** G729 */
		EMK_AUDIO_CodingG729,
		/** EAC3 */
		EMK_AUDIO_CodingEAC3,
		/** APE */
		EMK_AUDIO_CodingAPE,
		/** ALAC */
		EMK_AUDIO_CodingALAC,
		/** DTS */
		EMK_AUDIO_CodingDTS,
		EMK_AUDIO_Coding_MAX
	};
	
	public interface IVomeEvt{
		public VomeMsg QueryEvt();
	}//IVomeEvt
	
	/**
	 * Any type other than EMK_ERROR_UNDEFINED counts as an error.
	 */
	private class CVomeStatus implements IVomeStatus {
		public CVomeStatus(ErrorType te, int c, VomeState vs){
			type = te;
			state = vs;
			nrc = c;
		}
		private ErrorType type;
		private int nrc;
		private VomeState state;
		@Override
		public boolean IsError() {		
			return type != ErrorType.EMK_ERROR_UNDEFINED;
		}
		@Override
		public int QueryCode() {		
			return nrc;
		}
		@Override
		public ErrorType QueryType() {		
			return type;
		}
		@Override
		public VomeState QueryVomeState() {		
			return state;
		}		
	}//class CVomeStatus
	
	
	
	/**
	 * This always reports EMK_EVENT_ENGINE_ERROR, whatever the wrapped status holds.
	 */
	public class VomeStatusEvt implements IVomeEvt{
		IVomeStatus status;
		public VomeStatusEvt(IVomeStatus status) {
			super();
			this.status = status;
		}
		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_ENGINE_ERROR;
		}		
		public IVomeStatus QueryStatus(){
			return status;
		}
		
	}//VomeStatusEvt
	
	
	public class VomeMkLibEvt implements IVomeEvt
	{
		private int	nTime;
		private int nLevel;
		private String  msgText;
		
		public VomeMkLibEvt(int nTime, int nLevel, String msgText)
		{
			this.nTime = nTime;
			this.nLevel = nLevel;
			this.msgText= msgText;
			Log.v(TAG, "The MkLib event time " + this.nTime + "  level is " + this.nLevel + "  text is " + this.msgText);
		}
		
		public int GetLevel()
		{
			return this.nLevel;
		}
		
		public String GetMsg()
		{
			return this.msgText;
		}
		
		public int GetTime()
		{
			return this.nTime;
		}
		
		@Override
		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_MKLIB_EVENT;
		}
	}//VomeMkLibEvt
	
	public class VomeBufferingEvt implements IVomeEvt{
		private int percentage;
		public VomeBufferingEvt(int i) {
			super();
			percentage = i;
		}
		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_BUFFERING_UPDATE;
		}
		
		public int QueryPercentage(){
			return percentage;
		}
	}//BufferingEvt
	
	public class VomePlayCompleteEvt implements IVomeEvt{

		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_PLAY_COMPLETE;
		}
		
	}//VomePlayCompleteEvt
	
	public class VideoSizeChangeEvt implements IVomeEvt{
		private int width;
		private int height;
		public VideoSizeChangeEvt(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
		public int GetHeight(){
			return height;
		}
		public int GetWidth(){
			return width;
		}
		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_SET_VIDEOSIZE;
		}
	}//VideoSizeChangeEvt
	
	
	public class VideoRenderEvt implements IVomeEvt
	{
		private int	status;
		
		public VideoRenderEvt(int status)
		{
			this.status 	= status;
		}
		
		public int GetRender()
		{
			return this.status;
		}
				
		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_VIDEO_RENDER;
		}		
	}//VideoRenderEvt
	
	
	public class TrackNotifyEvt implements IVomeEvt
	{
		private int nEvent;
		private int nIndex;
		private String  strName;
		
		public TrackNotifyEvt(int trackIndex, int evt, String evtText)
		{
			this.nIndex	= trackIndex;
			this.nEvent	= evt;
			this.strName  	= evtText;
			Log.v(TAG, "The track event index " + this.nIndex + "  event is " + this.nEvent + "  text is " + this.strName);
		}
		
		public int GetTrackEvent()
		{
			return this.nEvent;
		}
		
		public String GetTrackEventName()
		{
			return this.strName;
		}
		
		public int GetTrackIndex()
		{
			return this.nIndex;
		}
		
		
		@Override
		public VomeMsg QueryEvt() {			
			return VomeMsg.EMK_EVENT_TRACK_EVENT;
		}		
	}//TrackNotifyEvt
	
	public vome2player() 
	{
		mAudioRender = new voAudioRender(this);
		mVideoRender = new voVideoRender(this);
		
		
		/*
		 * Get the current MKLIB library version
		 */
		String mkInfo = this.nativeMKGetInfo( null );	/* get MKLIB library version */
		// Calling a native method here relies on the static block having already loaded the
		// library.
		Log.v("MKLib version ####",mkInfo);


	}

	/**
	 * Interface implemented by any object that is state sensitive
	 */
	public interface IVomeStatus
	{
        /**
         * Gets the VOME Engine state.
         * @return The VOME state shall be one of the defined values in VomeState. 
         */
		public VomeState QueryVomeState();
        
        /**
         * Informs the caller if an error occurred. If the return value is true then an error 
         * has occurred.
         */
		public boolean IsError();
		public ErrorType QueryType();
		public int QueryCode();
	}//IVomeStatus
	
	/**
	 * Interface definition for a callback to be invoked when a player event occurs.
	 */
	public interface OnEventListener
	{
		/**
		 * Called when a player event occurs.
		 * @param evt the event. 
		 */
		void onEvent(IVomeEvt evt);
	}

	public native String nativeMKGetInfo( String infokey );

	public native long	nativeSetSurface(Object surface);
	
	public native void  nativeSetAndroidBitmap(Object bitmap);
	
	public native long  nativeMKSetOption( String key, String value);
	
	public native long	nativeMKSetOptionF( String keyValue );
	
	public native long	nativeMKSetOptions( String keyValueList);

	public native long  nativeVomeLibSetOptions( String key, String value);	
	
	public native long  nativeQueuePlaylist( String pPlaylistXML);
	
	/** 
	 * nativecreate: 
	 * Creates the native VOME Engine. 
	 *
	 * @param vome2player- a reference to the current object. 
	 * @param libPath- a string representing the location of the native library.
	 * @param filePath- a string representing the location of the performance file.  
	 * @return a long value; success (0) or any other value for a failure.  
	 */		
	public native long nativecreate(Object vome2player, String libPath, 
	String filePath);
	
	/**
	 * nativedestroy: 
	 * Deletes the native VOME Engine. 
	 *  
	 * @return a long value; success (0) or any other value for a failure.  
	 */	
	public native long nativedestroy();

	
	/**
	 * nativeopen: 
	 * Loads a performance file.  
	 * 
	 * @param newUrl: a string representing the performance file location.
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativeopen(String newUrl, long flag);

	
	/**
	 * nativerun: 
	 * Starts playback of the loaded performance file.
	 *   
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativerun();

	/**
	 * nativepause: 
	 * Pauses playback. 
	 * 
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativepause();

	/**
	 * nativestop: 
	 * Stops playback. 
	 * 
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativestop();
	
	/**
	 * nativegetStatus: 
	 * Reads the VOME Engine's current status. 
	 * 
	 * @return the ordinal of the current VomeState. 
	 */
	public native long nativegetStatus();

	
	/**
	 * nativegetPos: 
	 * Reads the VOME Engine's current play time. 
	 * 
	 * @return a long value whose units are milliseconds. 
	 */
	public native long nativegetPos();

	
	/**
	 * nativegetDuration: 
	 * Reads the VOME Engine's current performance file length. 
	 * 
	 * @return a long value whose units are milliseconds. 
	 */
	public native long nativegetDuration();
	
	/**
	 * nativesetParam: 
	 * Configures VOME Engine parameters. 
	 * 
	 * @param nID 'EVT_PARAM_T_Audio', 'EVT_PARAM_T_Video', 'EVT_PARAM_T_Event' or an ID value 
	 *            that exists in the VOME Engine API. 
	 * @param lParam the parameter value. 
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativesetParam(long nID, long lParam);

	public native long nativegetParam(long nID);
	
	/** 
	 * nativeseek: 
	 * Seeks to the given position. 
	 * 
	 * @param msec: a long value whose units are milliseconds.
	 * @return a long value; success (0) or any other value for a failure.  
	 */
	public native long nativeseek(long msec);
	
	
	/*
	 *  Pass the device manufacturer, model and product name to the native library.
	 */
	public native void nativeSetDeviceInfo(String deviceOEM, String deviceModel,
		String deviceName);
	
	
	public static native byte[] nativeGetRsaPubKey( String rsaB64PrivKey,String userCredentialsBlock, String rsaB64ServerPubKey);
	
	public static native byte[] nativeCreateRsaKeys( String rsaB64PrivKey, String pbRsaPubKey,String rsaPubKey );
	
	public static native long nativemkMobiDrmGetContentInfo( String rsaB64PrivKey, byte[] pbRsaPubKey, Object pContentInfo );
	
	public static native long nativemkMobiDrmGetLicenseInfo(String pDevCredentials, byte[] pMacAddress, byte[] pSid, String pMagic, long _nMagicUid, Object pLicenseInfo);

	public static String getAppPath(Context context)
	{
		// The path is built from the package name, not from the Context data directory.
		return "/data/data/" + context.getPackageName();
	}
	
	public static String getFilePath(Context context)
	{
		return context.getFilesDir() + "/";
	}
	
	public static String getLibPath(Context context)
	{
		String filePath = getAppPath(context) + "/";
		String libpath = filePath+"lib/";
		
		File libFile = new File(libpath);
		String lib[] = libFile.list();
		
		// A non-empty lib directory is used as is. Otherwise the app root is returned, which is
		// where the static block extracts the libraries.
		if(lib != null
		&& lib.length != 0)
			return libpath;
		
		
		return filePath;
	}
	
	/*
	 * Locates the APK through the URL of a bundled asset.
	 */
	public static String _apkPath()
	{
		// A resource URL looks like "jar:file:/data/app/pkg-1.apk!/assets/vomobiVOME2.cfg".
		// Splitting at "!" and stripping both schemes leaves "/data/app/pkg-1.apk". If the asset
		// is absent, getResource returns null and this line throws.
		String path = vome2player.class.getClassLoader().getResource("assets/vomobiVOME2.cfg").getPath().split("!")[0]
				.replace("jar:", "").replace("file:", "");
		if (!path.endsWith(".apk"))
		{
			throw new RuntimeException();
		}
		return path;
	}
	
	/*
	 * Derives the package name from the APK file name.
	 */
	public static String _packageName()
	{
		String[] components = _apkPath().split("/");
		// The regex strips an optional dash plus one digit before ".apk". "pkg-1.apk" becomes
		// "pkg", but "pkg-12.apk" becomes "pkg-12".
		return components[components.length-1].replaceAll("(-\\d)?\\.apk", "");
	}
	
	private static void _copyfileFromAPK(ZipFile zipfile, ZipEntry file, String outpath) 
    {
         File f = null;
         BufferedInputStream in = null;
         BufferedOutputStream dest = null;
         try 
         {
        	 String[] components = file.getName().split("/");
        	 String name = components[components.length-1];
		
        	 // Only the last path segment is kept, so "lib/armeabi/libx.so" is written as outpath
        	 // + "/libx.so".
        	 f = new File(outpath+"/"+name);
        	 in = new BufferedInputStream(zipfile.getInputStream(file));
		
		
        	 // The file is copied in 2048-byte chunks; the output buffer uses the same size.
        	 byte data[] = new byte[2048];
        	 FileOutputStream fos = null;
		
        	 fos = new FileOutputStream(f);
        	 dest = new BufferedOutputStream(fos, data.length);
		
        	 int count;
		
        	 while ((count = in.read(data, 0, data.length)) != -1) 
        	 {
        		 dest.write(data, 0, count);
        	 }
		
        	 dest.flush();
        	 dest.close();
        	 fos.close();
        	 in.close();
         } 
         catch (IOException e)
         {
             e.printStackTrace();
             try { if (dest != null) dest.close(); } catch (IOException ignored) {}
             try { if (in != null) in.close(); } catch (IOException ignored) {}
             if (f != null) f.delete();
         } 
    }
         
	static {
		
		String filePath = Environment.getDataDirectory() + "/data/" + _packageName();
		String libpath = filePath+"/lib";
		
		File libFile = new File(libpath);
		String lib[] = libFile.list();
		
		// A null list means the lib directory does not exist, so the system loader is used. Only
		// an existing but empty lib directory leads to extraction from the APK.
		if(lib == null
		|| (lib != null && lib.length != 0))
		{
			System.loadLibrary("vojni_mobi");
		}
		else
		{
			/* Empty lib directory: extract the native libraries from the APK */
			File libFile2 = new File(filePath+"/libvojni_mobi.so");
			// Extraction runs only when no copy exists yet, so a copy already in the data
			// directory is kept and loaded as is.
			if(!libFile2.exists())
			{
				try
		        {		
					ZipFile zipFile = new ZipFile(_apkPath());
					Enumeration<? extends ZipEntry> e = zipFile.entries();		
									
					while(e.hasMoreElements()) 
					{
						ZipEntry entry = (ZipEntry) e.nextElement();
						
						// The prefix also matches sibling ABI folders such as lib/armeabi-v7a.
						// Names are flattened when copied, so same-named files overwrite each
						// other and the last entry in zip order wins.
						if(!entry.getName().startsWith("lib/armeabi"))			
							continue;
						_copyfileFromAPK( zipFile,entry,filePath);
					}
		        }
		        catch (Exception e) 
		        {
		            e.printStackTrace();
		        }			
			}		 
			
			// System.load needs an absolute path. Extraction errors are only printed, so a failed
			// copy surfaces here as UnsatisfiedLinkError.
			System.load(filePath+"/libvojni_mobi.so");
		}
	}
	
	private void playbackAudio() 
	{
		
		new Thread(new Runnable(){	

			@Override
			public void run() 
			{				
				// The thread sets m_bAudioStop only after this native call returns, so the flag
				// stays false while the native audio loop is running.
				nativesetParam(EVT_PARAM_T_Audio, 0);
				m_bAudioStop = true;
				
			}			
		}, "AudioThread-"+(++AudiothreadCount)).start();
		
		// This is logged right after the thread starts; the audio loop may still be running.
		Log.v("vome2Player", "playbackAudio stopped!");
	}
	
	private void playbackVideo() 
	{
		new Thread(new Runnable(){	

			@Override
			public void run() 
			{				
				// m_bVideoStop stays false until this native call returns, which is what stop()
				// waits on.
				nativesetParam(EVT_PARAM_T_Video, 0);
				m_bVideoStop = true;
				
			}			
		}, "VideoThread-"+(++VideothreadCount)).start();
		
		Log.v("vome2Player", "playbackVideo stopped!");
	}


	private void playbackEvent()
	{
		new Thread(new Runnable(){	

			@Override
			public void run() 
			{				
				// This polls the native event queue about every 10 ms, up to roughly 100 polls per
				// second, until stop() clears m_bEventRun.
				while (m_bEventRun == true) 
				{
					nativesetParam(EVT_PARAM_T_Event, 0);
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}			
		}).start();
		
		// This flag turns true as soon as the thread is started, not when its loop ends, so stop()
		// waits only on the audio and video threads.
		m_bEventStop = true;
		
		Log.v("vome2Player", "playbackEvent stopped!");
	}



	private void notifyListener(IVomeEvt evt)
	{
		OnEventListener listener = mEventListener;
		if (listener != null)
			listener.onEvent(evt);
	}

	/*
	 * Dispatches an event from the native engine to the event listener.
	 */
	private void HandleEvent(int nID, int p1, int p2, int p3, int p4,String pS) 
	{
	// nID is used as a VomeMsg ordinal, so it must lie in 0..8, or values() throws
	// ArrayIndexOutOfBoundsException. EMK_EVENT_UNDEFINED has no case and is dropped.
	VomeMsg consoleMessage = VomeMsg.values()[nID];
	final int MSG_ENGINE_ERROR=VomeMsg.EMK_EVENT_ENGINE_ERROR.ordinal();
	
		switch( consoleMessage ) 
		{
	
			case EMK_EVENT_ENGINE_ERROR:
			case EMK_EVENT_STATUS_UPDATE:
			/********************************************
			* Engine/Player error and status cases:
			* store the current status, report errors
			********************************************/
				ErrorType te = ErrorType.values()[p1];
				VomeState vs = VomeState.values()[p3];
				CVomeStatus cVomeStatus
					=new CVomeStatus(te, p2, vs);
				SetCurStatus(cVomeStatus);
				// Status updates are only stored. Only engine errors reach the listener.
				if(nID==MSG_ENGINE_ERROR)
					notifyListener(new VomeStatusEvt(cVomeStatus));
			break;
	
			case EMK_EVENT_PLAY_COMPLETE:
				notifyListener(new VomePlayCompleteEvt());
			break;
			
			case EMK_EVENT_BUFFERING_UPDATE:
				// p1: buffering percentage
				notifyListener(new VomeBufferingEvt(p1));
			break;
			
			case EMK_EVENT_SET_VIDEOSIZE:
				notifyListener(new VideoSizeChangeEvt(p1, p2));
			break;
			
			case EMK_EVENT_VIDEO_RENDER:
				notifyListener( new VideoRenderEvt( p1 ) );
			break;
			
			case EMK_EVENT_TRACK_EVENT:
				notifyListener(new TrackNotifyEvt(p1,p2,pS));
			break;
			
			case EMK_EVENT_MKLIB_EVENT:
				notifyListener(new VomeMkLibEvt(p1, p2, pS));
			break;
		}
	}


	/**
	 * Callback from the native VOME Engine to render a video buffer or render audio.
	 * Based on the event ID, the buffer goes to the video or the audio renderer, or
	 * the audio renderer is started, paused, stopped or flushed.
	 * 
	 * @param nID: the event ID.
	 * @param pBuffer: a pointer to the Video buffer or a reference to an Audio buffer.
	 * @param pOffset: The offset, in bytes, into the array specifying the audio data to be written.
	 * @param cbBuffer: The number of audio bytes to write.
	 * @param nFlag: The VORT flag.
	 * @param nTime: The current play time.
	 * @return the renderer's result for buffers, 0 otherwise.
	 */
	@SuppressWarnings("unused")
	private long RenderBuffer(int nID, Object pBuffer, int pOffset, int cbBuffer, int nFlag,int nTime) {
		long lres=0;
		
		/* calls for video buffer from the native Vome Library */
		if(nID == EVT_RendVideoBuffer )
		{
			if ( nFlag == 4  )
			{
				// This is a VORT_VIDEO_FORMATCHANGE and we can not get the 
				// actual Dimensions, get them after we send the first
				// render call, but just before we return...
				mDeferredResize = true;
			}
			else if ( mDeferredResize )
			{
				// We can finally get the Video Dimensions, send an event
				// BEFORE rendering to allow the Android UI to resize the Surface
				// being used, 
				postEventFromNative(this, VomeMsg.EMK_EVENT_SET_VIDEOSIZE.ordinal(), mVideoRender.getWidth(), mVideoRender.getHieght(), 0, 0, null);
				
				// Cleared so the size event fires once per format change, not on every frame.
				mDeferredResize = false;
				
				
			}

			lres = mVideoRender.vrrenderbuffer(pBuffer,pOffset,cbBuffer,nFlag);
		
		}else if(nID == EVT_RendAudioBuffer )
		{
			// Audio buffers must arrive as byte[]; any other type fails this cast with
			// ClassCastException.
			lres = mAudioRender.arwrite(( byte[] ) pBuffer, pOffset, cbBuffer,nFlag, nTime);
		}else if(nID == EVT_RendAudio_Run)
		{
			mAudioRender.arstart();
		}else if(nID == EVT_RendAudio_Pause)
		{
			mAudioRender.arpause();
		}else if(nID == EVT_RendAudio_Stop)
		{
			mAudioRender.arstop();
		}else if(nID == EVT_RendAudio_Flush)
		{
			mAudioRender.arflush();
		}		

		// For run, pause, stop and flush this stays 0. Unknown IDs also return 0 and do nothing.
		return lres;
	}
	
	/*
	 * Updates the current status.
	 * @param cs: a IVomeStatus object.
	 */
	private void SetCurStatus(IVomeStatus cs){
		mStatus = cs;
	}

	/*
	 * Called from the native engine; forwards the event to HandleEvent.
	 * 
	 * @param vome2Player- a reference to the Java player.
	 * @param messageId- the message ID, an ordinal of VomeMsg. 
	 * @param arg1- according to the messageId, arg1, arg2, arg3, arg4 and arg5 should have their intended
	 *              value. 
	 */
	private static void postEventFromNative
		(Object vome2Player, int messageId,int arg1, 
		int arg2, int arg3, int arg4,String arg5) {
		
		vome2player javaVomePlayer = (vome2player)vome2Player;
		// The native side passes the player as Object; a null reference drops the event.
		if (javaVomePlayer == null) {
			return;
		}
			
		/* Forward event messages to the HandleEvent function */
		javaVomePlayer.HandleEvent(messageId, arg1, arg2, arg3, arg4,arg5);
	}

	
	/*
	 * Calls the RenderBuffer method. 
	 * @param vome2Engine- a reference to the Java Player.
	 * @param nID- the event ID.
	 * @param pBuffer: an Object to representing an available Audio or a Video Buffer.
	 * @param pOffset: an integer to represent an offset, in bytes, into the array specifying the audio data.
	 * @param cbBuf: an integer representing the number of audio bytes to play.
	 * @param nFlag: an integer representing the VORT flag.
	 * @param nTime: an integer representing the current play time.   
	 */
		private static void renderBufferFromNative(Object vome2Engine, int nID, Object pBuffer, int pOffset, int cbBuf, int nFlag, int nTime){
				vome2player javaVomePlayer = (vome2player)vome2Engine;
				
				// A null player drops the buffer without rendering it.
				if (javaVomePlayer == null) return;

				javaVomePlayer.RenderBuffer(nID,pBuffer,pOffset,cbBuf,nFlag,nTime);
	}
		
		
	/**
	 * Set the SurfaceHolder (for video playback).
	 * @param sh the Surface Holder on which videos are to rendered
	 * @param bAddSurface is set to True for adding a new surface for video rendering.
	 */
	public void setDisplay(SurfaceHolder sh, boolean bAddSurface) {

		mSurfaceHolder = sh; 
		if (mSurfaceHolder != null) {
			mSurface = mSurfaceHolder.getSurface();
		} else {
			mSurface = null;
		}
		
		// The last argument is true on API level 9 and above.
		mVideoRender.voSetSurface(mSurfaceHolder, bAddSurface, Build.VERSION.SDK_INT > 8);
		
	}

	
	/**
	 * Create the VOME Engine.
	 *
	 * @param vome2PlayerObject- a reference to the current object. 
	 * @param app- the application's Context.
	 * @return the current status.
	 */
	public IVomeStatus create(Object vome2PlayerObject, Context app) throws IllegalStateException 
	{
		// The result code is not checked. The returned status is whatever the native side last
		// reported, and stays null if it reported nothing.
		nativecreate(vome2PlayerObject, getLibPath(app), getFilePath(app));
		
		// Device strings are lowercased before they are passed to the native library.
		nativeSetDeviceInfo( Build.MANUFACTURER.toLowerCase( ), Build.MODEL.toLowerCase( ), Build.PRODUCT.toLowerCase( ) );

		return mStatus;
	}//create

	

	/**
	 * Destroy this instance of the VOME Engine. 
	 *
	 */ 
	public IVomeStatus release() {
		// release the VOME engine
		System.out.println("***** vome2player.java: release() called");

		nativedestroy();


		System.out.println("***** vome2player.java: release() finished call");

		// release a reference to the event listener
		mEventListener = null;
		System.out.println("***** vome2player.java: release() finished call2");
		// The listener is cleared only after nativedestroy, so events raised during teardown still
		// reach it.
		return mStatus;
	}

  
	  
	/**
	 * An Audio and Video Open call. Starts the event loop and loads the passed in file. 
	 *
	 * @param file: the file to open and load.
	 * @return IVomeStatus: an status object.
	 */
	public IVomeStatus open(String file, long flag) throws IllegalStateException
	{
		Log.v(TAG,"The source is "+file + "the flag is "+flag);
		// The event loop is started before nativeopen so that events raised while opening are
		// polled.
		m_bEventRun	= true;
		m_bEventStop = false;
		playbackEvent();
		nativeopen(file, flag);
		return mStatus;
	}	// open


	/**
	 * An Audio and Video Pause call.
	 *
	 * @return IVomeStatus: a status object.
	 */
	public IVomeStatus pause() throws IllegalStateException
	{
		/* Pause the audio and video via a Vome Player JNI */
		nativepause();
		/* Pause audio render, for video doesn't need to pause since it 
		 * depends on audio render to update time stamp */
		if (mAudioRender != null) {
			// The native engine is paused first, then the Java audio output.
			mAudioRender.arpause();
		}
		return mStatus;
	}	
	
	public IVomeStatus stop() throws IllegalStateException
	{
		/* Stop the audio and video via a Vome Player JNI */
		nativestop();
		/* Stop audio render, for video doesn't need to stop since it 
		 * depends on audio render to update time stamp */
		if (mAudioRender != null) {
			mAudioRender.arstop();
		}
		// Clearing this ends the event polling loop within about 10 ms.
		m_bEventRun = false;
		// This blocks the caller in 100 ms steps until both native render loops have returned. If
		// either never returns, stop() never returns.
		while( !m_bAudioStop || !m_bVideoStop || !m_bEventStop )
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
				
		return mStatus;
	}
	
	public IVomeStatus run() throws IllegalStateException
	{
		// Clearing this keeps a format change flagged in an earlier session from raising a size
		// event on the first frame.
		mDeferredResize = false;
		// Render threads start only after a successful native run. A stop flag still false means
		// the previous thread is still inside its native loop, so no second thread is started.
		if (nativerun() == 0) 
		{
			if( m_bAudioStop )
			{
				m_bAudioStop = false;
				playbackAudio();
			}
			
			if( m_bVideoStop )
			{
				m_bVideoStop = false;
				playbackVideo();
			}
        }
		
		return mStatus;
	}
	
	public IVomeStatus seek(long lMsec) throws IllegalStateException
	{
		/* Seek to the given position via a Vome Player JNI */
		nativeseek(lMsec);
		return mStatus;
	}	// seek
	
	/**
	 * An Audio and Video Set Volume call.
	 * @param leftVolume: the left volume. A value representing 0 is the minimum and 1 is the maximum.
	 * @param rightVolume: the right volume. A value representing 0 is the minimum and 1 is the maximum.
	 * @return always 0. 
	 */
	public int setVolume(float leftVolume, float rightVolume) throws IllegalStateException
	{
		/* Set the volume for the audio render. But first make sure that the render has been 
		 * created.
		 */
		if (mAudioRender != null) {
			mAudioRender.arsetVolume(leftVolume, rightVolume);
		}
		return 0;
	}
	
	/**
	 * Register a callback to be invoked when a player event occurs.
	 * @param l the callback that will be run
	 */
	public void setEventListener(OnEventListener l)
	{
		mEventListener = l;
	}
	
	/**
	 * Tells whether the player is playing
	 * @return true if the native state is EMK_STATUS_PLAY
	 */
	public boolean isPlaying()
	{    	
		// This compares with the ordinal, so the native status values must follow the VomeState
		// declaration order.
		return ( nativegetStatus() == VomeState.EMK_STATUS_PLAY.ordinal() );
	}    	

	/**
	 * Gets the current playback time position.
	 * @return the current position in milliseconds
	 */
	public int getCurrentPosition()
	{    
		// The long is cast down to int. Positions past Integer.MAX_VALUE ms, about 24.8 days,
		// wrap.
		return (int)nativegetPos();
	}

	/**
	 * Gets the current performance file length.
	 * @return the duration in milliseconds
	 */
	public int getDuration()
	{    
		// Same int narrowing as getCurrentPosition.
		return (int)nativegetDuration();
	}
    
    public void setAudioEffect(long on)
	{
    	nativesetParam(EVT_PARAM_AudioEffect, on);
	}
    
    public boolean getAudioEffect()
	{
    	// Any nonzero native value counts as on.
    	return (0 != nativegetParam(EVT_PARAM_AudioEffect));
	}
    
    public AudioCodecType getAudioCodec()
	{
    	long cid = nativegetParam(EVT_PARAM_T_Audio_Codec);
    	
    	// cid must be a valid AudioCodecType ordinal, 0 to 23 with EMK_AUDIO_Coding_MAX as 23; any
    	// other value throws.
    	return AudioCodecType.values()[(int)cid];
	}
	
}	// vome2player
