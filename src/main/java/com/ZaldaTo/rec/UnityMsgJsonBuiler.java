/*
 * Builds JSON messages with Gson. build() returns an empty message, the chained setters fill its
 * fields, and create() serializes them. The inner class is not static and its constructor is
 * private, so a message is obtained only through a builder's build(). Fields never set still
 * appear with their defaults, errCode and seconds as 0 and progress as 0.0. Gson leaves null
 * strings such as an unset shareUrl out of the output.
 */
package com.ZaldaTo.rec;

import com.google.gson.Gson;

public class UnityMsgJsonBuiler {

    public UnityMsgJson build() {
        return new UnityMsgJson();
    }

    public class UnityMsgJson {
        private int errCode;
        private String errMsg;
        private float progress;
        private int seconds;
        private String shareUrl;
        private String videoId;

        private UnityMsgJson() {
        }

        public String create() {
            return new Gson().toJson(this);
        }

        public UnityMsgJson setErrCode(int errCode) {
            this.errCode = errCode;
            return this;
        }

        public UnityMsgJson setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        public UnityMsgJson setProgress(float progress) {
            this.progress = progress;
            return this;
        }

        public UnityMsgJson setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public UnityMsgJson setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public UnityMsgJson setVideoId(String videoId) {
            this.videoId = videoId;
            return this;
        }

    }

}
