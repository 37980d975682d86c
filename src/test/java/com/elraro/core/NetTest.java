/*
 * Robolectric tests for the HTTP helpers, run against BackEnd on localhost, which is started
 * before and stopped after every test. Runnable download helpers run on the test thread and report
 * to one main-looper Handler. run() clears the collected messages, runs the helper, idles the
 * looper and returns each message's obj. The tests cover string and file download, percentage
 * progress, image caching and scaling, and failures from missing paths and cut bodies. They also
 * cover an HTTPS client that keeps a certificate file per host and port, authenticates with Basic
 * credentials, and fails on a certificate issued for another name.
 */
package com.elraro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elraro.core.utils.net.DownloadHandler;
import com.elraro.core.utils.net.DownloadNoStoreHandler;
import com.elraro.core.utils.net.DownloadStoreHandler;
import com.elraro.core.utils.net.HttpClientUtils;
import com.elraro.core.utils.net.HttpsClientUtils;
import com.elraro.core.utils.net.ImageDownloadHandler;
import com.elraro.core.utils.net.ImageDownloadReturnPathHandler;
import com.elraro.ppqp.BackEnd;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/** The library's HTTP helpers, called as a caller would, against the back end on localhost. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/** 1,050 bytes of UTF-8 whose 342nd character straddles byte 1024. */
	public static final String LONG_TEXT = "库".repeat(350);
	/**
	 * The handler fills this list, and run() clears it first, so it holds only the current
	 * helper's messages.
	 */
	private final List<Message> messages = new ArrayList<>();
	/**
	 * Because it is bound to the main looper, messages are handled only when run() idles that
	 * looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is stored because the looper recycles a Message once handleMessage returns.
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Before
	public void setUp() throws Exception {
		BackEnd.start();
		// Deletes cached images so each test starts without them; when the directory is missing,
		// listFiles gives null and the loop is skipped.
		File[] cached = new File(android.os.Environment.getDataDirectory(), "data/com.elraro.ppqp/img_cache").listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
	}

	@After
	public void tearDown() {
		BackEnd.stop();
		// Closes the HTTPS client through a new instance. The credentials test shows that separate
		// instances share what the client holds.
		new HttpsClientUtils().closeHttpClient();
	}

	/** Runs the helper as its caller's thread would, and gives what it sent to the handler. */
	private List<Object> run(Runnable helper) {
		messages.clear();
		helper.run();
		// Idling runs every message the helper posted before the objects are collected.
		shadowOf(Looper.getMainLooper()).idle();
		List<Object> objects = new ArrayList<>();
		for (Message msg : messages) {
			objects.add(msg.obj);
		}
		return objects;
	}

	@Test
	public void httpClientUtilsGetsAStringAndSendsAFile() throws Exception {
		String version = new String(Files.readAllBytes(Paths.get("stubs/server/version.txt")), "UTF-8");
		// getNetString gives the whole decoded body, or null for a missing path; the LONG_TEXT
		// case checks a character crossing a read buffer edge.
		assertEquals(version.trim(), HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/version.txt"));
		assertNull(HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/missing"));
		BackEnd.serve("/long.txt", LONG_TEXT.getBytes("UTF-8"));
		assertEquals(LONG_TEXT, HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/long.txt"));
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "上传的内容".getBytes("UTF-8"));
		// The default /upload response makes sendFileData return false, yet the server still
		// received exactly the file's bytes. Once /upload is served with an empty body, it returns
		// true.
		assertFalse(HttpClientUtils.getInstance().sendFileData(file, BackEnd.BASE + "/upload"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), BackEnd.lastRequestBody);
		BackEnd.serve("/upload", new byte[0]);
		assertTrue(HttpClientUtils.getInstance().sendFileData(file, BackEnd.BASE + "/upload"));
	}

	@Test
	public void checkNetStateFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(HttpClientUtils.getInstance().checkNetState(context));
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the check reports false.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(HttpClientUtils.getInstance().checkNetState(context));
	}

	@Test
	public void storeAndNoStoreHandlersSendTheBodyOrError() throws Exception {
		String body = new String(Files.readAllBytes(Paths.get("stubs/server/version.txt")), "UTF-8");
		// The what value given to the constructor (7) comes back on the message, and a missing
		// path is reported as the string error.
		assertEquals(List.of(body), run(new DownloadStoreHandler(BackEnd.BASE + "/version.txt", handler, 7)));
		assertEquals(7, messages.get(0).what);
		assertEquals(List.of("error"), run(new DownloadStoreHandler(BackEnd.BASE + "/missing", handler, 7)));
		BackEnd.serve("/long.txt", LONG_TEXT.getBytes("UTF-8"));
		assertEquals(List.of(LONG_TEXT), run(new DownloadStoreHandler(BackEnd.BASE + "/long.txt", handler, 7)));
		assertEquals(List.of(body), run(new DownloadNoStoreHandler(BackEnd.BASE + "/version.txt", handler, 3)));
		assertEquals(List.of("error"), run(new DownloadNoStoreHandler(BackEnd.BASE + "/missing", handler, 3)));
		// LONG_TEXT repeated 1000 times is 1,050,000 bytes, far beyond one read buffer, so the
		// no-store helper has to join many reads.
		String longer = LONG_TEXT.repeat(1000);
		BackEnd.serve("/long.txt", longer.getBytes("UTF-8"));
		assertTrue(List.of(longer).equals(run(new DownloadNoStoreHandler(BackEnd.BASE + "/long.txt", handler, 3))));
	}

	@Test
	public void downloadHandlerSavesTheFileWithPercentagesThenMinusOne() throws Exception {
		List<Object> sent = run(new DownloadHandler(BackEnd.BASE + "/data.json", handler, "data.json"));
		byte[] expected = Files.readAllBytes(Paths.get("stubs/server/data.json"));
		// One percentage is sent per 64-byte chunk, plus a final -1. For example, a 200-byte file
		// gives (200 + 63) / 64 = 4 percentages and 5 messages, and the last percentage is 100.
		assertEquals((expected.length + 63) / 64 + 1, sent.size());
		assertEquals(100, sent.get(sent.size() - 2));
		assertEquals(-1, sent.get(sent.size() - 1));
		// Percentages never drop from one message to the next.
		for (int i = 1; i < sent.size() - 1; i++) {
			assertTrue((Integer) sent.get(i) >= (Integer) sent.get(i - 1));
		}
		// The saved file goes under xml_cache with the given name and must match the served bytes
		// exactly.
		File saved = new File(android.os.Environment.getDataDirectory(), "data/com.elraro.ppqp/xml_cache/data.json");
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
		// A missing file sends only -2, with no percentages before it.
		assertEquals(List.of(-2), run(new DownloadHandler(BackEnd.BASE + "/missing", handler, "missing")));
		BackEnd.cut("/cut.json", expected);
		sent = run(new DownloadHandler(BackEnd.BASE + "/cut.json", handler, "cut.json"));
		// With the body served through BackEnd.cut, the last message is -2, whatever percentages
		// came before it.
		assertEquals(-2, sent.get(sent.size() - 1));
	}

	/**
	 * This is the same directory setUp empties, so the existence checks see only this test's
	 * files.
	 */
	private static final File IMAGE_CACHE = new File(android.os.Environment.getDataDirectory(), "data/com.elraro.ppqp/img_cache");

	private static void cutImage() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("stubs/server/item.png"));
		// Serving only half of a valid PNG makes decoding fail.
		BackEnd.cut("/cut.png", Arrays.copyOf(png, png.length / 2));
	}

	@Test
	public void imageDownloadHandlerSendsTheBitmapThenTheCachedOne() throws Exception {
		cutImage();
		// An image that cannot be decoded sends a single null, and nothing is cached under its
		// name.
		assertEquals(Collections.singletonList(null), run(new ImageDownloadHandler(BackEnd.BASE + "/cut.png", handler, "cut.png")));
		assertFalse(new File(IMAGE_CACHE, "cut.png").exists());
		List<Object> sent = run(new ImageDownloadHandler(BackEnd.BASE + "/item.png", handler, "item.png"));
		assertEquals(48, ((Bitmap) sent.get(0)).getWidth());
		// With the back end stopped, the second request can succeed only from the file the first
		// one cached, so the 48-pixel image arrives again.
		BackEnd.stop();
		sent = run(new ImageDownloadHandler(BackEnd.BASE + "/item.png", handler, "item.png"));
		assertEquals(48, ((Bitmap) sent.get(0)).getHeight());
	}

	@Test
	public void imageDownloadReturnPathHandlerScalesALargerImageIntoTheCache() throws Exception {
		// ad1.png is larger than the requested size. The helper sends the path of a cached copy
		// scaled to exactly 32 by 48.
		List<Object> sent = run(new ImageDownloadReturnPathHandler(BackEnd.BASE + "/ad1.png", handler, "ad1.png", 32, 48));
		Bitmap scaled = BitmapFactory.decodeFile((String) sent.get(0));
		assertEquals(32, scaled.getWidth());
		assertEquals(48, scaled.getHeight());
		List<Object> none = Collections.singletonList(null);
		// A missing file, an address that cannot be parsed and a cut image each send a single
		// null.
		assertEquals(none, run(new ImageDownloadReturnPathHandler(BackEnd.BASE + "/missing.png", handler, "missing.png", 32, 48)));
		assertEquals(none, run(new ImageDownloadReturnPathHandler("no address", handler, "none.png", 32, 48)));
		cutImage();
		assertEquals(none, run(new ImageDownloadReturnPathHandler(BackEnd.BASE + "/cut.png", handler, "cut.png", 32, 48)));
		assertFalse(new File(IMAGE_CACHE, "cut.png").exists());
	}

	@Test
	public void httpsClientUtilsGivesAnHttpClientWithTheCredentials() {
		// With an http host, the client still has an http scheme and holds the credentials for
		// that host and port.
		DefaultHttpClient client = new HttpsClientUtils().getHttpsClient(new HttpHost("localhost", 8765, "http"), "user", "secret");
		assertNotNull(client.getConnectionManager().getSchemeRegistry().getScheme("http"));
		Credentials credentials = client.getCredentialsProvider().getCredentials(new AuthScope("localhost", 8765));
		assertEquals("user", credentials.getUserPrincipal().getName());
		assertEquals("secret", credentials.getPassword());
		// A second instance's call changes getTargetHost and adds credentials that the first
		// client also sees, so this state is shared between instances.
		HttpsClientUtils other = new HttpsClientUtils();
		other.getHttpsClient(new HttpHost("127.0.0.1", 8765, "http"), "user2", "secret2");
		assertEquals(new HttpHost("127.0.0.1", 8765, "http"), other.getTargetHost());
		assertEquals("user2", client.getCredentialsProvider().getCredentials(new AuthScope("127.0.0.1", 8765)).getUserPrincipal().getName());
	}

	/** A local https server behind Basic auth, with a new self-signed certificate for the host name. */
	private static HttpsServer httpsServer(String name) throws Exception {
		File keys = new File(System.getProperty("java.io.tmpdir"), name + ".p12");
		// Removing the old key store lets keytool create the alias again, since it refuses an
		// alias that already exists.
		keys.delete();
		// keytool from the running JDK makes an RSA key pair with a certificate valid for two
		// days. Its subject and SAN carry the given name, so host name checks pass only for that
		// name.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "SAN=dns:" + name,
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret1".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret1".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate and does not ask for
		// a client one.
		context.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, which is read back from getAddress().
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		// Every path under / answers 200 with a fixed body, but only after Basic authentication as
		// user with secret.
		server.createContext("/", exchange -> {
			byte[] body = "受保护的页面".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("shop") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return "user".equals(user) && "secret".equals(password);
			}
		});
		server.start();
		// Deletes any certificate file kept for localhost and this port, so each run starts with
		// none kept.
		new File(android.os.Environment.getDataDirectory(), "data/com.elraro/datacache/localhost."
				+ server.getAddress().getPort() + ".jks").delete();
		return server;
	}

	@Test
	public void httpsClientUtilsKeepsTheServersCertificateAndFetchesWithTheCredentials() throws Exception {
		HttpsServer server = httpsServer("localhost");
		HttpsServer otherName = httpsServer("shop.example");
		int port = server.getAddress().getPort();
		File kept = new File(android.os.Environment.getDataDirectory(), "data/com.elraro/datacache/localhost." + port + ".jks");
		HttpsClientUtils utils = new HttpsClientUtils();
		try {
			// The right credentials fetch the page, and the client leaves a kept certificate file
			// for localhost and this port.
			DefaultHttpClient client = utils.getHttpsClient(new HttpHost("localhost", port, "https"), "user", "secret");
			HttpResponse response = client.execute(utils.getTargetHost(), new HttpGet("/page"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("受保护的页面", EntityUtils.toString(response.getEntity(), "UTF-8"));
			assertTrue(kept.exists());
			utils.closeHttpClient();
			// Reusing the same utils after closing, a server whose certificate names another host
			// fails with SSLException.
			DefaultHttpClient other = utils.getHttpsClient(new HttpHost("localhost", otherName.getAddress().getPort(), "https"), "user", "secret");
			assertThrows(SSLException.class, () -> other.execute(utils.getTargetHost(), new HttpGet("/page")));
		} finally {
			server.stop(0);
			otherName.stop(0);
		}
		utils.closeHttpClient();
		// A port that was bound and then released has no listener, so execute fails with an
		// IOException.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		DefaultHttpClient down = utils.getHttpsClient(new HttpHost("localhost", closed.getLocalPort(), "https"), "user", "secret");
		assertThrows(IOException.class, () -> down.execute(utils.getTargetHost(), new HttpGet("/page")));
	}
}
