package com.oblelio.dpsadb.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The phone's stream, as Dpsadb reads it from port 7007: a sequence of packets, each a 4-byte
 * big-endian length (ByteUtils.bytesToInt) followed by that many bytes:
 * <pre>
 *   byte 0     type: 1 video (MediaPacket.Type.VIDEO), 0 audio (skipped by Dpsadb)
 *   byte 1     flag: 0 frame, 1 key frame, 2 config, 4 end (MediaCodec's BUFFER_FLAG_* values)
 *   bytes 2-9  presentation time in microseconds, big-endian long (not read: Dpsadb queues at 0)
 *   bytes 10-  H.264 data in Annex B form (NAL units each after 00 00 00 01)
 * </pre>
 * A config packet's data holds the SPS (NAL type 7) and PPS (NAL type 8) the decoder is configured
 * with. The other way, Dpsadb sends a touch as 16 bytes (action, button state, x, y: big-endian
 * ints, x and y in video pixels) and a key as 4 bytes (the key code).
 */
public class VideoPacket extends MediaPacket {
    public enum Flag {
        FRAME(0), KEY_FRAME(1), CONFIG(2), END(4);

        private final int flag;

        Flag(int flag) {
            this.flag = flag;
        }

        /** The MediaCodec buffer flag the packet is queued with. */
        public int getFlag() {
            return flag;
        }

        static Flag of(int value) {
            for (Flag f : values()) {
                if (f.flag == value) return f;
            }
            return FRAME;
        }
    }

    public static class StreamSettings {
        public ByteBuffer sps, pps;
    }

    public Flag flag;
    public byte[] data;

    public static VideoPacket fromArray(byte[] values) {
        VideoPacket pkt = new VideoPacket();
        pkt.type = MediaPacket.Type.getType(values[0]);
        pkt.flag = Flag.of(values[1]);
        pkt.data = Arrays.copyOfRange(values, 10, values.length);
        return pkt;
    }

    /**
     * Splits a config packet's data at its start codes and keeps the SPS and PPS, each with its
     * start code, as MediaCodec's csd-0 and csd-1 want them; a missing one stays null.
     */
    public static StreamSettings getStreamSettings(byte[] buffer) {
        StreamSettings settings = new StreamSettings();
        int start = nextStartCode(buffer, 0);
        while (start >= 0) {
            int next = nextStartCode(buffer, start + 4);
            int end = next < 0 ? buffer.length : next;
            if (start + 4 < end) {
                ByteBuffer nal = ByteBuffer.wrap(Arrays.copyOfRange(buffer, start, end));
                int nalType = buffer[start + 4] & 0x1F;
                if (nalType == 7) settings.sps = nal;
                else if (nalType == 8) settings.pps = nal;
            }
            start = next;
        }
        return settings;
    }

    private static int nextStartCode(byte[] b, int from) {
        for (int i = from; i + 3 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) return i;
        }
        return -1;
    }
}
