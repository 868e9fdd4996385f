// Stand-in for RootEncoder's VideoSource: a video input sized by GenericStream.prepareVideo.
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {
    private int width;
    private int height;

    /** Called by GenericStream with the prepared video size. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
