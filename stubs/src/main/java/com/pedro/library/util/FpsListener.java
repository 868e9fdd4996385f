// Stand-in for RootEncoder's FpsListener: the per-second frame count callback.
package com.pedro.library.util;

public class FpsListener {
    public interface Callback {
        void onFps(int fps);
    }
}
