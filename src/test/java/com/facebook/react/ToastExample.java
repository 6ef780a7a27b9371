package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melberel.ringtones.free.download.ToastModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Does React Native's part, whose JavaScript engine can't load on this JVM: it registers the
 * packages of the app's MainApplication on a new context, resumes it with an activity and calls
 * the module as JavaScript would. Run: mvn -B test -Dtest=ToastExample
 */
@RunWith(RobolectricTestRunner.class)
public class ToastExample {

    /**
     * Sets up the host, registers the app's packages on the context as React Native does, resumes
     * it with the activity and returns the module that JavaScript finds as "ToastExample".
     */
    public static ToastModule start(ReactApplicationContext context, Activity activity) {
        // The host: players can be prepared, and the public folders exist as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The test files expect these folders: downloaded sounds are copied under Ringtones, and
        // saveResourceToFile writes to Downloads.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        ReactApplication application = (ReactApplication) activity.getApplication();
        // The module's dialogs and its settings request need a current activity, which resuming
        // the context provides.
        context.onHostResume(activity);
        // This is null if no package has the name, so the name must match ToastModule.getName,
        // which ToastModuleTest expects to be "ToastExample".
        return (ToastModule) findModule("ToastExample", application.getReactNativeHost().getPackages(), context);
    }

    // Looks a module up by name as React Native does: a TurboReactPackage makes it on demand,
    // other packages create all their modules
    private static NativeModule findModule(String name, List<ReactPackage> packages, ReactApplicationContext context) {
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof TurboReactPackage) {
                NativeModule module = reactPackage.getModule(name, context);
                if (module != null) {
                    return module;
                }
                // A TurboReactPackage without the name is skipped, and its createNativeModules is
                // never asked.
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) {
                    return module;
                }
            }
        }
        // No package offers a module by this name.
        return null;
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastModule toast = start(new ReactApplicationContext(activity.getApplication()), activity);
        toast.show("Hello from JavaScript", (Integer) toast.getConstants().get("SHORT"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toast.getShortLink("42", link -> System.out.println("share link: " + link[0]));
        // The share link's call back runs only once the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        toast.getURI("bell.mp3", uri -> System.out.println("URI of bell.mp3: " + uri[0]));
    }
}
