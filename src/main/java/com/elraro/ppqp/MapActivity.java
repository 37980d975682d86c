/*
 * Shows the map layout and a PopWindow of nearby categories that drops down under the map view.
 * setMyPopViewonClick must be called with a point before a tap in the pop-up does anything. A tap
 * closes the pop-up and toasts the chosen category name with that point's coordinates in degrees.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elraro.core.utils.PoiInfo;
import com.elraro.core.utils.PopWindow;

/**
 * 地图：长按地图弹出周边分类
 */
public class MapActivity extends Activity {
	private PopWindow popWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		popWindow = new PopWindow(this);
	}

	public void hidePopView() {
		// Closes the shared pop-up; the same PopWindow instance is reused for every showing.
		popWindow.dismiss();
	}

	public void setMyPopViewonClick(final GeoPoint point) {
		popWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popWindow.dismiss();
				// E6 values are micro-degrees, so dividing by 1E6 gives degrees; for example
				// 39915000 becomes 39.915. The tapped position indexes the array of a new PoiInfo,
				// which has to list names in the pop-up's order.
				Toast.makeText(MapActivity.this, new PoiInfo().getPoiNames()[position] + " "
						+ point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showMyPopupWindow(GeoPoint point) {
		popWindow.showAsDropDown(findViewById(R.id.map_view));
	}
}
