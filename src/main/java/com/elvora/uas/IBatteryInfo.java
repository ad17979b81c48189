package com.elvora.uas;

public interface IBatteryInfo {

	/**
	 * 5 * 60000 = 300000 ms, which is five minutes.
	 */
	public final static int DEFAULT_BATTERY_LEVEL_POLL_DELAY = 5 * 60000;

	/*
	 * Synchronous read battery level
	 * only valid when connected to REMOTE.
	 */
	public int readBatteryLevel();

	public boolean registerBatteryLevelHandler(IBatteryLevelHandler handler, int alert);

	public boolean registerBatteryLevelHandler(IBatteryLevelHandler handler, int alert, int pollDelayMsec);

	public int getBatteryLevel();
}
