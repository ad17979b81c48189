/*
 * Cordova plugin that drives a firmware update of a remote device through the IUas library, with
 * JavaScript calling actions in sequence. "startup" builds the shared IUas instance from a bundled
 * config asset and records the firmware asset path. "configration" binds the device by address,
 * and "start" reads the firmware and hands it to that device's OTA controller. Progress and the
 * end reason arrive asynchronously in ActivityOtaCbk and are stored in fields that "progress" and
 * "finishCallback" poll, so results are never pushed to JavaScript. "close" releases the instance.
 */
package plugin.ble_fw_ota;

import android.content.res.AssetManager;

import com.elvora.uas.IOtaCallback;
import com.elvora.uas.IOtaController;
import com.elvora.uas.IRcu;
import com.elvora.uas.IRcuConnectionEventCallback;
import com.elvora.uas.IRcuManager;
import com.elvora.uas.IUas;
import com.elvora.uas.IUasLogControl;
import com.elvora.uas.UasInstance;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Ble_Fw_Ota extends CordovaPlugin{

    private static String TAG = "CEC_UugOta";

    private static final String UAS_CONFIG_PATH = "www/assets/data/uas-config.xml";

    /**
     * Static, so it is shared by every instance of the plugin; onStartUas only creates it while
     * null, so repeated startups reuse it until close clears it.
     */
    private static IUas mUas;

    private String mFirmwareName = "";

    private String mAddress = "";

    /**
     * Last reported percentage as text; start resets it to "0", updateOtaProgress rewrites it on
     * the UI thread, and progress returns it.
     */
    private String progressString = "0";

    /**
     * Null until an update ends; configration resets it, so finishCallback keeps failing with 0
     * until onOtaFinished stores a reason.
     */
    private Integer reasonCallback = null;

    /**
     * Per-device update state bound to one IRcu; the constructor rejects null, so mRcu is always
     * set.
     */
    class RcuInfo {
        final IRcu mRcu;

        int mOtaProgress;
        int mOtaEndReason;
        boolean mOtaStarted;

        RcuInfo(IRcu rcu) {
            if (rcu == null)
                throw new InvalidParameterException("rcu = null!!");

            mRcu = rcu;
        }
    }

    /**
     * Registered with the manager in setupUasRcuCallback; both connection events are accepted with
     * no action.
     */
    private IRcuConnectionEventCallback mRcuconnectionCbk = new IRcuConnectionEventCallback() {

        @Override
        public void onRcuConnected(String address) {
        }

        @Override
        public void onRcuDisconnected(String address) {
        }
    };

    /**
     * Written by onRcuAdded; onStartOta reports error 7 while it is still null.
     */
    private RcuInfo mRcuInfoRC;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if(action.equals("startup")) {
            // The name is resolved under www/assets/data/, e.g. "fw.bin" becomes
            // "www/assets/data/fw.bin", and is read only when start runs; startup itself sends no
            // callback.
            mFirmwareName = "www/assets/data/" + data.getString(0);
            this.onStartUas();
            return true;
        }

        if(action.equals("configration")) {
            // Clears any earlier end reason before binding; error 7 means startup was not run or
            // no device matches the address.
            reasonCallback = null;
            mAddress = data.getString(0);
            if(onRcuAdded(mAddress)) {
                callbackContext.success(0);
                return true;
            } else {
                callbackContext.error(7);
                return false;
            }
        }

        if(action.equals("start")) {
            progressString = "0";
            // Success only means the firmware was handed over; an IOException is printed and the
            // action still returns true.
            try {
                this.onStartOta(callbackContext);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        if(action.equals("close")) {
            if(mUas != null) {
                mUas.close();
            }
            // Nulling the static instance makes the next startup build a fresh one.
            mUas = null;
            return true;
        }

        if(action.equals("progress")) {
            callbackContext.success(progressString);
            return true;
        }

        if(action.equals("finishCallback")) {
            // Before onOtaFinished has run this errors with 0 and returns false, so callers poll
            // until a reason appears.
            if(reasonCallback != null) {
                callbackContext.success(reasonCallback);
                return true;
            }
            callbackContext.error(0);
            return false;
        }

        // Unknown actions return true without calling back.
        return true;
    }

    private void setupUasRcuCallback() {
        if(mUas != null) {
            IRcuManager rcumgr = mUas.getRcuManager();
            if(rcumgr != null) {
                rcumgr.addRcuConnectionEventCallback(mRcuconnectionCbk);
            }
        }
    }

    /**
     * Replaces any earlier device state with a fresh one at zero progress; returns false when
     * there is no instance, no manager, or no device for addr.
     */
    private boolean onRcuAdded(String addr) {

        if(mUas != null) {
            IRcuManager rcumgr = mUas.getRcuManager();
            if(rcumgr != null) {
                IRcu rcu = rcumgr.getIRcuForAddress(addr);
                if(rcu != null) {
                    mRcuInfoRC = new RcuInfo(rcu);
                    mRcuInfoRC.mOtaProgress = 0;
                    mRcuInfoRC.mOtaEndReason = 0;
                    mRcuInfoRC.mOtaStarted = false;
                    return true;
                }
            }
        }
        return false;
    }

    private void onStartUas() {
        if(mUas == null) {
            byte [] uasConfig = readAsset(UAS_CONFIG_PATH);

            IUasLogControl logControl = new IUasLogControl() {

                @Override
                public void setLogLevel(int level) {
                }

                @Override
                public void enableLogSources(int logSources, boolean enable) {
                }

                @Override
                public int getLogSources() {
                    // Reports every log source at debug level, while the setters ignore changes.
                    return ALL_LOG_SOURCES;
                }

                @Override
                public int getLogLevel() {
                    return LOG_DEBUG;
                }
            };

            mUas = UasInstance.getIUasInstance(cordova.getActivity(), uasConfig, logControl);

            if(mUas != null)
                this.setupUasRcuCallback();
        }
    }

    /**
     * Hops to the UI thread before writing progressString, and only while mOtaStarted is true, so
     * the call from onOtaFinished, which clears that flag first, leaves the last percentage in
     * place.
     */
    private void updateOtaProgress(final RcuInfo rcuInfo) {

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(rcuInfo.mOtaStarted)
                    progressString = Integer.toString(rcuInfo.mOtaProgress);
            }
        });
    }

    /**
     * Error 6 means the firmware asset could not be read; 7 means no bound device or no OTA
     * controller.
     */
    private void onStartOta(CallbackContext callbackContext) throws IOException {
        IRcu rcu = null;
        if(mRcuInfoRC != null) {
            rcu = mRcuInfoRC.mRcu;
        }

        if(rcu != null) {

            byte[] firmware = readAsset(mFirmwareName);

            if(firmware == null) {
                callbackContext.error(6);
                return;
            }

            IOtaController otaController = rcu.getOTAController();
            if(otaController != null) {
                otaController.updateFirmware(new ActivityOtaCbk(mRcuInfoRC),
                        firmware);
                callbackContext.success();
            } else {
                callbackContext.error(7);
            }
        } else {
            callbackContext.error(7);
        }
    }

    /**
     * Returns null when the asset cannot be opened or read; the stream is closed on every path.
     */
    private byte[] readAsset(String file) {

        byte []asset = null;

        InputStream inputStream = null;
        try    {
            AssetManager am = cordova.getActivity().getAssets();
            inputStream = am.open(file);

            // The whole asset is read into a buffer sized by available(), as many reads as it takes.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int count = 0;
            // If available() reports 1000 and the first read returns 600, the next call asks for
            // 400 at offset 600; a -1 ends the loop early, leaving the rest of the buffer
            // zero-filled.
            while (count < size) {
                int read = inputStream.read(buffer, count, size - count);
                if (read < 0)
                    break;
                count += read;
            }
            asset = buffer;

        } catch ( FileNotFoundException e ) {
            // missing asset: return null
        } catch ( Exception e ) {
            // unreadable asset: return null
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return asset;
    }

    /**
     * Given to the OTA controller; it updates the shared RcuInfo and reasonCallback that progress
     * and finishCallback poll.
     */
    class ActivityOtaCbk implements IOtaCallback {
        RcuInfo mRcuInfo;

        ActivityOtaCbk(RcuInfo rcuInfo) {
            mRcuInfo = rcuInfo;
        }

        @Override
        public void onOtaProgress(int progress) {
            // Each report marks the update as started, which lets updateOtaProgress publish the
            // percentage.
            mRcuInfo.mOtaStarted = true;
            mRcuInfo.mOtaProgress = progress;
            mRcuInfo.mOtaEndReason = 0;
            updateOtaProgress(mRcuInfo);
        }

        @Override
        public void onOtaFinished(int reason) {
            // Stored here for finishCallback; mOtaStarted is cleared next, so the final update
            // does not reset progressString.
            reasonCallback = reason;
            mRcuInfo.mOtaStarted = false;
            mRcuInfo.mOtaProgress = 0;
            mRcuInfo.mOtaEndReason = reason;
            updateOtaProgress(mRcuInfo);
        }
    }

}
