/*
 * Sends one form-encoded POST over an HttpURLConnection and reads the whole answer as UTF-8 text.
 * Each instance holds one connection, and the calls go openConnection, request, response, then
 * closeConnection.
 */
package cm.sgfs.game.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以表单方式POST请求服务器
 */
public class HttpClient {
	private static final int TIME_OUT = 15000;
	private HttpURLConnection conn;

	/**
	 * A bad URL or a failure to open is only printed and leaves conn as it was, so on a new
	 * instance request reports it as "no connection".
	 */
	public void openConnection(String url) {
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void request(String data) throws IOException {
		if (conn == null) {
			throw new IOException("no connection");
		}
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(data.getBytes("UTF-8"));
		out.close();
		// 发送请求
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("http " + conn.getResponseCode());
		}
	}

	public String response() throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// Copies 1024 bytes at a time until end of stream, so the whole body is held in memory
		// before it is decoded.
		while ((len = in.read(buf)) != -1) {
			bytes.write(buf, 0, len);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	public void closeConnection() {
		if (conn != null) {
			conn.disconnect();
		}
	}
}
