/*
 * Stand-in for the cloud store's Android client (resumable upload): only its Block record is used.
 */
package com.qiniu.resumableio;

public class SliceUploadTask {

    /** One finished block: its index in the file, the last ctx the server gave, its size, the host that holds it. */
    public static class Block {
        private final int idx;
        private final String ctx;
        private final long length;
        private final String host;

        public Block(int idx, String ctx, long length, String host) {
            this.idx = idx;
            this.ctx = ctx;
            this.length = length;
            this.host = host;
        }

        public int getIdx() {
            return idx;
        }

        public String getCtx() {
            return ctx;
        }

        public long getLength() {
            return length;
        }

        public String getHost() {
            return host;
        }
    }
}
