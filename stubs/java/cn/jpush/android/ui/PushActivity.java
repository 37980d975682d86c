package cn.jpush.android.ui;

import android.app.Activity;

/**
 * Stand-in for the push SDK's full-screen message activity. The rich pages it shows come from the
 * push server, which can't be had: it shows nothing.
 */
public class PushActivity extends Activity {
}
