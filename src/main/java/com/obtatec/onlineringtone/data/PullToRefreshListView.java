/*
 * Extends an expandable list with a logo header, a footer holding a load-more button and a
 * progress view, and a disclaimer footer. The header sits at position 0 and is normally scrolled
 * out of view with setSelection(1); it shows only while the user drags at the top. The load-more
 * button hides itself, shows the progress view and calls requestMore on the adapter, and
 * resetInitBtn restores it. The view listens to its own scroll events and forwards scroll-state
 * changes to an outer listener.
 */
package com.obtatec.onlineringtone.data;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtatec.ringtonesettings.R;
import com.obtatec.ringtonesettings.RingtoneTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PullToRefreshListView extends ExpandableListView implements AbsListView.OnScrollListener{

	private LayoutInflater mInflater;

	private LinearLayout mHeaderView;
	private LinearLayout mFooterView;
	private LinearLayout mFooterDisClaim;
	private Button mDisClaimerBtn;
	private Button mMoreBtn;
	private LinearLayout mMoreProgress;

	private RingtoneAdapter mAdapter;
	private String mCopyRight;
	private OnScrollListener mOnScrollListener;
	private int pos = -1;
	private boolean isEvent;
	private Context mContext;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Header and footers are inflated without a parent so setAdapter can add them later. The view
	 * then registers itself through super, because its own setOnScrollListener only stores the
	 * outer listener.
	 */
	private void init(final Context context) {
		mContext = context;         
		mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mHeaderView = (LinearLayout)mInflater.inflate(R.layout.listview_header, this, false);
		mFooterView = (LinearLayout)mInflater.inflate(R.layout.listview_footer, this, false);
		mFooterDisClaim = (LinearLayout)mInflater.inflate(R.layout.listview_footer_disclaimer, this, false);
		mDisClaimerBtn = (Button) mFooterDisClaim.findViewById(R.id.disclaimer);
		mDisClaimerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.disclaimer);
				builder.setMessage(mCopyRight);
				builder.create().show();
			}
		});

		mMoreBtn = (Button) mFooterView.findViewById(R.id.more_data);
		mMoreProgress = (LinearLayout)mFooterView.findViewById(R.id.more_progress);
		mMoreBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no connection, the check shows a toast and the button stays as it is, so no
				// request is made.
				if (isNetworksable(context)) {
					mMoreProgress.setVisibility(View.VISIBLE);
					mMoreBtn.setVisibility(View.INVISIBLE);
					mAdapter.requestMore();
				}
			}
		});
		super.setOnScrollListener(this);
	}
	
	private boolean isNetworksable(Context context) {
        boolean isAvailable = true;
        ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Toast.makeText(context, R.string.net_not_conn, Toast.LENGTH_LONG).show();
            isAvailable = false;
        }
        return isAvailable;
    }
	@Override
	protected void onAttachedToWindow() {
		this.setSelection(1);
		super.onAttachedToWindow();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		ImageView logoView = (ImageView) mHeaderView.findViewById(R.id.logo_view);
		if (RingtoneTabActivity.mDarkTheme){
			Log.d("cng","RingtoneTabActivity.mDarkTheme");
			String path = mContext.getFilesDir().getPath()+File.separator+"black_logo.png";
			FileInputStream fileInput = null;
			try {
				fileInput = new FileInputStream(new File(path));
				logoView.setImageBitmap(BitmapFactory.decodeStream(fileInput));
				fileInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}else{
			String path = mContext.getFilesDir().getPath()+File.separator+"white_logo.png";
			FileInputStream fileInput = null;
			try {
				fileInput = new FileInputStream(new File(path));
				logoView.setImageBitmap(BitmapFactory.decodeStream(fileInput));
				fileInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mCopyRight = mContext.getSharedPreferences("content", Context.MODE_PRIVATE).getString("copyright", "");
		// Header and footers are added before super.setAdapter because older ListView versions
		// reject additions once an adapter is set. The disclaimer goes last so it stays below the
		// load-more footer.
		this.addHeaderView(mHeaderView);
		this.addFooterView(mFooterView);
		this.addFooterView(mFooterDisClaim);
		super.setAdapter(adapter);
		mAdapter = (RingtoneAdapter) adapter;
		this.setSelection(1);
	}

	/**
	 * Stores the outer listener instead of replacing this view's own registration; only
	 * onScrollStateChanged is passed on to it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isEvent = true;
			Log.d("cng","down ........."+getFirstVisiblePosition());
			break;

		case MotionEvent.ACTION_UP:
			if (!isVerticalScrollBarEnabled()) {
				Log.d("cng","!isVerticalScrollBarEnabled()");
				setVerticalScrollBarEnabled(true);
			}
			if (getFirstVisiblePosition() == 0 && !isEvent) {
				Log.d("cng","getFirstVisiblePosition() == 0");
				Log.d("cng","mRefreshView.getBottom() < mRefreshViewHeight" +
						" mRefreshView.getTop() <= 0");
			}
			isEvent = false;
			Log.d("cng","up999  = "+pos);
			break;
		case MotionEvent.ACTION_MOVE:
			isEvent = true;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void resetHeader() {
	}

	/**
	 * Measures a child with a zero-size parent width spec, using an exact height when its layout
	 * params give a positive height and an unspecified height otherwise. Missing params default to
	 * fill-parent width and wrap-content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 , p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Enabling removes both footers and adds them back in order, so the load-more footer is never
	 * duplicated and stays above the disclaimer. Disabling removes only the load-more footer.
	 */
	public void setMoreButtonStatus(boolean enabled) {
		if (mFooterView != null) {
			if (enabled) {
				this.removeFooterView(mFooterView);
				this.removeFooterView(mFooterDisClaim);
				this.addFooterView(mFooterView);
				this.addFooterView(mFooterDisClaim);
			} else {
				this.removeFooterView(mFooterView);
			} 
		}            		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When the list settles at the top with no finger down, it snaps to position 1 to hide the
		// header. While still touching at the top, it selects 0 so the header shows.
		if (getFirstVisiblePosition() == 0  && scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isEvent) {
			this.setSelection(1);
		} else if (getFirstVisiblePosition() == 0) {
			this.setSelection(0);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Undoes the load-more click state by hiding the progress view and showing the button again.
	 */
	public void resetInitBtn() {
		mMoreProgress.setVisibility(View.INVISIBLE);
		mMoreBtn.setVisibility(View.VISIBLE);
	}
}
