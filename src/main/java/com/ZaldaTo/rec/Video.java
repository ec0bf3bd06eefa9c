/*
 * Serializable record of a video file, its metadata and its upload state, passed between the
 * database and the upload queue. Equality and hashing use only the file fields: icon, name, path,
 * creation time, duration and size. The id, status, titles, share URL and progress are left out.
 * Two records for the same file therefore compare equal even when their upload states differ.
 */
package com.ZaldaTo.rec;

import java.io.Serializable;

public class Video implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = -3557567090879823210L;
    private String videoIconUrl;
    private String videoName;
    private String videoUrl;
    private long videoCreateTime;
    private long videoDuration;
    private long videoSize;
    private String videoNewName;
    /**
     * Starts at -1, the UNKNOW code, until a status is read or set.
     */
    private int status = -1;
    private String videoId;
    private String videoShareUrl;
    private String videoTitle;
    private String videoDesc;
    private int uploadProgress;

    public Video() {
    }

    public Video(String videoIconUrl, String videoName, String videoUrl, long videoCreateTime, long videoDuration, long videoSize) {
        super();
        this.videoIconUrl = videoIconUrl;
        this.videoName = videoName;
        this.videoUrl = videoUrl;
        this.videoCreateTime = videoCreateTime;
        this.videoDuration = videoDuration;
        this.videoSize = videoSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Video other = (Video) obj;
        // Fields are checked one by one and the first difference returns false; null strings match
        // only null.
        if (videoCreateTime != other.videoCreateTime)
            return false;
        if (videoDuration != other.videoDuration)
            return false;
        if (videoIconUrl == null) {
            if (other.videoIconUrl != null)
                return false;
        } else if (!videoIconUrl.equals(other.videoIconUrl))
            return false;
        if (videoName == null) {
            if (other.videoName != null)
                return false;
        } else if (!videoName.equals(other.videoName))
            return false;
        if (videoSize != other.videoSize)
            return false;
        if (videoUrl == null) {
            if (other.videoUrl != null)
                return false;
        } else if (!videoUrl.equals(other.videoUrl))
            return false;
        return true;
    }

    /**
     * Returns the raw status int, which callers compare with ShareType.value().
     */
    public int getShareType() {
        return status;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public long getVideoCreateTime() {
        return videoCreateTime;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoIconUrl() {
        return videoIconUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoNewName() {
        return videoNewName;
    }

    public String getVideoShareUrl() {
        return videoShareUrl;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals(), so equal videos hash alike. Each long is folded to
        // an int as (int)(v ^ (v >>> 32)); for example, a size of 4294967297 (2^32 + 1) folds to
        // 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (videoCreateTime ^ (videoCreateTime >>> 32));
        result = prime * result + (int) (videoDuration ^ (videoDuration >>> 32));
        result = prime * result + ((videoIconUrl == null) ? 0 : videoIconUrl.hashCode());
        result = prime * result + ((videoName == null) ? 0 : videoName.hashCode());
        result = prime * result + (int) (videoSize ^ (videoSize >>> 32));
        result = prime * result + ((videoUrl == null) ? 0 : videoUrl.hashCode());
        return result;
    }

    /**
     * Accepts any int; nothing checks that it is a ShareType code.
     */
    public void setShareType(int status) {
        this.status = status;
    }

    public void setUploadProgress(int progress) {
        this.uploadProgress = progress;
    }

    public void setVideoCreateTime(long videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }

    public void setVideoDesc(String description) {
        this.videoDesc = description;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoIconUrl(String videoIconUrl) {
        this.videoIconUrl = videoIconUrl;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setVideoNewName(String videoNewName) {
        this.videoNewName = videoNewName;
    }

    public void setVideoShareUrl(String shareUrl) {
        this.videoShareUrl = shareUrl;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public void setVideoTitle(String title) {
        this.videoTitle = title;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public String toString() {
        // Shows only file fields and the new name; the id and upload state are not printed.
        return "Video [videoIconUrl=" + videoIconUrl + ", videoName=" + videoName + ", videoUrl=" + videoUrl
                + ", videoCreateTime=" + videoCreateTime + ", videoDuration=" + videoDuration + ", videoSize=" + videoSize
                + ", videoNewName=" + videoNewName + "]";
    }


}
