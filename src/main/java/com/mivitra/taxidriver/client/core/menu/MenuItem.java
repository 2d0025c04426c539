/*
 * Describes one menu entry: an id plus title and icon ints, all fixed in the constructor and read
 * via getters.
 */
package com.mivitra.taxidriver.client.core.menu;

public class MenuItem {

	/**
	 * The id constants are distinct values 0 to 7, so each can be one switch case.
	 */
	public static final int PROFILE = 0;
	public static final int C_JOB = 1;
	public static final int M_TRIP = 2;
	public static final int RECEIPT = 3;
	public static final int REPORT = 4;
	public static final int INBOX = 5;
	public static final int ABOUT = 6;
	public static final int EXIT = 7;

	private int mId;
	private int mTitle;
	private int mDrawableIcon;

	public MenuItem(int id, int title, int drawable) {
		mTitle = title;
		mId = id;
		mDrawableIcon = drawable;
	}

	public int getId() {
		return mId;
	}

	public int getIcon() {
		return mDrawableIcon;
	}

	public int getTitle() {
		return mTitle;
	}

}
