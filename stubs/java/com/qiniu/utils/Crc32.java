/*
 * Stand-in for the cloud store's Android client (CRC-32 of a chunk).
 */
package com.qiniu.utils;

import java.util.zip.CRC32;

public class Crc32 {
    public static long calc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return crc.getValue();
    }
}
