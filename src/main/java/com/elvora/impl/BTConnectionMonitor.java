package com.elvora.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.IConfigProvider;
import com.elvora.uas.IUasLogControl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class for UasImpl, scans for, connects and notifies callbacks of remotes
 * by device type 
 * 
 */
public class BTConnectionMonitor {
	
	private final static String LOG_TAG = "BTConnectionMonitor";
	
	// Input device BT_Profile id, not public in the SDK
	private final static int INPUT_DEVICE_PROFILE = 4;
	
	// Retry Connecting the Input Profile every N ms in case of error
	private final static int RETRY_DELAY_MS = 3000;
	
	// Timeout for pairing a remote, in seconds
	private final static int PAIR_TIMEOUT_S = 20;
	
	// Delay in seconds after unpairing a known BT LE device prior to pairing again 
	private final static int PAIR_REMOVE_DELAY_S	= 6;
	
	// BT Services
	private Object threadLock = new Object();
	/**
	 * Both are created once in the constructor, and terminate() sets them back to null.
	 */
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	
	// Containing object
	private UasImpl uas = null;
	
	// Instance of Config Provider, used to lookup RCU type
	private IConfigProvider configProvider = null;

	// Instance of RcuEventSink, used to notify of remotes
	private RcuEventSink rcuManager = null;

	// Android Context
	private Context context = null;
	
	// Android BluetoothManager. Present in API 18+
	private BluetoothManager bluetoothManager = null;
	
	// Android Adapter. We need BT !
	private BluetoothAdapter bluetoothAdapter = null;

	// Android Broadcast Event Receiver. For Bluetooth Events
	private BTEventReceiver eventReceiver = null;

	// Whether the Bluetooth adapter is enabled
	private final Object stateLock = new Object();
	/**
	 * enabled is guarded by stateLock and read before any profile connect or retry.
	 */
	private boolean enabled = false;
	
	// Bluetooth Input Profile. Needed for using InputDevice service
	private final Object profileLock = new Object();
	/**
	 * inputProfile is guarded by profileLock and stays null until the Input Device proxy connects.
	 */
	private BluetoothProfile inputProfile = null;
	
	// Inner class used in a map to associate RcuDevice with a BluetoothDevice.
	// Since this class is not needed outside BTConnectionMonitor, no need for
	// external access to its methods
	class DeviceEntry {
		
		// Device Address
		String address = null;
		
		// System Reference to the Device
		BluetoothDevice device = null;
		
		// RCU Interface for the Device
		RcuDevice connection = null;
		
		BluetoothDevice getDevice() { return device; }
		RcuDevice getConnection() { return connection; }
		String getAddress() { return address; }
		
		void setDevice( BluetoothDevice dev ) { device = dev; }
		void setConnection( RcuDevice conn ) { connection = conn; }
		void setAddress( String str ) { address = str; }
	}
	
	// Map of RcuDevice instances identified by AddressString
	private Object connectionsLock = new Object();
	/**
	 * The map is keyed by the address string exactly as getAddress() returns it and guarded by
	 * connectionsLock.
	 */
	private HashMap<String, DeviceEntry>connections = 
			new HashMap<String, DeviceEntry>();
	
	// We process bonded devices on connect, but will not need to
	// process them again
	private  boolean initialScanPending = true;
	
	// Address of the device currently being paired, or null
	private String pairingAddress = null;
	
	/**
	 * Callback for RcuBleConnection 
	 * 
	 */
	RcuDevice.RcuDeviceListener connectionListener = 
			new RcuDevice.RcuDeviceListener() 
	{
		@Override
		public void onConnected(RcuDevice conn) {
			notifyConnected( conn.getBluetoothDevice(), conn.getSupportedRcuType() );
		}
		@Override
		public void onDisconnected(RcuDevice conn) {
			handleDeviceDisconnected( conn.getBluetoothDevice() );
		}
	};
	
	/**
	 * Runs at a scheduled interval to ensure that the Input Device BT Profile
	 * is always available, in case of error.
	 *
	 */
	private Runnable profileConnectRetry = new Runnable() 
	{
		@Override
		public void run() {
			// This is checked without the lock first, then again under profileLock, so a proxy
			// that arrives meanwhile is not requested twice.
			if( inputProfile == null ) {
				synchronized( profileLock ) {
					if( inputProfile == null ) {
						connectProfile();
						// The retry reposts itself every 3000 ms until onServiceConnected stores a
						// proxy.
						handler.postDelayed( profileConnectRetry, RETRY_DELAY_MS );
					}
				}
			}
		}
	};
	
