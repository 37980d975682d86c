/*
 * Runs the JPush SDK's receiver, its service start, its device id and its popup view inside the
 * Robolectric application. The receiver tests go through the manifest and sendBroadcast as well as
 * a direct onReceive call. The test turns push on and off with JPushInterface.stopPush and watches
 * the service starts recorded on the application. The popup test builds a PopupView around a
 * minimal PopupMessage and walks its view tree.
 */
package com.elraro.ppqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.message.PopupView;
import cn.jpush.android.message.PopupMessage;
import cn.jpush.android.net.DeviceUtils;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The push SDK's parts on the push stand-ins, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void aBroadcastReachesTheDeclaredPushReceiverAndRunsThroughIt() {
		Application app = RuntimeEnvironment.getApplication();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(PushReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(change, 0).get(0).activityInfo.name);
		// The device's push settings turn the SDK's flag on: the receiver logs that and stops there.
		app.getSharedPreferences("push_settings", Context.MODE_PRIVATE).edit().putInt("", 1).commit();
		ShadowLog.clear();
		app.sendBroadcast(change);
		// Broadcasts are delivered through the main looper, so it is pumped once before the log is
		// read.
		Host.pump(() -> true);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.INFO && log.tag.isEmpty()));
	}

	@Test
	public void theReceiverStartsThePushServiceOnlyWhilePushIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		new PushReceiver().onReceive(app, new Intent(""));
		// getNextStartedService consumes the start it returns, so the null below sees only the
		// second onReceive.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		JPushInterface.stopPush(app);
		new PushReceiver().onReceive(app, new Intent(""));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theDeviceIdIsMadeOnceAndKept() {
		// A second call must return the same id that the first one made.
		String id = DeviceUtils.getDeviceUniqueId(RuntimeEnvironment.getApplication());
		assertFalse(id.isEmpty());
		assertEquals(id, DeviceUtils.getDeviceUniqueId(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Adds the view and then all its descendants depth first, with each parent before its
	 * children.
	 */
	private static List<View> all(View view, List<View> found) {
		found.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	@Test
	public void popupViewBuildsItsViewForAMessage() {
		// Both members are stubbed out, so the view can be built without parsing any JSON.
		PopupMessage message = new PopupMessage() {
			@Override
			protected boolean parseSubtype(Context context, JSONObject json) {
				return true;
			}

			@Override
			public void display(Context context) {
			}
		};
		PopupView view = new PopupView(RuntimeEnvironment.getApplication(), message);
		view.setTitle("新品上架");
		List<View> views = all(view, new ArrayList<>());
		// Button extends TextView, so the title check further down excludes buttons.
		assertEquals(2, views.stream().filter(v -> v instanceof Button).count());
		assertTrue(views.stream().anyMatch(v -> v instanceof TextView && "新品上架".contentEquals(((TextView) v).getText())
				&& v.getVisibility() == View.VISIBLE));
		// views was collected earlier, so the check below tests those same views after the empty
		// title.
		view.setTitle("");
		assertTrue(views.stream().noneMatch(v -> v instanceof TextView && !(v instanceof Button)
				&& v.getVisibility() == View.VISIBLE && "新品上架".contentEquals(((TextView) v).getText())));
	}
}
