/*
 * Holds a grid cell's label text and int image value, set once in the constructor and only read
 * through the getters.
 */
package com.elraro.core.view;

/**
 * 网格项：文字与图标
 */
public class GridViewModle {
	private String txt;
	private int img;

	public GridViewModle(String txt, int img) {
		this.txt = txt;
		this.img = img;
	}

	public String getTxt() {
		return txt;
	}

	public int getImg() {
		return img;
	}
}
