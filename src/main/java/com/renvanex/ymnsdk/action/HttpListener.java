package com.renvanex.ymnsdk.action;

/**
 * Outcome of one HttpHelper request, on the main thread.
 */
public interface HttpListener {

    /**
     * The body of an HTTP 200 answer.
     */
    void onComplete(String result);

    /**
     * code is the HTTP status, or 1 when the request failed on the way. It is always positive.
     */
    void onError(int code, String msg);
}
