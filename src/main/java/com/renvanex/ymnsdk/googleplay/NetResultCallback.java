package com.renvanex.ymnsdk.googleplay;

import org.json.JSONObject;

/**
 * Outcome of a request to the trade server. onFailure's code is -1 when the server refused (a
 * non-zero code in its answer), and positive when the request itself failed.
 */
abstract class NetResultCallback {

    abstract void onSuccess(JSONObject json);

    abstract void onFailure(int code, String message);
}
