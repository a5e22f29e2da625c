/*
 * Runs an HTTP request on a shared cached thread pool and delivers the outcome on the main thread
 * of the Context given to the constructor. createHttpRequest does the exchange, and answer maps it
 * to a code and posts the listener call through the Handler. read decodes a 200 body as UTF-8. The
 * method field set by setMethod is read when the worker runs, not when the request is queued.
 */
package com.renvanex.ymnsdk.action;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request at a time per call: POST with a JSON body, or GET (method 1) with the query
 * in the URL. The request runs on a worker thread, the listener on the main thread.
 */
public class HttpHelper {
    public static final int METHOD_POST = 0;
    public static final int METHOD_GET = 1;
    /**
     * The pool is static and shared by all instances; it creates threads as needed and reuses idle
     * ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler handler;
    private int method = METHOD_POST;

    public HttpHelper(Context context) {
        // The context's main looper is what puts every listener call on the main thread.
        handler = new Handler(context.getMainLooper());
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void createHttpRequest(final String url, final String body, final HttpListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Any value other than METHOD_GET posts; for GET the body is ignored and
                    // HttpURLConnection's default GET method is used.
                    if (method != METHOD_GET) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    final int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        // A non-200 status reaches onError with the status as its code, e.g. 404
                        // gives onError(404, "HTTP 404").
                        answer(listener, status, "HTTP " + status);
                        return;
                    }
                    answer(listener, 0, read(connection.getInputStream()));
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a timeout, gives code 1 with the
                    // exception text.
                    answer(listener, 1, String.valueOf(e));
                }
            }
        });
    }

    /**
     * Code 0 hands text on as the body, any other code as an error.
     */
    private void answer(final HttpListener listener, final int code, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    listener.onComplete(text);
                } else {
                    listener.onError(code, text);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
