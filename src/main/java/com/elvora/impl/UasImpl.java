package com.elvora.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvora.uas.ICfgConnectionManager;
import com.elvora.uas.ICfgRcuConnectionParams;
import com.elvora.uas.IConfigProvider;
import com.elvora.uas.IConnectionManager;
import com.elvora.uas.IRcuConnectionEventCallback;
import com.elvora.uas.IRcuManager;
import com.elvora.uas.IRfPal;
import com.elvora.uas.IUas;
import com.elvora.uas.IUasLogControl;
import com.elvora.uas.IVoiceRecognitionController;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The main application class that provides access to user applications.
 * This class is a singleton that cannot be instantiated.
 * The way to obtain an instance is to use the {@link #getDefaultInstance(Context) }
 * or the other static getInstance methods for the
 * {@link com.elvora.uas.IUas}.
 *
 * When the UAS Client calls the close() the singleton is released and subsequent calls to
 * {@link #getDefaultInstance(Context) } will create a new instance.
 *
 * The singleton keeps internal references for the instantiated
 * {@link com.elvora.uas.IRfPal} and
 * {@link com.elvora.uas.IRcuManager}
 * and shuts them down on close().
 *
 *
 */
public class UasImpl implements com.elvora.uas.IUas {
    private static final String  CONFIG_FILE = "UasConfig.xml";

	private static final String TAG = "UAS";
    private static volatile UasImpl instance = null;
    /**
     * Both overrides are static. They are read only when a new instance is built, and close does
     * not reset them.
     */
    private static IUasLogControl overrideLogControl = null;
    private static byte[] configBytes = null;
    private static Object lock = new Object();

    private IVoiceRecognitionController voiceRecogController;
    private Context context = null;
    private UasLogger logControl = null;
    private IConfigProvider configProvider = null;
    private RcuManager rcuManager = null;
    private RfPalImpl rfPal = null;
    private BTConnectionMonitor connectionHub = null;
    private ArrayList<IConnectionManager> connectionManagers = new ArrayList<IConnectionManager>();

	// Hidden constructor
    private UasImpl(Context context) {
		// Only the application context is kept, so the singleton does not hold on to the caller's
		// Activity or Service.
		this.context = context.getApplicationContext();

        UasLogger logControl;
        if (overrideLogControl==null)
            logControl = UasLogger.getInstance();
        else
            logControl = UasLogger.getInstance(overrideLogControl.getLogSources(), overrideLogControl.getLogLevel());
        
        this.logControl = logControl;

        // Without config bytes configProvider stays null, so the permission check below throws and
        // getInstance returns null.
        byte[] configBytes = loadConfigBytes();
        if (configBytes!=null) {
            UasConfigParser parser = new UasConfigParser();
            this.setConfigProvider(parser.parse(configBytes));
        } else {
            UasLogger.logError(IUasLogControl.LOG_CONFIG, TAG, "Cannot load Config. Check config file!!");
        }

        // Permissions are checked before any manager is created, so a refusal leaves nothing
        // running.
        if (!checkPermissions(this.context, this.configProvider)) {
            throw new SecurityException("Missing Permissions");
        }
        // RcuManager must exist first because RfPalImpl and BTConnectionMonitor are built on it.
        this.setRcuManager(new RcuManager(this.context));
        this.rcuManager.addRcuConnectionEventCallback(connectionEventCallback);

        this.setRfPal(new RfPalImpl(this.context, this.rcuManager));
        this.setConnectionHub(new BTConnectionMonitor(this, this.getConfigProvider(),
                this.rcuManager.asSessionCallbacks(),this.context));

        ICfgConnectionManager connectionManagerConfig = this.configProvider.getConnectionManagerConfig();

        // The BLE connection manager exists only when enabled in the config. Otherwise
        // getConnectionManager returns null for its type.
        if (connectionManagerConfig!=null && connectionManagerConfig.isBleConnectionManagerEnabled()) {
            this.connectionManagers.add(new BleConnectionManager(this.connectionHub));
        }
        UasLogger.logDebug(IUasLogControl.LOG_CONFIG, TAG, this.getConfigName());
	}

    /**
	 * Returns the singleton, creating it on first use.
	 * @param c the context
	 * @return the instance, or null if it could not be created
	 */
	static UasImpl getInstance(Context c) {
        // Double-checked under lock. Any failure in the constructor is logged and leaves instance
        // null, so the next call tries again.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    try {
                        instance = new UasImpl(c);
                    } catch (SecurityException exp) {
                        UasLogger.logDebug(IUasLogControl.LOG_CONFIG, "TAG", "Missing Permissions. Cannot Continue");
                        instance = null;
                    } catch (Exception e) {
                        UasLogger.logDebug(IUasLogControl.LOG_CONFIG, "TAG", "Unknown exception. Cannot Continue");
                        instance = null;
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
	}

    /** Get default instance of IUas
     *@param context
     * @return the IUas object
     */
    public static IUas getDefaultInstance(Context context) {
        return getInstance(context, null, null);
    }

    /** Get instance of IUas with specified LogControl parameters.
     *
     * @param context
     * @param logControl
     * @return the IUas object
     */
    public static IUas getInstance(Context context, IUasLogControl logControl) {
        return getInstance(context, null, logControl);
    }

    /** Get instance of IUas. Pass Config file as byte array
     *
     * @param context
     * @param configBytes
     * @return the IUas object
     */
    public static IUas getInstance(Context context, byte[] configBytes) {
        return getInstance(context, configBytes, null);
    }


    /** Use parameters for config file and logControl for instance
     *
     * @param context
     * @param configBytes
     * @param logControl
     * @return the IUas object
     */
    public static IUas getInstance(Context context, byte[] configBytes, IUasLogControl logControl) {
        // Null arguments keep earlier values. If an instance already exists it is returned
        // unchanged, and these values apply only to the next instance created.
        if (configBytes!=null) {
            UasImpl.configBytes = configBytes;
        }

        if (logControl!=null) {
            UasImpl.overrideLogControl = logControl;
        }

        return getInstance(context);
    }
    /** Check if BT connection methods and connection managers require permissions
     *
     * @param context
     * @param configProvider
     * @return true if permissions are good
     */
    private boolean checkPermissions(Context context, IConfigProvider configProvider) {
        boolean permissionsOk = false;
        ArrayList<String> unknownPermissions = new ArrayList<String>();

        for (com.elvora.uas.ICfgSupportedRcuType supportedRcuTypes : configProvider.getSupportedRcuTypes()) {
            for (com.elvora.uas.ICfgRcuConnectionParams ep: supportedRcuTypes.getRcuConnectionParameters()) {
                // Only the first BLE UUG entry of each RCU type is checked, because the break ends
                // the inner loop.
                if (ICfgRcuConnectionParams.CONNECTION_PROTO_BLE_UUG == ep.getConnectionProto()) {
                    // At SDK 31 both this block and the next one run, so the legacy permissions
                    // and BLUETOOTH_CONNECT are all required.
                    if (Build.VERSION.SDK_INT <= 31) {
                        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)!= PackageManager.PERMISSION_GRANTED) {
                            unknownPermissions.add(Manifest.permission.BLUETOOTH);
                        }

                        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)!= PackageManager.PERMISSION_GRANTED) {
                            unknownPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED) {
                            unknownPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                        }
                    }
                    break;
                }
            }
        }

        // BLE scanning needs ACCESS_FINE_LOCATION, and from SDK 31 also BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT.
        if (configProvider.getConnectionManagerConfig().isBleConnectionManagerEnabled()) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                unknownPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) {
                    unknownPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                // This skips BLUETOOTH_CONNECT when the loop above has already listed it, so it is
                // not reported twice.
                if (unknownPermissions.indexOf(Manifest.permission.BLUETOOTH_CONNECT) < 0) {
                    if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED) {
                        unknownPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                    }
                }
            }
        }

        if (unknownPermissions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // All missing permissions are logged on one line, for example "[
            // android.permission.BLUETOOTH_SCAN]".
            sb.append("[");
            for (String perm: unknownPermissions) {
                sb.append(" "+perm);
            }
            sb.append("]");

            UasLogger.logError(IUasLogControl.LOG_CONFIG, TAG, "Required oermissions not provided. Cannot Continue");
            UasLogger.logError(IUasLogControl.LOG_CONFIG, TAG, sb.toString());
        } else {
            permissionsOk = true;
        }

        return permissionsOk;
    }
    /**
     * Returns the config bytes passed in by the application, if any; otherwise reads
     * the xml file that contains the UAS configuration from the application's assets.
     *
     * @return a byte array containing the config bytes, or <code>null</code>
     * if the file was not found
     */
    private byte[] loadConfigBytes() {
        byte[] bytes = null;
        InputStream fin = null;

        // Bytes supplied by the application take precedence over the assets file.
        if (configBytes == null) {
            try {
                fin = context.getAssets().open(CONFIG_FILE);
                int size = fin.available();
                bytes = new byte[size];
                fin.read(bytes, 0, size);

            }
            catch (FileNotFoundException e) {
                UasLogger.logError(IUasLogControl.LOG_CONFIG, TAG, "Resource not found for Config file: " + CONFIG_FILE);
            }
            catch (Exception e) {
                UasLogger.logError(IUasLogControl.LOG_CONFIG, TAG, "Error on reading Config file...");
            }
            finally {
                if (fin != null)
                    try {
                        fin.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } else {
            UasLogger.logWarning(IUasLogControl.LOG_CONFIG, TAG, "Using Application specified config file");
            bytes = configBytes;
        }
        return bytes;
    }



    
	BTConnectionMonitor getConnectionHub() {
		return connectionHub;
	}

    String getConfigName() {
        String name = "";

        // Only a ConfigProvider can describe itself. Any other provider yields an empty name.
        if (configProvider instanceof ConfigProvider) {
            name = ((ConfigProvider) configProvider).describe();
        }

        return name;
    }

	void logStatus() {
        UasLogger.logDebug(IUasLogControl.LOG_DIAGNOSTICS, TAG, getStatusString());
	}

	void setConnectionHub (BTConnectionMonitor monitor) {
		connectionHub = monitor;
	}

	void setRcuManager(RcuManager rcuMgr) {
		rcuManager = rcuMgr;
	}

	void setRfPal(RfPalImpl rfPal) {
		this.rfPal = rfPal;
	}

	void setConfigProvider(IConfigProvider configProvider) {
		this.configProvider = configProvider;
	}

    void setVoiceRecogController(IVoiceRecognitionController controller) {
        voiceRecogController = controller;
    }

	String getStatusString() {
		StringBuffer sb = new StringBuffer();
		sb.append(connectionHub.getDiagnostics());
		sb.append(rcuManager.getDiagnostics());
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * CAUTION: Do not use any UAS functionality after this call completes.
	 *
	 * <p>Shuts down the RF PAL, the connection monitor and the RCU manager and
	 * releases the singleton, so the next call to getInstance(ctx) creates a new one.</p>
	 */
	@Override
	public void close() {
        // Runs under the same lock as creation. Shutdown is in reverse order of creation, so
        // RcuManager goes last.
        synchronized (lock) {
            if (this.rfPal != null) this.rfPal.shutdown();
            if (this.connectionHub != null) this.connectionHub.terminate();
            if (this.rcuManager != null) this.rcuManager.shutdown();
            // The next getInstance builds a new instance and reuses the static config bytes and
            // log override.
            instance = null;
        }
	}

	@Override
	public IConfigProvider getConfigProvider() {
		return this.configProvider;
	}

	@Override
	public IConnectionManager getConnectionManager(IConnectionManager.ConnectionManagerType cmType) {
        // Returns the first manager of the requested type, or null if none was created.
        IConnectionManager ret = null;

        for (IConnectionManager cm : connectionManagers) {
            if (cm.getConnectionManagerType().equals(cmType)) {
                ret = cm;
                break;
            }
        }

        return ret;
	}

	@Override
	public IUasLogControl getLogControl() {
		return logControl;
	}

	@Override
	public IRcuManager getRcuManager() {
		return this.rcuManager;
	}

	@Override
	public IRfPal getRfPal() {
		return this.rfPal;
	}

    @Override
    public IVoiceRecognitionController getVoiceRecogController() {
        return voiceRecogController;
    }

	/**
	 * Both events only log the diagnostics of the connection monitor and the RCU manager.
	 */
	IRcuConnectionEventCallback connectionEventCallback = new IRcuConnectionEventCallback () {

	@Override
	public void onRcuConnected(String address) {
			logStatus();
		} // callback for onRcuConnected

	@Override
	public void onRcuDisconnected(String address) {
			logStatus();
		} // callback for onRcuDisconnected
	};


}
