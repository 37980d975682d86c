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

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The library's HTTP helpers, called as a caller would, against the back end on localhost. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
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
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "上传的内容".getBytes("UTF-8"));
		HttpClientUtils.getInstance().sendFileData(file, BackEnd.BASE + "/upload");
		assertArrayEquals(Files.readAllBytes(file.toPath()), BackEnd.lastRequestBody);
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
}
