/*
 * A GridView that hands its parent a very large AT_MOST height spec, so it measures tall enough to
 * show every row instead of scrolling inside itself.
 */
package com.elraro.core.utils.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridViewNoScroll extends GridView {
	public MyGridViewNoScroll(Context context) {
		super(context);
	}

	public MyGridViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridViewNoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 高度按全部内容测量，使网格不滚动
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so the size is shifted right by 2 to
		// fit the remaining 30 bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
