/*
 * Keeps one floating button view in static fields, builds it through getOrCreate or
 * getOrCreateWithListener, and drives it with a Handler bound to the Looper of the thread that
 * constructs the manager. Once setCallback has stored a LogoutCallback, updatePosition starts a
 * loop of message 1 every 2000 ms. That loop hides the window while the app is in the background
 * and puts it back at the saved coordinates when the app returns. A background thread asks a
 * server about new welfare content and posts 102, 101 or 103, so the badge changes on the
 * Handler's thread. destroy and dismissFloat clear the statics, so a later getOrCreate builds a
 * fresh view.
 */
package com.ss.android.game.sdk.ssview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.game.sdk.GameSdkManager;
import com.ss.android.game.sdk.SsGameApi;
import com.ss.android.login.sdk.LogoutCallback;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FloatButtonManager {

	/**
	 * Set only by getOrCreateWithListener and cleared by destroy() and dismissFloat();
	 * getInstance() throws while it is null.
	 */
	private static FloatButtonManager instance;
	private static boolean showLogoutToast;
	/**
	 * updatePosition posts the first message 1 only while this is still false; the loop sets it
	 * when it reschedules itself.
	 */
	private boolean pollingStarted = false;
	private static WeakReference<Context> appContext;
	private static LogoutCallback logoutCallback;
	private SharedPreferences prefs;

	/**
	 * Built with the no-argument constructor, so messages run on the Looper of the thread that
	 * created the manager, including those posted by the news-check thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1:
					// A null appContext falls through to the foreground branch. pendingShow
					// records that the window was hidden here, so a return to the foreground can
					// rerun the news check.
					if (appContext != null && !GameSdkManager.getInstance4().isAppInForeground(appContext.get()) ) {
						if (floatWindow != null && floatWindow.isShowing()) {
							floatWindow.hide();
							pendingShow=true;
						}
					} else {
						// The window is reshown at the saved spot, which defaults to (0, 200),
						// before the pending news check is restarted.
						if (floatWindow != null && !floatWindow.isShowing()) {
							updatePosition(getSavedCoordinate("float_point_x"),
									getSavedCoordinate("float_point_y"));
							restorePendingShow();
						}
					}
					// The chain ends on the first message handled after destroy() or
					// dismissFloat() has set floatWindow to null.
					if (floatWindow != null) {
						pollingStarted = true;
						sendEmptyMessageDelayed(1, 2000L);
					}
					break;
				// 102 means a positive news check. 101 (negative reply) and 103 (request or parse
				// failure) both clear the badge.
				case 102:
					setNewsVisible(true);
					break;
				case 103:
				case 101:
					setNewsVisible(false);
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The flag is cleared before the thread starts, so one return to the foreground gives one news
	 * check.
	 */
	private void restorePendingShow() {
		if(pendingShow){
			pendingShow=false;
			startCheckThread();
		}
	}

	/**
	 * 新闻福利是否存在标志
	 */
	public static void setNewsVisible(boolean ifNewsExists) {
		if (floatWindow != null) {
			floatWindow.setNewsVisible(ifNewsExists);
		}
	}

	private static boolean pendingShow=false;
	private static FloatButtonView floatWindow;
	/**
	 * setAppContext has to run before the view is built, because the view reads that static
	 * context to inflate its layout and create its window.
	 */
	private FloatButtonManager(Context context, boolean leftFixed, FloatButtonListener listener) {
		FloatButtonView.setAppContext(context);
		floatWindow = new FloatButtonView(leftFixed, listener);
		appContext = new WeakReference<Context>(context.getApplicationContext());

		startCheckThread();
	}

	public static FloatButtonManager getInstance() {
		if ( instance!=null ) {
			return instance;
		}

		throw new IllegalArgumentException("FloatBtnManager not init");
	}

	public static FloatButtonManager getOrCreate(Context context, boolean leftFixed) {
		return getOrCreateWithListener(context, leftFixed, listener);
	}

	/**
	 * Double-checked locking. Only the first call's context, side and listener are used; later
	 * calls return the existing instance and ignore their arguments.
	 */
	public static FloatButtonManager getOrCreateWithListener(Context context, boolean leftFixed, FloatButtonListener listener) {
		if (instance == null) {
			synchronized (FloatButtonManager.class) {
				if (instance == null) {
					instance = new FloatButtonManager(context, leftFixed, listener);
				}
			}
		}
		return instance;
	}

	/**
	 * Does nothing until setCallback has supplied a LogoutCallback. The window is moved only while
	 * it is not showing.
	 */
	public void updatePosition(int x, int y) {
		if (logoutCallback == null) {
			return;
		}
		if (floatWindow != null && !floatWindow.isShowing()) {
			floatWindow.updatePosition(x,y);
		}
		if (!pollingStarted) {
			handler.sendEmptyMessage(1);
		}
	}

	public static void destroy() {
		// A window hidden while the app is in the background is torn down too, so polling stops
		// and it does not come back.
		if (floatWindow != null) {
			floatWindow.dismiss();
			floatWindow = null;
			instance = null;
			logoutCallback = null;
			appContext = null;
		}
	}

	public static void dismissFloat() {
		// Unlike destroy(), this keeps logoutCallback and appContext. A hidden window goes too.
		if (null != floatWindow) {
			floatWindow.dismiss();
			floatWindow = null;
			instance = null;
		}
	}

	public static void collapseFloat() {
		if (floatWindow != null && floatWindow.isShowing()) {
			floatWindow.collapsePanel();
		}
	}

	public static void expandFloat() {
		if (floatWindow != null && floatWindow.isShowing()) {
			floatWindow.expandPanel();
		}
	}

	public static void setCallback(LogoutCallback logoutCallback, boolean showLogoutToast) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("FloatBtnManager", "FloatBtnManager init begin: setCallback");
		}
		FloatButtonManager.logoutCallback = logoutCallback;
		FloatButtonManager.showLogoutToast = showLogoutToast;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void savePosition(int x, int y) {
		// prefs is loaded lazily from appContext and shared with getSavedCoordinate.
		if (prefs == null) {
			prefs = appContext.get().getSharedPreferences("float_point", 0);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("float_point_x", x);
		editor.putInt("float_point_y", y);
		// apply() writes asynchronously; it exists from API 9 on, hence the target annotation.
		editor.apply();
	}

	public int getSavedCoordinate(String key) {
		if (prefs == null) {
			prefs = appContext.get().getSharedPreferences("float_point", 0);
		}

		// -1 counts as missing, so a stored -1 also becomes 0 for x and 200 for y. Any other key
		// with no value returns -1.
		int value = prefs.getInt(key, -1);
		if (value == -1) {
			if (key.equals("float_point_x")) {
				value = 0;
			} else if (key.equals("float_point_y")) {
				value = 200;
			}
		}
		return value;
	}

	/**
	 * Default listener used by getOrCreate. Hide tears everything down through destroy(). The tab
	 * button finishes the game browser before logging out with the stored callback and toast flag.
	 */
	private static FloatButtonListener listener = new FloatButtonListener() {
		@Override
		public void onHomeClick() {
			collapseFloat();
		}

		@Override
		public void onGiftClick() {
			if (appContext != null) {
				collapseFloat();
				setNewsVisible(false);
				GameSdkManager.getInstance4().openBrowser(appContext.get(), "http://portal.example/game/game_welfare/");
			}
		}

		@Override
		public void onTabClick() {
			GameBrowserActivity.finishSelf();
			if(logoutCallback != null) {
				SsGameApi.tryLogout(logoutCallback, showLogoutToast);
			} else {
				SsGameApi.tryLogout(null, showLogoutToast);
			}
		}

		@Override
		public void onHideClick() {
			destroy();
		}

		@Override
		public void onClosedClick() {
			expandFloat();
		}
	};


	/**
	 * 启动检查的线程
	 */
	private void startCheckThread() {
		// Starts a new thread on each call: once from the constructor and again on each return
		// from the background after a hide.
		new Thread(){
			public void run() {
				checkNewsWelfare();
			};
		}.start();
	}

	/**
	 * 检查是否有新闻，是否显示新闻icon
	 */
	private void checkNewsWelfare() {
		// The package parameter is skipped if its lookup throws. An empty response returns without
		// posting and leaves the badge as it was. Status "success" with can_update "1" posts 102,
		// and any other parsed reply posts 101. Any throwable, including a missing JSON key from
		// getString, posts 103.
		try {

			String urlStr = "http://portal.example/game/check_game_new_welfare/";

			UrlBuilder urlBuilder = new UrlBuilder(urlStr);
			try {
				urlBuilder.addParam("package", GameSdkManager.getInstance4().getContext().getPackageName());
			} catch (Throwable e) {
			}
			urlBuilder.addParam("version", GameSdkManager.getInstance4().getVersionName());
			String urlResult = NetworkUtils.httpGet(1024, urlBuilder.toString());
			if(StringUtils.isEmpty(urlResult)) {
				return ;
			} else {
				JSONObject jsonObject = new JSONObject(urlResult);
				if ("success".equals(jsonObject.getString("status")) && "1".equals(jsonObject.getString("can_update"))) {
					handler.sendEmptyMessage(102);
					return ;
				}
			}

			handler.sendEmptyMessage(101);
		} catch (Throwable e) {
			handler.sendEmptyMessage(103);
			Logger.debug("FloatBtnManager", "doCheckNews error:" + e.toString());
		}
	}

}
