/*
 * Cordova plugin whose "show" action requests Bluetooth scan, Bluetooth connect and
 * external-storage write permissions when any one of them is not granted. The request is
 * fire-and-forget: callbackContext is never answered and every action returns true, so JavaScript
 * learns no result from this call.
 */
package plugin.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Permission extends CordovaPlugin {

    /**
     * Constant value Permission.
     */
    private static final int PERMISSION_WRITE_EX_STR = 1;


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        //通信許可
        if ( action.equals("show") ) {
            // All three are requested together even if only one is missing; request code 1 tags
            // the result that Android delivers to the activity.
            if ( ActivityCompat.checkSelfPermission(cordova.getActivity(),
                    android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(cordova.getActivity(),
                    android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(cordova.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Nothing is requested when all three are already granted, and the call returns
                // without waiting for the user's answer.
                ActivityCompat.requestPermissions(cordova.getActivity(), permissions, PERMISSION_WRITE_EX_STR);
            }

        }
        return true;
    }

}
