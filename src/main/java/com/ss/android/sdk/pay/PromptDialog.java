/*
 * Shows a message with a single confirm button that closes the dialog; the message is fixed at
 * construction and placed into the view in onCreate.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.UIUtils;

import java.lang.ref.WeakReference;

public class PromptDialog extends Dialog implements View.OnClickListener {

    private WeakReference<Activity> activityRef;
    private TextView messageView;
    private TextView confirmButton;
    private View dividerView;
    private String message;

    public PromptDialog(Activity act, String message) {
        super(act, ResourceFinder.getInstance().getIdentifier("style", "pay_dlg"));
        activityRef = new WeakReference<>(act);
        this.message = message;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to run before the findViewById calls below, which would find nothing
        // without a content view.
        setContentView(ResourceFinder.getInstance().getIdentifier("layout", "pay_prompt_dialog_layout"));
        messageView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "content"));

        confirmButton = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "confirm"));
        dividerView = findViewById(ResourceFinder.getInstance().getIdentifier("id", "divider"));
        dividerView.setVisibility(View.GONE);

        // The cast needs the confirm view's parent in the layout to be a LinearLayout; the button
        // is then resized to 140 by 38 dp, converted to pixels for this context.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
        lp.height = (int) UIUtils.dip2Px(getContext(), 38.0F);
        lp.width = (int) UIUtils.dip2Px(getContext(), 140.0F);
        confirmButton.setLayoutParams(lp);

        messageView.setText(message);
        confirmButton.setOnClickListener(this);
        // This setText overload takes a string resource id, resolved by name through
        // ResourceFinder like the layout and view ids.
        confirmButton.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_prompt_confirm"));
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is given this listener, so any click that arrives here closes
        // the dialog.
        dismiss();
    }
}
