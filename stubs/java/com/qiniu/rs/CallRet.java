/*
 * Stand-in for the cloud store's Android client (result of a request): the HTTP status, the reply
 * body and a message (the status line's reason, or a local error).
 */
package com.qiniu.rs;

public class CallRet {
    protected final int statusCode;
    protected final String response;
    protected final String message;

    public CallRet(int statusCode, String response, String message) {
        this.statusCode = statusCode;
        this.response = response;
        this.message = message;
    }

    public CallRet(int statusCode, Exception e) {
        this(statusCode, "", String.valueOf(e));
    }

    public CallRet(CallRet ret) {
        this(ret.statusCode, ret.response, ret.message);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    /** A 2xx status. */
    public boolean isOk() {
        return statusCode / 100 == 2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [statusCode=" + statusCode + ", response=" + response
                + ", message=" + message + "]";
    }
}
