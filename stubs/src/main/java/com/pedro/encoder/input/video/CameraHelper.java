// Stand-in for RootEncoder's CameraHelper: the camera facing values.
package com.pedro.encoder.input.video;

public class CameraHelper {
    public enum Facing { BACK, FRONT }
}
