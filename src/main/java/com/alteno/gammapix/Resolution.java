/*
 * Holds a mutable width/height pair and converts it to and from "WxH" text and android.util.Size.
 */
package com.alteno.gammapix;

import android.util.Size;

public class Resolution {

	private int mWidth;
	private int mHeight;
	
	public Resolution() {
		mWidth = 0;
		mHeight = 0;
	}
	
	public Resolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Splits at the first 'x', so "1920x1080" gives 1920 and 1080. Text without 'x' makes indexOf
	 * return -1, and substring then throws. toString writes the same format, so the two
	 * round-trip.
	 */
	public static Resolution fromString(String string) {
		Resolution resolution = new Resolution(0, 0);
		
		int indexOfX = string.indexOf("x"); //location of the letter 'x' in the string
		resolution.setWidth(Integer.parseInt(string.substring(0, indexOfX)));
		resolution.setHeight(Integer.parseInt(string.substring(indexOfX+1)));
		return resolution;
	}
	
	public static Resolution fromSize(Size size) {
		return new Resolution( size.getWidth(), size.getHeight() );
	}
	
	@Override
	public String toString() {
		return "" + mWidth + "x" + mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}	
	
}
