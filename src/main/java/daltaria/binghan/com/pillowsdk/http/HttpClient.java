/*
 * Runs each POST on a new thread and hands the reply text to CallBus on the main looper, so bus
 * listeners never run on the worker thread. doPst and postFile only choose the Content-Type and
 * the bytes around the body. send writes head, then the file's bytes if a file is given, then
 * tail, and reads the response body only for HTTP 200. A non-200 status is treated like an
 * IOException, and the bus gets a null BaseResponse, leaving any parsing to the listener.
 */
package daltaria.binghan.com.pillowsdk.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import daltaria.binghan.com.pillowsdk.callbus.CallBus;
import daltaria.binghan.com.pillowsdk.utils.FileUtil;

/**
 * Sends each request on its own thread and posts the reply text on the main thread to the bus as
 * id + ":" + url, the query's values left out, with null for a failed request.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final String BOUNDARY = "----PillowSdkBoundary";
    /**
     * Created when the class loads and bound to the main looper, so under Robolectric nothing
     * reaches the bus until a test idles that looper.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void doPst(String id, String url, String json) {
        // The JSON is the whole body: head carries its UTF-8 bytes, no file is read, and tail is
        // empty.
        send(id, url, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null, new byte[0]);
    }

    /**
     * Uploads the file as the "file" part of a multipart form.
     */
    public static void postFile(String id, String url, File file) {
        // Multipart layout: head ends with the part headers and a blank line, the raw file
        // follows, and tail closes the form with the boundary plus --. There is exactly one part,
        // named file, which carries the file's own name.
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--" + BOUNDARY + "--\r\n";
        send(id, url, "multipart/form-data; boundary=" + BOUNDARY,
                head.getBytes(StandardCharsets.UTF_8), file, tail.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final String id, final String url, final String contentType,
                             final byte[] head, final File file, final byte[] tail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(head);
                        if (file != null) {
                            try (InputStream in = new FileInputStream(file)) {
                                FileUtil.copy(in, out);
                            }
                        }
                        out.write(tail);
                    }
                    // Only a 200 has its body read. Any other status leaves text null without
                    // throwing, so the listener sees the same null as for a network error.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            FileUtil.copy(in, body);
                        }
                        text = body.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "request failed: " + url, e);
                }
                // text is reassigned above, so it is copied into a final local that the inner
                // Runnable can capture.
                final String reply = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // replaceAll blanks every value after an = sign, so path?token=abc&day=1
                        // becomes path?token=&day=. One listener name therefore serves every set
                        // of query values.
                        CallBus.getInstance().post(id + ":" + url.replaceAll("=[^&]*", "="), null, reply);
                    }
                });
            }
        }).start();
    }
}
