/*
 * Posts a form-encoded request with a 10 s connect and read timeout and returns the reply body as
 * UTF-8 text. Any status other than 200 is thrown as an IOException, and the connection is
 * disconnected whether the call succeeds or fails.
 */
package com.calsalio.core.core.https;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Form posts to the HTTP API, over HTTPS or plain HTTP as the URL says.
 */
public class HttpUtils {
    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Posts params form-encoded and returns the reply body; throws when the server can't be
     * reached or answers with an HTTP error.
     */
    public static String doHttpsPost(Context context, String url, List<NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // The separator goes before every pair but the first, so pairs a=1 and b=2 become
            // "a=1&b=2".
            if (form.length() > 0) form.append('&');
            // URLEncoder writes a space as '+' and other reserved characters as %XX escapes.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Any other 2xx code, such as 204, is also thrown.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reading stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
