/*
 * Wraps the platform android.widget.PopupMenu behind a factory. To use it, create one for an
 * anchor view, inflate a menu resource, set the click listener, then call show.
 */
package com.ss.android.sdk.common.ui.view.popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

/**
 * A menu that drops down from an anchor view (the platform PopupMenu).
 */
public class PopupMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu menu;

    /**
     * The constructor is private, so instances come only from create.
     */
    private PopupMenu(Context context, View anchor) {
        menu = new android.widget.PopupMenu(context, anchor);
    }

    public static PopupMenu create(Context context, View anchor) {
        return new PopupMenu(context, anchor);
    }

    public void inflate(int menuRes) {
        menu.inflate(menuRes);
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With a null listener, every click is reported as not handled.
                return listener != null && listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        menu.show();
    }
}
