/*
 * Hosts a DLNA render session inside a RelativeLayout. initDpsDlnaPlayer reads the media type and
 * the starting URL from the activity's intent and inflates a video or an image layout. When the
 * network is reachable, it also wires the control pane and starts a RenderPlayer. The player
 * reports events as MSG_* codes to playHandler, which resizes the video surface, switches between
 * video (0), music (1) and image (2) modes, shows or hides the loading indicator, finishes the
 * activity or replays key presses. A self-reposting runnable on mMainHandler refreshes progress
 * and download speed once a second. The host activity must call initDpsDlnaPlayer first, forward
 * onKeyDown to this view, and call onStop and onDestroy so the player is released.
 */
package cn.veldera.drender.cv;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.drender.dRenderKit;
import cn.veldera.drender.widget.DpsPlayPane;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;

import com.garnelor.dlna.videorender.CacheManager;
import com.garnelor.dlna.videorender.DlnaUtil;
import com.garnelor.dlna.videorender.RemoteImageView;
import com.garnelor.dlna.videorender.RenderPlayer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Registered as the SurfaceHolder callback of whichever surface view gets created, so the
 * lifecycle of both the video and the image surface is routed to this class.
 */
public class DpsDlnaPlayer extends RelativeLayout implements SurfaceHolder.Callback {
    static final String TAG = "DpsDlnaPlayer";
    /**
     * Supplies the intent and the package manager, and is finished on stop, back and video stop;
     * it stays null until initDpsDlnaPlayer runs, so every method that uses it needs that call
     * first.
     */
    Activity dpsActivity = null;
    private DSCHttpClient client = null;
    /**
     * Passed to EndProjection in onDestroy, but only when a client is present.
     */
    private String projectionId = "";


    private RenderPlayer renderPlayer = null;

    private SurfaceView videoSurfaceView = null;
    private RemoteImageView imageSurfaceView = null;

    private SurfaceHolder videoSurfceHolder = null;
    private SurfaceHolder imageSurfceHolder = null;

    private RelativeLayout videoLayout = null;
    private DpsPlayPane controlPane = null;
    /**
     * 0 is video, 1 is music and 2 is image, as set by the media type messages. It starts from the
     * intent extra dmr_media_type, which defaults to 0.
     */
    private int mediaType = 0;
    /**
     * Consumed once by surfaceChanged and then set to null.
     */
    private String dpsServiceStartingUrl = null;

    private Handler playHandler = null;

    /**
     * Becomes true only when the players were created; it stays false after the offline branch.
     */
    private boolean bNetworkAvailable = false;

    private LinearLayout video_loading = null;
    private TextView video_loading_speed = null;

    /**
     * Starts true, so the loading indicator can appear before any buffering message arrives;
     * buffering end and rendering start clear it.
     */
    private boolean bShowVideoLoading = true;

    /**
     * Counts the one-second ticks of the progress runnable while bShowVideoLoading is true.
     */
    private int timeToShowVideoLoading = 0;

    /**
     * new_KB holds the kilobytes received during the last tick; old_KB holds the running total at
     * that tick.
     */
    private long new_KB;
    private long old_KB;

    /**
     * Codes that the RenderPlayer sends to playHandler; all twenty values must stay distinct
     * because a single switch dispatches on them.
     */
    public static final int MSG_SET_TITLE = 0;
    public static final int MSG_SET_PROGRESS = 1;
    public static final int MSG_SET_PLAYINFO = 2;
    public static final int MSG_SET_POSITION = 3;
    public static final int MSG_POP_INFO = 4;
    public static final int MSG_SET_DMRSTATUS = 5;

    public static final int MSG_BACK = 6;
    public static final int MSG_VIDEO_SIZE_CHANGE = 7;
    public static final int MSG_VIDEO_STOP = 8;
    public static final int MSG_MEDIA_TYPE_MUSIC = 9;
    public static final int MSG_MEDIA_TYPE_IMAGE = 10;
    public static final int MSG_MEDIA_TYPE_VIDEO = 11;
    public static final int MSG_INFO_BUFFERING_START = 12;
    public static final int MSG_INFO_BUFFERING_END = 13;
    public static final int MSG_INFO_VIDEO_RENDERING_START = 14;
    /**
     * The five keycode messages make this view inject the matching key press through setKeyEvent.
     */
    public static final int MSG_INFO_KEYCODE_DPAD_CENTER = 15;
    public static final int MSG_INFO_KEYCODE_VOLUME_UP = 16;
    public static final int MSG_INFO_KEYCODE_VOLUME_DOWN = 17;
    public static final int MSG_INFO_KEYCODE_DPAD_UP = 18;
    public static final int MSG_INFO_KEYCODE_DPAD_DOWN = 19;

