package com.alteno.gammapixapp.activity;

/**
 * Notify any Activity listener that there is a new activity for the user to
 * consider.
 */
public interface NewActivityListener {
	/**
	 * Takes no arguments; the listener must look up what is new itself.
	 */
	public void onNewActivity();
}
