/*
 * Callback the JS bridge uses to ask its host to show a list of images, starting at a given
 * position.
 */
package com.ss.android.sdk.article.base.image;

import com.ss.android.sdk.article.base.util.ImageItem;

import java.util.List;

public interface BridgeListener {

    public abstract void showImages(List<ImageItem> items, int position);

}
