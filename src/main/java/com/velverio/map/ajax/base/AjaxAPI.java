/*
 * Sends a multipart/form-data POST built by hand. upload starts a new thread that runs _post, then
 * hands the reply to the listener through a Handler on the main looper. _post writes one part per
 * plain field in the order the fields were added, then one part per file, then the closing
 * delimiter. It returns the body only for status 200. Any IOException and any other status reach
 * the listener as a null reply.
 */
package com.velverio.map.ajax.base;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Multipart form uploads, sent off the main thread; the reply goes to the listener on the main
 * thread.
 */
public class AjaxAPI {
    private static final String BOUNDARY = "----AjaxFormBoundary7MA4YWxk";

    protected static void upload(final Object tag, final String token, final String url,
                                 final AjaxParameters params, final AjaxFormFile[] files,
                                 final AjaxRequestListener listener) {
        // This Handler is bound to the main looper whichever thread calls upload, so onAjaxResult
        // always runs on the main thread.
        final Handler handlerMain = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply = _post(token, url, params, files);
                handlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAjaxResult(tag, reply);
                    }
                });
            }
        }).start();
    }

    private static String _post(String token, String url, AjaxParameters params, AjaxFormFile[] files) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Every delimiter written below uses this same BOUNDARY, which is what lets the server
            // split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> e : params._values.entrySet()) {
                // A field named id with value 7 becomes the delimiter line, the
                // Content-Disposition line, a blank line, then 7 and CRLF.
                _write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n");
            }
            if (files != null) {
                for (AjaxFormFile f : files) {
                    _write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + f._fieldName
                            + "\"; filename=\"" + f._fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    _copy(f._stream, out);
                    // From here the file streams belong to this call: each one is closed once its
                    // bytes are copied.
                    f._stream.close();
                    _write(out, "\r\n");
                }
            }
            // The two trailing dashes mark the last delimiter.
            _write(out, "--" + BOUNDARY + "--\r\n");
            // Closing the request body finishes it before the status is read.
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            _copy(conn.getInputStream(), body);
            // The reply is decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void _write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void _copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
