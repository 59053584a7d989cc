/*
 * Stand-in for the phone that hosts the app, which Robolectric plays: setUp gives the app, before
 * its screens start, what a phone would: the theme service ("theme"), the mount service ("mount"),
 * one mounted storage volume with room that is the external storage, a media store with a few
 * system tones (the first is the default ringtone, which SettingsProvider opens) and a few tones
 * on the card, the media scanner (MediaScanner), media player info, the ring volume half up, a
 * wifi network, and the ring server (RingServer). launch starts the app as the phone's launcher
 * does, start as another app's request (a ringtone picker's, say) does.
 */
package com.obtatec.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.ThemeManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.obtatec.stubs.ringserver.RingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public final class Phone {

    /** The system tones: file, title, and whether each is a ringtone, a notification, an alarm. */
    private static final Object[][] SYSTEM_TONES = {
            { "ringtones/Andromeda.wav", "Andromeda", 1, 0, 0 },
            { "ringtones/Beacon.wav", "Beacon", 1, 0, 0 },
            { "notifications/Chirp.wav", "Chirp", 0, 1, 0 },
            { "alarms/Dawn.wav", "Dawn", 0, 0, 1 },
    };
    /** The tones on the card, outside the app's download folders. */
    private static final String[] CARD_TONES = { "Music/Summer.wav", "Music/Waves.wav" };

    private static boolean sCardInserted;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The storage volume's folder, which is the external storage. */
    public static File volume() {
        return Environment.getExternalStorageDirectory();
    }

    /** Sets the phone up, with the theme service answering the dark style or the light one. */
    public static void setUp(boolean darkTheme) throws IOException {
        Application app = app();
        RingServer.ensureStarted();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("theme", new ThemeManager(darkTheme ? "000" : "001"));
        sCardInserted = true;
        ShadowServiceManager.addBinderService("mount", IMountService.class, new IMountService.Stub() {
            @Override
            public boolean isSDExist() {
                return sCardInserted;
            }
        });

        File volume = volume();
        volume.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Phone storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowStatFs.registerStats(volume, 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File system = new File(app.getDataDir(), "system/media/audio");
        for (Object[] tone : SYSTEM_TONES) {
            File file = writeTone(new File(system, (String) tone[0]));
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Audio.Media.TITLE, (String) tone[1]);
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, (Integer) tone[2]);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (Integer) tone[3]);
            values.put(MediaStore.Audio.Media.IS_ALARM, (Integer) tone[4]);
            Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
            if (tone[0].equals(SYSTEM_TONES[0][0])) {
                Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, uri.toString());
            }
        }
        Robolectric.setupContentProvider(SettingsProvider.class, "settings");
        for (String tone : CARD_TONES) {
            scan(writeTone(new File(volume, tone)));
        }

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Has the media scanner enter the file, as the phone does for a file it finds. */
    public static void scan(File file) {
        MediaScannerConnection.scanFile(app(), new String[] { file.getPath() }, null, null);
    }

    /** Mounts or unmounts the storage volume, and tells the apps. */
    public static void setMounted(boolean mounted) {
        String state = mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
        ShadowEnvironment.setExternalStorageState(state);
        app().sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(volume())));
        idle();
    }

    /** Whether the mount service says a removable card is in. */
    public static void setCardInserted(boolean inserted) {
        sCardInserted = inserted;
    }

    /** Connects to a network of the type (TYPE_WIFI or TYPE_MOBILE), or to none (-1), and tells the apps. */
    public static void setNetwork(int type) {
        ShadowConnectivityManager connectivity = shadowOf(app().getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, type);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
                : type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static NetworkInfo network(int type, int connected) {
        return ShadowNetworkInfo.newInstance(
                type == connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, type == connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Starts the manifest's launcher activity, then the activity that it starts. */
    public static <T extends Activity> ActivityController<T> launch() {
        Application app = app();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return start(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the activity that the intent resolves to, as the phone does for another app's request. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        ActivityInfo info = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        try {
            Class<T> activity = (Class<T>) Class.forName(info.name);
            ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment of the given class that the activity's screen holds. */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs what the app has posted to its main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while the app's own threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the phone waited 20 s in vain");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A short silent tone: a WAV header and 800 samples of 8 bits at 8 kHz. */
    private static File writeTone(File file) throws IOException {
        file.getParentFile().mkdirs();
        ByteBuffer tone = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
        tone.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(836).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(800);
        while (tone.hasRemaining()) {
            tone.put((byte) 0x80);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tone.array());
        }
        return file;
    }
}