	/**
	 * Listens for BT profile Connection Events related to the Input Device Profile.
	 * When the profile connects, already connected devices are scanned.
	 *
	 */
	private BluetoothProfile.ServiceListener profileListener = 
			new BluetoothProfile.ServiceListener() 
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if( profile == INPUT_DEVICE_PROFILE ) {
				synchronized( profileLock ) {
					// inputProfile is set only here, and that stops profileConnectRetry from
					// rescheduling until the service disconnects.
					inputProfile = proxy;
					UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"BT_PROFILE_INPUT_DEVICE service connected" );
					
					// in case we missed events. We only care about already connected
					// remotes, new remotes will get BT Device Notifications
					handler.post( new Runnable() {
						@Override
						public void run() {
							scanInitialDevices();
						}
					});
					
				}
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if( profile == INPUT_DEVICE_PROFILE ) { 
				synchronized( profileLock ) {
					UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"BT_PROFILE_INPUT_DEVICE service disconnected" );
					// The dead proxy is dropped, so the retry connects the profile again.
					inputProfile = null;
					
					// Unexpected Error, Schedule a Retry
					handler.post( new Runnable() {
						@Override
						public void run() {
							retryProfileConnect();
						}
					} );
				}
			}
		}
	};
	
	/**
	 * The private no-argument constructor keeps every instance tied to its required dependencies.
	 */
	private BTConnectionMonitor() {}
	
	/**
	 *  Constructor. Requires references to UasImpl, IConfigProvider,
	 *  RcuEventSink and Context.
	 */
	public BTConnectionMonitor( UasImpl root, IConfigProvider cfg, RcuEventSink rcuSink, 
			Context appContext) {

		// Read Params
		if( root == null )
			throw new IllegalArgumentException( "BTConnectionMonitor: uas=[null]" );
		uas = root;
		if( cfg == null )
			throw new IllegalArgumentException( "BTConnectionMonitor: config=[null]" );
		configProvider = cfg;
		if( rcuSink == null )
			throw new IllegalArgumentException( "BTConnectionMonitor: rcuMgr=[null]" );
		rcuManager = rcuSink;
		if( appContext == null )
			throw new IllegalArgumentException( "BTConnectionMonitor: context=[null]" );
		// The application context is kept so the registered receiver does not hold the caller's
		// Activity.
		context = appContext.getApplicationContext();
		
		// Check for Supported hardware
		PackageManager pkgManager = context.getPackageManager();
		// Without FEATURE_BLUETOOTH_LE, no thread, handler or receiver is created.
		if( pkgManager != null && 
			pkgManager.hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
	
			// Grab Access to System Level BT ...
			bluetoothManager = (BluetoothManager)
					context.getSystemService( Context.BLUETOOTH_SERVICE );
			if( bluetoothManager != null ) {
				bluetoothAdapter = bluetoothManager.getAdapter();
				if( bluetoothAdapter != null ) {
					// enabled starts from the adapter's current state, so enable() posts a retry
					// only after a real off-to-on change.
					enabled = bluetoothAdapter.isEnabled();
					UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"BtAdapter available. Enabled: " + enabled );
				}
				else {
					UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"Cannot Retrieve BluetoothAdapter" );
				}
			}
			else {
				UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"BluetoothManager Not Available" );
			}
			
			// A single HandlerThread serves all callbacks, posts and delays in this monitor.
			if( handlerThread == null ) {
				synchronized( threadLock ) {
					if( handlerThread == null ) {
						handlerThread = new HandlerThread( "BTEventReceiver" );
						handlerThread.start();
						handler = new Handler( handlerThread.getLooper() );
					}
				}	
			}
			
			// Register for Bluetooth Events
			handler.post( new Runnable() {
				@Override
				public void run() {
					// Registration runs on the handler thread, and it posts the first profile
					// connect at its end.
					registerReceiver();
				}
			} );
		}
		else {
			UasLogger.logWarning( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
					"FEATURE_BLUETOOTH_LE Not Supported on this device. Exiting" );
		}
	}

	/**
	 * Looks up the internal connection table for the provided address
	 * @param deviceAddress
	 * The Address of the Bluetooth Device
	 * @return
	 * A BluetoothDevice found in list or null if not found
	 */
	private BluetoothDevice getDevice( String deviceAddress ) {

		synchronized( connectionsLock ) {
			
			DeviceEntry dc = getEntry( deviceAddress );
			
			if( dc != null ) 
				return dc.getDevice();
			else
				return null;
		}
	}
	
	/**
	 * Looks up the internal connection table for the DeviceEntry for the provided address
	 * @param deviceAddress
	 * The Address of the Bluetooth Device
	 * @return 
	 * Table entry for the Bluetooth Device. including its RCUDevice handle or null.
	 */
	private DeviceEntry getEntry( String deviceAddress ) {
		
		synchronized( connectionsLock ) {
			
			DeviceEntry dc = connections.get( deviceAddress );
			
			return dc;
		}
	}

	/**
	 * Looks up the internal connection table for the RCUDevice Handle associated with 
	 * the provided address
	 * @param deviceAddress
	 * The Address of the Bluetooth Device
	 * @return
	 * A RCUDevice handle for the provided address or null.
	 */
	private RcuDevice getConnection( String deviceAddress ) {
		
		synchronized( connectionsLock ) {
			
			DeviceEntry dc = getEntry( deviceAddress );
			
			if( dc != null ) 
				return dc.getConnection();
			else
				return null;
		}
	}
	
	/**
	 * Attempts to Connect BT Profile Input Device
	 */
	private void connectProfile() {
		
		if( inputProfile == null ) {
			
			synchronized( profileLock ) {
			
				if( inputProfile == null ) {
					
					// The lock order is profileLock, then stateLock. getProfileProxy is only
					// called while enabled, so the adapter is non-null here.
					synchronized( stateLock ) {
						
						if( enabled ) {

							UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
								"BT_PROFILE_INPUT_DEVICE Connecting Now.." );

							bluetoothAdapter.getProfileProxy(
									context, profileListener, INPUT_DEVICE_PROFILE);
						}
						else {
							UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
									"BluetoothAdapter Not Available" );
						}
					}
				}
			}
		}
	}

	/**
	 * Removes an entry from the internal device connection table for the provided address
	 * @param address
	 * The Address of the Bluetooth Device
	 */
	private void removeConnection( String address ) {
		
		synchronized( connectionsLock ) {
			
			connections.remove( address );
		}
	}
	
	/**
	 * Adds an entry for the BT Device Address to the internal connection table
	 * with the specified BT Device, RCUDevice Handle
	 * @param deviceAddress
	 * The Address for the BT Device
	 * @param dev
	 * The BT Device handle
	 * @param conn
	 * The RCUDevice handle
	 */
	private void addConnection( String deviceAddress, 
			BluetoothDevice dev, RcuDevice conn ) {
		
		synchronized( connectionsLock ) {
			
			// At most one entry exists per address. A second add is logged and leaves the first
			// entry untouched.
			DeviceEntry dc = connections.get( deviceAddress );
			
			// Error Checking, we're currently only supporting 1 per connection
			if( dc == null ) {
				dc = new DeviceEntry();
				dc.setAddress( deviceAddress );
				dc.setDevice( dev );
				dc.setConnection( conn );
				connections.put( deviceAddress, dc );
			}
			else {
				UasLogger.logError( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"addConnectionToList(" + deviceAddress + 
						"): Address already has connection!!" );
			}
		}
	}
	
	/**
	 * Checks the provided list of BluetoothDevice for matches to Supported RCU Types
	 * @param bluetoothDevices
	 * List of BluetoothDevice
	 */
	private void processBondedDevices( List<BluetoothDevice>bluetoothDevices ) {
		
		for( BluetoothDevice d : bluetoothDevices ) {
			
			ICfgSupportedRcuType type = findMatchingType( d );
			
			if( type != null ) {
				UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"Found BT Dev [" + d.getAddress() + ", " + d.getName() + 
						"] matching cfg [" + type.getRcuType() + "]" );
				handleDeviceFound( d, type );
			}
			else {
				UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"Found BT Dev [" + d.getAddress() + ", " + d.getName() + 
						"] with no matching cfg" );
			}
		}
	}
	
	/**
	 * Attempts to remove an existing pairing with the given BluetoothDevice
	 * @param device
	 * BluetoothDevice for which an existing pairing is attempting to be unpaired
	 */
	private void removeBond( BluetoothDevice device )
	{
		// removeBond is hidden, so it is called via reflection
		try {
			// removeBond is invoked by reflection. Any failure is logged and swallowed, and the
			// caller's 6 s delay still applies.
			Class<?>cls = device.getClass();
			Method m = cls.getMethod( "removeBond" );
			m.invoke( device );
		} catch (Exception e) {
			UasLogger.logError(IUasLogControl.LOG_BLE_CONN, LOG_TAG,
					"Exception during unpair:\n" + 
							e.getMessage() );
		}
	}
	
	/**
     * Initial scan of devices for available remotes
     */
    private void scanInitialDevices() {
    	
		synchronized( profileLock ) {

			if( initialScanPending ) {
				// The flag is cleared before scanning, so a later service reconnect never rescans,
				// even when no devices are returned.
				initialScanPending = false;
		
				List<BluetoothDevice> devices = getConnectedDevices();
				if( devices != null ) {
					UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"Found [" + devices.size() + 
							"] devices for INPUT_DEVICE profile" );
					processBondedDevices( devices );
				}
			}
		}
    }

    /**
     * Reschedules a retry
     */
    private void retryProfileConnect() {
    	
		synchronized( stateLock )
		{
			if( enabled ) {
				// This only schedules a retry. profileConnectRetry still does nothing once
				// inputProfile is set.
				handler.postDelayed( profileConnectRetry, RETRY_DELAY_MS );
			}
		}
    }

    /**
     * Matches a peripheral device address against the configured address ranges.
     *
     * @param cfg
     * the ICfgSupportedRcuType to use
     * @param testName
     * the address to test
     * @return
     * 5 if the address is in a configured range, -1 if it is in none,
     * or 0 if no ranges are configured
     */
	int matchAddressRange( ICfgSupportedRcuType cfg, String testName ) {
		
		int        rank  = 0;
		List<String[]> ranges = cfg.getRcuAddressRange(); 

		if( ranges != null && ranges.size() > 0 ) {
			// Once ranges exist, an address in none of them returns -1, which excludes the config
			// in findMatchingType.
			rank = -1;
			for( String r[] : ranges ) {
				// The bounds are inclusive, and each entry needs r[0] as the low end and r[1] as
				// the high end. The comparison is lexicographic and ignores case, so
				// "00:1a:12:34:56:78" lies in "00:1A:00:00:00:00".."00:1A:FF:FF:FF:FF" only
				// because both sides share the same fixed width.
				if( testName.compareToIgnoreCase( r[0] ) >= 0 &&
					testName.compareToIgnoreCase( r[1] ) <= 0 ) {
					rank = 5;
					break;
				}
			}
		}
		return rank;
	}
	
	/**
	 * Returns the Bluetooth adapter
	 */
	BluetoothAdapter getAdapter() {
		return bluetoothAdapter;
	}
	
	/**
	 * Gets the Handler of the monitor thread
	 * @return the handler, or null if the thread is not running
	 */
	public Handler getHandler() {
		
		// getHandler returns null after terminate(), or when the constructor found no BLE support.
		synchronized( threadLock ) {
			if( handlerThread != null && handler != null ) {
				return handler;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * Compares provided device to configured types and determines
	 * the highest ranked matching type.
	 * @param device
	 * Bluetooth Device to match
	 * @return
	 * Highest ranked cfg match or null if no matches
	 */
	ICfgSupportedRcuType findMatchingType( BluetoothDevice device ) {
		
		if( configProvider == null ) {
			return null;
		}

		ICfgSupportedRcuType matchingType = null;
		String name = device.getName();
		String addr = device.getAddress();
		int score = 0;

		// Get the current rc configurations from the config provider
		ICfgSupportedRcuType currentRcuTypes[] = 
				configProvider.getSupportedRcuTypes();

		if( currentRcuTypes != null && currentRcuTypes.length > 0 ) {
		
			// Loop through each RC type config and test
			for( ICfgSupportedRcuType supportedConfig : currentRcuTypes ) {

				int nameRank = 0;
				int addrRank = 0;
				
				// Use name matching if Name is available
				if( name != null ) {
					nameRank = matchName( supportedConfig, name );
				}
				
				// Try to match up with address
				if( addr != null ) {
					addrRank = matchAddressRange( supportedConfig, addr );
				}
				// matchName never returns below 0, so only an address outside every configured
				// range vetoes a config. It then scores 0 and is skipped, even on an exact name
				// match.
				if( nameRank < 0 || addrRank < 0 ) {
					nameRank = 0;
					addrRank = 0;
				}
				if( (nameRank + addrRank) > 0 ) {
					// The score must be strictly higher to replace the match, so on a tie the
					// earlier config in the array wins. For example, exact name 3 plus address in
					// range 5 gives 8, which beats a prefix-only 1 with no ranges configured.
					if( (nameRank + addrRank) > score ) {
						UasLogger.logDebug( IUasLogControl.LOG_CONFIG, LOG_TAG,
								"Device [" + addr + "] matches CFG [" 
										+ supportedConfig.getRcuType() + "], rank:" + (nameRank + addrRank) );
						matchingType = supportedConfig;
						score = nameRank + addrRank;
					}
					else if( (nameRank + addrRank) == score ) {
						UasLogger.logWarning( IUasLogControl.LOG_CONFIG, LOG_TAG,
								"UAS Misconfiguration. Device [" + addr + "] matches CFG [" 
										+ matchingType.getRcuType() + "] and [" 
										+ supportedConfig.getRcuType() + "], rank:" + (nameRank + addrRank) );
					}
				}
			}
		}
		
		return matchingType;
	}
	
	/**
	 * Generates a Diagnostic Dump of the current BT State
	 * @return
	 * A string containing diagnostic info for all tracked connections
	 */
	String getDiagnostics()
	{
		StringBuilder sb = new StringBuilder( "BTConnectionMonitor Diagnostics\n" );
		// connections.size() is read before connectionsLock is taken.
		sb.append( "Have [" + connections.size() + "] Connections:\n" );
		
		synchronized( connectionsLock ) {
			
			for( DeviceEntry e : connections.values() ) {
				RcuDevice conn = e.getConnection();
				sb.append( "bleConn: " + conn + "\n" );
				sb.append( conn instanceof RcuBleUugConnection ? ((RcuBleUugConnection)conn).describeState() : "\n" );
			} 
		}
		
		return sb.append( "\n" ).toString();
	}
	
	/**
	 * Retrieves the devices connected for the Input Device BT Profile.
	 * 
	 * @return List<BluetoothDevice>
	 * Connected devices, or null if the profile is not available.
	 */
	final List<BluetoothDevice>getConnectedDevices() {
    	
    	synchronized( profileLock ) {
			
    		if( inputProfile != null ) {
    			// This is only reached when inputProfile is non-null. With no proxy the method
    			// returns null and scanInitialDevices skips the scan.
    			return inputProfile.getConnectedDevices();
    		}
    		return null;
		}
    }
    
    int matchName( ICfgSupportedRcuType cfg, String testName )
	{
		// Ranks are exact 3, ignore-case 2 and prefix 1. Lists are tried in that order and the
		// first hit stops the search, so a name on several lists gets the highest rank.
		int       rank = -1;
		String    names[] = cfg.getExactMatchNames();
		String    inames[] = cfg.getIgnoreCaseMatchName();
		String    pnames[] = cfg.getPrefixMatchName();

		if( (names == null  || names.length == 0)  && 
			(inames == null || inames.length == 0) && 
		    (pnames == null || pnames.length == 0) )
		{
			// With no name lists configured, the name neither helps nor excludes.
			rank = 0;
		}
		else
		{
			if( names != null && names.length > 0 )
			{
				for( String n : names )
				{
					if( n.equals(testName) )
					{
						rank = 3;
						break;
					}
				}
			}

			if( rank < 0 && inames != null && inames.length > 0 )
			{
				for( String n : inames )
				{
					if( n.equalsIgnoreCase(testName) )
					{
						rank = 2;
						break;
					}
				}
			}

			if( rank < 0 && pnames != null && pnames.length > 0 )
			{
				for( String n : pnames )
				{
					// The prefix test is case-sensitive, unlike the ignore-case list.
					if( testName.startsWith(n) )
					{
						rank = 1;
						break;
					}
				}
			}
		}
		// A name that misses every configured list also ends as 0, not negative, so it never
		// vetoes in findMatchingType.
		if( rank < 0 )
		{
			rank = 0;
		}
		return( rank );
	}

	/**
	 * Called when the Bluetooth Adapter has been disabled.
	 * Close all active connections, clear all caches.
	 */
	void disable() {
		synchronized( stateLock ) {
			
			if( enabled ) {
				// Setting enabled to false stops retryProfileConnect and connectProfile from
				// trying again until enable().
				enabled = false;

				synchronized( connectionsLock ) {
					
					// Iterate over a copy, notifyLost removes entries from the map
					for( DeviceEntry e : new ArrayList<DeviceEntry>( connections.values() ) ) {
						// The lock order here is stateLock, then connectionsLock.
						notifyLost( e.getConnection().getBluetoothDevice(), true );
					}
					// notifyLost with toCache already removed each entry. This clear covers any
					// entry whose connection lookup returned null.
					connections.clear();
				}
			}
		}
	}
	
	/**
	 * A BT device disconnected. Not the same as an ACL Disconnect, this indicates
	 * that one of our services disconnected.
	 * @param device
	 * BluetoothDevice that the disconnect occurred for
	 */
	void handleDeviceDisconnected( final BluetoothDevice device ) {

		// Only a disconnect for an address already in the table is reported. The entry is left in
		// place for a later reconnect.
		RcuDevice conn = getConnection( device.getAddress() );
		
		// Only report if we currently have a connection
		if( conn != null ) {
		
			final RcuDevice connection = conn;
			handler.post( new Runnable(){
				@Override
				public void run() 
				{ 
					UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"onDeviceDisconnected(" + device.getAddress() + ")" );
					rcuManager.onError( connection.getAddress() );
				}
			});
		}
	}
	
	/**
	 * A new RCU Device has been identified
	 * @param device
	 * BluetoothDevice that was found
	 * @param type
	 * Matching supported RCU type
	 */
	void handleDeviceFound( BluetoothDevice device, ICfgSupportedRcuType type ) {
		
		RcuDevice conn = null;
		
		synchronized( connectionsLock ) {

			// connectionsLock is reentrant, so the nested lookups and addConnection take it again
			// without blocking.
			conn = getConnection( device.getAddress() );
			if( conn == null ) {
			
				UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"onDeviceFound(" + device.getAddress() + "): Creating new Connection" );
				
				conn = BleRcuFactory.createRcuConnection( context, this, getHandler(), 
						type, device, connectionListener );
				addConnection( device.getAddress(), device, conn );
			}
			if( conn != null ) {
				// connect runs for a newly created entry and for an existing one alike, so
				// repeated ACL or bond events reconnect the same RcuDevice.
				conn.connect( device );
			}
		}

		// Now notify rcuManager that device was found
		if( conn != null ) {
			final RcuDevice found = conn;
			// rcuManager is called from the handler thread, outside connectionsLock.
			handler.post( new Runnable(){
				@Override
				public void run() 
				{ 
					rcuManager.onInfo( found.getAddress() ); 
				}
			});
		}
	}
	
	/**
	 * Handles an ACL disconnect broadcast.
	 */
	void handleAclDisconnected( Context context, Intent intent ) {
		Bundle b = intent.getExtras();
		Object o = null;
		if( b != null ) {
			o = b.get( BluetoothDevice.EXTRA_DEVICE );
		}
		// Intents without a BluetoothDevice extra are ignored.
		BluetoothDevice device = o instanceof BluetoothDevice ? (BluetoothDevice)o : null;
		if( device != null ) {
			UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
					"handleAclDisconnected(" + device.getAddress() +  ")" );
			notifyLost( device, false );
		}
	}
	
	/**
	 * Called when the Bluetooth Adapter has been enabled.
	 */
	void enable() {
		synchronized( stateLock ) {
			
			if( !enabled ) {
				enabled = true;
				// A retry is only posted on the false-to-true transition, so repeated enable
				// broadcasts do not stack retries.
				handler.post(profileConnectRetry);
			}
		}
	}
	
	/**
	 * Handles a bond state change broadcast.
	 */
	void handleBondStateChanged( Context context, Intent intent ) {
	
		Bundle b = intent.getExtras();
		Object o = null;
		if( b != null ) {
			o = b.get( BluetoothDevice.EXTRA_DEVICE );
		}
		BluetoothDevice device = o instanceof BluetoothDevice ? (BluetoothDevice)o : null;
		if( device != null ) {
			String addr = device.getAddress();
			// A missing bond state reads as -1 and matches no case.
			switch( intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, -1 )) {
			
				case BluetoothDevice.BOND_BONDED:			// 12
					
					ICfgSupportedRcuType type = findMatchingType( device );
					if( type != null ) {
						UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
								"handleBondStateChanged(" + addr + "): Paired!" );
						
						// Is this the connection we just created a bond for?
						if( pairingAddress != null && 
							pairingAddress.equalsIgnoreCase( device.getAddress() ) ) {
							
							// Clearing pairingAddress here lets later ACL connects for this device
							// go through handleDeviceFound again, and it keeps the pairing timeout
							// silent.
							pairingAddress = null;
							UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
									"handleBondStateChanged(" + addr + 
									"): Pairing completed!" );
							
							// Process it
							handleDeviceFound( device, type );
						}
					}
					break;
					
				case BluetoothDevice.BOND_BONDING:			// 11
					UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"handleBondStateChanged(" + addr + "): Pairing!" );
					break;
					
				case BluetoothDevice.BOND_NONE:				// 10
					UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"handleBondStateChanged(" + addr + "): Unpaired!" );
					// A device that lost its bond is closed and dropped from the table, not merely
					// disconnected.
					notifyLost( device, true );
					break;
			}
		}
	}
	
	/**
	 * A BT device has connected; notifies rcuManager that it is ready.
	 * @param device
	 * BluetoothDevice that connected
	 * @param type
	 * Matching supported RCU type
	 */
	void notifyConnected( BluetoothDevice device, ICfgSupportedRcuType type ) {

		synchronized( connectionsLock ) {

			RcuDevice conn = getConnection( device.getAddress() );
			
			if( conn != null ) {
				final RcuDevice connection = conn;
				handler.post( new Runnable(){
					@Override
					public void run() 
					{ 
						UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
								"onDeviceConnected(" + device.getAddress() + ")" );
						rcuManager.onDeviceReady( connection.getConnection(), type );
					} 
				});
			}
			else {
				UasLogger.logError( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"onDeviceConnected(" + device.getAddress() + ") but conn not in List!!" );
			}
		}
	}
	
	/**
	 * A BT device was lost. Disconnects its connection and, if requested,
	 * closes it and removes it from the table.
	 * @param device
	 * BluetoothDevice that was lost
	 * @param toCache
	 * Whether to close and remove the connection
	 */
	void notifyLost( BluetoothDevice device, boolean toCache ) {

		synchronized( connectionsLock ) {

			RcuDevice conn = getConnection( device.getAddress() );
			
			if( conn != null ) {
				
				UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"onDeviceLost(" + device.getAddress() + ")" );
				// The connection is always disconnected. Unless toCache is set, the entry stays in
				// the table, so a later ACL connect reuses the same RcuDevice.
				conn.disconnect( device );
					
				if( toCache ) {
 					
					// Close our Connection
					conn.close();
					
					final RcuDevice connection = conn;
					
					// remove it from the table so we can  
					// handle any new connection events we get for it
					removeConnection( conn.getAddress() );
					handler.post( new Runnable(){
						@Override
						public void run() 
						{ 
							// This is posted to the handler thread, so rcuManager hears of the
							// loss after connectionsLock is released.
							rcuManager.onWarning( connection.getAddress() ); 
						}
					});
				}
			}
		}
	}

	/**
	 * Handles an ACL connect broadcast.
	 */
	void handleAclConnected( Context context, Intent intent ) {

		Bundle b = intent.getExtras();
		Object o = null;
		if( b != null ) {
			o = b.get( BluetoothDevice.EXTRA_DEVICE );
		}
		BluetoothDevice device = o instanceof BluetoothDevice ? (BluetoothDevice)o : null;

		if( device != null ) {

			UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
					"handleAclConnected(" + device.getAddress() + ", " 
							+ device.getName() + ")" );

			// Is this the connection we just created a bond for?
			if( pairingAddress != null && 
					pairingAddress.equalsIgnoreCase( device.getAddress() ) ) {

				// While this address is pairing, the BOND_BONDED broadcast drives
				// handleDeviceFound, not the ACL connect.
				UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"handleAclConnected(" + device.getAddress() + 
						" ignored during bonding" );
			}
			else {
				ICfgSupportedRcuType type = findMatchingType( device );
				if( type != null ) {
					handleDeviceFound( device, type );
				}
			}
		}
	}
	
	/**
	 * Requests that the specified device be unpaired/removed 
	 * as a bonded device and re-paired.
	 */
	void handleAppConnect( final BluetoothDevice dev ) {

		if( dev != null ) {

			UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
					"handleAppRequestedConnect(" + dev.getAddress() + ", " + dev.getName() + ")" );

			ICfgSupportedRcuType type = findMatchingType( dev );
			if( type != null ) {
				
				int delay = 0;

				// Only if it's bonded, remove existing bond
				if( isBonded( dev ) ) {
					UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"handleAppRequestedConnect(" + dev.getAddress() + 
							"): removing stale pairing.." );

					removeBond( dev );
					// 6 s × 1000 gives a 6000 ms wait before createBond. The wait is 0 ms when no
					// bond existed.
					delay = PAIR_REMOVE_DELAY_S * 1000;
				}

				// Wait before pairing so we don't try to pair too soon after unpairing.
				handler.postDelayed( new Runnable() 
				{
					@Override
					public void run() 
					{ 
						// Mark that this device is in the process of pairing
						pairingAddress = dev.getAddress();
						// pairingAddress is set before createBond, so the BONDING, BONDED and ACL
						// broadcasts for this address are recognised as this pairing.
						dev.createBond();

						handler.postDelayed( new Runnable() {

							@Override
							public void run()
							{
								// This runs 20 000 ms after createBond. If BOND_BONDED already
								// cleared pairingAddress, nothing is logged.
								String addr = pairingAddress;
								pairingAddress = null;
								if( addr != null ) { 
									UasLogger.logDebug(IUasLogControl.LOG_BLE_CONN, LOG_TAG, "Timeout during pairing." );
								}

							} 

						} , PAIR_TIMEOUT_S*1000 );
					} 
				}, delay );
			}
			else {
				UasLogger.logWarning( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
						"handleAppRequestedConnect(" + dev.getAddress() + 
						"): No matching Config. Ignored" );
			}
		}
	}

	boolean isBonded( BluetoothDevice device ) {
		// The device is compared with BluetoothDevice.equals against the adapter's current bonded
		// set.
		for( BluetoothDevice d : bluetoothAdapter.getBondedDevices() ) {
			if( device.equals(d) )
				return true;
		}
		return false;
	}
	
	/**
	 * Handles a UUID broadcast by logging the received service UUIDs.
	 */
	void handleUuidRcvd( Context context, Intent intent ) {

		Bundle b = intent.getExtras();
		Object o = null;
		if( b != null ) {
			o = b.get( BluetoothDevice.EXTRA_DEVICE );
		}
		BluetoothDevice device = o instanceof BluetoothDevice ? (BluetoothDevice)o : null;

		// device can be null here, in which case the UUIDs are logged with a null address.
		String addr = device != null ? device.getAddress() : null;
		Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

		// Iterate through discovered set of uuids 
		if( uuids != null && uuids.length > 0 ) {
			for (Parcelable p : uuids) {
				if( p instanceof ParcelUuid ) {
					UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
							"handleUuidRcvd(" + addr + 
							"): UUID: [" + ((ParcelUuid)p).getUuid().toString() + "]" );
				}
				else {
					UasLogger.logError( IUasLogControl.LOG_BLE_CONN, LOG_TAG, 
					"handleUuidRcvd(): Received Parcelable not Uuid: " + p );
				}
			}
		}
	}

	/**
	 * Registers the receiver for applicable Bluetooth Broadcast events.
	 */
	void registerReceiver() {

		// Register for BT Intents 
		if( context != null && bluetoothManager != null && bluetoothAdapter != null ) {
			
	 		// The receiver is created only when context, manager and adapter are all present.
	 		eventReceiver = new BTEventReceiver( uas, this );

			// Register eventReceiver for Bluetooth related actions
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_UUID);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			
			// Input profile actions are not public constants, so the literals are used
			filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
			filter.addAction("android.bluetooth.input.profile.action.REPORT");
			
			// SYSTEM_HIGH_PRIORITY puts this receiver first among ordered broadcast receivers.
			filter.setPriority( IntentFilter.SYSTEM_HIGH_PRIORITY );
			context.registerReceiver( eventReceiver, filter );
			
			// This starts the profile connect and retry loop once broadcasts are being received.
			handler.post(profileConnectRetry);
		}
		else {
			UasLogger.logWarning( IUasLogControl.LOG_BLE_CONN, LOG_TAG, "init(): Unsupported!" );
		}
	}

	/**
	 * Unregisters the receiver, drops all connections and stops the handler thread.
	 */
	void terminate() {

		UasLogger.logDebug( IUasLogControl.LOG_BLE_CONN, LOG_TAG, "term()" );
		
		// Remove bluetooth receiver
		if( eventReceiver != null ) {
			// unregisterReceiver is only called when registerReceiver actually created a receiver.
			context.unregisterReceiver( eventReceiver );
		}
		eventReceiver = null;

		// connectionsLock is taken before threadLock, as handleDeviceFound takes them.
		synchronized( connectionsLock ) {

			// Iterate over a copy, notifyLost removes entries from the map
			for( DeviceEntry e : new ArrayList<DeviceEntry>( connections.values() ) ) {
				notifyLost( e.getConnection().getBluetoothDevice(), true );
			}
			connections.clear();
		}

		synchronized( threadLock ) {
			// quit drops any runnables still queued, including pending retries and the pairing
			// timeout. Without BLE support, or on a second terminate, there is no thread.
			if( handlerThread != null ) {
				handlerThread.quit();
			}
			handlerThread = null;
			handler = null;
		}
	}
}
