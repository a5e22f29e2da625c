package com.renvanex.ymnsdk.feature;

/**
 * Receives every result a plugin sends with sendResult.
 */
public interface YmnCallback {
    void onCallBack(int code, String msg);
}
