/*
 * Saves SharedPreferences edits with apply() on API 9 and later and with commit() below that. The
 * strategy is chosen once in the static initializer, so each call only delegates. apply writes to
 * disk asynchronously while commit blocks, and neither result is reported back to callers.
 */
package com.ss.android.download.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences.Editor;
import android.os.Build;

/**
 * 由于旧版本上没有SharedPreferences的apply的API，此类解决的是兼容性问题
 */
public class EditorCompat {

    interface EditorStrategy {
        void apply(Editor editor);
    }

    static class CommitStrategy implements EditorStrategy {

        @Override
        public void apply(Editor editor) {
            editor.commit();
        }

    }

    static class ApplyStrategy implements EditorStrategy {

        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void apply(Editor editor) {
            editor.apply();
        }

    }

    static EditorStrategy strategy;

    /**
     * A null editor is ignored.
     */
    public static void apply(final Editor editor) {
        if (editor == null) {
            return;
        }
        strategy.apply(editor);
    }

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            strategy = new ApplyStrategy();
        } else {
            strategy = new CommitStrategy();
        }
    }

}
