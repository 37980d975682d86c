/*
 * Holds a set of map markers that a subclass builds, and orders them for drawing. The subclass
 * reports size() and builds each entry in createItem, then calls populate(). populate rebuilds
 * items and a parallel list of indices sorted by this class's own compare. The span getters,
 * getCenter and getItem all read that state, so they see nothing until populate has run. Entries
 * without a marker get the default drawable passed to the constructor.
 */
package com.baidu.mapapi.map;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay implements Comparator<Integer>{
	private Drawable defaultMarker 						= null;
	private ArrayList<OverlayItem> items 				= null;
	/**
	 * Indices into items, sorted so that index 0 is the northernmost point; on equal latitude the
	 * smaller longitude comes first.
	 */
	private ArrayList<Integer> drawOrder 				= null;

	public ItemizedOverlay(Drawable defaultMarker) {
		super();
		mType = 27;
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Scans every point once for the min and max of one coordinate in E6 units; for example,
	 * latitudes 39900000 and 40100000 give 200000. Returns 0 before populate has run or when there
	 * are no items.
	 */
	private int getSpan( boolean bLat ){
		if( items == null )
			return 0;
		if( items.size() == 0 )
			return 0;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for( OverlayItem item : items ){
			GeoPoint pt = item.getPoint();
			int val = bLat ? pt.getLatitudeE6() : pt.getLongitudeE6();
			max = val > max ? val : max;
			min = val < min ? val : min;
		}
		return max - min;
	}

	protected static void boundCenter(OverlayItem item) {
		if(item!=null)
		item.a(2);
	}

	protected static void boundCenterBottom(OverlayItem item) {
		if(item!=null)
		item.a(1);
	}

	/**
	 * Sorts by latitude descending, then by longitude ascending. For (40E6, 116E6) against (39E6,
	 * 117E6) it returns -1, so the first point is drawn first.
	 */
	public int compare(Integer p1, Integer p2) {
		GeoPoint point1 = items.get(p1).getPoint();
		GeoPoint point2 = items.get(p2).getPoint();
		if (point1.getLatitudeE6() > point2.getLatitudeE6()) {
			return -1;
		}else if(point1.getLatitudeE6() < point2.getLatitudeE6()) {
			return 1;
		}else if (point1.getLongitudeE6() < point2.getLongitudeE6()) {
			return -1;
		}else if(point1.getLongitudeE6() == point2.getLongitudeE6()) {
		    return 0;
		}else{
		    return 1;
		}
	}

	protected abstract Item createItem(int i);

	protected ArrayList<OverlayItem> getAllItem() {
		return this.items;
	}

	public GeoPoint getCenter() {
		// Takes the first entry of the sorted draw order, so this is the northernmost point rather
		// than a geometric centre.
		int index = getIndexToDraw(0);
		return index == -1 ? null : getItem(index).getPoint();
	}

	protected int getIndexToDraw(int i) {
		return drawOrder == null || drawOrder.size() == 0 ? -1 : drawOrder.get(i);
	}

	public final OverlayItem getItem(int i) {
		// An index at or past the end yields null instead of throwing; a negative index still
		// reaches get.
		if (items == null || items.size() <= i) {
			return null;
		}
		return items.get(i);
	}

	public int getLatSpanE6() {
	    return getSpan( true );
	}



	public int getLonSpanE6() {
		return getSpan( false );
	}

	/**
	 * Widens the marker's bounds by 10 px on each side for the containment test, then shrinks them
	 * back. getBounds hands back the drawable's own rectangle, so leaving it widened would change
	 * where the marker is drawn.
	 */
	protected boolean hitTest(OverlayItem item, Drawable marker,int hitX, int hitY) {
		if (marker == null)
			return false;
		Rect bounds = marker.getBounds();
		bounds.left -= 10;
		bounds.right += 10;
		bounds.bottom += 10;
		bounds.top -= 10;
		boolean hit =  bounds.contains(hitX, hitY);
		bounds.left += 10;
		bounds.right -= 10;
		bounds.bottom -= 10;
		bounds.top += 10;
		return hit;
	}
	
	protected boolean onTap(int index){
		return false;
	}

	
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	protected final void populate() {
		// size() is read before anything is cleared, so the subclass's count decides how many
		// entries are rebuilt.
		int size = this.size();
		if (this.drawOrder != null) {
			this.drawOrder.clear();
			this.drawOrder = null;
		}
		
		if (this.items != null) {
			this.items.clear();
			this.items = null;
		}
		
		this.items = new ArrayList<OverlayItem>(size);
		this.drawOrder = new ArrayList<Integer>(size);

		for (int i = 0; i < size; i++) {
			drawOrder.add(i, Integer.valueOf(i));
			Item item = createItem(i);
			if(item.getMarker() == null)
				item.setMarker( defaultMarker );
			items.add(i, item);
		}
		
		// Sorting comes last because compare reads items, which must already hold every entry.
		Collections.sort(this.drawOrder, this);
	}

	public abstract int size();


}
