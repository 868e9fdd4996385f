// Stand-in for RootEncoder's MpegTsPacket (SRT/UDP muxer output): carries the packet's bytes.
package com.pedro.srt.mpeg2ts;

public class MpegTsPacket {
    private final byte[] buffer;

    public MpegTsPacket(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
