/*
 * Drives an expandable list of online ringtones. Each MusicInfo is one group row, showing its
 * name, play or pause or loading indicators and an expand arrow, and each group has exactly one
 * child row with details and download, apply, cancel and delete buttons. How every row looks comes
 * from that item's download state and play state, plus the static dark-theme flag on
 * RingtoneTabActivity. The click handlers change those states and then pass the work to
 * DownloadHelper, MediaStore or the host activity. The adapter keeps at most one group expanded
 * through mExpandPostion, and add and requestMore handle paging together with the list's "more"
 * button.
 */
package com.obtatec.onlineringtone.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;
import com.obtatec.onlineringtone.util.DownloadHelper;
import com.obtatec.ringtonesettings.R;
import com.obtatec.ringtonesettings.RingtoneTabActivity;

import java.io.File;
import java.util.List;

public class RingtoneAdapter extends BaseExpandableListAdapter {
    private String TAG = "RingtoneAdapter";
    /**
     * Held by reference, not copied, so add() also appends to the caller's list; group positions
     * index straight into it, and both view builders and all click handlers re-read it by
     * position.
     */
    private List<MusicInfo> mInfos;
    private OnlineRingtoneApp mApp;
    private LayoutInflater mInflater;
    private PullToRefreshListView mListView;
    /**
     * Position of the single group this adapter has expanded, or -1 when none; set and cleared by
     * the expand button and reset(), and read by isExistInExpand to pick the arrow drawable.
     */
    private int mExpandPostion = -1;

    /**
     * Labels read once in the constructor; getChildView joins each detail value to one of them
     * with " : ".
     */
    private String mSizePrefix;
    private String mDownloadTimePrefix;
    private String mDurationfix;
    private String mUploadDatePrefix;
    private Handler mHandler;
    private Activity mActivity;
    /**
     * Shown in place of a detail value that is "0" or empty, through getValueToStr.
     */
    private String mUnknow;

    /**
     * The inflater and resources come from the application object, while the delete dialog and the
     * ringtone result need mActivity; the handler is used only by requestMore.
     */
    public RingtoneAdapter(List<MusicInfo> infos, OnlineRingtoneApp app, PullToRefreshListView listView,
            Handler handler, Activity activity) {
        mHandler = handler;
        mInfos = infos;
        mActivity = activity;
        mApp = app;
        mInflater = LayoutInflater.from(mApp);
        mListView = listView;
        mSizePrefix = mApp.getResources().getString(R.string.size);
        mDownloadTimePrefix = mApp.getResources().getString(R.string.download_time);
        mDurationfix = mApp.getResources().getString(R.string.duration);
        mUploadDatePrefix = mApp.getResources().getString(R.string.upload_date);
        mUnknow = mActivity.getString(R.string.unknow);
    }

    /**
     * Group position marked as the playing row, or -1; getGroupView selects the name text only
     * when this matches and that item's play state is also PLAYING.
     */
    private int index = -1;

    public void setIndex(int pos) {
        Log.d(TAG, "set index pos = " + pos);
        index = pos;
    }

