/*
 * Runs each connection subclass against a local HttpServer that is started on a free port before
 * every test. The tests check echoed text, progress events, aborts, exception types, client
 * shutdown, and HTTPS with a key store generated for the test. Handlers run on a cached thread
 * pool that the background requests also use. The /slow route releases a semaphore permit and then
 * blocks on a latch, so a test knows the request has reached the server before it aborts. @After
 * opens the latch, stops the server and shuts down the pool.
 */
package com.ralledor.utils.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.ralledor.utils.exception.ConnectFailException;
import com.ralledor.utils.exception.ReceiveTimeoutException;
import com.ralledor.utils.exception.SendFailException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the library against a local server on 127.0.0.1, which answers with what it received:
 * "METHOD path?decoded query#decoded body".
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * A non-ASCII key and a value containing a space exercise encoding; SENT is the decoded form
	 * the server echoes back.
	 */
	private static final List<Pair<String, String>> PAIRS = Arrays.asList(new Pair<>("a", "1"), new Pair<>("名字", "张 三"));
	private static final String SENT = "a=1&名字=张 三";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Semaphore slowRequests = new Semaphore(0);
	private final CountDownLatch releaseSlow = new CountDownLatch(1);
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back to build url; a backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		releaseSlow.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The HTTPS test calls this too, so both servers expose the same routes.
	 */
	private void serve(HttpServer httpServer) {
		// With a pooled executor, a handler blocked on /slow does not hold up other requests.
		httpServer.setExecutor(executor);
		// The root context matches any path that no longer prefix below claims, so /a, /p and /d
		// all reach echo.
		httpServer.createContext("/", ConnectionTest::echo);
		httpServer.createContext("/missing", exchange -> {
			// A length of -1 sends headers with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		httpServer.createContext("/empty", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		httpServer.createContext("/slow", exchange -> {
			// Tells the test the request has arrived, then waits at most 20 seconds, so a missed
			// abort cannot hang the handler for good.
			slowRequests.release();
			try {
				releaseSlow.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		httpServer.start();
	}

	private static void echo(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// getQuery is already decoded and is null when there is no query, so a POST with only a
		// body echoes as "POST /f?null#a=1&名字=张 三".
		String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery()
				+ "#" + URLDecoder.decode(body, "UTF-8");
		byte[] data = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	private static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Reuses one object for two GETs, the second appending the raw string "?n=2" to the URL, so
	 * state left by the first call must not affect the second.
	 */
	@Test
	public void httpUrlConnectionGetsTwiceInARowOnOneObject() throws Exception {
		CustomHttpUrlConnection conn = new CustomHttpUrlConnection(context, 0);
		assertEquals("GET /a?" + SENT + "#", text(conn.get(url + "/a", PAIRS)));
		assertEquals("GET /b?n=2#", text(conn.get(url + "/b", "?n=2")));
	}

	/**
	 * With sendType 1, this class's post still sends the pairs as a query string and leaves the
	 * body empty.
	 */
	@Test
	public void httpUrlConnectionPostSendsTheParametersInTheUrl() throws Exception {
		assertEquals("POST /p?" + SENT + "#", text(new CustomHttpUrlConnection(context, 1).post(url + "/p", PAIRS)));
	}

	@Test
	public void httpClientGets() throws Exception {
		assertEquals("GET /g?" + SENT + "#", text(new CustomHttpClient(context, 0).get(url + "/g", PAIRS)));
	}

	@Test
	public void httpClientPostsAFormAndAStringBody() throws Exception {
		CustomHttpClient conn = new CustomHttpClient(context, 1);
		// Here the pairs travel as a URL-encoded body, so the query is null; the plain string body
		// echoes the same way.
		assertEquals("POST /f?null#" + SENT, text(conn.post(url + "/f", PAIRS)));
		assertEquals("POST /s?null#" + SENT, text(conn.post(url + "/s", SENT)));
	}

	/**
	 * The download client returns the saved file's path as bytes, and the listener records
	 * connect, send, then current/total for each received chunk.
	 */
	@Test
	public void downloadHttpClientSavesTheBodyAndReportsProgress() throws Exception {
		List<String> events = new ArrayList<>();
		DownloadHttpClient conn = new DownloadHttpClient(context, 1);
		conn.setConnectionListener(new ConnectionListener() {
			@Override
			public void onConnectServer() {
				events.add("connect");
			}

			@Override
			public void onSendingData(Progress progress) {
				events.add("send");
			}

			@Override
			public void onRecvingData(Progress progress) {
				events.add(progress.getCurrent() + "/" + progress.getTotal());
			}
		});
		File file = new File(text(conn.post(url + "/d", PAIRS)));
		byte[] expected = ("POST /d?null#" + SENT).getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		// The file must be in the app cache directory, where writeFile creates it.
		assertEquals(context.getCacheDir(), file.getParentFile());
		assertEquals(Arrays.asList("connect", "send"), events.subList(0, 2));
		// After the last chunk, current equals total, and both are the byte length of the echo.
		assertEquals(expected.length + "/" + expected.length, events.get(events.size() - 1));
	}

	@Test
	public void downloadHttpUrlConnectionSavesTheBody() throws Exception {
		File file = new File(text(new DownloadHttpUrlConnection(context, 0).get(url + "/d", PAIRS)));
		assertEquals("GET /d?" + SENT + "#", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// A 204 reply with no body yields null instead of a file path.
		assertNull(new DownloadHttpUrlConnection(context, 0).get(url + "/empty", ""));
	}

	@Test
	public void abortEndsARequestInProgress() throws Exception {
		for (HttpConnection conn : new HttpConnection[] { new CustomHttpUrlConnection(context, 0), new CustomHttpClient(context, 0) }) {
			// The request runs in the pool, the acquired permit shows it reached /slow, abort must
			// report true, and the blocked call must then fail within five seconds instead of
			// waiting for the server.
			Future<byte[]> request = executor.submit(() -> conn.get(url + "/slow", ""));
			assertTrue(slowRequests.tryAcquire(10, TimeUnit.SECONDS));
			assertTrue(conn.abortConnection());
			assertThrows(ExecutionException.class, () -> request.get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void errorStatusReachesTheCallerAsAnException() {
		// Error statuses surface differently by implementation: the URL connection class throws
		// ConnectFailException for both methods, and the HttpClient class throws
		// SendFailException.
		assertThrows(ConnectFailException.class, () -> new CustomHttpUrlConnection(context, 0).get(url + "/missing", PAIRS));
		assertThrows(ConnectFailException.class, () -> new CustomHttpUrlConnection(context, 1).post(url + "/missing", PAIRS));
		assertThrows(SendFailException.class, () -> new CustomHttpClient(context, 0).get(url + "/missing", PAIRS));
	}

	@Test
	public void unreachableServerAndBadUrlReachTheCallerAsExceptions() throws Exception {
		String closed;
		// Binding a socket and then closing it leaves a local port that most likely has no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + socket.getLocalPort() + "/a";
		}
		// Each implementation reports the refused connection under its own exception type, and a
		// malformed URL gives ConnectFailException.
		assertThrows(ReceiveTimeoutException.class, () -> new CustomHttpUrlConnection(context, 0).get(closed, PAIRS));
		assertThrows(ConnectFailException.class, () -> new CustomHttpClient(context, 0).get(closed, PAIRS));
		assertThrows(ConnectFailException.class, () -> new CustomHttpUrlConnection(context, 0).get("no-url", PAIRS));
	}

	@Test
	public void shutdownHttpClientReleasesItsConnections() throws Exception {
		CustomHttpClient conn = new CustomHttpClient(context, 0);
		assertEquals("GET /a?n=1#", text(conn.get(url + "/a", "?n=1")));
		// After shutdown, the same object can no longer send.
		conn.shutdownHttpClient();
		assertThrows(SendFailException.class, () -> conn.get(url + "/a", "?n=1"));
	}

	@Test
	public void httpsWorksWithTheCallersKeyStoreOnly() throws Exception {
		File store = new File(context.getCacheDir(), "server.p12");
		// Removing any old store first lets keytool create the server alias from scratch.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(store)) {
			keyStore.load(is, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server gets only the key; null trust managers and a null random source fall back to
		// defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		serve(https);
		String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort();
		try {
			// Without a key store, neither client trusts the self-signed certificate.
			assertThrows(ReceiveTimeoutException.class, () -> new CustomHttpUrlConnection(context, 0).get(httpsUrl + "/a", PAIRS));
			assertThrows(SendFailException.class, () -> new CustomHttpClient(context, 0).get(httpsUrl + "/a", PAIRS));
			for (HttpConnection conn : new HttpConnection[] { new CustomHttpUrlConnection(context, 0), new CustomHttpClient(context, 0) }) {
				try (InputStream is = new FileInputStream(store)) {
					// The same store then acts as the client's trust store, and two requests per
					// object check that it still works on reuse.
					conn.setKeyStore(is, "secret");
				}
				assertEquals("GET /a?" + SENT + "#", text(conn.get(httpsUrl + "/a", PAIRS)));
				assertEquals("GET /b?n=2#", text(conn.get(httpsUrl + "/b", "?n=2")));
			}
			CustomHttpClient otherHost = new CustomHttpClient(context, 0);
			try (InputStream is = new FileInputStream(store)) {
				otherHost.setKeyStore(is, "secret");
			}
			// Same certificate, but localhost does not match the IP in it, so the host check makes
			// the request fail.
			assertThrows(SendFailException.class, () -> otherHost.get(httpsUrl.replace("127.0.0.1", "localhost") + "/a", PAIRS));
		} finally {
			// Stopped here because @After stops only the plain server.
			https.stop(0);
		}
	}
}
