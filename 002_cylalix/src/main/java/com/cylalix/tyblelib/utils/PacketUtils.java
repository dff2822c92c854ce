/*
 * Builds and parses the 10-byte frame header described below. packData prepends a header to a
 * payload, and getDataLength reads the payload length back from a received header.
 */
package com.cylalix.tyblelib.utils;

/**
 * The 10-byte frame header, the same in both directions:
 * [0] 0x02 for a data frame, [1..4] payload length (big-endian), [5..9] 0.
 * The terminal also sends wait frames ([0] and [7] 0x80) and stop frames ([0] 0x81), header only.
 */
public class PacketUtils {

    public static final int HEADER_LENGTH = 10;

    /**
     * Only the first len bytes of data are copied, so data must hold at least that many or
     * arraycopy throws. For example, len 300 puts 00 00 01 2C into bytes [1..4].
     */
    public static byte[] packData(byte[] data, int len) {
        byte[] frame = new byte[HEADER_LENGTH + len];
        frame[0] = 0x02;
        frame[1] = (byte) (len >> 24);
        frame[2] = (byte) (len >> 16);
        frame[3] = (byte) (len >> 8);
        frame[4] = (byte) len;
        System.arraycopy(data, 0, frame, HEADER_LENGTH, len);
        return frame;
    }

    // payload length, without the header
    public static int getDataLength(byte[] header) {
        // Masking each byte with 0xff stops negative bytes from sign-extending. The header must be
        // at least 5 bytes long.
        return ((header[1] & 0xff) << 24) | ((header[2] & 0xff) << 16)
                | ((header[3] & 0xff) << 8) | (header[4] & 0xff);
    }
}
