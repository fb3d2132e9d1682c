package com.onwing.color.platform.message;

/**
 * Stand-in for the messaging platform's response info: a code and a message.
 */
public class SHRespinfo {

    private final int code;
    private final String message;

    public SHRespinfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
