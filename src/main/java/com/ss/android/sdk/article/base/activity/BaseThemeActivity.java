/*
 * Builds the shared frame for themed screens: onCreate runs the window-feature hook, inflates
 * getLayout(), then init() locates the optional root, title bar, night overlay and swipe overlay
 * by resource name through ResourceFinder. Every lookup may come back null, so each later use
 * checks its view first. On each onResume the activity compares the app-wide night flag from
 * SdkAppData with its cached copy and restyles only when they differ, either by toggling an
 * overlay view or by swapping day and night resources depending on the theme mode. Subclasses
 * customise behaviour by overriding the small getter hooks rather than the lifecycle methods.
 */
package com.ss.android.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.UIUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.common.activity.ActivityLogger;
import com.ss.android.sdk.common.ui.view.SwipeOverlayFrameLayout;

public class BaseThemeActivity extends ActivityLogger {
	protected static final int THEME_MODE_DAYNIGHT = 0;	// 两种模式切换，用两套资源
	protected static final int THEME_MODE_NONE = 1;		// 不切换，没有遮罩效果
	protected static final int THEME_MODE_OVERLAY = 2;	// 两种模式切换，用同一套资源和一个遮罩
	
	public static final int BACK_ANIMATION_ACTIVITY = 0;//默认使用Activity的过渡动画
	public static final int BACK_ANIMATION_VIEW = 1;//使用自定义的view的过渡动画
	public static final int BACK_ANIMATION_DEFAULT = BACK_ANIMATION_ACTIVITY;
	
	/**
	 * Normalised in init to one of the three THEME_MODE constants; onDayNightThemeChanged branches
	 * on it.
	 */
	protected int mThemeMode;
	protected int mBackAnimation;
	/**
	 * Guards finishAfterAnimation so repeated back requests while the slide-out runs start only
	 * one animation.
	 */
	private boolean mFinishAnimating = false;
	/**
	 * Starts false, so a day-mode app produces no theme change on the first resume, while a
	 * night-mode app does.
	 */
	protected boolean mIsNightMode = false;
	
	protected SdkAppData mSdkAppData;
	protected View mRootView;
	protected View mTitleBar;
	protected TextView mBackBtn;
	protected TextView mRightBtn;
	protected TextView mTitleView;
	protected ProgressBar mRightProgress;
	protected View mNightModeOverlay;
	protected SwipeOverlayFrameLayout mSwipeOverlay;
	
	protected int getThemeMode() {
		return THEME_MODE_DAYNIGHT;
	}
	
	protected int getBackAnimation() {
		return BACK_ANIMATION_DEFAULT;
	}

	protected int getTitleBarLayout() {
		return ResourceFinder.getInstance().getIdentifier("layout", "title_bar");
	}

	protected int getLayout() {
		return ResourceFinder.getInstance().getIdentifier("layout", "fragment_activity");
	}

	protected int getDayBackgroundRes() {
		return ResourceFinder.getInstance().getIdentifier("color", "default_window_bg");
	}

	protected int getNightBackgroundRes() {
		return ResourceFinder.getInstance().getIdentifier("color", "default_window_bg_night");
	}
	
	/**
	 * init overwrites mThemeMode with getThemeMode(), so a call made before init has no lasting
	 * effect.
	 */
	public void setDayNightThemeModeUgly() {
		mThemeMode = THEME_MODE_DAYNIGHT;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the value is already fixed when any later step or subclass
		// consults mBackAnimation.
		mBackAnimation = getBackAnimation();
		super.onCreate(savedInstanceState);
		// The hook runs before setContentView because Android rejects window feature requests once
		// content has been added.
		onCreateHook();
		setContentView(getLayout());
		mSdkAppData = SdkAppData.getInstance();
		init();
	}
	
	protected void onCreateHook() {
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
	}

