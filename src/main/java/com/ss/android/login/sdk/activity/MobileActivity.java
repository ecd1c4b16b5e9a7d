package com.ss.android.login.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import com.ss.android.sdk.common.activity.BaseActivity;
import android.support.v4.app.FragmentManager;

/**
 * Hosts the login screens of LoginFormHelper. Each starter opens it for a result with the first
 * screen to show; the screens set the result themselves and move on through switchFragment.
 */
public class MobileActivity extends BaseActivity {

    /**
     * What one flow (login, register, reset) has entered so far. countdownSeconds stays below 0
     * until a code has been sent, so a prefilled mobile still gets its code.
     */
    public static class FlowStep {
        public String mobile;
        public String pendingMobile;
        public int countdownSeconds = -1;
        public long sentTime;
        public boolean returning;
    }

    public FlowStep loginStep = new FlowStep();
    public FlowStep registerStep = new FlowStep();
    public FlowStep resetStep = new FlowStep();

    /**
     * requestCode comes back to the starter's onActivityResult together with the result the
     * screens set.
     */
    public static void startLogin(Activity activity, int requestCode) {
        start(activity, requestCode, LoginFormHelper.MobileLoginFragment.class);
    }

    public static void startSimLogin(Activity activity, int requestCode) {
        start(activity, requestCode, LoginFormHelper.OneKeyLoginFragment.class);
    }

    public static void startCardIdVerify(Activity activity, int requestCode) {
        start(activity, requestCode, LoginFormHelper.CardIdVerifyFragment.class);
    }

    public static void startSetPassword(Activity activity, int requestCode) {
        start(activity, requestCode, LoginFormHelper.SetPasswordFragment.class);
    }

    /**
     * The fragment class travels by name in the Intent, so onCreate can instantiate it.
     */
    private static void start(Activity activity, int requestCode, Class<? extends Fragment> first) {
        Intent intent = new Intent(activity, MobileActivity.class);
        intent.putExtra("fragment", first.getName());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the screens itself; adding the first screen
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            // No arguments: the first screen prefills the last login mobile itself.
            Fragment first = Fragment.instantiate(this, getIntent().getStringExtra("fragment"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commit();
        }
    }

    /**
     * A step forward: Back returns to the screen before.
     */
    public void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * A move between entry screens (login, one-key, register): with toEntry the steps behind are
     * dropped, so Back leaves the activity.
     */
    public void switchFragment(Fragment fragment, boolean toEntry) {
        if (toEntry) {
            // Pops every entry, the first included, so after the replace below the entry screen
            // has nothing behind it.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Starts the flows afresh and drops the steps behind, so Back can't return to a finished screen.
     */
    public void resetFlow() {
        // Fresh FlowStep objects put countdownSeconds back to -1 in all three flows.
        loginStep = new FlowStep();
        registerStep = new FlowStep();
        resetStep = new FlowStep();
        // Pops every back-stack entry, so the screen shown is the one from before the first
        // forward step.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
