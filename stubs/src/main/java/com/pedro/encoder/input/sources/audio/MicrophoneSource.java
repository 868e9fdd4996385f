// Stand-in for RootEncoder's MicrophoneSource (AudioRecord capture; no microphone here): the source id and mute state.
package com.pedro.encoder.input.sources.audio;

import android.media.MediaRecorder;

public class MicrophoneSource extends AudioSource {
    private final int audioSource;
    private boolean muted;

    public MicrophoneSource() {
        this(MediaRecorder.AudioSource.DEFAULT);
    }

    public MicrophoneSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void mute() {
        muted = true;
    }

    public void unMute() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }
}
