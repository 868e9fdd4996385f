// Stand-in for RootEncoder's NoVideoSource: no video input (audio-only streaming).
package com.pedro.encoder.input.sources.video;

public class NoVideoSource extends VideoSource {
}