    public DpsDlnaPlayer(Context context) {
        super(context);
    }

    public DpsDlnaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DpsDlnaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TODO 必须要外部先调用一次
     *
     * @param activity
     */
    public void initDpsDlnaPlayer(Activity activity) {
        dpsActivity = activity;
        mediaType = dpsActivity.getIntent().getIntExtra("dmr_media_type", 0);
        dpsServiceStartingUrl = dpsActivity.getIntent().getStringExtra("dps_service_starting_url");

        // Any nonzero media type at start, music or image, gets the image layout; only 0 gets the
        // video layout.
        if (mediaType == 0) {
            inflate(getContext(), R.layout.dps_cv_dlna_video, this);
        } else {
            inflate(getContext(), R.layout.dps_cv_dlna_image, this);
        }

        // The offline branch leaves controlPane, renderPlayer and the surface views null, which is
        // why onKeyDown and the lifecycle methods check for null.
        if (!DlnaUtil.isNetAccesible()) {
            findViewById(R.id.cv_dlna_video_tips).setVisibility(VISIBLE);
        } else {
            // initRefs must run before createPlayers, which hands the new player to controlPane.
            initRefs();
            createPlayers();
            bNetworkAvailable = true;
        }
    }

    private void initRefs() {
        videoLayout = (RelativeLayout) findViewById(R.id.cv_dlna_video_rLayout);
        // The loading views exist only in the video layout, so they stay null in every other mode.
        if (mediaType == 0) {
            video_loading = (LinearLayout) findViewById(R.id.video_loading);
            video_loading_speed = (TextView) findViewById(R.id.video_loading_speed);
        }
        controlPane = (DpsPlayPane) findViewById(R.id.control_pane);
        // The pane stays hidden until a click or a key brings it up.
        controlPane.setVisibility(INVISIBLE);
    }

    public void onStart() {
    }

    /**
     * Releases the player and finishes the activity, so the session does not outlive leaving the
     * foreground.
     */
    public void onStop() {
        if (renderPlayer != null) {
            renderPlayer.release();
        }
        dpsActivity.finish();
    }

