/*
 * Shows the floating button as a layout that switches between a closed ball and an opened panel,
 * placed in its own overlay window through FloatWindow. Touches on every panel and on the root
 * arrive in onTouch. A press that moves after 500 ms drags the window, clamped to the screen. On
 * release, snapToEdge pins the window to the left or right edge and saves the spot through
 * FloatButtonManager. Any other release is a click, routed by view id to the FloatButtonListener.
 * expandPanel and collapsePanel run slide animations for the current side, and onAnimationEnd
 * swaps panel visibility when an outgoing slide finishes.
 */
package com.ss.android.game.sdk.ssview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ss.android.download.util.ResourceFinder;

public class FloatButtonView extends FloatViewBase implements Animation.AnimationListener {

    private static Context appContext;
    /**
     * Static, so the last constructed view sets it for all. When true, snapToEdge always picks the
     * left edge and no right-side animations are built.
     */
    private static boolean fixedSide;
    private LinearLayout openedPanel;
    private RelativeLayout closedPanel;
    private RelativeLayout homeLeftPanel;
    private RelativeLayout homeRightPanel;
    private RelativeLayout giftPanel;
    private RelativeLayout tabPanel;
    private RelativeLayout hidePanel;
    private ImageView closedImage;
    private ImageView giftNewsBadge;
    private ImageView closedNewsLeft;
    private ImageView closedNewsRight;
    private FrameLayout closedNewsFrameLeft;
    private FrameLayout closedNewsFrameRight;
    private RelativeLayout rootLayout;
    private int screenWidth;
    private int screenHeight;
    /**
     * Largest top-left position that keeps the whole root on screen. Recomputed by measureScreen
     * on each ACTION_DOWN.
     */
    private int maxX;
    private int maxY;
    private int lastRawX;
    private int lastRawY;
    private int pressStartTime = 0;
    private boolean dragging = false;
    private FloatButtonListener listener;
    private TranslateAnimation slideClosedOutLeft;
    private TranslateAnimation slideOpenedInLeft;
    private TranslateAnimation slideClosedInLeftHide;
    private TranslateAnimation slideOpenedOutLeft;
    private TranslateAnimation slideClosedOutRight;
    private TranslateAnimation slideOpenedInRight;
    private TranslateAnimation slideClosedInRight;
    private TranslateAnimation slideOpenedOutRight;
    /**
     * A press must last longer than this before moves drag the window.
     */
    private int longPressMillis = 500;
    /**
     * Offset applied once when a drag begins: 30 pixels right and 30 up.
     */
    private int dragSlop = 30;
    // 动画的时间
    private final int shortDuration = 200;
    private final int longDuration = 600;
    /**
     * Set only by snapToEdge, and set true only when fixedSide is false, so fixed mode never asks
     * for the right-side animations it skips building.
     */
    private boolean onRightSide;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public FloatButtonView(boolean fixedSide, FloatButtonListener listener) {
        this.fixedSide = fixedSide;
        this.listener = listener;
        bindViews();
    }

    @Override
    public ViewGroup createRootView() {
        rootLayout = (RelativeLayout) View.inflate(this.appContext.getApplicationContext(), ResourceFinder.getInstance().getIdentifier("layout", "game_relative_layout"), null);
        return rootLayout;
    }

    @Override
    public FloatWindow createFloatWindow() {
        return new FloatWindow(appContext.getApplicationContext()) {
            @Override
            public WindowManager.LayoutParams initLayoutParams() {
                // LEFT|TOP gravity makes x and y plain offsets from the screen's top-left corner,
                // which clamp and snapToEdge assume. NOT_FOCUSABLE together with NOT_TOUCH_MODAL
                // lets keys and touches outside the button reach the app beneath.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.format = PixelFormat.RGBA_8888;
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                params.packageName = this.context.getApplicationContext().getPackageName();
                return params;
            }
        };
    }

