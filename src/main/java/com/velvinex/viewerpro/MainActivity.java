/*
 * Starts the Capacitor bridge activity with ExoPlayerPlugin registered before super.onCreate,
 * which builds the bridge.
 */
package com.velvinex.viewerpro;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExoPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
