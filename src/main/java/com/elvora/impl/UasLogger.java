package com.elvora.impl;

import android.util.Log;

import com.elvora.libuapi.LibUapi;
import com.elvora.uas.IUasLogControl;

/**
 * Control Uas debug output. Log Source categories, are inspection points within
 * Rcu Access Software (could concern specific RCU device, method, class or just
 * any other output aspect) - ( See IUasLogControl.LOG_SRC_* description in
 * adequate IUas interface definition)
 * 
 * Instantiate once, and store instance for UAS internal use by UAS independent
 * modules (which don't "have" there own UAS objects)
 * 
 * Log Levels influence global verbosity (IUasLogControl.LOG_LEVEL_* attributes
 * ), the lower the level the less printouts to Logging Console.
 */
public class UasLogger implements IUasLogControl {
	private static final String TAG = "UasLog";

	/**
	 * Created lazily by getInstance; all level and source state is static, so it applies even
	 * before an instance exists.
	 */
	private static UasLogger instance = null;

	/**
	 * Minimum product release log level. ( Index into the LibUapi debug level
	 * map)
	 */
	private static final int UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE = 0;

	/**
	 * LOG_RCU_MGR (used by the voice controller) is set and LOG_NATIVE_UAPI is not, so the
	 * LibUapi debug level starts at 0.
	 */
	private static int logSources = DEFAULT_LOG_SOURCES;
	private static int logLevel = DEFAULT_LOG_LEVEL;
	private static Object lock = new Object();

	private UasLogger() {
		// Same values as the static defaults, so creating the default instance causes no LibUapi
		// call.
		this(DEFAULT_LOG_SOURCES, DEFAULT_LOG_LEVEL);
	}

	/**
	 * @param sources
	 * @param dbgLevel
	 */
	private UasLogger(int sources, int dbgLevel) {
		// Sources are applied before the level so that applyLogLevel sees the new state of
		// LOG_NATIVE_UAPI.
		setLogSources(sources);
		applyLogLevel(dbgLevel);
	}

	/**
	 * Read current Log level
	 * 
	 * @return current log level
	 */
	static int readLogLevel() {
		synchronized (lock) {
			return logLevel;
		}

	}

