// Stand-in for RootEncoder's AudioSource: an audio input.
package com.pedro.encoder.input.sources.audio;

public abstract class AudioSource {
}
