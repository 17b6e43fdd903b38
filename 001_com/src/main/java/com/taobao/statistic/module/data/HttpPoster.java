package com.taobao.statistic.module.data;

import com.taobao.statistic.core.TBSLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the params as a form: with a byte[] value, a multipart/form-data body where each entry is
 * one part named by its key (a byte[] value as a binary file part, any other value as its text);
 * otherwise an application/x-www-form-urlencoded body. Type 2 is a package upload ("resources"),
 * type 3 a config sync ("cf").
 */
public class HttpPoster {

	private static final String BOUNDARY = "android_BOUNDARY";

	/**
	 * @return the response body, or null when the post fails or the status is not 200
	 */
	public static byte[] post(int type, String url, Map<String, Object> params) {
		HttpURLConnection connection = null;
		try {
			boolean multipart = false;
			if (params != null) {
				for (Object value : params.values()) {
					multipart |= value instanceof byte[];
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					Object value = entry.getValue();
					if (!multipart) {
						String field = (body.size() > 0 ? "&" : "") + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
								+ URLEncoder.encode(String.valueOf(value), "UTF-8");
						body.write(field.getBytes("UTF-8"));
						continue;
					}
					StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"");
					if (value instanceof byte[]) {
						head.append("; filename=\"").append(entry.getKey()).append("\"\r\n")
								.append("Content-Type: application/octet-stream");
					}
					head.append("\r\n\r\n");
					body.write(head.toString().getBytes("UTF-8"));
					body.write(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
			if (multipart) {
				body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(type == 2 ? 30000 : 10000);
			connection.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY
					: "application/x-www-form-urlencoded");
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				TBSLog.info(2, "HttpPoster", "Status:" + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				response.write(buffer, 0, len);
			}
			in.close();
			return response.toByteArray();
		} catch (Exception e) {
			TBSLog.info(2, "HttpPoster", "Post(" + type + ") failed:" + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
