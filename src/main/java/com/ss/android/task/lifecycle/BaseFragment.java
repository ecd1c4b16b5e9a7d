/*
 * Support-library Fragment base that tracks resumed, view-ready and destroyed flags for
 * subclasses. It forwards onResume, onPause, onStop and onDestroy to registered
 * FragmentLifecycleListeners held in a WeakSet. It also emulates onViewStateRestored:
 * onActivityCreated saves the state bundle, and the next onStart delivers it once before the
 * superclass start runs. On destroy, listeners are notified and then dropped.
 */
package com.ss.android.task.lifecycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ss.android.download.util.WeakSet;

import java.util.Iterator;

public abstract class BaseFragment extends Fragment {
    protected boolean destroyed;
    /**
     * Held weakly, so registration alone does not keep a listener alive. The loops below skip any
     * entry that comes back null.
     */
    private WeakSet<FragmentLifecycleListener> listeners = new WeakSet();
    /**
     * Becomes true in onResume and false only in onStop, so it stays true while the fragment is
     * merely paused.
     */
    protected boolean resumed;
    protected boolean viewReady;
    /**
     * Set in onActivityCreated and consumed by the next onStart, which pairs one state delivery
     * with each activity creation.
     */
    private boolean viewStatePending;
    private Bundle viewState;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resumed = false;
        this.viewReady = false;
        this.destroyed = false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewReady = true;
    }

    /**
     * support-v4 r7 has no onViewStateRestored: it is called from onStart, where the platform would
     * call it, once after onActivityCreated has run in full.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewStatePending = true;
        this.viewState = savedInstanceState;
    }

    public void onStart() {
        if (this.viewStatePending) {
            // Cleared before the callback so that later onStart calls, for example after a stop
            // and restart, do not restore the state again.
            this.viewStatePending = false;
            onViewStateRestored(this.viewState);
            // Drops the bundle reference once it has been delivered.
            this.viewState = null;
        }
        super.onStart();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Writes a marker boolean so the saved bundle holds at least one entry before the
            // superclass adds its own state.
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
        super.onSaveInstanceState(outState);
    }

    public void onResume() {
        super.onResume();
        this.resumed = true;
        // Listeners are told after the superclass has resumed and after resumed is set, so they
        // see the new state.
        if (!this.listeners.isEmpty()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                FragmentLifecycleListener listener = (FragmentLifecycleListener) it.next();
                if (listener != null) {
                    listener.onResume();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        if (!this.listeners.isEmpty()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                FragmentLifecycleListener listener = (FragmentLifecycleListener) it.next();
                if (listener != null) {
                    listener.onPause();
                }
            }
        }
    }

    public void onStop() {
        super.onStop();
        this.resumed = false;
        if (!this.listeners.isEmpty()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                FragmentLifecycleListener listener = (FragmentLifecycleListener) it.next();
                if (listener != null) {
                    listener.onStop();
                }
            }
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Only the view flag changes. The fragment itself and its listeners stay registered.
        this.viewReady = false;
    }

    public void onDestroy() {
        super.onDestroy();
        this.viewReady = false;
        this.destroyed = true;
        if (!this.listeners.isEmpty()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                FragmentLifecycleListener listener = (FragmentLifecycleListener) it.next();
                if (listener != null) {
                    listener.onDestroy();
                }
            }
            // After onDestroy has been delivered, the set is emptied so no listener receives
            // further events from this instance.
            this.listeners.clear();
        }
    }

    public boolean isResumedState() {
        return this.resumed;
    }

    public boolean isViewReady() {
        return this.viewReady;
    }
}
