// Stand-in for RootEncoder's AudioCodec: the codec the project selects.
package com.pedro.common;

public enum AudioCodec { AAC }
