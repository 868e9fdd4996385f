// Stand-in for RootEncoder's Camera2Source (camera2 capture; no camera device here): keeps the facing it would open.
package com.pedro.encoder.input.sources.video;

import android.content.Context;

import com.pedro.encoder.input.video.CameraHelper.Facing;

public class Camera2Source extends VideoSource {
    private Facing facing = Facing.BACK;

    public Camera2Source(Context context) {
    }

    public Facing getCameraFacing() {
        return facing;
    }

    public void switchCamera() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
    }
}
