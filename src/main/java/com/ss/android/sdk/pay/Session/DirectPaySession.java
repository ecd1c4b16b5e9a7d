/*
 * Runs one payment by handing a prepared order to a service exported by an allowed host app and
 * reporting its reply through the session callback. The constructor binds that service; launch()
 * either sends the request at once or sets pendingPay so onServiceConnected() sends it once the
 * binder arrives. The reply comes back on the WeakHandler through replyMessenger, goes to
 * handleResult(), is acknowledged with a message whose what is 2, and the service is then unbound.
 * Message what codes used: 0 for the request, 1 for the result, 2 for the acknowledgement.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.pay.SSPayCallback;
import com.ss.android.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectPaySession extends BasePaySession implements
		WeakHandler.MessageListener {

	/**
	 * Held weakly so a pending bind does not keep the Activity alive; every use must tolerate
	 * get() returning null.
	 */
	private WeakReference<Activity> activityRef;
	
	/**
	 * 支付服务的信使
	 */
	private Messenger serviceMessenger = null;
	
	/**
	 * 处理机
	 */
	private final Handler handler = new WeakHandler(this);
	
	/**
	 * 用于接收回调的信使
	 */
	private final Messenger replyMessenger = new Messenger(handler);
	
	/**
	 * 等待支付标志，在连接服务成功后开始支付
	 */
	private final AtomicBoolean pendingPay = new AtomicBoolean(false);

	/**
	 * Whether bindService succeeded; the binding lasts until unbound, also after a disconnect.
	 */
	private boolean bound = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Clearing the messenger makes a later launch() wait or fail instead of sending to a dead
		// binder.
		public void onServiceDisconnected(ComponentName name) {
			//连接断开
			serviceMessenger = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			//连接服务
			serviceMessenger = new Messenger(service);
			
			// launch() found no messenger earlier and set this flag, so the request goes out once
			// the binder exists, and only on the first connection. A failure ends the session
			// rather than throwing into the framework callback.
			if (pendingPay.compareAndSet(true, false)) {
				try {
					launch();
				} catch (PayException ex) {
					SSPayManager.getInstance().clearSession(DirectPaySession.this);
				}
			}
		}
	};
	
	/**
	 * Binds only when findServiceOwner reports an owner (first true); second is then taken as the
	 * package that hosts the service.
	 */
	public DirectPaySession(Activity activity, PayInfo payInfo,
			SSPayCallback callback) {
		super(payInfo, callback);
		activityRef = new WeakReference<Activity>(activity);
		Pair<Boolean,String> result = null;
		if ((result = AppUtils.findServiceOwner(activity, SSPayManager.ALLOWED_HOST_APPS,
				"com.ss.android.newmedia.pay.WXPayService")) != null && result.first) {
			bindWxService(result.second);
		}
	}
	
	
	/**
	 * Binds through the Activity with BIND_AUTO_CREATE, so the host service is started if needed;
	 * a missing Activity or empty package leaves bound false.
	 */
	private void bindWxService(String pkgName) {
		if (activityRef == null || activityRef.get() == null || TextUtils.isEmpty(pkgName)) {
			return;
		}
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(pkgName, "com.ss.android.newmedia.pay.WXPayService"));
		bound = activityRef.get().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindWxService()
	{
		// Unbinds once, whether or not the service is connected now.
		if (bound) {
			bound = false;
			// If the Activity is already gone the flag is still cleared, so no second unbind is
			// attempted later.
			if (activityRef.get() != null) {
				activityRef.get().unbindService(serviceConnection);
			}
		}
	}

	/**
	 * An empty code ends the session through clearSession without calling onResult.
	 * exterResultCode is true only for codes delivered by the service, so only those get the
	 * acknowledgement message.
	 */
	private void handleResult(String resultCode, boolean exterResultCode) {
		
		if (!TextUtils.isEmpty(resultCode))
		{
			onResult(resultCode);
		} 
		else
		{
			//默认处理机制
			SSPayManager.getInstance().clearSession(this);
		}
		
		if (exterResultCode)
		{
			sendResultReceived();
		}

		unbindWxService();		
	}
	
	@Override
	public void onMessage(Message msg) {
		try {
			switch (msg.what) {
			
			// A reply lacking a prepay id is ignored and the session stays open; the block then
			// falls through to the no-op default.
			case 1: {
				Bundle data = (Bundle)msg.obj;
				String prepayId = data.getString("prepayid");
				String result = data.getString("result");
				
				if (!TextUtils.isEmpty(prepayId)) {
					Logger.debug("WXPaySession", "prePayId = " + prepayId
							+ " notify result = " + result);
					
					handleResult(result, true);
					
				}
			}

			default:
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the request when connected; otherwise waits for the connection if a host app owns the
	 * service, or reports "-1" if none does.
	 */
	@Override
	protected void launch() throws PayException {
		if (null != serviceMessenger)
		{
			String requestString = null;
			try
			{
				// Both fields are needed for the request; missing either reports "-1" locally
				// without contacting the service.
				if (TextUtils.isEmpty(payInfo.prepayId) || TextUtils.isEmpty(payInfo.rawJson))
				{
					handleResult("-1", false);
					return;
				}
				
				Message msg = Message.obtain(null, 0);
				msg.replyTo = replyMessenger;
				Bundle data = new Bundle();
				data.putString("prepayid", payInfo.prepayId);
				requestString = payInfo.rawJson;
				data.putString("request", StringUtils.xorEncode(requestString)); 
				
				try
				{
					// Adds the base intent of the most recent task as an intent URI; this is
					// optional, so any failure here is swallowed and the request still goes out.
					ActivityManager activityManager = (ActivityManager)(activityRef.get().getSystemService(Context.ACTIVITY_SERVICE));
					List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
					ActivityManager.RecentTaskInfo recentTask = null;
					if (recentTasks != null && recentTasks.size() > 0)
					{
						recentTask = recentTasks.get(0);
					}
					if (recentTask != null && recentTask.baseIntent != null)
					{
						data.putString("taskintent", recentTask.baseIntent.toUri(Intent.URI_INTENT_SCHEME));
					}
				}
				catch (Exception ex)
				{
				
				}
				
				Logger.debug("WXPaySession", "prePayId = " + payInfo.prepayId
						+ " request = " + requestString);
		
				msg.obj = data;
				// Any failure building or sending drops the binding and messenger so a retry
				// starts fresh, then surfaces as PayException with the error_pay string resource
				// id.
				serviceMessenger.send(msg);
				
			}
			catch (Exception e)
			{
				if (null != serviceMessenger)
				{
					try
					{
						unbindWxService();
						serviceMessenger = null;
					} catch (Exception ex) {}
				}
				
				throw new PayException(
						ResourceFinder.getInstance().getIdentifier("string",
								"error_pay"));
			}
		}
		else
		{
			// Recheck is needed because the messenger may be null either before the first connect
			// or after a disconnect.
			Pair<Boolean,String> result = AppUtils.findServiceOwner(activityRef.get(),SSPayManager.ALLOWED_HOST_APPS,"com.ss.android.newmedia.pay.WXPayService");
			if (result != null && result.first)
			{
				// Only sets the flag from false, so repeated launch() calls while waiting queue a
				// single request.
				pendingPay.compareAndSet(false, true);
			}
			else
			{
				handleResult("-1", false);
			}
		}
	}

	@Override
	protected void notifyResult(String resultCode, SSPayCallback callback) {
		// "0" is success, "-2" is cancel; every other code, such as the locally used "-1", becomes
		// RESULT_ERR_COMMON.
		if ("0".equals(resultCode)) {
			callback.onPayResult(RESULT_SUCCESS, resultCode);
		} else if ("-2".equals(resultCode)) {
			callback.onPayResult(RESULT_CANCEL, resultCode);
		} else {
			callback.onPayResult(RESULT_ERR_COMMON, resultCode);
		}
	}

	/**
	 * Tells the service the result arrived for this prepay id; a send failure only drops the
	 * binding, since the result is already handled.
	 */
	private void sendResultReceived()
	{
		if (null != serviceMessenger)
		{
			try
			{
				Message msg = Message.obtain(null, 2);
				msg.replyTo = replyMessenger;
				Bundle data = new Bundle();
				data.putString("prepayid", payInfo.prepayId);
				Logger.debug("WXPaySession", "sendResultReceived prePayId = " + payInfo.prepayId);
				msg.obj = data;
				serviceMessenger.send(msg);
			}catch (Exception e) {
				if (null != serviceMessenger)
				{
					try
					{
						unbindWxService();
						serviceMessenger = null;
					} catch (Exception ex) {}
				}
			}
		}
		
	}


}
