package com.elvora.uas;

/**
 * R class for UAS interface APIs
 */
public final class R {

	private R() {}
}
