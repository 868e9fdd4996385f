// Stand-in for RootEncoder's Camera1Source (legacy camera capture; no camera device here): keeps the facing it would open.
package com.pedro.encoder.input.sources.video;

import android.content.Context;

import com.pedro.encoder.input.video.CameraHelper.Facing;

public class Camera1Source extends VideoSource {
    private Facing facing = Facing.BACK;

    public Camera1Source(Context context) {
    }

    public Facing getCameraFacing() {
        return facing;
    }

    public void switchCamera() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
    }
}
