/*
 * Stand-in for the cloud store's Android client (request helpers).
 */
package com.qiniu.utils;

import com.qiniu.rs.CallRet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class Util {
    public static HttpPost newPost(String url) {
        return new HttpPost(url);
    }

    /** Reads the whole reply (which frees the connection): its status, UTF-8 body and, when not 2xx, reason. */
    public static CallRet handleResult(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        String message = statusCode / 100 == 2 ? null : response.getStatusLine().getReasonPhrase();
        return new CallRet(statusCode, body, message);
    }

    /** URL-safe Base64 (with padding) of the UTF-8 bytes. */
    public static String urlsafeBase64(String s) {
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
