// Stand-in for RootEncoder's AspectRatioMode: how the GL preview fits the view.
package com.pedro.encoder.utils.gl;

public enum AspectRatioMode { Fill }
