/*
 * Shows online ringtone categories and their lists, plays previews, and marks which rows already
 * exist on storage. initData picks a path from the app's cached network status. On wifi, or on
 * mobile data once the user confirms, initNetEnv fetches client info and logos, then the category
 * list. That list arrives in onReceive, is cached, and fills the spinner, whose selection calls
 * requestConcreteList. Worker threads never touch views: they post message codes to MyHandler on
 * the main thread, which fills mList and the adapter. A row tap records mLastMusicInfo and
 * mLastPlayPos, and a PlayRingtone worker, one at a time, prepares the shared MediaPlayer.
 */
package com.obtatec.onlineringtone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.obtatec.online.communication.Constant;
import com.obtatec.online.communication.ITransferListener;
import com.obtatec.online.communication.OnlineManager;
import com.obtatec.onlineringtone.app.OnlineRingtoneApp;
import com.obtatec.onlineringtone.data.ListType;
import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.MusicInfo.DownloadStatus;
import com.obtatec.onlineringtone.data.MusicInfo.PlayStatus;
import com.obtatec.onlineringtone.data.NetStatus;
import com.obtatec.onlineringtone.data.PullToRefreshListView;
import com.obtatec.onlineringtone.data.RingtoneAdapter;
import com.obtatec.onlineringtone.data.RingtoneConstant;
import com.obtatec.onlineringtone.data.RingtoneList;
import com.obtatec.onlineringtone.util.JsonUtil;
import com.obtatec.ringtonesettings.R;
import com.obtatec.ringtonesettings.RingtoneTabActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Fragment that is also the ITransferListener for OnlineManager; of the byte callbacks it acts
 * only on the category-list task, and every failure callback feeds the retry counter.
 */
