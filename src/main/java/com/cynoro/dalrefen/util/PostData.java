package com.cynoro.dalrefen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class PostData {

	/**
	 * When the system property backend.url is set (for example http://127.0.0.1:8080), the
	 * scheme, host and port of the given URL are replaced with it; the path and query are kept.
	 * Unset, or for what is not an http(s) URL (a local file's path), it is returned as written.
	 */
	public static String mapUrl(String url) {
		String backend = System.getProperty("backend.url");
		if (backend == null || !url.startsWith("http")) {
			return url;
		}
		int hostStart = url.indexOf("://");
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		return backend + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	// Form POST of the given fields; returns the reply body.
	public String post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			body.append('=');
			body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		byte[] data = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(mapUrl(url)).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	// Multipart POST of the entity (text parts and files); returns the reply body.
	public String postMultyPartData(String url, MultipartEntity entity) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(mapUrl(url)).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	// True when there is an active network and it is connected.
	public boolean checkNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	private String readReply(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
