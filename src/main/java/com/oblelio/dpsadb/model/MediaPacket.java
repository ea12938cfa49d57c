package com.oblelio.dpsadb.model;

/**
 * A packet of the phone's stream; its first byte is the type's code.
 */
public class MediaPacket {
    public enum Type {
        VIDEO((byte) 1), AUDIO((byte) 0);

        private final byte code;

        Type(byte code) {
            this.code = code;
        }

        public static Type getType(byte code) {
            return code == VIDEO.code ? VIDEO : AUDIO;
        }
    }

    public Type type;
}
