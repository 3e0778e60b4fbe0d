/*
 * Plays one media URL at a time through the Android MediaPlayer and shows any video in a
 * SurfaceView that the screen hooks add and remove on the UI thread. Creating a playback closes
 * the previous one. Each PlaybackImpl compares immutable PlayerState snapshots under its own
 * monitor, and a background thread polls the position to report buffering and playing. A phone
 * state listener, registered on the UI thread, keeps the shared callInProgress flag and forwards
 * its changes to the current playback, which pauses and later reports itself resumable. Calling
 * call() closes the current playback and stops listening for phone state.
 */
package com.symerex.client.sys.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.net.AndroidNet;
import com.symerex.client.sys.util.AndroidUtil;

/**
 * Media implementation backed by the Android {@link MediaPlayer}.
 * <p>
 * Each playback keeps a desired and an actual player state; every change to
 * the desired state is followed by {@code transition()}, which issues the
 * player calls needed to move the actual state towards the desired one.
 * Playback is preempted while a phone call is in progress and becomes
 * resumable once the call ends.
 */
public class AndroidMedia implements Media, Callback
{
	/**
	 * Lets the host screen place and remove the video view; both methods are invoked from
	 * runOnUiThread runnables.
	 */
	public static interface AndroidMediaScreenHooks
	{
		void addVideo(View v);

		void removeVideo(View v);
	}

	/**
	 * One playback session that listens to its own MediaPlayer and surface events, with run() as
	 * the polling thread started by the constructor. Its monitor guards desired, actual and
	 * closed, and notifyAll after state changes wakes the polling thread.
	 */
	private final class PlaybackImpl implements Playback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback, Runnable
	{
		/**
		 * With vol on a 0 to 100 scale, exp(vol * factor) - 1 maps 0 to 0.0 and 100 to exactly
		 * 1.0, while 50 gives sqrt(2) - 1, about 0.414, so the curve rises faster near the top.
		 */
		private static final double VOLUME_FACTOR = 0.0069314718055995; // ln(2) / 100
		/**
		 * Kept even when the player is not ready and applied only when changeVolume runs, just
		 * before each start and on setVolume.
		 */
		int vol = 100;
		/**
		 * The TV-out value requested in the options, reapplied when the playback becomes resumable
		 * after a call.
		 */
		private boolean appTvOutState;
		/**
		 * The system TV-out value seen before this playback changed it; restored on close and on
		 * preemption.
		 */
		private boolean sysTvOutState = AndroidUtil.GetTVOut(context);
		private final Notification callbacks;
		/**
		 * interrupted is set when a call or a lost surface preempted a started playback, and
		 * cleared by checkResumable.
		 */
		private boolean closed, interrupted;
		private PlayerState desired, actual;
		final MediaPlayer player;
		private View videoView;

		/**
		 * After the constructor's transition the player has only been reset, because
		 * desired.surface is still null and audioOnly is false. The data source is set once
		 * surfaceCreated supplies a holder through handleSurfaceChange. Exceptions go to
		 * cb.onError instead of being thrown, and the polling thread is then not started.
		 */
		public PlaybackImpl(final String url, Notification cb, Net.Options opt)
		{
			appTvOutState = opt.tvout;
			AndroidUtil.SetTVOut(appTvOutState, context);
			this.callbacks = cb;
			player = new MediaPlayer();
			actual = new PlayerState(null, null, 0, 0, false, false, false, 0);
			// desired.prepared is true but started is false, so the URL is prepared as soon as a
			// surface exists, without playing.
			desired = new PlayerState(url, null, 0, 0, false, true, false, 0);
			try
			{
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnSeekCompleteListener(this);
				player.setOnErrorListener(this);
				String host = Uri.parse(url).getHost();
				AndroidNet.requestRoute(context, host, opt);
				transition();
				context.runOnUiThread(new Runnable()
				{
					public void run()
					{
						SurfaceView videoView = new SurfaceView(context);
						final SurfaceHolder holder = videoView.getHolder();
						holder.addCallback(PlaybackImpl.this);
						holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						// A 1x1 fixed size until the video size is known; the resize step in
						// transition later applies the real size.
						holder.setFixedSize(1, 1);
						PlaybackImpl.this.videoView = videoView;
						screenHooks.addVideo(videoView);
					}
				});
				new Thread(this).start();
			}
			catch (Exception e)
			{
				cb.onError(this, e.toString());
			}
		}

