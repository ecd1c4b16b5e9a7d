/*
 * Callbacks that BaseFragment relays from its own lifecycle methods.
 */
package com.ss.android.task.lifecycle;

public interface FragmentLifecycleListener {
    void onDestroy();

    void onPause();

    void onResume();

    void onStop();
}
