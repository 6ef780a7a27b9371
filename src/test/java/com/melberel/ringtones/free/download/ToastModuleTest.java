/*
 * Drives ToastModule under Robolectric the way JavaScript would. ToastExample.start first
 * registers the app's packages and resumes the context with a real activity. Every callback
 * invocation lands in calls, so a test checks a result by its first argument and checks the number
 * of callbacks by the list's size. A confirmation dialog is answered by clicking one of its
 * buttons and then idling the main looper, which lets the module's follow-up work run. The device
 * media store is replaced by an SQLite-backed provider registered under the "media" authority, and
 * assertSet checks a successful set from start to finish.
 */
package com.melberel.ringtones.free.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.facebook.react.ToastExample;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastModuleTest {
    private static final String PACKAGE = "com.melberel.ringtones.free.download";
    private Activity activity;
    private ReactApplicationContext context;
    private ToastModule module;
    /**
     * One entry per callback invocation, holding that call's argument array; tests read the first
     * argument as calls.get(i)[0].
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * The method reference turns Callback.invoke's varargs into one Object[] and appends it to
     * calls.
     */
    private final Callback callback = calls::add;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        // Besides finding the module, start makes the public Ringtones and Downloads folders and
        // lets media players prepare, which playSound and saveResourceToFile rely on.
        module = ToastExample.start(context, activity);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Test
    public void showsToastsWithItsConstantsUnderItsName() throws Exception {
        assertEquals("ToastExample", module.getName());
        // React Native's module interop (package-private) rejects two methods of one name
        Method methods = Class.forName("com.facebook.react.turbomodule.core.TurboModuleInteropUtils")
                .getDeclaredMethod("getMethodDescriptorsFromModule", NativeModule.class);
        methods.setAccessible(true);
        // The interop helper lists the methods the module exposes to JavaScript, so this count
        // must change whenever such a method is added or removed.
        assertEquals(12, ((List<?>) methods.invoke(null, module)).size());
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));
        module.show("Hello", Toast.LENGTH_LONG);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void shortLinkIsOnTheLinkDomainAndDiffersByRand() {
        module.getShortLink("1", callback);
        module.getShortLink("2", callback);
        // Idling runs whatever getShortLink queued on the main looper, so both results are in
        // calls before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        // The stub's short link keeps the host of the long link, so this checks the domain
        // ToastModule put on the long link.
        assertEquals("link-domain.example", Uri.parse((String) calls.get(0)[0]).getHost());
        // The stub's short code is a digest of the whole long link, so the two links differ only
        // if the rand value 1 or 2 reaches the long link.
        assertNotEquals(calls.get(0)[0], calls.get(1)[0]);
    }

    @Test
    public void bundledSoundUriNamesItsRawResource() {
        module.getURI("bell.mp3", callback);
        // This URI names the resource by its numeric id, unlike resourceToUri below, which uses
        // the resource type and entry name.
        assertEquals("android.resource://" + PACKAGE + "/" + R.raw.obfussounds_bell, calls.get(0)[0]);
    }

    @Test
    public void playSoundStartsThePlayerOnSoundsWow() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        module.playSound();
        // playSound logs the entry name of the resource it plays under the tag "Raw Asset: ".
        assertTrue(ShadowLog.getLogsForTag("Raw Asset: ").stream().anyMatch(log -> log.msg.equals("sounds_wow")));
        // The create listener was installed before playSound, so the first player recorded is the
        // one it made.
        assertEquals(R.raw.sounds_wow, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void launchLinkIsNullUntilTheAppIsOpenedWithOne() {
        // No link is set yet, so the callback gets the four-letter string "null", not a null
        // reference.
        module.gURIget(callback);
        ((MainApplication) activity.getApplication()).setgInitURL(Uri.parse("http://share-host.example/sound?rand=7"));
        module.gURIget(callback);
        assertEquals("null", calls.get(0)[0]);
        assertEquals("http://share-host.example/sound?rand=7", calls.get(1)[0]);
    }

    @Test
    public void publicHelpersNameAndCopyARawSound() throws IOException {
        // The path here is /raw/<entry name>, which stays stable across builds, unlike the numeric
        // id used by getURI.
        assertEquals("android.resource://" + PACKAGE + "/raw/sounds_wow",
                ToastModule.resourceToUri(activity, R.raw.sounds_wow).toString());
        module.saveResourceToFile(R.raw.sounds_wow);
        // The folder exists because ToastExample.start created the public Downloads directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myfile.mp3");
        assertArrayEquals(raw(R.raw.sounds_wow), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void bundledSoundBecomesTheNotificationSound() throws IOException {
        // An unknown bundled name still opens the dialog; after Yes it only toasts. assertSet
        // later counts exactly one call, so this failed attempt made none.
        module.setBundledNotification("nothing.mp3", "Nothing", callback);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Notification NOT SET", ShadowToast.getTextOfLatestToast());

        module.setBundledNotification("bell.mp3", "Bell", callback);
        // The message follows the pattern Set <type> sound to "<title>", with the title as passed
        // in, here Bell.
        assertEquals("Set Notification sound to \"Bell\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notification", bundledCopy(), raw(R.raw.obfussounds_bell));
    }

    @Test
    public void downloadedSoundBecomesTheRingtoneOnYesOnly() throws IOException {
        File download = download();
        module.setRingtone("tone.mp3", "My Tone", download.getPath(), callback);
        // No leaves everything untouched: no toast is shown, and the default ringtone stays null.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowToast.getLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        module.setRingtone("tone.mp3", "My Tone", download.getPath(), callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set Ringtone", shadowOf(dialog).getTitle());
        assertEquals("Set Ringtone sound to \"My Tone\"", shadowOf(dialog).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The copy of a downloaded sound goes under the public Ringtones folder, unlike the
        // bundled copy at the storage root.
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtone", downloadedCopy(), Files.readAllBytes(download.toPath()));
    }

    @Test
    public void withoutWriteSettingsYesAsksForItAndTheGrantAppliesTheSound() throws IOException {
        // Denying the write-settings app op makes the module ask for the permission instead of
        // setting the sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        module.setBundledNotification("chime.mp3", "Chime", callback);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Need permission to change System sounds", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // Request code 200 is what ties the later onActivityResult calls back to this request.
        assertEquals(200, request.requestCode);

        // Clearing the toasts lets the next assertion prove that the refusal toast is shown again,
        // not merely left over.
        ShadowToast.reset();
        // Both results below are RESULT_CANCELED. Only the second, made after the op is allowed,
        // applies the sound, so the outcome depends on the permission, not on the result code.
        context.onActivityResult(activity, 200, Activity.RESULT_CANCELED, null);
        assertEquals("Need permission to change System sounds", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        context.onActivityResult(activity, 200, Activity.RESULT_CANCELED, null);
        // The chime chosen before the permission request is still the one applied, so the module
        // keeps the pending sound across the trip to settings.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notification", bundledCopy(), raw(R.raw.obfussounds_chime));
    }

    @Test
    public void bundledSoundAfterADownloadedOneIsTheBundledOne() throws IOException {
        // Setting a downloaded ringtone first checks that nothing from it leaks into the next
        // bundled set.
        setDownloadedRingtone(download());
        // Clearing calls makes assertSet's count of one refer to the bundled set alone.
        calls.clear();
        module.setBundledNotification("bell.mp3", "Bell", callback);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notification", bundledCopy(), raw(R.raw.obfussounds_bell));
    }

    @Test
    public void downloadedSoundSetAgainIsRegisteredAgain() throws IOException {
        File download = download();
        setDownloadedRingtone(download);
        calls.clear();
        setDownloadedRingtone(download);
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtone", downloadedCopy(), Files.readAllBytes(download.toPath()));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void aSoundThatCannotBeCopiedIsNotSet() throws IOException {
        // A file stands where each copy's folder should be
        assertTrue(bundledCopy().getParentFile().createNewFile());
        assertTrue(downloadedCopy().getParentFile().createNewFile());
        // A missing source file fails as well, before any download exists.
        setDownloadedRingtone(new File(activity.getFilesDir(), "missing.mp3"));
        assertEquals("Ringtone NOT SET", ShadowToast.getTextOfLatestToast());
        module.setBundledNotification("bell.mp3", "Bell", callback);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Notification NOT SET", ShadowToast.getTextOfLatestToast());
        setDownloadedRingtone(download());
        assertEquals("Ringtone NOT SET", ShadowToast.getTextOfLatestToast());
        // None of the three failures invoked the callback.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aRowTheMediaStoreRefusesLeavesNoSoundToPlay() throws IOException {
        Robolectric.setupContentProvider(RefusingMediaStore.class, "media");
        module.setBundledNotification("bell.mp3", "Bell", callback);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Notification NOT SET", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());

        // From Android 10 a downloaded sound whose row is refused is taken as set
        setDownloadedRingtone(download());
        // The bundled sound above got NOT SET from the same refusal, while the downloaded one is
        // reported as set and calls back once.
        assertEquals("Successfully set Ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls.size());
    }

    // The copy, the media store row and the default sound of the type, the toast and one call back
    private void assertSet(int type, String typeName, File copy, byte[] sound) throws IOException {
        // The copy must hold exactly the source bytes.
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        ContentValues row = new ContentValues();
        try (Cursor cursor = activity.getContentResolver().query(uri, null, "_id = ?", new String[]{uri.getLastPathSegment()}, null)) {
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones " + typeName, row.getAsString(MediaStore.MediaColumns.TITLE));
        // The MIME type is audio/aac even though the names end in .mp3.
        assertEquals("audio/aac", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Successfully set " + typeName, ShadowToast.getTextOfLatestToast());
        // Callers clear calls beforehand when an earlier set in the same test has already called
        // back.
        assertEquals(1, calls.size());
    }

    private void setDownloadedRingtone(File download) {
        module.setRingtone("tone.mp3", "My Tone", download.getPath(), callback);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void answer(int button) {
        // Clicking runs the button's listener; idling then runs anything that listener posted to
        // the main looper, such as toasts and the set itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setWriteSettings(int mode) {
        // The mode is set for this process's uid and the app's package, the pair the module is
        // checked against.
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, mode);
    }

    private byte[] raw(int id) throws IOException {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    private File download() throws IOException {
        // The download sits in the app's private files directory and holds the chime resource's
        // bytes, so its copy can be compared byte for byte.
        File download = new File(activity.getFilesDir(), "tone.mp3");
        Files.write(download.toPath(), raw(R.raw.obfussounds_chime));
        return download;
    }

    private static File bundledCopy() {
        // Where a bundled sound's copy is expected: RingtonesFree/2 at the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "RingtonesFree/2");
    }

    private static File downloadedCopy() {
        // Where a downloaded sound's copy is expected: RingtonesFree/1 under the public Ringtones
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "RingtonesFree/1");
    }

    /**
     * Stand-in for the device's media store: one table of the columns that ToastModule writes.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * An in-memory database, so rows last only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only these columns exist, so an insert of any other column makes db.insert fail and
            // return -1.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, date_added INTEGER, mime_type TEXT,"
                    + " _data TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every URI reads the same table, so the default-sound URI and the external files URI
            // both land here.
            return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The inserted id is appended to the given URI, so a failed insert appends -1.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The selection is ignored; only the row whose id is the URI's last segment is
            // removed, so the count is 0 or 1.
            return db.delete("files", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * A media store that keeps no row, as one that refuses the file.
     */
    public static class RefusingMediaStore extends MediaStoreStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Null stands for a refused insert; nothing is stored.
            return null;
        }
    }
}
