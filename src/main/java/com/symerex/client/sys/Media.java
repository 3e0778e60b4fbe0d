package com.symerex.client.sys;

/**
 * Creates media players. Each Playback reports its state changes to its Notification.
 */
public interface Media
{
    public interface Playback
    {
        public void start();

        public boolean start(String url, Net.Options options);

        public void stop();

        public void pause();

        public void resume();

        public void close();

        /** json is a list of items to play. */
        public boolean playlist(String json, Net.Options options);

        public boolean queuelist(String json);

        public int getMediaTime();

        public void setMediaTime(int time);

        public int getVolume();

        public void setVolume(int volume);

        public int getDuration();

        /** {url, itemTime, totalTime}, or null. */
        public String[] getfmp4position();

        public boolean isPlaying();

        public void setVideoView(Object view);

        public Object getVideoView();
    }

    public interface Notification
    {
        public void onStarted(Playback p);

        public void onSizeAvailable(Playback p, int width, int height);

        public void onPlaying(Playback p);

        public void onStopped(Playback p);

        public void onPaused(Playback p);

        public void onEndOfMedia(Playback p);

        public void onError(Playback p, String description);

        public void onProtocolError(Playback p, String description, int protocolErrorCode);

        public void onProtocolError(Playback p, String description, long protocolErrorCode);

        public void onClosed(Playback p);

        public void onBuffering(Playback p, int duration);

        public void onProgress(Playback p, int percent);

        public void onStatus(Playback p, String description);

        public void onPreempted(Playback p);

        public void onResumable(Playback p);

        public void onUrlChanged(Playback p, String url, float timeInSeconds);

        public void onMediaDuration(Playback p, int duration);

        public void onMediaStats(Playback p, String json);
    }

    public Playback player(String url, Notification callbacks, Net.Options options);

    public Playback getCurrentPlayback();
}
