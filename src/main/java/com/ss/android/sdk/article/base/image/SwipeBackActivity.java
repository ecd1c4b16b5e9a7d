/*
 * Contract with a single method, disableSwipeBack, which callers invoke on an implementing
 * activity.
 */
package com.ss.android.sdk.article.base.image;

public interface SwipeBackActivity {

    void disableSwipeBack();
}
