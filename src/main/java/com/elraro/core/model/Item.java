/*
 * Serializable value whose public string fields Gson fills by matching JSON keys to field names;
 * toString leaves out img.
 */
package com.elraro.core.model;

import java.io.Serializable;

public class Item implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String type;
	public String desc;
	public String url;
	public String img;
	@Override
	public String toString() {
		return "name = " + name+" type = " + type+" desc = " + desc+" url = " + url;
	}
}