	/**
	 * @return the shared logger instance, created with default settings if
	 *         needed
	 */
	static UasLogger getInstance() {
		// The first caller's settings win; later calls return the existing instance unchanged.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new UasLogger();
				}
			}
		}

		return instance;
	}

	/**
	 * @param sources
	 * @param dbgLevel
	 * @return the shared logger instance, created with the given settings if
	 *         needed
	 */
	static UasLogger getInstance(int sources, int dbgLevel) {
		// The arguments take effect only if this call creates the instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new UasLogger(sources, dbgLevel);
				}
			}
		}

		return instance;
	}

	/**
	 * Log Level applied for subsequent logging output
	 * 
	 * @param level
	 */
	static void applyLogLevel(int level) {
		synchronized (lock) {

			int oldLevel = logLevel;
			logLevel = level;

			// The level indexes this table, so it must be 0 to 3 whenever LOG_NATIVE_UAPI is set
			// and the effective value changes.
			int levelMap[] = { 0, 1, 2, 3 };
			// LibUapi follows logLevel only while source LOG_NATIVE_UAPI is enabled and is otherwise
			// held at 0; it is called only when that effective value changes. With the bit set, 3
			// to 1 sends 1; with it clear, nothing is sent.
			int prevPrdV = ((logSources & LOG_NATIVE_UAPI) != 0) ? oldLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			int newPrdV = ((logSources & LOG_NATIVE_UAPI) != 0) ? logLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			if (prevPrdV != newPrdV)
				LibUapi.Uapi_SetDebugLevel(levelMap[newPrdV]);

			Log.d(TAG, "Changing log Level [" + oldLevel + "] to [" + logLevel
					+ "]");
		}
	}

	/**
	 * Log string on debug level
	 * 
	 * @param src
	 * @param tag
	 * @param logMsg
	 */
	static void logDebug(int src, String tag, String logMsg) {
		// src must share at least one bit with the enabled sources.
		if (0 != (src & logSources) && logLevel >= LOG_DEBUG) {
			Log.d(tag, logMsg);
		}
	}

	/**
	 * Print bytes buffer as String of hex values
	 * 
	 * @param src
	 * @param tag
	 * @param logMsg
	 * @param bytes
	 */
	public static void logBytes(int src, String tag, String logMsg, byte bytes[]) {

		// No level check here; only the source bit gates output. Bytes {0x0A, 0xFF} print as "msg
		// [0A FF]"; an empty array gives "msg ]" because the last slot is the '['.
		if (0 != (src & logSources)) {

			char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'A', 'B', 'C', 'D', 'E', 'F' };

			char[] logStr = logMsg.toCharArray();

			if (null != bytes) {
				char[] uartPacketSymbols = new char[logStr.length + 2
						+ bytes.length * 3];

				System.arraycopy(logStr, 0, uartPacketSymbols, 0,
						logMsg.length());

				uartPacketSymbols[logMsg.length()] = ' ';
				uartPacketSymbols[logMsg.length() + 1] = '[';

				int offset = logMsg.length() + 2;
				for (int cntBytes = 0; cntBytes < bytes.length; cntBytes++) {
					byte nextByte = bytes[cntBytes];
					// Masking before shifting keeps sign extension out of the index: 0xAB gives
					// 0xA0, then 10, then 'A'.
					uartPacketSymbols[offset + cntBytes * 3] = hexDigits[(((nextByte & 0xF0) >> 4))];
					uartPacketSymbols[offset + cntBytes * 3 + 1] = hexDigits[((nextByte & 0x0F))];
					uartPacketSymbols[offset + cntBytes * 3 + 2] = ' ';
				}

				uartPacketSymbols[uartPacketSymbols.length - 1] = ']';
				Log.d(tag, new String(uartPacketSymbols));
			} else {
				// A null buffer appends "<null>" right after the message, without a space.
				char[] logMsgOut = new char[logStr.length + 6];
				System.arraycopy(logStr, 0, logMsgOut, 0, logMsg.length());
				logMsgOut[logMsg.length()] = '<';
				logMsgOut[logMsg.length() + 1] = 'n';
				logMsgOut[logMsg.length() + 2] = 'u';
				logMsgOut[logMsg.length() + 3] = 'l';
				logMsgOut[logMsg.length() + 4] = 'l';
				logMsgOut[logMsg.length() + 5] = '>';
				Log.d(tag, new String(logMsgOut));
			}
		}
	}

	/**
	 * Enables or disables the given log source bits
	 * 
	 * @param src
	 * @param enable
	 */
	static void updateLogSources(int src, boolean enable) {
		synchronized (lock) {

			int bfOld = logSources;
			// Only the given bits change: enabling LOG_NATIVE_UAPI on the defaults gives 0x1169.
			int bfNew = (enable) ? bfOld | src : bfOld & ~src;
			logSources = bfNew;

			int levelMap[] = { 0, 1, 2, 3 };

			// Both sides use the current level, so LibUapi is called only when LOG_NATIVE_UAPI flips.
			int prevPrdV = ((bfOld & LOG_NATIVE_UAPI) != 0) ? logLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			int newPrdV = ((bfNew & LOG_NATIVE_UAPI) != 0) ? logLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			if (prevPrdV != newPrdV)
				LibUapi.Uapi_SetDebugLevel(levelMap[newPrdV]);

			Log.d(TAG, ((enable) ? "enable" : "disable") + " log Source: "
					+ String.format("[0x%08X] -> [0x%08X]", new Object[] {
							Integer.valueOf(bfOld), Integer.valueOf(logSources) }));

		}
	}

	static int readLogSources() {
		synchronized (lock) {
			return logSources;
		}
	}

	/**
	 * Replaces the whole mask, unlike updateLogSources.
	 */
	static void setLogSources(int sources) {
		synchronized (lock) {

			int bfOld = logSources;
			logSources = sources;

			int levelMap[] = { 0, 1, 2, 3 };

			int prevPrdV = ((bfOld & LOG_NATIVE_UAPI) != 0) ? logLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			int newPrdV = ((logSources & LOG_NATIVE_UAPI) != 0) ? logLevel
					: UAS_LOG_LEVEL_MIN_PRODUCT_RELEASE;

			if (prevPrdV != newPrdV)
				LibUapi.Uapi_SetDebugLevel(levelMap[newPrdV]);

			Log.d(TAG, "Changing log Sources "
					+ String.format("[0x%08X] -> [0x%08X]", new Object[] {
							Integer.valueOf(bfOld), Integer.valueOf(logSources) }));

		}
	}

	/**
	 * Logs "logMsg" of LOG_LEVEL_ERROR level
	 * 
	 * @param tag
	 * @param logMsg
	 */
	static void logError(int src, String tag, String logMsg) {
		// Level 0 suppresses errors as well.
		if (0 != (src & logSources) && logLevel >= LOG_ERROR) {
			Log.e(tag, logMsg);
		}
	}

	/**
	 * Logs "logMsg" of LOG_LEVEL_WARNING level
	 * 
	 * @param tag
	 * @param logMsg
	 */
	static void logWarning(int src, String tag, String logMsg) {
		if (0 != (src & logSources) && logLevel >= LOG_WARN) {
			Log.w(tag, logMsg);
		}
	}

	@Override
	public void enableLogSources(int src, boolean enable) {
		updateLogSources(src, enable);
	}

	@Override
	public int getLogLevel() {
		return readLogLevel();
	}

	@Override
	public int getLogSources() {
		return readLogSources();
	}

	@Override
	public void setLogLevel(int level) {
		applyLogLevel(level);
	}

}
