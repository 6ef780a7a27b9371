/*
 * Gives React Native its host, with developer support off and two packages: React Native's main
 * package and ToastPackage, which adds this app's native module. It also stores the launch link,
 * which MainActivity sets before its own onCreate runs.
 */
package com.melberel.ringtones.free.download;

import android.app.Application;
import android.net.Uri;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    // The link the app was opened with, read by ToastModule.gURIget
    private Uri gInitURL;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new ToastPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Null before MainActivity stores it, and also when the app was started without a link.
     */
    public Uri getgInitURL() {
        return gInitURL;
    }

    public void setgInitURL(Uri gInitURL) {
        this.gInitURL = gInitURL;
    }
}
