// Stand-in for RootEncoder's BitmapSource: a still image as the video input.
package com.pedro.encoder.input.sources.video;

import android.graphics.Bitmap;

public class BitmapSource extends VideoSource {
    private final Bitmap bitmap;

    public BitmapSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
