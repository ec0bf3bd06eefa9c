// Stand-in for the Umeng social library (not served by any registry): a failed sign-in.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
