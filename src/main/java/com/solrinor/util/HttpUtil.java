/*
 * Fetches a URL with a plain GET, using the configured network timeout for both connecting and
 * reading, and returns the body as trimmed UTF-8 text.
 */
package com.solrinor.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP请求工具类
 */
public class HttpUtil {

	/**
	 * GET请求, 返回去掉首尾空白的内容; 失败或非2xx时返回"", 不返回null, 不抛异常
	 */
	public static String request(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(AppConfig.networkTimeoutMs);
			conn.setReadTimeout(AppConfig.networkTimeoutMs);
			// getResponseCode sends the request; any status outside 200 to 299, such as 404,
			// returns "" without reading a body.
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8").trim();
		} catch (Exception e) {
			return "";
		} finally {
			// Disconnecting in finally releases the connection on every path, the early non-2xx
			// return included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
