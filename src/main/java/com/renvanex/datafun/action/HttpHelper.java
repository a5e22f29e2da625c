/*
 * Sends one request body to a URL by HTTP POST and reports the outcome through an HttpListener.
 * createHttpRequest starts a new thread for each call, and post does the whole exchange on that
 * thread. The listener is called on that same thread after the connection is closed. A 200 status
 * yields the read body, and any other status yields that status with the server's reason phrase.
 * An IOException at any step, including while reading a 200 body, yields IO_ERROR with the
 * exception text.
 */
package com.renvanex.datafun.action;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a body on a worker thread and answers the listener on that thread.
 */
public class HttpHelper implements HttpCode {
    private static final int TIMEOUT_MS = 15000;

    public HttpHelper(Context context) {
    }

    public void createHttpRequest(final String url, final byte[] body, final HttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(url, body, listener);
            }
        }).start();
    }

    private void post(String url, byte[] body, HttpListener listener) {
        HttpURLConnection connection = null;
        int status;
        byte[] answer = null;
        String message;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // A null body is sent as an empty body instead of failing.
            out.write(body == null ? new byte[0] : body);
            out.close();
            status = connection.getResponseCode();
            message = connection.getResponseMessage();
            if (status == HTTP_OK) {
                answer = readAll(connection.getInputStream());
            }
        } catch (IOException e) {
            status = IO_ERROR;
            message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The listener is called outside the try, so an exception it throws is not reported back
        // to it as IO_ERROR.
        if (status == HTTP_OK) {
            listener.onComplete(answer);
        } else {
            listener.onError(status, message);
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, then closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
