package com.ss.android.game.sdk.ssview;

/**
 * Clicks on the float button's items, dispatched by FloatButtonView by the id of the touched view.
 */
public interface FloatButtonListener {

    /**
     * The view calls exactly one of these per click, chosen by the id of the touched item.
     */
    void onHomeClick();

    void onGiftClick();

    void onTabClick();

    void onHideClick();

    void onClosedClick();
}
