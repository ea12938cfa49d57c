/*
 * A playback control bar: it inflates the dps_play_pane layout, shows the play position in two
 * time labels and a seek bar, and forwards play, pause, 30-second skips, speed choices and
 * audio-track choices to the RenderPlayer given through setRenderPlayer. Most actions end by
 * calling hideControllerPanel. That restarts a 5-second Timer whose task posts HIDE_CONTROL_PANEL
 * to the handler, so the pane fades out and goes GONE on the handler's thread. Pausing, dragging
 * the seek bar and focusing the speed buttons cancel that timer instead, keeping the pane open.
 * The seek bar counts whole seconds while the player uses milliseconds, so values are divided or
 * multiplied by 1000 wherever they cross.
 */
package cn.veldera.drender.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.player.base.DpsInfoStore;

import com.garnelor.dlna.videorender.RenderPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DpsPlayPane extends LinearLayout {

    private TextView startTime;
    private TextView endTime;

    private ImageButton controlPause;
    private ImageButton controlPlay;
    private ImageButton controlLeft;
    private ImageButton controlRight;
    /**
     * Focus target for setFocus2Speed; looked up by id in init, so the layout must contain a
     * DpsPlayCtrlBtn with id speed_1_x.
     */
    private DpsPlayCtrlBtn speed_1_x;

    private SeekBar progressBar;

    private LinearLayout speedButtonsLayout;
    private LinearLayout audioTrackLayout;
    private RenderPlayer renderPlayer;

    private Context mContext;

    public DpsPlayPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The pending auto-hide timer, or null when none is scheduled; hideControllerPanel replaces it
     * and cancelHideCtrlTimer clears it.
     */
    private Timer timer;
    private static final int HIDE_CONTROL_PANEL = 1;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the view; the Timer
     * thread posts here so that all view changes run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROL_PANEL:
                    // Fades from fully opaque to fully transparent over 1000 ms.
                    AlphaAnimation aa = new AlphaAnimation(1.f, 0.f);
                    aa.setDuration(1000);
                    setVisibility(View.GONE);
                    startAnimation(aa);
                    // The timer has already fired; this drops the reference so the next
                    // hideControllerPanel starts from a clean state.
                    cancelHideCtrlTimer();
                    try {
                        // Makes the focused view of the hosting Activity non-focusable; if the
                        // context is not an Activity the cast throws and the exception is
                        // swallowed.
                        Activity activity = (Activity) mContext;
                        View v = activity.getCurrentFocus();
                        if (v != null) {
                            v.setFocusable(false);
                        }
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the seek bar has focus, D-pad left and right become 30-second skips instead of
        // moving the bar; the key is consumed only when a player is set, otherwise default
        // handling applies.
        if (progressBar.hasFocus()) {
            if (renderPlayer != null) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    stepBack30Seconds();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    stepForward30Seconds();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it is shared by every instance: it holds the last dragged position in seconds
     * until the drag ends.
     */
    private static int seek_progress;

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dps_play_pane, this, true);
        mContext = context;
        startTime = (TextView) findViewById(R.id.start_time);
        endTime = (TextView) findViewById(R.id.end_time);
        progressBar = (SeekBar) findViewById(R.id.seek);

        controlPause = (ImageButton) findViewById(R.id.play_control_pause);
        controlPlay = (ImageButton) findViewById(R.id.play_control_play);
        controlLeft = (ImageButton) findViewById(R.id.play_control_left);
        controlRight = (ImageButton) findViewById(R.id.play_control_right);
        speedButtonsLayout = (LinearLayout) findViewById(R.id.speed_buttons_layout);
        audioTrackLayout = (LinearLayout) findViewById(R.id.audio_track_layout);

        speed_1_x = (DpsPlayCtrlBtn) findViewById(R.id.speed_1_x);

        startTime.setText("00:00:00");
        endTime.setText("00:00:00");
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 触发操作，拖动
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress calls setProgress in code, which reports fromUser false, so only
                // user drags are recorded here.
                if (fromUser) {
                    seek_progress = progress;//记录滚动条的当前值
                }
            }

            // Keeps the pane open for the whole drag.
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelHideCtrlTimer();
            }

            // Seconds become milliseconds, e.g. 95 seeks to 95000; no seek is made while the
            // duration reads 0, and the hide timer restarts either way.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (renderPlayer.getDuration() != 0)
                    renderPlayer.seekTo(seek_progress * 1000);

                hideControllerPanel();
            }
        });

        controlPause.setOnClickListener(v -> enterPauseState());

        controlPlay.setOnClickListener(v -> enterPlayState());

        controlLeft.setOnClickListener(v -> stepBack30Seconds());

        controlRight.setOnClickListener(v -> stepForward30Seconds());

        // The audio-track row stays hidden until initAudioTrack finds tracks.
        audioTrackLayout.setVisibility(GONE);
        initSpeedButtons(context);
    }

    /**
     * Marks the 1.0 button as current at start. Each click stores the speed in
     * DpsInfoStore.ijkPlayerSpeed, so afterPaneVisible can restore the highlight later; clicks do
     * nothing while no player is set.
     */
    private void initSpeedButtons(Context context) {
        for (int i = 0; i < speedButtonsLayout.getChildCount(); i++) {
            View child = speedButtonsLayout.getChildAt(i);
            if (child instanceof DpsPlayCtrlBtn) {
                DpsPlayCtrlBtn btn = (DpsPlayCtrlBtn) child;
                btn.setCurrent(btn.getValue() == 1.0f);
                btn.setOnClickListener(v -> {
                    if (renderPlayer != null) {
                        float speed = btn.getValue();
                        DpsInfoStore.ijkPlayerSpeed = speed;
                        renderPlayer.setSpeed(speed);
                        Toast.makeText(context, "倍速设置: " + btn.getText(), Toast.LENGTH_SHORT).show();
                        updateSpeedButtonState(speedButtonsLayout, speed);
                        hideControllerPanel();
                    }
                });
            }
        }
    }

    /**
     * Also used for the audio-track row. It compares floats exactly, so a track index stored as
     * 2.0f matches only the value 2.
     */
    private void updateSpeedButtonState(LinearLayout layout, float speed) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof DpsPlayCtrlBtn) {
                DpsPlayCtrlBtn btn = (DpsPlayCtrlBtn) child;
                btn.setCurrent(btn.getValue() == speed);
            }
        }
    }

    public void setRenderPlayer(RenderPlayer p) {
        renderPlayer = p;
    }

    /**
     * Milliseconds are turned into seconds by integer division: current 65500 gives progress 65
     * and the label 00:01:05.
     */
    public void updateProgress(int current, int duration) {

        startTime.setText(getTimeString(current / 1000));
        endTime.setText(getTimeString(duration / 1000));
        progressBar.setProgress(current / 1000);
        progressBar.setMax(duration / 1000);
    }

    /**
     * Worked example: 3725 seconds gives 01:02:05; hours are not capped at two digits.
     */
    private String getTimeString(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each call builds a new one; the pane
     * therefore hides 5 s after the most recent call.
     */
    public void hideControllerPanel() {
        if (null != timer)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HIDE_CONTROL_PANEL);
            }
        }, 5000);
    }

    public void cancelHideCtrlTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Rebuilds the row on every call. Buttons are numbered from 1 in list order, and the one equal
     * to the selected track of type 2 is marked current. A null or empty list hides the row.
     */
    public void initAudioTrack() {
        if (renderPlayer == null)
            return;

        // 2: audio track type
        int curTrack = renderPlayer.getSelectedTrack(2);

        ArrayList<String> ttl = renderPlayer.getTrackInfo2ArrayList();
        if (ttl != null && !ttl.isEmpty()) {
            audioTrackLayout.setVisibility(View.VISIBLE);
            audioTrackLayout.removeAllViews();

            TextView labelTxt = new TextView(mContext);
            labelTxt.setText("视频音轨:");
            labelTxt.setTextColor(getResources().getColor(R.color.c_white));
            // One LayoutParams object, with an 8 px right margin, is shared by the label and by
            // every track button.
            LayoutParams para = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            para.setMargins(0, 0, 8, 0);
            labelTxt.setLayoutParams(para);
            audioTrackLayout.addView(labelTxt);

            int idx = 1;
            for (String ts : ttl) {
                DpsPlayCtrlBtn button = new DpsPlayCtrlBtn(mContext);
                button.setText(ts);
                button.setValue(idx);
                button.setCurrent(idx == curTrack);
                button.setLayoutParams(para);
                // The click reads the value back as an int, so the third button calls
                // selectTrack(3) and then moves the highlight to it.
                button.setOnClickListener(v -> {
                    DpsPlayCtrlBtn btn = (DpsPlayCtrlBtn) v;
                    Toast.makeText(mContext, "切换音轨: " + ts, Toast.LENGTH_SHORT).show();
                    renderPlayer.selectTrack((int) btn.getValue());
                    updateSpeedButtonState(audioTrackLayout, btn.getValue());
                    hideControllerPanel();
                });
                idx++;
                audioTrackLayout.addView(button);
            }
        } else {
            audioTrackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-syncs the pane after it is shown: the speed highlight from the stored speed, the track
     * highlight, and which of play or pause is visible.
     */
    public void afterPaneVisible() {
        updateSpeedButtonState(speedButtonsLayout, DpsInfoStore.ijkPlayerSpeed);
        if (renderPlayer != null) {
            // 2: audio track type
            int curTrack = renderPlayer.getSelectedTrack(2);
            updateSpeedButtonState(audioTrackLayout, curTrack);
            if (renderPlayer.isPlaying()) {
                controlPlay.setVisibility(View.GONE);
                controlPause.setVisibility(View.VISIBLE);
            } else {
                controlPlay.setVisibility(View.VISIBLE);
                controlPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps to the pause button and gives it focus, so the same key can toggle back; then
     * schedules the auto-hide.
     */
    public void enterPlayState() {
        controlPlay.setVisibility(View.GONE);
        controlPause.setVisibility(View.VISIBLE);
        if (renderPlayer != null)
            renderPlayer.start();
        controlPause.requestFocus();
        hideControllerPanel();
    }

    /**
     * Cancels the hide timer, so the pane stays up while playback is paused.
     */
    public void enterPauseState() {
        controlPlay.setVisibility(View.VISIBLE);
        controlPause.setVisibility(View.GONE);
        if (renderPlayer != null)
            renderPlayer.pause();
        controlPlay.requestFocus();
        cancelHideCtrlTimer();
    }

    /**
     * Steps back 30 seconds; does nothing when paused or without a player.
     */
    public void stepBack30Seconds() {
        if (renderPlayer == null || !renderPlayer.isPlaying())
            return;

        cancelHideCtrlTimer();

        // Clamps so the seek never goes below 0: position 12000 becomes 30000 and seeks to 0,
        // while 45000 seeks to 15000.
        int cp = renderPlayer.getCurrentPosition();
        if (30000 > cp)
            cp = 30000;

        renderPlayer.seekTo(cp - 30000);
        Toast.makeText(mContext, "后退: 30秒 ", Toast.LENGTH_SHORT).show();
        hideControllerPanel();
    }

    public void stepForward30Seconds() {
        if (renderPlayer == null || !renderPlayer.isPlaying())
            return;

        cancelHideCtrlTimer();

        int cp = renderPlayer.getCurrentPosition();
        // Within the last 30 s the target is pulled 2 s short of the end: with duration 600000 and
        // position 590000, cp becomes 568000 and the seek goes to 598000.
        if (renderPlayer.getDuration() - 30000 <= cp)
            cp = renderPlayer.getDuration() - 32000;
        renderPlayer.seekTo(cp + 30000);
        Toast.makeText(mContext, "前进: 30秒 ", Toast.LENGTH_SHORT).show();
        hideControllerPanel();
    }

    /**
     * Cancels the hide so the pane stays visible while the speed button holds focus.
     */
    public void setFocus2Speed() {
        cancelHideCtrlTimer();
        speed_1_x.requestFocus();
    }
}
