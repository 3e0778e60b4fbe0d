/*
 * Wraps Android's MediaPlayer in a playback object that keeps two immutable state snapshots:
 * desired, which holds what callers asked for, and actual, which holds what the MediaPlayer has
 * been told. Public controls, MediaPlayer listener callbacks and surface callbacks update one
 * snapshot under the playback's lock and then call transition(), which issues the player calls
 * that move actual toward desired. Each playback starts a background thread that polls the
 * position to report buffering and resumed playing. That thread sleeps on the playback's monitor,
 * so every state change must notifyAll to wake it. The outer player keeps one current playback,
 * closing any earlier one before creating a new one and closing it when invoked as a Callback.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.device.AndroidDevice;

public class AndroidDefaultPlayer implements Media, Callback {

	private final Context context;
	
	/**
	 * Delay in milliseconds between the first buffering poll and the second, so the first real
	 * position sample comes almost at once after playback starts.
	 */
	public static final int BUFFER_CHECK_INITIAL = 5;
	public static final int BUFFER_CHECK_INTERVAL = 1000; // ms
	
	private final AndroidMediaPlayerManager m_mediaManager;
	private final AndroidMediaPlayerManager.AndroidMediaScreenHooks screenHooks;
	private final Log log;
	private final Handler handler;
	/**
	 * The single live playback, guarded by this outer object's lock; replaced by
	 * player/createPlayer and cleared by close only while it still points at the closing instance.
	 */
	public AndroidMediaPlayerManager.AndroidPlayback current;
	private final AndroidDevice m_device;
	/**
	 * While true, transition sets a data source but skips prepareAsync and start, and
	 * checkResumable reports nothing as resumable.
	 */
	boolean callInProgress = false;
	private PhoneStateListener phoneListener; 
	
	public AndroidDefaultPlayer(AndroidMediaPlayerManager m){
		super();
		m_mediaManager = m;
		log = m_mediaManager.getLog();
		context = m_mediaManager.getActivity();
		screenHooks = m_mediaManager.getScreenHooks();
		handler = m_mediaManager.getHandler();
		m_device = (AndroidDevice) m_mediaManager.getDevice();
	}
	/**
	 * Plays one URL through one MediaPlayer that it owns for its lifetime; close releases that
	 * player, and most entry points return early once closed is set.
	 */
	public final class PlaybackImpl implements AndroidMediaPlayerManager.AndroidPlayback, MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, Runnable {
		private static final double VOLUME_FACTOR = 0.0069314718055995;
		final Notification callbacks;
		final MediaPlayer player;
		private boolean closed;
		private PlayerState actual;
		private PlayerState desired;
		/**
		 * Set when a vanished video surface stopped playback; getMediaTime then reports the saved
		 * desired.mediaTime instead of asking the player, and checkResumable clears it.
		 */
		private boolean interrupted;
		/**
		 * Volume as given to setVolume; changeVolume maps it to a gain, so the default 100 gives a
		 * gain of about 1.0.
		 */
		int vol = 100;
		private SurfaceView videoView;
		private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenhook = null;
		private Net.Options options = null;
		private Playback m_playbackwrapper = null;

		public PlaybackImpl(String url, Notification callbacks, Net.Options opts, AndroidMediaPlayerManager.AndroidMediaScreenHooks hooks, Playback wrapper)
		{
			this.callbacks = callbacks;
			m_playbackwrapper = wrapper;
			m_screenhook = hooks;
			options = opts;

			player = new MediaPlayer();
			// Actual starts empty, and desired carries the URL with prepared true and started
			// false. The first transition only resets the player, because there is no surface yet
			// and the stream is not known to be audio-only.
			actual = new PlayerState(null, null, 0, 0, false, false, false, 0);
			desired = new PlayerState(url, null, 0, 0, false, true, false, 0);
			try {
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);

				player.setOnSeekCompleteListener(this);

				player.setOnErrorListener(this);
				transition();

				// The surface setup is posted to the handler so the view work runs on that
				// handler's thread.
				handler.post(new Runnable() {
					// Reuse the video view of the screen hooks if there is one.
					public void run() {
						SurfaceView videoView = (SurfaceView) m_screenhook.getVideo();
						SurfaceHolder sh;
						if (videoView == null) {
							/*
							 * No video view yet: provide a very small one so
							 * that it doesn't cause visible artifacts.
							 */
							videoView = new SurfaceView(context);
							sh = videoView.getHolder();
							sh.setFixedSize(1, 1);
						} else {				
							// Take over the size of the existing surface.
							sh = videoView.getHolder();
							int surfaceWidth = sh.getSurfaceFrame().width();
							int surfaceHeight = sh.getSurfaceFrame().height();
							// The lock is needed because desired and actual are shared with the
							// monitor thread and the player callbacks.
							synchronized (PlaybackImpl.this) {
								// Only desired gets the surface here; no transition runs, so the
								// next transition call applies it.
								desired = desired.setSurface(sh);
								if (surfaceWidth > 0 && surfaceHeight > 0) {
									actual = actual.setSurfaceSize(surfaceWidth,
											surfaceHeight);
								}
							}
						}
						// Surface callbacks from this holder route to handleSurfaceChange.
						sh.addCallback(PlaybackImpl.this);
						sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						PlaybackImpl.this.videoView = videoView;
						if (m_screenhook != null)
							m_screenhook.addVideo(videoView);
					}
				});

				// Starts the buffering monitor, which is run() below.
				new Thread(this).start();
			} catch (Exception e) {
				// A setup failure is reported through callbacks, so no exception leaves the
				// constructor.
				callbacks.onError(m_playbackwrapper, e.toString());
			}
		}

		public void onNetworkInterfaceChanged(String iff) {
		}

		public void onTvOutStateChanged(boolean on) {
		}

		/**
		 * Always runs under this playback's lock. The display is handled first, because loading a
		 * URL requires a surface unless the stream is audio-only. Then the URL block runs, or,
		 * when the URL already matches, at most one of the resize, start/seek or pause/stop steps.
		 */
		private synchronized void transition() throws Exception {
			/*
			 * Adjust the display before the data source.
			 */
			if (actual.surface != desired.surface) {

				// A loaded video stream is dropped when its surface changes. Clearing actual's URL
				// makes the URL block below load it again on the new surface, while an audio-only
				// stream keeps playing.
				if (actual.url != null && !desired.audioOnly) {
					/*
					 * the surface changed for a video stream, so stop the
					 * playback now.
					 */
					player.reset();
					actual = actual.removeUrl();
				}

				SurfaceHolder sh = desired.surface;
				// Only a non-null surface is handed to the player and recorded in actual.
				if (sh != null) {
					callbacks.onStatus(m_playbackwrapper, "setDisplay");
					player.setDisplay(sh);
					actual = actual.setSurface(sh);
					player.setScreenOnWhilePlaying(true);

							
				}
			}

			// URLs are compared by reference, so an equal string held in another object counts as
			// a change. actual.url is set only after prepareAsync is issued, and onPrepared later
			// marks actual prepared. After close or onError both URLs are null, so nothing is
			// loaded again.
			if (actual.url != desired.url) {
				actual = actual.removeUrl();
				player.reset();

				if (desired.prepared && (desired.surface != null || desired.audioOnly)) {
					String url = desired.url;
					callbacks.onStatus(m_playbackwrapper, url);
					player.setDataSource(context, Uri.parse(url));
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);

					if (!callInProgress) {
						player.prepareAsync();
						actual = actual.setUrl(url);
					} else {
						callbacks.onStatus(m_playbackwrapper, "call in progress - won't prepare");
					}
				}

			} else if (actual.prepared && actual.surface != null && desired.surfaceWidth > 0
					&& desired.surfaceHeight > 0 &&
					(actual.surfaceWidth != desired.surfaceWidth || actual.surfaceHeight != desired.surfaceHeight)) {
				// Reached only when the stream is prepared, has a surface, and the size set by
				// onVideoSizeChanged differs from actual's. For example, a surface reported as
				// 1280x720 with a 640x360 video posts setFixedSize 640x360. Actual's size is
				// updated later when surfaceChanged reports the new frame. The runnable checks
				// actual.surface again because it may have changed before the post runs.
				handler.post(new Runnable() {
					public void run() {
						synchronized (PlaybackImpl.this) {
							if (actual.surface != null) {
								int w = desired.surfaceWidth;
								int h = desired.surfaceHeight;
								callbacks.onStatus(m_playbackwrapper, "setFixedSize " + w + "x" + h);
								actual.surface.setFixedSize(w, h);
							}
							videoView.invalidate();
						}
					}
				});

			} else if (actual.prepared && desired.started != actual.started) {
				// A pending seek happens before start: started stays false, and onSeekComplete
				// calls transition again, which finds equal times and starts. After a pause at
				// 42000 both times are 42000, so start happens at once; setMediaTime(10000) before
				// start seeks first.
				if (desired.started) {
					int seekPos;
					if (desired.mediaTime != actual.mediaTime) {
						seekPos = desired.mediaTime;
						callbacks.onStatus(m_playbackwrapper, "seekTo " + seekPos);
						player.seekTo(seekPos);
						actual = actual.setMediaTime(seekPos);
					} else {
						if (!callInProgress) {
							changeVolume();
							callbacks.onStatus(m_playbackwrapper, "starting");
							player.start();
							actual = actual.setStarted(true);
						} else {
							callbacks.onStatus(m_playbackwrapper, "call in progress - won't start");
						}
					}

				} else if (player.getDuration() > 0) {
					callbacks.onStatus(m_playbackwrapper, "pausing");
					player.pause();
					int position = player.getCurrentPosition();
					actual = actual.setStarted(false);
					desired = desired.setMediaTime(position);
					actual = actual.setMediaTime(position);
				} else {
					callbacks.onStatus(m_playbackwrapper, "stopping");
					player.stop();
					actual = actual.removeUrl();
					desired = desired.removeUrl();
				}
			}

		}

		/**
		 * Loops until closed and blocks with no timeout while not started or not prepared. The
		 * first poll after playing begins only marks buffering and schedules the next check
		 * BUFFER_CHECK_INITIAL ms later. Later polls run every BUFFER_CHECK_INTERVAL ms and
		 * compare positions. The callbacks are made outside the lock, and any throwable is logged
		 * and ends the thread.
		 */
		public void run() {
			try {
				long nextCheckTime = 0;
				boolean isBuffering = false;
				long lastPlayingTime = 0;
				int lastMediaTime = 0;
				while (true) {
					int bufferingDurationMs = -1;
					boolean bufferingStopped = false;
					long now;
					synchronized (PlaybackImpl.this) {
						if (closed) {
							break;
						}
						if (!desired.started || !actual.prepared) {
							// Zero marks the next active pass as a first poll, so each start sets
							// up the state again.
							nextCheckTime = 0;
							PlaybackImpl.this.wait(); // indefinite
							continue;
						}

						now = SystemClock.uptimeMillis();
						if (now < nextCheckTime) {
							// A notifyAll from a state change ends this wait early, and the loop
							// checks everything again.
							PlaybackImpl.this.wait(nextCheckTime - now);
							continue;
						}

						int mediaTime = player.getCurrentPosition();
						if (nextCheckTime == 0) {
							isBuffering = true;
							lastPlayingTime = now;
							// With lastMediaTime at 0, a stream still at position 0 on the next
							// poll counts as buffering, while a resumed stream at 42000 counts as
							// playing.
							lastMediaTime = 0;
							nextCheckTime = now + BUFFER_CHECK_INITIAL;
							// Skips the interval assignment at the end of the loop, so the short
							// initial delay is kept.
							continue;
						} else if (mediaTime != lastMediaTime) {
							if (isBuffering) {
								isBuffering = false;
								bufferingStopped = true;
							}
							lastPlayingTime = now;
							lastMediaTime = mediaTime;
						} else {
							isBuffering = true;
							// The stall is measured from the last time the position moved. At 2500
							// ms onBuffering gets 2, and at 400 ms it gets 0 through integer
							// division.
							bufferingDurationMs = (int)(now - lastPlayingTime);
						}
					}

					if (bufferingDurationMs > 0) {
						callbacks.onBuffering(m_playbackwrapper, bufferingDurationMs / 1000);
					}

					if (bufferingStopped) {
						System.out.println("***onPlaying****");
						callbacks.onPlaying(m_playbackwrapper);
					}

					nextCheckTime = now + BUFFER_CHECK_INTERVAL;
				}
			} catch (Throwable t) {
				log.log("media.run", t);
			}
		}

		@Override
		public String toString() {
			return "AndroidMedia.Playback." + this.hashCode();
		}

		/**
		 * While interrupted, the player may have been stopped or reset, so the position saved at
		 * preemption is reported.
		 */
		public int getMediaTime() {
			return interrupted ? desired.mediaTime : player.getCurrentPosition();
		}

		public int getVolume() {
			return vol;
		}

		/**
		 * A seek goes straight to the player only while started. Otherwise the time is stored in
		 * desired, and the seek step in transition applies it on the next start; no transition
		 * runs here.
		 */
		public void setMediaTime(int time) {
			synchronized (PlaybackImpl.this) {
				if (actual.started) {
					player.seekTo(time);

				} else {
					desired = desired.setMediaTime(time);

				}
			}
		}

		/**
		 * Does nothing after close, because the player has been released by then.
		 */
		public synchronized void setVolume(int v) {
			if (!closed) {
				vol = v;
				changeVolume();
			}
		}
		/**
		 * Returns -1 until the player is prepared.
		 */
		@Override
		public int getDuration() {
			synchronized (PlaybackImpl.this) {
				if (actual.prepared) {
					return player.getDuration();
				} else {
					return -1;
				}
			}
		}

		/**
		 * Does nothing if already started, and also sets prepared so transition may load the URL.
		 * onStarted is sent here only if the player was already prepared; otherwise onPrepared
		 * sends it.
		 */
		public void start() {
			try {
				boolean started;
				synchronized (PlaybackImpl.this) {
					if (desired.started) {
						return;
					}
					desired = desired.setPrepared(true).setStarted(true);
					transition();
					started = actual.prepared;
					PlaybackImpl.this.notifyAll();
				}
				if (started) {
					callbacks.onStarted(m_playbackwrapper);
				}
			} catch (Exception e) {
				onError(e.toString());
			}
		}
		/**
		 * Makes the same state change as pause; transition picks pause or stop from the duration,
		 * not from which method was called.
		 */
		@Override
		public void stop() {
			try {
				synchronized (PlaybackImpl.this) {
					if (!desired.started) {
						return;
					}
					desired = desired.setStarted(false);
					transition();
					PlaybackImpl.this.notifyAll();
				}
				callbacks.onStopped(m_playbackwrapper);
			} catch (Exception e) {
				onError(e.toString());
			}
		}

		public void pause() {
			try {
				synchronized (PlaybackImpl.this) {
					if (!desired.started) {
						return;
					}
					desired = desired.setStarted(false);
					transition();
					PlaybackImpl.this.notifyAll();
				}
				callbacks.onPaused(m_playbackwrapper);
			} catch (Exception e) {
				onError(e.toString());
			}
		}

		/**
		 * Unlike start, it sends no callback and leaves prepared as it is.
		 */
		public void resume() {
			try {
				synchronized (PlaybackImpl.this) {
					if (!desired.started) {
						desired = desired.setStarted(true);
						transition();
						PlaybackImpl.this.notifyAll();
					}
				}
			} catch (Exception e) {
				onError(e.toString());
			}
		}

		/**
		 * Under the lock, it sets closed, clears both states and wakes the monitor thread so it
		 * exits. The player is reset and released outside the lock, and the view is detached on
		 * the handler. The inner lock is released before the outer one is taken to clear current.
		 * onStopped goes out only if the playback was playing, and onClosed goes out even if
		 * onStopped throws.
		 */
		public void close() {
			boolean sendStopped;
			String url;
			synchronized (PlaybackImpl.this) {
				if (closed) {
					return;
				}
				closed = true;
				sendStopped = desired.started && actual.prepared;
				url = actual.url;
				desired = desired.removeUrl();
				actual = actual.removeUrl();
				PlaybackImpl.this.notifyAll();
			}
			try {
				try {
					if (url != null) {
						player.reset();
					}
				} finally {
					player.release();
				}
			} catch (Throwable t) {
				log.log("media.close", t);
			}
			handler.post(new Runnable() {
				public void run() {
					if (videoView != null) {
						videoView.getHolder().removeCallback(PlaybackImpl.this);
					}
					if (m_screenhook != null) {
						m_screenhook.removeVideo(videoView);
					}
				}
			});
			synchronized (AndroidDefaultPlayer.this) {
				if (current == this) {
					current = null;
				}
			}
			try {
				try {
					if (sendStopped) {
						callbacks.onStopped(m_playbackwrapper);
					}
				} finally {
					callbacks.onClosed(m_playbackwrapper);
				}
			} catch (Throwable t) {
				log.log("media.close", t);
			}
		}

		@Override
		public boolean playlist(String playlist, Net.Options opt) {
			return false;
		}

		/**
		 * Any failure from the player, such as on a released one, reads as false.
		 */
		@Override
		public synchronized boolean isPlaying() {
			boolean ret = false;
			try {
				ret = player.isPlaying();
			} catch (Exception e) {
			}
			return ret;}

		/**
		 * Also called from onPrepared with the lock held, which is allowed because Java monitors
		 * are reentrant. An unchanged size returns without transition or onSizeAvailable. A zero
		 * size runs transition without changing the stored size and turns keep-screen-on off.
		 */
		public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
			callbacks.onStatus(m_playbackwrapper, "onVideoSizeChanged " + width + "x" + height);
			try {
				synchronized (PlaybackImpl.this) {
					if (width > 0 && height > 0) {
						if (width == desired.surfaceWidth && height == desired.surfaceHeight) {
							return;
						}
						desired = desired.setSurfaceSize(width, height);
					}
					transition();
					PlaybackImpl.this.notifyAll();
				}
				if (width > 0 && height > 0) {
					callbacks.onSizeAvailable(m_playbackwrapper, width, height);
					player.setScreenOnWhilePlaying(true);
				} else {
					player.setScreenOnWhilePlaying(false);
				}
			} catch (Exception e) {
				log.log("onVideoSizeChanged", e);
			}
		}     

		/**
		 * A zero width or height marks the stream audio-only, which also zeroes the stored size
		 * and lets transition start without a surface. onStarted and the duration go out only on
		 * the first preparation and only when start was requested, for example after start() ran
		 * before preparation finished.
		 */
		public void onPrepared(MediaPlayer player) {
			callbacks.onStatus(m_playbackwrapper, "onPrepared");
			try {

				int width = player.getVideoWidth();
				int height = player.getVideoHeight();


				boolean started;
				synchronized (PlaybackImpl.this) {
					PlayerState previous = actual;
					actual = actual.setPrepared(true);
					if (width != 0 && height != 0) {
						onVideoSizeChanged(player, width, height);
					} else {
						player.setScreenOnWhilePlaying(false);
						desired = desired.setAudioOnly();
					}
					transition();

					started = desired.started && !previous.prepared && actual.prepared;
					PlaybackImpl.this.notifyAll();
				}
				if (started) {
					callbacks.onStarted(m_playbackwrapper);
					callbacks.onMediaDuration(m_playbackwrapper, player.getDuration());
				}
			} catch (Exception e) {
				log.log("onPrepared", e);
			}
		}

		public void onBufferingUpdate(MediaPlayer player, int percent) {
			callbacks.onProgress(m_playbackwrapper, percent);
		}

		public void onCompletion(MediaPlayer p) {
			callbacks.onEndOfMedia(m_playbackwrapper);
		}

		public void onSeekComplete(MediaPlayer p) {
			callbacks.onStatus(m_playbackwrapper, "onSeekComplete");

			try {
				synchronized (PlaybackImpl.this) {
					transition();
				}
			} catch (Exception e) {
				log.log("onSeekComplete", e);
				onError(e.toString());
			}
		}

		/**
		 * Returning true tells MediaPlayer the error was handled, so it does not go on to call
		 * onCompletion. Codes 92 and 300 go to the protocol error path, with extra as the code.
		 */
		public boolean onError(MediaPlayer player, int what, int extra) {
			try {
				switch (what) {
				case 92:
				case 300:
					onProtocolError("rtsp error: ", extra);
					break;
				default:
					onError("what=" + what + ", extra=" + extra);
					break;
				}
			} catch (Throwable t) {
				/*
				 * ignore
				 */
			}
			return true;
		}

		/**
		 * Clears both states so transition will not load the URL again. The URL is read before
		 * clearing so it can go in the message, and nothing happens after close.
		 */
		protected void onError(String msg) {
			String url;
			synchronized (PlaybackImpl.this) {
				if (closed) {
					return;
				}
				url = actual.url;
				actual = actual.removeUrl();
				desired = desired.removeUrl();
				PlaybackImpl.this.notifyAll();
			}
			callbacks.onError(m_playbackwrapper, msg + "; url=" + url);
		}

		protected void onProtocolError(String msg, long code) {
			String url;
			synchronized (PlaybackImpl.this) {
				if (closed) {
					return;
				}
				url = actual.url;
				actual = actual.removeUrl();
				desired = desired.removeUrl();
				PlaybackImpl.this.notifyAll();
			}
			callbacks.onProtocolError(m_playbackwrapper, msg + "; url=" + url, code);
		}

		/**
		 * The gain is exp(vol * VOLUME_FACTOR) - 1, giving 0 at vol 0, about 0.41 at 50 and about
		 * 1.0 at 100.
		 */
		private void changeVolume() {
			if (player != null) {
				float fvol = (float) (Math.exp(vol * VOLUME_FACTOR) - 1);
				callbacks.onStatus(m_playbackwrapper, "setVolume " + fvol);
				player.setVolume(fvol, fvol);
			}
		}

		/**
		 * The caller holds the lock. This acts only on a started stream that has a URL and a
		 * recorded surface. It marks desired stopped and sets interrupted. When the duration is
		 * positive it also saves the position, which the following transition's pause or stop step
		 * uses.
		 */
		boolean checkPreempted() {
			if (actual.url != null && actual.surface != null && desired.started) {
				desired = desired.setStarted(false);
				interrupted = true;
				if (actual.prepared && player.getDuration() > 0) {
					desired = desired.setMediaTime(player.getCurrentPosition());
				}
				return true;
			}
			return false;
		}

		/**
		 * Clears interrupted when it returns true, so onResumable is reported once for each
		 * interruption.
		 */
		boolean checkResumable() {
			boolean resumable;
			resumable = actual.url != null && actual.surface != null && interrupted && !callInProgress;
			if (resumable) {
				interrupted = false;
			}
			return resumable;
		}

		/**
		 * A null surface means destroyed, and a size of 0 leaves actual's size alone. Preemption
		 * is checked before transition so that transition performs the pause or stop. A preemption
		 * is reported in place of resumability, and both callbacks go out after the lock is
		 * released.
		 */
		void handleSurfaceChange(SurfaceHolder surface, int surfaceWidth, int surfaceHeight) {
			try {
				boolean resumable;
				boolean preempted = false;
				synchronized (PlaybackImpl.this) {
					if (closed) {
						return;
					}
					desired = desired.setSurface(surface);
					if (surfaceWidth > 0 && surfaceHeight > 0) {
						actual = actual.setSurfaceSize(surfaceWidth, surfaceHeight);
					}
					if (surface == null && !desired.audioOnly) {
						/*
						 * the surface of a video stream is gone
						 * */
						preempted = checkPreempted();
					}
					transition();
					resumable = checkResumable();
					PlaybackImpl.this.notifyAll();
				}
				if (preempted) {
					callbacks.onPreempted(m_playbackwrapper);
				} else if (resumable) {
					callbacks.onResumable(m_playbackwrapper);
				}
			} catch (Exception e) {
				log.log("surfacechange", e);
				onError(e.toString());
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				
				handleSurfaceChange(holder, w, h);
			} catch (Throwable t) {
				/*
				 * ignore
				 */
			}
		}

		/**
		 * A created surface passes size 0, so only surfaceChanged updates the stored size.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				handleSurfaceChange(holder, 0, 0);
			} catch (Throwable t) {
				/*
				 * ignore
				 */
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				handleSurfaceChange(null, 0, 0);
			} catch (Throwable t) {
				/*
				 * ignore
				 */
			}
		}

		/**
		 * Not supported by this playback; always returns false.
		 */
		@Override
		public boolean start(String paramString, Net.Options paramOptions) {
			return false;
		}

		@Override
		public boolean queuelist(String paramString) {
			return false;

		}

		@Override
		public Object getVideoView() {
			return null;

		}
		@Override
		public void setVideoView(Object v)
		{

			// The argument must be a screen hooks object. The video view moves from the old hooks
			// to the new one, and nothing changes if it is the same hooks.
			AndroidMediaPlayerManager.AndroidMediaScreenHooks newHook = (AndroidMediaPlayerManager.AndroidMediaScreenHooks) v;

			if (m_screenhook != newHook) {
				if (m_screenhook != null) {
					m_screenhook.removeVideo(videoView);
				}

				m_screenhook = newHook;
				m_screenhook.addVideo(videoView);
			}
		}
		@Override
		public String[] getfmp4position() {
			return null;
		}

	}

	/**
	 * Closes the previous playback first, so at most one playback is current. The new one uses the
	 * manager's screen hooks and playback wrapper.
	 */
	public synchronized Media.Playback player(String url, Notification callbacks, Net.Options opts)
	{
		if (current != null) {
			current.close();
		}
		current = new PlaybackImpl(url, callbacks, opts, screenHooks, m_mediaManager.getPlaybackWrapper());
		return current;

	}

	/**
	 * Same as player, but with screen hooks and a wrapper given by the caller.
	 */
	public synchronized Media.Playback createPlayer(String url, Notification callbacks, 
			Net.Options opts, AndroidMediaPlayerManager.AndroidMediaScreenHooks hooks, Playback wrapper)
	{
		if (current != null)
			current.close();
		current = new PlaybackImpl(url, callbacks, opts, hooks, wrapper);
		return current;
	}	
	
	
	/**
	 * The arguments are ignored. It closes the current playback and unregisters the phone-state
	 * listener if one was set.
	 */
	public synchronized void call(Object[] args) {
		
			if (current != null) {
				current.close();
				current = null;
			}
			// stop listening for phone state changes
			TelephonyManager telmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(phoneListener!=null){
				telmgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
	}

	public Playback getCurrentPlayback() {
		return current;
	}

	/**
	 * Immutable: each setter returns a copy. setUrl and setSurfaceSize reset audioOnly to false,
	 * and setAudioOnly zeroes the size. removeUrl keeps the surface and size but clears the URL,
	 * prepared, started and mediaTime, so a cleared state never starts without a new URL.
	 */
	public final class PlayerState{

		public final String url;

		public final SurfaceHolder surface;

		public final int surfaceWidth;

		public final int surfaceHeight;

		public final boolean audioOnly;

		public final boolean prepared;

		public final boolean started;

		public final int mediaTime;

		public PlayerState(String url, SurfaceHolder surface, int sw, int sh,
				boolean audioOnly, boolean prepared, boolean started, int mediaTime) {
			this.url = url;
			this.surface = surface;
			this.surfaceWidth = sw;
			this.surfaceHeight = sh;
			this.audioOnly = audioOnly;
			this.prepared = prepared;
			this.started = started;
			this.mediaTime = mediaTime;
		}

		// make the transitions more readable
		public PlayerState setUrl(String url) {
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, false, prepared, started, mediaTime);
		}

		public PlayerState setSurface(SurfaceHolder sh) {
			return new PlayerState(url, sh, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setSurfaceSize(int w, int h) {
			return new PlayerState(url, surface, w, h, false, prepared, started, mediaTime);
		}

		public PlayerState setPrepared(boolean prepared) {
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setStarted(boolean started) {
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setAudioOnly() {
			return new PlayerState(url, surface, 0, 0, true, prepared, started, mediaTime);
		}

		public PlayerState removeUrl() {
			return new PlayerState(null, surface, surfaceWidth, surfaceHeight, false, false, false, 0);
		}

		public PlayerState setMediaTime(int mediaTime) {
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

	}
	
	public AndroidMediaPlayerManager.AndroidMediaScreenHooks getScreenHooks(){
		return this.screenHooks;
	}
}
