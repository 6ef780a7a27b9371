/*
 * Exposes to React Native, under the name returned by getName, a toast, a short share link built
 * with Firebase Dynamic Links, sound playback and resource URIs, and a flow that sets the device's
 * ringtone, notification or alarm sound. Each set call stores its callback, then
 * checkWithUserSystemSettings stores the sound type, label and file names in fields and asks the
 * user to confirm in a dialog. On Yes, after the write-settings grant where the platform requires
 * one, either copyToTempFolder copies a bundled raw resource or useDownloadedSound copies a
 * downloaded file into a folder on external storage. The copy is then registered in MediaStore and
 * made the system default, and success is judged by reading the default back. Because this state
 * lives in fields, a new set call made before the dialog or permission screen finishes replaces
 * what the earlier call stored.
 */
package com.melberel.ringtones.free.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToastModule extends ReactContextBaseJavaModule {
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    /**
     * Holds the RingtoneManager type of the pending request (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2
     * or TYPE_ALARM 4); it is passed to setActualDefaultRingtoneUri and also used as the copied
     * file's name, so a notification copy is written to a file named 2.
     */
    private int soundType;
    /**
     * Label such as "Ringtone" shown in the dialog and toasts, and appended to the app name to
     * form the MediaStore title.
     */
    private String soundTypeString;
    /**
     * Bundled sound name with ".mp3" and ".aac" removed, read by actuallySwitch to find the raw
     * resource.
     */
    private String fileName;
    /**
     * Bundled sound name exactly as passed from JavaScript; copyToTempFolder hands it to
     * actuallyCopy, which strips the extensions itself.
     */
    private String rawFileName;
    /**
     * Path of a downloaded sound, or null for a bundled one; onActivityResult reads it to pick
     * which copy routine runs after the permission screen returns.
     */
    private String soundFilePath;
    /**
     * Callback of the latest set call, invoked with no arguments only when the default is
     * confirmed; a React Native Callback may be invoked once, so each invocation sits in a try
     * block that logs any exception.
     */
    private Callback callback;

    /**
     * Instance field initializers run right after super(context), so mActivityResultListener is
     * already built when this constructor registers it to receive the permission screen's result.
     */
    public ToastModule(ReactApplicationContext context) {
        super(context);
        // Add the listener for `onActivityResult`
        context.addActivityEventListener(mActivityResultListener);
    }

    // Handles the result of the write-settings permission request
    private ActivityEventListener mActivityResultListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

            // Both confirmation dialogs launch the grant screen with request code 200; the grant
            // is judged by rechecking canWrite, not by resultCode.
            if (requestCode == 200 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.System.canWrite(getCurrentActivity())) {
                Log.d("cktest", "CODE_WRITE_SETTINGS_PERMISSION success");
                // The bundled-sound path clears soundFilePath, the downloaded-sound path sets it.
                if (soundFilePath != null) {
                    useDownloadedSound();
                } else {
                    copyToTempFolder();
                }
            } else if (requestCode == 200) {
                // The user came back without granting the permission, so nothing is copied and the
                // stored callback is not called.
                Toast.makeText(getReactApplicationContext(), "Need permission to change System sounds", Toast.LENGTH_LONG).show();
            } else {
                Log.d("cktest", "not supposed to get here");
            }
        }
    };

    /**
     * Makes SHORT and LONG available to JavaScript as constants of this module, holding the
     * platform's Toast durations to pass to show.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    /**
     * JavaScript finds this module in NativeModules under this name.
     */
    @Override
    public String getName() {
        return "ToastExample";
    }

    @ReactMethod
    public void show(String message, int duration) {
        // duration is expected to be one of the exported SHORT or LONG values.
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    /**
     * Looks up one of the app's string resources; used for share-link fields, the MediaStore title
     * and the storage folder name.
     */
    public String getStringResource(int resId) {
        return getReactApplicationContext().getResources().getString(resId);
    }

    /**
     * Builds a long dynamic link whose target carries the board value and rand as query
     * parameters, with Android and iOS app parameters and social preview tags, then asks the
     * Dynamic Links service to shorten it. The answer arrives asynchronously: callback receives
     * the short URL string on success, while on failure only a log line is written and callback is
     * never invoked.
     */
    @ReactMethod
    public void getShortLink(String rand, Callback callback) {
        // For rand "abc" the target is the share host's /sound path with board set to the
        // sharing_board_value string and rand=abc; the same URI is the fallback opened when the
        // app is not installed.
        String baseLink = "http://share-host.example/sound?board=" + getStringResource(R.string.sharing_board_value) + "&rand=" + rand;
        Uri baseUri = Uri.parse(baseLink);
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(baseLink))
                .setDynamicLinkDomain("link-domain.example")
                // Open links with this app on Android
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getStringResource(R.string.sharing_android_pkg_name)).setMinimumVersion(15).setFallbackUrl(baseUri).build())
                // Open links with this app on iOS
                .setIosParameters(new DynamicLink.IosParameters.Builder(getStringResource(R.string.sharing_ios_pkg_name)).setFallbackUrl(baseUri).build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setDescription(getStringResource(R.string.sharing_desc))
                                .setTitle(getStringResource(R.string.sharing_title))
                                .setImageUrl(Uri.parse(getStringResource(R.string.sharing_img_url))).build())

                .buildDynamicLink();

        // The long link built above goes into a second builder, because buildShortDynamicLink
        // takes a long link and returns a Task that completes after the shortening request.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(dynamicLink.getUri().toString()))
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortLink) {
                        // Short link created
                        callback.invoke(shortLink.getShortLink().toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Error
                        Log.e("cktest", e.toString());
                    }
                });
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }


    /**
     * Logs every raw resource name, then plays the raw resource named sounds_wow once; the
     * completion listener releases the player when playback ends, so no reference to it is kept.
     */
    @ReactMethod
    public void playSound() {

        listRaw();
        int resid = getReactApplicationContext().getResources().getIdentifier("sounds_wow", "raw",
                getReactApplicationContext().getPackageName());
        MediaPlayer player = MediaPlayer.create(getReactApplicationContext(), resid);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }


    // JavaScript keeps one method per name, so the bundled-sound notification has a name of its own.
    @ReactMethod
    public void setBundledNotification(String localFileName, String originalFilename, Callback callback) {
        // The callback is stored before the dialog appears because the success path runs later,
        // from a dialog click or the permission result, and reads it from the field; the
        // four-argument overload marks the request as a bundled sound.
        try {
            this.callback = callback;
            checkWithUserSystemSettings(RingtoneManager.TYPE_NOTIFICATION, "Notification", localFileName, originalFilename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloaded-sound variant: pathToSound is the file path of the sound to copy, and the
     * five-argument overload sends the confirmation to useDownloadedSound.
     */
    @ReactMethod
    public void setNotification(String localFileName, String originalFilename, String pathToSound, Callback callback) {
        try {
            this.callback = callback;
            checkWithUserSystemSettings(RingtoneManager.TYPE_NOTIFICATION, "Notification", localFileName, originalFilename, pathToSound);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setNotification with TYPE_RINGTONE; an exception while the dialog is built is
     * logged and printed, and the callback is not invoked.
     */
    @ReactMethod
    public void setRingtone(String localFileName, String originalFilename, String pathToSound, Callback callback) {
        try {
            this.callback = callback;
            checkWithUserSystemSettings(RingtoneManager.TYPE_RINGTONE, "Ringtone", localFileName, originalFilename, pathToSound);
        } catch (Exception e) {
            Log.e("fu", "FUCKING WRONG");
            e.printStackTrace();
        }
    }

    /**
     * Same flow for TYPE_ALARM; the alarm copy is written to a file named 4 in the storage folder.
     */
    @ReactMethod
    public void setAlarm(String localFileName, String originalFilename, String pathToSound, Callback callback) {
        try {
            this.callback = callback;
            checkWithUserSystemSettings(RingtoneManager.TYPE_ALARM, "Alarm", localFileName, originalFilename, pathToSound);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares state for a bundled sound and asks for confirmation; nothing on the device changes
     * until the user taps Yes. String.replace removes every occurrence, so "wow.mp3" becomes "wow"
     * and "a.mp3.aac" becomes "a".
     */
    private void checkWithUserSystemSettings(int type, String typeStr, String localFileName, String originalFileName) {
        rawFileName = localFileName;
        fileName = localFileName.replace(".mp3", "").replace(".aac", "");
        String finname = originalFileName.replace(".mp3", "").replace(".aac", "");
        this.soundType = type;
        this.soundTypeString = typeStr;
        // Cleared so that a path left by an earlier downloaded-sound request does not send the
        // post-permission step to useDownloadedSound.
        this.soundFilePath = null;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // From M onward, writing system settings needs a user grant; without it
                        // the user is sent to the grant screen and the copy waits for
                        // onActivityResult under request code 200. Earlier versions copy at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(getCurrentActivity())) {
                                Toast.makeText(getReactApplicationContext(), "Need permission to change System sounds", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getReactApplicationContext().getPackageName()));
                                getCurrentActivity().startActivityForResult(i, 200);
                            } else {
                                copyToTempFolder();
                            }
                        } else {
                            copyToTempFolder();
                        }
                        break;

                    // Tapping No leaves the device unchanged and the callback uncalled.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        // The dialog is built on the activity in front when the call arrives and is shown
        // immediately.
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle("Set " + soundTypeString)
                .setMessage("Set " + typeStr + " sound to \"" + finname + "\"").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Downloaded-sound counterpart: stores the type, label and file path, leaves fileName and
     * rawFileName as they were, and on Yes runs useDownloadedSound either directly or after the
     * grant screen. The message shows originalFileName unchanged, extension included.
     */
    private void checkWithUserSystemSettings(int type, String typeStr, String localFileName, String originalFileName, String pathToSound) {
        this.soundType = type;
        this.soundTypeString = typeStr;
        this.soundFilePath = pathToSound;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(getCurrentActivity())) {
                                Toast.makeText(getReactApplicationContext(), "Need permission to change System sounds", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getReactApplicationContext().getPackageName()));
                                getCurrentActivity().startActivityForResult(i, 200);
                            } else {
                                useDownloadedSound();
                            }
                        } else {
                            useDownloadedSound();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button was clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle("Set " + soundTypeString)
                .setMessage("Set " + typeStr + " sound to \"" + originalFileName + "\"").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Points the default for soundType at a bundled raw resource by numeric id, then compares the
     * read-back default with it, showing a success toast and playing the sound on a match. If
     * getIdentifier finds no resource it returns 0 and the URI ends in /0.
     */
    private void actuallySwitch() {
        Log.i("cktest", "filename: " + fileName);
        int resid = getReactApplicationContext().getResources().getIdentifier("obfussounds_" + fileName, "raw", getReactApplicationContext().getPackageName());
        Log.i("cktest", "resid: " + resid);
        Uri uriThing = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getReactApplicationContext().getPackageName() + "/" + Integer.toString(resid));
        RingtoneManager.setActualDefaultRingtoneUri(getReactApplicationContext(), soundType, uriThing);

        Uri currentDefaultRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getCurrentActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        Ringtone ring = RingtoneManager.getRingtone(getCurrentActivity(), currentDefaultRingtoneURI);

        if (currentDefaultRingtoneURI.equals(uriThing)) {
            String toastStr = "Successfully set " + soundTypeString;
            Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
            ring.play();
        } else {
            String toastStr = soundTypeString + " NOT SET";
            Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
            Log.i("cktest", "NOT EQUAL: " + currentDefaultRingtoneURI.toString() + ", " + uriThing.toString());
        }
    }


    /**
     * Copies a raw resource into the public Downloads directory as myfile.mp3, replacing any
     * earlier copy, in 1024-byte chunks until read returns -1. Errors are printed and logged
     * instead of thrown, so the caller gets no result; the finally block closes each stream in its
     * own try, so a failure closing the input still lets the output close.
     */
    public void saveResourceToFile(int resid) {
        InputStream ins = null;
        FileOutputStream fos = null;
        try {
            ins = getReactApplicationContext().getResources().openRawResource(resid);
            String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            try {
                fos = new FileOutputStream(new File(storagePath, "myfile.mp3"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("cktest", e.toString());
            }
            byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = ins.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("cktest", e.toString());
            }
        } finally {
            Log.i("cktest", "DONE COPY TO DOWNLOADS");
            try {
                if (ins != null) ins.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("cktest", e.toString());
            }

            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("cktest", e.toString());
            }
        }
    }

    /**
     * Returns to JavaScript the URI that MainApplication holds as its initial one, as a string, or
     * the literal text "null" when none is stored; if any step throws, only a log line is written
     * and callback is not called.
     */
    @ReactMethod
    public void gURIget(Callback callback) {
        try {
            MainApplication ma = (MainApplication) getCurrentActivity().getApplication();
            final Uri data = ma.getgInitURL();
            if (data != null) {
                Log.d("cktest", "guriget: " + data.toString());
                callback.invoke(data.toString());
            } else {
                callback.invoke("null");
            }
        } catch (Exception e) {
            Log.e("cke", e.toString());
        }
    }

    @ReactMethod
    public void getURI(String fn, Callback callback) {
        Log.i("testt", fn);
        String finf = fn.replace(".mp3", "").replace(".aac", "");
        Log.i("testt", finf);
        int resid = getReactApplicationContext().getResources().getIdentifier("obfussounds_" + finf, "raw", getReactApplicationContext().getPackageName());
        final Uri uriThing = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getReactApplicationContext().getPackageName() + "/" + Integer.toString(resid));
        Log.i("testt","uriThing.path: " +  uriThing.getPath().toString());
        Log.i("testt","uriThing: " + uriThing.toString());
        callback.invoke(uriThing.toString());
    }

    private void ckLogger(String msg) {
        Log.d("cktest", msg);
    }

    /**
     * Copies the downloaded file, registers the copy as audio in MediaStore and makes it the
     * default for soundType. A MediaStore row already holding the same data path is deleted first
     * and the method calls itself, so the copy is made again and the run ends with a freshly
     * inserted row. Success is reported by a toast and the stored callback, failure only by a
     * toast.
     */
    @ReactMethod
    public void useDownloadedSound() {
        File downloadedTEST = getReactApplicationContext().getFilesDir();
        ckLogger("passed path to sound: " + soundFilePath);
        ckLogger("DOWnoaded full path ABS: " + downloadedTEST.getAbsolutePath());
        ckLogger("DOWnoaded  path : " + downloadedTEST.getPath());
        ContentResolver mCr = getReactApplicationContext().getContentResolver();
        String copiedPath = actuallyCopyDownloaded();
        if (copiedPath == null) {
            Toast.makeText(getReactApplicationContext(), soundTypeString + " NOT SET", Toast.LENGTH_LONG).show();
            return;
        }
        String soundPath = new File(copiedPath).getAbsolutePath();
        ckLogger("SOUNDPATH: " + soundPath);
        // The title is the app_name string, a space and the label, for example "<app name> Alarm".
        String ringtoneName = getStringResource(R.string.app_name) + " " + soundTypeString;


        // The lookup searches the generic files table, so a row is found whatever media type it
        // was filed under; the insert below goes to the audio table.
        Uri uri = MediaStore.Files.getContentUri("external");
        Boolean enabled = true;

        Cursor cursor = mCr.query(uri, null,
                MediaStore.MediaColumns.DATA + " = ?",
                new String[]{soundPath}, null);

        if (cursor != null && cursor.getCount() > 0) {
            Log.e("cktest", "CURSOR NOT NULL");
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Log.d("cktest", cursor.getColumnName(i) + ": " + cursor.getString(i));
            }

            long selectedRingtoneId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri selectedUri = MediaStore.Files.getContentUri("external", selectedRingtoneId);
            cursor.close();
            // The existing row is removed, and the downloaded copy is then registered again: the
            // query of the second call finds no row.
            getReactApplicationContext().getContentResolver().delete(selectedUri, null, null);

            useDownloadedSound();

        } else {
            if (cursor != null) {
                cursor.close();
            }

            ckLogger("_data is:" + soundPath);

            // no media store entry, so insert one and set it as the default sound

            ContentValues values = new ContentValues(4);

            long date = System.currentTimeMillis();

            values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
            // DATE_ADDED is kept in seconds, so the milliseconds are divided by 1000: 5,432 ms
            // becomes 5.
            values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (date / 1000));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
            values.put(MediaStore.MediaColumns.DATA, soundPath);
            // One row is flagged as ringtone, notification and alarm, so it serves whichever type
            // was requested, and it is kept out of music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, enabled);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, enabled);
            values.put(MediaStore.Audio.Media.IS_ALARM, enabled);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // insert returns null when no row is created; the branches below test for that.
            Uri newUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // A null newUri throws at the log line before the default is written, and the settings
            // write throws without the write-settings grant; either is logged and the read-back
            // below decides the outcome.
            try {
                Log.d("cktest", "newUri: " + newUri.toString());
                RingtoneManager.setActualDefaultRingtoneUri(
                        getReactApplicationContext(), soundType,
                        newUri);
            } catch (Exception e) {
                Log.e("cke", e.toString());
            }

            // The default is read back for the same type, so the comparison reflects what the
            // system actually stored.
            Uri currentDefaultRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getCurrentActivity().getApplicationContext(), soundType);
            Ringtone ring = RingtoneManager.getRingtone(getCurrentActivity(), currentDefaultRingtoneURI);
            Log.i("cktest", "defaultRingtoneURI: " + currentDefaultRingtoneURI + " newuri: " + newUri + " soundPath: " + soundPath);
            // The sound starts here whatever the outcome and starts again in either success
            // branch.
            if (ring != null) ring.play();
           if (newUri != null && newUri.equals(currentDefaultRingtoneURI)) {
                String toastStr = "Successfully set " + soundTypeString;
                Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
                if (ring != null) ring.play();
               try {
                   callback.invoke();
               } catch (Exception e) {
                   Log.e("cke", e.toString());
               }

            } else if(newUri == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ without an inserted uri: presume success
                String toastStr = "Successfully set " + soundTypeString;
                Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
                if (ring != null) ring.play();
                try {
                    callback.invoke();
                } catch (Exception e) {
                    Log.e("cke", e.toString());
                }

            } else {
                String toastStr = soundTypeString + " NOT SET";
                Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
                try {
                    // Either URI may be null here, which makes toString throw; the catch keeps
                    // that exception inside this method.
                    Log.i("cktest", "NOT EQUAL (actual,expected): " + currentDefaultRingtoneURI.toString() + ", " + newUri.toString());
                } catch (Exception e) {
                    Log.e("cke", e.toString());
                }
            }
        }
    }

    /**
     * Copies the bundled sound named by rawFileName into the storage folder, reuses the MediaStore
     * row already recorded for that path or inserts one, makes it the default for soundType and
     * verifies by reading the default back. Unlike useDownloadedSound it keeps an existing row,
     * and a null insert result counts as failure on every platform version.
     */
    @ReactMethod
    public void copyToTempFolder() {
        // rawFileName is set only by the four-argument checkWithUserSystemSettings.
        String copiedPath = actuallyCopy(rawFileName);
        // add the copied sound to the media store and set it as the default sound
        if (copiedPath != null) {
            String soundPath = new File(copiedPath).getAbsolutePath();
            ckLogger("SOUNDPATH: " + soundPath);
            String ringtoneName = getStringResource(R.string.app_name) + " " + soundTypeString;

            ArrayList<String> chk = new ArrayList<String>();
            chk.add(soundPath);
            // Turns the one-element list into the String[] the query takes; its single argument is
            // the copy's absolute path, matched exactly against DATA.
            String[] selectionArgs = Arrays.copyOf(chk.toArray(), chk.toArray().length, String[].class);

            ContentResolver mCr = getReactApplicationContext().getContentResolver();

            Uri ourUri;
            Boolean enabled = true;

            // getContentUriForPath picks the external or internal audio table by where the path
            // lies, so a copy on external storage is looked up in the external table.
            Cursor cursor = mCr.query(MediaStore.Audio.Media.getContentUriForPath(soundPath), null,
                    MediaStore.MediaColumns.DATA + "=?",
                    selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Log.d("cktest", cursor.getColumnName(i) + ": " + cursor.getString(i));
                }

                String selectedRingtoneUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                ckLogger(selectedRingtoneUri);
                ourUri = Uri.parse(selectedRingtoneUri);

            } else {
                Log.d("cktest", "Cursor is Null");

                ckLogger("_data is:" + soundPath);

                ContentValues values = new ContentValues(4);

                long date = System.currentTimeMillis();

                values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
                values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (date / 1000));
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
                values.put(MediaStore.MediaColumns.DATA, soundPath);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, enabled);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, enabled);
                values.put(MediaStore.Audio.Media.IS_ALARM, enabled);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                ourUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // The cursor is closed once here for both branches, since the insert branch may still
            // hold a non-null, empty cursor.
            if (cursor != null) {
                cursor.close();
            }

            try {
                Log.d("cktest", "newUri: " + ourUri.toString());
                RingtoneManager.setActualDefaultRingtoneUri(
                        getReactApplicationContext(), soundType,
                        ourUri);
            } catch (Exception e) {
                Log.e("cke", e.toString());
            }

            Uri currentDefaultRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getCurrentActivity().getApplicationContext(), soundType);
            Ringtone ring = RingtoneManager.getRingtone(getCurrentActivity(), currentDefaultRingtoneURI);
             if (ring != null) ring.play();
            // Success needs a non-null URI equal to the stored default.
            if (ourUri != null && ourUri.equals(currentDefaultRingtoneURI)) {
                String toastStr = "Successfully set " + soundTypeString;
                Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
                if (ring != null) ring.play();
               try {
                   callback.invoke();
               } catch (Exception e) {
                   Log.e("cke", e.toString());
               }
            } else {
                String toastStr = soundTypeString + " NOT SET";
                Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
                try {
                    Log.i("cktest", "NOT EQUAL (actual,expected): " + currentDefaultRingtoneURI.toString() + ", " + ourUri.toString());
                } catch (Exception e) {
                    Log.e("cke", e.toString());
                }

            }


        } else {
            // A null copy path means the raw resource could not be opened, copied or closed.
            String toastStr = soundTypeString + " NOT SET";
            Toast.makeText(getReactApplicationContext(), toastStr, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the file at soundFilePath into a folder on external storage named by the ext_folder
     * string, using soundType as the file name, and returns the new path or null. Before Q the
     * target folder sits at the storage root; from Q on the two locations swap, so the target is
     * that folder inside the public Ringtones directory.
     */
    public String actuallyCopyDownloaded() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/" + getStringResource(R.string.ext_folder));
        File mediaStorageDir2 = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_RINGTONES)
                        + "/" + getStringResource(R.string.ext_folder));
        // The swap also changes the delete below, which always targets whichever folder is not the
        // copy target.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            File mediaStorageDir3;
            mediaStorageDir3 = mediaStorageDir;
            mediaStorageDir = mediaStorageDir2;
            mediaStorageDir2 = mediaStorageDir3;
        }
        InputStream in = null;
        String fileSep = "/";
        // create the folder if it doesn't exist
        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdir();
        // del file
        File delF = new File(mediaStorageDir2 + fileSep + soundType);
        // A file named after soundType in the other location is removed, for example .../2 for a
        // notification; the copy in the target folder is overwritten, so each type keeps at most
        // one file across the two folders.
        if (delF.exists())
            delF.delete();

        Log.i("cktest","here2");

        // This path is returned only if the input opens, copies and closes; otherwise null.
        String filePath = mediaStorageDir + fileSep + soundType;
        try {
            Uri downloadedUri = Uri.parse(ContentResolver.SCHEME_FILE + "://" + soundFilePath);
            in = getReactApplicationContext().getContentResolver().openInputStream(downloadedUri);
        } catch (IOException ioe) {
            Log.e("Errorz", ioe.toString());
            return null;
        }
        try {
            // FileOutputStream truncates an existing file, so a repeat request for the same type
            // replaces the earlier copy; any Throwable from opening, copying or closing sets the
            // result to null.
            OutputStream output = new FileOutputStream(filePath);
            try {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream; a zero-length read also ends the loop.
                while ((read = in.read(buffer)) > 0)
                    output.write(buffer, 0, read);
            } finally {
                output.flush();
                output.close();
            }
        } catch (Throwable t) {
            filePath = null;
        }
        // The input is closed even after a failed copy, and a failure to close discards an
        // otherwise good path.
        try {
            in.close();
        } catch (IOException ioe) {
            Log.e("Errorz", ioe.toString());
            return null;
        }

        return filePath;
    }

    /**
     * Copies a bundled raw resource into the ext_folder folder at the external storage root, named
     * by soundType, and returns the path or null. The name is stripped of .mp3 and .aac and
     * prefixed to find the resource; an unknown name gives id 0, openRawResource throws
     * Resources.NotFoundException, and null is returned before any file is written.
     */
    public String actuallyCopy(String fileToCopy) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/" + getStringResource(R.string.ext_folder));
        InputStream in = null;
        String fileSep = "/";
        // create the folder if it doesn't exist
        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdir();

        // For a ringtone this is <storage root>/<ext_folder>/1.
        String filePath = mediaStorageDir + fileSep + soundType;

        try {
            String finname = fileToCopy.replace(".mp3", "").replace(".aac", "");
            Log.i("testt", finname);
            int resid = getReactApplicationContext().getResources().getIdentifier("obfussounds_" + finname, "raw", getReactApplicationContext().getPackageName());
            Log.i("testt", Integer.toString(resid));
            in = getReactApplicationContext().getResources().openRawResource(resid);
        } catch (Exception e) {
            Log.e("Errorz", e.toString());
            return null;
        }

        try {
            OutputStream output = new FileOutputStream(filePath);

            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0)
                    output.write(buffer, 0, read);
            } finally {
                output.flush();
                output.close();
            }
        } catch (Throwable t) {
            filePath = null;
        }
        try {
            in.close();
        } catch (Exception e) {
            Log.e("Errorz", e.toString());
            return null;
        }

        return filePath;
    }

    /**
     * Walks parentDir depth first and returns each file whose name ends in .csv, descending into
     * every subdirectory; other files are skipped, and the order follows listFiles, which gives no
     * ordering guarantee.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if (file.getName().endsWith(".csv")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }


    /**
     * Reads the generated R.raw class by reflection, whose public static fields hold one id per
     * raw resource, and logs each field name; the ids themselves are not read.
     */
    public void listRaw() {
        //Get the class which holds the ids of the resources of interest
        final Class<?> rawClass = R.raw.class;
        //Get the fields for the sound
        final Field[] rawFields = rawClass.getFields();
        //Access each of the fields in turn
        for (int i = 0; i < rawFields.length; i++) {
            Log.i("Raw Asset: ", rawFields[i].getName());
        }
    }
}
