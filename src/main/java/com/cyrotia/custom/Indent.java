package com.cyrotia.custom;

/**
 * Margins of an index tile, in the order of setMargins.
 */
public class Indent {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Indent(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
