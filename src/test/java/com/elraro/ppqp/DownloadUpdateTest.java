/*
 * Runs the app's update check from WelcomeActivity and page downloads from WebviewActivity under
 * Robolectric, against the HTTP server of BackEnd that setUp starts anew for each test. A test can
 * shape that server before the app asks it: serve replaces a file's body, cut drops the connection
 * midway, and stop takes the server down. Each test then waits through Host for the activities or
 * ACTION_VIEW intents the app starts. It checks the files written under external storage against
 * the bytes in stubs/server, and it checks the exec_flag preference and the toasts.
 */
package com.elraro.ppqp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.elraro.core.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The update check from the app's start, and a download from a page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUpdateTest {
	@Before
	public void setUp() throws Exception {
		// Clears the app's statics and saved preferences so that no earlier test's check result
		// carries over; BackEnd.start then drops any bodies served or cut before.
		Host.reset();
		BackEnd.start();
	}

	@After
	public void tearDown() {
		// Frees the server's fixed port for the next test's start.
		BackEnd.stop();
	}

	private static String pref(String key) {
		// Tests compare the result with the strings "true" and "false", not with booleans.
		return SharedPreferencesUtils.getSharedPref(RuntimeEnvironment.getApplication(), key);
	}

	@Test
	public void anotherVersionOpensTheDialogAndOkInstallsTheDownloadedApk() throws Exception {
		// Gives the app's bind call the real BindService binder; without it the welcome screen's
		// bind finds no service.
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Pumps the looper for up to 15 s and fails if no DialogActivity start comes; intents for
		// other targets are taken and dropped on the way.
		Intent intent = Host.nextStarted(DialogActivity.class);
		assertEquals("1.1", intent.getStringExtra("version"));
		// Robolectric only records a started activity, so the test builds it from the intent
		// itself.
		DialogActivity dialog = Host.start(intent);
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(dialog.isFinishing());
		Intent install = Host.nextStarted(Intent.ACTION_VIEW);
		File apk = new File(Environment.getExternalStorageDirectory(), "3G-explorer/ShopClient.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The APK written under 3G-explorer must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/ShopClient.apk")), Files.readAllBytes(apk.toPath()));
		assertEquals("true", pref("exec_flag"));
	}

	@Test
	public void theSameVersionOpensNothingAndMarksTheDayChecked() throws Exception {
		// Replaces the served version.txt for this test only, because the next start clears this
		// override.
		BackEnd.serve("/version.txt", "Version#=#1.0\n".getBytes());
		Host.bindService();
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The app writes the flag off the main thread, so the test pumps the looper until it
		// appears.
		assertTrue(Host.pump(() -> "true".equals(pref("exec_flag"))));
		Host.nextStarted(MainFragmentActivity.class);
		assertNull(Host.nextStarted());
		// Destroying the welcome screen must unbind it, which leaves no bound connection.
		welcome.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void aFailedApkDownloadOpensNoInstaller() throws Exception {
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		DialogActivity dialog = Host.start(Host.nextStarted(DialogActivity.class));
		// The server stops after the dialog opens but before ok, so only the APK download fails.
		BackEnd.stop();
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Drains every intent started so far; none may ask Android to view a file.
		for (Intent next; (next = Host.nextStarted()) != null;) {
			assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
		}
	}

	@Test
	public void aServerThatIsDownShowsNothingAndTheCheckRunsAgain() throws Exception {
		BackEnd.stop();
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Host.nextStarted(MainFragmentActivity.class);
		assertNull(Host.nextStarted());
		// Host.reset removed the key, so the app itself stored "false" when the check failed.
		assertEquals("false", pref("exec_flag"));
	}

	/**
	 * The page is always /items/1.htm; the url argument is only handed to the WebView's download
	 * listener, as if the page had started that download.
	 */
	private static DownloadActivity downloadFromPage(String url) throws Exception {
		Intent page = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		page.putExtra(WebviewActivity.EXTRA_URL, BackEnd.BASE + "/items/1.htm");
		WebviewActivity web = Host.start(page);
		shadowOf(web.getWebView()).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", 0);
		return Host.start(Host.nextStarted(DownloadActivity.class));
	}

	@Test
	public void aPageDownloadIsSavedUnderShopClientAndEachDownloadOpensItOnce() throws Exception {
		DownloadActivity download = downloadFromPage(BackEnd.BASE + "/item.png");
		EditText name = download.findViewById(R.id.editText1);
		assertEquals("item.png", name.getText().toString());
		// Counted before the first click so that the final total shows exactly one toast for each
		// of the two downloads.
		int toasts = ShadowToast.shownToastCount();
		download.findViewById(R.id.confirmdown).performClick();
		assertTrue(download.isFinishing());
		Intent open = Host.nextStarted(Intent.ACTION_VIEW);
		File saved = new File(Environment.getExternalStorageDirectory(), "ShopClient/item.png");
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("image/png", open.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/item.png")), Files.readAllBytes(saved.toPath()));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(saved.getPath()));
		// Again, with the file already there: its full path, one toast and one open.
		downloadFromPage(BackEnd.BASE + "/item.png").findViewById(R.id.confirmdown).performClick();
		assertEquals(Uri.fromFile(saved), Host.nextStarted(Intent.ACTION_VIEW).getData());
		// With a condition that is already true, pump idles the looper for 100 ms only once, which
		// lets a late duplicate open or toast arrive before the checks below.
		Host.pump(() -> true);
		assertNull(Host.nextStarted());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void aNameThatLeavesTheFolderIsRefused() throws Exception {
		DownloadActivity download = downloadFromPage(BackEnd.BASE + "/item.png");
		((EditText) download.findViewById(R.id.editText1)).setText("../escaped.png");
		download.findViewById(R.id.confirmdown).performClick();
		assertTrue(Host.pump(() -> "下载失败，请稍后再试！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.png").exists());
	}

	@Test
	public void aServerErrorShowsThatTheDownloadFailedAndTheNextDownloadOpensOnce() throws Exception {
		// BackEnd answers 404 when neither an override nor a regular file under stubs/server
		// matches the path.
		DownloadActivity download = downloadFromPage(BackEnd.BASE + "/missing.zip");
		download.findViewById(R.id.confirmdown).performClick();
		assertTrue(Host.pump(() -> "下载失败，请稍后再试！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		// The failed download's receiver is gone: the next good download gives one toast and one open.
		int toasts = ShadowToast.shownToastCount();
		downloadFromPage(BackEnd.BASE + "/item.png").findViewById(R.id.confirmdown).performClick();
		Host.nextStarted(Intent.ACTION_VIEW);
		Host.pump(() -> true);
		assertNull(Host.nextStarted());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// A download whose connection drops midway fails too, and leaves no part of the file.
		BackEnd.cut("/cut.png", new byte[100]);
		downloadFromPage(BackEnd.BASE + "/cut.png").findViewById(R.id.confirmdown).performClick();
		assertTrue(Host.pump(() -> "下载失败，请稍后再试！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		assertNull(Host.nextStarted());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ShopClient/cut.png").exists());
	}
}
