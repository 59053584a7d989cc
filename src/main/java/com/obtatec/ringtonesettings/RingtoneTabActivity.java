/*
 * Hosts two ringtone fragment classes, a local list and an online list, as action-bar tabs over a
 * swipeable pager, and forwards pause, resume and tab-switch events to them. The fragment
 * instances reach this activity through initOnline and initNative rather than through the adapter,
 * so every forwarding call null-checks them first. A theme choice read from the theme service or a
 * system property is applied before super.onCreate. TabsAdapter serves as pager adapter, tab
 * listener and page listener at once, caching one fragment per tab.
 */
package com.obtatec.ringtonesettings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ThemeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obtatec.onlineringtone.activity.OnlineRingtoneListActivity;
import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

import java.util.ArrayList;

public class RingtoneTabActivity extends Activity {
    private static final String INSTANCESTATE_TAB = "tab";
    TabsAdapter mTabsAdapter;
    ViewPager mViewPager;

    /**
     * Static, set only by getGnTheme and always opposite to each other.
     */
    public static boolean mDarkTheme = false;
    public static boolean mLightTheme = false;

    private Activity mContext;
    private OnlineRingtoneListActivity mOnline;
    private NativeRintoneActivity mNative;
    private OnlineRingtoneApp mApp;
    /**
     * Set in onPause and cleared in onResume, so the refresh calls run only when resuming after a
     * pause, not on the first resume.
     */
    private boolean mOnPause = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Split multi-touch events while more than one pointer is down
        if (ev.getPointerCount() >= 2) {
            Log.d("cng", "dispatchTouchEvent pointer > 2");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
    		        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        }