    /**
     * Ends the projection, releases the player and stops the once-a-second chain, which would
     * otherwise keep reposting itself, before it unbinds the DMR service and drops the player.
     */
    public void onDestroy() {
        if (client != null) {
            client.EndProjection(projectionId);
        }

        if (renderPlayer != null) {
            renderPlayer.release();
        }

        IjkMediaPlayer.native_profileEnd();
        if (mUpdateProgressRunnable != null) {
            mMainHandler.removeCallbacks(mUpdateProgressRunnable);
        }
        if (renderPlayer != null) {
            renderPlayer.unBindDMRService();
            renderPlayer = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i(TAG, "surfaceChanged");
        // Hands the holder over on every change, so the player always draws to the current
        // surface.
        if (renderPlayer != null)
            renderPlayer.setSurfaceHolder(holder);

        // The starting URL is played on the first surfaceChanged that finds a player; nulling it
        // stops later surface changes from setting the data source again. The item class given is
        // the UPnP video item.
        if (dpsServiceStartingUrl != null) {

            if (renderPlayer != null) {
                renderPlayer.SetDataSource("", 0, dpsServiceStartingUrl, "object.item.videoItem", "");
                dpsServiceStartingUrl = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceChanged");
        if (renderPlayer != null)
            renderPlayer.setSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Nothing is released here; the release happens in onStop and onDestroy.
        WozLogger.i("surfaceDestroyed -> TODO 这里释放资源");
    }

    /**
     * Handles no messages and serves only as the queue for the progress runnable; the no-argument
     * Handler binds to the Looper of the thread that builds this view.
     */
    Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    /**
     * Image mode (2) shows no progress, so it is skipped.
     */
    private void updateUiForRenderStatus(int curTime, int totalTime) {
        if (0 == mediaType || 1 == mediaType) {
            controlPane.updateProgress(curTime, totalTime);
        }
    }

    private Runnable mUpdateProgressRunnable = new Runnable() {
        public void run() {
            if (renderPlayer != null) {
                // Progress is read only while playing, so a paused player keeps the values last
                // shown.
                if (renderPlayer.isPlaying()) {
                    int curTime = renderPlayer.getCurrentPosition();
                    int totalTime = renderPlayer.getDuration();
                    updateUiForRenderStatus(curTime, totalTime);
                }
            }

            if (0 == mediaType) {
                // Because the ticks are one second apart, the delta is a rate; for example, with
                // old_KB at 1000 and 1350 KB now, new_KB is 350 and the text shows 350Kb/s.
                new_KB = getUidRxBytes() - old_KB;
                old_KB = getUidRxBytes();

                if (bShowVideoLoading) {
                    timeToShowVideoLoading += 1;
                    // BUFFERING_START resets the count to 0, so ticks 1 to 3 stay hidden and the
                    // fourth tick, about four seconds in, shows the indicator with the current
                    // speed.
                    if (4 <= timeToShowVideoLoading) {
                        if (video_loading_speed != null) {
                            video_loading_speed.setText(String.format("正在加载...%dKb/s", new_KB));
                        }

                        if (video_loading != null) {
                            video_loading.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // While not buffering, each tick resets the count and hides the indicator
                    // again.
                    timeToShowVideoLoading = 0;
                    if (video_loading != null) {
                        video_loading.setVisibility(View.GONE);
                    }
                }
            }

            // The runnable reposts itself forever; only onDestroy removes it. The media type
            // messages remove a running chain before posting it again, so only one runs.
            mMainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Looks up this app's uid and returns the total bytes it has received, divided by 1024 with
     * integer division; for example, 5,242,880 bytes gives 5120. It returns 0 if the package
     * lookup fails.
     */
    public long getUidRxBytes() {
        PackageManager pm = dpsActivity.getPackageManager();
        AppInfo appInfo = new AppInfo(dpsActivity.getApplicationContext());

        long kb = 0;
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(appInfo.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        if (ai != null) {
            long rcv = TrafficStats.getUidRxBytes(ai.uid);
            // TrafficStats returns UNSUPPORTED on devices without per-uid statistics, and then kb
            // stays 0.
            if (rcv != TrafficStats.UNSUPPORTED) {
                kb = (rcv / 1024);
            }
        }
        return kb;
    }

    /**
     * Builds the player, binds it to the control pane and creates the surface for the current
     * mode. It then installs the message handler and starts rendering; it always returns 0.
     */
    public int createPlayers() {
        renderPlayer = new RenderPlayer(dpsActivity);
        controlPane.setRenderPlayer(renderPlayer);
        if (mediaType == 0)
            createViews();
        else
            createImageViews();

        // Created on the calling thread, so the messages the player posts are handled there.
        playHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // MSG_SET_TITLE only warns when the player has no URL to play.
                    case DpsDlnaPlayer.MSG_SET_TITLE:
                        if (renderPlayer != null) {
                            // 播放地址
                            if (renderPlayer.playingUrl == null) {
                                Toast.makeText(dpsActivity, dpsActivity.getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DpsDlnaPlayer.MSG_SET_PROGRESS:
                    case DpsDlnaPlayer.MSG_POP_INFO:
                        break;

                    case DpsDlnaPlayer.MSG_SET_PLAYINFO:
                        if (renderPlayer != null) {
                            renderPlayer.setPlayInfo();
                        }
                        break;
                    case DpsDlnaPlayer.MSG_SET_POSITION:
                        if (renderPlayer != null) {
                            renderPlayer.setProgress();
                        }
                        break;
                    case DpsDlnaPlayer.MSG_SET_DMRSTATUS:
                        if (msg.arg1 != 0) {
                            Toast.makeText(dpsActivity, dpsActivity.getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();

                        }
                        break;
                    case DpsDlnaPlayer.MSG_BACK:
                        dpsActivity.onBackPressed();
                        break;
                    // Fits the video inside videoLayout while keeping its aspect ratio and centres
                    // it with equal margins.
                    case DpsDlnaPlayer.MSG_VIDEO_SIZE_CHANGE: {
                        if (mediaType != 0) {
                            break;
                        }
                        // These defaults apply only when there is no player; otherwise the
                        // player's reported size replaces them.
                        int vw = 1280;
                        int vh = 720;
                        if (renderPlayer != null) {
                            vw = renderPlayer.getVideoW();
                            vh = renderPlayer.getVideoH();
                        }

                        int screenWidth = videoLayout.getWidth();
                        int screenHeight = videoLayout.getHeight();

                        //算出符合该尺寸的最大值
                        float wPer = (float) vw / screenWidth;
                        float hPer = (float) vh / screenHeight;
                        // The larger ratio is the limiting side. For a 1920x1080 video in a
                        // 1280x800 layout, wPer is 1.5 and hPer is 1.35, so max is 1.5 and the
                        // surface becomes 1280x720.
                        float max = Math.max(hPer, wPer);
                        vw = (int) Math.ceil((float) vw / max);
                        vh = (int) Math.ceil((float) vh / max);
                        // In that example the top and bottom margins are (800-720)/2 = 40 and the
                        // side margins are 0.
                        int vMargin = (screenHeight - vh) / 2;
                        int vlrMargin = (screenWidth - vw) / 2;
                        Log.i("lihua", "MSG_VIDEO_SIZE_CHANGE to show vw = " + vw + " vh = " + vh + " margin=" + vMargin + " lrmargin=" + vlrMargin);

                        RelativeLayout.LayoutParams param = new
                                RelativeLayout.LayoutParams(vw, vh);
                        param.setMargins(vlrMargin, vMargin, vlrMargin, vMargin);

                        if (videoSurfaceView != null) {
                            videoSurfaceView.setLayoutParams(param);
                        }

                        controlPane.initAudioTrack();
                        break;
                    }
                    // Music reuses the image surface as a backdrop with a fixed background
                    // drawable while the audio plays.
                    case DpsDlnaPlayer.MSG_MEDIA_TYPE_MUSIC: {
                        mediaType = 1;
                        if (imageSurfaceView == null) {
                            createImageViews();
                        }

                        imageSurfaceView.setBackground(getResources().getDrawable(dRenderKit.dpsMusicBg));
                        if (mUpdateProgressRunnable != null) {
                            mMainHandler.removeCallbacks(mUpdateProgressRunnable);
                            mMainHandler.post(mUpdateProgressRunnable);
                        }
                        break;
                    }
                    // Image mode does not restart the progress runnable; with mediaType 2, a
                    // running chain neither updates progress nor touches the loading indicator.
                    case DpsDlnaPlayer.MSG_MEDIA_TYPE_IMAGE: {
                        mediaType = 2;
                        if (imageSurfaceView == null) {
                            createImageViews();
                        }

                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(videoLayout.getWidth(), videoLayout.getHeight());
                        imageSurfaceView.setLayoutParams(param);
                        // setFixedSize makes the surface buffer match the layout's pixel size, not
                        // just the view bounds.
                        imageSurfceHolder.setFixedSize(videoLayout.getWidth(), videoLayout.getHeight());
                        imageSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                        imageSurfaceView.setImageUrl(renderPlayer.playingUrl);
                        break;
                    }
                    case DpsDlnaPlayer.MSG_MEDIA_TYPE_VIDEO: {
                        mediaType = 0;
                        if (mUpdateProgressRunnable != null) {
                            mMainHandler.removeCallbacks(mUpdateProgressRunnable);
                            mMainHandler.post(mUpdateProgressRunnable);
                        }
                        break;
                    }
                    case DpsDlnaPlayer.MSG_VIDEO_STOP:
                        dpsActivity.finish();
                        break;
                    case MSG_INFO_BUFFERING_START:
                        // Restarts the four-tick delay, so the indicator appears only if buffering
                        // lasts about four seconds.
                        timeToShowVideoLoading = 0;
                        bShowVideoLoading = true;
                        break;
                    case MSG_INFO_BUFFERING_END:
                        if (video_loading != null) {
                            video_loading.setVisibility(View.GONE);
                        }
                        bShowVideoLoading = false;
                        break;
                    // The first rendered frame ends any loading state, just as buffering end does,
                    // and also resets the counter.
                    case MSG_INFO_VIDEO_RENDERING_START:
                        if (video_loading != null) {
                            video_loading.setVisibility(View.GONE);
                        }
                        timeToShowVideoLoading = 0;
                        bShowVideoLoading = false;
                        break;
                    case MSG_INFO_KEYCODE_DPAD_CENTER:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                        break;
                    case MSG_INFO_KEYCODE_VOLUME_UP:
                        setKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                        break;
                    case MSG_INFO_KEYCODE_VOLUME_DOWN:
                        setKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                        break;
                    case MSG_INFO_KEYCODE_DPAD_UP:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case MSG_INFO_KEYCODE_DPAD_DOWN:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        // The handler is attached before startRender, so events sent as rendering starts already
        // find it.
        renderPlayer.setVideoMainHandler(playHandler);
        renderPlayer.videoMainHandler = playHandler;
        renderPlayer.startRender(dpsActivity);

        return 0;
    }

    /**
     * Instrumentation.sendKeyDownUpSync may not be called on the main thread and blocks until the
     * key is handled, hence the new thread; any failure is only printed.
     */
    public void setKeyEvent(final int keyCode) {
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The 320x240 size set here is replaced once MSG_VIDEO_SIZE_CHANGE arrives. Registering this
     * class as the callback lets surfaceCreated and surfaceChanged hand the holder to the player.
     */
    public int createViews() {
        videoSurfaceView = (SurfaceView) videoLayout.findViewById(R.id.videoSurfaceView);
        videoSurfceHolder = videoSurfaceView.getHolder();
        // 默认给个大小值，视频尺寸确定后再调整
        resizeSurfaceView(320, 240);
        videoSurfceHolder.addCallback(this);
        videoSurfceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // A click anywhere on the layout shows or hides the control pane.
        videoLayout.setOnClickListener(v -> {
            responsePlayCtrl();
        });

        return 0;
    }

    /**
     * Edits the existing layout params in place, so the other layout rules of the view are kept;
     * the view must sit in a RelativeLayout for the cast to hold.
     */
    private void resizeSurfaceView(int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoSurfaceView
                .getLayoutParams();
        lp.width = width;
        lp.height = height;
        videoSurfaceView.setLayoutParams(lp);
    }

    /**
     * The null check covers a layout without the image view, in which case only the click listener
     * is set.
     */
    public int createImageViews() {
        imageSurfaceView = (RemoteImageView) videoLayout
                .findViewById(R.id.dps_cv_dlna_isv);
        if (imageSurfaceView != null) {
            imageSurfceHolder = imageSurfaceView.getHolder();
            imageSurfceHolder.addCallback(this);
            imageSurfaceView.setCache(CacheManager.sImage);
        }

        videoLayout.setOnClickListener(v -> {
            responsePlayCtrl();
        });

        return 0;
    }

    private void responsePlayCtrl() {
        // Images have no control pane interaction, so clicks are ignored in mode 2.
        if (controlPane == null || 2 == mediaType) {
            return;
        }
        if (controlPane.getVisibility() == View.VISIBLE) {
            // Cancelling the auto-hide timer before hiding keeps it from firing later against a
            // pane that was already closed.
            controlPane.cancelHideCtrlTimer();
            controlPane.setVisibility(View.INVISIBLE);
        } else {
            controlPaneShow();
        }
    }

    /**
     * Used for the menu key. Hiding uses GONE and clears focus, so the d-pad keys go back to the
     * hidden-pane branches; showing moves focus to the speed control.
     */
    private void toggleControlPane() {
        if (controlPane == null) {
            return;
        }
        if (controlPane.getVisibility() == View.VISIBLE) {
            controlPane.setVisibility(View.GONE);
            controlPane.clearFocus();
        } else {
            controlPaneShow();
            controlPane.setFocus2Speed();
        }
    }

    private void controlPaneShow() {
        controlPane.setVisibility(View.VISIBLE);
        controlPane.afterPaneVisible();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only video and music use the custom key handling; images, and a player left without
        // a pane for want of network, fall back to the default.
        if (controlPane != null && (mediaType == 0 || mediaType == 1)) {
            return VideoKeyDownCtrl(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean VideoKeyDownCtrl(int keyCode, KeyEvent event) {
        // Read once up front, so every branch decides on the visibility from before this key
        // press.
        boolean isControlPaneShow = controlPane.getVisibility() == View.VISIBLE;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            controlPane.cancelHideCtrlTimer();

            // For example, a visible pane over paused playback does not just hide; the activity
            // finishes, and back is always consumed.
            if (isControlPaneShow && renderPlayer.isPlaying()) {
                controlPane.setVisibility(View.INVISIBLE);
                return true;
            } else {
                // TODO finish自由播放窗口
                dpsActivity.finish();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleControlPane();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            controlPane.cancelHideCtrlTimer();
            // A hidden pane is shown and put into the pause state if the video is playing, or the
            // play state otherwise. With the pane visible, the key falls through to the default
            // handling.
            if (!isControlPaneShow) {

                controlPane.setVisibility(View.VISIBLE);
                if (renderPlayer.isPlaying()) {
                    controlPane.enterPauseState();
                } else {
                    controlPane.enterPlayState();
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left and right seek 30 seconds only while the pane is hidden; with it visible
            // they move focus inside the pane.
            if (!isControlPaneShow) {
                controlPane.stepBack30Seconds();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!isControlPaneShow) {
                controlPane.stepForward30Seconds();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // With the pane hidden, up and down both open it with focus on the speed control, as
            // the menu key does.
            if (!isControlPaneShow) {
                controlPane.setVisibility(View.VISIBLE);
                controlPane.setFocus2Speed();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!isControlPaneShow) {
                controlPane.setVisibility(View.VISIBLE);
                controlPane.setFocus2Speed();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