		private void changeVolume()
		{
			if (player != null)
			{
				int v = vol;
				float f = (float) (Math.exp(v * VOLUME_FACTOR) - 1.0);
				callbacks.onStatus(this, "setVolume " + f);
				player.setVolume(f, f);
			}
		}

		/**
		 * Each call handles a surface change, then at most one of a URL change, resize, seek,
		 * start, pause or stop. Later events such as onPrepared, onSeekComplete and the surface
		 * callbacks call it again to take the next step.
		 */
		private synchronized void transition() throws Exception
		{
			if (actual.surface != desired.surface)
			{
				// For video, a new surface needs a reset, which drops the prepared URL so that the
				// URL branch below prepares it again on the new display; audio-only playback is
				// left running.
				if (actual.url != null && !desired.audioOnly)
				{
					player.reset();
					actual = actual.removeUrl();
				}
				SurfaceHolder surface = desired.surface;
				if (surface != null)
				{
					callbacks.onStatus(this, "setDisplay");
					player.setDisplay(surface);
					actual = actual.setSurface(surface);
					player.setScreenOnWhilePlaying(true);
				}
			}
			// Reference comparison: actual.url only ever holds null or the string taken from
			// desired.url.
			if (desired.url != actual.url)
			{
				actual = actual.removeUrl();
				player.reset();
				if (desired.prepared && (desired.surface != null || desired.audioOnly))
				{
					final String url = desired.url;
					callbacks.onStatus(this, url);
					player.setDataSource(url);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// During a call the data source is set but actual.url stays null, so a
					// transition after the call ends resets and prepares again.
					if (!callInProgress)
					{
						player.prepareAsync();
						actual = actual.setUrl(url);
					}
					else
						callbacks.onStatus(this, "call in progress - won't prepare");
				}
			} else if (actual.prepared && actual.surface != null
					&& desired.surfaceWidth > 0 && desired.surfaceHeight > 0
					&& (actual.surfaceWidth != desired.surfaceWidth || actual.surfaceHeight != desired.surfaceHeight))
			{
				// resize the surface on the UI thread
				context.runOnUiThread(new Runnable()
				{
					// Runs later on the UI thread, so actual.surface is checked again under the
					// lock. The resize stops repeating once surfaceChanged records the new size in
					// actual.
					public void run()
					{
						synchronized (PlaybackImpl.this)
						{
							if (actual.surface != null)
							{
								int w = desired.surfaceWidth;
								int h = desired.surfaceHeight;
								callbacks.onStatus(PlaybackImpl.this, "setFixedSize " + w + "x" + h);
								actual.surface.setFixedSize(w, h);
							}
							videoView.invalidate();
						}
					}
				});
			} else if (actual.prepared && desired.started != actual.started)
			{
				if (desired.started)
				{
					// A pending position is sought first without starting; onSeekComplete runs
					// transition again, which then finds the times equal and starts.
					if (desired.mediaTime != actual.mediaTime)
					{
						int mediaTime = desired.mediaTime;
						callbacks.onStatus(this, "seekTo " + mediaTime);
						player.seekTo(mediaTime);
						actual = actual.setMediaTime(mediaTime);
					} else if (!callInProgress)
					{
						changeVolume();
						callbacks.onStatus(this, "starting");
						player.start();
						actual = actual.setStarted(true);
					} else
					{
						callbacks.onStatus(this, "call in progress - won't start");
					}
				} else if (player.getDuration() > 0)
				{
					callbacks.onStatus(this, "pausing");
					player.pause();
					final int pos = player.getCurrentPosition();
					actual = actual.setStarted(false);
					desired = desired.setMediaTime(pos);
					actual = actual.setMediaTime(pos);
				} else
				{
					callbacks.onStatus(this, "stopping");
					player.stop();
					actual = actual.removeUrl();
				}
			}
		}

