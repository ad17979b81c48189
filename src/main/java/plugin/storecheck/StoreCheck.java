/*
 * Cordova plugin with three store-related actions. getVersion returns the installed versionName of
 * this app, openStore opens its store listing, and updateCheck is accepted without doing anything.
 * Any other action gets an empty error and false.
 */
package plugin.storecheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StoreCheck extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Context target = cordova.getActivity().getApplicationContext();

        if ( action.equals("updateCheck") ) {
            // accepted without doing anything
        }
        else if ( action.equals("getVersion") ) {
            PackageManager packageManager = target.getPackageManager();
            try {
                // Flags 0 suffice because only versionName is read; on NameNotFoundException the
                // error message is empty.
                PackageInfo packageInfo = packageManager.getPackageInfo(target.getPackageName(), 0);
                String version = packageInfo.versionName;
                callbackContext.success(version);
            } catch (PackageManager.NameNotFoundException e) {
                callbackContext.error("");
            }
        }
        else if ( action.equals("openStore") ) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The listing URL ends in this app's package name; setPackage limits the intent to the
            // store app, so startActivity throws ActivityNotFoundException when no activity in
            // that package can handle it.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + target.getPackageName()));
            intent.setPackage("com.android.vending");
            cordova.getActivity().startActivity(intent);
            // Success is sent right after the activity starts, not when the user returns.
            callbackContext.success("");
        }
        else {
            callbackContext.error("");
            return false;
        }

        return true;
    }
}
