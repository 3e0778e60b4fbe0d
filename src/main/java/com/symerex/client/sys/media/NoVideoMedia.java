/*
 * Gives a Media that plays nothing: player() builds a PlaybackImpl, records it as the current
 * playback and returns it, and that playback reports an error to its callbacks as soon as it is
 * made. Afterwards it only stores time and volume and echoes control calls back as notifications.
 */
package com.symerex.client.sys.media;

import com.symerex.client.sys.Media;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.paint.Rect;

/**
 * generic Media, no VOD.
 *
 */
public class NoVideoMedia implements Media {
	
	/**
	 * Holds the playback last returned by player(); null until player() is first called, and each
	 * call replaces it.
	 */
	Playback current;
    
    private final class PlaybackImpl implements Playback {

        /**
         * time and vol are only stored values: the setters write them, the getters return them,
         * and nothing advances them; vol starts at 50.
         */
        int time=0;
        int vol=50;
        private final Notification callbacks;
        
		/**
		 * Reports the missing implementation through onError during construction, so callbacks
		 * must be non-null and get the error before player() returns.
		 */
		public PlaybackImpl(Notification callbacks) {
			this.callbacks = callbacks;
			callbacks.onError(this, "NoVideoMedia: no media implementation");
		}
        
        public void close() {
            callbacks.onClosed(this);
        }
        
        public int getDuration() {
            return -1;
        }
        
        public int getMediaTime() {
            return time;
        }
        
        public void setMediaTime(int time) {
            this.time=time;
        }
        
        /**
         * Reports playing in every state, even before start or after stop.
         */
        public boolean isPlaying() {
            return true;
        }
        
        public int getVolume() {
            return vol;
        }
        
        public void setVolume(int v) {
            this.vol=v;
        }
        
        public void pause() {
            callbacks.onPaused(this);
        }

        public void resume() {
        }
        
        /**
         * Sends onStarted and then onPlaying, in that order.
         */
        public void start() {
            callbacks.onStarted(this);
            callbacks.onPlaying(this);
        }
        
        public void stop() {
            callbacks.onStopped(this);
        }
        
        public String toString() {
            return "NoVideoMedia.Playback." + hashCode();
        }

		public boolean queuelist(String playlist) {
			//not implemented
			return false;
		}

		public boolean start(String url, Net.Options opt) {
			//not implemented
			return false;
		}
    	
		public void setVideoView(Object view) {
			
		}
		
    	public Object getVideoView() {
			return null;
		}

		@Override
		public boolean playlist(String playlist, Net.Options options) {
			//not implemented
			return false;
		}

		@Override
		public String[] getfmp4position() {
			//not implemented
			return null;
		}
    }

	public Playback getCurrentPlayback() {
		return current;
	}

	public int[] getVideoRect() {
		return null;
	}

	public Playback player(final String url, final Notification callbacks, final Net.Options options) {
		System.out.println(new StringBuffer().append("playing '").append(url).append("'").toString());
		return current=new PlaybackImpl(callbacks);
	}

	public void setVideoRect(Rect rect) {
	}
	
}
