package com.elvora.uas;

public interface IFinderController {

	/**
	 * Two forms: an alert level with a timeout in milliseconds, or the level alone.
	 */
	public boolean findRemote(IFinderCallBack cb, int level, int timeout);

	public boolean findRemote(IFinderCallBack cb, int level);

	public boolean cancelFindRemote();
}
