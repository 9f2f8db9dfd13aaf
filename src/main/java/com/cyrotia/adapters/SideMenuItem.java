/*
 * Data for one side menu row. Both full constructors also copy tag into clearTag; the empty
 * constructor leaves tag null, which SideMenuAdapter draws as a divider.
 */
package com.cyrotia.adapters;

import android.text.Spanned;

public class SideMenuItem {
	public Spanned tag;
	public Spanned clearTag;
	public int iconRes=0;
	public int itemId=0;
	public boolean newLabel = false;
	public SideMenuItem()
	{

	}
	public SideMenuItem(Spanned tag, int iconRes, int itemId)
	{
		this.tag = tag;
		this.iconRes = iconRes;
		this.itemId = itemId;
		newLabel = false;
		clearTag = tag;
	}
	public SideMenuItem(Spanned tag, int iconRes, int itemId, boolean newLabel)
	{
		this.tag = tag;
		this.iconRes = iconRes;
		this.itemId = itemId;
		this.newLabel = newLabel;
		clearTag = tag;
	}
}
