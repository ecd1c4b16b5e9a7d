package com.ss.android.login.sdk.session;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds the next login screen with its arguments. With nothing put, the fragment gets no
 * arguments at all, so the screens that prefill the last mobile still do.
 */
public class RouteBuilder {
    private final Class<? extends Fragment> fragmentClass;
    private Bundle args;

    private RouteBuilder(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static RouteBuilder of(Class<? extends Fragment> fragmentClass) {
        return new RouteBuilder(fragmentClass);
    }

    private Bundle args() {
        // Made on the first put only, so build can tell whether anything was put.
        if (args == null) {
            args = new Bundle();
        }
        return args;
    }

    public RouteBuilder put(String key, String value) {
        args().putString(key, value);
        return this;
    }

    public RouteBuilder put(String key, int value) {
        args().putInt(key, value);
        return this;
    }

    public Fragment build() {
        try {
            // Needs an accessible no-arg constructor; otherwise the reflection error is rethrown
            // unchecked.
            Fragment fragment = fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
