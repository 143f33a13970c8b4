/*
 * The two public methods differ only in verb and body: POST always sends a JSON body and GET sends
 * none. Both go through request, which encodes the URL, adds the bearer token and reads the reply
 * as UTF-8 text.
 */
package com.velverio.jcsr.https;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Blocking requests to the tour backend; call them off the main thread. Each returns the reply
 * body, or null when the request fails.
 */
public class HttpUtils {

	public static String getByHttpClient(Context context, String url, JSONObject params, String token) {
		return request("GET", url, null, token);
	}

	public static String postByHttpClient(Context context, String url, JSONObject params, String token) {
		// A null params still sends an empty object "{}", so a POST always carries a JSON body.
		return request("POST", url, params == null ? new JSONObject() : params, token);
	}

	private static String request(String method, String url, JSONObject body, String token) {
		HttpURLConnection conn = null;
		try {
			// Characters a URL may not hold, such as Chinese search words, are percent-encoded.
			StringBuilder ascii = new StringBuilder();
			// Steps by code point, so a character outside the BMP is encoded whole rather than as
			// two halves.
			for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
				String c = new String(Character.toChars(url.codePointAt(i)));
				// Printable ASCII, including / ? & =, is kept so the URL keeps its structure.
				// Spaces, control characters and other characters become UTF-8 percent escapes, a
				// Chinese character giving three %XX groups.
				ascii.append(c.charAt(0) > ' ' && c.charAt(0) < 128 ? c : URLEncoder.encode(c, "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(ascii.toString()).openConnection();
			conn.setRequestMethod(method);
			// Connecting and reading each give up after 10 seconds, which surfaces as an exception
			// and a null result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (token != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, even another 2xx, is reported as null, like a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, the early null return included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
