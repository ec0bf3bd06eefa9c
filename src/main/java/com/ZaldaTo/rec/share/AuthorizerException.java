/*
 * Checked exception that carries an int error code alongside the usual message and cause, and
 * getCode returns that code.
 */
package com.ZaldaTo.rec.share;

public class AuthorizerException extends Exception {
    private static final long serialVersionUID = 194328122992916326L;
    private int errorCode;
    public AuthorizerException(int code){
        this.errorCode = code;
    }   
    
    public AuthorizerException(int code,String message){
        super(message);
        this.errorCode = code;
    }
    
    public AuthorizerException(int code,String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code;
    }
    
    public AuthorizerException(int code,Throwable cause) {
        // Uses the cause's message as this exception's message; String.valueOf turns a null
        // message into the text null.
        this(code,String.valueOf(cause.getMessage()),cause);
        this.errorCode = code;
    }
    
    public int getCode(){
        return errorCode;
    }
}
