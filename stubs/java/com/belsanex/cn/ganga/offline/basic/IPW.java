/*
 * Stand-in for the pay framework's byte writer: a growing buffer of big-endian numbers and UTF-8
 * strings with a length before them.
 */
package com.belsanex.cn.ganga.offline.basic;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IPW {
    private byte[] buf = new byte[256];
    private int length;

    public void write(byte[] b, int off, int len) {
        grow(len);
        System.arraycopy(b, off, buf, length, len);
        length += len;
    }

    public void writeI16(int v) {
        writeNumber(v, 2);
    }

    public void writeI32(int v) {
        writeNumber(v, 4);
    }

    public void writeU32(long v) {
        writeNumber(v, 4);
    }

    public void writeI64(long v) {
        writeNumber(v, 8);
    }

    /** The string's byte count in lengthSize bytes, then its UTF-8 bytes. */
    public void writeUTF8WithLength(String s, int lengthSize) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeNumber(b.length, lengthSize);
        write(b, 0, b.length);
    }

    /** Overwrites the four bytes at offset with v. */
    public void writeI32At(int v, int offset) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (v >>> (8 * (3 - i)));
        }
    }

    public int getLength() {
        return length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, length);
    }

    private void writeNumber(long v, int size) {
        grow(size);
        for (int i = size - 1; i >= 0; i--) {
            buf[length++] = (byte) (v >>> (8 * i));
        }
    }

    private void grow(int more) {
        if (length + more > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + more));
        }
    }
}
