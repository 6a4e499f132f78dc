/*
 * Builds and sends a multipart/form-data POST. Callers collect text and file fields; send then
 * writes every text part, then every file part, then the closing boundary, and returns the whole
 * response body as bytes. Both maps are LinkedHashMaps, so parts go out in insertion order, and
 * adding a name twice keeps its first position but the last value.
 */
package cn.welvivik.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * multipart/form-data方式POST文本和文件
 */
public class HttpPostUtil {
	/**
	 * The boundary is fixed once per class load, so every request in the process shares it, and no
	 * part content may contain this string.
	 */
	private static final String BOUNDARY = "----HttpPostUtilBoundary" + System.currentTimeMillis();
	private static final String LINE = "\r\n";

	private final URL url;
	private final Map<String, String> textParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public HttpPostUtil(String url) throws IOException {
		this.url = new URL(url);
	}

	public void addTextParameter(String name, String value) {
		textParams.put(name, value);
	}

	/**
	 * 文件为null时不上传
	 */
	public void addFileParameter(String name, File file) {
		if (file != null) {
			fileParams.put(name, file);
		}
	}

	/**
	 * 发送请求，返回响应内容
	 */
	public byte[] send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// Output must be enabled and all settings applied before getOutputStream, because
			// opening the stream starts the request.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> e : textParams.entrySet()) {
				out.write(("--" + BOUNDARY + LINE
						+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE
						+ "Content-Type: text/plain; charset=UTF-8" + LINE + LINE
						+ e.getValue() + LINE).getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : fileParams.entrySet()) {
				File file = e.getValue();
				out.write(("--" + BOUNDARY + LINE
						+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE
						+ "Content-Type: application/octet-stream" + LINE + LINE).getBytes("UTF-8"));
				// File bytes are streamed in 4096-byte chunks; copy closes the file stream but
				// leaves out open for the next part.
				copy(new FileInputStream(file), out);
				out.write(LINE.getBytes("UTF-8"));
			}
			// The trailing -- after the boundary marks the end of the body; without it the server
			// cannot tell that the last part is complete.
			out.write(("--" + BOUNDARY + "--" + LINE).getBytes("UTF-8"));
			out.close();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// getInputStream throws IOException for error status codes, so a failed request
			// reaches the caller as an exception, not as an error body.
			copy(conn.getInputStream(), result);
			return result.toByteArray();
		} finally {
			// Runs on failure too, so the connection is released in every case.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
