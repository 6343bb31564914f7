package com.ibm.cic.common.downloads;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * An HTTP server on localhost for the download tests: it serves byte arrays by path, answers HEAD,
 * byte-range requests ("bytes=N-" and "bytes=N-M") with 206, and unknown paths with 404. A path can
 * be set to drop the connection after some bytes of its first full GET, or to send slowly. It serves
 * https when made with an SSL context, and can ask for Basic authentication.
 */
public class LocalHttpServer {

	private final HttpServer server;
	private final HttpContext context;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Entries are removed on first use, so only one full GET of the path is cut short.
	 */
	private final Map<String, Integer> dropAfter = new HashMap<String, Integer>();
	private final Map<String, Long> slowMs = new HashMap<String, Long>();
	/** Each GET as "path range", range "-" if none. */
	public final List<String> gets = Collections.synchronizedList(new ArrayList<String>());

	public LocalHttpServer() throws IOException {
		this(null);
	}

	/** An https server with the key of the SSL context, or an http server if it is null. */
	public LocalHttpServer(SSLContext ssl) throws IOException {
		// Port 0 lets the system choose a free port; url reads the real one back from the server.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0); //$NON-NLS-1$
		if (ssl == null) {
			server = HttpServer.create(address, 0);
		} else {
			server = HttpsServer.create(address, 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		// The context is kept so requireBasic can attach an authenticator after the server has
		// started.
		context = server.createContext("/", this::handle); //$NON-NLS-1$
		server.start();
	}

	public String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Every request must bring the user's Basic credentials for the realm. */
	public void requireBasic(String realm, final String user, final String password) {
		context.setAuthenticator(new BasicAuthenticator(realm) {
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
	}

	public synchronized void put(String path, byte[] content) {
		files.put(path, content);
	}

	/** The first full GET of the path sends only n bytes, then closes the connection. */
	public synchronized void dropAfter(String path, int n) {
		dropAfter.put(path, Integer.valueOf(n));
	}

	/** GETs of the path send 1 KB pieces with a pause between them. */
	public synchronized void slow(String path, long pauseMs) {
		slowMs.put(path, Long.valueOf(pauseMs));
	}

	public int countGets(String path) {
		int n = 0;
		// Iterating a synchronized list still needs its lock held by hand.
		synchronized (gets) {
			for (String g : gets)
				if (g.startsWith(path + ' '))
					n++;
		}
		return n;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] content;
		Integer drop;
		Long pause;
		synchronized (this) {
			content = files.get(path);
			drop = dropAfter.get(path);
			pause = slowMs.get(path);
		}
		boolean head = "HEAD".equals(ex.getRequestMethod()); //$NON-NLS-1$
		String range = ex.getRequestHeaders().getFirst("Range"); //$NON-NLS-1$
		// HEAD requests are answered but not recorded, so countGets counts only GETs.
		if (!head)
			gets.add(path + ' ' + (range == null ? "-" : range)); //$NON-NLS-1$
		if (content == null) {
			// A length of -1 sends no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().add("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT"); //$NON-NLS-1$ //$NON-NLS-2$
		int start = 0;
		int end = content.length;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) { //$NON-NLS-1$
			// The -1 limit keeps the trailing empty part: "bytes=100-" gives ["100", ""] and end
			// stays at the content length, while "bytes=100-199" gives end 200.
			String[] se = range.substring(6).split("-", -1); //$NON-NLS-1$
			start = Integer.parseInt(se[0]);
			if (se[1].length() > 0)
				end = Integer.parseInt(se[1]) + 1;
			// A start at or past the end is answered with 416 and the total length, without a
			// body.
			if (start >= content.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + content.length); //$NON-NLS-1$ //$NON-NLS-2$
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			code = 206;
			// For 1000 bytes and "bytes=100-" this sends "bytes 100-999/1000".
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + '-' + (end - 1) + '/' + content.length); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (head) {
			// The length a GET would have, announced without sending a body.
			ex.getResponseHeaders().add("Content-Length", Integer.toString(end - start)); //$NON-NLS-1$
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		// The full length end - start is announced even when drop will cut the body short.
		ex.sendResponseHeaders(code, end - start);
		OutputStream out = ex.getResponseBody();
		int limit = end;
		// Applies only to a full GET without Range, so a resuming range request gets everything;
		// for example dropAfter 100 on 1000 bytes sends 100 of the announced 1000.
		if (drop != null && range == null) {
			synchronized (this) {
				dropAfter.remove(path);
			}
			limit = start + drop.intValue();
		}
		try {
			for (int pos = start; pos < limit;) {
				// Pieces of at most 1 KB, flushed one by one so the client receives them as they
				// go, with the optional pause after each.
				int n = Math.min(1024, limit - pos);
				out.write(content, pos, n);
				out.flush();
				pos += n;
				if (pause != null)
					Thread.sleep(pause.longValue());
			}
		} catch (InterruptedException e) {
			// stop sending
		} catch (IOException e) {
			// the client went away
		}
		// closing before all announced bytes are sent drops the connection: the client sees the
		// content end early
		try {
			ex.close();
		} catch (RuntimeException e) {
			// already closed
		}
	}
}
