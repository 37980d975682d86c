package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the push SDK's InstrumentedActivity, the base a main activity may extend so that
 * the SDK counts its sessions; nothing is counted here.
 */
public class InstrumentedActivity extends Activity {
}
