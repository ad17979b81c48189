/*
 * Log settings kept as two bit masks: a level built from LOG_ERROR and LOG_WARN, and a set of
 * source bits that enableLogSources switches on or off. The level constants and the source
 * constants reuse the same bit values, so they belong to separate masks and must not be mixed.
 */
package com.elvora.uas;

public interface IUasLogControl {

	public static final int LOG_ERROR		  = 1 << 0; //    0x1
	public static final int LOG_WARN		  = 1 << 1; //    0x2
	/**
	 * DEBUG enables both lower levels: 0x1 | 0x2 = 0x3.
	 */
	public static final int	LOG_DEBUG		  = LOG_ERROR | LOG_WARN;

	public static final int LOG_BLE_MSGS	  = 1 << 0; //   0x01
	public static final int LOG_BLE_HID_MSGS  = 1 << 1; //   0x02
	public static final int LOG_UAPI_TXRX	  = 1 << 2; //   0x04
	public static final int LOG_CONFIG        = 1 << 3; //   0x08
	public static final int LOG_CONFIG_PARSER = 1 << 4; //   0x10
	public static final int LOG_BLE_CONN	  = 1 << 5; //   0x20
	public static final int LOG_RCU_MGR		  = 1 << 6; //   0x40
	public static final int LOG_DIAGNOSTICS   = 1 << 7; //   0x80
	public static final int LOG_NATIVE_UAPI   = 1 << 8; //  0x100
	public static final int LOG_RFPAL         = 1 << 12;// 0x1000

	void setLogLevel(int logLevel);

	int getLogLevel();

	int getLogSources();

	void enableLogSources(int sources, boolean enabled);

	/**
	 * The bits are distinct, so their sum equals their OR: 0x01+0x08+0x20+0x40+0x1000 = 0x1069.
	 */
	public static final int DEFAULT_LOG_SOURCES = LOG_BLE_MSGS + LOG_CONFIG + LOG_BLE_CONN + LOG_RCU_MGR + LOG_RFPAL;

	public static final int DEFAULT_LOG_LEVEL   = LOG_DEBUG;
	/**
	 * 0x11FF covers bits 0 through 8 (0x1FF, which includes LOG_NATIVE_UAPI) plus LOG_RFPAL
	 * (0x1000).
	 */
	public static final int ALL_LOG_SOURCES		= 0x11FF;
	public static final int LOG_NONE            = 0x0;
}
