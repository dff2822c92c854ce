/*
 * Wraps GPMethods' hex conversion so tyblelib callers always get upper-case hex digits.
 */
package com.cylalix.tyblelib.utils;

import com.cylalix.device.utils.GPMethods;

public class HexBytesUtils {

    public static String bytesToHexString(byte[] bytes) {
        return GPMethods.bytesToHexString(bytes).toUpperCase();
    }
}
