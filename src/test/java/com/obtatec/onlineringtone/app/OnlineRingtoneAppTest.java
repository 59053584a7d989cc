/*
 * Checks the application object that Phone.app() returns under Robolectric. It covers the network
 * status following connectivity changes, the index of saved rings on two storage roots, the choice
 * of a volume with free room and the toast that announces a switch, screen density, the stored
 * tone preference, the user agent, and the media-scan broadcasts. Every test reads the application
 * through mApp, assigned in setUp, and drives it through Phone helpers or Robolectric shadows.
 * init reads static fields such as SDCARD2, so a test must assign them before calling init.
 */
package com.obtatec.onlineringtone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.obtatec.onlineringtone.data.NetStatus;
import com.obtatec.stubs.phone.Phone;
import com.obtatec.utils.ProductConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineRingtoneAppTest {

    private OnlineRingtoneApp mApp;

    @Before
    public void setUp() {
        mApp = (OnlineRingtoneApp) Phone.app();
    }

    @Test
    public void theConnectivityReceiverFollowsWifiMobileAndNone() {
        Phone.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(NetStatus.WIFI_NET, mApp.currentNetStatus);
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NetStatus.MOB_NET, mApp.currentNetStatus);
        // -1 matches neither the WIFI nor the MOBILE type, and the app is expected to report it as
        // NO_NET.
        Phone.setNetwork(-1);
        assertEquals(NetStatus.NO_NET, mApp.currentNetStatus);
    }

    /**
     * Creates the folder with its parents, then an empty file for each name; createNewFile leaves
     * an existing file as it is, so a repeated name does no harm.
     */
    private static void touch(File folder, String... names) throws IOException {
        folder.mkdirs();
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
    }

    @Test
    public void initIndexesTheSavedRingsSkippingPartsTheSecondVolumesCopiesAndAnUnlistableFolder() throws IOException {
        // The first root gets abc/Bell.wav, abc/Chime.part and a loose.wav at its top. Only
        // "abc#Bell" is expected, so entries are folder#name, .part files are skipped and files
        // lying directly in the root are not indexed.
        File first = new File(OnlineRingtoneApp.SDCARD);
        touch(new File(first, "abc"), "Bell.wav", "Chime.part");
        touch(first, "loose.wav");
        File second = new File(mApp.getCacheDir(), "card2/Ringtones");
        touch(new File(second, "abc"), "Bell.wav");
        // "Tone.v2.ogg" is listed as "Tone.v2", so only the last extension is cut; abc/Bell.wav on
        // this root is left out because the first root already has it.
        touch(new File(second, "def"), "Tone.v2.ogg");
        // SDCARD2 is a static path ending in "/", read by init, so it is set before the call.
        OnlineRingtoneApp.SDCARD2 = second.getPath() + "/";

        mApp.init();

        assertEquals(Arrays.asList("abc#Bell"), mApp.mExistRing);
        assertEquals(Arrays.asList("def#Tone.v2"), mApp.mExistRingSdcard2);

        // A plain file as the second root cannot be listed, and init leaves that list empty. The
        // first list still holds one entry after a second init, so init rebuilds the lists rather
        // than appending to them.
        File notAFolder = new File(mApp.getCacheDir(), "card3");
        notAFolder.createNewFile();
        OnlineRingtoneApp.SDCARD2 = notAFolder.getPath() + "/";
        mApp.init();
        assertEquals(Arrays.asList("abc#Bell"), mApp.mExistRing);
        assertEquals(0, mApp.mExistRingSdcard2.size());
    }

    /**
     * Adds a mounted volume at path to Robolectric's StorageManager and gives its StatFs 1000
     * total blocks, with availableBlocks both free and available.
     */
    private void volume(String path, int availableBlocks) {
        shadowOf(mApp.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                path, new File(path), path, Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowStatFs.registerStats(path, 1000, availableBlocks, availableBlocks);
    }

    @Test
    public void hasAvailableTakesTheFirstVolumeWithRoomAndAnnouncesASwitchOnce() {
        volume("/storage/sdcard0", 0);
        volume("/storage/sdcard1", 10);
        // sdcard0 has no free blocks and sdcard1 has 10. Asking for exactly 10 blocks' worth of
        // bytes still returns null, so having exactly the requested room is not enough.
        assertNull(mApp.hasAvailable(10 * ShadowStatFs.BLOCK_SIZE));

        assertEquals("/storage/sdcard1", mApp.hasAvailable(1000));
        // Asking twice for 1000 bytes gives sdcard1 both times but only one toast, so the toast
        // comes only when the chosen volume changes.
        assertEquals("/storage/sdcard1", mApp.hasAvailable(1000));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Saving to the second card", ShadowToast.getTextOfLatestToast());

        // With room again, sdcard0 is chosen ahead of sdcard1, which is registered after it, and
        // switching back raises a second toast naming the phone storage.
        ShadowStatFs.registerStats("/storage/sdcard0", 1000, 10, 10);
        assertEquals("/storage/sdcard0", mApp.hasAvailable(1000));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Saving to the phone storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenDensityIsTheDisplays() {
        // The delta is 0, so the static getter must return the display's density exactly.
        assertEquals(mApp.getResources().getDisplayMetrics().density, OnlineRingtoneApp.getScreenDensity(), 0f);
        assertTrue(OnlineRingtoneApp.getScreenDensity() > 0);
    }

    @Test
    public void theSavedPreferenceRoundTrips() {
        mApp.savePreference("content://media/internal/audio/media/1");
        assertEquals("content://media/internal/audio/media/1", mApp.getPreference());
        // A stored null reads back as null, not as some default.
        mApp.savePreference(null);
        assertNull(mApp.getPreference());
    }

    @Test
    public void theUserAgentIsTheProductsWithTheVersionName() {
        // The user agent is the product string plus " VersionName/1.0", and getUAString also
        // leaves that value in the static mUASting.
        assertEquals(ProductConfiguration.getUAString() + " VersionName/1.0", mApp.getUAString());
        assertEquals(mApp.getUAString(), OnlineRingtoneApp.mUASting);
    }

    @Test
    public void aChangedFileOrFolderAsksForAScan() throws IOException {
        File file = new File(mApp.getCacheDir(), "Bell.wav");
        file.createNewFile();

        // Sends one call each for an existing file, a folder and null. Only the last two
        // broadcasts are checked: a single-file scan carrying the file's Uri, then a MEDIA_MOUNTED
        // broadcast for the PATH_PROFIX root addressed to a MediaScannerReceiver component.
        mApp.notifySecondFileSystemChanged(file.getPath());
        mApp.notifySecondFileSystemChanged(mApp.getCacheDir().getPath());
        mApp.notifySecondFileSystemChanged(null);

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent scanFile = sent.get(sent.size() - 2);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanFile.getAction());
        assertEquals(Uri.fromFile(file), scanFile.getData());
        Intent scanAll = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, scanAll.getAction());
        assertEquals(Uri.fromFile(new File(OnlineRingtoneApp.PATH_PROFIX)), scanAll.getData());
        assertTrue(scanAll.getComponent().getClassName().endsWith("MediaScannerReceiver"));
    }
}
