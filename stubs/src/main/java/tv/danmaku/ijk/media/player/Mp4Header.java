// Part of the ijkplayer stand-in: the duration (mvhd) and video track size (tkhd of the "vide" track) of an MP4 source.
package tv.danmaku.ijk.media.player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Only MP4 boxes are read here, while ijkplayer itself gets duration and size through FFmpeg for
 * any container it can demux, so other formats give zeros in this stub.
 */
final class Mp4Header {
    private static final int MOOV = 0x6d6f6f76, MVHD = 0x6d766864, TRAK = 0x7472616b, TKHD = 0x746b6864;
    private static final int MDIA = 0x6d646961, HDLR = 0x68646c72, VIDE = 0x76696465;
    private static final int MAX_MOOV = 64 << 20;

    long durationMs;
    int width;
    int height;

    /** Walks the top-level boxes up to moov; a source that is no MP4 gives zeros. */
    static Mp4Header read(InputStream in) throws IOException {
        Mp4Header header = new Mp4Header();
        DataInputStream data = new DataInputStream(in);
        byte[] box = new byte[8];
        while (true) {
            try {
                data.readFully(box);
            } catch (EOFException e) {
                return header;
            }
            ByteBuffer b = ByteBuffer.wrap(box);
            long size = b.getInt(0) & 0xffffffffL;
            int type = b.getInt(4);
            for (int i = 4; i < 8; i++) if (box[i] < 0x20 || box[i] > 0x7e) return header;
            long body = size == 1 ? data.readLong() - 16 : size - 8;
            if (size == 0 || body < 0) return header;
            if (type == MOOV) {
                if (body > MAX_MOOV) return header;
                byte[] moov = new byte[(int) body];
                data.readFully(moov);
                header.parseMoov(ByteBuffer.wrap(moov));
                return header;
            }
            for (long left = body; left > 0; ) {
                long skipped = data.skip(left);
                if (skipped <= 0) {
                    if (data.read() < 0) return header;
                    skipped = 1;
                }
                left -= skipped;
            }
        }
    }

    private void parseMoov(ByteBuffer moov) {
        List<ByteBuffer> mvhd = children(moov, MVHD);
        if (!mvhd.isEmpty()) {
            ByteBuffer m = mvhd.get(0);
            boolean v1 = m.get(0) == 1;
            long timescale = m.getInt(v1 ? 20 : 12) & 0xffffffffL;
            long duration = v1 ? m.getLong(24) : m.getInt(16) & 0xffffffffL;
            if (timescale > 0) durationMs = duration * 1000 / timescale;
        }
        for (ByteBuffer trak : children(moov, TRAK)) {
            List<ByteBuffer> tkhd = children(trak, TKHD);
            for (ByteBuffer mdia : children(trak, MDIA)) {
                for (ByteBuffer hdlr : children(mdia, HDLR)) {
                    if (tkhd.isEmpty() || hdlr.limit() < 12 || hdlr.getInt(8) != VIDE) continue;
                    ByteBuffer t = tkhd.get(0);
                    // Width and height come from the 16.16 fixed-point display size in tkhd,
                    // whereas ijkplayer reports the decoded frame size, which can differ when the
                    // track header sets a display size other than the coded one.
                    width = t.getInt(t.limit() - 8) >>> 16;
                    height = t.getInt(t.limit() - 4) >>> 16;
                    return;
                }
            }
        }
    }

    /** The bodies of the child boxes of the given type. */
    private static List<ByteBuffer> children(ByteBuffer parent, int type) {
        List<ByteBuffer> found = new ArrayList<>();
        for (int pos = 0; pos + 8 <= parent.limit(); ) {
            long size = parent.getInt(pos) & 0xffffffffL;
            if (size < 8 || pos + size > parent.limit()) break;
            if (parent.getInt(pos + 4) == type) found.add(parent.slice(pos + 8, (int) size - 8));
            pos += (int) size;
        }
        return found;
    }
}