    	return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Must run before super.onCreate and setContentView so that setTheme takes effect before
    	// any view is inflated.
    	getGnTheme();
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.fragment_pager);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With two tabs, a limit of 1 keeps both pages alive while either is shown.
        mViewPager.setOffscreenPageLimit(1);

        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        // Tab order matters: index 0 is the native list and index 1 is the online list, and the
        // adapter's tab callbacks compare tags against mTabs.get(0) and mTabs.get(1) by position.
        mTabsAdapter.addTab(bar.newTab().setText(R.string.tab_native),
                NativeRintoneActivity.class, null);
        mTabsAdapter.addTab(bar.newTab().setText(R.string.tab_online),
        		OnlineRingtoneListActivity.class, null);

        mApp = (OnlineRingtoneApp) getApplication();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        if (mOnPause) {
            mOnPause = false;
            if(mOnline != null) {
                mOnline.updateWhenActivityResume();
            }
            if (mNative != null) {
                mNative.updateWhenActivityResume();
            }
       }

       // Runs on every resume, including the first.
       if (mOnline != null) {
           mOnline.dismissListViewHeader();
       }
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }

    @Override
    protected void onPause() {
    	super.onPause();
        mOnPause = true;
        if (mOnline != null) {
        	mOnline.stop();
        }
        if (mNative != null) {
        	mNative.stopAnyPlayingRingtone();
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The application object outlives this activity, so its two lists are emptied here
    	// explicitly.
    	mApp.mDeleteRing.clear();
    	mApp.mDownloadedRing.clear();
    }

    private void getGnTheme() {
        String darkStyle;
        ThemeManager tm;
        getApplicationContext();
        tm = (ThemeManager) getSystemService("theme");
        // The third character of the returned style picks the theme, so a non-empty style shorter
        // than three characters makes substring throw. An empty style falls back to the system
        // property, which defaults to "0".
        String style = tm.getAppThemeStyle(3);
        if(!TextUtils.isEmpty(style))
            darkStyle = style.substring(2, 3);
        else
            darkStyle = SystemProperties.get("ro.gn.theme.style", "0");

        // Only "1" selects the light style; "0" or any other value selects the dark one.
        if ("1".equals(darkStyle)) {
            mDarkTheme = false;
            mLightTheme = true;
        } else {
            mDarkTheme = true;
            mLightTheme = false;
        }
        if (mDarkTheme) {
            setTheme(R.style.GnStyle);
        } else {
            setTheme(R.style.GnLightStyle);
        }

        Log.d("xyz", " darkStyle = " + mDarkTheme);
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// The theme is read again on every configuration change because the activity handles the
    	// change itself instead of being recreated.
    	getGnTheme();
    	if (mDarkTheme) {
            setTheme(R.style.GnStyle);
        } else {
            setTheme(R.style.GnLightStyle);
        }

    	super.onConfigurationChanged(newConfig);
    }

	public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }
        /**
         * False until the first onTabSelected call completes, so that first selection only moves
         * the pager and skips the refresh calls.
         */
        private boolean flag = false;
        public TabsAdapter(Activity activity, ViewPager pager) {
            super(activity.getFragmentManager());
            mContext = activity;
            mActionBar = activity.getActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            tab.setTabListener(this);
            // mTabs grows in step with the action bar's tabs, so a tab's position equals its pager
            // page index.
            mTabs.add(info);
            mActionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The fragment is cached in TabInfo, so the extra getItem calls in the tab callbacks
            // return the same instance instead of creating a new one.
            if (info.fragment == null) {
                info.fragment = Fragment.instantiate(mContext,
                        info.clss.getName(), info.args);
            }
            return info.fragment;
        }

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Log.d("", "onPageScrolled = " + position + ", positionOffset = " + positionOffset);
            // Any scroll movement, even a partial swipe, dismisses the online list's header.
            if (mOnline != null) {
            	mOnline.dismissListViewHeader();
            }
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the selected tab in step with a swipe, while onTabSelected moves the pager
			// when a tab is tapped.
			mActionBar.setSelectedNavigationItem(position);
			Log.d("", "position = " + position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d("", "state = " + state);
		}

		 @Override
	     public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	         Object tag = tab.getTag();
	         Log.d("cng", "tag === " + tag);
	         for (int i = 0; i < mTabs.size(); i++) {
	             // Tags are compared by identity with the TabInfo objects stored in addTab.
	             if (mTabs.get(i) == tag) {
	                 Log.d("cng", "tag === " + getItem(i) + ",i = " + i);
	                 mViewPager.setCurrentItem(i);
	             }
	         }

	         if (flag) {
	             Fragment nativeFragment = getItem(0);
	             if (nativeFragment != null && tab.getTag() == mTabs.get(0)) {
	                 Log.d("cng", "online === " + nativeFragment);
	                 if (mNative != null) {
	                     mNative.updateWhenTabChange();
	                 }
	             }

	             // The size check avoids an index error while only one tab has been added.
	             if (getCount() > 1 && tab.getTag() == mTabs.get(1)) {
	                 if (mOnline != null ) {
	                     // Online data is loaded at most once, on the first switch to the online
	                     // tab after the initial selection.
	                     if (!mOnline.isInited()) {
	                         mOnline.initData();
	                     }
	                     mOnline.updateTabChange();
	                     mOnline.dismissListViewHeader();
	                 }
	             }
	         }
	         flag = true;
	     }

	     @Override
	     public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	         Log.d("cng", "onTabUnselected === " + tab);
	         // Leaving the online tab stops it, and leaving the native tab stops any ringtone it
	         // is playing, so only the visible tab can play.
	         if (tab.getTag() == mTabs.get(1)) {
	             Log.d("cng", "online === " + mOnline);
	             if (mOnline != null) {
	                 mOnline.stop();
	             }
	         }

	         Fragment nativeFragment = getItem(0);
	         if (nativeFragment != null && tab.getTag() == mTabs.get(0)) {
	             Log.d("cng", "online === " + nativeFragment);
	             if (mNative != null) {
	                 mNative.stopAnyPlayingRingtone();
	             }
	         }
	     }

	     @Override
	     public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	         Log.d("cng", "onTabReselected === " + tab);
	     }
    }

	/**
	 * Until this is called, mOnline stays null and every forwarding call to the online list is
	 * skipped.
	 */
	public void initOnline(OnlineRingtoneListActivity activity) {
        mOnline = activity;
    }

    public void initNative(NativeRintoneActivity activity) {
        mNative = activity;
    }

    @Override
    public void onBackPressed() {
        if (mApp != null) {
            // Preferences are saved before the default back handling finishes the activity.
            mApp.savePreference(null);
        }
        super.onBackPressed();
    }
}
