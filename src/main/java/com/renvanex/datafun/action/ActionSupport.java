/*
 * Runs one HTTP post and turns its outcome into success or failure callbacks. A subclass supplies
 * the URL; the caller sets the post data and an optional listener, then calls actionStart, which
 * hands this object to HttpHelper as its listener so results come back through onComplete or
 * onError. Each outcome goes first to the listener, if one is set, then to the subclass's own
 * onSuccess or onFailure.
 */
package com.renvanex.datafun.action;

import android.content.Context;

import com.renvanex.datafun.protocol.ResponseParser;
import com.renvanex.datafun.protocol.entity.Response;

public abstract class ActionSupport implements ActionListener, HttpCode, HttpListener {
    private ActionListener listener;
    private HttpHelper helper;
    /**
     * Sent as the request body; it must be set before actionStart, since doRequest reads it at
     * that moment.
     */
    private byte[] postData;

    public ActionSupport(Context context) {
        helper = new HttpHelper(context);
    }

    abstract String getUrl();

    private void doRequest() {
        helper.createHttpRequest(getUrl(), postData, this);
    }

    //构造request，操作基础参数
    public void actionStart() {
        doRequest();
    }

    @Override
    public final void onComplete(byte[] bytes) {
        // A missing body counts as failure with code 1, and parsing is skipped.
        if (bytes == null) {
            if (listener != null) {
                listener.onFailure(1, "bytes is null");
            }
            onFailure(1, "bytes is null");
            return;
        }
        Response response = ResponseParser.parse(bytes);
        final int code = response.getCode();
        // Only code 0 from the parsed response counts as success; any other code is passed on
        // together with the server's message.
        if (code == 0) {
            if (listener != null) {
                listener.onSuccess(response);
            }
            onSuccess(response);
        } else {
            String msg = response.getMessage();
            if (listener != null) {
                listener.onFailure(code, msg);
            }
            onFailure(code, msg);
        }
    }

    @Override
    public final void onError(int code, String message) {
        if (listener != null) {
            listener.onFailure(code, message);
        }
        onFailure(code, message);

    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }
}
