/*
 * Handler that forwards each message to a listener it holds only weakly, so queued messages do not
 * keep the listener alive. Once the listener has been collected, messages are silently dropped.
 */
package com.ss.android.download.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    public interface MessageListener {
        void onMessage(Message msg);
    }

    WeakReference<MessageListener> listenerRef;

    /**
     * Binds to the calling thread's Looper, which must already exist, just as with Handler's
     * no-argument constructor.
     */
    public WeakHandler(MessageListener listener) {
        listenerRef = new WeakReference<MessageListener>(listener);
    }

    public WeakHandler(Looper looper, MessageListener listener) {
        super(looper);
        listenerRef = new WeakReference<MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if (listener != null && msg != null) {
            listener.onMessage(msg);
        }
    }

}
