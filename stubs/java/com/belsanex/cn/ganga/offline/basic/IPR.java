/*
 * Stand-in for the pay framework's byte reader: reads what IPW writes, in order; reading past the
 * end throws (java.nio.BufferUnderflowException).
 */
package com.belsanex.cn.ganga.offline.basic;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class IPR {
    private final ByteBuffer in;

    public IPR(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    public int readU16() {
        return in.getShort() & 0xFFFF;
    }

    public int readI32() {
        return in.getInt();
    }

    public long readU32() {
        return in.getInt() & 0xFFFFFFFFL;
    }

    /** A byte count in lengthSize bytes, then that many UTF-8 bytes. */
    public String readUTF8AsStringWithLength(int lengthSize) {
        int n = 0;
        for (int i = 0; i < lengthSize; i++) {
            n = (n << 8) | (in.get() & 0xFF);
        }
        byte[] b = new byte[n];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
