package com.ss.android.game.sdk.ssview;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.login.sdk.LoginAppData;
import com.ss.android.login.sdk.session.SessionManager;
import com.ss.android.sdk.article.base.activity.BrowserActivity;

/**
 * Activity that hosts the game browser. It keeps one static reference to itself so other code can
 * close it through finishSelf().
 */
public class GameBrowserActivity extends BrowserActivity implements View.OnClickListener {
	private static GameBrowserActivity instance;

	private ImageView backFinish;

	@Override
	protected void init() {
		super.init();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// The latest instance replaces any earlier one, so finishSelf() closes only the most
		// recently created activity.
		instance = this;
		backFinish = (ImageView) this.findViewById(ResourceFinder.getInstance().getIdentifier("id", "back_finish"));
		backFinish.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment may already be gone or may not have built its WebView yet. In that case the
		// client is left as it is.
		if (mBrowserFragmentRef.get() == null) {
			return;
		} else {
			if (mBrowserFragmentRef.get().webView == null) {
				return;
			}
		}

		final WebView webView = mBrowserFragmentRef.get().webView;
		// This replaces the fragment's WebViewClient with one of its own kind, so the bridge and the
		// page's links work as before. The close button is shown only while there is history to go back to.
		webView.setWebViewClient(mBrowserFragmentRef.get().new WebClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This reads the history when a page starts, so the page that is loading may not
				// count yet.
				if (webView.canGoBack()) {
					backFinish.setVisibility(View.VISIBLE);
				} else {
					backFinish.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	protected int getLayout() {
		return ResourceFinder.getInstance().getIdentifier("layout", "game_browser_activity");
	}

	@Override
	protected String getActivityTitle() {
		//这里返回手机号或者昵称都可以的
		String displayName = LoginAppData.getLoginInstance().getLastLoginMobile();

		// The last login mobile number is used first and the session user name second. If both are
		// empty the title is empty instead of a formatted string.
		if (StringUtils.isEmpty(displayName)) {
			displayName = SessionManager.getInstance().getUserName();
		}

		if (StringUtils.isEmpty(displayName)) {
			return "";
		} else {
			return String.format(getResources().getString(ResourceFinder.getInstance().getIdentifier("string", "game_browser_title")), displayName);
		}
	}

	public static void finishSelf() {
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The static reference is cleared before the parent runs its teardown, so finishSelf()
		// never calls finish() on a destroyed activity. A newer activity's reference stays.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (ResourceFinder.getInstance().getIdentifier("id", "back_finish") == v.getId()) {
			finishSelfActivity();
		}
	}

	@Override
	protected void onBackBtnClick() {
		WebView webView = getWebView();
		// Back moves through the WebView history first and closes the activity only when there is
		// nothing to go back to.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finishSelfActivity();
		}
	}


	protected void finishSelfActivity() {
		finishSelf();
		// The slide animation applies to the finish() just requested through the static instance.
		overridePendingTransition(ResourceFinder.getInstance().getIdentifier("anim", "slide_in_left"), ResourceFinder.getInstance().getIdentifier("anim", "slide_out_right"));
	}
}