		// interrupt
		// return whether state changed
		boolean checkPreempted()
		{
			if (actual.url != null && actual.surface != null && desired.started)
			{
				desired = desired.setStarted(false);
				interrupted = true;
				if (actual.prepared && player.getDuration() > 0)
					desired = desired.setMediaTime(player.getCurrentPosition());
				return true;
			} else
				return false;
		}

		/**
		 * Reports resumable only once per interruption and does not restart playback, so the
		 * client must call start() again.
		 */
		boolean checkResumable()
		{
			if (actual.url != null && actual.surface != null && interrupted && !callInProgress)
			{
				interrupted = false;
				return true;
			} else
				return false;
		}

		/**
		 * Marks closed and clears both URLs under the lock, then resets and releases the player
		 * outside it. Later handleSurfaceChange, onError, setVolume and the woken polling thread
		 * see closed and return. onStopped is sent only if playback was wanted and prepared, and
		 * onClosed is sent even if onStopped throws.
		 */
		public void close()
		{
			boolean callOnStopped;
			final String url;
			synchronized (this)
			{
				if (closed)
					return;
				callOnStopped = desired.started && actual.prepared;
				url = actual.url;
				closed = true;
				desired = desired.setUrl(null);
				actual = actual.setUrl(null);
				notifyAll();
			}
			try
			{
				try
				{
					if (url != null)
						player.reset();
				} finally
				{
					// Release runs even when reset throws.
					player.release();
				}
			} catch (Throwable t)
			{
				log.log("media.close", t);
			}
			AndroidUtil.SetTVOut(sysTvOutState, context);
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					screenHooks.removeVideo(videoView);
				}
			});
			// Clears the owner's reference only when no newer playback has replaced this one.
			synchronized (AndroidMedia.this)
			{
				if (current == this)
					current = null;
			}
			try
			{
				try
				{
					if (callOnStopped)
						callbacks.onStopped(this);
				} finally
				{
					callbacks.onClosed(this);
				}
			} catch (Throwable t)
			{
				log.log("media.close", t);
			}
		}

		public int getDuration()
		{
			synchronized (this)
			{
				// Returns -1 until the player reports onPrepared.
				return actual.prepared ? player.getDuration() : -1;
			}
		}

		public int getMediaTime()
		{
			// While interrupted, the player may be paused or reset, so the position kept in
			// desired.mediaTime is reported instead.
			return interrupted ? desired.mediaTime : player.getCurrentPosition();
		}
		
		public int getVolume() {
			return vol;
		}

		/**
		 * The three SurfaceHolder callbacks use this: created passes 0x0 so that only the holder
		 * is recorded, changed also records the real size, and destroyed passes null. Losing the
		 * surface preempts video playback, and client callbacks run after the lock is released.
		 */
		void handleSurfaceChange(SurfaceHolder holder, int w, int h)
		{
			try
			{
				boolean preempted = false, resumable;
				synchronized (this)
				{
					if (closed)
						return;
					desired = desired.setSurface(holder);
					// Zero sizes from surfaceCreated and surfaceDestroyed must not overwrite the
					// last known surface size.
					if (w > 0 && h > 0)
						actual = actual.setSurfaceSize(w, h);
					if (holder == null && !desired.audioOnly)
					{
						preempted = checkPreempted();
					}
					transition();
					resumable = checkResumable();
					notifyAll();
				}
				if (preempted)
					callbacks.onPreempted(this);
				else if (resumable)
					callbacks.onResumable(this);
			} catch (Exception e)
			{
				log.log("surfacechange", e);
				onError(e.toString());
			}
		}
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			System.out.println("***onBuffering****");
			callbacks.onProgress(this, percent);
		}

		/**
		 * Called by the phone listener after callInProgress was updated, so transition sees the
		 * new value. When a call starts it pauses or stops. When the call ends it may prepare a
		 * URL whose prepare was held back, and it only reports resumable. TV-out is also switched
		 * between the system and app values.
		 */
		protected void onCallInProgressChanged(boolean inProgress)
		{
			boolean preempted = false, resumable = false;
			synchronized (this)
			{
				if (closed)
					return;
				try
				{
					if (inProgress)
					{
						preempted = checkPreempted();
					}
					transition();
					if (!inProgress)
					{
						resumable = checkResumable();
					}
				} catch (Exception e)
				{
					onError(e.toString());
					resumable = false;
				}
			}
			if (preempted)
			{
				callbacks.onPreempted(this);
				AndroidUtil.SetTVOut(sysTvOutState, context);
			}
			if (resumable) {
				// The system value is read again because it may have changed during the call.
				sysTvOutState = AndroidUtil.GetTVOut(context);
				AndroidUtil.SetTVOut(appTvOutState, context);
				callbacks.onResumable(this);
			}
		}

		public void onCompletion(MediaPlayer mp)
		{
			callbacks.onEndOfMedia(this);
		}

		/**
		 * Drops the URL from both states so that no later transition prepares it again; the URL is
		 * captured first for the message.
		 */
		protected void onError(String message)
		{
			final String url;
			synchronized (this)
			{
				if (closed)
					return;
				url = actual.url;
				actual = actual.removeUrl();
				desired = desired.removeUrl();
				notifyAll();
			}
			callbacks.onError(this, message + "; url=" + url);
		}

		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			try
			{
				onError("what=" + what + ", extra=" + extra);
			} catch (Throwable t)
			{
			}
			// Returning true tells MediaPlayer that the error was handled, so it does not also
			// call onCompletion.
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			callbacks.onStatus(this, "onPrepared");
			try
			{
				int w = mp.getVideoWidth();
				int h = mp.getVideoHeight();
				boolean notifyStart;
				synchronized (this)
				{
					PlayerState prev = actual;
					actual = actual.setPrepared(true);
					// No video dimensions means audio only, which lets transition prepare and play
					// without a surface. Otherwise the size goes through onVideoSizeChanged, which
					// re-enters this monitor.
					if (w == 0 || h == 0)
					{
						desired = desired.setAudioOnly();
					} else
						onVideoSizeChanged(mp, w, h);
					transition();
					// True only when start() was requested before preparation finished; start()
					// sends onStarted itself if the player was already prepared.
					notifyStart = desired.started && !prev.prepared && actual.prepared;
					notifyAll();
				}
				if (notifyStart)
					callbacks.onStarted(this);
			} catch (Exception e)
			{
				log.log("onPrepared", e);
			}
		}

		public void onSeekComplete(MediaPlayer mp)
		{
			callbacks.onStatus(this, "onSeekComplete");
			try
			{
				synchronized (this)
				{
					transition();
				}
			} catch (Exception e)
			{
				log.log("onSeekComplete", e);
				onError(e.toString());
			}
		}

		/**
		 * Stores a positive video size as the desired surface size, which transition applies with
		 * setFixedSize. A zero size turns off keep-screen-on.
		 */
		public void onVideoSizeChanged(MediaPlayer mp, int w, int h)
		{
			callbacks.onStatus(this, "onVideoSizeChanged " + w + "x" + h);
			try
			{
				synchronized (this)
				{
					if (w > 0 && h > 0)
					{
						if (w == desired.surfaceWidth && h == desired.surfaceHeight)
							// avoid recycling the transition events
							return;
						desired = desired.setSurfaceSize(w, h);
					}
					transition();
					notifyAll();
				}
				if (w > 0 && h > 0)
					callbacks.onSizeAvailable(this, w, h);
				else
					mp.setScreenOnWhilePlaying(false);
			} catch (Exception e)
			{
				log.log("onVideoSizeChanged", e);
			}
		}

		// Polls the playback position to report buffering and playing states.
		public void run()
		{
			try
			{
				int pos = 0;
				boolean buffering = false;
				long now = 0, lastMoveTime = 0, nextCheck = 0;
				for (;;)
				{
					int nb2;
					boolean playing;
					synchronized (this)
					{
						if (closed)
							return;
						// Sleeps while playback is not wanted or not yet prepared; start, stop,
						// onPrepared, close and the other state changes call notifyAll to wake it.
						if (!desired.started || !actual.prepared)
						{
							nextCheck = 0;
							wait();
							continue;
						}
						now = SystemClock.uptimeMillis();
						if (now < nextCheck)
						{
							wait(nextCheck - now);
							continue;
						}
						int pos2 = player.getCurrentPosition();
						// First check after a (re)start: assume buffering and look again
						// BUFFER_CHECK_INITIAL, 5 ms, later.
						if (nextCheck == 0)
						{
							nextCheck = now + BUFFER_CHECK_INITIAL;
							pos = 0;
							lastMoveTime = now;
							buffering = true;
							continue;
						}
						// If the position moved, onPlaying is sent once when the previous check
						// saw buffering. A still position reports its stall time in whole seconds,
						// so 2500 ms gives onBuffering(2) and 400 ms gives nothing.
						if (pos2 != pos)
						{
							nb2 = -1;
							playing = buffering;
							buffering = false;
							lastMoveTime = now;
						}
						else
						{
							playing = false;
							buffering = true;
							nb2 = (int) (now - lastMoveTime);
						}
						pos = pos2;
					}
					if (nb2 > 0)
					{
						System.out.println("***onBuffering****");
						callbacks.onBuffering(this, (nb2 / 1000));
					}
					if (playing) {
						System.out.println("***onPlaying****");
						callbacks.onPlaying(this);
					}
					nextCheck = now + BUFFER_CHECK_INTERVAL;
				}
			} catch (Throwable t)
			{
				log.log("media.run", t);
			}
		}

		/**
		 * While playing, this seeks the player without recording the time in actual. Otherwise the
		 * time is stored and applied by the seek step of transition on the next start.
		 */
		public void setMediaTime(int time)
		{
			synchronized (this)
			{
				if (actual.started)
					player.seekTo(time);
				else
				{
					desired = desired.setMediaTime(time);
				}
			}
		}

		public synchronized void setVolume(int v)
		{
			if (closed)
				return;
			vol = v;
			changeVolume();
		}

		/**
		 * Returns at once if already started; otherwise it also sets desired.prepared so that
		 * transition will prepare the URL.
		 */
		public void start()
		{
			try
			{
				boolean notify;
				synchronized (this)
				{
					if (desired.started)
						return;
					desired = desired.setPrepared(true).setStarted(true);
					transition();
					notify = actual.prepared;
					notifyAll();
				}
				if (notify)
					callbacks.onStarted(this);
			} catch (Exception e)
			{
				onError(e.toString());
			}
		}

		/**
		 * onStopped is sent whenever a started playback is stopped, even if it never finished
		 * preparing.
		 */
		public void stop()
		{
			try
			{
				synchronized (this)
				{
					if (!desired.started)
						return;
					desired = desired.setStarted(false);
					transition();
					notifyAll();
				}
				callbacks.onStopped(this);
			} catch (Exception e)
			{
				onError(e.toString());
			}
		}

		/**
		 * Errors are swallowed so that a surface callback never throws into the view framework;
		 * handleSurfaceChange reports them through onError.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			try
			{
				handleSurfaceChange(holder, w, h);
			} catch (Throwable t)
			{
			}
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			try
			{
				handleSurfaceChange(holder, 0, 0);
			} catch (Throwable t)
			{
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			try
			{
				handleSurfaceChange(null, 0, 0);
			} catch (Throwable t)
			{
			}
		}

		@Override
		public String toString()
		{
			return "AndroidMedia.Playback." + hashCode();
		}
	}

	/**
	 * The newest playback; written under the AndroidMedia monitor, though getCurrentPlayback reads
	 * it without locking.
	 */
	private PlaybackImpl current;

	private PhoneStateListener phoneListener;

	/**
	 * Set by call() so that a listener registration still queued on the UI thread is skipped.
	 */
	private boolean phoneListenerReleased;

	/**
	 * Written under the AndroidMedia monitor and read by transition and checkResumable under the
	 * playback's monitor.
	 */
	boolean callInProgress;

	public final Log log;

	private final Activity context;

	private final AndroidMediaScreenHooks screenHooks;

	/**
	 * The listener is created and registered on the UI thread, where the initial call state is
	 * also read.
	 */
	public AndroidMedia(Log log, final Activity context, AndroidMediaScreenHooks hooks)
	{
		this.log = log;
		this.context = context;
		this.screenHooks = hooks;
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final PhoneStateListener listener = new PhoneStateListener()
				{
					@Override
					public void onCallStateChanged(int state, String incomingNumber)
					{
						// Only off-hook counts as a call, not ringing. Changes that arrive while
						// no playback exists are not recorded.
						boolean inCall = state == TelephonyManager.CALL_STATE_OFFHOOK;
						PlaybackImpl pb;
						synchronized (AndroidMedia.this)
						{
							pb = current;
							if (pb == null)
								return;
							if (inCall == callInProgress)
								return;
							callInProgress = inCall;
						}
						pb.onCallInProgressChanged(inCall);
					}
				};

				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				synchronized (AndroidMedia.this)
				{
					if (phoneListenerReleased)
						return;
					callInProgress = tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
					tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
					phoneListener = listener;
				}
			}
		});
	}

	/**
	 * Closes any playback and unregisters the phone listener; if registration has not run yet, the
	 * flag makes it skip.
	 */
	public synchronized void call(Object[] args)
	{
		if (current != null)
		{
			current.close();
			current = null;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneListenerReleased = true;
		if (phoneListener != null)
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	public Playback getCurrentPlayback()
	{
		return current;
	}

	/**
	 * The previous playback is closed before its replacement is built, so its player is released
	 * and its onClosed sent first.
	 */
	public synchronized Playback player(String url, Notification cb, Net.Options opt)
	{
		if (current != null)
			current.close();
		return current = new PlaybackImpl(url, cb, opt);
	}

	/**
	 * An immutable snapshot where each setter returns a copy. setUrl and setSurfaceSize clear
	 * audioOnly, setAudioOnly zeroes the size, and removeUrl also clears prepared, started and
	 * mediaTime.
	 */
	private final class PlayerState
	{
		public final String url;

		public final SurfaceHolder surface;

		public final int surfaceWidth, surfaceHeight;

		public final boolean audioOnly, prepared, started;

		public final int mediaTime;

		public PlayerState(String url, SurfaceHolder surface, int surfaceWidth, int surfaceHeight, boolean audioOnly, boolean prepared, boolean started,
				int mediaTime)
		{
			this.url = url;
			this.surface = surface;
			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
			this.audioOnly = audioOnly;
			this.prepared = prepared;
			this.started = started;
			this.mediaTime = mediaTime;
		}

		public PlayerState removeUrl()
		{
			return new PlayerState(null, surface, surfaceWidth, surfaceHeight, false, false, false, 0);
		}

		public PlayerState setAudioOnly()
		{
			return new PlayerState(url, surface, 0, 0, true, prepared, started, mediaTime);
		}

		public PlayerState setMediaTime(int mediaTime)
		{
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setPrepared(boolean prepared)
		{
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setStarted(boolean started)
		{
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setSurface(SurfaceHolder surface)
		{
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, audioOnly, prepared, started, mediaTime);
		}

		public PlayerState setSurfaceSize(int w, int h)
		{
			return new PlayerState(url, surface, w, h, false, prepared, started, mediaTime);
		}

		public PlayerState setUrl(String url)
		{
			return new PlayerState(url, surface, surfaceWidth, surfaceHeight, false, prepared, started, mediaTime);
		}
	}

	/**
	 * Polling period in milliseconds once playback is under way.
	 */
	public static final int BUFFER_CHECK_INTERVAL = 1000;
	/**
	 * 1000 / 200 = 5 ms before the first position check after a start.
	 */
	public static final int BUFFER_CHECK_INITIAL = BUFFER_CHECK_INTERVAL / 200;
}
