/*
 * Hosts a single in-app browser page: onCreate wires the views, two UI handlers and a WebView, and
 * onResume or onNewIntent then loads the URL passed in the launching Intent. WebView callbacks
 * never touch views directly for progress or errors; they post integer codes to handler, which
 * shows, updates or hides the progress bar or swaps the WebView for an inflated error page. Link
 * clicks also pass through reloadHandler, which turns tel: and wtai call links into a phone call.
 * Page JavaScript can change the title bar through the object exposed as AndroidWebview, and
 * downloads are handed to DownloadActivity.
 */
package com.elraro.ppqp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elraro.core.utils.activity.ActivityUtils;

@SuppressLint("HandlerLeak")
public class WebviewActivity extends Activity {
	public static String TAG = WebviewActivity.class.getSimpleName() + "-->";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	/**
	 * Marker that reloadHandler looks for inside a clicked URL to pick its second branch.
	 */
	private final String main_intent = "main_top";
	private WebView mWebView = null; // web视图
	private String url = null; // 地址
	private TextView mTvTitle = null; // 标题栏
	private ImageButton mIBtnBack; // 返回按钮
	private ProgressBar mProgressBar = null; // 进度条
	private Handler handler = null; // 异步调用
	private Message message = null;
	private LinearLayout error_container = null; // 错误页容器
	private Button btn_refresh = null; // 重新加载按钮
	private Button btn_main = null; // 回到主页按钮
	/**
	 * Set once a URL has been loaded, so later onResume calls do not load the extra URL again.
	 */
	boolean flag;

