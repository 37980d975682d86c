/*
 * MapView that turns a long press at a single spot into a popup on the hosting MapActivity.
 * onTouchEvent records the first event's position and the down time. On ACTION_UP at the exact
 * same pixel, a single-pointer press held longer than 300 ms has its point converted to a
 * GeoPoint, which the activity uses to set and show its popup; otherwise the popup is hidden. Each
 * constructor casts its context to MapActivity, so this view can only be hosted there.
 */
package com.elraro.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elraro.ppqp.MapActivity;

public class MyMapView extends MapView {
	private MapActivity mapActivity = null;
	/**
	 * Minimum press duration in milliseconds for the popup.
	 */
	private static final int LONGPRESSINTERVAL = 300;
	private long pressTime;
	private int downX;
	private int downY;
	private boolean isClick = true;
	private int touchCount = 0;

	public MyMapView(Context context) {
		super(context);
		mapActivity = (MapActivity) context;
	}

	public MyMapView(Context context, AttributeSet attr) {
		super(context, attr);
		mapActivity = (MapActivity) context;
	}

	public MyMapView(Context context, AttributeSet attr, int defstyle) {
		super(context, attr, defstyle);
		mapActivity = (MapActivity) context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The first event of each gesture fixes the reference point; touchCount resets on
		// ACTION_UP and ACTION_CANCEL.
		if (touchCount == 0) {
			downX = (int) event.getX();
			downY = (int) event.getY();
		}
		touchCount++;
		// Any event with more than one pointer marks the whole gesture as not a click.
		if (event.getPointerCount() != 1) {
			isClick = false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressTime = System.currentTimeMillis();
			isClick = true;
			break;

		case MotionEvent.ACTION_CANCEL:
			touchCount = 0;
			break;

		case MotionEvent.ACTION_UP:
			touchCount = 0;
			int upX = (int) event.getX();
			int upY = (int) event.getY();
			// Exact pixel equality: moving even one pixel between down and up means the popup is
			// neither shown nor hidden.
			if (upX == downX && upY == downY) {
				if (isClick && System.currentTimeMillis() - pressTime > LONGPRESSINTERVAL) {
					// 如果弹出框已存在状态下，进行隐藏状态
					mapActivity.hidePopView();
					// The old popup is hidden before the pressed pixel is converted to map
					// coordinates and a new one is shown.
					GeoPoint point = this.getProjection().fromPixels(upX, upY);
					mapActivity.setMyPopViewonClick(point);
					mapActivity.showMyPopupWindow(point);
				} else {
					mapActivity.hidePopView();
				}
				// Also reset at the next ACTION_DOWN, so a moved multi-touch gesture does not carry
				// isClick false into the next gesture.
				isClick = true;
			}
			break;
		default:
			break;
		}
		// Every event is still passed to MapView, so panning and zooming keep working alongside
		// the popup logic.
		return super.onTouchEvent(event);
	}
}
