// Stand-in for RootEncoder's CameraOpenException: a camera that could not be opened or switched.
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