    // events -3 and -2 are not passed on to the base class
    @Override
    public void handleEvent(int event) {
        if (event == -3 || event == -2) {
            return;
        }
        super.handleEvent(event);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event so this view gets the whole gesture; taps are recognised
        // here rather than through click listeners.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the press time and screen position, and refreshes the bounds used for
                // clamping.
                pressStartTime = (int) System.currentTimeMillis();
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                measureScreen();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentTime = (int) System.currentTimeMillis();
                // Example: with the press at 0 ms, a move at 300 ms is ignored and a move at 600
                // ms starts the drag. A release with no such move is a click, however long the
                // hold.
                if (currentTime - pressStartTime > longPressMillis) {
                    if (!dragging) {
                        // 首次拖动，偏移悬浮球位置
                        dragging = true;
                        // lastRawX and lastRawY keep their ACTION_DOWN values here, so the next
                        // move's delta covers all finger travel since the press.
                        moveTo(floatWindow.getLayoutParams().x + dragSlop, floatWindow.getLayoutParams().y - dragSlop);
                    } else {
                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();
                        // The delta is taken from the previous move. Example: window x 100 and
                        // finger moving from 540 to 560 give x 120, which is then clamped to [0,
                        // maxX].
                        int movementX = rawX - lastRawX;
                        int movementY = rawY - lastRawY;

                        lastRawX = rawX;
                        lastRawY = rawY;
                        int x = clamp(floatWindow.getLayoutParams().x + movementX, 0, maxX);
                        int y = clamp(floatWindow.getLayoutParams().y + movementY, 0, maxY);

                        moveTo(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // 松手后，根据当前的情况把悬浮球推到相应边缘
                    dragging = false;
                    // Snapping comes first so the saved coordinates are the edge position the
                    // manager restores later.
                    snapToEdge();
                    savePosition(floatWindow.getLayoutParams().x, floatWindow.getLayoutParams().y);
                } else {
                    // 没有拖动过，执行点击响应的逻辑
                    if (listener != null) {
                        handleClick(v);
                    }
                }
                break;
        }
        return true;
    }

    private void savePosition(int x, int y) {
        FloatButtonManager.getInstance().savePosition(x, y);
    }

    //获取当前屏幕的参数，计算落点用
    private void measureScreen() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        maxX = screenWidth - rootLayout.getWidth();
        maxY = screenHeight - rootLayout.getHeight();
    }

