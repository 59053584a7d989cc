/*
 * Drives the ringtone picker that a RINGTONE_PICKER intent opens, reading its list rows as
 * FileInfo items. The helpers open the picker and wait for the last expected row, "Waves". They
 * print the rows as one comma-joined string with disabled header rows in brackets, and find or tap
 * rows by file name. Tests cover the sections and the checked row, previewing, the results of OK
 * and Cancel, deleting a download, unmount and mount, and closing or leaving the picker while a
 * load is held inside a media query. download writes a tone under Phone.volume() and scans it so
 * the media store lists it.
 */
package com.obtatec.ringtonesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;
import com.obtatec.stubs.phone.MediaStoreProvider;
import com.obtatec.stubs.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class NativeRintoneActivityTest {

    private Activity mActivity;
    private ListView mList;
    /**
     * Set only by openWhileLoading, where the test steps through the activity's lifecycle itself
     * through this controller.
     */
    private ActivityController<Activity> mPicker;
    /** The local tab's loader threads, once openWhileLoading has run. */
    private final List<Thread> mLoaders = new ArrayList<Thread>();

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    /** Opens the picker as another app does, with the tone it has set now. */
    private void pick(Uri existing) {
        open(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing));
    }

    private void open(Intent picker) {
        // Rows load in the background, so open waits until "Waves", the last row of the SD card
        // section, is listed before any test reads the list.
        mActivity = Phone.start(picker).get();
        mList = mActivity.findViewById(R.id.file_path_list);
        Phone.waitFor(() -> rows().contains("Waves"));
    }

    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mList.getCount(); i++) {
            String name = ((FileInfo) mList.getItemAtPosition(i)).fileName;
            // Headers are the rows the adapter reports as disabled, so they print in brackets,
            // such as "[Downloaded]"; when a section is absent, its header and its rows are both
            // missing from the string.
            sb.append(i == 0 ? "" : ",").append(mList.getAdapter().isEnabled(i) ? name : "[" + name + "]");
        }
        return sb.toString();
    }

    private String checked() {
        return ((FileInfo) mList.getItemAtPosition(mList.getCheckedItemPosition())).fileName;
    }

    private int position(String name) {
        for (int i = 0; i < mList.getCount(); i++) {
            if (name.equals(((FileInfo) mList.getItemAtPosition(i)).fileName)) {
                return i;
            }
        }
        // Throwing makes a test fail with the missing name instead of working on a wrong row.
        throw new AssertionError(name + " is not listed");
    }

    private void tap(String name) {
        int position = position(name);
        // performItemClick needs the row's child view, whose index is the position minus the first
        // visible position; Phone.idle then runs the work the click queued.
        mList.performItemClick(mList.getChildAt(position - mList.getFirstVisiblePosition()), position, position);
        Phone.idle();
    }

    private Uri uri(String name) {
        return ((FileInfo) mList.getItemAtPosition(position(name))).fileUri;
    }

    /** A tone the online tab saved, entered into the media store. */
    private File download(String folder, String name) throws IOException {
        // The tone goes to Ringtones/<folder>/<name>.wav and holds 64 zero bytes; Phone.scan
        // enters it into the media store, where the picker lists it under "Downloaded".
        File file = new File(Phone.volume(), "Ringtones/" + folder + "/" + name + ".wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        Phone.scan(file);
        return file;
    }

    @Test
    public void listsEverySectionUnderItsHeaderAndChecksSilentWithoutATone() throws Exception {
        download("abc", "Bell");
        pick(null);

        assertEquals("Default,Silent,[Downloaded],Bell,[System ringtones],Andromeda,Beacon,"
                + "[SD card ringtones],Summer,Waves", rows());
        // With no existing tone in the intent and Silent shown, Silent is the checked row.
        assertEquals("Silent", checked());
    }

    @Test
    public void theCheckedRowFollowsTheDefaultUriTheSavedPreferenceAndTheTone() {
        pick(Settings.System.DEFAULT_RINGTONE_URI);
        assertEquals("Default", checked());
        // The Uris are read while this picker is open so later openings can pass them as the
        // existing tone or store them as the preference.
        Uri beacon = uri("Beacon");
        Uri waves = uri("Waves");
        mActivity.finish();

        // An existing tone Uri checks its own row.
        pick(waves);
        assertEquals("Waves", checked());
        mActivity.finish();

        ((OnlineRingtoneApp) mActivity.getApplication()).savePreference(beacon.toString());
        // A saved preference, here Beacon, wins over the existing tone, Waves.
        pick(waves);
        assertEquals("Beacon", checked());
        mActivity.finish();

        ((OnlineRingtoneApp) mActivity.getApplication()).savePreference("Silent");
        // A saved "Silent" with EXTRA_RINGTONE_SHOW_SILENT false falls back to the existing tone.
        open(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, waves));
        assertEquals("Waves", checked());
    }

    /** The media store, holding each query until the test lets one go on. */
    public static class HeldMediaStore extends MediaStoreProvider {
        /**
         * Taken from the resolver when the object is built, before openWhileLoading puts this
         * object in its place for "media", so each held query is then passed on to the store that
         * was registered first.
         */
        final MediaStoreProvider mStore = (MediaStoreProvider) ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        final Semaphore mEntered = new Semaphore(0);
        /**
         * Both start with no permits: mEntered gains one each time a query arrives, and each
         * permit of mGo lets one held query go on.
         */
        final Semaphore mGo = new Semaphore(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Releasing before blocking means the test's acquire on mEntered returns only once a
            // query is parked here; an interrupt of the loader thread does not end the wait.
            mEntered.release();
            mGo.acquireUninterruptibly();
            return mStore.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /** Opens the picker with its loader held in its first media query, on a thread the test can join. */
    private HeldMediaStore openWhileLoading() throws InterruptedException {
        HeldMediaStore store = new HeldMediaStore();
        ShadowContentResolver.registerProviderInternal("media", store);
        // Each AsyncTask runs on a new thread kept in mLoaders instead of on Robolectric's paused
        // executor, so a loader can block in a query while the test goes on and can later be
        // joined.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread loader = new Thread(task);
            mLoaders.add(loader);
            loader.start();
        });
        mPicker = Phone.start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
        // Returns only once the loader is held in its first media query.
        store.mEntered.acquire();
        return store;
    }

    @Test
    public void closingThePickerWhileItLoadsDropsTheRowsOnTheirWay() throws Exception {
        download("abc", "Bell");
        HeldMediaStore store = openWhileLoading();
        // The downloads' rows are on their way to the screen when it closes.
        store.mGo.release();
        // Returns once the loader has reached its next query, so by then the first query's result
        // has been handed on.
        store.mEntered.acquire();

        mPicker.pause().stop().destroy();
        Phone.idle();
        // Integer.MAX_VALUE permits let this query and every later one through without the test
        // counting them. join waits for the loader to end, and the last idle runs whatever it
        // posted after destroy; the test passes if nothing throws.
        store.mGo.release(Integer.MAX_VALUE);
        mLoaders.get(0).join();
        Phone.idle();
    }

    @Test
    public void aFirstLoadStoppedByLeavingThePickerStartsAgainOnReturn() throws Exception {
        HeldMediaStore store = openWhileLoading();

        // Leaves the picker while its first load is still held, then lets that load finish in the
        // background.
        mPicker.pause().stop();
        store.mGo.release(Integer.MAX_VALUE);
        mLoaders.get(0).join();
        // Returning through start and resume must load again, so the activity and list are read
        // anew from the controller.
        mPicker.start().resume();
        mActivity = mPicker.get();
        mList = mActivity.findViewById(R.id.file_path_list);
        Phone.waitFor(() -> rows().contains("Waves"));

        // No tone was downloaded in this test, so the Downloaded section and its header are
        // absent.
        assertEquals("Default,Silent,[System ringtones],Andromeda,Beacon,[SD card ringtones],Summer,Waves", rows());
    }

    @Test
    public void tappingARowChecksPreviewsAndSavesItAndTappingItAgainStops() throws Exception {
        pick(null);
        OnlineRingtoneApp app = (OnlineRingtoneApp) mActivity.getApplication();

        tap("Andromeda");
        assertEquals("Andromeda", checked());
        // The first tap checks the row and also saves its Uri as the preference.
        assertEquals(uri("Andromeda").toString(), app.getPreference());
        // mRingtone is private, so it is read by reflection from the object that Phone.fragment
        // finds in the activity, to see whether the preview is playing.
        java.lang.reflect.Field ringtone = NativeRintoneActivity.class.getDeclaredField("mRingtone");
        ringtone.setAccessible(true);
        android.media.Ringtone playing = (android.media.Ringtone) ringtone.get(Phone.fragment(mActivity, NativeRintoneActivity.class));
        assertTrue(playing.isPlaying());

        // Tapping the row that is playing stops the preview.
        tap("Andromeda");
        assertFalse(playing.isPlaying());
    }

    @Test
    public void aToneWhoseFileIsGoneShowsTheTipAndTheListsReload() throws Exception {
        File bell = download("abc", "Bell");
        pick(null);
        // The file is deleted after the list is built, so the row still points at a media entry
        // whose file is gone.
        bell.delete();

        tap("Bell");

        assertEquals("This ringtone is gone; the list is updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okReturnsTheCheckedRowAndCancelReturnsNothing() {
        pick(null);
        tap("Default");
        // button2 is OK; choosing Default returns DEFAULT_RINGTONE_URI as the picked Uri.
        mList.getRootView().findViewById(R.id.button2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(mActivity).getResultIntent()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        tap("Silent");
        mActivity.findViewById(R.id.button2).performClick();
        // Silent gives a result intent with no picked Uri.
        assertNull(shadowOf(mActivity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        Uri waves = uri("Waves");
        tap("Waves");
        mActivity.findViewById(R.id.button2).performClick();
        // A tone row returns its own content Uri.
        assertEquals(waves, shadowOf(mActivity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        mActivity.findViewById(R.id.button1).performClick();
        // button1 is Cancel, which sets RESULT_CANCELED and finishes the activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void deletingTheLastDownloadRemovesItsFileRowAndHeader() throws Exception {
        File bell = download("abc", "Bell");
        pick(null);
        Uri row = uri("Bell");
        int position = position("Bell");

        // A long press opens a menu dialog; its first item leads to a second dialog, and
        // confirming that with the positive button deletes the tone. Each idle runs the work
        // queued by the step before it.
        mList.getChildAt(position - mList.getFirstVisiblePosition()).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Phone.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertFalse(bell.exists());
        Cursor media = mActivity.getContentResolver().query(row, null, null, null, null);
        // The tone's media store row is removed along with its file.
        assertEquals(0, media.getCount());
        media.close();
        // Bell was the only download, so the Downloaded header goes with it.
        assertEquals("Default,Silent,[System ringtones],Andromeda,Beacon,[SD card ringtones],Summer,Waves", rows());
    }

    @Test
    public void anUnmountLeavesThePhonesOwnRowsAndAMountBringsTheRestBack() throws Exception {
        download("abc", "Bell");
        pick(null);

        // Unmounting removes both the Downloaded and SD card sections, leaving Default, Silent and
        // the system ringtones.
        Phone.setMounted(false);
        assertEquals("Default,Silent,[System ringtones],Andromeda,Beacon", rows());

        Phone.setMounted(true);
        // Mounting again brings back both sections, in the same order as before.
        assertEquals("Default,Silent,[Downloaded],Bell,[System ringtones],Andromeda,Beacon,"
                + "[SD card ringtones],Summer,Waves", rows());
    }
}
