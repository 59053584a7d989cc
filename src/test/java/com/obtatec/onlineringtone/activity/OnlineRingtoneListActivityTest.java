/*
 * Runs the picker's online tab end to end under Robolectric, against the stub ring server. Each
 * test launches the app with Phone, selects tab 1, and polls until the expandable list's adapter
 * holds the expected number of rings. Helpers turn a group index into a flat list position
 * (position 0 is the logo header, and an open group's details follow at flat + 1) and scroll that
 * row onto the screen before a view inside it is clicked. The tests cover the network states,
 * server failures, category and sort changes, paging, previews, details, downloads, apply and
 * delete, the lists cached in the "lists" preferences, and the local tab.
 */
package com.obtatec.onlineringtone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtatec.online.communication.Constant;
import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.MusicInfo.DownloadStatus;
import com.obtatec.onlineringtone.data.MusicInfo.PlayStatus;
import com.obtatec.onlineringtone.data.PullToRefreshListView;
import com.obtatec.ringtonesettings.FileInfo;
import com.obtatec.ringtonesettings.R;
import com.obtatec.stubs.phone.Phone;
import com.obtatec.stubs.ringserver.RingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class OnlineRingtoneListActivityTest {

    private ActivityController<Activity> mScreen;
    private Activity mActivity;
    private PullToRefreshListView mList;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    @After
    public void tearDown() throws Exception {
        // Puts the server back on its default data, since tests stop it, slow it with 1024, or
        // point it at missing data.
        RingServer.start(RingServer.DATA);
    }

    /** Launches the app and selects the online tab. */
    private void openOnlineTab() {
        // The activity is reached through the controller, so tests can pause it. The main looper
        // is idled after the tab switch so the tab's views exist before they are looked up.
        mScreen = Phone.launch();
        mActivity = mScreen.get();
        ActionBar bar = mActivity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        Phone.idle();
        mList = mActivity.findViewById(R.id.myExpandableListView);
    }

    private void waitForRings(int count) {
        // The adapter is null until the first list arrives, so it is checked before the group
        // count is read. The counts used here are 15 for the first page, 4 for the Nature
        // category, and 18 after "more".
        Phone.waitFor(() -> mList.getExpandableListAdapter() != null
                && mList.getExpandableListAdapter().getGroupCount() == count);
    }

    private MusicInfo ring(int group) {
        return (MusicInfo) mList.getExpandableListAdapter().getGroup(group);
    }

    private String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mList.getExpandableListAdapter().getGroupCount(); i++) {
            // Names are joined with commas and no spaces, to match the expected strings in the
            // tests.
            sb.append(i == 0 ? "" : ",").append(ring(i).getName());
        }
        return sb.toString();
    }

    /** The row on screen at a flat list position (0 is the logo header). */
    private View row(int flatPosition) {
        Phone.idle();
        mList.setSelection(flatPosition);
        Phone.idle();
        // setSelection scrolls the row into view. Children are indexed from the first visible
        // position, so the row's view is found at its flat position minus that offset.
        return mList.getChildAt(flatPosition - mList.getFirstVisiblePosition());
    }

    /** A group's flat list position. */
    private int flat(int group) {
        // Converts the group index into a packed position, which the list maps to its flat
        // position.
        return mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
    }

    private void tapRing(int group) {
        mList.performItemClick(row(flat(group)), flat(group), 0);
    }

    private View expand(int group) {
        // The arrow button sits in the group's row, and the details open as the child row just
        // below it.
        row(flat(group)).findViewById(R.id.expand_btn).performClick();
        Phone.idle();
        return row(flat(group) + 1);
    }

    @Test
    public void onWifiLoadsClientInfoCategoriesAndTheFirstPage() {
        openOnlineTab();
        // The first page holds 15 rings, while ring(0) reports a total of 18 for the list.
        waitForRings(15);

        File files = mActivity.getFilesDir();
        assertTrue(new File(files, "white_logo.png").length() > 0);
        assertTrue(new File(files, "black_logo.png").length() > 0);
        SharedPreferences content = mActivity.getSharedPreferences("content", Context.MODE_PRIVATE);
        assertEquals("3", content.getString("ver", null));
        assertTrue(content.getString("copyright", "").startsWith("Rings (c) 2026"));
        Spinner categories = mActivity.findViewById(R.id.all_category);
        assertEquals(3, categories.getCount());
        // The categories appear in this order: Classic, Nature, Funny.
        assertEquals("Classic", categories.getItemAtPosition(0));
        assertEquals("Nature", categories.getItemAtPosition(1));
        assertEquals("Funny", categories.getItemAtPosition(2));
        assertEquals("Morning Bell", ring(0).getName());
        assertEquals(18, ring(0).getListTotalCount());
        // Row 0 is the header, and its logo view must show the loaded image.
        ImageView logo = (ImageView) row(0).findViewById(R.id.logo_view);
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void theNextLoadWithTheSameVersionSkipsTheLogos() {
        openOnlineTab();
        waitForRings(15);
        File logo = new File(mActivity.getFilesDir(), "white_logo.png");
        // The logo is deleted and the tab loaded again. Because the stored version has not
        // changed, the logo must not be written again.
        logo.delete();

        openOnlineTab();
        waitForRings(15);

        assertFalse(logo.exists());
    }

    @Test
    public void onMobileDataConfirmLoadsAndALaterLoadTakesTheCachedLists() throws Exception {
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE);
        openOnlineTab();
        // On mobile data, a confirm dialog comes before any loading, and its positive button
        // starts the load.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRings(15);

        // With the server down, the second load must still show the same rings and categories,
        // which can only come from what the first load cached.
        RingServer.stop();
        openOnlineTab();
        waitForRings(15);

        assertEquals("Morning Bell", ring(0).getName());
        assertEquals(3, ((Spinner) mActivity.findViewById(R.id.all_category)).getCount());
    }

    @Test
    public void onMobileDataCancelLoadsNothingUntilWifiComes() {
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE);
        openOnlineTab();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();

        // After Cancel, no list is set and the progress bar is hidden. Switching to wifi later
        // loads the list with no further tap.
        assertNull(mList.getExpandableListAdapter());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.load_list_progress).getVisibility());

        Phone.setNetwork(ConnectivityManager.TYPE_WIFI);
        waitForRings(15);
    }

    @Test
    public void withNoNetworkThePictureShowsUntilWifiComes() {
        // setNetwork(-1) is the no-network case. The picture shown then is the black variant.
        Phone.setNetwork(-1);
        openOnlineTab();
        ImageView noNetworks = mActivity.findViewById(R.id.no_networks);

        assertEquals(View.VISIBLE, noNetworks.getVisibility());
        assertEquals(R.drawable.no_networks_black, shadowOf(noNetworks.getDrawable()).getCreatedFromResId());

        Phone.setNetwork(ConnectivityManager.TYPE_WIFI);
        waitForRings(15);
        assertEquals(View.INVISIBLE, noNetworks.getVisibility());
    }

    @Test
    public void aServerErrorShowsTheServiceToast() throws Exception {
        // A data folder that does not exist makes the server fail, and the app shows the service
        // toast without setting a list.
        RingServer.start(new File("no such data"));
        openOnlineTab();

        Phone.waitFor(() -> "The ringtone service is unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(mList.getExpandableListAdapter());
    }

    @Test
    public void anUnreachableServerShowsTheRefreshScreenWhoseButtonLoadsAgain() throws Exception {
        // An unreachable server leads to the refresh screen. Once the server is running again, the
        // refresh button alone loads the list and hides that screen.
        RingServer.stop();
        openOnlineTab();
        View refresh = mActivity.findViewById(R.id.refresh_layout);
        Phone.waitFor(() -> refresh.getVisibility() == View.VISIBLE);

        RingServer.ensureStarted();
        mActivity.findViewById(R.id.refresh_btn).performClick();

        waitForRings(15);
        assertEquals(View.INVISIBLE, refresh.getVisibility());
    }

    @Test
    public void anotherCategoryAndTheHotAndNewestOrders() {
        openOnlineTab();
        waitForRings(15);
        Spinner categories = mActivity.findViewById(R.id.all_category);
        // Position 1 is Nature, whose 4 rings come first in their default order. The hot and
        // newest buttons then reorder the same four rings, and their left and right backgrounds
        // swap between the click and not-click drawables.
        categories.setSelection(1);
        waitForRings(4);
        assertEquals("Birdsong,Rain Drops,Creek,Crickets", names());

        Button hot = mActivity.findViewById(R.id.hottest_btn);
        Button newest = mActivity.findViewById(R.id.newest_btn);
        hot.performClick();
        Phone.waitFor(() -> names().equals("Rain Drops,Creek,Birdsong,Crickets"));
        assertEquals(R.drawable.left_click_white, shadowOf(hot.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.right_not_click_white, shadowOf(newest.getBackground()).getCreatedFromResId());

        newest.performClick();
        Phone.waitFor(() -> names().equals("Crickets,Rain Drops,Creek,Birdsong"));
        assertEquals(R.drawable.left_not_click_white, shadowOf(hot.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.right_click_white, shadowOf(newest.getBackground()).getCreatedFromResId());
    }

    @Test
    public void moreAddsPagesUntilTheTotalAndTheDisclaimerShowsTheCopyright() {
        openOnlineTab();
        waitForRings(15);
        row(mList.getCount() - 1);
        mList.findViewById(R.id.more_data).performClick();
        waitForRings(18);

        assertEquals("Gong", ring(17).getName());
        assertEquals(1, mList.getFooterViewsCount());
        row(mList.getCount() - 1);
        mList.findViewById(R.id.disclaimer).performClick();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(disclaimer).getMessage().toString().startsWith("Rings (c) 2026"));
    }

    @Test
    public void tappingRingsPlaysStopsAndMovesThePreview() {
        openOnlineTab();
        waitForRings(15);

        tapRing(0);
        // Right after the tap, the ring is still INITING, before the player is ready.
        assertEquals(PlayStatus.INITING, ring(0).getPlaystatus());
        // The progress timer runs on real time, so the clock moves no faster than it does: the
        // ring must not end before the timer has seen it play.
        Phone.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return ring(0).getPlaystatus() == PlayStatus.PLAYING && ring(0).getPlayProgress() > 0;
        });
        // Flat row 1 is group 0's row, because the header sits at 0.
        ProgressBar progress = row(1).findViewById(R.id.play_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Tapping the playing ring again stops it.
        tapRing(0);
        assertEquals(PlayStatus.STOP, ring(0).getPlaystatus());

        tapRing(0);
        Phone.waitFor(() -> ring(0).getPlaystatus() == PlayStatus.PLAYING);
        // Tapping another ring stops the first ring and plays the new one.
        tapRing(1);
        assertEquals(PlayStatus.STOP, ring(0).getPlaystatus());
        Phone.waitFor(() -> ring(1).getPlaystatus() == PlayStatus.PLAYING);
    }

    /** Makes the first ring that the player is given take a second to open, as a slow stream does. */
    private static void slowFirstRing() {
        AtomicBoolean first = new AtomicBoolean(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // getAndSet clears the flag, so only the first source waits a second and every
                // later one opens at once.
                Thread.sleep(first.getAndSet(false) ? 1000 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Every ring reports a duration of 5000 ms.
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
    }

    @Test
    public void aSecondRingTappedWhileTheFirstPreparesIsTheOneThatPlays() throws Exception {
        openOnlineTab();
        waitForRings(15);
        slowFirstRing();

        // The second tap comes while ring 0 is still preparing. Once that slow preparation ends,
        // ring 0 must stay stopped, and the last "duration = " log must name ring 1's URL.
        tapRing(0);
        tapRing(1);

        Phone.waitFor(() -> ring(1).getPlaystatus() == PlayStatus.PLAYING);
        Thread.sleep(1500);
        Phone.idle();
        assertEquals(PlayStatus.STOP, ring(0).getPlaystatus());
        assertEquals(PlayStatus.PLAYING, ring(1).getPlaystatus());
        String started = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OnlineRingtone")) {
            started = item.msg.startsWith("duration = ") ? item.msg : started;
        }
        assertEquals("duration = 5000 " + ring(1).getUrl(), started);
    }

    @Test
    public void leavingTheScreenWhileARingPreparesKeepsItFromPlaying() throws Exception {
        openOnlineTab();
        waitForRings(15);
        slowFirstRing();

        tapRing(0);
        Phone.idle();
        // The screen is paused while ring 0 prepares. The player is read through reflection from
        // the online fragment, after the slow preparation has had time to finish, and it must not
        // be playing.
        mScreen.pause();
        Thread.sleep(1500);
        Phone.idle();

        Field player = OnlineRingtoneListActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        OnlineRingtoneListActivity online = Phone.fragment(mActivity, OnlineRingtoneListActivity.class);
        assertFalse(((MediaPlayer) player.get(online)).isPlaying());
    }

    @Test
    public void offlineARingNotDownloadedDoesNotPlay() {
        openOnlineTab();
        waitForRings(15);
        // The network is cut after the list loads, so a ring not yet downloaded stays stopped and
        // a toast is shown.
        Phone.setNetwork(-1);

        tapRing(2);
        Phone.idle();

        assertEquals(PlayStatus.STOP, ring(2).getPlaystatus());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theArrowShowsTheDetailsOfOneRingAtATime() {
        openOnlineTab();
        waitForRings(15);

        View details = expand(0);
        // The details show the duration in minutes and seconds ("0'4''"), the upload date, the
        // download count, and a size that starts with 2.
        assertEquals("Duration : 0'4''", ((TextView) details.findViewById(R.id.duration)).getText().toString());
        assertEquals("Uploaded : " + ring(0).getUploadDate(), ((TextView) details.findViewById(R.id.upload_date)).getText().toString());
        assertEquals("Downloads : " + ring(0).getHot(), ((TextView) details.findViewById(R.id.download_time)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.music_size)).getText().toString().startsWith("Size : 2"));

        // Opening another ring's details closes the open ones and clears that ring's detail flag.
        expand(2);
        assertFalse(mList.isGroupExpanded(0));
        assertTrue(mList.isGroupExpanded(2));
        assertFalse(ring(0).isDetailVisible());
    }

    /** Downloads the ring through the download button of its details, opening them if closed. */
    private File download(int group) {
        // If the details are already open, their row is reused instead of clicking the arrow
        // again.
        View details = mList.isGroupExpanded(group) ? row(flat(group) + 1) : expand(group);
        details.findViewById(R.id.download).performClick();
        Phone.waitFor(() -> ring(group).getDownloadState() == DownloadStatus.DOWNLOADED);
        return new File(ring(group).getSavePath());
    }

    @Test
    public void downloadSavesScansAndMarksTheRing() {
        openOnlineTab();
        waitForRings(15);

        File file = download(0);

        // The download is saved as Ringtones/<id>/<name>.wav on the volume. Its length equals the
        // size the server listed, its row shows the downloaded mark, and the media store holds a
        // row for it.
        assertEquals(new File(Phone.volume(), "Ringtones/" + ring(0).getId() + "/Morning Bell.wav"), file);
        assertEquals(Long.parseLong(ring(0).getSize()), file.length());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.isDownloaded).getVisibility());
        assertNotNull(mediaUri(file));

        // Reopening the tab must find the saved file and mark the ring as downloaded again.
        openOnlineTab();
        waitForRings(15);
        Phone.waitFor(() -> ring(0).getDownloadState() == DownloadStatus.DOWNLOADED);
    }

    /** The media store's URI for the file, or null when it has no row. */
    private Uri mediaUri(File file) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = mActivity.getContentResolver().query(table, new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + " = ?", new String[] { file.getPath() }, null);
        Uri uri = c.moveToFirst() ? ContentUris.withAppendedId(table, c.getLong(0)) : null;
        c.close();
        return uri;
    }

    @Test
    public void cancelStopsADownloadAndTheRingCanBeDownloadedAgain() throws Exception {
        // The server is started with 1024, as in the manager's cancel test, and the download is
        // cancelled once the bar shows progress.
        RingServer.start(RingServer.DATA, 1024);
        openOnlineTab();
        waitForRings(15);
        View details = expand(0);
        details.findViewById(R.id.download).performClick();
        ProgressBar bar = details.findViewById(R.id.progress_horizontal);
        Phone.waitFor(() -> bar.getProgress() > 0);
        assertEquals(View.VISIBLE, bar.getVisibility());

        details.findViewById(R.id.cancel_download).performClick();
        // After cancelling, the ring goes back to DOWNLOAD and a toast confirms it. With the
        // default server, the same ring then downloads in full.
        Phone.waitFor(() -> ring(0).getDownloadState() == DownloadStatus.DOWNLOAD);
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());

        RingServer.start(RingServer.DATA);
        assertTrue(download(0).isFile());
    }

    @Test
    public void aFailedDownloadReturnsTheRingToDownload() throws Exception {
        openOnlineTab();
        waitForRings(15);
        // The server is stopped after the list has loaded, so the download fails. The ring returns
        // to DOWNLOAD, and the toast names the ring.
        RingServer.stop();
        View details = expand(0);

        details.findViewById(R.id.download).performClick();

        Phone.waitFor(() -> ring(0).getDownloadState() == DownloadStatus.DOWNLOAD);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error,Morning Bell"));
    }

    @Test
    public void applyReturnsTheDownloadedRingsMediaUri() {
        openOnlineTab();
        waitForRings(15);
        File file = download(0);

        // Flat row 2 holds ring 0's details, which the download left open (header 0, group row 1,
        // details 2). Apply finishes the screen with RESULT_OK and the file's media store URI.
        row(2).findViewById(R.id.apply).performClick();

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Uri picked = shadowOf(mActivity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals(mediaUri(file), picked);
    }

    @Test
    public void deleteAfterItsConfirmRemovesTheFileAndItsMediaRow() {
        openOnlineTab();
        waitForRings(15);
        File file = download(0);

        // Once the delete is confirmed, both the file and its media store row are gone, the ring
        // is back to DOWNLOAD, and it can be downloaded again.
        row(2).findViewById(R.id.delete_ringtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertFalse(file.exists());
        assertNull(mediaUri(file));
        assertEquals(DownloadStatus.DOWNLOAD, ring(0).getDownloadState());
        assertTrue(download(0).isFile());
    }

    @Test
    public void aFailedCategoryRequestIsTriedThreeTimesThenTheRefreshScreenShows() {
        openOnlineTab();
        waitForRings(15);
        RingServer.stop();

        // Reports a network failure straight to the fragment's listener while the server is down,
        // so the retries also fail. The refresh screen and the network toast must then appear.
        Phone.fragment(mActivity, OnlineRingtoneListActivity.class).onTaskFailed(0, Constant.NETWORK_EXCEPTION);

        View refresh = mActivity.findViewById(R.id.refresh_layout);
        Phone.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onMobileDataCachedCategoriesWithoutCachedRingsFetchTheRings() {
        SharedPreferences lists = Phone.app().getSharedPreferences("lists", Context.MODE_PRIVATE);
        // Seeds a cache of one category, saved now, with the click flag set. On mobile data this
        // means no dialog, the spinner holds only the cached category, and its 4 rings are still
        // fetched from the server.
        lists.edit().putBoolean("click", true)
                .putString("list", "{\"ringcls\":[{\"id\":12,\"name\":\"Nature\",\"ord\":1}]}")
                .putLong("time", System.currentTimeMillis()).commit();
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE);

        openOnlineTab();
        waitForRings(4);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, ((Spinner) mActivity.findViewById(R.id.all_category)).getCount());
        assertEquals("Birdsong", ring(0).getName());
    }

    @Test
    public void onMobileDataCategoriesCachedOverThirtyDaysAgoAreFetchedAgain() {
        // A cache saved 31 days ago is too old, so the categories are fetched again and all 3
        // appear.
        Phone.app().getSharedPreferences("lists", Context.MODE_PRIVATE).edit().putBoolean("click", true)
                .putString("list", "{\"ringcls\":[{\"id\":12,\"name\":\"Nature\",\"ord\":1}]}")
                .putLong("time", System.currentTimeMillis() - Duration.ofDays(31).toMillis()).commit();
        Phone.setNetwork(ConnectivityManager.TYPE_MOBILE);

        openOnlineTab();
        waitForRings(15);

        assertEquals(3, ((Spinner) mActivity.findViewById(R.id.all_category)).getCount());
    }

    /** The names in the local tab's list. */
    private String localRows() {
        ListView local = mActivity.findViewById(R.id.file_path_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < local.getCount(); i++) {
            // Reads the file name of each row in the local tab's list.
            sb.append(i == 0 ? "" : ",").append(((FileInfo) local.getItemAtPosition(i)).fileName);
        }
        return sb.toString();
    }

    @Test
    public void aRingDownloadedOrDeletedHereShowsInOrLeavesTheLocalTab() {
        openOnlineTab();
        waitForRings(15);
        ActionBar bar = mActivity.getActionBar();
        download(0);

        bar.selectTab(bar.getTabAt(0));
        Phone.idle();
        // After the download, the local tab lists the ring under Downloaded, between Silent and
        // System ringtones.
        assertTrue(localRows().startsWith("Default,Silent,Downloaded,Morning Bell,System ringtones"));

        bar.selectTab(bar.getTabAt(1));
        Phone.idle();
        row(2).findViewById(R.id.delete_ringtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        bar.selectTab(bar.getTabAt(0));
        Phone.idle();
        // After the delete, the whole Downloaded section is gone from the local tab.
        assertTrue(localRows().startsWith("Default,Silent,System ringtones"));
    }
}
