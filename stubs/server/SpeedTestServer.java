package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * 替身服务器：代替被测的 HTTP 服务器和云平台的 getCtpHTTPUrl 服务（只用 JDK）。
 * Stand-in for the measured HTTP server and the cloud platform's getCtpHTTPUrl service.
 *   GET/HEAD /<name>             file from the folder, "Range: bytes=a-b" / "bytes=a-" -> 206
 *   POST any path                reads the body, answers 200 with the byte count
 *   GET /getCtpHTTPUrl?file=<n>  {"url":"http://127.0.0.1:<port>/<n>","filesize":"<size>"} or 404 "failed"
 * Run: java stubs/server/SpeedTestServer.java <port> <folder>
 */
public class SpeedTestServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		InetSocketAddress a = server.getAddress();
		System.out.println("Serving " + new File(args[1]).getAbsolutePath()
				+ " at http://" + a.getHostString() + ":" + a.getPort() + "/");
	}

	/** port 0 = any free port; server.getAddress().getPort() tells which. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// 下载用多条并行连接；守护线程，stop() 之后不拖住测试 JVM
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			try {
				handle(ex, folder.getCanonicalFile());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex, File folder) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (method.equals("POST")) {
			long count = 0;
			byte[] buf = new byte[65536];
			InputStream in = ex.getRequestBody();
			for (int n; (n = in.read(buf)) != -1; ) {
				count += n;
			}
			sendText(ex, 200, Long.toString(count));
		} else if (method.equals("GET") && path.equals("/getCtpHTTPUrl")) {
			String name = queryParam(ex.getRequestURI().getRawQuery(), "file");
			File f = name == null ? null : fileIn(folder, name);
			if (f == null) {
				sendText(ex, 404, "{\"url\":\"failed\",\"filesize\":\"failed\"}");
			} else {
				int port = ex.getLocalAddress().getPort();
				sendText(ex, 200, "{\"url\":\"http://127.0.0.1:" + port + "/" + f.getName()
						+ "\",\"filesize\":\"" + f.length() + "\"}");
			}
		} else if (method.equals("GET") || method.equals("HEAD")) {
			File f = fileIn(folder, path.substring(1));
			if (f == null) {
				sendText(ex, 404, "not found");
			} else {
				sendFile(ex, f, method.equals("HEAD"));
			}
		} else {
			sendText(ex, 405, "method not allowed");
		}
	}

	/** 文件必须直接在目录里；不存在或越出目录则返回 null */
	private static File fileIn(File folder, String name) throws IOException {
		File f = new File(folder, name).getCanonicalFile();
		if (name.isEmpty() || !f.isFile() || !folder.equals(f.getParentFile())) {
			return null;
		}
		return f;
	}

	private static void sendFile(HttpExchange ex, File f, boolean head) throws IOException {
		long total = f.length();
		long start = 0, end = total - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] p = range.substring(6).split("-", -1);
			// A suffix range such as bytes=-500, which an HTTP/1.1 server answers with the last
			// 500 bytes, fails to parse here, and so does a multi-range list; the exchange is then
			// closed with no response.
			start = Long.parseLong(p[0].trim());
			if (p.length > 1 && !p[1].trim().isEmpty()) {
				end = Math.min(Long.parseLong(p[1].trim()), total - 1);
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				sendText(ex, 416, "range not satisfiable");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
		}
		long len = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (head) {
			// HEAD: HttpServer wants -1 and leaves Content-Length to us
			ex.getResponseHeaders().set("Content-Length", Long.toString(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(start);
			byte[] buf = new byte[65536];
			while (len > 0) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, len));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				len -= n;
			}
		}
	}

	private static void sendText(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String queryParam(String query, String key) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