    /**
     * maxX or maxY drops below 0 when the root is wider or taller than the screen.
     */
    private int clamp(int v, int min, int max) {
        // max can be smaller than min; the value is returned unchanged then
        if (min > max) {
            return v;
        }
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Each resource id is looked up by name on every call. A view whose id matches none of these
     * does nothing.
     */
    private void handleClick(View v) {
        if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "game_home_rl") || v.getId() == ResourceFinder.getInstance().getIdentifier("id", "game_home_rl_right")) {
            listener.onHomeClick();
        } else if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "gift_home_rl")) {
            listener.onGiftClick();
        } else if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "tab_home_rl")) {
            listener.onTabClick();
        } else if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "hide_home_rl")) {
            listener.onHideClick();
        } else if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "float_closed")) {
            listener.onClosedClick();
        }
    }

    /**
     * Left edge when fixedSide is set or x is left of half the travel range; right edge otherwise.
     * Example with screenWidth 1080 and maxX 920: x 400 (< 460) goes to 0. x 500 goes to 1080
     * minus the visible panel's width, for instance 960 for a 120-wide closed ball. The right edge
     * uses the panel's width, not the root's, so the visible panel ends flush with the screen
     * edge.
     */
    private void snapToEdge() {
        int currentX = floatWindow.getLayoutParams().x;
        int currentY = floatWindow.getLayoutParams().y;

        int rightX;
        if (openedPanel.getVisibility() == View.VISIBLE) {
            rightX = screenWidth - openedPanel.getWidth();
        } else {
            rightX = screenWidth - closedPanel.getWidth();
        }

        int x;
        int y;

        if (fixedSide || currentX < maxX / 2) {
            x = 0;
            y = currentY;
            // The home buttons and news frames are swapped only when the side actually changes.
            if(homeLeftPanel.getVisibility()==View.GONE){
                homeLeftPanel.setVisibility(View.VISIBLE);
                homeRightPanel.setVisibility(View.GONE);
                closedNewsFrameLeft.setVisibility(View.VISIBLE);
                closedNewsFrameRight.setVisibility(View.GONE);
            }
            onRightSide = false;
            closedImage.setImageResource(ResourceFinder.getInstance().getIdentifier("drawable","game_home_right"));
        } else {
            x = rightX;
            y = currentY;
            if(homeLeftPanel.getVisibility() == View.VISIBLE){
                homeLeftPanel.setVisibility(View.GONE);
                homeRightPanel.setVisibility(View.VISIBLE);
                closedNewsFrameLeft.setVisibility(View.GONE);
                closedNewsFrameRight.setVisibility(View.VISIBLE);
            }
            onRightSide = true;
            closedImage.setImageResource(ResourceFinder.getInstance().getIdentifier("drawable","game_home_left"));
        }

        // Clamped again with maxY from the last press, because the snap may run after an animation
        // rather than a drag.
        if (y < 0) {
            y = 0;
        } else if (y > maxY) {
            y = maxY;
        }
        moveTo(x, y);
    }

    /**
     * The closed ball slides out over 200 ms. The opened panel's 600 ms slide-in has a 200 ms
     * start offset so it follows the slide-out. Visibility is swapped in onAnimationEnd.
     */
    public void expandPanel() {
        prepareExpandAnimations();

        if (onRightSide) {
            closedPanel.startAnimation(slideClosedOutRight);
            openedPanel.startAnimation(slideOpenedInRight);
        } else {
            closedPanel.startAnimation(slideClosedOutLeft);
            openedPanel.startAnimation(slideOpenedInLeft);
        }

    }

    /**
     * On the left, the opened panel slides out over 600 ms and the ball slides back in after a 600
     * ms offset. On the right, only the slide-out starts here; onAnimationEnd starts the ball's
     * slide-in after re-snapping the window.
     */
    public void collapsePanel() {
        prepareCollapseAnimations();

        if (onRightSide) {
            openedPanel.startAnimation(slideOpenedOutRight);
        } else {
            openedPanel.startAnimation(slideOpenedOutLeft);
            closedPanel.startAnimation(slideClosedInLeftHide);
        }

    }

    /**
     * Built on first use from the panel widths at that moment, then reused, so later size changes
     * are not reflected. The cache test checks only the left pair. Only the slide-outs get this
     * view as listener, because their end is what triggers the visibility swap.
     */
    private void prepareExpandAnimations() {
        if (slideClosedOutLeft != null && slideOpenedInLeft != null) {
            return;
        }

        float fromX = 0.0f;
        float fromY = 0.0f;
        // Pixel deltas from the view's own position: moving by minus its width slides the panel
        // fully off to its left.
        float toXDelta = -closedPanel.getWidth();

        slideClosedOutLeft = new TranslateAnimation(fromX, toXDelta, fromY, fromY);
        slideClosedOutLeft.setDuration(shortDuration);
        slideClosedOutLeft.setRepeatCount(0);
        slideClosedOutLeft.setAnimationListener(this);

        float fromXDelta = -openedPanel.getWidth();
        toXDelta = 0.0f;
        slideOpenedInLeft = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideOpenedInLeft.setDuration(longDuration);
        slideOpenedInLeft.setRepeatCount(0);
        slideOpenedInLeft.setStartOffset(shortDuration);

        //如果是固定靠左，就不需要右边的动画
        if (fixedSide) {
            return;
        }

        toXDelta = closedPanel.getWidth();
        slideClosedOutRight = new TranslateAnimation(fromX, toXDelta, fromY, fromY);
        slideClosedOutRight.setDuration(shortDuration);
        slideClosedOutRight.setRepeatCount(0);
        slideClosedOutRight.setAnimationListener(this);

        fromXDelta = openedPanel.getWidth();
        toXDelta = 0.0f;
        slideOpenedInRight = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideOpenedInRight.setDuration(longDuration);
        slideOpenedInRight.setRepeatCount(0);
        slideOpenedInRight.setStartOffset(shortDuration);
    }

    private void prepareCollapseAnimations() {
        if (slideOpenedOutLeft != null && slideClosedInLeftHide != null) {
            return;
        }

        float fromXDelta = 0.0f;
        float fromY = 0.0f;
        float toXDelta = -openedPanel.getWidth();

        slideOpenedOutLeft = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideOpenedOutLeft.setDuration(longDuration);
        slideOpenedOutLeft.setRepeatCount(0);
        slideOpenedOutLeft.setAnimationListener(this);

        fromXDelta = -closedPanel.getWidth();
        toXDelta = 0.0f;
        slideClosedInLeftHide = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideClosedInLeftHide.setDuration(shortDuration);
        slideClosedInLeftHide.setRepeatCount(0);
        slideClosedInLeftHide.setStartOffset(longDuration);

        //如果是固定靠左，就不需要右边的动画
        if (fixedSide) {
            return;
        }

        fromXDelta = 0.0f;
        toXDelta = openedPanel.getWidth();
        slideOpenedOutRight = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideOpenedOutRight.setDuration(longDuration);
        slideOpenedOutRight.setRepeatCount(0);
        slideOpenedOutRight.setAnimationListener(this);

        fromXDelta = closedPanel.getWidth();
        toXDelta = 0.0f;
        slideClosedInRight = new TranslateAnimation(fromXDelta, toXDelta, fromY, fromY);
        slideClosedInRight.setDuration(shortDuration);
        slideClosedInRight.setRepeatCount(0);
        // 150 ms (600 / 4). This slide starts only after the slide-out has ended, so it does not
        // need the full 600 ms offset the left side uses.
        slideClosedInRight.setStartOffset(longDuration / 4);
    }

    /**
     * Called from the constructor and relies on rootView and rootLayout already being set. All
     * interactive panels and the root share this view as touch listener, so dragging works
     * wherever the press lands.
     */
    private void bindViews() {
        openedPanel = (LinearLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_opened"));

        closedPanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed"));
        closedImage = (ImageView) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed_image"));

        homeLeftPanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "game_home_rl"));
        homeRightPanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "game_home_rl_right"));

        giftPanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "gift_home_rl"));
        tabPanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "tab_home_rl"));
        hidePanel = (RelativeLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "hide_home_rl"));

        giftNewsBadge = (ImageView) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "gift_home_news"));

        closedNewsFrameLeft = (FrameLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed_news_fl_left"));
        closedNewsFrameRight = (FrameLayout) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed_news_fl_right"));
        closedNewsLeft = (ImageView) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed_news_left"));
        closedNewsRight = (ImageView) rootView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "float_closed_news_right"));

        homeLeftPanel.setOnTouchListener(this);
        homeRightPanel.setOnTouchListener(this);

        giftPanel.setOnTouchListener(this);
        tabPanel.setOnTouchListener(this);
        hidePanel.setOnTouchListener(this);

        closedPanel.setOnTouchListener(this);
        rootLayout.setOnTouchListener(this);

    }

    @Override
    public void dismiss() {
        // The listener is cleared first, so touches during teardown are not turned into clicks;
        // onTouch checks it before handleClick.
        listener = null;
        super.dismiss();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * The finished slide is identified by reference among the four slide-out animations.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == slideOpenedOutLeft) {
            // open -> close left
            closedPanel.setVisibility(View.VISIBLE);
            openedPanel.setVisibility(View.GONE);
        } else if (animation == slideClosedOutLeft) {
            // close -> open left
            closedPanel.setVisibility(View.GONE);
            openedPanel.setVisibility(View.VISIBLE);
        } else if (animation==slideOpenedOutRight){
            // Visibility switches before snapToEdge, so rightX is computed from the narrower
            // closed panel and the ball lands on the right edge. The new spot is then saved and
            // the ball slides in.
            openedPanel.setVisibility(View.GONE);
            closedPanel.setVisibility(View.VISIBLE);
            snapToEdge();
            savePosition(floatWindow.getLayoutParams().x, floatWindow.getLayoutParams().y);
            closedPanel.startAnimation(slideClosedInRight);
        } else if (animation==slideClosedOutRight){
            closedPanel.setVisibility(View.GONE);
            openedPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    /**
     * 显示或隐藏新闻提示
     */

    public void setNewsVisible(boolean newsVisible) {
        // The gift badge and both closed badges change together; which closed badge can be seen
        // depends on the side frames chosen in snapToEdge.
        Log.d("SSD", "update news :" + newsVisible);
        if (newsVisible) {
            giftNewsBadge.setVisibility(View.VISIBLE);
            closedNewsRight.setVisibility(View.VISIBLE);
            closedNewsLeft.setVisibility(View.VISIBLE);
        } else {
            giftNewsBadge.setVisibility(View.GONE);
            closedNewsRight.setVisibility(View.GONE);
            closedNewsLeft.setVisibility(View.GONE);
        }
    }


}
