/*
 * Hosts a BrowserFragment that loads the URL from the launching intent inside the themed frame.
 * init reads the intent extras, fixes the screen orientation, lets the base class find the views,
 * sets the title and the overflow menu, then adds the fragment only for an http URL and otherwise
 * closes at once. The fragment is reached through a weak reference, and every accessor returns
 * null when it is gone or inactive. Back presses step through web history first; only then does
 * the activity close, using a transition chosen from the animation and swipe extras.
 */
package com.ss.android.sdk.article.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.UIUtils;
import com.ss.android.download.util.ClipboardUtils;
import com.ss.android.sdk.article.base.image.BrowserFragment;
import com.ss.android.sdk.article.base.image.SwipeBackActivity;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.common.ui.view.popup.PopupMenu;

import java.lang.ref.WeakReference;

public class BrowserActivity extends BaseThemeActivity implements SwipeBackActivity {
	// 使用过渡动画
	private boolean mUseAnim = false;
	private boolean mUseSwipe = false;
	protected String mTitle = "";
	// 1:慢滑模式; 2:快滑模式
	private int mSwipeMode = 0;
	// 0: 跟随传感器; 1: 竖屏; 2: 横屏
	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	public static final String BUNDLE_TITLE = "title";
	public static final String BUNDLE_ORIENTATION = "orientation";

	/**
	 * create a title
	 * @return the package dependent title for this activity 
	 */
	protected String getActivityTitle() {
		return getString(ResourceFinder.getInstance().getIdentifier("string", "ss_title_browser"));
	}
	
	/**
	 * 供子类重载,用于设置user agent
	 */
	public void setCustomUserAgent() {}
	
	@Override
	protected void init() {
		// get extra parameter from intent
		Intent intent = getIntent();
		String url = null;
		boolean showToolbar = false;
		String referer = null;
		boolean bundle_user_webview_title = false;
		boolean noHardwareAcceleration = false;
		if (null != intent) {
			url = intent.getDataString();
			showToolbar = intent.getBooleanExtra("show_toolbar", false);
			mUseAnim = intent.getBooleanExtra("use_anim", false);
			mUseSwipe = intent.getBooleanExtra("use_swipe", false);
			mSwipeMode = intent.getIntExtra("swipe_mode", 0);
			referer = intent.getStringExtra("referer");
		    mOrientation = intent.getIntExtra(BUNDLE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    bundle_user_webview_title = intent.getBooleanExtra("bundle_user_webview_title", false);
		    noHardwareAcceleration = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
		}
		
		// Orientation is requested before super.init. For example, 2 gives landscape, and 0 or any
		// unknown value follows the sensor.
		switch(mOrientation){
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		super.init();
		
		String title = null;

		
		if (null != intent) {
			title = intent.getStringExtra(BUNDLE_TITLE);
		}

		// A missing or empty title extra falls back to the localized default browser title.
		if (StringUtils.isEmpty(title)) {
			title = getActivityTitle();
		}
		mTitle = title;
		mTitleView.setText(title);

		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Failures while building or showing the popup are swallowed, so a tap on the
				// right button never crashes the screen.
				try{
					PopupMenu pop = PopupMenu.create(BrowserActivity.this, mRightBtn);
					pop.inflate(ResourceFinder.getInstance().getIdentifier("menu", "browser_more"));
					pop.setOnMenuItemClickListener(mMenuItemClickListener);
					pop.show();
				}catch(Exception e){}

			}
		});
		
