/*
 * Robolectric tests that call the core utilities the way callers do. They cover database creation
 * and import, sorting of menu lines, key-value and whole-file reading, JSON parsing, activity
 * transitions, window flags and brightness, and sound playback. Each test works against the
 * application from RuntimeEnvironment. The file-reading check reuses NetTest.LONG_TEXT, whose
 * multi-byte character crosses byte 1024.
 */
package com.elraro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import com.elraro.core.model.Item;
import com.elraro.core.utils.JsonUtil;
import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.core.utils.database.FileControlUtils;
import com.elraro.core.utils.database.InitailDatabase;
import com.elraro.core.utils.database.InitailDatabaseData;
import com.elraro.core.utils.sound.MediaPlayerUtils;
import com.elraro.core.utils.sound.SoundPoolUtils;
import com.elraro.ppqp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** The library's public calls other than HTTP, as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * initialTableImportsNothingWithoutTheDatabase relies on no book_DB existing when it starts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void initDbCreatesTheTablesAndInitialTableImportsTheDataFile() {
		// initDB must run before initialTable, because it creates the book_DB tables that the
		// import fills.
		InitailDatabase.getInstance().initDB(context);
		InitailDatabaseData.getInstance().initialTable("item", context);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("book_DB").getPath(), null, 0);
		// desc is quoted because it is an SQL keyword, and ordering by rowid gives insertion
		// order, so the first row is the first record imported.
		Cursor cursor = db.rawQuery("select name, \"desc\", url from item order by rowid", null);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("手机数码", cursor.getString(0));
		assertEquals("http://localhost:8765/items/1.htm", cursor.getString(2));
		cursor.close();
		db.close();
	}

	@Test
	public void initialTableImportsNothingWithoutTheDatabase() {
		InitailDatabaseData.getInstance().initialTable("item", context);
		// Without initDB, the import must not create the database file as a side effect.
		assertFalse(context.getDatabasePath("book_DB").exists());
	}

	@Test
	public void fileControlUtilsSortsMenuLinesReadsKeyValueLinesAndWholeFiles() throws Exception {
		List<String> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>(),
				fourth = new ArrayList<>(), fifth = new ArrayList<>();
		// Lines are sorted by their leading digit: 1 goes to the first list, 2 to the second and 5
		// to the fifth. 9 matches no list, and the header line is dropped. Lines with the same
		// digit keep input order, as 1a then 1c shows. Lists three and four stay empty because no
		// line starts with 3 or 4.
		FileControlUtils.getInstance().getStringList("## menu\n1a\n2b\n5e\n1c\n9z\n", first, second, third, fourth, fifth);
		assertEquals(List.of("1a", "1c"), first);
		assertEquals(List.of("2b"), second);
		assertTrue(third.isEmpty() && fourth.isEmpty());
		assertEquals(List.of("5e"), fifth);
		Map<String, String> map = new HashMap<>();
		// Lines split on #=#. A repeated key keeps its last value (Version becomes 1.1), and the
		// blank line adds nothing.
		FileControlUtils.getInstance().getStringList("## versions\nVersion#=#1.0\nVersion#=#1.1\n\nUrl#=#http://x", map);
		assertEquals(Map.of("Version", "1.1", "Url", "http://x"), map);
		// getStringFromFile takes a path relative to the data directory, so the file is written
		// under Environment.getDataDirectory().
		File file = new File(Environment.getDataDirectory(), "data/long.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), NetTest.LONG_TEXT.getBytes("UTF-8"));
		// Reading LONG_TEXT back whole checks that the character across byte 1024 is not split at
		// a buffer edge.
		assertEquals(NetTest.LONG_TEXT, FileControlUtils.getInstance().getStringFromFile("data/long.txt"));
	}

	@Test
	public void jsonUtilReadsTheExpiryTimeAndItemLists() throws Exception {
		// getExpireTime gives the enddate field, an empty string when the key is absent, and null
		// when the text is not JSON.
		assertEquals("2030-01-01", JsonUtil.getExpireTime("{\"enddate\": \"2030-01-01\"}"));
		assertEquals("", JsonUtil.getExpireTime("{}"));
		assertNull(JsonUtil.getExpireTime("not json"));
		// Each array element becomes an Item whose name and url come from the same keys.
		LinkedList<Item> items = JsonUtil.handleJson("{\"datas\": [{\"name\": \"a\", \"url\": \"u\"}]}", "datas");
		assertEquals("a", items.get(0).name);
		assertEquals("u", items.get(0).url);
		// handleJson gives null when the named field exists but is not an array.
		assertNull(JsonUtil.handleJson("{\"datas\": 1}", "datas"));
		// The one-argument form reads the app's own data instead of a given string; here it yields
		// three datas entries and one TAG_AD entry.
		assertEquals(3, JsonUtil.handleJson("datas").size());
		assertEquals(1, JsonUtil.handleJson(JsonUtil.TAG_AD).size());
	}

	@Test
	public void activityUtilsAsksToQuitWithNoBackHistoryAndStaysWithNoForwardHistory() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With no forward history the forward transition starts nothing.
		ActivityUtils.getInstance().forward_leftOUT_rightIN_Transition(activity, activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With no back history the back transition starts nothing and instead shows the quit
		// question as an AlertDialog message.
		ActivityUtils.getInstance().back_leftOUT_rightIN_Transition(activity, activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("是否退出软件?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void activityUtilsShowsTheAppsVersion() {
		TextView version = new TextView(context);
		ActivityUtils.getInstance().initVersion(context, version);
		assertEquals("1.0", version.getText().toString());
	}

	@Test
	public void activityUtilsSetsFullScreenAndBrightness() {
		// Only create() is run, which is enough for the window attributes to exist.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ActivityUtils.getInstance().setFullScreen(activity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ActivityUtils.getInstance().setBrightness(activity, true);
		// true sets the full brightness override, and false sets the fixed dim value; both are
		// compared with zero tolerance.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0);
		ActivityUtils.getInstance().setBrightness(activity, false);
		assertEquals(0.045f, activity.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void soundPoolPlaysTheClick() throws Exception {
		SoundPoolUtils sounds = SoundPoolUtils.getInstance(context);
		sounds.playSound(SoundPoolUtils.SOUND_BUTTON_CLICK);
		// soundPool is private, so reflection fetches it to ask its shadow whether the click
		// resource was played.
		Field pool = SoundPoolUtils.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(sounds)).wasResourcePlayed(R.raw.click));
	}

	@Test
	public void mediaPlayerPlaysTheSoundByItsFileName() {
		// Every data source gets a 100 ms duration with no preparation delay, so the shadow player
		// can prepare and start straight away.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<ShadowMediaPlayer> created = new ArrayList<>();
		// The listener collects each created player's shadow so its state can be checked after
		// playSound returns.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
		MediaPlayerUtils.playSound(context, "click.wav");
		assertEquals(1, created.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, created.get(0).getState());
		// Completing playback must release the player, which leaves it in END.
		created.get(0).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());
		// The name without its extension also plays, and it creates a second player.
		MediaPlayerUtils.playSound(context, "click");
		assertEquals(ShadowMediaPlayer.State.STARTED, created.get(1).getState());
	}
}
