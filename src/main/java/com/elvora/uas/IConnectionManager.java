package com.elvora.uas;

/**
 * This interface controls connection manager for
 * different underlying connection technology, like
 * BLE or WiFi
 */
public interface IConnectionManager {

	enum ConnectionManagerType  {
		CONNECTION_MANGAGER_UNKNOWN,
		CONNECTION_MANGAGER_BLE
	}

	/**
	 * Plain public fields. mMatchingRcuType ties a scanned device to its configured RCU type.
	 */
	class ScannedRcu {
		public String 					mAddress;
		public String 					mName;
		public ICfgSupportedRcuType		mMatchingRcuType;
	}

	public interface IConnectionManagerCallback {
		void onScannedListUpdated(ScannedRcu[] rculist);

		/**
		 * Carries the scanned list as it stands once scanning has ended.
		 */
		void onScanEnded(ScannedRcu[] rculist);
	}

	boolean Connect(String address);

	boolean 		StartScan(ICfgSupportedRcuType[] rcuList, IConnectionManagerCallback cb);
	boolean 		StopScan();
	ConnectionManagerType  	getConnectionManagerType();
}
