/*
 * Hosts the main fragment in frame_container and adds an options menu with about and map entries.
 * The about entry opens AboutActivity, and the map entry opens MapActivity through an
 * ActivityUtils transition. The activity registers itself in ActivityUtils.activityList when
 * created. The back key goes to the ActivityUtils back transition instead of the default finish.
 */
package com.elraro.ppqp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.ppqp.fragments.MainFragment;

/**
 * 主界面：承载MainFragment
 */
public class MainFragmentActivity extends FragmentActivity {
	/**
	 * These are the item ids given to menu.add and compared in onOptionsItemSelected; they only
	 * need to be distinct.
	 */
	private static final int MENU_ABOUT = 1;
	private static final int MENU_MAP = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityUtils.activityList.add(this);
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores the existing one and adding again would stack a second.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frame_container, MainFragment.newInstance()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "关于");
		menu.add(Menu.NONE, MENU_MAP, Menu.NONE, "地图");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ABOUT) {
			AboutActivity.actionAbout(this);
			return true;
		} else if (item.getItemId() == MENU_MAP) {
			ActivityUtils.getInstance().leftIN_rightOUT_Transition(this, this, MapActivity.class);
			return true;
		}
		// Any other item falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityUtils.getInstance().back_leftOUT_rightIN_Transition(this, this);
			// Returning true consumes the key, so the default back handling does not also finish
			// the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
