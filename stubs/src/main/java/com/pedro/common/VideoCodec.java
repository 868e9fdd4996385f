// Stand-in for RootEncoder's VideoCodec: the codec the project selects.
package com.pedro.common;

public enum VideoCodec { H264 }
