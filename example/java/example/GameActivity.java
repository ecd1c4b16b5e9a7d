/*
 * A bare game screen for exercising the SDK: onCreate calls init before building its buttons, and
 * each button makes one SDK call on the instance sdk() returns. The SDK is also told of onResume,
 * onPause and every activity result, so screens it starts for a result, such as login, can report
 * back. One logoutCallback object is shared by the login call and the Log out button, so both
 * print logout outcomes the same way.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ss.android.game.sdk.GameSdkManager;
import com.ss.android.login.sdk.LogoutCallback;
import com.ss.android.login.sdk.StatusCallback;
import com.ss.android.sdk.pay.PayRequestData;
import com.ss.android.sdk.pay.SSPayCallback;

/**
 * A game's screen: it sets the SDK up in onCreate, forwards its lifecycle and results to it, and
 * has one button per SDK call; every callback prints its result.
 */
public class GameActivity extends Activity {

    /**
     * Kept in a field so login and logout pass the same instance.
     */
    private final LogoutCallback logoutCallback = new LogoutCallback() {
        @Override
        public void onSuccess(boolean success) {
            System.out.println("logout: " + (success ? "ok" : "failed"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any sdk() call, including the onResume that follows onCreate.
        GameSdkManager.init(getApplicationContext(), "example_client_id", "example_client_secret", "example_pay_key");
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Log in", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; the result comes back through onActivityResult below.
                sdk().login(GameActivity.this, 1, new StatusCallback() {
                    @Override
                    public void onSuccess(String token, long uid) {
                        System.out.println("login: ok, uid " + uid);
                    }

                    @Override
                    public void onException(Exception e) {
                        System.out.println("login: failed, " + e.getMessage());
                    }
                }, logoutCallback, true);
            }
        });
        addButton(buttons, "Pay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time in the order id gives each press a new id.
                PayRequestData order = new PayRequestData("order-" + System.currentTimeMillis(), "100 gems", 600);
                sdk().pay(GameActivity.this, order, new SSPayCallback() {
                    @Override
                    public void onPayResult(int code, String desc) {
                        System.out.println("pay: code " + code + ", " + desc);
                    }
                });
            }
        });
        addButton(buttons, "Float button", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk().showFloatView(GameActivity.this);
            }
        });
        addButton(buttons, "Browser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk().openBrowser(GameActivity.this, "http://portal.example/game/game_welfare/");
            }
        });
        addButton(buttons, "Log out", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdk().logout(logoutCallback, true);
            }
        });
        // Buttons appear in the order added, and this layout becomes the first child of
        // android.R.id.content, which ExampleRun relies on to find them.
        setContentView(buttons);
    }

    private static GameSdkManager sdk() {
        return GameSdkManager.getInstance4();
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk().onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code; the SDK sorts out which ones are
        // its own.
        sdk().handleActivityResult(requestCode, resultCode, data);
    }
}