	/**
	 * Starts this activity with the page URL and the title-bar text in the Intent extras read by
	 * onResume, onNewIntent and onCreate.
	 */
	public static void actionWebView(Activity activity, String url,
			String title) {
		Intent intent = new Intent(activity, WebviewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		activity.startActivity(intent);
	}

	/********************************* UI事件处理 **************************************/
	/**
	 * 打电话
	 */
	private void call(final String phone) {
		// Runs on handler's looper; ACTION_CALL dials at once and needs the CALL_PHONE permission
		// to start.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + phone));
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化Handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Codes understood here: 0 shows the progress bar, 1 hides it, 2 sets its progress to
		// arg1, 3 shows it and restores the WebView, 404 shows the error page; other codes do
		// nothing.
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message is ignored if the looper thread has been interrupted.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// 显示进度条
						mProgressBar.setVisibility(View.VISIBLE);
						break;
					case 1:
						// 隐藏进度条
						mProgressBar.setVisibility(View.GONE);
						break;
					case 404:
						showOrHideWebview(true);
						break;
					case 2:
						// 修改进度条进度
						mProgressBar.setProgress(msg.arg1);
						break;
					case 3:
						mProgressBar.setVisibility(View.VISIBLE);
						showOrHideWebview(false);
					}
				}
				super.handleMessage(msg);
			}
		};
		// Null or empty obj values are skipped, so the title bar keeps its last text.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null && !"".equals(msg.obj)) {
					mTvTitle.setText(msg.obj.toString());
				}
			}
		};
	}

	private void initView() {
		mIBtnBack = findViewById(R.id.ibtn_back);
		mTvTitle = findViewById(R.id.tv_title);
		mWebView = findViewById(R.id.wv_webview);
		error_container = findViewById(R.id.error_container);
		mProgressBar = findViewById(R.id.myProgressBar);
	}

	/**
	 * Assigned in initHandler, which must run before initWebView hands this handler to the
	 * JavaScript interface; otherwise the interface would get null.
	 */
	private Handler uiHandler = null;

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// settings
		WebSettings myWebSettings = mWebView.getSettings();
		// focus
		mWebView.requestFocus();
		mWebView.setClickable(true);
		myWebSettings.setJavaScriptEnabled(true); // js
		myWebSettings.setSupportZoom(true); // 支持缩放
		myWebSettings.setGeolocationEnabled(true); // 启用地理定位
		myWebSettings.setJavaScriptCanOpenWindowsAutomatically(true); // js自动弹窗
		myWebSettings.setAppCacheEnabled(true); // 缓存
		myWebSettings.setDatabaseEnabled(true); // 数据库操作
		myWebSettings.setDomStorageEnabled(true); // 存储

		// settings
		WebSettings web = mWebView.getSettings();

		web.setJavaScriptEnabled(true); // js
		web.setSupportZoom(true); // 支持缩放
		web.setGeolocationEnabled(true); // 启用地理定位
		web.setJavaScriptCanOpenWindowsAutomatically(true); // js自动弹窗
		web.setAppCacheEnabled(true); // 缓存
		web.setDatabaseEnabled(true); // 数据库操作
		web.setDomStorageEnabled(true); // 存储

		// Page scripts reach this object as window.AndroidWebview; it receives uiHandler so it can
		// change the title bar.
		mWebView.addJavascriptInterface(new JavaScriptInterface(this, this,
				uiHandler), "AndroidWebview");

		// 通过TelephonyManager类及其某些方法名直接可以知道，其是用来获取和手机通讯相关的信息的接口。
		TelephonyManager telephone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 获取手机通话信息
		String phoneType = ""; // 手机通话软件系统版本
		if (telephone != null) {
			// 获取手机通话软件系统版本（不带设备识别码）
			phoneType = telephone.getDeviceSoftwareVersion();
		}
		String phoneModel = android.os.Build.MODEL; // 获取手机机型
		String osVersion = android.os.Build.VERSION.RELEASE; // 获取系统版本

		// Blank values become empty strings. For example, release 9, model X1 and no software
		// version give "ElraroClient Mozilla/5.0 (Linux; U;Android 9,X1) AppleWebKit/533.1
		// Version/2.1.6", with two spaces where phoneType is empty.
		osVersion = osVersion == null ? "" : ("Android " + osVersion);
		phoneModel = phoneModel == null ? "" : phoneModel;

		phoneType = phoneType != null && !"".equals(phoneType) ? ("("
				+ phoneType + ")") : "";

		String userAgent = "ElraroClient Mozilla/5.0 (Linux; U;" + osVersion
				+ "," + phoneModel + ") AppleWebKit/533.1 " + phoneType
				+ " Version/2.1.6";
		mWebView.getSettings().setUserAgentString(userAgent);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
				// The page's own title replaces any title set from the Intent extra in onCreate.
				mTvTitle.setText(view.getTitle());
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.stopLoading();
				System.out.println("errorCode = " + errorCode
						+ " description = " + description + " failingUrl = "
						+ failingUrl);
				// Code 404 makes handler hide the WebView and show the error page.
				Message msg = handler.obtainMessage();
				msg.what = 404;
				handler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only notifies reloadHandler; returning the default false lets the WebView load
				// the URL itself.
				Message msg = new Message();
				msg.obj = url;
				reloadHandler.sendMessage(msg);
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		// 设置WebChromeClient类
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				new AlertDialog.Builder(WebviewActivity.this).setMessage(origin + " 请求获取您的位置")
						.setPositiveButton("允许", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Passing false as the last argument means the choice is not
								// remembered, so the dialog appears again on the next request.
								callback.invoke(origin, true, false);
							}
						}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						}).show();
			}

			// 获取web页面的标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// A page whose title is this not-found text gets the error page even when no load
				// error was reported.
				if ("找不到网页".equals(title)) {
					showOrHideWebview(true);
				}
			}

			// 更新加载进度条的进度显示
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// For example, 40 becomes a code-2 message with arg1 = 40, so the bar shows 40; at
				// 100 or more the page scrolls to the top and code 1 hides the bar.
				if (newProgress >= 100) {
					// 页面加载完毕,界面出现
					mWebView.scrollTo(0, 0);
					handler.sendEmptyMessage(1);
				} else {
					// 页面开始加载,loading界面出现,并且进度条开始进动
					message = new Message();
					message.what = 2;
					message.arg1 = newProgress;
					handler.sendMessage(message);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// 以上制定WebView的相关属性
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
	}

	private Handler reloadHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handler.sendEmptyMessage(0);
			String url = msg.obj.toString();
			if (url.indexOf("wtai://wp/mc;") != -1
					|| url.indexOf("tel:") != -1) {
				// 监测用户点击电话链接时，使用打电话的intent来执行
				String phone = url.replace("wtai://wp/mc;", "").replace("tel:",
						"");
				call(phone);
			} else if (url.indexOf(main_intent) != -1) {
				String anchor = url.substring(url.indexOf("#") + 1, url.length());
			} else {
				// 添加定位的坐标
				if (url
						.matches("(http://|https://)?(sz|t9).roboo.com/proxy/(common/search|wml/search)(.)*.jsp\\?(.)*(&)?q=(.)*")) {
					Location location = getLocation();
					if (location != null) {
						url += "&posx=" + location.getLongitude() + "&posy="
								+ location.getLatitude();
					}
				}
			}
		}
	};

	private void setListener() {
		// Stops the load and frees WebView memory before closing, whatever the back history holds.
		mIBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
				mWebView.freeMemory();
				finish();
			}
		});
	}

	/**
	 * 下载文件操作
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Without mounted external storage the user is only shown a centered toast and nothing
			// is downloaded.
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(WebviewActivity.this, "请插入SD卡",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Intent intent = new Intent(getApplicationContext(),
						DownloadActivity.class);
				// NEW_TASK is required because the Intent is built from the application context
				// rather than this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("down_path", url);
				startActivity(intent);
			}

		}
	}

	/**
	 * 判断加载失败之后显示的界面
	 * 
	 * @param show
	 *            true显示错误页面 false显示WebView
	 */
	private void showOrHideWebview(boolean show) {
		// Clearing first means repeated errors never stack more than one error page in the
		// container.
		error_container.removeAllViews();
		if (show) {
			mWebView.setVisibility(View.GONE);
			View view = LayoutInflater.from(this)
					.inflate(R.layout.error_page, null);
			error_container.addView(view);
			// 获取错误页面的焦点，防止底层WebView获取输入焦点
			error_container.requestFocus();
			btn_refresh = view.findViewById(R.id.btn_refresh);
			btn_main = view.findViewById(R.id.btn_main);
			// 重新加载按钮事件
			btn_refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Code 3 restores the WebView and shows the bar before reload starts.
					handler.sendEmptyMessage(3);
					mWebView.reload();
				}
			});
			// 回到主页按钮事件
			btn_main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 在主线程中加载地址
	 * 
	 * @param webview
	 * @param url
	 */
	public void loadurl(final WebView webview, final String url) {
		// May be called from any thread; showing the bar and loading are both done on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				webview.loadUrl(url);
			}
		});
	}

	/********************************* 系统事件处理 **************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		ActivityUtils.activityList.add(this);
		// initView must come first because the handlers and the WebView setup use those views.
		initView();
		initHandler();
		initWebView();
		setListener();
		// An empty or missing title extra leaves the layout's default text in place.
		if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE))) {
			mTvTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and closes the activity only when there is none;
		// either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				mWebView.freeMemory();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		url = intent.getStringExtra(EXTRA_URL);
		if (url != null) {
			if (url.startsWith("www.")) {
				url = "http://" + url;
			}
			flag = true;
			loadurl(mWebView, url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		url = getIntent().getStringExtra(EXTRA_URL);
		System.out.println(" onResume url = " + url);
		// getIntent still returns the first Intent here, so the flag keeps that URL from being
		// reloaded on every resume.
		if (url != null && !flag) {
			if (url.startsWith("www.")) {
				url = "http://" + url;
			}
			flag = true;
			loadurl(mWebView, url);
		}
	}

	/**
	 * 获取最合适的位置信息
	 */
	public Location getLocation() {
		// 定位
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Criteria 是 选择 location provider 的标准
		Criteria criteria = new Criteria();
		// Asks for a fine, low-power provider that costs nothing; altitude and bearing are not
		// needed.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗

		// true restricts the choice to enabled providers, so the result can be null.
		String bestProvider = locationManager.getBestProvider(criteria, true); // 获取最佳定位提供者

		Location location = null;
		if (bestProvider != null) {
			location = locationManager.getLastKnownLocation(bestProvider);
		}
		// Falls back to the network provider's cached fix; the result is still null when neither
		// provider has one.
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);// 通过网络获取位置
		}

		return location;
	}

	/**
	 * 获取webView
	 */
	public WebView getWebView() {
		return mWebView;
	}
}
