package com.renvanex.datafun.action;

/**
 * Outcome of one HTTP request, told on the request's worker thread.
 */
public interface HttpListener {
    /**
     * HTTP 200 with the response body.
     */
    void onComplete(byte[] bytes);

    /**
     * Another HTTP status, or an HttpCode constant when no status was received.
     */
    void onError(int code, String message);
}
