/*
 * Stand-in for the cloud store's Android client (upload authorization): holds the upload token
 * that every mkblk, bput and mkfile request carries as "Authorization: UpToken <token>".
 */
package com.qiniu.auth;

public class Authorizer {
    private String uploadToken;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
