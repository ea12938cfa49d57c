package cn.veldera.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import vendorapi.VendorApiServer;

/**
 * Starts the app in its host, as a new user would: Robolectric makes PlayerApplication and the
 * launcher activity (SplashActivity) with the vendor API stand-in running, prints what the screen
 * shows, presses 同意 and prints the screen again once the licence check has answered.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class StartApp {

    /**
     * PlayerApplication as it is, but for onTerminate: a device never calls it, Robolectric does at
     * teardown, and PlayerApplication's ends the process (killGarneLor).
     */
    public static class App extends PlayerApplication {
        @Override
        public void onTerminate() {
        }
    }

    @Test
    public void start() throws IOException, InterruptedException {
        VendorApiServer server = VendorApiServer.start(18733);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("== " + (splash.getApplication() instanceof PlayerApplication ? "PlayerApplication" : "?")
                    + " started " + splash.getClass().getSimpleName());
            print(splash.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog on top:");
                print(dialog.getWindow().getDecorView(), "  ");
                System.out.println("== pressing 同意");
                dialog.findViewById(R.id.positive).performClick();
            }
            TextView tips = splash.findViewById(R.id.splash_tips);
            for (int i = 0; i < 500 && tips.getCurrentTextColor() != Color.RED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== screen now:");
            print(splash.getWindow().getDecorView(), "");
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + t.getText()
                    + (t.getCurrentTextColor() == Color.RED ? "   (in red)" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
