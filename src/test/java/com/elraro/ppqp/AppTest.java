/*
 * End-to-end Robolectric tests that start the app from WelcomeActivity and then drive the app's
 * screens. They cover the catalog pager, the expiry dialogs, the web page activity, the about
 * screen and the quit prompt. Host.reset and BackEnd.start run before each test and BackEnd.stop
 * after it; several tests stop the back end early to reach fallbacks. Started intents are read
 * with Host.nextStarted and launched with Host.start, and Host.pump is given a condition that must
 * become true.
 */
package com.elraro.ppqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elraro.core.model.Item;
import com.elraro.core.utils.SharedPreferencesUtils;
import com.elraro.ppqp.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** Start, catalog, expiry, web page, about and quit, through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		BackEnd.start();
	}

	@After
	public void tearDown() {
		BackEnd.stop();
	}

	/** Starts the app at WelcomeActivity, as a person would, and opens the main screen it asks for. */
	private MainFragmentActivity startMain() throws Exception {
		// The order is fixed: bind the service, build WelcomeActivity, launch the
		// MainFragmentActivity intent it started, then wait until the pager has an adapter, which
		// the catalog checks then read.
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent intent = Host.nextStarted(MainFragmentActivity.class);
		MainFragmentActivity main = Host.start(intent);
		ViewPager pager = main.findViewById(R.id.vp_pager);
		assertTrue(Host.pump(() -> pager.getAdapter() != null));
		return main;
	}

	/** The item names of each page the pager holds. */
	private static List<List<String>> pages(ViewPager pager) {
		List<List<String>> pages = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each pager child is a page whose first child is the grid. Child order need not match
			// page order, so callers sort or search the result.
			GridView grid = (GridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			List<String> names = new ArrayList<>();
			for (int j = 0; j < grid.getAdapter().getCount(); j++) {
				names.add(((Item) grid.getAdapter().getItem(j)).name);
			}
			pages.add(names);
		}
		return pages;
	}

	@Test
	public void startHandsTheStoredPageElseTheBundledIndexToTheMainScreen() throws Exception {
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Without a stored page, the navigate extra carries the bundled index.htm text itself, not
		// a path.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.htm")), "UTF-8"),
				Host.nextStarted(MainFragmentActivity.class).getStringExtra("navigate"));
		// Once initdata is stored, a later start passes that stored HTML and finishes the welcome
		// screen.
		SharedPreferencesUtils.setSharedPref(RuntimeEnvironment.getApplication(), "initdata", "<html>stored</html>");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent intent = Host.nextStarted(MainFragmentActivity.class);
		assertEquals("<html>stored</html>", intent.getStringExtra("navigate"));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void backOnTheWelcomeScreenOpensNothing() throws Exception {
		Host.bindService();
		// With the back end stopped, no network answer arrives while the looper is advanced two
		// seconds after the back key.
		BackEnd.stop();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(welcome.isFinishing());
		assertNull(Host.nextStarted());
	}

	@Test
	public void catalogMakesPagesOfEightFromTheServerAndRotatesItsAds() throws Exception {
		MainFragmentActivity main = startMain();
		ViewPager pager = main.findViewById(R.id.vp_pager);
		// Ten items make two pages of eight and two. The sizes are sorted because children may
		// come in any order.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(List.of(8, 2), pages(pager).stream().map(List::size).sorted(Comparator.reverseOrder()).toList());
		// One page holds exactly the two leftover names.
		assertTrue(pages(pager).contains(List.of("家居家装", "汽车用品")));
		// The ad rotation shows up as a bitmap background on the content view.
		assertTrue(Host.pump(() -> main.findViewById(android.R.id.content).getBackground() instanceof BitmapDrawable));
	}

	@Test
	public void catalogFallsBackToConfigJsonWhenTheServerIsDown() throws Exception {
		// With the back end down, the three items come from the config JSON and fit on one page.
		BackEnd.stop();
		MainFragmentActivity main = startMain();
		ViewPager pager = main.findViewById(R.id.vp_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(List.of(List.of("手机数码", "家用电器", "服装鞋帽")), pages(pager));
	}

	private static TextView dialogText(Dialog dialog) {
		return dialog.findViewById(R.id.tv_text);
	}

	@Test
	public void pastEndDateShowsAnExpiredDialogThatCannotBeDismissed() throws Exception {
		startMain();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The end date has already passed, so startMain shows this dialog. Both back key events
		// leave it showing, because it is not cancelable.
		assertEquals("你的客户端已过服务期限，暂时无法使用!", dialogText(dialog).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
	}

	/**
	 * Clears earlier dialogs and sets ClientApplication.mExpireTime to a yyyy-MM-dd date daysAhead
	 * from now. It then returns the main fragment so the test can call checkServiceExpireTime
	 * directly.
	 */
	private MainFragment mainFragmentWithEndDate(long daysAhead) throws Exception {
		MainFragmentActivity main = startMain();
		ShadowDialog.reset();
		// daysAhead is a long, so the millisecond product is computed in long. For 60 days the
		// product is 5,184,000,000, which would overflow an int.
		ClientApplication.mExpireTime = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis() + daysAhead * 24 * 3600 * 1000));
		return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void endDateWithinThirtyDaysWarnsAndTheBackKeyCloses() throws Exception {
		// Ten days is within thirty, so a warning dialog appears and the back key dismisses it.
		mainFragmentWithEndDate(10).checkServiceExpireTime();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你的客户端即将到期，请及时续费!", dialogText(dialog).getText().toString());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void endDateLaterThanThirtyDaysShowsNothing() throws Exception {
		// Sixty days is beyond thirty, so no dialog appears.
		mainFragmentWithEndDate(60).checkServiceExpireTime();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void expiryIsCheckedOncePerProcess() throws Exception {
		startMain();
		ShadowDialog.reset();
		// A second start in the same process shows no dialog, because the check has already run.
		startMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tappingAnItemOpensItsPage() throws Exception {
		MainFragmentActivity main = startMain();
		ViewPager pager = main.findViewById(R.id.vp_pager);
		GridView grid = (GridView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		Item item = (Item) grid.getAdapter().getItem(0);
		// getView with a null convertView inflates a fresh cell. Clicking it starts
		// WebviewActivity with the item's url, and the page then loads that url and shows the name
		// as its title.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent intent = Host.nextStarted(WebviewActivity.class);
		assertEquals(item.url, intent.getStringExtra(WebviewActivity.EXTRA_URL));
		WebviewActivity web = Host.start(intent);
		assertEquals(item.name, ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(Host.pump(() -> item.url.equals(shadowOf(web.getWebView()).getLastLoadedUrl())));
	}

	private static WebviewActivity openPage(String url, String title) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		intent.putExtra(WebviewActivity.EXTRA_URL, url);
		intent.putExtra(WebviewActivity.EXTRA_TITLE, title);
		return Host.start(intent);
	}

	@Test
	public void comingBackToThePageKeepsThePageTheUserWentTo() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		intent.putExtra(WebviewActivity.EXTRA_URL, BackEnd.BASE + "/items/1.htm");
		// The controller is kept so the same activity can be paused and resumed.
		ActivityController<WebviewActivity> page = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
		WebView view = page.get().getWebView();
		assertTrue(Host.pump(() -> (BackEnd.BASE + "/items/1.htm").equals(shadowOf(view).getLastLoadedUrl())));
		view.loadUrl(BackEnd.BASE + "/items/2.htm");
		// After pause and resume, the url the user moved to must stay loaded. The sleep and pump
		// let any delayed reload happen before the check.
		page.pause().resume();
		Thread.sleep(500);
		Host.pump(() -> true);
		assertEquals(BackEnd.BASE + "/items/2.htm", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void thePageAsksTheUserBeforeGivingTheLocationAndSendsNoDeviceId() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A known device id is set so the test can check that the user agent leaves it out.
		shadowOf(phone).setDeviceId("860000000000001");
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		String agent = web.getWebView().getSettings().getUserAgentString();
		assertTrue(agent.startsWith("ElraroClient"));
		assertFalse(agent.contains("860000000000001"));
		List<Boolean> answers = new ArrayList<>();
		shadowOf(web.getWebView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(BackEnd.BASE,
				(origin, allow, retain) -> answers.add(allow));
		// No answer is given until the user chooses, and the negative button answers false exactly
		// once.
		assertTrue(answers.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.pump(() -> !answers.isEmpty());
		assertEquals(List.of(false), answers);
	}

	@Test
	public void wwwAddressesGetHttp() throws Exception {
		WebviewActivity web = openPage("www.example.com/a.htm", "A");
		assertTrue(Host.pump(() -> "http://www.example.com/a.htm".equals(shadowOf(web.getWebView()).getLastLoadedUrl())));
	}

	@Test
	public void telAndWtaiLinksDial() throws Exception {
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		WebView view = web.getWebView();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:4008001234");
		Host.pump(() -> true);
		Intent call = Host.nextStarted(Intent.ACTION_CALL);
		assertEquals("tel:4008001234", call.getDataString());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "wtai://wp/mc;123");
		Host.pump(() -> true);
		assertEquals("tel:123", Host.nextStarted(Intent.ACTION_CALL).getDataString());
	}

	@Test
	public void theProgressBarFollowsTheLoadUntilItEnds() throws Exception {
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		ProgressBar bar = web.findViewById(R.id.myProgressBar);
		// A progress value below 100 is shown on a visible bar, and 100 hides the bar.
		shadowOf(web.getWebView()).getWebChromeClient().onProgressChanged(web.getWebView(), 40);
		Host.pump(() -> true);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web.getWebView()).getWebChromeClient().onProgressChanged(web.getWebView(), 100);
		Host.pump(() -> true);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void loadErrorShowsTheErrorPageWhereRefreshReloadsAndHomeCloses() throws Exception {
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		WebView view = web.getWebView();
		// A load error hides the WebView behind the error page. Refresh shows the WebView again
		// and reloads it once, and home finishes the activity.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "down", BackEnd.BASE);
		Host.pump(() -> true);
		assertEquals(View.GONE, view.getVisibility());
		View refresh = web.findViewById(R.id.btn_refresh);
		assertNotNull(refresh);
		refresh.performClick();
		Host.pump(() -> true);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(1, shadowOf(view).getReloadInvocations());
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "down", BackEnd.BASE);
		Host.pump(() -> true);
		web.findViewById(R.id.btn_main).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void thePagesBridgeAndThePageSetTheTitle() throws Exception {
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		TextView title = web.findViewById(R.id.tv_title);
		((JavaScriptInterface) shadowOf(web.getWebView()).getJavascriptInterface("AndroidWebview")).setTitle("来自网页");
		Host.pump(() -> true);
		assertEquals("来自网页", title.getText().toString());
	}

	@Test
	public void backGoesBackInHistoryThenCloses() throws Exception {
		WebviewActivity web = openPage(BackEnd.BASE + "/items/1.htm", "1");
		// Back steps back in the WebView's history while there is any, and finishes the activity
		// once there is none.
		shadowOf(web.getWebView()).setCanGoBack(true);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web.getWebView()).getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadowOf(web.getWebView()).setCanGoBack(false);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void aboutFromTheMenuShowsTheEndDateInRed() throws Exception {
		MainFragmentActivity main = startMain();
		// Menu item 1 is the about entry.
		shadowOf(main).clickMenuItem(1);
		AboutActivity about = Host.start(Host.nextStarted(AboutActivity.class));
		TextView expire = about.findViewById(R.id.tv_expire_time);
		assertEquals("服务到期时间：2015-12-31", expire.getText().toString());
		ForegroundColorSpan[] spans = ((Spanned) expire.getText()).getSpans(0, expire.length(), ForegroundColorSpan.class);
		assertEquals(0xffff0000, spans[0].getForegroundColor());
		// The span starts right after the label, so only the date is drawn in opaque red.
		assertEquals("服务到期时间：".length(), ((Spanned) expire.getText()).getSpanStart(spans[0]));
	}

	@Test
	public void backOnTheMainScreenAsksToQuit() throws Exception {
		MainFragmentActivity main = startMain();
		ShadowDialog.reset();
		// Back on the main screen asks before quitting; the negative button closes the question
		// and leaves the activity running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否退出软件?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.pump(() -> true);
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());
	}
}
