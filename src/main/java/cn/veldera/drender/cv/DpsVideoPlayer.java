/*
 * Shows a projected video inside a RelativeLayout and drives a RenderPlayer from touch, remote
 * keys and the player's own Message codes. initDpsVideoPlayer must run first: it inflates the
 * layout and, only when the network is reachable, binds the views, creates the player and its
 * handler, and opens a projection session through DSCHttpClient. Player events reach playHandler,
 * which resizes the surface, toggles the loading indicator, closes the activity or injects key
 * events. A once-a-second runnable on mMainHandler refreshes the time labels, seek bar and
 * download-rate text. A Timer hides the controller panel after 5 s through handler, and the host
 * activity must forward onStart, onStop and onDestroy.
 */
package cn.veldera.drender.cv;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.player.base.DpsInfoStore;

import com.garnelor.dlna.videorender.DlnaUtil;
import com.garnelor.dlna.videorender.RenderPlayer;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DpsVideoPlayer  extends RelativeLayout implements SurfaceHolder.Callback{


    /**
     * Host activity passed to initDpsVideoPlayer; supplies the start URL, toasts, focus, finish()
     * and back handling, and stays null until that call.
     */
    Activity dpsActivity = null;

    //投屏相关
    private DSCHttpClient client = null;
    /**
     * Set asynchronously by the StartProjection result and passed to EndProjection in onDestroy;
     * stays empty if no id has arrived yet.
     */
    private String projectionId = "";
    private RenderPlayer renderPlayer = null;

     private SurfaceView videoSurfaceView = null;
     private SurfaceHolder videoSurfceHolder =null;//holder for custom player surfaceholder
     private RelativeLayout videoLayout = null;


     private LinearLayout video_loading;

     /**
      * Media URL from the launching intent, played once on the first surfaceChanged that has a
      * player, then cleared.
      */
     private String dpsServiceStartingUrl = null;


    private Handler playHandler = null;
    private Runnable showRunnable = null;

    /**
     * True only after the network branch of initDpsVideoPlayer has run; onStart uses it because
     * playHandler exists only on that path.
     */
    private boolean bNetworkAvailable =false;


    public DpsVideoPlayer(Context context) {
        super(context);
    }


    public DpsVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DpsVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Must run before any other method. Without network, only the tip view is shown, and
     * renderPlayer, control_pane, client and playHandler stay null; later callbacks rely on those
     * nulls to do nothing.
     */
    public void initDpsVideoPlayer(Activity context)
    {

        dpsActivity = context;
        inflate(getContext(), R.layout.dps_cv_video, this);


        Intent intent =context.getIntent();
        //这里是为了获取服务里面的播放地址
       dpsServiceStartingUrl = intent.getStringExtra("dps_service_starting_url");

       if(!DlnaUtil.isNetAccesible())
       {
           findViewById(R.id.cv_video_tips).setVisibility(View.VISIBLE);
       }
        else {
           // initRefs must come before createPlayers, because createViews reads videoLayout and
           // the message handling uses the loading views.
           initRefs();
           this.createPlayers();
           bNetworkAvailable = true;

           client = new DSCHttpClient(dpsActivity.getApplicationContext());

           DeviceInfo dpsDeviceInfo = new DeviceInfo(dpsActivity.getApplicationContext());
           StartProjectionInput input = new StartProjectionInput(dpsActivity.getApplicationContext());
           input.logConnectId = "";
           input.receiverMac = dpsDeviceInfo.Id();
           input.types = "DLNAPush";

           // The failure callback is empty, so a failed start leaves projectionId as the empty
           // string for onDestroy.
           client.StartProjection(input)
                   .subscribe(
                           id ->
                           {
                               projectionId = id;
                           },
                           throwable ->
                           {
                           }
                   );

       }

    }

     private LinearLayout control_pane;
     private TextView start_time;
     private TextView end_time;
     private SeekBar  progressBar;
     private ImageButton control_pause;
     private ImageButton control_play;
     private TextView video_loading_speed;

     /**
      * Values of msg.what that playHandler dispatches on; the player sends them after
      * setVideoMainHandler.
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
     public static final int MSG_INFO_KEYCODE_DPAD_CENTER = 15;
     public static final int MSG_INFO_KEYCODE_VOLUME_UP = 16;
     public static final int MSG_INFO_KEYCODE_VOLUME_DOWN = 17;
     public static final int MSG_INFO_KEYCODE_DPAD_UP = 18;
     public static final int MSG_INFO_KEYCODE_DPAD_DOWN = 19;
     public static final int SHOW_DEFAULT_TIMEOUT = 10000;

    /**
     * Static, so every instance shares the last user-dragged seek bar value, in seconds.
     */
    private  static int seek_progress = 0;
    private void initRefs() {//initRefferences
        videoLayout = this.findViewById(R.id.cv_video_rLayout);
        video_loading = this.findViewById(R.id.video_loading);//加载动画布局
        video_loading_speed = (TextView) this.findViewById(R.id.video_loading_speed);

        //UI layout of information bar
        start_time = (TextView) this.findViewById(R.id.start_time);
        end_time = (TextView) this.findViewById(R.id.end_time);
        progressBar = (SeekBar) this.findViewById(R.id.seek);
        control_pane = (LinearLayout) this.findViewById(R.id.control_pane);
        control_pause = (ImageButton) this.findViewById(R.id.play_control_pause);
        control_play = (ImageButton) this.findViewById(R.id.play_control_play);
        start_time.setText("00:00:00");
        end_time.setText("00:00:00");
        // The seek bar counts seconds, because updateUiForRenderStatus divides milliseconds by
        // 1000; only drags by the user change seek_progress.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    seek_progress = progress;

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops a pending auto-hide so the panel stays up while the thumb is held.
                CancelHideCtrlTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A zero duration means the length is unknown, so the drag is ignored. Otherwise
                // seconds go back to milliseconds, e.g. 95 becomes seekTo(95000), and the panel
                // gets a fresh 5 s hide timer.
                if (renderPlayer.getDuration() != 0) {
                    renderPlayer.seekTo(seek_progress * 1000);
                }
                HideControllerPanel();
            }
        });

        control_pause.setOnClickListener(view -> {
            control_pause.setVisibility(View.GONE);
            control_play.setVisibility(View.VISIBLE);
            renderPlayer.pause();
            CancelHideCtrlTimer();
        });

        control_play.setOnClickListener(view -> {

            control_play.setVisibility(View.GONE);
            control_pause.setVisibility(View.VISIBLE);
            renderPlayer.start();
            CancelHideCtrlTimer();
            HideControllerPanel();
        });


        // The panel starts hidden; taps, keys and MSG_SET_PROGRESS bring it up.
        control_pane.setVisibility(View.INVISIBLE);
    }


    /**
     * Takes whole seconds, e.g. 3725 gives 3725/3600=1, 3725%3600/60=2, 3725%60=5, so "01:02:05".
     */
    private String getTimeString(long time) {//get the corresponding String of time
        return String.format("%02d:%02d:%02d",
                time / 3600, time % 3600 / 60, time % 60);
    }


    /**
     * Both inputs are milliseconds and are truncated to seconds, so the seek bar range and
     * position are in seconds.
     */
    private void updateUiForRenderStatus(int realTime, int duration)//update ui and get the message for render status
    {
        start_time.setText(getTimeString(realTime / 1000));
        end_time.setText(getTimeString(duration / 1000));
        progressBar.setProgress(realTime / 1000);
        progressBar.setMax(duration / 1000);
    }

    /**
     * Returns 0 when per-uid receive stats are unsupported for this app's uid. Otherwise it
     * returns the device-wide received byte count divided by 1024, in KB. The progress runnable
     * differences two readings one second apart to get a rate.
     */
    public long getUidRxBytes()
    {
        PackageManager pm = dpsActivity.getPackageManager();
        AppInfo dpsDeviceAppInfo = new AppInfo(dpsActivity.getApplicationContext());

        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(dpsDeviceAppInfo.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return TrafficStats.getUidRxBytes(ai.uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }


    /**
     * Starts true, so the loading view can appear before any buffering message arrives.
     * BUFFERING_START sets it, and BUFFERING_END or VIDEO_RENDERING_START clears it.
     */
    private boolean bShowVideoLoading = true;
    /**
     * Counts one-second ticks of mUpdateProgressRunnable while bShowVideoLoading is true.
     */
    private int   timeToShowVideoLoading = 0;
    private Timer timer = null;
    /**
     * KB received since the previous tick, shown as the rate; old_KB holds the previous cumulative
     * reading.
     */
    private long new_KB = 0;
    private long old_KB = 0;
    /**
     * Used only as a queue for mUpdateProgressRunnable; its handleMessage acts on no message.
     */
    Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // UI refresh happens only while the player reports playing, so a paused player keeps
            // its last position on screen.
            if ((null!=renderPlayer) && (renderPlayer.isPlaying())) {
                int realTime = renderPlayer.getCurrentPosition();
                int duration = renderPlayer.getDuration();
                updateUiForRenderStatus(realTime, duration);
            }

            // With ticks 1 s apart, e.g. readings 5000 KB then 5300 KB give new_KB 300, shown as
            // the per-second rate.
            new_KB = getUidRxBytes() - old_KB;
            old_KB = getUidRxBytes();
            if(bShowVideoLoading)
            {
                timeToShowVideoLoading += 1;
                // The counter reaches 4 on the fourth tick after buffering starts, because
                // BUFFERING_START resets it to 0.
                if(4 <= timeToShowVideoLoading) {// show the loading hint after 4 seconds of buffering
                    if(null != video_loading_speed)
                       video_loading_speed.setText(String.format("正在加载...%dKb/s",new_KB));

                    if (null != video_loading)
                       video_loading.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                timeToShowVideoLoading = 0;
                if(null != video_loading)
                    video_loading.setVisibility(View.GONE);
            }
            // This reschedules itself every second on the main handler and stops only when
            // onDestroy removes it. MSG_MEDIA_TYPE_VIDEO removes a running loop before posting
            // it again, so only one runs.
            mMainHandler.postDelayed(this, 1000);
        }

    };


    /**
     * The player must exist before createViews registers the surface callback, so surfaceCreated
     * and surfaceChanged can hand it the holder. playHandler is then installed on the player
     * before startRender, so events emitted from the start are caught. Always returns 0.
     */
    public int createPlayers() {// initalize the media player

        renderPlayer = new RenderPlayer(dpsActivity);
        createViews();
        playHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_TITLE:
                       if (null != renderPlayer) {
                            if (null == renderPlayer.playingUrl) {
                                Toast.makeText(dpsActivity, dpsActivity.getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();//显示地址文件不存在
                            }
                        }
                        break;
                    case MSG_SET_PROGRESS:
                        // Each progress message restarts a 10 s delay before showRunnable runs.
                        // showRunnable then starts the 5 s hide timer, so the panel vanishes about
                        // 15 s after the last progress update.
                        playHandler.removeCallbacks(showRunnable);
                        playHandler.postDelayed(showRunnable, 10 * 1000);
                        break;
                    case MSG_BACK:
                        dpsActivity.onBackPressed();
                        break;
                    // Fits the video into videoLayout while keeping its aspect ratio, then centres
                    // it with equal margins. The 1280x720 defaults apply only when there is no
                    // player.
                    case MSG_VIDEO_SIZE_CHANGE: {

                        int vw = 1280;
                        int vh = 720; //default video frame

                        if (null != renderPlayer) {
                            vw = renderPlayer.getVideoW();
                            vh = renderPlayer.getVideoH();
                        }

                        int linw = videoLayout.getWidth();
                        int linh = videoLayout.getHeight();

                        float w = vw;
                        float h = vh;
                        float lw = linw;
                        float lh = linh;
                        // The scale is the larger of the two ratios, so the video fits inside the
                        // layout. For example, a 1920x1080 video in a 1280x800 layout gives ratios
                        // 1.5 and 1.35, so cl=1.5, the video becomes 1280x720, and the margins are
                        // 40 top and bottom, 0 left and right.
                        float cl = Math.max((w / lw), (h / lh));
                        vw = (int)Math.ceil(w/cl);
                        vh = (int)Math.ceil(h/cl);
                        int margin = 0;
                        int lr_margin = 0;
                       margin = (linh - vh)/2;
                        lr_margin = (linw - vw)/2;

                        Log.i("DpsVideoPlayer", "MSG_VIDEO_SIZE_CHANGE to show vw = " + vw + " vh = " + vh
                                + " margin=" + margin + " lrmargin=" + lr_margin);

                        // The new params replace the surface's existing layout params, so the
                        // sizing and centring come only from this width, height and the margins.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(vw, vh);
                        layoutParams.setMargins(lr_margin, margin, lr_margin, margin);
                        if (null != videoSurfaceView) {
                            videoSurfaceView.setLayoutParams(layoutParams);
                        }
                    }
                    break;
                    case MSG_VIDEO_STOP:
                        dpsActivity.finish();
                        break;
                    case MSG_POP_INFO:
                        break;
                    case MSG_SET_PLAYINFO:
                       if (null != renderPlayer) {
                            renderPlayer.setPlayInfo();
                        }
                        break;
                    case MSG_SET_POSITION:
                       if (null != renderPlayer) {
                            renderPlayer.setProgress();
                        }
                        break;
                    case MSG_SET_DMRSTATUS:
                        // A non-zero arg1 means the DMR service reported a failure; zero is
                        // silent.
                        if (0 != msg.arg1) {
                            Toast.makeText(dpsActivity, dpsActivity.getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MSG_MEDIA_TYPE_VIDEO:
                        // Removing before posting keeps at most one progress loop queued, even
                        // when several video-type messages arrive.
                        if(null != mUpdateProgressRunnable) {
                            mMainHandler.removeCallbacks(mUpdateProgressRunnable);
                            mMainHandler.post(mUpdateProgressRunnable);
                        }
                        break;
                    case MSG_MEDIA_TYPE_MUSIC:
                        break;
                    case MSG_MEDIA_TYPE_IMAGE:
                        break;
                    // The first rendered frame ends the loading state: the view is hidden and the
                    // counter reset, so the runnable's else branch keeps it hidden.
                    case MSG_INFO_VIDEO_RENDERING_START:
                        if(null != video_loading)
                            video_loading.setVisibility(View.GONE);
                        timeToShowVideoLoading = 0;
                        bShowVideoLoading = false;
                        break;
                    case MSG_INFO_BUFFERING_START:
                        timeToShowVideoLoading = 0;
                        bShowVideoLoading = true;
                        break;
                    case MSG_INFO_BUFFERING_END:
                        if(null != video_loading)
                            video_loading.setVisibility(View.GONE);
                        bShowVideoLoading = false;
                        break;
                    // These messages turn into real key presses through setKeyEvent, which sends
                    // them as key events rather than calling the handler directly.
                    case MSG_INFO_KEYCODE_DPAD_CENTER:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
                        break;
                    case MSG_INFO_KEYCODE_DPAD_UP:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case MSG_INFO_KEYCODE_DPAD_DOWN:
                        setKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case MSG_INFO_KEYCODE_VOLUME_UP:
                        setKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                        break;
                    case MSG_INFO_KEYCODE_VOLUME_DOWN:
                        setKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        // Both the setter and the public field get the same handler, so either route the player
        // uses reaches playHandler.
        renderPlayer.setVideoMainHandler(playHandler);

        // reset playHandler to realize the function of video render
        renderPlayer.videoMainHandler = playHandler;
        renderPlayer.startRender(dpsActivity);//startRender
        return 0;
    }

    /**
     * Runs on a new thread because Instrumentation.sendKeyDownUpSync blocks until the event is
     * handled and cannot be called from the main thread. Exceptions are only printed.
     */
    public void setKeyEvent(final int keyCode)
    {
        new Thread() {
            @Override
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
   * Registers this view as the surface callback and makes a tap anywhere on videoLayout call
   * responsePlayCtrl. Needs videoLayout from initRefs. Always returns 0.
   */
  public int createViews() {
        //初始化界面视图

        videoSurfaceView = (SurfaceView) videoLayout.findViewById(R.id.videoSurfaceView);//用于视频的界面显示播放
        videoSurfceHolder = videoSurfaceView.getHolder();
        videoSurfceHolder.setFixedSize(120, 120);
        videoSurfceHolder.addCallback(this);
        videoSurfceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoLayout.setOnClickListener(
                (v) -> DpsVideoPlayer.this.responsePlayCtrl()
        );
       return 0;
   }
    /**
     * Returns early without network because the panel was never bound. On devices whose
     * manufacturer matches the check, a tap toggles playback: pausing shows the panel with the
     * play button, and resuming starts the hide timer and drops focus from the focused view. On
     * other devices, a tap only toggles the panel, syncing the buttons with playback state.
     */
    private void responsePlayCtrl() {//respond playControl operation:start or pause
        if (null == control_pane) {
            return;//has not init ui ctrl
        }

        if(Build.MANUFACTURER.equalsIgnoreCase("hisense"))//适配海信电视，有点特殊
        {

            CancelHideCtrlTimer();

            if (renderPlayer.isPlaying()) {
                control_pane.setVisibility(View.VISIBLE);
                control_play.setVisibility(View.VISIBLE);
                control_pause.setVisibility(View.GONE);//GONE:不管相关资源的存在，不占布局
                renderPlayer.pause();
            } else {
                control_play.setVisibility(View.GONE);
                control_pause.setVisibility(View.VISIBLE);
                renderPlayer.start();
                HideControllerPanel();
                View curView = dpsActivity.getCurrentFocus();
                if(null != curView)
                {
                    curView.setFocusable(false);//处理好focus
                }
            }
        }
        else {


            // Hiding by tap cancels the timer without nulling it; a later CancelHideCtrlTimer
            // cancels it again before a new one is made.
            if (control_pane.getVisibility() == View.VISIBLE) {
                if (null != timer)
                    timer.cancel();
                control_pane.setVisibility(View.INVISIBLE);
            } else {
                control_pane.setVisibility(View.VISIBLE);
                if (renderPlayer.isPlaying()) {
                    control_play.setVisibility(View.GONE);
                    control_pause.setVisibility(View.VISIBLE);
                } else {
                    control_play.setVisibility(View.VISIBLE);
                    control_pause.setVisibility(View.GONE);
                }
                HideControllerPanel();
            }
        }
    }//end of responsePlayCtrl


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Without network the panel and player were never created, so keys get the default handling.
        if (null != control_pane)
            return VideoKeyDownCtrl(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The BACK, centre, ENTER and left/right branches consume the key. UP and DOWN change the
     * speed and then fall through to the default handling, as do all other keys.
     */
    private  boolean VideoKeyDownCtrl(int keyCode, KeyEvent event)//video keydown ctrl
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CancelHideCtrlTimer();
            // The first BACK while playing with the panel shown only hides the panel; otherwise
            // BACK closes the activity.
            if (control_pane.getVisibility() == View.VISIBLE && renderPlayer.isPlaying()) {
                control_pane.setVisibility(View.INVISIBLE);//INVISIBLE
                return true;
            } else {
                dpsActivity.finish();
                return true;
            }//exit the current activity
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // toggle play / pause
            CancelHideCtrlTimer();
            if (renderPlayer.isPlaying()) {
                control_pane.setVisibility(View.VISIBLE);
                control_play.setVisibility(View.VISIBLE);
                control_pause.setVisibility(View.GONE);
                renderPlayer.pause();
            } else {
                control_play.setVisibility(View.GONE);
                control_pause.setVisibility(View.VISIBLE);
                renderPlayer.start();
                HideControllerPanel();
                View curView = dpsActivity.getCurrentFocus();
                if(null != curView)
                {
                    curView.setFocusable(false);
                }
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            CancelHideCtrlTimer();
            if (renderPlayer.isPlaying()) {
                control_pane.setVisibility(View.VISIBLE);
                int nCurPos = renderPlayer.getCurrentPosition();
                // Clamps so the target never goes below 0; for example, a position of 12000 ms
                // becomes 30000, and seekTo(0) follows.
                if (30*1000 > nCurPos)
                    nCurPos = 30*1000;

                renderPlayer.seekTo(nCurPos - 30*1000);
                HideControllerPanel();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            CancelHideCtrlTimer();
            if (renderPlayer.isPlaying()) {
                control_pane.setVisibility(View.VISIBLE);
                int nCurPos = renderPlayer.getCurrentPosition();
                // Near the end the target becomes duration minus 2 s. For example, with a duration
                // of 600000 and a position of 590000, the position is reset to 568000 and
                // seekTo(598000) follows.
                if ((renderPlayer.getDuration() - 30*1000) <= nCurPos)
                    nCurPos = renderPlayer.getDuration() - 2*1000 - 30*1000;

                renderPlayer.seekTo(nCurPos+ 30*1000);
                HideControllerPanel();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // Speed moves in 0.25 steps from the value in DpsInfoStore, e.g. 1.0, 1.25 and so on
            // up to 2.0. Each step is exact in binary floating point, so the equality checks
            // against 2.0 and 0.5 stop at the bounds.
            if(2.0f == DpsInfoStore.ijkPlayerSpeed)
            {
                Toast.makeText(dpsActivity, "最大倍速2.0",Toast.LENGTH_SHORT).show();
            }
            else if(null != renderPlayer){
                DpsInfoStore.ijkPlayerSpeed += 0.25f;
                renderPlayer.setSpeed(DpsInfoStore.ijkPlayerSpeed);
                Toast.makeText(dpsActivity, "设置倍速" + DpsInfoStore.ijkPlayerSpeed,Toast.LENGTH_SHORT).show();
            }
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            if(0.5f == DpsInfoStore.ijkPlayerSpeed)
            {
                Toast.makeText(dpsActivity, "最小倍速0.5",Toast.LENGTH_SHORT).show();
            }
            else if(null != renderPlayer){
                DpsInfoStore.ijkPlayerSpeed -= 0.25f;
                renderPlayer.setSpeed(DpsInfoStore.ijkPlayerSpeed);
                Toast.makeText(dpsActivity, "设置倍速" + DpsInfoStore.ijkPlayerSpeed,Toast.LENGTH_SHORT).show();
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Half a second after start, showRunnable runs and begins the 5 s hide timer. The runnable is
     * created once and reused by MSG_SET_PROGRESS.
     */
    public void onStart() {
        if(!bNetworkAvailable)
            return;
        if (null == showRunnable) {
            showRunnable = new Runnable() {
                @Override
                public void run() {
                    HideControllerPanel();
                }
            };
        }
        playHandler.postDelayed(showRunnable, 500);
    }

    /**
     * Releases the player but keeps the reference, so onDestroy can release again and unbind the
     * DMR service.
     */
    public void onStop() {
        if (null != renderPlayer) {
            renderPlayer.release();
        }

        if (null != showRunnable) {
           playHandler.removeCallbacks(showRunnable);
        }
    }

    /**
     * Ends the projection before releasing the player. Both runnables are removed so nothing runs
     * against the released player. renderPlayer is nulled last, after unBindDMRService, so that
     * the earlier null checks still see it.
     */
    public void onDestroy() {
        if(null != client)
        {
            client.EndProjection(projectionId);
        }

        if (null != renderPlayer )
        {
            renderPlayer.release();
        }
        IjkMediaPlayer.native_profileEnd();

        if (null != showRunnable)
        {
           playHandler.removeCallbacks(showRunnable);

        }

        if (null != mUpdateProgressRunnable)
        {
           mMainHandler.removeCallbacks(mUpdateProgressRunnable);
        }


        if(null != renderPlayer) {
            renderPlayer.unBindDMRService();
            renderPlayer = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if(null != renderPlayer)
        {
            renderPlayer.setSurfaceHolder(holder);//给加上setSurfaceHolder

        }

        // Needs both the intent URL and a player; clearing the URL stops later size changes from
        // reloading the same stream.
        if(null != dpsServiceStartingUrl) {
            if (null != renderPlayer) {
                renderPlayer.SetDataSource("", 0, dpsServiceStartingUrl, "object.item.videoItem", "");
                dpsServiceStartingUrl = null;
            }
        }


    }

    /**
     * Hands the new holder over straight away; surfaceChanged hands it again and may also start
     * playback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(null != renderPlayer)
        {
            renderPlayer.setSurfaceHolder(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs on the Timer's thread and only sends what=1 to handler, so the panel is changed by
     * handler's thread rather than the timer thread.
     */
    private class  HideCtrlTimeTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
           handler.sendMessage(msg);
        }
    }
    /**
     * Cancelling and nulling lets HideControllerPanel and the tap branch tell whether a hide is
     * pending.
     */
    private void CancelHideCtrlTimer()
    {
        if(null != timer){
            timer.cancel();
            timer = null;
        }

    }
    //launch the timer task to hide the control pane
    private void HideControllerPanel()
    {
        // An earlier timer still pending is cancelled, so only one hide is scheduled.
        CancelHideCtrlTimer();

        // Timer.cancel makes a Timer unusable, so each schedule needs a new instance.
        timer = new Timer();

        //设置自动隐藏工具条
        int nTimeout = 5*1000; //获取默认超时时间
        timer.schedule(new HideCtrlTimeTask(), nTimeout);
    }


    /**
     * Fades the panel out over 1 s and sets it GONE. Other code checks only for VISIBLE, so GONE
     * and INVISIBLE both count as hidden there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AlphaAnimation ap = new AlphaAnimation(1, 0);//渐变动画
                ap.setDuration(1000);
                // 由显示变隐藏动画
                if ( control_pane.getVisibility() == View.VISIBLE) {

                   control_pane.startAnimation(ap);
                   control_pane.setVisibility(View.GONE);//GONE

                }
                // Clears the finished timer so the next HideControllerPanel starts from a null
                // timer.
                CancelHideCtrlTimer();
            }
            super.handleMessage(msg);
        }
    };

}
