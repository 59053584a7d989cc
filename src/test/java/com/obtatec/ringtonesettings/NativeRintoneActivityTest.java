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
import com.obtatec.stubs.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NativeRintoneActivityTest {

    private Activity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    /** Opens the picker as another app does, with the tone it has set now. */
    private void pick(Uri existing) {
        Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
        mActivity = Phone.start(picker).get();
        mList = mActivity.findViewById(R.id.file_path_list);
        Phone.waitFor(() -> rows().contains("Waves"));
    }

    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mList.getCount(); i++) {
            String name = ((FileInfo) mList.getItemAtPosition(i)).fileName;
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
        throw new AssertionError(name + " is not listed");
    }

    private void tap(String name) {
        int position = position(name);
        mList.performItemClick(mList.getChildAt(position - mList.getFirstVisiblePosition()), position, position);
        Phone.idle();
    }

    private Uri uri(String name) {
        return ((FileInfo) mList.getItemAtPosition(position(name))).fileUri;
    }

    /** A tone the online tab saved, entered into the media store. */
    private File download(String folder, String name) throws IOException {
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
        assertEquals("Silent", checked());
    }

    @Test
    public void theCheckedRowFollowsTheDefaultUriTheSavedPreferenceAndTheTone() {
        pick(Settings.System.DEFAULT_RINGTONE_URI);
        assertEquals("Default", checked());
        Uri beacon = uri("Beacon");
        Uri waves = uri("Waves");
        mActivity.finish();

        pick(waves);
        assertEquals("Waves", checked());
        mActivity.finish();

        ((OnlineRingtoneApp) mActivity.getApplication()).savePreference(beacon.toString());
        pick(waves);
        assertEquals("Beacon", checked());
    }

    private NativeRintoneActivity localFragment() {
        for (android.app.Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (fragment instanceof NativeRintoneActivity) {
                return (NativeRintoneActivity) fragment;
            }
        }
        throw new AssertionError("no local tab");
    }

    @Test
    public void tappingARowChecksPreviewsAndSavesItAndTappingItAgainStops() throws Exception {
        pick(null);
        OnlineRingtoneApp app = (OnlineRingtoneApp) mActivity.getApplication();

        tap("Andromeda");
        assertEquals("Andromeda", checked());
        assertEquals(uri("Andromeda").toString(), app.getPreference());
        java.lang.reflect.Field ringtone = NativeRintoneActivity.class.getDeclaredField("mRingtone");
        ringtone.setAccessible(true);
        android.media.Ringtone playing = (android.media.Ringtone) ringtone.get(localFragment());
        assertTrue(playing.isPlaying());

        tap("Andromeda");
        assertFalse(playing.isPlaying());
    }

    @Test
    public void aToneWhoseFileIsGoneShowsTheTipAndTheListsReload() throws Exception {
        File bell = download("abc", "Bell");
        pick(null);
        bell.delete();

        tap("Bell");

        assertEquals("This ringtone is gone; the list is updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okReturnsTheCheckedRowAndCancelReturnsNothing() {
        pick(null);
        tap("Default");
        mList.getRootView().findViewById(R.id.button2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(mActivity).getResultIntent()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        tap("Silent");
        mActivity.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(mActivity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        Uri waves = uri("Waves");
        tap("Waves");
        mActivity.findViewById(R.id.button2).performClick();
        assertEquals(waves, shadowOf(mActivity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        pick(null);
        mActivity.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void deletingTheLastDownloadRemovesItsFileRowAndHeader() throws Exception {
        File bell = download("abc", "Bell");
        pick(null);
        Uri row = uri("Bell");
        int position = position("Bell");

        mList.getChildAt(position - mList.getFirstVisiblePosition()).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Phone.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertFalse(bell.exists());
        Cursor media = mActivity.getContentResolver().query(row, null, null, null, null);
        assertEquals(0, media.getCount());
        media.close();
        assertEquals("Default,Silent,[System ringtones],Andromeda,Beacon,[SD card ringtones],Summer,Waves", rows());
    }

    @Test
    public void anUnmountLeavesThePhonesOwnRowsAndAMountBringsTheRestBack() throws Exception {
        download("abc", "Bell");
        pick(null);

        Phone.setMounted(false);
        assertEquals("Default,Silent,[System ringtones],Andromeda,Beacon", rows());

        Phone.setMounted(true);
        assertEquals("Default,Silent,[Downloaded],Bell,[System ringtones],Andromeda,Beacon,"
                + "[SD card ringtones],Summer,Waves", rows());
    }
}