public class OnlineRingtoneListActivity extends Fragment implements
		ITransferListener {
	/**
	 * Tag for most log lines here; a few lines log under other literal tags instead.
	 */
	private static final String TAG = "OnlineRingtone";
	private static final boolean DEBUG = true;
	private PullToRefreshListView mListView;
	/**
	 * Rows shown by the adapter, built as a Collections.synchronizedList in INIT_LISTVIEW and kept
	 * as the same object afterwards; the Query task also walks it on a background thread.
	 */
	private List<MusicInfo> mList;
	private RingtoneAdapter mAdapter;
	private OnlineManager mOnlineManager;

	/**
	 * Counts category and sendRequest attempts; onTaskFailed stops retrying once it reaches 3, and
	 * a successful category response in onReceive sets it back to 0.
	 */
	private int mTimes = 0;
	/**
	 * Category id of the last successful page request, reused by the Newest and Hot buttons and by
	 * REQUS_DATA paging.
	 */
	private int mCurrentListId;
	/**
	 * Start index for the next page, set to startIndex + count after a successful request; for
	 * example 0 + 15 gives 15, so REQUS_DATA then asks for rows from 15 onward.
	 */
	private int mRequestLastIndex;

	private OnlineRingtoneApp mApp;
	/**
	 * Categories parsed from the category JSON; spinner position i maps to mTotalList.get(i).
	 */
	private LinkedList<RingtoneList> mTotalList;
	/**
	 * One player reused for every preview; it is reset before each new source and released only in
	 * onDestroy.
	 */
	private MediaPlayer mMediaPlayer = null;
	private Handler mHandler;
	private LinearLayout mLoadingListPrg;
	// next five is the help for updating only changed ProgressBar
	private MusicInfo mLastMusicInfo;
	/**
	 * Group position of the last started preview, or -1 when nothing has played since the last
	 * cancelLastPlay; a group click compares against it to toggle play and stop.
	 */
	private int mLastPlayPos = -1;
	/**
	 * List type of the last successful page, so paging keeps asking for the same NORMAL, NEW or
	 * HOT ordering.
	 */
	private ListType mCurrentListType;
	/**
	 * Watches connectivity only after initData found no network; registerWifiWatcher unregisters
	 * it and sets it to null.
	 */
	private BroadcastReceiver mConnReceiver;
	/**
	 * Created once; on each media mount it reruns the downloaded-state check on the current rows.
	 */
	private BroadcastReceiver mMountReceiver;
	/**
	 * A java.util.Timer cannot take new tasks after cancel(), so the click handler builds a fresh
	 * Timer before every preview and PlayRingtone schedules onto it.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Runs the PlayRingtone workers one at a time, so two quick taps never reset and prepare the
	 * shared MediaPlayer at once and the last tapped row is the one that plays.
	 */
	private final ExecutorService mPlayExecutor = Executors.newSingleThreadExecutor();
	private Spinner mSpinner;
	/**
	 * Task id of the category request, -1 until one is sent; onReceive(int, byte[]) drops results
	 * carrying any other id.
	 */
	private int mTotalListTaskId = -1;

	private Button mNewestBtn;
	private Button mHotBtn;
	private LinearLayout mRefreshLayout;
	private ImageView mNoNetworks;
	/**
	 * Set when a list has been shown; the connectivity watchers and updateTabChange check it.
	 */
	private boolean mIsInited = false;
	/**
	 * Set as soon as initData runs, so isInited reports true even before any data arrives.
	 */
	private boolean mIsIniting = false;
	/**
	 * True from the start of a network or cached load until INIT_LISTVIEW runs; it keeps the
	 * connectivity watcher from starting a second load.
	 */
	private boolean mInitStart = false;
	private LinearLayout mListLayout;
	private Activity mActivity;
	/**
	 * Message codes dispatched by MyHandler's switch on msg.what, so every code must stay
	 * distinct.
	 */
	private static final int SHOW_PRG_DIALOG = 1;
	private static final int DISMISS_PRG_DIALOG = 2;
	private static final int INIT_LISTVIEW = 3;
	private static final int PLAYING = 4;
	private static final int MORE_DATA = 6;
	private static final int REQUS_DATA = 7;
	private static final int REQ_MORE_ERR = 8;
	private static final int ONLINE_PLAY_ERR = 9;
	private static final int FIRST_REQ_DATA_ERR = 10;
	private static final int REQ_DATA_ERR = 0;
	private static final int SHOW_WAITTING_DIALOG = 11;
	private static final int DISMISS_WAITTING_DIALOG = 12;
	private static final int CMCC = 14;
	private static final int REFRESH = 15;
	private static final int SERVICE_RESPONSE_ERR = 16;
	/**
	 * Wifi-only watcher registered when the user declines mobile data in the confirmation dialog.
	 */
	private BroadcastReceiver mConnWifiReceiver;

	/**
	 * Non-cancelable dialog for later list loads; SHOW_WAITTING_DIALOG replaces any existing one,
	 * so at most one is shown.
	 */
	private ProgressDialog mWaitingDialog;
	/**
	 * Last map parsed by JsonUtil.getAllRings; its values are copied into mList or into the
	 * adapter in the map's iteration order.
	 */
	private HashMap<Integer, List<MusicInfo>> mRingsMap;
	/**
	 * When true, MyHandler drops every message before its switch.
	 */
	private boolean mNeedEnd = false;

	/**
	 * Reads the cached mApp.currentNetStatus instead of asking ConnectivityManager; only NO_NET
	 * gives false and a toast, so any other status counts as usable.
	 */
	private boolean isNetworksable() {
		Log.d(TAG, "isNetworksable");

		boolean result = true;
		NetStatus curStatus = mApp.currentNetStatus;
		if (curStatus.equals(NetStatus.NO_NET)) {
			Toast.makeText(mActivity, R.string.net_not_conn, Toast.LENGTH_LONG)
					.show();
			result = false;
		}
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a RingtoneTabActivity; any other activity makes this cast throw
		// ClassCastException.
		super.onAttach(activity);
		((RingtoneTabActivity) activity).initOnline(this);
		Log.d("cng", "onAttach..");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	/**
	 * Builds a connectivity receiver that repeats initData's mobile and wifi branches once a
	 * connection appears, then registers it for CONNECTIVITY_ACTION.
	 */
	private void registerNetWatcher() {

		mConnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Once a load has started or finished, later connectivity broadcasts are ignored
				// so the lists are not requested twice.
				if (mIsInited | mInitStart) {
					return;
				}
				ConnectivityManager cm = (ConnectivityManager) mActivity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				cm.getActiveNetworkInfo();
				NetworkInfo mobileInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Mobile is tested before wifi, so when both report connected the mobile branch,
				// with its confirmation dialog, runs.
				if (mobileInfo != null && mobileInfo.isAvailable()
						&& mobileInfo.isConnected()) {
					Log.i(TAG, "current net is 3G/2G");

					SharedPreferences shared = mActivity.getSharedPreferences(
							"lists", Context.MODE_PRIVATE);
					// The "click" flag is true once the user has confirmed mobile data in
					// createContinueDialog; until then every mobile load asks again.
					boolean isClick = shared.getBoolean("click", false);
					if (!isClick) {
						createContinueDialog().create().show();

					} else {
						String content = shared.getString("list", "");
						long time = shared.getLong("time", 0);
						long currentTime = System.currentTimeMillis();
						// The cached category JSON is reused, skipping all network requests, only
						// when it is non-empty and was stored less than UPDATE_INTERVAL (30 days)
						// ago; otherwise initNetEnv starts a full network load.
						if (!content.equals("")
								&& (time + RingtoneConstant.UPDATE_INTERVAL > currentTime)) {
							if (mNoNetworks != null) {
								mNoNetworks.setVisibility(View.INVISIBLE);
							}
							// Set here because this cached path bypasses initNetEnv, which is
							// where the flag is normally set.
							mInitStart = true;
							mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
							// isWifi false picks the spinner listener that first tries a cached
							// ringtone list instead of a network request.
							initSpinner(content.getBytes(), false);
						} else {
							if (mNoNetworks != null) {
								mNoNetworks.setVisibility(View.INVISIBLE);
							}
							mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
							initNetEnv();
						}

					}

				} else if (wifiInfo != null && wifiInfo.isAvailable()
						&& wifiInfo.isConnected()) {
					if (mNoNetworks != null) {
						mNoNetworks.setVisibility(View.INVISIBLE);
					}
					Log.i(TAG, "current net is WIFI");
					mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
					initNetEnv();
				}
			}
		};

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mActivity.registerReceiver(mConnReceiver, iFilter);
	}

	private void registerSdcardWatcher() {
		// The null check keeps this to one receiver, even though INIT_LISTVIEW calls this method
		// after every list load.
		if (mMountReceiver == null) {
			mMountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG,
							"mounted on Receive.....................");

					// The argument is ignored: Query always reads the mList field.
					new Query().execute(mList);
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// ACTION_MEDIA_MOUNTED intents carry a file: URI, and a filter that names no scheme
			// would not match them.
			iFilter.addDataScheme("file");
			mActivity.registerReceiver(mMountReceiver, iFilter);
		}

	}

	public boolean isInited() {
		// True while initialisation is in progress as well as after it, so a caller can tell that
		// initData has already run.
		return mIsIniting ? true : mIsInited;
	}

	/**
	 * Entry point for loading; it branches on mApp.currentNetStatus and then installs the row and
	 * button listeners whatever the status. onCreate and onCreateView must have run first, because
	 * mApp, mHandler, mListView and the buttons are used without null checks.
	 */
	public void initData() {
		mIsIniting = true;
		NetStatus curStatus = mApp.currentNetStatus;
		switch (curStatus) {
		case WIFI_NET:
			mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
			initNetEnv();
			break;
		case MOB_NET:
			// The loading layout is shown before the dialog appears, so the dialog's cancel button
			// hides it again.
			mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
			SharedPreferences shared = mActivity.getSharedPreferences(
					"lists", Context.MODE_PRIVATE);
			boolean isClick = shared.getBoolean("click", false);
			if (!isClick) {
				createContinueDialog().create().show();

			} else {
				String content = shared.getString("list", "");
				long time = shared.getLong("time", 0);
				long currentTime = System.currentTimeMillis();
				// Same cache rule as the connectivity watcher: non-empty cached JSON stored less
				// than UPDATE_INTERVAL ago.
				if (!content.equals("")
						&& (time + RingtoneConstant.UPDATE_INTERVAL > currentTime)) {
					if (mNoNetworks != null) {
						mNoNetworks.setVisibility(View.INVISIBLE);
					}
					initSpinner(content.getBytes(), false);
				} else {
					if (mNoNetworks != null) {
						mNoNetworks.setVisibility(View.INVISIBLE);
					}
					initNetEnv();
				}

			}
			break;
		// Offline: shows the no-network image for the current theme, waits for connectivity, and
		// broadcasts a request for a network alert naming this app's package.
		case NO_NET:
			if (!RingtoneTabActivity.mDarkTheme) {
				mNoNetworks.setImageDrawable(mActivity.getResources()
						.getDrawable(R.drawable.no_networks_white));
			} else {
				mNoNetworks.setImageDrawable(mActivity.getResources()
						.getDrawable(R.drawable.no_networks_black));
			}
			registerNetWatcher();
			// The visibility changes apply only when the layout views exist.
			if (mLoadingListPrg != null) {
				if (DEBUG)
					Log.d(TAG, "mNoNetworks.setVisibility(View.VISIBLE)");
				mLoadingListPrg.setVisibility(View.INVISIBLE);
				mListLayout.setVisibility(View.INVISIBLE);
				mNoNetworks.setVisibility(View.VISIBLE);
			}
			Intent intent = new Intent("gn.android.intent.action.SHOW_3GWIFIALERT");
			intent.putExtra("appname", "com.obtatec.ringtonesettings");
			mActivity.sendBroadcast(intent);
			break;
		default:

			break;
		}
		Log.d(TAG, "net status = " + curStatus);

		// Tapping the row that is playing or preparing stops it; tapping it again after that
		// restarts it; tapping another row stops the old one and starts the new one. Rows not yet
		// downloaded need a network, otherwise the tap is consumed without playback. Returning
		// true means the framework never expands or collapses a group.
		mListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, final int groupPosition, long id) {
						// A value of -1 means nothing has played since the last cancel, so the
						// final else branch starts fresh.
						if (mLastPlayPos != -1) {
							if (mLastPlayPos == groupPosition) {
								mTimerTask = null;
								if (mTimer != null) {
									mTimer.cancel();
								}

								Log.d(TAG, "ppppppppp-----" + groupPosition
										+ ", " + (mMediaPlayer != null)
										+ "  status = "
										+ mLastMusicInfo.getPlaystatus());
								// Same row while playing: stop and return early, so no new play is
								// posted and the second tap acts as stop.
								if (mMediaPlayer != null
										&& mMediaPlayer.isPlaying()) {
									Log.d(TAG,
											"===================================isPlaying");
									mLastMusicInfo
											.setPlaystatus(PlayStatus.STOP);
									mAdapter.notifyDataSetChanged();
									mMediaPlayer.stop();
									mMediaPlayer.reset();
									return true;

								} else if (mMediaPlayer != null
										&& mLastMusicInfo.getPlaystatus()
												.equals(PlayStatus.INITING)) {
									Log.d(TAG,
											"===================================INITING");
									mLastMusicInfo
											.setPlaystatus(PlayStatus.STOP);
									mAdapter.notifyDataSetChanged();
									mMediaPlayer.stop();
									mMediaPlayer.reset();
									return true;
								} else {
									Log.d(TAG,
											"===================================mLastMusicInfo");
									MusicInfo mi = mList.get(groupPosition);
									if (!mi.getDownloadState().equals(
											DownloadStatus.DOWNLOADED)
											&& !isNetworksable()) {
										mLastMusicInfo
												.setPlaystatus(PlayStatus.STOP);
										return true;
									}
									mLastMusicInfo
											.setPlaystatus(PlayStatus.INITING);
								}
							} else {
								// A different row: refuse offline undownloaded rows before
								// touching the old row's state, then move the playing marker to
								// the new row.
								MusicInfo mi = mList.get(groupPosition);
								if (!mi.getDownloadState().equals(
										DownloadStatus.DOWNLOADED)
										&& !isNetworksable()) {
									return true;
								}
								mTimerTask = null;
								if (mTimer != null) {
									mTimer.cancel();
								}
								if (mLastMusicInfo != null) {
									mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
								}
								mLastMusicInfo = mi;
								mLastMusicInfo.setPlaystatus(PlayStatus.INITING);
							}
						} else {
							mTimerTask = null;
							if (mTimer != null) {
								mTimer.cancel();
							}
							MusicInfo mi = mList.get(groupPosition);
							if (!mi.getDownloadState().equals(
									DownloadStatus.DOWNLOADED)
									&& !isNetworksable()) {
								if (mLastMusicInfo != null) {
									mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
								}
								return true;
							}
							if (mLastMusicInfo != null) {
								mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
							}
							mLastMusicInfo = mList.get(groupPosition);
							mLastMusicInfo.setPlaystatus(PlayStatus.INITING);
						}

						// Player setup is posted to the handler, so it runs on the main thread
						// after this click returns; the blocking prepare happens later in
						// PlayRingtone's own thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (mMediaPlayer == null) {
									mMediaPlayer = new MediaPlayer();
								}

								// A new Timer every time, because the old one was cancelled above
								// and a cancelled Timer rejects schedule calls.
								mTimer = new Timer();
								mMediaPlayer
										.setOnPreparedListener(new OnPreparedListener() {

											@Override
											public void onPrepared(
													MediaPlayer mp) {
												mLastMusicInfo
														.setPlaystatus(PlayStatus.PLAYING);
												mAdapter.notifyDataSetChanged();
											}
										});
								mMediaPlayer
										.setOnCompletionListener(new OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												// On natural completion the row goes back to STOP
												// and the progress timer ends, so PLAYING messages
												// stop arriving.
												mLastMusicInfo
														.setPlaystatus(PlayStatus.STOP);
												mAdapter.notifyDataSetChanged();
												mTimerTask = null;
												if (mTimer != null) {
													mTimer.cancel();
												}
											}
										});
								playRingtone(mList.get(groupPosition));
								// Recorded only once the play thread has been launched, so the
								// next tap on this row takes the same-row branch.
								mLastPlayPos = groupPosition;
							}
						});

						if (mAdapter != null) {
							// Tells the adapter which group was tapped before redrawing.
							mAdapter.setIndex(groupPosition);
							mAdapter.notifyDataSetChanged();
						}

						return true;
					}
				});

		// Newest reloads the current category as ListType.NEW from index 0 with 15 rows, after
		// closing the list header and stopping any preview; offline, only the toast appears.
		mNewestBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworksable()) {
					dismissListViewHeader();
					cancelLastPlay();
					if (RingtoneTabActivity.mDarkTheme) {
						mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
						mNewestBtn.setBackgroundResource(R.drawable.right_click_white);
					} else {
						mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
						mNewestBtn.setBackgroundResource(R.drawable.right_click_black);
					}
					// isFirstRequest false uses the waiting dialog instead of the inline loader,
					// and the result is not cached.
					requestConcreteList(mCurrentListId, ListType.NEW, 0,
							RingtoneConstant.FIRST_REQ_MAX, false, false);
				}
			}
		});
		// Hot mirrors Newest but asks for ListType.HOT and highlights the left button.
		mHotBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNetworksable()) {
					dismissListViewHeader();
					cancelLastPlay();
					if (RingtoneTabActivity.mDarkTheme) {
						mHotBtn.setBackgroundResource(R.drawable.left_click_white);
						mNewestBtn
								.setBackgroundResource(R.drawable.right_not_click_white);
					} else {
						mHotBtn.setBackgroundResource(R.drawable.left_click_black);
						mNewestBtn
								.setBackgroundResource(R.drawable.right_not_click_black);
					}
					requestConcreteList(mCurrentListId, ListType.HOT, 0,
							RingtoneConstant.FIRST_REQ_MAX, false, false);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Inflates the layout and caches every view that the handler and listeners later change;
		// the theme only picks the unselected button and title backgrounds.
		View mOnlienView = inflater.inflate(R.layout.main, container, false);
		mSpinner = (Spinner) mOnlienView.findViewById(R.id.all_category);
		mLoadingListPrg = (LinearLayout) mOnlienView
				.findViewById(R.id.load_list_progress);
		mListLayout = (LinearLayout) mOnlienView.findViewById(R.id.list_layout);
		mRefreshLayout = (LinearLayout) mOnlienView
				.findViewById(R.id.refresh_layout);
		mNoNetworks = (ImageView) mOnlienView.findViewById(R.id.no_networks);

		mNewestBtn = (Button) mOnlienView.findViewById(R.id.newest_btn);
		mHotBtn = (Button) mOnlienView.findViewById(R.id.hottest_btn);
		mListView = (PullToRefreshListView) mOnlienView.findViewById(R.id.myExpandableListView);
		// 要加这句要不列表会有一个组指示器的图片
		mListView.setGroupIndicator(null);
		if (RingtoneTabActivity.mDarkTheme) {
			mOnlienView.findViewById(R.id.online_title_layout).setBackgroundResource(R.drawable.title_black);
			mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
			mNewestBtn.setBackgroundResource(R.drawable.right_not_click_black);
		} else {
			mOnlienView.findViewById(R.id.online_title_layout).setBackgroundResource(R.drawable.title_white);
			mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
			mNewestBtn.setBackgroundResource(R.drawable.right_not_click_white);
		}

		return mOnlienView;
	}

	/**
	 * Stops the timer and the player; row status and mLastPlayPos are reset only when a player
	 * exists. It runs before the list changes, so a preview never keeps playing for a row that is
	 * no longer shown.
	 */
	private void cancelLastPlay() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimerTask = null;
		}

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			if (mLastMusicInfo != null) {
				mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// With -1 the next group click takes the nothing-playing branch instead of comparing
			// against a stale position.
			mLastPlayPos = -1;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate methed invoked.");
		mActivity = getActivity();
		mApp = (OnlineRingtoneApp) mActivity.getApplication();
		mHandler = new MyHandler();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG)
			Log.d(TAG, "onPause");
		if (mTimer != null) {
			mTimer.cancel();
			mTimerTask = null;
		}

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}

			mMediaPlayer.reset();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Queues a PlayRingtone worker: downloaded rows always play, others only when the cached
	 * status is not NO_NET, and otherwise nothing is queued.
	 */
	private void playRingtone(MusicInfo musicInfo) {
		if (musicInfo.getDownloadState().equals(
				MusicInfo.DownloadStatus.DOWNLOADED)) {
			mPlayExecutor.execute(new PlayRingtone(musicInfo));
		} else {
			if (!mApp.currentNetStatus.equals(NetStatus.NO_NET)) {
				mPlayExecutor.execute(new PlayRingtone(musicInfo));
			}
		}
	}

	/**
	 * Asks before using mobile data. Confirm stores "click" true so later mobile loads skip the
	 * question, then loads from the cache or the network by the same rule as initData. Cancel
	 * switches to the wifi-only watcher and hides the loading, list and no-network views.
	 */
	private AlertDialog.Builder createContinueDialog() {
		final AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
		mBuilder.setTitle(R.string.system_remind);
		mBuilder.setMessage(R.string.mob_net);
		mBuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences shared = mActivity
								.getSharedPreferences("lists", Context.MODE_PRIVATE);
						String content = shared
								.getString("list", "");
						long time = shared
								.getLong("time", 0);
						long currentTime = System.currentTimeMillis();
						SharedPreferences.Editor editor = shared.edit();
						editor.putBoolean("click", true);
						editor.commit();
						if (!content.equals("")
								&& (time + RingtoneConstant.UPDATE_INTERVAL > currentTime)) {
							if (mNoNetworks != null) {
								mNoNetworks.setVisibility(View.INVISIBLE);
							}
							initSpinner(content.getBytes(), false);
						} else {
							if (mNoNetworks != null) {
								mNoNetworks.setVisibility(View.INVISIBLE);
							}
							initNetEnv();
						}

					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// registerWifiWatcher also unregisters mConnReceiver, so after a
								// decline only a wifi connection starts a load.
								registerWifiWatcher();
								if (mLoadingListPrg != null) {
									mLoadingListPrg
											.setVisibility(View.INVISIBLE);
									if (mListLayout != null) {
										mListLayout.setVisibility(View.INVISIBLE);
									}
									if (mNoNetworks != null) {
										mNoNetworks.setVisibility(View.INVISIBLE);
									}
								}
							}
						});

		return mBuilder;
	}

	/**
	 * Shows the loader only for the first attempt in a sequence (mTimes 0) and counts every
	 * attempt; the returned OnlineManager task id is later matched in the ITransferListener
	 * callbacks.
	 */
	private int sendRequest(String reqUrl, String filePath) {

		Log.d(TAG, "current status  = " + mApp.currentNetStatus);

		if (mTimes == 0) {
			mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
		}
		mTimes++;

		return mOnlineManager.requestData(reqUrl, null, null, filePath, 0L);
	}

	/**
	 * Starts a network load: marks it started, creates an OnlineManager that reports to this
	 * fragment, then requests client info for the version stored under "ver" in the "content"
	 * preferences.
	 */
	private void initNetEnv() {
		mInitStart = true;
		mOnlineManager = new OnlineManager(Constant.FIFO);
		mOnlineManager.setTransferListener(this);
		SharedPreferences shared = mActivity.getSharedPreferences(
				"content", Context.MODE_PRIVATE);
		String ver = shared.getString("ver", "0");
		// A missing "ver" defaults to "0", and both branches then pass 0; a stored value that is
		// not numeric makes parseInt throw NumberFormatException.
		if (ver.equals("0")) {
			requestThirdClientInfo(0);
		} else {
			requestThirdClientInfo(Integer.parseInt(ver));
		}
	}

	@Override
	public void onReceive(int id, byte[] buf) {
		Log.d("TAG", "onReceive data ----------------");
		if (mTotalListTaskId == -1 || mTotalListTaskId != id) {
			return;
		}
		Log.d(TAG, "onReceive data----------------" + mTotalListTaskId);

		// new String(byte[]) decodes with the platform default charset.
		String tmpList = new String(buf);
		if (tmpList.trim().equals("{\"ringcls\":[]}")) {
			mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
		} else if (tmpList.trim().equals("{\"error\":\"error\"}")) {
			mHandler.sendEmptyMessage(SERVICE_RESPONSE_ERR);
		} else {
			SharedPreferences shared = mActivity.getSharedPreferences(
					"lists", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			Log.d(TAG, "tmpList = " + tmpList + "...");
			editor.putString("list", tmpList);
			editor.putLong("time", System.currentTimeMillis());
			editor.commit();
			initSpinner(buf, true);
			// A successful category response resets the retry counter used by onTaskFailed.
			mTimes = 0;
		}

	}

	/**
	 * Parses the categories and fills the spinner with their names. A null parse result changes
	 * nothing, so the loading layout stays visible. isWifi true (fresh network data) always
	 * requests the first category over the network; false (cached categories) first tries list
	 * JSON stored under "content" in the "lists" preferences.
	 */
	private void initSpinner(byte[] buf, boolean isWifi) {
		mTotalList = JsonUtil.getAllLists(buf);
		if (null != mTotalList) {
			List<String> list = new ArrayList<String>();
			int size = mTotalList.size();
			for (int i = 0; i < size; i++) {
				list.add(mTotalList.get(i).getName());
			}
			ArrayAdapter<String> adapter;

			if (RingtoneTabActivity.mDarkTheme) {
				adapter = new ArrayAdapter<String>(mActivity,
						R.layout.spinner_line_black, list);
			} else {
				adapter = new ArrayAdapter<String>(mActivity,
						R.layout.spinner_line, list);
			}
			mSpinner.setAdapter(adapter);

			if (isWifi) {

				// Touching the spinner closes the list header before a category can change.
				mSpinner.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							dismissListViewHeader();
							break;
						}
						return false;
					}
				});

				mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					// Spinner reports an initial onItemSelected once the adapter is set; first
					// separates that automatic call, which does the initial load, from user
					// choices. lastClick is the position to restore when offline.
					private boolean first = false;
					private int lastClick = 0;

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						if (!first) {
							lastClick = position;
							// 默认进入
							parent.setVisibility(View.VISIBLE);
							Log.d(TAG, "item select " + position + ", id " + id
									+ ".." + mTotalList.get(position).getName());
							if (RingtoneTabActivity.mDarkTheme) {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_white);
							} else {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_black);
							}
							// The initial load always requests mTotalList.get(0) whatever position
							// is; an empty category list goes straight to the error screen.
							if (mTotalList.size() != 0) {
								// isFirstRequest true shows the inline loader and caches the
								// result.
								requestConcreteList(mTotalList.get(0).getId(),
										ListType.NORMAL, 0,
										RingtoneConstant.FIRST_REQ_MAX, false, true);
							} else {
								mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
							}

						} else {

							if (RingtoneTabActivity.mDarkTheme) {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_white);
							} else {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_black);
							}
							// Offline, the spinner is moved back to lastClick and nothing is
							// requested; online, lastClick moves to the new position.
							if (isNetworksable()) {
								lastClick = position;
								cancelLastPlay();
								requestConcreteList(mTotalList.get(position)
										.getId(), ListType.NORMAL, 0,
										RingtoneConstant.FIRST_REQ_MAX, false, false);
							} else {
								cancelLastPlay();
								mSpinner.setSelection(lastClick);
								Log.d(TAG, "item select " + position
										+ ", lastClick " + lastClick);
							}

						}
						first = true;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						parent.setVisibility(View.VISIBLE);
					}
				});
			} else {
				mSpinner.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							dismissListViewHeader();
							break;
						}
						return false;
					}
				});
				mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					private boolean first = false;
					private int lastClick = 0;

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!first) {
							lastClick = position;
							// 默认进入
							parent.setVisibility(View.VISIBLE);
							if (RingtoneTabActivity.mDarkTheme) {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_white);
							} else {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_black);
							}
							// When cached list JSON exists it is posted as INIT_LISTVIEW directly,
							// and paging is set as if the first 15 NORMAL rows of the first
							// category had just been fetched, so the next page starts at 15.
							String content = mActivity.getSharedPreferences(
									"lists", Context.MODE_PRIVATE).getString(
									"content", "");
							if (!content.equals("")) {
								mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
								Message msg = mHandler.obtainMessage();
								msg.what = INIT_LISTVIEW;
								msg.obj = content;
								msg.sendToTarget();
								mCurrentListId = mTotalList.get(0).getId();
								mCurrentListType = ListType.NORMAL;
								mRequestLastIndex = RingtoneConstant.FIRST_REQ_MAX;
							} else {
								// No cached list: fetch the chosen category over the network as a
								// first request.
								requestConcreteList(mTotalList.get(position)
										.getId(), ListType.NORMAL, 0,
										RingtoneConstant.FIRST_REQ_MAX, false, true);
							}

						} else {
							lastClick = position;
							parent.setVisibility(View.VISIBLE);
							if (RingtoneTabActivity.mDarkTheme) {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_white);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_white);
							} else {
								mHotBtn.setBackgroundResource(R.drawable.left_not_click_black);
								mNewestBtn
										.setBackgroundResource(R.drawable.right_not_click_black);
							}
							if (isNetworksable()) {
								lastClick = position;
								cancelLastPlay();
								requestConcreteList(mTotalList.get(position)
										.getId(), ListType.NORMAL, 0,
										RingtoneConstant.FIRST_REQ_MAX, false, false);
							} else {
								mSpinner.setSelection(lastClick);
								Log.d(TAG, "item select " + position
										+ ", lastClick " + lastClick);
								cancelLastPlay();
							}

						}
						first = true;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						parent.setVisibility(View.VISIBLE);
					}
				});
			}

		}

	}

	@Override
	public void onReceive(int id, File file) {
		if (DEBUG) {
			Log.d(TAG,
					"download task completed! file path is "
							+ file.getAbsolutePath());
		}
	}

	@Override
	public void onTaskFailed(int id, int errCode) {
		if (DEBUG)
			Log.d(TAG, "task has failed, reason id is " + errCode + ", id is "
					+ id);
		if (errCode == Constant.CMCC_EXCEPTION) {
			mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
			Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_LONG)
					.show();
		}
		if (mTimes >= 3) {
			mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
			mTimes = 0;
			Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_LONG)
					.show();
		} else {
			Log.d(TAG, "Times = " + mTimes);
			requestTotalList();
		}

	}

	@Override
	public void onTaskCanceled(int id) {
		if (DEBUG)
			Log.d(TAG, "onTaskCanceled  " + id);

	}

	@Override
	public void onProgressUpdate(int id, int progress) {
	}

	/**
	 * mApp.init() runs before the lookups. Each row's key is id + "#" + name; for example id 42
	 * and name "Bell" give "42#Bell", and a match in mExistRing sets the path to SDCARD +
	 * "42/Bell." + extension. The first set is checked first, so it wins when both match. A row
	 * marked DOWNLOADED that matches neither set goes back to DOWNLOAD with an empty path; other
	 * states are left alone.
	 */
	private void refreshWhichDownloaded(List<MusicInfo> l) {
		mApp.init();
		for (MusicInfo mi : l) {
			Log.d(TAG, "refreshWhichDownloaded  " + mi.getName());
			String key = mi.getId() + "#" + mi.getName();
			if (mApp.mExistRing.contains(key)) {
				mi.setDownloadState(DownloadStatus.DOWNLOADED);
				mi.setSavePath(OnlineRingtoneApp.SDCARD + mi.getId()
						+ File.separator + mi.getName() + "." + mi.getExtension());
				if (DEBUG)
					Log.d(TAG, "exist in sdcard !");

			} else if (mApp.mExistRingSdcard2.contains(key)) {
				mi.setDownloadState(DownloadStatus.DOWNLOADED);
				mi.setSavePath(OnlineRingtoneApp.SDCARD2 + mi.getId()
						+ File.separator + mi.getName() + "."
						+ mi.getExtension());
				if (DEBUG)
					Log.d(TAG, "exist in sdcard2!");
			} else {
				if (mi.getDownloadState().equals(DownloadStatus.DOWNLOADED)) {
					mi.setDownloadState(DownloadStatus.DOWNLOAD);
					mi.setSavePath("");
				}
			}
		}
	}

	/**
	 * Runs refreshWhichDownloaded off the main thread and posts REFRESH on success so the adapter
	 * redraws on the main thread; any exception returns false and skips the redraw.
	 */
	private class Query extends AsyncTask<List<MusicInfo>, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mHandler.sendEmptyMessage(REFRESH);
			}
		}

		@Override
		protected Boolean doInBackground(List<MusicInfo>... params) {
			if (mList != null) {
				try {
					refreshWhichDownloaded(mList);
					return true;
				} catch (Exception e) {
					Log.d(TAG, "refreshWhichDownloaded throw exception.");
					return false;
				}
			}
			return false;

		}

	}

	/**
	 * Skips the check when there is no list yet or it is empty.
	 */
	public void updateWhenActivityResume() {
		if (mList != null && mList.size() != 0) {
			new Query().execute(mList);
		}
	}

	/**
	 * Applies the save paths in mApp.mDeleteRing to the rows, resetting matches to DOWNLOAD, then
	 * clears that list so each deletion is applied only once; this only happens after a list has
	 * been shown. It also moves the list off position 0 in the same way dismissListViewHeader
	 * does.
	 */
	public void updateTabChange() {

		if (mApp != null) {

			Log.d(TAG, "updateTabChange  " + mApp.mDeleteRing.size());
			if (mApp.mDeleteRing.size() != 0 && mIsInited) {
				Log.d(TAG, "mApp.mDeleteRing = " + mApp.mDeleteRing.get(0));
				for (MusicInfo mi : mList) {
					Log.d(TAG, "refreshWhichDownloaded  " + mi.getSavePath());
					if (mApp.mDeleteRing.contains(mi.getSavePath())) {
						mi.setDownloadState(DownloadStatus.DOWNLOAD);
						mi.setSavePath("");
						if (DEBUG)
							Log.d(TAG, "not exist in file system!");

					}
				}
				mApp.mDeleteRing.clear();
				mAdapter.notifyDataSetChanged();
			}
			if (mListView != null && mListView.getFirstVisiblePosition() == 0) {
				mListView.setSelection(1);
			}

		}

	}

	/**
	 * Sends the category request and keeps its task id so onReceive can match the result; each
	 * call also counts as one attempt for onTaskFailed's limit of 3.
	 */
	private void requestTotalList() {
		Log.d(TAG, "requestTotalList ");

		if (mOnlineManager != null) {
			mTotalListTaskId = mOnlineManager.requestData(
					RingtoneConstant.REQ_TOTAL_LIST_ADDRESS, null, null, null, 0L);
		} else {
			mOnlineManager = new OnlineManager(Constant.FIFO);
			mTotalListTaskId = mOnlineManager.requestData(
					RingtoneConstant.REQ_TOTAL_LIST_ADDRESS, null, null, null, 0L);
		}
		mTimes++;
	}

	/**
	 * Fetches one page of a category over HTTP on a new thread. more true posts MORE_DATA to
	 * append rows. A first request shows the inline loader, treats an empty ringlist as an error
	 * and caches the JSON. Any other request shows the waiting dialog, and an empty result just
	 * closes it. The paging fields change only after a successful read; for example start 0 and
	 * count 15 leave mRequestLastIndex at 15.
	 */
	private void requestConcreteList(final int id, final ListType type,
			final int startIndex, final int count, final boolean more,
			final boolean isFirstRequest) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "more = " + more + "," + "isFirstRequest = "
						+ isFirstRequest);
				if (isFirstRequest && !more) {
					mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
				} else if (!isFirstRequest && !more) {
					mHandler.sendEmptyMessage(SHOW_WAITTING_DIALOG);
				}
				// The arguments go into REQ_DETAIL_ADDRESS in the order id, type value, start,
				// count, so the placeholders must follow that order.
				String address = String
						.format(RingtoneConstant.REQ_DETAIL_ADDRESS, id, type.getValue(),
								startIndex, count);

				// Create an HTTP client
				HttpParams httpParameters = new BasicHttpParams();
				// Connection and read timeouts of 6000 ms each; a timeout surfaces as an
				// IOException and takes the error path below.
				int timeoutConnection = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpProtocolParams.setUserAgent(httpParameters,
						mApp.getUAString());

				HttpClient client = new DefaultHttpClient(httpParameters);
				StringBuilder builder = new StringBuilder();
				HttpGet get = new HttpGet(address);
				Log.d(TAG, "address = " + address);
				BufferedReader reader = null;
				try {
					HttpResponse response = client.execute(get);
					reader = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent()));

					String line = "";
					// readLine drops line breaks, so the lines are joined without newlines before
					// the exact empty-list comparison.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					if (more) {
						Message msg = mHandler.obtainMessage();
						msg.what = MORE_DATA;
						msg.obj = builder.toString();
						msg.sendToTarget();
						mCurrentListId = id;
						mCurrentListType = type;
						mRequestLastIndex = startIndex + count;
					} else {
						String content = builder.toString();
						// Only a first request with data is written to the "lists" preferences
						// under "content", where a later load without wifi reads it.
						if (isFirstRequest) {

							if (content.trim().equals("{\"ringlist\":[]}")) {
								mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
								return;
							} else {
								SharedPreferences shared = mActivity
										.getSharedPreferences(
												"lists", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = shared
										.edit();

								editor.putString("content", builder
										.toString());
								editor.commit();
								Log.d("cng", builder.toString());
							}
						} else {
							// An empty later page leaves the current rows and paging state
							// untouched and just closes the waiting dialog.
							if (content.trim().equals("{\"ringlist\":[]}")) {
								mHandler.sendEmptyMessage(DISMISS_WAITTING_DIALOG);
								return;
							}
						}
						Message msg = mHandler.obtainMessage();
						msg.what = INIT_LISTVIEW;
						msg.obj = content;
						msg.sendToTarget();
						mCurrentListId = id;
						mCurrentListType = type;
						mRequestLastIndex = startIndex + count;
					}

				} catch (ClientProtocolException e) {
					// The error code depends on the mode: more gives REQ_MORE_ERR (toast and reset
					// the more button), a first request gives the full error screen with a refresh
					// button, and anything else gives a toast that closes the waiting dialog.
					if (more) {
						mHandler.sendEmptyMessage(REQ_MORE_ERR);
					} else if (isFirstRequest) {
						mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					} else {
						mHandler.sendEmptyMessage(REQ_DATA_ERR);
					}
					Log.d(TAG, "ClientProtocolException");
					e.printStackTrace();
				} catch (IOException e) {
					if (more) {
						mHandler.sendEmptyMessage(REQ_MORE_ERR);
					} else if (isFirstRequest) {
						mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					} else {
						mHandler.sendEmptyMessage(REQ_DATA_ERR);
					}
					Log.d(TAG, "IOException");
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();

	}

	/**
	 * All view and adapter changes happen here on the main thread; workers only post message codes
	 * and JSON strings.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "just for test " + msg.what);
			if (mNeedEnd) {
				return;
			}
			switch (msg.what) {

			// Replaces the rows with the parsed map's lists, creating the adapter on the first
			// load and resetting it afterwards. The more button is turned off when the row count
			// reaches the first row's total; for example 15 rows with a total of 12 turn it off,
			// while a total of 40 keeps it on.
			case INIT_LISTVIEW:
				mIsInited = true;
				mInitStart = false;
				// The list object is created once and later cleared, so the adapter built on it
				// keeps seeing the same reference.
				if (mList == null) {
					mList = Collections
							.synchronizedList(new LinkedList<MusicInfo>());
				} else {
					mList.clear();
				}
				String content = (String) msg.obj;

				if (content != null) {
					mRingsMap = JsonUtil.getAllRings(content.getBytes());
					if (mRingsMap != null) {
						Set<Map.Entry<Integer, List<MusicInfo>>> set = mRingsMap
								.entrySet();
						Iterator<Map.Entry<Integer, List<MusicInfo>>> iter = set
								.iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, List<MusicInfo>> entry = iter
									.next();
							mList.addAll(entry.getValue());
						}

						// Marks rows already stored on a card as downloaded, in the background.
						new Query().execute(mList);

						if (mAdapter == null) {
							mAdapter = new RingtoneAdapter(mList, mApp,
									mListView, mHandler, mActivity);
							mListView.setAdapter(mAdapter);
							Log.d(TAG, "mList.size() " + mList.size()
									+ ",list count ="
									+ mList.get(0).getListTotalCount());
							if (mList.size() >= mList.get(0)
									.getListTotalCount()) {
								mListView.setMoreButtonStatus(false);
							}
						} else {
							mAdapter.reset();
							Log.d(TAG, "mList.size() " + mList.size()
									+ ",list count ="
									+ mList.get(0).getListTotalCount());
							if (mList.size() >= mList.get(0)
									.getListTotalCount()) {
								mListView.setMoreButtonStatus(false);
							}
							mAdapter.notifyDataSetChanged();
						}
						if (mListView != null) {
							mListView.setSelection(1);
						}
						// Mount watching starts only once a list exists to refresh.
						registerSdcardWatcher();
						// Both dismiss codes are sent because the load may have started with
						// either the inline loader or the waiting dialog.
						mHandler.sendEmptyMessage(DISMISS_PRG_DIALOG);
						mHandler.sendEmptyMessage(DISMISS_WAITTING_DIALOG);
					} else {
						mHandler.sendEmptyMessage(DISMISS_PRG_DIALOG);
						mHandler.sendEmptyMessage(DISMISS_WAITTING_DIALOG);
					}
				}
				break;
			// Adds each parsed list through mAdapter.add at mRequestLastIndex, so an adapter from
			// an earlier INIT_LISTVIEW must exist.
			case MORE_DATA:
				String contents = (String) msg.obj;
				if (contents != null) {
					mRingsMap = JsonUtil.getAllRings(contents.getBytes());
					if (mRingsMap != null) {
						Set<Map.Entry<Integer, List<MusicInfo>>> set = mRingsMap
								.entrySet();
						Iterator<Map.Entry<Integer, List<MusicInfo>>> iter = set
								.iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, List<MusicInfo>> entry = iter
									.next();
							mAdapter.add(entry.getValue(), mRequestLastIndex);
						}
						new Query().execute(mList);
						mListLayout.setVisibility(View.VISIBLE);
						mListView.resetInitBtn();
					}
				}
				break;
			// Nothing in this class sends this code; the handler is passed to RingtoneAdapter's
			// constructor. It requests the next 15 rows from mRequestLastIndex in the current
			// category and type.
			case REQUS_DATA:
				requestConcreteList(mCurrentListId, mCurrentListType,
						mRequestLastIndex, RingtoneConstant.MORE_REQ_MAX, true, false);
				break;
			case REQ_MORE_ERR:
				Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_LONG)
						.show();
				mListView.resetInitBtn();
				break;
			case REQ_DATA_ERR:
				Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_LONG)
						.show();
				mHandler.sendEmptyMessage(DISMISS_WAITTING_DIALOG);
				break;
			// Hides the loader, list and no-network image and shows the refresh layout; its button
			// reruns the whole initNetEnv sequence, starting with client info.
			case FIRST_REQ_DATA_ERR:
				mRefreshLayout.setVisibility(View.VISIBLE);
				if (mLoadingListPrg != null
						&& mLoadingListPrg.getVisibility() == View.VISIBLE) {
					mLoadingListPrg.setVisibility(View.INVISIBLE);
				}
				if (mListLayout != null
						&& mListLayout.getVisibility() == View.VISIBLE) {
					mListLayout.setVisibility(View.INVISIBLE);
				}
				if (mNoNetworks != null
						&& mNoNetworks.getVisibility() == View.VISIBLE) {
					mNoNetworks.setVisibility(View.INVISIBLE);
				}
				Button mRefreshBtn = (Button) mRefreshLayout.findViewById(R.id.refresh_btn);
				if(RingtoneTabActivity.mDarkTheme) {
					mRefreshBtn.setBackgroundDrawable(mApp.getResources().getDrawable(
							R.drawable.button_click_seletor_black));
				} else {
					mRefreshBtn.setBackgroundDrawable(mApp.getResources().getDrawable(
							R.drawable.button_click_seletor_white));
				}
			
				mRefreshBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
						initNetEnv();
						mRefreshLayout.setVisibility(View.INVISIBLE);
					}
				});
				break;
			// Despite the name, no dialog is created: this shows the inline loading layout and
			// hides the list.
			case SHOW_PRG_DIALOG:
				initProgressDialog();
				break;
			case DISMISS_PRG_DIALOG:
				// mListLayout is used without its own null check here, so it must exist whenever
				// mLoadingListPrg does.
				if (mLoadingListPrg != null) {
					Log.d("cng", "ppppppppppp");
					if (mLoadingListPrg.getVisibility() == View.VISIBLE) {
						mLoadingListPrg.setVisibility(View.INVISIBLE);
					}
					if (mListLayout.getVisibility() == View.INVISIBLE) {
						mListLayout.setVisibility(View.VISIBLE);
					}
					if (mNoNetworks != null) {
						mNoNetworks.setVisibility(View.INVISIBLE);
					}
				}
				if (mRefreshLayout != null
						&& mRefreshLayout.getVisibility() == View.VISIBLE) {
					mRefreshLayout.setVisibility(View.INVISIBLE);
				}
				break;
			case PLAYING:
				// mediaPlayer status
				if (mLastMusicInfo != null) {
					mLastMusicInfo.setPlayProgress(msg.arg1);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				break;
			// Network preview failure: toast, stop the timer and player, mark the row stopped, and
			// clear mLastPlayPos so the next tap starts fresh.
			case ONLINE_PLAY_ERR:
				Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_LONG)
						.show();
				if (mTimer != null) {
					mTimer.cancel();
					mTimerTask = null;
				}

				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					if (mLastMusicInfo != null) {
						mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
					}
					mLastPlayPos = -1;
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			// Any dialog already shown is dismissed and replaced, and the dialog cannot be
			// cancelled, so only DISMISS_WAITTING_DIALOG closes it.
			case SHOW_WAITTING_DIALOG:
				if (mWaitingDialog == null) {
					mWaitingDialog = new ProgressDialog(mActivity);
					mWaitingDialog.setMessage(mActivity
							.getString(R.string.loading_ringtone));
					mWaitingDialog.setCancelable(false);
					mWaitingDialog.show();
				} else {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
					mWaitingDialog = new ProgressDialog(mActivity);
					mWaitingDialog.setMessage(mActivity
							.getString(R.string.loading_ringtone));
					mWaitingDialog.setCancelable(false);
					mWaitingDialog.show();
				}
				break;
			case DISMISS_WAITTING_DIALOG:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				break;

			// Sent when the client-info JSON does not yield logo info; it shows a toast and hides
			// the loader, list and no-network image.
			case CMCC:
				Toast.makeText(mActivity, R.string.cmcc_error,
						Toast.LENGTH_LONG).show();
				if (mLoadingListPrg != null
						&& mLoadingListPrg.getVisibility() == View.VISIBLE) {
					mLoadingListPrg.setVisibility(View.INVISIBLE);
				}
				if (mListLayout != null
						&& mListLayout.getVisibility() == View.VISIBLE) {
					mListLayout.setVisibility(View.INVISIBLE);
				}
				if (mNoNetworks != null
						&& mNoNetworks.getVisibility() == View.VISIBLE) {
					mNoNetworks.setVisibility(View.INVISIBLE);
				}
				break;
			case REFRESH:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				break;
			// Closes only the waiting dialog; an inline loader that is showing stays visible.
			case SERVICE_RESPONSE_ERR:
				Toast.makeText(mActivity, R.string.service_error, Toast.LENGTH_LONG).show();
				mHandler.sendEmptyMessage(DISMISS_WAITTING_DIALOG);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Runs on mPlayExecutor's thread, so the blocking prepare() does not hold up the UI. A
	 * downloaded row plays from its save path and any other row streams its URL. A timer task then
	 * posts PLAYING every 1000 ms after a 50 ms delay.
	 */
	private class PlayRingtone implements Runnable {
		MusicInfo mMusicInfo;

		PlayRingtone(MusicInfo musicInfo) {
			mMusicInfo = musicInfo;
		}

		@Override
		public void run() {
			if (mMusicInfo.getDownloadState().equals(
					MusicInfo.DownloadStatus.DOWNLOADED)) {
				if (mMediaPlayer != null) {
					// mediaPlayer 播放
					String path = mMusicInfo.getSavePath();

					// The result of isPlaying() is not used; reset() on the next line clears any
					// previous source.
					mMediaPlayer.isPlaying();
					mMediaPlayer.reset();
					try {
						mMediaPlayer.setDataSource(path);
						mMediaPlayer.prepare();
						// The duration is read once; the task computes position / duration * 100
						// and truncates it, so 4500 ms into 30000 ms posts 15.
						final int duration = mMediaPlayer.getDuration();
						Log.d(TAG, "duration = " + duration + " " + path);
						// A pause during the prepare has already stopped the preview.
						if (!isResumed()) {
							return;
						}
						mMediaPlayer.start();
						mTimerTask = new TimerTask() {
							@Override
							public void run() {

								Message msg = mHandler.obtainMessage(PLAYING);
								msg.arg1 = (int) ((double) mMediaPlayer.getCurrentPosition() / duration * 100);
								msg.sendToTarget();

							}
						};

						// mTimer is the Timer built by the click runnable before this thread
						// started.
						mTimer.schedule(mTimerTask, 50, 1000);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						Log.d(TAG, "IllegalStateException");
						e.printStackTrace();
					}

				}

			} else {
				if (mMediaPlayer != null) {
					mMediaPlayer.reset();

					try {
						String urlString = mMusicInfo.getUrl();
						StringBuffer sBuffer = new StringBuffer(urlString);
						// "&t=0" is inserted before the first '&', so "a?x=1&y=2" becomes
						// "a?x=1&t=0&y=2"; a URL without one gets it at the end.
						if (urlString.indexOf('&') >= 0) {
							sBuffer.insert(urlString.indexOf('&'), "&t=0");
						} else {
							sBuffer.append(urlString.indexOf('?') >= 0 ? "&t=0" : "?t=0");
						}
						mMediaPlayer.setDataSource(mActivity,
								Uri.parse(sBuffer.toString()));

						mMediaPlayer.prepare();
						final int duration = mMediaPlayer.getDuration();
						Log.d(TAG, "duration = " + duration + " "
								+ Uri.parse(mMusicInfo.getUrl()));
						// A pause during the prepare has already stopped the preview.
						if (!isResumed()) {
							return;
						}
						mMediaPlayer.start();
						mTimerTask = new TimerTask() {
							@Override
							public void run() {

								Message msg = mHandler.obtainMessage(PLAYING);
								msg.arg1 = (int) ((double) mMediaPlayer.getCurrentPosition() / duration * 100);
								msg.sendToTarget();

							}
						};

						mTimer.schedule(mTimerTask, 50, 1000);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, "IllegalArgumentException");
						e.printStackTrace();
						mHandler.sendEmptyMessage(ONLINE_PLAY_ERR);
					} catch (SecurityException e) {
						Log.d(TAG, "SecurityException");
						e.printStackTrace();
						mHandler.sendEmptyMessage(ONLINE_PLAY_ERR);
					} catch (IllegalStateException e) {
						Log.d(TAG, "IllegalStateException");
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(TAG, "IOException");
						e.printStackTrace();
						mHandler.sendEmptyMessage(ONLINE_PLAY_ERR);
					}

				}

			}
		}

	}

	/**
	 * Shows the inline loader and hides the list; this is the whole effect of SHOW_PRG_DIALOG.
	 */
	private void initProgressDialog() {

		if (mLoadingListPrg.getVisibility() == View.INVISIBLE) {
			mLoadingListPrg.setVisibility(View.VISIBLE);
		}
		if (mListLayout.getVisibility() == View.VISIBLE) {
			mListLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimerTask = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mPlayExecutor.shutdown();
		if (mConnReceiver != null) {
			mActivity.unregisterReceiver(mConnReceiver);
		}
		if (mMountReceiver != null) {
			mActivity.unregisterReceiver(mMountReceiver);
		}
		if (mConnWifiReceiver != null) {
			mActivity.unregisterReceiver(mConnWifiReceiver);
		}
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
		}
		if (mAdapter != null) {
			mAdapter = null;
		}
		Log.i(TAG, "onDestroy()");

	}

	/**
	 * Stops the preview and marks the row stopped but keeps mLastPlayPos, so the next tap on the
	 * same row takes the same-row branch, finds STOP and restarts it. It then moves the list off
	 * position 0 and clears the adapter's index.
	 */
	public void stop() {
		Log.d("cng", "stop " + (mMediaPlayer == null));
		if (mTimer != null) {
			mTimer.cancel();
			mTimerTask = null;
		}
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			if (mLastMusicInfo != null) {
				mLastMusicInfo.setPlaystatus(PlayStatus.STOP);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		if (mListView != null) {
			if (mListView.getFirstVisiblePosition() == 0) {
				mListView.setSelection(1);// 设置第1项显示
			}
			if (mAdapter != null) {
				mAdapter.setIndex(-1);
			}
		}
	}

	/**
	 * Moves the list off position 0 to position 1 and clears the adapter's tapped index.
	 */
	public void dismissListViewHeader() {
		if (mListView != null) {
			if (mListView.getFirstVisiblePosition() == 0) {
				mListView.setSelection(1);// 设置第1项显示
				Log.d(TAG, "setSelection ==== 1");
			}
			if (mAdapter != null) {
				mAdapter.setIndex(-1);
			}
		}
	}

	/**
	 * Requests client info for the given version. "{}" goes straight to requestTotalList, the
	 * literal error object shows a service toast, and other JSON is parsed for logo info; null
	 * logo info sends a toast, otherwise downloadLogo runs and then requests the categories. A
	 * non-200 status sends REQ_DATA_ERR's toast, and it and I/O failures show the error screen.
	 */
	private void requestThirdClientInfo(final int version) {
		Log.d(TAG, "request version =" + version);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = String.format(
						RingtoneConstant.REQ_CLIENT_INFO, version);

				// Create an HTTP client
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpProtocolParams.setUserAgent(httpParameters,
						mApp.getUAString());

				HttpClient client = new DefaultHttpClient(httpParameters);
				StringBuilder builder = new StringBuilder();
				HttpGet get = new HttpGet(address);
				Log.d(TAG, "address = " + address);
				BufferedReader reader = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						reader = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent()));
						String line = "";
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						reader.close();
						String all = builder.toString();
						Log.d("cng", "bulder = " + all);

						Log.d("cng", " path " + mApp.getFilesDir().getPath());
						// Exact comparisons with no trim, unlike the list checks, so surrounding
						// whitespace sends the body on to the logo parser.
						if (all.equals("{}")) {
							requestTotalList();
						} else if (all.equals("{\"error\":\"error\"}")) {

							mHandler.sendEmptyMessage(SERVICE_RESPONSE_ERR);
						} else {
							HashMap<String, String> hm = JsonUtil
									.getLogoInfo(all);
							if (hm == null) {
								mHandler.sendEmptyMessage(CMCC);
							} else {
								// The "opaqueLogo" URL is saved as white_logo.png and the
								// "blackLogo" URL as black_logo.png.
								downloadLogo(hm, hm.get("opaqueLogo"),
										"white_logo.png", hm.get("blackLogo"),
										"black_logo.png");
							}

						}

					} else {
						mHandler.sendEmptyMessage(REQ_DATA_ERR);
						mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					}
				} catch (ClientProtocolException e) {
					mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void downloadLogo(final HashMap<String, String> hm,
			final String logoUri, final String fileName,
			final String bUriString, final String bFileName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpProtocolParams.setUserAgent(httpParameters,
						mApp.getUAString());

				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet get = new HttpGet(logoUri);
				HttpGet bGet = new HttpGet(bUriString);
				Log.d(TAG, "logoUri = " + logoUri);
				Log.d(TAG, "logoUri = " + bUriString);
				InputStream buffer = null;
				FileOutputStream out = null;
				InputStream bBuffer = null;
				FileOutputStream bOut = null;
				String path = mApp.getFilesDir().getPath();
				File im = new File(path);
				// Creates the files directory if it is missing, before any output file is opened.
				if (!im.exists()) {
					im.mkdirs();
				}
				try {
					// The white logo file is opened, and so truncated, before the request, so a
					// failed download leaves it empty.
					out = new FileOutputStream(new File(mApp.getFilesDir()
							.getPath()
							+ File.separator + fileName));

					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						buffer = new BufferedInputStream(response.getEntity()
								.getContent());
						// available() counts only the bytes that can be read now without blocking,
						// not the full body length.
						int length = buffer.available();
						// a 17-byte body is the server's error response
						if (length == 17) {
							mHandler.sendEmptyMessage(SERVICE_RESPONSE_ERR);
							// Returning here skips the preference update and requestTotalList, so
							// ver stays unchanged and no categories are requested; finally still
							// closes the streams.
							return;
						}
						Bitmap bitmap = BitmapFactory.decodeStream(buffer);
						if (bitmap != null) {
							bitmap.compress(CompressFormat.PNG, 100, out);
						}

						bOut = new FileOutputStream(new File(mApp.getFilesDir()
								.getPath()
								+ File.separator + bFileName));
						// Closing the first body frees the client's one connection for the second.
						buffer.close();
						response = client.execute(bGet);

						bBuffer = new BufferedInputStream(response.getEntity()
								.getContent());
						Bitmap bBitmap = BitmapFactory.decodeStream(bBuffer);
						if (bBitmap != null) {
							bBitmap.compress(CompressFormat.PNG, 100, bOut);
						}
						
						SharedPreferences shared = mActivity.getSharedPreferences(
								"content", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shared
								.edit();
						editor.putString("copyright", hm.get("copyright"));
						// ver is saved only after both logos have been handled, so an interrupted
						// download is fetched again next time.
						editor.putString("ver", hm.get("ver"));
						editor.commit();
						requestTotalList();
					} else {
						mHandler.sendEmptyMessage(REQ_DATA_ERR);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
				} catch (IOException e) {
					mHandler.sendEmptyMessage(FIRST_REQ_DATA_ERR);
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							
							out.close();
							if(bOut != null) {
								bOut.close();
							}
							if(bBuffer != null) {
								bBuffer.close();
							}
						}
						if (buffer != null) {
							buffer.close();
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Replaces the general watcher with one that reacts only to wifi and checks only mIsInited,
	 * not mInitStart.
	 */
	private void registerWifiWatcher() {

		mConnWifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mIsInited) {
					return;
				}
				ConnectivityManager cm = (ConnectivityManager) mActivity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				cm.getActiveNetworkInfo();
				cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifiInfo != null && wifiInfo.isAvailable()
						&& wifiInfo.isConnected()) {
					if (mNoNetworks != null) {
						mNoNetworks.setVisibility(View.INVISIBLE);
					}
					Log.i(TAG, "current net is WIFI");
					mHandler.sendEmptyMessage(SHOW_PRG_DIALOG);
					initNetEnv();

				}
			}
		};

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregisters the old watcher so the two cannot both start loads; setting it to null keeps
		// onDestroy from unregistering it a second time, which would throw
		// IllegalArgumentException.
		if (mConnReceiver != null) {
			mActivity.unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
		mActivity.registerReceiver(mConnWifiReceiver, iFilter);
	}

}
