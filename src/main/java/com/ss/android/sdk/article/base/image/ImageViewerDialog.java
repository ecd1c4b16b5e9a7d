/*
 * Full-screen dialog that pages through a list of images in a ViewPager, showing download
 * progress, a retry view on failure, a page counter and a button that saves the current image.
 * Callers give the items and start position with setItems and the loader with setImageLoader, and
 * the adapter is rebuilt from the items each time the dialog is shown. Each page's PageHolder sits
 * in its view's tag and is found by scanning the pager's children. Loaded bitmaps are matched by
 * image URL in onImageLoaded. Progress arrives through onProgress, is posted through a
 * WeakHandler, and is matched by the resolver's file name in handleProgress. The dialog implements
 * both the loader listener and the indexed callback, so it can be passed to ImageLoader in either
 * role.
 */
package com.ss.android.sdk.article.base.image;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.download.loader.MemoryCache;
import com.ss.android.download.util.HashUtils;
import com.ss.android.download.util.IndexedCallback;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.sdk.article.base.ImageResolver;
import com.ss.android.sdk.article.base.util.ImageItem;
import com.ss.android.sdk.common.imagezoom.ImageViewTouch;
import com.ss.android.sdk.common.ui.view.ImageViewTouchViewPager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageViewerDialog extends Dialog implements WeakHandler.MessageListener, IndexedCallback<String>, ImageLoader.ImageLoadListener {
    final Context context;
    final boolean fitToWidth;
    /**
     * Delivers posted messages back to onMessage on this dialog.
     */
    final WeakHandler handler = new WeakHandler(this);

    /**
     * Per-page state kept as the page view's tag. url holds the resolver file name used to match
     * progress, while item.imageUrl is used to match finished bitmaps.
     */
    class PageHolder {
        // state
        boolean loading = false;
        ImageItem item;
        String url;

        // view
        ImageViewTouch imageView;
        ProgressBar progressBar;
        TextView progressText;
        View retryView;

        /**
         * Looks up child views by resource name. Taps on the page or the image dismiss the dialog,
         * a double tap reports "zoom_in" to onAction, and retry rebinds the page, which starts the
         * load again.
         */
        public void bindViews(View parent, boolean fitToWidth) {
            parent.setOnClickListener(dismissClickListener);
            progressBar = (ProgressBar) parent.findViewById(ResourceFinder.getInstance().getIdentifier("id", "progress"));
            progressText = (TextView) parent.findViewById(ResourceFinder.getInstance().getIdentifier("id", "progress_text"));
            retryView = parent.findViewById(ResourceFinder.getInstance().getIdentifier("id", "retry"));
            imageView = (ImageViewTouch) parent.findViewById(ResourceFinder.getInstance().getIdentifier("id", "full_image"));
            if (fitToWidth) {
                imageView.setFitToWidth(true);
            }
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            progressBar.setVisibility(View.GONE);
            imageView.setMyOnClickListener(dismissClickListener);
            imageView.setDoubleTapListener(new ImageViewTouch.DoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    onAction("zoom_in");
                }
            });

            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPage(PageHolder.this);
                }
            });
        }
    }

    class PageAdapter extends PagerAdapter {
        /**
         * Views removed by destroyItem wait here and keep their PageHolder tag, so createPage only
         * inflates a layout when none is free.
         */
        final LinkedList<View> recycledViews = new LinkedList<View>();
        /**
         * The adapter's own snapshot of items; it changes only through setItems, separately from
         * the dialog's list.
         */
        final List<ImageItem> pageItems = new ArrayList<ImageItem>();
        LayoutInflater inflater;

        public PageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        void setItems(List<ImageItem> items) {
            pageItems.clear();
            if (items != null) {
                pageItems.addAll(items);
            }
        }

        public ImageItem getItem(int pos) {
            if (pos >= 0 && pos < pageItems.size()) {
                return pageItems.get(pos);
            }

            return null;
        }

        @Override
        public int getCount() {
            return pageItems.size();
        }

        /**
         * Returning POSITION_NONE while empty makes notifyDataSetChanged destroy every page;
         * otherwise the default keeps existing pages in place.
         */
        @Override
        public int getItemPosition(Object object) {
            if (pageItems.isEmpty()) {
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (recycledViews.size() > 0) {
                view = recycledViews.removeFirst();
            }
            view = createPage(position, view, container);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null) {
                return;
            }

            View view = (View) object;
            container.removeView(view);
            // addFirst paired with removeFirst means the most recently destroyed view is reused
            // first.
            recycledViews.addFirst(view);
            recyclePage(view);
        }

        View createPage(int position, View view, ViewGroup container) {
            PageHolder holder = null;
            if (view == null) {
                holder = new PageHolder();
                view = this.inflater.inflate(ResourceFinder.getInstance().getIdentifier("layout", "full_image_page"), container, false);
                holder.bindViews(view, fitToWidth);
                view.setTag(holder);
            } else {
                holder = (PageHolder) view.getTag();
            }

            // The page is bound to the adapter's snapshot, which the pager's count comes from.
            ImageItem item = pageItems.get(position);
            holder.loading = false;
            holder.item = item;
            holder.url = null;
            // A null key leaves url null, so no progress message can match this page.
            if (item.key != null) {
                holder.url = resolver.getFileName(item.key);
            }

            bindPage(holder);

            return view;
        }

        void recyclePage(View view) {
            if (view == null) {
                return;
            }

            PageHolder holder = null;
            Object tag = view.getTag();
            if (tag instanceof PageHolder) {
                holder = (PageHolder) tag;
            }
            if (holder == null) {
                return;
            }

            holder.item = null;
            holder.url = null;
            holder.imageView.clear();
        }

        /**
         * Resets the page to the loading state, then shows a cached bitmap at once, reports
         * failure when there is no loader (which shows retry only while the dialog is visible), or
         * queues a load. An item without imageUrl hides everything.
         */
        void bindPage(PageHolder holder) {
            holder.imageView.setVisibility(View.GONE);
            holder.retryView.setVisibility(View.GONE);
            if (holder.item == null || holder.item.imageUrl == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText("");

            Bitmap bitmap = null;
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(holder.item.imageUrl);
            }
            if (bitmap != null) {
                showBitmap(holder, bitmap);
            } else if (imageLoader == null) {
                onImageLoaded(holder.item.imageUrl, null);
            } else {
                imageLoader.loadImage(holder.item.imageUrl, holder.item.referer);
            }
        }

        void setPageBitmap(String url, Bitmap bitmap) {
            PageHolder holder = findHolder(url);
            if (holder == null) {
                return;
            }

            showBitmap(holder, bitmap);
        }

        /**
         * Only pages currently attached to the pager can match. The first child whose item has
         * this URL is returned, so another page with the same URL is not updated.
         */
        PageHolder findHolder(String url) {
            if (pager == null || StringUtils.isEmpty(url)) {
                return null;
            }

            final int count = pager.getChildCount();
            PageHolder holder = null;
            for (int i = 0; i < count; i++) {
                View view = pager.getChildAt(i);
                holder = null;
                Object tag = view.getTag();
                if (tag instanceof PageHolder) {
                    holder = (PageHolder) tag;
                }
                if (holder != null && holder.item != null &&
                        url.equals(holder.item.imageUrl)) {
                    return holder;
                }
            }

            return null;
        }

        /**
         * A null bitmap means the load failed and shows the retry view in place of the image.
         */
        void showBitmap(PageHolder holder, Bitmap bitmap) {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            if (bitmap == null) {
                holder.imageView.setVisibility(View.GONE);
                holder.retryView.setVisibility(View.VISIBLE);
            } else {
                holder.retryView.setVisibility(View.GONE);
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    ImageViewTouchViewPager pager;
    PageAdapter adapter;
    final List<ImageItem> items = new ArrayList<ImageItem>();
    MemoryCache<String, Bitmap> bitmapCache;
    final ImageResolver resolver;
    ImageLoader imageLoader;

    View downloadButton;
    TextView pageNumberView;
    /**
     * pendingPosition is the start page from setItems, applied by the next updateAdapter and then
     * reset to -1; currentPosition is the last selected page, -1 before any selection.
     */
    int pendingPosition = -1;
    int currentPosition = -1;
    private boolean pageNumberEnabled = true;

    public ImageViewerDialog(Context context, ImageResolver resolver, boolean fitToWidth) {
        super(context, android.R.style.Theme_NoTitleBar);
        this.context = context;
        this.resolver = resolver;
        this.fitToWidth = fitToWidth;

        bitmapCache = new MemoryCache<String, Bitmap>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceFinder.getInstance().getIdentifier("layout", "full_image_dlg"));
        setCancelable(true);

        this.downloadButton = findViewById(ResourceFinder.getInstance().getIdentifier("id", "download"));
        this.pageNumberView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "page_number"));
        this.pager = (ImageViewTouchViewPager) findViewById(ResourceFinder.getInstance().getIdentifier("id", "image_pager"));
        this.adapter = new PageAdapter(this.context);
        // The page listener is registered before the adapter is set.
        this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        this.pager.setAdapter(this.adapter);

        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadCurrent();

                onAction("download");
            }
        });

        // Rebuilding on show lets items given after onCreate, but before show, take effect.
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateAdapter();
            }
        });
    }

    public void setImageLoader(ImageLoader loader) {
        this.imageLoader = loader;
    }

    /**
     * Copies the list and records the start page; the pager is not updated until the dialog is
     * next shown.
     */
    public void setItems(List<ImageItem> items, int position) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.pendingPosition = position;
    }

    public void onPrepared() {
    }

    /**
     * Updates the counter and, when the previous position is still valid, finds the previous page
     * among the pager's children and zooms it back to scale 1.
     */
    void onPageChanged(int position) {
        ImageViewTouchViewPager vp = this.pager;
        if (vp == null) {
            return;
        }

        updatePageNumber(position);
        final int prev = currentPosition;
        currentPosition = position;
        // On the first selection prev is -1, so only the counter changes.
        if (prev < 0 || prev >= adapter.getCount()) {
            return;
        }

        ImageItem currentItem = adapter.getItem(prev);
        ImageItem nextItem = adapter.getItem(position);
        if (currentItem == null || nextItem == null) {
            return;
        }

        // reset zoom scale of previous item
        PageHolder currentHolder = null;
        PageHolder nextHolder = null;
        final int count = vp.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vp.getChildAt(i);
            Object tag = child.getTag();
            PageHolder holder = null;
            if (tag instanceof PageHolder) {
                holder = (PageHolder) tag;
            }
            if (holder == null) {
                continue;
            }

            // Items are matched by identity, as both come from the adapter's snapshot.
            if (holder.item == currentItem) {
                currentHolder = holder;
            }
            if (holder.item == nextItem) {
                nextHolder = holder;
            }
        }

        if (currentHolder == null) {
            return;
        }

        if (currentHolder.imageView.getDrawable() != null) {
            currentHolder.imageView.zoomTo(1, 300);
        }
    }

    /**
     * Refills the pager in two passes, jumps to the pending page without animation, updates the
     * counter, and shows the download button only when there are items. For example, 5 items with
     * pending 2 show page three as "3/5"; a pending 7 is ignored and the pager stays where it is.
     */
    void updateAdapter() {
        if (this.pager == null) {
            return;
        }

        // Emptying the adapter first makes the pager drop all existing pages (see getItemPosition).
        this.adapter.setItems(null);
        this.adapter.notifyDataSetChanged();
        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();

        final int count = this.adapter.getCount();
        if (this.pendingPosition >= 0 && this.pendingPosition < count) {
            this.pager.setCurrentItem(this.pendingPosition, false);
        }
        this.updatePageNumber(this.pager.getCurrentItem());

        this.pendingPosition = -1;
        if (count > 0) {
            this.downloadButton.setVisibility(View.VISIBLE);
        } else {
            this.downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the zero-based position into a one-based label; position 0 of 4 gives "1/4", and an
     * empty list or an out-of-range position gives "".
     */
    void updatePageNumber(int position) {
        if (this.adapter != null && this.pageNumberView != null && pageNumberEnabled) {
            final int count = this.adapter.getCount();
            String text = "";
            position++;
            if (position > 0 && position <= count && count > 0) {
                text = position + "/" + count;
            }
            this.pageNumberView.setText(text);
        }
    }

    void downloadCurrent() {
        if (this.pager == null) {
            return;
        }
        final int currentItem = this.pager.getCurrentItem();
        ImageItem item = adapter.getItem(currentItem);
        if (item == null) {
            return;
        }

        String imageUrl = item.imageUrl;
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }

        // The key is the MD5 of the URL, the same hashing that ImageLoader.loadImage uses.
        String imageKey = HashUtils.md5(imageUrl);
        this.resolver.download(this.context, imageKey, imageUrl);
    }

    final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Posts progress through the handler so the views change in onMessage rather than in the
     * caller; the message's what value is the one onMessage dispatches on.
     */
    @Override
    public void onProgress(int progress, String url) {
        Message message = handler.obtainMessage(0x0101);
        message.arg1 = progress;
        message.obj = url;
        handler.sendMessage(message);
    }

    /**
     * Empties both the dialog's and the adapter's items, so a later show has no pages unless
     * setItems is called again, and clears the images of the pages still attached.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.pager == null) {
            return;
        }
        this.items.clear();

        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();

        final int count = this.pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.pager.getChildAt(i);
            PageHolder holder = null;
            Object tag = view.getTag();
            if (tag instanceof PageHolder) {
                holder = (PageHolder) tag;
            }
            if (holder == null) {
                continue;
            }

            if (holder.item != null && holder.item.imageUrl != null) {
                holder.imageView.clear();
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 0x0101:
                handleProgress(message);
                break;
            default:
                break;
        }
    }

    void handleProgress(Message message) {
        if (this.pager == null || this.adapter == null) {
            return;
        }
        final int progress = message.arg1;
        String url = null;
        if (message.obj instanceof String) {
            url = (String) message.obj;
        }
        if (url == null) {
            return;
        }

        if (!this.isShowing()) {
            return;
        }

        // Clamps to 0..99, for example -5 becomes 0 and 120 becomes 99, so the text never reads
        // 100%.
        int prog = progress;
        if (prog < 0) {
            prog = 0;
        }
        if (prog >= 100) {
            prog = 99;
        }

        final int count = this.pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.pager.getChildAt(i);
            PageHolder holder = null;
            Object tag = view.getTag();
            if (tag instanceof PageHolder) {
                holder = (PageHolder) tag;
            }

            // The progress url is compared with holder.url, the resolver file name, not with
            // item.imageUrl.
            if (holder != null && url.equals(holder.url)) {
                holder.progressBar.setProgress(prog);
                holder.progressText.setText(prog + "%");
            }
        }
    }

    /**
     * Results that arrive while the dialog is hidden are dropped.
     */
    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        if (!this.isShowing()) {
            return;
        }
        if (this.adapter != null) {
            this.adapter.setPageBitmap(url, bitmap);
        }
    }

    /**
     * Empty hook called with "zoom_in" and "download"; a subclass can override it to react to
     * these actions.
     */
    public void onAction(String action) {
    }

    /**
     * Used by the retry view; rebinding resets the page and requests the image again.
     */
    void loadPage(PageHolder holder) {
        if (this.adapter != null) {
            this.adapter.bindPage(holder);
        }
    }
}
