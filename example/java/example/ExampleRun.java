/*
 * Drives the example game end to end under Robolectric in one JUnit test. It registers every route
 * group on one local StubServer, sends the SDK's request URLs there through the rewriter, then
 * builds GameActivity and clicks the buttons named in the system property "example.buttons" in
 * order. After each click, press waits on the main looper and takes every activity the game
 * started for a result: the login screen is filled in and its result handed back, and any other is
 * printed. report then prints the float ball state and cancels showing dialogs. The field ball
 * carries the last printed ball state from one press to the next.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.login.sdk.activity.MobileActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.AccountServer;
import stubs.GameServer;
import stubs.LogServer;
import stubs.PayServer;
import stubs.PortalServer;
import stubs.StubServer;

/**
 * The launcher's run: starts the stand-in server with every part's routes, points the SDK at it,
 * opens GameActivity and presses the buttons; where a button opens an SDK screen, it shows what the
 * player sees (and on the login screen signs in as the stand-in's demo player).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private GameActivity game;
    private Application app;
    /**
     * Starts equal to the text report uses when no ball is found, so a first report without a ball
     * prints nothing.
     */
    private String ball = "float ball: none";

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer().start();
        // The account added here is what signIn types into the login screen, so the two must stay
        // in step.
        AccountServer.install(server).addAccount("13800000000", "player1");
        LogServer.install(server);
        PayServer.install(server, "example_pay_key");
        PortalServer.install(server);
        GameServer.install(server);
        // Set before the activity is built, so any request the SDK makes from the activity's
        // creation onward reaches the local server.
        NetworkUtils.setUrlRewriter(server::rewrite);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        GameServer.markNews(app.getPackageName(), true);

        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Launcher sets this property; without it split throws NullPointerException. Names are
        // trimmed, so "Log in, Pay" works, and each press finishes, sign-in and dialogs included,
        // before the next starts.
        for (String name : System.getProperty("example.buttons").split(",")) {
            press(name.trim());
        }
        server.stop();
    }

    private void press(String name) throws Exception {
        ViewGroup buttons = (ViewGroup) game.findViewById(android.R.id.content);
        // The button column is the first child of the content frame, because GameActivity passes
        // its LinearLayout to setContentView; every child is cast to Button.
        buttons = (ViewGroup) buttons.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Case is ignored and the first match wins; when nothing matches, the loop ends at the
            // message below.
            if (button.getText().toString().equalsIgnoreCase(name)) {
                System.out.println("> " + button.getText());
                button.performClick();
                settle(3);
                ShadowActivity.IntentForResult started;
                // Each started-for-result intent is taken off the shadow's queue once, so the loop
                // drains them and none is handled twice.
                while ((started = shadowOf(game).getNextStartedActivityForResult()) != null) {
                    if (started.intent.getComponent().getClassName().equals(MobileActivity.class.getName())) {
                        signIn(started);
                    } else {
                        System.out.println("  opened: " + started.intent.getComponent().getShortClassName()
                                + " " + started.intent.getDataString());
                    }
                }
                report();
                return;
            }
        }
        System.out.println("no button \"" + name + "\"");
    }

    /** The player signs in on the SDK's login screen; its result goes back to the game. */
    private void signIn(ShadowActivity.IntentForResult started) throws Exception {
        // Built from the very intent the game sent, so its extras reach the login screen.
        MobileActivity login = Robolectric.buildActivity(MobileActivity.class, started.intent).setup().get();
        System.out.println("  login screen: the player signs in as 13800000000");
        ((EditText) login.findViewById(id("mobile_input"))).setText("13800000000");
        ((EditText) login.findViewById(id("password_input"))).setText("player1");
        login.findViewById(id("login_btn")).performClick();
        // Polls for up to 100 rounds of about 0.1 s, roughly 10 s in all, stopping as soon as the
        // login screen finishes.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            settle(0.1);
        }
        // receiveResult calls the game's onActivityResult, which forwards to the SDK; it runs even
        // if the login never finished.
        shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        settle(3);
    }

    /** What the player sees after the button: the float ball (when it changes), the pay dialogs. */
    private void report() throws Exception {
        String now = "float ball: none";
        // Any view in the window manager that contains float_closed_news_left counts as the ball;
        // the badge counts as on only while that child is VISIBLE.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            View news = view.findViewById(id("float_closed_news_left"));
            if (news != null) {
                now = "float ball: showing" + (news.getVisibility() == View.VISIBLE ? ", welfare badge on" : "");
            }
        }
        if (!now.equals(ball)) {
            System.out.println("  " + now);
            ball = now;
        }
        Dialog dialog;
        // Handles up to 3 dialogs, since cancelling one may bring up another; it stops at the
        // first null or hidden dialog.
        for (int i = 0; i < 3 && (dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing(); i++) {
            TextView name = (TextView) dialog.findViewById(id("commodity_name"));
            TextView price = (TextView) dialog.findViewById(id("commodity_price"));
            System.out.println("  " + dialog.getClass().getSimpleName()
                    + (name == null ? "" : ": " + name.getText() + ", " + price.getText()) + "; the player cancels it");
            dialog.cancel();
            settle(1);
        }
    }

    private int id(String name) {
        // An unknown name gives 0.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Lets background work (the stand-in server's answers) come back to the main thread. */
    private static void settle(double seconds) throws InterruptedException {
        // idleFor advances the looper clock 50 ms and runs due tasks, while sleep lets real
        // background threads progress. The do-while makes at least one round even for 0; settle(3)
        // runs about 30 rounds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
