package com.elraro.core.view;

import android.support.v4.view.ViewPager;

/**
 * 用于{@link ViewPager}的指示器透出的接口
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * 绑定一个ViewPager
	 *
	 * @param view
	 */
	void setViewPager(ViewPager view);

	/**
	 * 绑定一个ViewPager
	 *
	 * @param view
	 * @param initialPosition
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * 通知指示器ViewPager的数据已经改变
	 */
	void notifyDataSetChanged();

	/**
	 * 设置当前的页面
	 */
	void setCurrentItem(int item);

	/**
	 * 设置一个页面改变的监听器
	 *
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
