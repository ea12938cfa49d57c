package com.oblelio.dpsadb.model;

public class ByteUtils {
    /**
     * Big-endian, like the events Dpsadb writes back: {0, 0, 1, 2} gives 258.
     */
    public static int bytesToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
