package com.elvora.uas;

import android.content.Context;

import com.elvora.impl.UasImpl;

/**
 * Static factory only; the private constructor blocks instantiation, and every overload forwards
 * to UasImpl.
 */
public class UasInstance {

	private UasInstance() {

	}

	/**
	 * Instantiate UAS module with default configuration
	 *
	 * @param context	Android context instance
	 * @return			UAS instance
	 */
	static public IUas  getIUasInstance(Context context) {
		// Forwards with neither a configuration blob nor log options.
		return UasImpl.getDefaultInstance(context);
	}

	/**
	 * Instantiate UAS module with default configuration
	 *
	 * @param context	Android context instance
	 * @param logCtrl	initial logger options
	 * @return			UAS instance
	 */
	static public IUas  getIUasInstance(Context context, IUasLogControl logCtrl) {
		// Keeps the default configuration but applies the caller's log options.
		return UasImpl.getInstance(context, logCtrl);
	}

	/**
	 * Instantiate UAS module with custom configuration.
	 *
	 * @param context	Android context instance
	 * @param configBlob   UAS configuration text
	 * @return			UAS instance
	 */
	static public IUas  getIUasInstance(Context context, byte[] configBlob) {
		// The configuration text arrives as bytes and is passed on unchanged.
		return UasImpl.getInstance(context, configBlob);
	}

	/**
	 * Instantiate UAS module with custom configuration.
	 *
	 * @param context	Android context instance
	 * @param configBlob   UAS configuration text
	 * @param logCtl    initial logger options
	 * @return			UAS instance
	 */
	static public IUas	getIUasInstance(Context context, byte[] configBlob, IUasLogControl logCtl) {
		// Custom configuration and log options are passed together in a single call.
		return UasImpl.getInstance(context, configBlob, logCtl);
	}
}
