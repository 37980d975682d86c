/*
 * Starts the app from WelcomeActivity as a device would and prints each screen it reaches. In a
 * loop, Host.pump waits for a pending activity start or a new dialog. Each requested activity is
 * then built with Host.start and its shown texts are printed; for MainFragmentActivity the item
 * names from each page's grid are printed instead. Intents that have no component are printed but
 * not started. The loop ends when pump's 15 s pass with nothing new.
 */
package com.elraro.ppqp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elraro.core.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host (README): WelcomeActivity, then every screen the app opens, printed.
 * Run by name with the stand-in back end up; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Host.reset();
		Host.bindService();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Holds the last dialog printed, in an array so the pump condition's lambda can read it.
		Dialog[] shown = new Dialog[1];
		// Until nothing new has happened for 15 s: start what the app asks for, print what it shows.
		while (Host.pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != shown[0])) {
			Intent intent;
			while ((intent = Host.nextStarted()) != null) {
				// An intent with no component, such as a request to view a file, has no activity
				// here to build.
				if (intent.getComponent() == null) {
					System.out.println("[Android is asked for] " + intent);
					continue;
				}
				Activity activity = Host.start(intent);
				System.out.println("[screen] " + activity.getClass().getSimpleName());
				if (activity instanceof MainFragmentActivity) {
					printPages(activity);
				} else {
					printTexts(activity.getWindow().getDecorView(), "  ");
				}
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog != shown[0]) {
				shown[0] = dialog;
				System.out.println("[dialog]");
				printTexts(dialog.getWindow().getDecorView(), "  ");
			}
		}
	}

	private static void printPages(Activity activity) {
		ViewPager pager = activity.findViewById(R.id.vp_pager);
		// The pager's adapter is set later, so the method waits for it before reading pages.
		Host.pump(() -> pager.getAdapter() != null);
		// Walks only the pages the pager has created as children, while the count printed is the
		// adapter's total.
		for (int page = 0; page < pager.getChildCount(); page++) {
			System.out.println("  page " + (page + 1) + " of " + pager.getAdapter().getCount() + ":");
			// Each page's grid is its first child.
			GridView grid = (GridView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				System.out.println("    " + ((Item) grid.getAdapter().getItem(i)).name);
			}
		}
	}

	private static void printTexts(View view, String indent) {
		// Only visible, non-empty texts are printed; buttons are TextViews, so their labels count
		// too.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