    /**
     * Every group has exactly one child, so the child object is the group's own MusicInfo and
     * childPosition is ignored.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return mInfos.get(groupPosition);
    }

    /**
     * All ids are 0; hasStableIds returns false, so the list does not rely on them.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the detail row under a group: it reuses the holder of a recycled view, fills the four
     * detail texts, picks the visible buttons from the download state and rebinds all four click
     * listeners so they act on this groupPosition and not on the row the view showed before.
     */
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup view) {
        Log.d(TAG, "groupPosition = " + groupPosition + ",childPosition = " + childPosition
                + ",isLastChild = " + isLastChild);
        ChildViewHolder holder;

        if (convertView == null) {
            holder = new ChildViewHolder();
            Log.d(TAG, "convertView == null");

            convertView = mInflater.inflate(R.layout.music_detail, null);

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.detail_layout);

            // Theme backgrounds and text colours are applied only when a view is first inflated,
            // because recycled views keep them; only the button backgrounds are applied again
            // later, by resetChildStatus.
            if (RingtoneTabActivity.mDarkTheme) {
                layout.setBackgroundDrawable(mApp.getResources().getDrawable(R.drawable.child_open_bg_white));
            } else {
                layout.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.child_open_bg_black));
            }

            holder.musicSize = ((TextView) convertView.findViewById(R.id.music_size));
            holder.durationTime = ((TextView) convertView.findViewById(R.id.duration));
            holder.uploadDate = ((TextView) convertView.findViewById(R.id.upload_date));
            holder.downloadTime = ((TextView) convertView.findViewById(R.id.download_time));
            holder.download = ((Button) convertView.findViewById(R.id.download));
            holder.setup = ((Button) convertView.findViewById(R.id.apply));
            holder.cancel = ((Button) convertView.findViewById(R.id.cancel_download));
            holder.delete = ((Button) convertView.findViewById(R.id.delete_ringtone));
            holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.progress_horizontal));
            holder.groupid = groupPosition;

            if (RingtoneTabActivity.mDarkTheme) {
                holder.download.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_black));
                holder.setup.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_black));
                holder.cancel.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_black));
                holder.delete.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_black));
                holder.download.setTextColor(android.graphics.Color.WHITE);
                holder.setup.setTextColor(android.graphics.Color.WHITE);
                holder.delete.setTextColor(android.graphics.Color.WHITE);
                holder.cancel.setTextColor(android.graphics.Color.WHITE);
            } else {
                holder.download.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_white));
                holder.setup.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_white));
                holder.cancel.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_white));
                holder.delete.setBackgroundDrawable(mApp.getResources()
                        .getDrawable(R.drawable.button_click_seletor_white));
                holder.download.setTextColor(android.graphics.Color.BLACK);
                holder.setup.setTextColor(android.graphics.Color.BLACK);
                holder.delete.setTextColor(android.graphics.Color.BLACK);
                holder.cancel.setTextColor(android.graphics.Color.BLACK);

            }
            if (!RingtoneTabActivity.mDarkTheme) {
                holder.musicSize.setTextColor(android.graphics.Color.BLACK);
                holder.durationTime.setTextColor(android.graphics.Color.BLACK);
                holder.uploadDate.setTextColor(android.graphics.Color.BLACK);
                holder.downloadTime.setTextColor(android.graphics.Color.BLACK);
            } else {
                holder.musicSize.setTextColor(android.graphics.Color.WHITE);
                holder.durationTime.setTextColor(android.graphics.Color.WHITE);
                holder.uploadDate.setTextColor(android.graphics.Color.WHITE);
                holder.downloadTime.setTextColor(android.graphics.Color.WHITE);
            }

            convertView.setTag(holder);
        } else {
            // A recycled view may still show another row's buttons, so it goes back to the
            // download layout first; the switch below then sets the real layout, and a null item
            // leaves it in this default.
            holder = (ChildViewHolder) convertView.getTag();
            resetChildStatus(holder, WhoVisible.DOWNLOAD);
        }

        // Final copy so that the anonymous listeners below can reach this holder.
        final ChildViewHolder childHolder = holder;

        MusicInfo info = mInfos.get(groupPosition);
        if (info != null) {
            MusicInfo.DownloadStatus status = info.getDownloadState();

            // Only the size is formatted as a file size; the other three strings are shown as they
            // are. For example, a size of "0" shows the unknown text after the label.
            holder.musicSize.setText(mSizePrefix + " : " + getValueToStr(info.getSize(), true));
            holder.durationTime.setText(mDurationfix + " : " + getValueToStr(info.getDuration(), false));
            holder.uploadDate.setText(mUploadDatePrefix + " : " + getValueToStr(info.getUploadDate(), false));
            holder.downloadTime.setText(mDownloadTimePrefix + " : " + getValueToStr(info.getHot(), false));

            holder.groupid = groupPosition;
            Log.d(TAG, "===================================================" + status);
            // resetChildStatus always hides the progress bar, so each case sets its visibility
            // after that call: DOWNLOADING shows it with the stored progress, and DOWNLOADED fills
            // it to 100 but keeps it hidden.
            switch (status) {
                case DOWNLOAD:
                    resetChildStatus(holder, WhoVisible.DOWNLOAD);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(0);
                    break;
                case DOWNLOADING:
                    resetChildStatus(holder, WhoVisible.CANCEL);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(info.getProgress());
                    break;
                case DOWNLOADED:
                    resetChildStatus(holder, WhoVisible.SETUP);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.progressBar.setProgress(100);
                    break;
            }

        }

        // Storage is checked before the network; getSdcardStatus shows its own toast and returns
        // null on failure, and then the click does nothing more.
        holder.download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "download click  " + groupPosition);
                MusicInfo info = mInfos.get(groupPosition);
                String sdcardPath = getSdcardStatus(info.getSize());
                if (sdcardPath != null) {
                    // The shared helper is created on first use and kept in the static field,
                    // which the cancel handler below also uses.
                    if (OnlineRingtoneApp.mDownloadHelper == null) {
                        OnlineRingtoneApp.mDownloadHelper = DownloadHelper.getInstance();
                    }
                    if (mApp.currentNetStatus == NetStatus.NO_NET) {
                        Toast.makeText(mApp, R.string.net_not_conn, Toast.LENGTH_LONG).show();
                    } else {
                        // Buttons and item state switch to downloading before the task is queued,
                        // so a rebind during the download shows the cancel button and the progress
                        // bar; the helper gets this holder's progress bar to update.
                        resetChildStatus(childHolder, WhoVisible.CANCEL);
                        info.setDownloadState(MusicInfo.DownloadStatus.DOWNLOADING);
                        Log.d(TAG, "getFirstVisiblePosition " + mListView.getFirstVisiblePosition());
                        Log.d(TAG, "groupPosition " + groupPosition + ",childPosition = " + childHolder.groupid);
                        int want = groupPosition - mListView.getFirstVisiblePosition() + 1;
                        Log.d(TAG, "want " + want + ", mListView.getChildCount() = "
                                + mListView.getChildCount());
                        OnlineRingtoneApp.mDownloadHelper.addDownTask(info, mApp,
                                RingtoneAdapter.this, sdcardPath, childHolder.progressBar);
                    }
                }
            }

        });

        // Cancel switches straight back to the download button and asks the helper to cancel by
        // the item's id.
        holder.cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "cancel click");
                resetChildStatus(childHolder, WhoVisible.DOWNLOAD);
                MusicInfo info = mInfos.get(groupPosition);
                OnlineRingtoneApp.mDownloadHelper.cancel(info.getId());
            }

        });

        // Apply hands the file's media uri back to the calling activity and finishes it through
        // setRingtone; finish() does not end this method, so the preference save after it still
        // runs.
        holder.setup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MusicInfo info = mInfos.get(groupPosition);
                setRingtone(info.getSavePath());
                if (mApp != null) {
                    mApp.savePreference(null);
                }
            }

        });

        // Delete only opens a confirmation dialog; the file and its media entry are removed only
        // if the user confirms.
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MusicInfo info = mInfos.get(groupPosition);
                deleteRingtone(info);
            }

        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Log.d(TAG, "getGroup methed invoked....     groupPosition = " + groupPosition);
        return mInfos.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mInfos.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.d(TAG, "getGroupView groupPosition = " + groupPosition + ",isExpanded = " + isExpanded);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            Log.d(TAG, "convertView == null");
            convertView = mInflater.inflate(R.layout.music_tilte_line, null);
            holder.ringtoneName = (TextView) convertView.findViewById(R.id.ringtone_name);
            holder.expandBtn = (ImageButton) convertView.findViewById(R.id.expand_btn);
            holder.downloadedImage = ((ImageView) convertView.findViewById(R.id.isDownloaded));
            holder.pasueImage = ((ImageButton) convertView.findViewById(R.id.pause));
            holder.playImage = ((ImageButton) convertView.findViewById(R.id.play));
            holder.playProgressBar = ((ProgressBar) convertView.findViewById(R.id.play_progress));
            holder.initProgressBar = ((ProgressBar) convertView.findViewById(R.id.init_progress));

            if (RingtoneTabActivity.mDarkTheme) {
                holder.ringtoneName.setTextColor(android.graphics.Color.WHITE);
            } else {
                holder.ringtoneName.setTextColor(android.graphics.Color.BLACK);
            }

            if (!RingtoneTabActivity.mDarkTheme) {
                holder.expandBtn.setImageDrawable(mApp.getResources()
                        .getDrawable(R.drawable.arrow_down_button_black));
            } else {
                holder.expandBtn.setImageDrawable(mApp.getResources()
                        .getDrawable(R.drawable.arrow_down_button_white));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row is first set back to the collapsed, not-downloaded, stopped look; the
            // code below changes only what this item differs in.
            resetGroupStatus(holder);
        }

        MusicInfo info = mInfos.get(groupPosition);
        if (info != null) {
            // The name text is set again only when it differs from what the view already shows,
            // and the row is selected either way. For example, with index 3, item 3 PLAYING is
            // selected, while item 3 in STOP gets its text set and is deselected.
            if (index != -1 && groupPosition == index
                    && info.getPlaystatus().equals(MusicInfo.PlayStatus.PLAYING)) {
                if (holder.ringtoneName.getText().equals(info.getName())) {
                    holder.ringtoneName.setSelected(true);
                } else {
                    holder.ringtoneName.setText(info.getName());
                    holder.ringtoneName.setSelected(true);
                }
            } else {
                holder.ringtoneName.setText(info.getName());
                holder.ringtoneName.setSelected(false);
            }

            // The expanded group shows the arrow_right drawable instead of the arrow_down set by
            // inflation or reset.
            if (isExistInExpand(groupPosition)) {
                Log.d(TAG, "expanded position..");
                if (!RingtoneTabActivity.mDarkTheme) {
                    holder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                            R.drawable.arrow_right_button_black));
                } else {
                    holder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                            R.drawable.arrow_right_button_white));
                }
            }

            if (info.getDownloadState().equals(MusicInfo.DownloadStatus.DOWNLOADED)) {
                holder.downloadedImage.setVisibility(View.VISIBLE);
                Log.d(TAG, "set status .............");
            }

            // Each of the three play states shows exactly one control: the loading spinner, the
            // pause button with the play progress, or the play button; any other state keeps what
            // the view already shows.
            if (info.getPlaystatus().equals(MusicInfo.PlayStatus.INITING)) {
                holder.playImage.setVisibility(View.INVISIBLE);
                holder.pasueImage.setVisibility(View.INVISIBLE);
                holder.playProgressBar.setVisibility(View.INVISIBLE);
                holder.initProgressBar.setVisibility(View.VISIBLE);
            } else if (info.getPlaystatus().equals(MusicInfo.PlayStatus.PLAYING)) {
                holder.playImage.setVisibility(View.INVISIBLE);
                holder.pasueImage.setVisibility(View.VISIBLE);
                holder.playProgressBar.setVisibility(View.VISIBLE);
                holder.initProgressBar.setVisibility(View.INVISIBLE);
                holder.playProgressBar.setProgress(info.getPlayProgress());
            } else if (info.getPlaystatus().equals(MusicInfo.PlayStatus.STOP)) {
                holder.playImage.setVisibility(View.VISIBLE);
                holder.pasueImage.setVisibility(View.INVISIBLE);
                holder.playProgressBar.setVisibility(View.INVISIBLE);
                holder.initProgressBar.setVisibility(View.INVISIBLE);
            }

            final ViewHolder groupHolder = holder;

            // The branch follows the list view's own expanded state. Opening a group first
            // collapses the earlier one and clears its detail flag, so only one stays open: with
            // group 2 open, tapping group 5 collapses 2 and sets mExpandPostion to 5. Tapping the
            // open group collapses it and stores -1.
            holder.expandBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "groupPosition = " + mListView.isGroupExpanded(groupPosition));

                    if (!mListView.isGroupExpanded(groupPosition)) {
                        // only one group is kept expanded at a time
                        if (mExpandPostion != -1) {
                            mListView.collapseGroup(mExpandPostion);
                            mInfos.get(mExpandPostion).setDetailVisible(false);
                        }

                        if (!RingtoneTabActivity.mDarkTheme) {
                            groupHolder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                                    R.drawable.arrow_right_button_black));
                        } else {
                            groupHolder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                                    R.drawable.arrow_right_button_white));
                        }
                        mListView.expandGroup(groupPosition);
                        mInfos.get(groupPosition).setDetailVisible(true);
                        mExpandPostion = groupPosition;
                    } else {
                        if (!RingtoneTabActivity.mDarkTheme) {
                            groupHolder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                                    R.drawable.arrow_down_button_black));
                        } else {
                            groupHolder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(
                                    R.drawable.arrow_down_button_white));
                        }
                        mListView.collapseGroup(groupPosition);
                        mInfos.get(groupPosition).setDetailVisible(false);
                        mExpandPostion = -1;
                    }

                }
            });

        }
        return convertView;
    }

    /**
     * Puts a recycled title row back to its default look: down arrow, downloaded icon hidden, play
     * button shown and both progress bars hidden.
     */
    private void resetGroupStatus(ViewHolder holder) {
        if (!RingtoneTabActivity.mDarkTheme) {
            holder.expandBtn.setImageDrawable(mApp.getResources()
                    .getDrawable(R.drawable.arrow_down_button_black));
        } else {
            holder.expandBtn.setImageDrawable(mApp.getResources().getDrawable(R.drawable.arrow_down_button_white));
        }
        holder.downloadedImage.setVisibility(View.INVISIBLE);
        holder.pasueImage.setVisibility(View.INVISIBLE);
        holder.playImage.setVisibility(View.VISIBLE);
        holder.initProgressBar.setVisibility(View.INVISIBLE);
        holder.playProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows exactly one button set: DOWNLOAD shows download, SETUP shows apply and delete, and
     * CANCEL shows cancel. The progress bar is hidden in all three, so a caller that needs it
     * visible must set that after this call. Button backgrounds are applied again for the current
     * theme each time.
     */
    private void resetChildStatus(ChildViewHolder holder, WhoVisible who) {
        Log.d(TAG, who + " is visible");
        switch (who) {
            case DOWNLOAD:
                holder.download.setVisibility(View.VISIBLE);
                holder.setup.setVisibility(View.INVISIBLE);
                holder.delete.setVisibility(View.INVISIBLE);
                holder.cancel.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
            case SETUP:
                holder.download.setVisibility(View.INVISIBLE);
                holder.setup.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
            case CANCEL:
                holder.download.setVisibility(View.INVISIBLE);
                holder.setup.setVisibility(View.INVISIBLE);
                holder.delete.setVisibility(View.INVISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                break;
        }
        if (RingtoneTabActivity.mDarkTheme) {
            holder.download.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_black));
            holder.setup.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_black));
            holder.cancel.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_black));
            holder.delete.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_black));
        } else {
            holder.download.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_white));
            holder.setup.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_white));
            holder.cancel.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_white));
            holder.delete.setBackgroundDrawable(mApp.getResources()
                    .getDrawable(R.drawable.button_click_seletor_white));

        }
    }

    /**
     * Which button set resetChildStatus shows; getChildView maps DOWNLOAD to DOWNLOAD, DOWNLOADING
     * to CANCEL and DOWNLOADED to SETUP.
     */
    private enum WhoVisible {
        DOWNLOAD, SETUP, CANCEL;
    };

    /**
     * True only for the group this adapter recorded as expanded; the list view itself is not
     * asked.
     */
    private boolean isExistInExpand(int pos) {
        return mExpandPostion == pos ? true : false;
    }

    /**
     * Views of one detail row, kept as the row's tag so recycled rows skip findViewById; groupid
     * is set again on every bind.
     */
    public class ChildViewHolder {
        int groupid;
        int taskId;
        TextView musicSize;
        TextView durationTime;
        TextView uploadDate;
        TextView downloadTime;
        public Button download;
        public Button setup;
        public Button delete;
        public Button cancel;
        public ProgressBar progressBar;
    }

    /**
     * Views of one title row, kept as the row's tag for the same reason.
     */
    private class ViewHolder {
        TextView ringtoneName;
        ImageButton expandBtn;
        ImageView downloadedImage;
        ImageButton pasueImage;
        ImageButton playImage;
        ProgressBar playProgressBar;
        ProgressBar initProgressBar;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child rows are not selectable, so taps reach the buttons inside them.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Returns a directory to download into, or null after telling the user why; the volume loop
     * only logs each storage path.
     */
    private String getSdcardStatus(String size) {
        String sdcardPath;
        StorageManager sm = (StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] svs = sm.getVolumeList();
        for (StorageVolume sv : svs) {
            Log.d("cng", "path  = " + sv.getPath());
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The app is asked for room for the file size plus 1000, so "204800" asks for 205800.
            // size must be a decimal int string, or parseInt throws NumberFormatException. A null
            // answer means no room and shows a toast.
            sdcardPath = mApp.hasAvailable(Integer.parseInt(size) + 1000);
            if (null == sdcardPath) {
                Toast.makeText(mApp, R.string.sdcard_full, Toast.LENGTH_SHORT).show();
                sdcardPath = null;
            }
        } else {
            Toast.makeText(mApp, R.string.sdcard, Toast.LENGTH_LONG).show();
            sdcardPath = null;
        }
        return sdcardPath;
    }

    /**
     * Asks for confirmation before it removes a downloaded ringtone; nothing changes unless the
     * positive button is pressed.
     */
    private void deleteRingtone(final MusicInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(R.string.menu_delete);
        builder.setMessage(R.string.delete_warning);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(info.getSavePath());
                Log.d("cng", "delete path = " + info.getSavePath() + ", exist " + file.exists()
                        + ",is file " + file.isFile());
                // Only a successful file delete changes state: the item goes back to DOWNLOAD, its
                // path is added to mApp.mDeleteRing and the list redraws so the downloaded icon
                // and buttons update.
                if (file.delete()) {
                    Log.d("cng", "delete success!" + info.getSavePath());
                    info.setDownloadState(MusicInfo.DownloadStatus.DOWNLOAD);
                    mApp.mDeleteRing.add(info.getSavePath());
                    notifyDataSetChanged();

                    Uri filesUri = MediaStore.Audio.Media.getContentUri("external");
                    Log.d(TAG, "videosUri = " + filesUri.toString());
                    String[] projection = new String[] {
                            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID
                    };
                    String[] args = {
                        info.getSavePath()
                    };
                    // The media row is found by DATA LIKE the saved path, and only the first match
                    // is deleted, by its _ID.
                    Cursor cursor = mApp.getContentResolver().query(filesUri, projection,
                            MediaStore.MediaColumns.DATA + " LIKE ?",
                            args, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        String fileName = cursor.getString(columnIndex);
                        Log.d("ccc", "item.fileName is " + fileName);
                        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        Long id = cursor.getLong(columnIndex);
                        mApp.getContentResolver().delete(filesUri, MediaStore.MediaColumns._ID + "=" + id, null);
                        cursor.close();
                    } else if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    Log.d("cng", "delete not success!");
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            // Left empty, because the dialog dismisses itself when a button is pressed.
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Finds the media uri of the downloaded file and returns it to the activity's caller as the
     * picked ringtone, then finishes the activity.
     */
    private void setRingtone(String filePath) {
        Uri filesUri = MediaStore.Audio.Media.getContentUri("external");
        Uri fileUri = null;
        Log.d(TAG, "videosUri = " + filesUri.toString());
        String[] projection = new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID
        };
        String[] args = {
            filePath
        };
        // Same DATA LIKE lookup as in deleteRingtone; only the first matching row is used.
        Cursor cursor = mApp.getContentResolver().query(filesUri, projection,
                MediaStore.MediaColumns.DATA + " LIKE ?",
                args, null);
        // If no row matches, fileUri stays null and the activity still finishes with RESULT_OK,
        // carrying a null uri.
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            String fileName = cursor.getString(columnIndex);
            Log.d(TAG, "item.fileName is " + fileName);
            columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            Long id = cursor.getLong(columnIndex);
            // Appends the row id to the collection uri: id 42 gives the external audio media uri
            // ending in /42.
            fileUri = ContentUris
                    .withAppendedId(filesUri, id);
            Log.d(TAG, "item.fileUri is " + fileUri);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        Intent resultIntent = new Intent();
        Log.d(TAG, "set uri = " + fileUri);
        // RingtoneManager.EXTRA_RINGTONE_PICKED_URI is the extra in which ringtone picker results
        // return the chosen uri.
        resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, fileUri);
        mActivity.setResult(Activity.RESULT_OK, resultIntent);
        mActivity.finish();
    }

    /**
     * Sends an empty message with what 7 to the handler given to the constructor; the handler
     * decides what to load.
     */
    public void requestMore() {
        mHandler.sendEmptyMessage(7);
    }

    /**
     * Appends one loaded page and redraws. content must not be empty, because its first item
     * supplies the list's total count.
     */
    public void add(List<MusicInfo> content,int lastIndex) {
        mInfos.addAll(content);
        Log.d(TAG, "mList.size() " + mInfos.size() + ",list count =" + mInfos.get(0).getListTotalCount());
        // The "more" button is turned off once lastIndex reaches the total: with a total of 45, a
        // lastIndex of 45 hides it, while 40 keeps it.
        if (lastIndex >= content.get(0).getListTotalCount()) {
            mListView.setMoreButtonStatus(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Prepares for a fresh list: it turns the "more" button back on and collapses the group this
     * adapter had expanded, so no stale position stays recorded.
     */
    public void reset() {
        mListView.setMoreButtonStatus(true);
        if (mExpandPostion != -1) {
            mListView.collapseGroup(mExpandPostion);
            mExpandPostion = -1;
        }
    }

    /**
     * Maps "0" or "" to the unknown text; anything else is returned as it is, or, when formatSize
     * is true, parsed as a byte count and formatted with Formatter.formatFileSize. A null value is
     * returned as null when formatSize is false and makes Long.parseLong throw
     * NumberFormatException when it is true.
     */
    private String getValueToStr(String value, boolean formatSize) {

        if ("0".equals(value) || "".equals(value)) {
            value = mUnknow;
        } else {
            if (formatSize) {
                value = Formatter.formatFileSize(mApp, Long.parseLong(value));
            }
        }

        return value;
    }

}
