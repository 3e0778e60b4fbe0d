/*
 * Plays 16-bit PCM audio through an Android AudioTrack in streaming mode on behalf of a player.
 * aropen builds the track for a sample rate and channel count. arwrite reopens and starts the
 * track whenever either value differs from the last successful open, so the first write also
 * creates it. The other methods pass through to the track and do nothing while none is open;
 * arclose and arstop release it and clear the field.
 */
package com.telvinex.vome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class voAudioRender {
    public vome2player mPlayer;
    public AudioTrack mAudioTrack;
    public int mSampleRate = 0;
    public int mChannelCount = 0;

    public voAudioRender(vome2player player) {
	mPlayer = player;
	mAudioTrack = null;
	mSampleRate = 0;
	mChannelCount = 0;

	Log.i("voAudioRender", "voAudioRender Construct");
    }

    public void arclose() {
	if (mAudioTrack != null) {
	    mAudioTrack.stop();
	    mAudioTrack.release();
	    mAudioTrack = null;
	}
    }

    public void arflush() {
	if (mAudioTrack != null) {
	    mAudioTrack.flush();
	}
    }

    public int aropen(int sampleRate, int channelCount, int format, int outFormat) {

	if (mAudioTrack != null) {
	    arclose();
	}

	// Any count other than 1 is played as stereo, so 6 channels still open a stereo track.
	int cc = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	if (channelCount == 1) {
	    cc = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	}

	int bufferSize = AudioTrack.getMinBufferSize(sampleRate, cc, AudioFormat.ENCODING_PCM_16BIT);

	// On this early return mAudioTrack has already been closed and stays null.
	if (bufferSize == AudioTrack.ERROR_BAD_VALUE || bufferSize == AudioTrack.ERROR) {
	    return -1;
	}

	// these models get twice the minimum buffer, all others at least 5120 bytes
	String os_version = Build.MODEL.toLowerCase();
	if (os_version.compareToIgnoreCase("droid bionic") == 0
		|| os_version.compareToIgnoreCase("droid3") == 0) {
	    // With a minimum of 3000 bytes, these models get 6000; any other model gets 5120.
	    bufferSize = bufferSize * 2;
	} else {
	    if (bufferSize < 5120) {
		bufferSize = 5120;
	    }
	}

	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, cc,
		AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

	Log.i("voAudioRender", "Create AudioTrack SampleRate " + sampleRate + "ChannelCount "
		+ channelCount);
	mSampleRate = sampleRate;
	mChannelCount = channelCount;

	return 0;
    }

    public void arpause() {
	if (mAudioTrack != null) {
	    mAudioTrack.pause();
	}
    }

    public void arsetVolume(float ws, float wx) {
	if (mAudioTrack != null) {
	    mAudioTrack.setStereoVolume(ws, wx);
	}
    }

    public void arstart() {
	Log.v("voAudioRender", "voAudioRender arstart  0000");
	if (mAudioTrack != null) {
	    mAudioTrack.play();
	}
    }

    public void arstop() {
	if (mAudioTrack != null) {
	    mAudioTrack.stop();
	    // arclose calls stop again before release and nulls the field.
	    arclose();
	}
    }

    public long arwrite(byte[] data, int offset, int size, int sampleRate, int channelCount) {
	long rc = 0;
	// mSampleRate starts at 0, so the first call always opens. If aropen fails, the track stays
	// null and the data is dropped; rc is always 0.
	if ((mAudioTrack == null) || (sampleRate != mSampleRate) || (mChannelCount != channelCount)) {

	    aropen(sampleRate, channelCount, 0, 0);
	    arstart();
	}

	if (mAudioTrack != null) {
	    mAudioTrack.write(data, offset, size);
	}

	return rc;
    }
}
