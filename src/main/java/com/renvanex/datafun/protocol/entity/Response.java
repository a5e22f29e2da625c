package com.renvanex.datafun.protocol.entity;

/**
 * The collect server's answer: code 0 means success, message carries text or data.
 */
public class Response {
    private final int code;
    private final String message;

    public Response(int code, String message) {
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