		// A non-http URL, including a null one when there is no intent, closes the activity
		// without adding a fragment.
		if (AppUtil.isHttpUrl(url)) {// check url
			Bundle args = createBundle();
			args.putString("bundle_url", url);
			args.putBoolean("show_toolbar", showToolbar);
			args.putBoolean("bundle_user_webview_title", bundle_user_webview_title);
			if (!StringUtils.isEmpty(referer)) {
			    args.putString("referer", referer);
			}
			// The flag is put only when true; Bundle.getBoolean reads an absent key as false.
			if(noHardwareAcceleration){
                args.putBoolean("bundle_no_hw_acceleration", noHardwareAcceleration);
            }
			BrowserFragment fragment = getBrowserFragment();
			mBrowserFragmentRef = new WeakReference<BrowserFragment>(fragment);
			fragment.setFinishOnDismiss(true);
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(ResourceFinder.getInstance().getIdentifier("id", "browser_fragment"), fragment);
			transaction.commit();
		} else {
			this.finish();
		}
	}
	
	protected BrowserFragment getBrowserFragment() {
		return SdkAppData.getInstance().createBrowserFragment();
	}
	
	protected Bundle createBundle() {
		return new Bundle();
	}
	/**
	 * Set only in init; because the reference is weak, get() can return null, and every reader
	 * checks for that.
	 */
	protected WeakReference<BrowserFragment> mBrowserFragmentRef;

	protected BrowserFragment getCurrentFragment() {
		BrowserFragment fragment = null;
		if (null != mBrowserFragmentRef) {
			fragment = mBrowserFragmentRef.get();
			// Returns null when the reference was never set, was cleared, or points at an inactive
			// fragment.
			if (fragment == null || !fragment.isActive()) {
				return null;
			}
		}
		return fragment;
	}

	protected void refreshWebBrowser() {
		BrowserFragment fragment = null;
		if (null != mBrowserFragmentRef) {
			fragment = mBrowserFragmentRef.get();
			if (fragment != null && fragment.isActive()) {
				fragment.reloadPage();
			}
		}
	}

	protected void startWebBrowser(String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}

		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void copyLink(String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}

		// Empty URLs return early, so the success toast appears only after text has actually been
		// copied.
		ClipboardUtils.copyText(this, "", url);

		showToast(ResourceFinder.getInstance().getIdentifier("string", "toast_copylink_success"));
	}

	void showToast(int resId) {
		UIUtils.showToast(this, resId);
	}
	
	@Override
	protected boolean useSwipe() {
		// Turned on by the use_swipe extra or by swipe mode 1 or 2; mode 0 without use_swipe
		// leaves swiping off.
		return mUseSwipe || mSwipeMode == 1 || mSwipeMode == 2;
	}

	@Override
	protected boolean useSwipeRight() {
		// Only slow mode (1) closes on a left swipe; every other mode closes on a right swipe.
		return mSwipeMode != 1;
	}

	@Override
	public void disableSwipeBack() {
		if (mSwipeOverlay != null) {
			mSwipeOverlay.setSwipeEnabled(false);
		}
	}



	@Override
	protected int getLayout() {
		return ResourceFinder.getInstance().getIdentifier("layout", "browser_activity");
	}
	
	@Override
    protected int getThemeMode() {
		return THEME_MODE_OVERLAY;
	}
	
	@Override
	protected int getBackAnimation() {
		// BACK_ANIMATION_VIEW sends onBackBtnClick to finishAfterAnimation, while any other value
		// finishes with an activity transition.
		return SdkAppData.getInstance().getBrowserBackAnimation();
	}
	
	
	
	protected WebView getWebView(){
		BrowserFragment fragment = null;
		if (null != mBrowserFragmentRef) {
			fragment = mBrowserFragmentRef.get();
			if (fragment != null && fragment.isActive()) {
				return fragment.webView;
			}
		}
		return null;
	}
	
	@Override
	protected void onBackBtnClick() {
		if(BACK_ANIMATION_ACTIVITY == mBackAnimation){
			this.finish();
			// The anim and swipe flags are checked first, so swipe_mode 1 with use_swipe true
			// still slides out to the right. Mode 1 alone slides out to the left, matching its
			// left swipe; with none of these set the default transition plays.
			if (mUseAnim || mUseSwipe || mSwipeMode == 2) {
				this.overridePendingTransition(ResourceFinder.getInstance().getIdentifier("anim", "slide_in_left"), ResourceFinder.getInstance().getIdentifier("anim", "slide_out_right"));
			} else if (mSwipeMode == 1) {
				this.overridePendingTransition(ResourceFinder.getInstance().getIdentifier("anim", "slide_in_right"), ResourceFinder.getInstance().getIdentifier("anim", "slide_out_left"));
			}
		}else{
			finishAfterAnimation();
		}
	}
	
	@Override
	public void onBackPressed() {
		WebView current = getWebView();
		// Web history comes first: each back press goes one page back until there is none, and
		// only then does the activity close.
		if (current != null && current.canGoBack()) {
			current.goBack();
			return;
		}
		onBackBtnClick();
		return;
	}

	private PopupMenu.OnMenuItemClickListener mMenuItemClickListener = new PopupMenu.OnMenuItemClickListener(){
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			WebView webView = getWebView();
			// The click is still consumed when no active WebView exists, so the menu item does
			// nothing.
			if(webView == null)
			{
				return true;
			}
			int id = item.getItemId();
			// Uses the original URL, before any redirects, for opening externally and for copying;
			// empty URLs are ignored by both helpers.
			String url = webView.getOriginalUrl();
			if (id == ResourceFinder.getInstance().getIdentifier("id", "openwithbrowser")) {
				startWebBrowser(url);
			} else if (id == ResourceFinder.getInstance().getIdentifier("id", "copylink")) {
				copyLink(url);
			} else if (id == ResourceFinder.getInstance().getIdentifier("id", "refresh")) {
				refreshWebBrowser();
			}
			return true;
		}       
	       
	};
}
