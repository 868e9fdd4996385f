// Stand-in for RootEncoder's OpenGlView: the SurfaceView the GL preview draws on.
package com.pedro.library.view;

import android.content.Context;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {
    public OpenGlView(Context context) {
        super(context);
    }
}
