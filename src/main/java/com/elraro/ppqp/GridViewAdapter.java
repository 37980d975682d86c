/*
 * Binds a list of Item to grid cells. Each cell shows the item's name, loads its image through
 * Volley, and opens the item's page in WebviewActivity when tapped. The adapter owns one request
 * queue built from the context. That context must be an Activity, because the click handler casts
 * it. Positions index straight into the list, which the adapter reads but never modifies.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elraro.core.model.Item;

import java.util.LinkedList;

/**
 * 主页面一页的网格：商品名称与图片，点击打开商品页面
 */
public class GridViewAdapter extends BaseAdapter {
	private Context context;
	private LinkedList<Item> items;
	private RequestQueue mQueue;

	public GridViewAdapter(Context context, LinkedList<Item> items) {
		this.context = context;
		this.items = items;
		// Each adapter creates its own queue, and with it its own Volley dispatcher threads.
		this.mQueue = Volley.newRequestQueue(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the items
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, parent, false);
		}
		final Item item = items.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(item.name);
		final ImageView img = convertView.findViewById(R.id.item_img);
		// Clearing the image first keeps a recycled cell from showing the previous item's picture
		// while the new one loads.
		img.setImageBitmap(null);
		// A maximum width and height of 0 decode the bitmap at full size. The null error listener
		// leaves the cell blank when a load fails.
		mQueue.add(new ImageRequest(item.img, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				img.setImageBitmap(response);
			}
		}, 0, 0, null, null));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewActivity.actionWebView((Activity) context, item.url, item.name);
			}
		});
		return convertView;
	}
}