	protected void init() {
		mThemeMode = getThemeMode();
		// Any value other than NONE or OVERLAY falls back to DAYNIGHT; for example a subclass
		// returning 5 is treated as 0.
		if (mThemeMode != THEME_MODE_NONE && mThemeMode != THEME_MODE_OVERLAY) {
			mThemeMode = THEME_MODE_DAYNIGHT;
		}

		// init common view
		mRootView = findViewById(ResourceFinder.getInstance().getIdentifier("id", "root_view"));

		mTitleBar = findViewById(ResourceFinder.getInstance().getIdentifier("id", "title_bar"));
		mNightModeOverlay = findViewById(ResourceFinder.getInstance().getIdentifier("id", "night_mode_overlay"));
		// The back, right, title and progress views are searched only inside the title bar, so
		// without one they all stay null.
		if (mTitleBar != null) {
			mBackBtn = (TextView)mTitleBar.findViewById(ResourceFinder.getInstance().getIdentifier("id", "back"));
			mRightBtn = (TextView)mTitleBar.findViewById(ResourceFinder.getInstance().getIdentifier("id", "right_text"));
			mTitleView = (TextView)mTitleBar.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title"));
			mRightProgress = (ProgressBar)mTitleBar.findViewById(ResourceFinder.getInstance().getIdentifier("id", "right_progress"));
		}
		if (mBackBtn != null) {
			mBackBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackBtnClick();
				}
			});
		}

		View swipeOverlay = findViewById(ResourceFinder.getInstance().getIdentifier("id", "swipe_overlay"));
		// Only a SwipeOverlayFrameLayout can take a swipe listener; a plain view with the same id
		// is ignored.
		if (swipeOverlay != null && swipeOverlay instanceof SwipeOverlayFrameLayout) {
			mSwipeOverlay = (SwipeOverlayFrameLayout)swipeOverlay;
		}

		if (useSwipe() && mSwipeOverlay != null) {
			mSwipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {

				@Override
				public boolean onSwipeRight() {
					// useSwipe is checked again at swipe time because subclasses may compute it
					// from state that changes after init. Returning true reports the swipe as
					// handled.
					if (useSwipe() && useSwipeRight()) {
						onBackPressed();
						return true;
					}
					return false;
				}

				@Override
				public boolean onSwipeLeft() {
					// Only one swipe direction closes the screen: left when useSwipeRight() is
					// false, right otherwise.
					if (useSwipe() && !useSwipeRight()) {
						onBackPressed();
						return true;
					}
					return false;
				}
			});
		}
	}

	protected boolean useSwipe() {
		return true;
	}

	protected boolean useSwipeRight() {
		return true;
	}

	protected void onBackBtnClick() {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tryRefreshTheme();
	}

	protected void tryRefreshTheme() {
		// Called from onResume, so a change to the global night flag made on another screen takes
		// effect when the user returns.
		boolean isNightMode = mSdkAppData.isNightMode();

		if (mIsNightMode != isNightMode) {
			mIsNightMode = isNightMode;
			onDayNightThemeChanged();
		}
	}
	
	protected void onDayNightThemeChanged() {
		// NONE ignores the change; OVERLAY only shows or hides the overlay view and leaves every
		// colour and background untouched.
		if (mThemeMode == THEME_MODE_NONE) {
			return;
		} else if (mThemeMode == THEME_MODE_OVERLAY) {
			if (mNightModeOverlay != null) {
				if (mIsNightMode) {
					mNightModeOverlay.setVisibility(View.VISIBLE);
				} else {
					mNightModeOverlay.setVisibility(View.GONE);
				}
			}
			return;
		}

		Resources res = getResources();

		// Each pair below picks the night or day resource id from the same flag, so a new themed
		// resource needs both names present.
		int bgRes = mIsNightMode ? getNightBackgroundRes() : getDayBackgroundRes();
		int titleBarBg = mIsNightMode ? ResourceFinder.getInstance().getIdentifier("drawable", "bg_titlebar_night") : ResourceFinder.getInstance().getIdentifier("drawable", "bg_titlebar");
		int titleBarTextColor = mIsNightMode ? ResourceFinder.getInstance().getIdentifier("color", "title_text_color_night") : ResourceFinder.getInstance().getIdentifier("color", "title_text_color");
		int commonBtnBg = mIsNightMode ? ResourceFinder.getInstance().getIdentifier("drawable", "btn_common_night") : ResourceFinder.getInstance().getIdentifier("drawable", "btn_common");
		int backBtnBg = mIsNightMode ? ResourceFinder.getInstance().getIdentifier("drawable", "btn_back_night") : ResourceFinder.getInstance().getIdentifier("drawable", "btn_back");
		ColorStateList commonBtnTextColor = res.getColorStateList(mIsNightMode ? ResourceFinder.getInstance().getIdentifier("color", "btn_common_text_night") : ResourceFinder.getInstance().getIdentifier("color", "btn_common_text"));
		
		// day-night frame
		if (mRootView != null) {
			mRootView.setBackgroundResource(bgRes);
		}
		if (mTitleView != null) {
			mTitleView.setTextColor(res.getColor(titleBarTextColor));
		}
		if (mTitleBar != null) {
			mTitleBar.setBackgroundResource(titleBarBg);
		}

		// back button
		if(mBackBtn != null){
			// The back button background and its left drawable are swapped only when the
			// respective SdkAppData flags are on; its text colour always follows the theme.
			if(mSdkAppData.isFeedEnabled()){
				UIUtils.setViewBackground(mBackBtn, commonBtnBg);
			}
			mBackBtn.setTextColor(commonBtnTextColor);
			if(mSdkAppData.isPushEnabled()){
				mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mBackBtn.setCompoundDrawablesWithIntrinsicBounds(backBtnBg, 0, 0, 0);
			}
		}
		
		// right button
		if (mRightBtn != null) {
			UIUtils.setViewBackground(mRightBtn, commonBtnBg);
			mRightBtn.setTextColor(commonBtnTextColor);
		}
	}

	public TextView getBackBtn() {
		return mBackBtn;
	}

	public TextView getRightBtn() {
		return mRightBtn;
	}

	public TextView getTitleView() {
		return mTitleView;
	}
	
	public void showTitleBar() {
		if (mTitleBar != null) {
			mTitleBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideTitleBar() {
		if (mTitleBar != null) {
			mTitleBar.setVisibility(View.GONE);
		}
	}
	
	protected void finishAfterAnimation() {
		// Does nothing while the activity is already finishing, so a late back request cannot
		// start a second close.
		if(isFinishing()){
			return;
		}
		
		// Without a root view there is nothing to animate, so the activity closes immediately.
		if (null != mRootView) {
			if(mFinishAnimating){
				return;
			}
			mFinishAnimating = true;
			try {
				Animation anim = AnimationUtils.loadAnimation(this, ResourceFinder.getInstance().getIdentifier("anim", "slide_out_right"));
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mFinishAnimating = false;
						finish();
						// Zero transition ids suppress the system close animation, since the root
						// view has already slid out.
						overridePendingTransition(0, 0);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				mRootView.startAnimation(anim);
			} catch (Throwable t) {
				// If loading or starting the animation throws, the screen still closes, just
				// without the slide.
				finish();
			}
		} else {
			finish();
		}
	}
}
