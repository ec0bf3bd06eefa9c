/*
 * Stand-in for the cloud store's Android client (a file read at a settable offset): readNext
 * reads the next bytes into an Input, which hands them out in parts.
 */
package com.qiniu.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class InputStreamAt {
    private final RandomAccessFile file;
    private final long length;
    private long offset;

    private InputStreamAt(RandomAccessFile file, long length) {
        this.file = file;
        this.length = length;
    }

    public static InputStreamAt fromFile(File f) throws FileNotFoundException {
        return new InputStreamAt(new RandomAccessFile(f, "r"), f.length());
    }

    public long length() {
        return length;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /** Up to size bytes from the offset (fewer at the end of the file); the offset moves past them. */
    public Input readNext(int size) throws IOException {
        byte[] data = new byte[(int) Math.max(0, Math.min(size, length - offset))];
        file.seek(offset);
        file.readFully(data);
        offset += data.length;
        return new Input(data);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    public static class Input {
        private final byte[] data;
        private int pos;

        Input(byte[] data) {
            this.data = data;
        }

        /** The next size bytes (fewer at the end). */
        public byte[] readNext(int size) {
            int n = Math.max(0, Math.min(size, data.length - pos));
            byte[] part = Arrays.copyOfRange(data, pos, pos + n);
            pos += n;
            return part;
        }
    }
}
