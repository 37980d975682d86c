package com.elraro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The library's HTTP helpers, called as a caller would, against the back end on localhost. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/** 1,050 bytes of UTF-8 whose 342nd character straddles byte 1024. */
	public static final String LONG_TEXT = "库".repeat(350);
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Before
	public void setUp() throws Exception {
		BackEnd.start();
		File[] cached = new File(android.os.Environment.getDataDirectory(), "data/com.elraro.ppqp/img_cache").listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
	}

	@After
	public void tearDown() {
		BackEnd.stop();
		new HttpsClientUtils().closeHttpClient();
	}

	/** Runs the helper as its caller's thread would, and gives what it sent to the handler. */
	private List<Object> run(Runnable helper) {
		messages.clear();
		helper.run();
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
		assertEquals(version.trim(), HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/version.txt"));
		assertNull(HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/missing"));
		BackEnd.serve("/long.txt", LONG_TEXT.getBytes("UTF-8"));
		assertEquals(LONG_TEXT, HttpClientUtils.getInstance().getNetString(BackEnd.BASE + "/long.txt"));
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "上传的内容".getBytes("UTF-8"));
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
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(HttpClientUtils.getInstance().checkNetState(context));
	}

	@Test
	public void storeAndNoStoreHandlersSendTheBodyOrError() throws Exception {
		String body = new String(Files.readAllBytes(Paths.get("stubs/server/version.txt")), "UTF-8");
		assertEquals(List.of(body), run(new DownloadStoreHandler(BackEnd.BASE + "/version.txt", handler, 7)));
		assertEquals(7, messages.get(0).what);
		assertEquals(List.of("error"), run(new DownloadStoreHandler(BackEnd.BASE + "/missing", handler, 7)));
		BackEnd.serve("/long.txt", LONG_TEXT.getBytes("UTF-8"));
		assertEquals(List.of(LONG_TEXT), run(new DownloadStoreHandler(BackEnd.BASE + "/long.txt", handler, 7)));
		assertEquals(List.of(body), run(new DownloadNoStoreHandler(BackEnd.BASE + "/version.txt", handler, 3)));
		assertEquals(List.of("error"), run(new DownloadNoStoreHandler(BackEnd.BASE + "/missing", handler, 3)));
	}

	@Test
	public void downloadHandlerSavesTheFileWithPercentagesThenMinusOne() throws Exception {
		List<Object> sent = run(new DownloadHandler(BackEnd.BASE + "/data.json", handler, "data.json"));
		byte[] expected = Files.readAllBytes(Paths.get("stubs/server/data.json"));
		assertEquals((expected.length + 63) / 64 + 1, sent.size());
		assertEquals(100, sent.get(sent.size() - 2));
		assertEquals(-1, sent.get(sent.size() - 1));
		for (int i = 1; i < sent.size() - 1; i++) {
			assertTrue((Integer) sent.get(i) >= (Integer) sent.get(i - 1));
		}
		File saved = new File(android.os.Environment.getDataDirectory(), "data/com.elraro.ppqp/xml_cache/data.json");
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
		assertEquals(List.of(-2), run(new DownloadHandler(BackEnd.BASE + "/missing", handler, "missing")));
	}

	@Test
	public void imageDownloadHandlerSendsTheBitmapThenTheCachedOne() {
		List<Object> sent = run(new ImageDownloadHandler(BackEnd.BASE + "/item.png", handler, "item.png"));
		assertEquals(48, ((Bitmap) sent.get(0)).getWidth());
		BackEnd.stop();
		sent = run(new ImageDownloadHandler(BackEnd.BASE + "/item.png", handler, "item.png"));
		assertEquals(48, ((Bitmap) sent.get(0)).getHeight());
	}

	@Test
	public void imageDownloadReturnPathHandlerScalesALargerImageIntoTheCache() {
		List<Object> sent = run(new ImageDownloadReturnPathHandler(BackEnd.BASE + "/ad1.png", handler, "ad1.png", 32, 48));
		Bitmap scaled = BitmapFactory.decodeFile((String) sent.get(0));
		assertEquals(32, scaled.getWidth());
		assertEquals(48, scaled.getHeight());
	}

	@Test
	public void httpsClientUtilsGivesAnHttpClientWithTheCredentials() {
		DefaultHttpClient client = new HttpsClientUtils().getHttpsClient(new HttpHost("localhost", 8765, "http"), "user", "secret");
		assertNotNull(client.getConnectionManager().getSchemeRegistry().getScheme("http"));
		Credentials credentials = client.getCredentialsProvider().getCredentials(new AuthScope("localhost", 8765));
		assertEquals("user", credentials.getUserPrincipal().getName());
		assertEquals("secret", credentials.getPassword());
	}

	@Test
	public void httpsClientUtilsKeepsTheServersCertificateAndFetchesWithTheCredentials() throws Exception {
		File keys = new File(System.getProperty("java.io.tmpdir"), "localhost.p12");
		keys.delete();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret1".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret1".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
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
		int port = server.getAddress().getPort();
		File kept = new File(android.os.Environment.getDataDirectory(), "data/com.elraro/datacache/localhost." + port + ".jks");
		kept.delete();
		try {
			HttpsClientUtils utils = new HttpsClientUtils();
			DefaultHttpClient client = utils.getHttpsClient(new HttpHost("localhost", port, "https"), "user", "secret");
			HttpResponse response = client.execute(utils.getTargetHost(), new HttpGet("/page"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("受保护的页面", EntityUtils.toString(response.getEntity(), "UTF-8"));
			assertTrue(kept.exists());
		} finally {
			server.stop(0);
		}
	}
}
