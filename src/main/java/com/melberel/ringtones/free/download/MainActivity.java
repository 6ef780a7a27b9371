package com.melberel.ringtones.free.download;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the link the app was opened with (null from the launcher) for gURIget
        ((MainApplication) getApplication()).setgInitURL(getIntent().getData());
        // Set before super.onCreate, which starts React Native, so the link is in place before
        // JavaScript can ask for it.
        super.onCreate(savedInstanceState);
    }

    /**
     * The name of the component that the app's JavaScript registers.
     */
    @Override
    protected String getMainComponentName() {
        return "Ringtones";
    }
}
