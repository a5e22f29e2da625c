package com.renvanex.datafun.protocol;

import com.renvanex.datafun.action.HttpCode;
import com.renvanex.datafun.protocol.entity.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the collect server's answer {"code":0,"message":"..."}.
 */
public class ResponseParser {

    /**
     * Text that is no JSON object with a code gives HttpCode.PARSE_ERROR with the text as message.
     */
    public static Response parse(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            return new Response(json.getInt("code"), json.optString("message"));
        } catch (JSONException e) {
            return new Response(HttpCode.PARSE_ERROR, text);
        }
    }
}
