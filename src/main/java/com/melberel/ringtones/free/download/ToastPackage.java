/*
 * Gives React Native one native module, ToastModule, and no view managers. Each call to
 * createNativeModules builds a new ToastModule bound to the given context, so each lookup by
 * ToastExample's findModule gets a fresh instance.
 */
package com.melberel.ringtones.free.download;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands ToastModule to React Native, which finds it through MainApplication's packages.
 */
public class ToastPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ToastModule(reactContext));
        return modules;
    }
}
