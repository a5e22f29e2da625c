package com.renvanex.datafun.action;

import com.renvanex.datafun.protocol.entity.Response;

/**
 * Outcome of one post: success when the server answers code 0, failure otherwise.
 */
public interface ActionListener {
    void onFailure(int code, String message);

    void onSuccess(Response response);
}
