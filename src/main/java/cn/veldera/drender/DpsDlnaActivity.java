/*
 * Shows one DpsDlnaPlayer as the whole landscape screen, keeps the display on, and passes the
 * Activity's start, stop, destroy and key events on to that view.
 */
package cn.veldera.drender;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.veldera.drender.cv.DpsDlnaPlayer;

/** The dRender player screen: a full-screen DpsDlnaPlayer. */
public class DpsDlnaActivity extends Activity {
    private DpsDlnaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player = new DpsDlnaPlayer(this);
        setContentView(player);
        // The player is initialised only after it has become the content view.
        player.initDpsDlnaPlayer(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        player.onStart();
    }

    @Override
    protected void onStop() {
        // On stop and destroy the player is told before the Activity's own teardown runs.
        player.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        player.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The player sees each key first; only keys it does not consume get the Activity's default
        // handling.
        return player.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
