package cn.jpush.android.api;

import android.app.ListActivity;

/**
 * Stand-in for the push SDK's InstrumentedListActivity (see InstrumentedActivity).
 */
public class InstrumentedListActivity extends ListActivity {
}
