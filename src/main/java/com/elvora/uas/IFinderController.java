package com.elvora.uas;

public interface IFinderController {

	/**
	 * Two timing forms: separate on and off delays, or a single lifespan.
	 */
	public boolean findRemote(IFinderCallBack cb, int onDelay, int offDelay);

	public boolean findRemote(IFinderCallBack cb, int lifeSpan);

	public boolean cancelFindRemote();
}
