package com.alteno.gammapix;

import android.hardware.Camera;
import android.support.annotation.NonNull;

/**
 * Holds a resolution.
 */

public class Resolution {
	private int mWidth;
	private int mHeight;

	public Resolution() {
		this.mWidth = 0;
		this.mHeight = 0;
	}

	/**
	 * Values are stored unchecked; zero or negative sizes are accepted.
	 */
	public Resolution(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * Read resolution from a string.
	 * @param stringRepresentation in the form of %wx%h
	 * @return Resolution object with populated members.
	 */
	@NonNull
	static public Resolution fromString(@NonNull String stringRepresentation) {
		int separatorIndex;
		Resolution resolution = new Resolution(0, 0);

		// Splits at the first 'x': "640x480" gives width 640, height 480. With no 'x', substring
		// throws StringIndexOutOfBoundsException. Non-numeric parts throw NumberFormatException.
		separatorIndex = stringRepresentation.indexOf("x");
		resolution.setWidth(Integer.parseInt(stringRepresentation.substring(0, separatorIndex)));
		resolution.setHeight(Integer.parseInt(stringRepresentation.substring(separatorIndex + 1)));
		return resolution;
	}

	/**
	 * Read resolution from a camera size object.
	 * @param size Size object to read from.
	 * @return Resolution object with populated members.
	 */
	@NonNull
	static public Resolution fromSize(@NonNull Camera.Size size) {
	    return new Resolution(size.width, size.height);
    }

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	/**
	 * Return format in the form of:
	 * %wx%h
	 * @return String in the form of %wx%h
	 */
	@Override
	@NonNull
	public String toString() {
	    // The output is the form fromString reads back.
	    return Integer.toString(this.mWidth) + "x" + Integer.toString(this.mHeight);
    }
}
