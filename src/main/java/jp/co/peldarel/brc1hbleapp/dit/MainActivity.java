/*
 * Starts the Cordova web view and, once the base activity is created, loads the configured launch
 * page into it.
 */
package jp.co.peldarel.brc1hbleapp.dit;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
