/*
 * Tests the map screen, the map key check at the app's start, and ItemizedOverlay under
 * Robolectric. Presses are real touch events separated by real sleeps. The tests read the result
 * from the latest PopupWindow and toast that Robolectric records. PointsOverlay exposes the
 * overlay's protected hitTest and getIndexToDraw so the tests can check draw order, spans, centre
 * and marker hits.
 */
package com.elraro.ppqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elraro.core.utils.PoiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The map screen's long press and POI popup, the map key at start, and ItemizedOverlay. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/** A press held for the given time (MyMapView times it on the wall clock). */
	private static void press(View map, int x, int y, int upX, int upY, long millis) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		// Both events carry the same downTime, so the view sees them as one gesture; an up
		// position that differs from the down position makes the press a moved one.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(millis);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, upX, upY, 0));
	}

	private static PopupWindow popup() {
		// The most recent popup in the whole app, so each check sees the one the last press opened
		// or closed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void aLongPressOnTheMapOffersTheThirtyCategoriesForThatPoint() throws Exception {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Item 2 of the main screen's menu opens MapActivity.
		shadowOf(main).clickMenuItem(2);
		MapActivity map = Host.start(Host.nextStarted(MapActivity.class));
		View mapView = map.findViewById(R.id.map_view);
		press(mapView, 100, 50, 100, 50, 400);
		assertTrue(popup().isShowing());
		GridView grid = popup().getContentView().findViewById(R.id.gridView1);
		String[] names = new PoiInfo().getPoiNames();
		assertEquals(30, grid.getAdapter().getCount());
		for (int i = 0; i < 30; i++) {
			assertEquals(names[i], ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.poi_txt)).getText());
		}
		// Picking category 1 closes the popup and toasts the category's name with the pressed
		// point.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		assertFalse(popup().isShowing());
		// Offsets from the view's centre at 10 E6 units per pixel: down adds latitude and right
		// takes away longitude. In a 200×100 view, the press at (100, 50) gives x = 0 and y = 0,
		// so the toast ends with 39.915,116.404.
		int x = mapView.getWidth() / 2 - 100, y = mapView.getHeight() / 2 - 50;
		assertEquals("银行 " + (39915000 + y * 10) / 1E6 + "," + (116404000 - x * 10) / 1E6, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShortTapClosesThePopupAndAMovedPressOpensNothing() throws Exception {
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		View mapView = map.findViewById(R.id.map_view);
		// A 400 ms hold opens the popup and a 0 ms tap closes it; a press that moves 30 px to the
		// right opens nothing, even when held for 400 ms.
		press(mapView, 10, 10, 10, 10, 400);
		assertTrue(popup().isShowing());
		press(mapView, 10, 10, 10, 10, 0);
		assertFalse(popup().isShowing());
		press(mapView, 10, 10, 40, 10, 400);
		assertFalse(popup().isShowing());
	}

	@Test
	public void theAppsStartGetsTheMapKeyRefused() {
		// Under Robolectric the key check at the app's start fails, so the flag stays false and
		// its error toast is the latest one.
		assertFalse(ClientApplication.getInstance().m_bKeyRight);
		assertEquals("key错误", ShadowToast.getTextOfLatestToast());
	}

	/** A caller's overlay: items at the given E6 points, each with its own marker. */
	private static class PointsOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Each row holds a latitude and a longitude in E6 units.
		 */
		private final int[][] points;

		PointsOverlay(Drawable marker, int[]... points) {
			super(marker);
			this.points = points;
			// createItem reads points, so populate must run after the field is set.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return new OverlayItem(new GeoPoint(points[i][0], points[i][1]), "p" + i, "");
		}

		@Override
		public int size() {
			return points.length;
		}

		boolean hit(int i, int x, int y) {
			return hitTest(getItem(i), getItem(i).getMarker(), x, y);
		}

		int drawn(int i) {
			return getIndexToDraw(i);
		}
	}

	@Test
	public void itemizedOverlayOrdersNorthToSouthThenWestToEast() {
		PointsOverlay overlay = new PointsOverlay(new ColorDrawable(), new int[] { 39900000, 116500000 },
				new int[] { 40100000, 116400000 }, new int[] { 39900000, 116300000 });
		// Item 1 lies furthest north and draws first; items 2 and 0 share a latitude and follow
		// from west to east.
		assertEquals(1, overlay.drawn(0));
		assertEquals(2, overlay.drawn(1));
		assertEquals(0, overlay.drawn(2));
		// Both spans are 40.1 − 39.9 and 116.5 − 116.3 degrees, which is 200000 in E6 units.
		assertEquals(200000, overlay.getLatSpanE6());
		assertEquals(200000, overlay.getLonSpanE6());
		// The asserted centre latitude is the northern item's own latitude, not the middle of the
		// span.
		assertEquals(40100000, overlay.getCenter().getLatitudeE6());
	}

	@Test
	public void itemizedOverlayHitsAroundTheMarkerAndHasNoCentreWithoutItems() {
		Drawable marker = new ColorDrawable();
		marker.setBounds(0, 0, 20, 20);
		PointsOverlay overlay = new PointsOverlay(marker, new int[] { 1, 1 });
		// With bounds from 0 to 20, a point 9 px past the right and top edges hits, but one 11 px
		// past the right edge misses.
		assertTrue(overlay.hit(0, 29, -9));
		assertFalse(overlay.hit(0, 31, 10));
		// Hit testing leaves the shared marker's bounds as the caller set them.
		assertEquals(new Rect(0, 0, 20, 20), marker.getBounds());
		PointsOverlay empty = new PointsOverlay(marker);
		assertNull(empty.getCenter());
		assertEquals(0, empty.getLatSpanE6());
	}
}
