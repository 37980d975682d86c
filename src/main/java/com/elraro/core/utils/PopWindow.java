/*
 * Shows a full-screen popup with a grid of point-of-interest categories. The constructor inflates
 * the layout, wraps it in a PopupWindow, attaches the adapter to the grid and fills the model list
 * from PoiInfo. Callers then register a click listener and show the popup under an anchor view.
 * The adapter reads the shared models list by position, so grid position i is PoiInfo entry i.
 */
package com.elraro.core.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elraro.core.utils.activity.MyGridViewNoScroll;
import com.elraro.core.view.GridViewModle;
import com.elraro.ppqp.R;

import java.util.ArrayList;
import java.util.List;

public class PopWindow {
	private List<GridViewModle> models = new ArrayList<GridViewModle>();
	private Context context;

	private View view;
	private PopupWindow popupWindow;
	private MyGridViewNoScroll gridview;
	private Adapter adapter;

	public PopWindow(Context context) {

		this.context = context;

		initview();

	}

	private void initGridView() {
		PoiInfo poi = new PoiInfo();
		int[] imgs = poi.getPoiPics();
		String[] names = new PoiInfo().getPoiNames();

		// Loops over the icon array and indexes names with the same i, so names must be at least
		// as long as imgs.
		for (int i = 0; i < imgs.length; ++i) {
			GridViewModle model = new GridViewModle(names[i], imgs[i]);
			models.add(model);
		}

	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	protected void initview() {
		view = LayoutInflater.from(context).inflate(R.layout.pop_layout, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		adapter = new Adapter(context);
		gridview = view.findViewById(R.id.gridView1);
		gridview.setAdapter(adapter);
		// Filled after the adapter is attached; getCount reads models directly, so the grid sees it
		// at its first layout.
		initGridView();

	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		gridview.setOnItemClickListener(listener);
	}

	class ViewHolder {
		TextView txt;
		ImageView img;
	}

	class Adapter extends BaseAdapter {

		/**
		 * A single holder is shared and overwritten by every getView call; it carries nothing from
		 * one row to the next.
		 */
		ViewHolder holder = new ViewHolder();

		public Adapter(Context context) {
		}

		@Override
		public int getCount() {
			return models.size();
		}

		/**
		 * getItem returns null and getItemId returns 0, so a click listener has to map the
		 * position to a category itself.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView, so row views are not
			// reused.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.poi_gridview_item, null);
			holder.txt = convertView.findViewById(R.id.poi_txt);
			holder.txt.setText(models.get(position).getTxt());
			holder.img = convertView.findViewById(R.id.poi_img);
			holder.img.setImageResource(models.get(position).getImg());
			return convertView;
		}

	}

	public void showAsDropDown(View view) {
		int width = context.getResources()
				.getDimensionPixelSize(R.dimen.popmenu_yoff);
		System.out.println("--------" + width);
		// Shifts the popup 10 px right of the anchor and down by the popmenu_yoff dimension. Focus
		// and outside touch are set after it is shown, and update() applies them to the window
		// already on screen.
		popupWindow.showAsDropDown(view,
				10,
				context.getResources().getDimensionPixelSize(
						R.dimen.popmenu_yoff));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}
}
