/*
 * Callback for a find-remote request; onFinderFinished receives one of the FINDER_ result codes
 * below, with 0 meaning success.
 */
package com.elvora.uas;

public interface IFinderCallBack {
	public static final int FINDER_SUCCESS      = 0;
	public static final int FINDER_TIMED_OUT    = 1;
	public static final int FINDER_CANCELLED    = 2;
	public static final int FINDER_INTERRUPTED  = 3;

	void onFinderFinished(int result);
}
