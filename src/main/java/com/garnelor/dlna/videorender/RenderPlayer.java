/*
 * Connects a DLNA renderer service to an IjkMediaPlayer and a player activity. startRender binds
 * DMRService; once connected, the service's CMD_* messages reach renderHandler on the main thread
 * and drive SetDataSource, start, pause, seekTo and release. Events from the media player and a
 * once-a-second ticker become MSG_* messages on videoMainHandler; the activity answers by calling
 * setPlayInfo and setProgress, which send playState and the position back to the service. A video
 * waits for setSurfaceHolder before it is opened, and the static registered field records which
 * instance last gave the service its handler.
 */
package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.veldera.player.base.DpsInfoStore;
import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.service.IDMRService;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Plays what a controller pushes to the renderer. It binds DMRService, registers a handler for the
 * service's CMD_* messages, plays with IjkMediaPlayer and posts the MSG_* codes of the player
 * activities (GarneLorPlayer, DpsDlnaPlayer, ...) to videoMainHandler. State and progress go back
 * to the service, which answers the controller.
 */
public class RenderPlayer implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnVideoSizeChangedListener {
    static final String TAG = "RenderPlayer";

    // The codes the player activities switch on.
    static final int MSG_SET_TITLE = 0;
    static final int MSG_SET_PLAYINFO = 2;
    static final int MSG_SET_POSITION = 3;
    /**
     * Sent with arg1 0 when the service accepted the handler, 1 when binding or registering failed
     * (see postStatus).
     */
    static final int MSG_SET_DMRSTATUS = 5;
    static final int MSG_VIDEO_SIZE_CHANGE = 7;
    static final int MSG_VIDEO_STOP = 8;
    static final int MSG_MEDIA_TYPE_MUSIC = 9;
    static final int MSG_MEDIA_TYPE_IMAGE = 10;
    static final int MSG_MEDIA_TYPE_VIDEO = 11;
    static final int MSG_INFO_BUFFERING_START = 12;
    static final int MSG_INFO_BUFFERING_END = 13;
    static final int MSG_INFO_VIDEO_RENDERING_START = 14;

    // The player whose handler the service holds; a newer one may have replaced this one's.
    private static RenderPlayer registered = null;

    /**
     * release does not clear it, so after a picture has been announced start can still report
     * PLAYING for it.
     */
    public String playingUrl = null;
    public Handler videoMainHandler = null;

    private final Activity activity;
    private IDMRService dmrService = null;
    private boolean bound = false;
    private IjkMediaPlayer player = null;
    private SurfaceHolder surfaceHolder = null;
    private boolean isVideo = false;
    /**
     * Set when a video arrives before any surface; setSurfaceHolder then calls open.
     */
    private boolean waitingForSurface = false;
    private boolean prepared = false;
    /**
     * A pause that comes before the player is prepared clears this, so onPrepared reports
     * PAUSED_PLAYBACK instead of starting.
     */
    private boolean playWhenReady = true;
    private int videoW = 0;
    private int videoH = 0;
    /**
     * A UPnP AVTransport state string: STOPPED, TRANSITIONING, PLAYING or PAUSED_PLAYBACK.
     */
    private String playState = "STOPPED";

    // Receives the service's commands on the main thread.
    private final Handler renderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj holds the URL, the UPnP class and the metadata, in that order; title and
                // flags are passed as "" and 0.
                case IDMRService.CMD_SET_URI: {
                    String[] item = (String[]) msg.obj;
                    SetDataSource("", 0, item[0], item[1], item[2]);
                    break;
                }
                case IDMRService.CMD_PLAY:
                    start();
                    break;
                case IDMRService.CMD_PAUSE:
                    pause();
                    break;
                case IDMRService.CMD_SEEK:
                    seekTo(msg.arg1);
                    break;
                // release already reports STOPPED to the service; MSG_VIDEO_STOP then lets the
                // activity leave its playing screen.
                case IDMRService.CMD_STOP:
                    release();
                    notifyPlayer(MSG_VIDEO_STOP);
                    break;
            }
        }
    };

    // Reports the position once a second while a player exists.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            notifyPlayer(MSG_SET_POSITION);
            // Reposts itself each second until release removes it, including while paused; open
            // posts it once per player, after a release.
            renderHandler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            dmrService = IDMRService.Stub.asInterface(binder);
            if (dmrService == null) {
                postStatus(1);
                return;
            }
            try {
                // Registering the handler is what makes the service start sending commands; a
                // RemoteException here is reported as a failed start.
                dmrService.setRenderHandler(renderHandler);
                registered = RenderPlayer.this;
            } catch (RemoteException e) {
                postStatus(1);
                return;
            }
            postStatus(0);
            // A pushed item arrives right after the handler is set; without one, the player warns.
            if (videoMainHandler != null) {
                videoMainHandler.sendEmptyMessageDelayed(MSG_SET_TITLE, 1000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dmrService = null;
        }
    };

    public RenderPlayer(Activity activity) {
        this.activity = activity;
    }

    public void setVideoMainHandler(Handler handler) {
        videoMainHandler = handler;
    }

    /**
     * A false result from bindService is reported at once as status 1; success is reported later,
     * from onServiceConnected.
     */
    public void startRender(Activity activity) {
        Intent intent = new Intent().setClassName(activity, "com.garnelor.dlna.service.DMRService");
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            postStatus(1);
        }
    }

    public void unBindDMRService() {
        if (!bound) {
            return;
        }
        // Only the instance that last registered clears the service's handler, so unbinding an
        // older player leaves a newer player's handler in place.
        if (dmrService != null && registered == this) {
            registered = null;
            try {
                dmrService.setRenderHandler(null);
            } catch (RemoteException e) {
                Log.e(TAG, "setRenderHandler", e);
            }
        }
        activity.unbindService(connection);
        bound = false;
        dmrService = null;
    }

    /**
     * Opens a pushed item; its media type is the one DMRService gives the UPnP class. A video
     * waits for a surface.
     */
    public void SetDataSource(String title, int flags, String url, String upnpClass, String metadata) {
        // Any earlier item is released first, which also stops the position ticker and reports
        // STOPPED.
        release();
        playingUrl = url;
        // Type 2 is a picture and only the MSG_MEDIA_TYPE_IMAGE message is sent, 0 is a video,
        // anything else is played as music.
        int type = DMRService.mediaType(upnpClass);
        isVideo = type == 0;
        if (type == 2) {
            notifyPlayer(MSG_MEDIA_TYPE_IMAGE);
            return;
        }
        notifyPlayer(isVideo ? MSG_MEDIA_TYPE_VIDEO : MSG_MEDIA_TYPE_MUSIC);
        playWhenReady = true;
        reportState("TRANSITIONING");
        // Music needs no surface and opens at once; a video opens here only if a surface is
        // already known.
        if (!isVideo || surfaceHolder != null) {
            open();
        } else {
            waitingForSurface = true;
        }
    }

    private void open() {
        waitingForSurface = false;
        player = new IjkMediaPlayer();
        // The speed comes from DpsInfoStore.ijkPlayerSpeed; setSpeed changes it only for the
        // current player.
        player.setSpeed(DpsInfoStore.ijkPlayerSpeed);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnVideoSizeChangedListener(this);
        try {
            player.setDataSource(playingUrl);
            if (isVideo) {
                player.setDisplay(surfaceHolder);
            }
            // prepareAsync returns at once; onPrepared sets prepared, and until then the position,
            // duration, seek and track calls do nothing or return 0.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + playingUrl, e);
            // A failed open goes through onError, so it is released and the activity gets
            // MSG_VIDEO_STOP just as for a playback error.
            onError(player, 1, 0);
            return;
        }
        renderHandler.post(positionTicker);
    }

    /**
     * Called as the activity's surface appears; it either opens the waiting video or moves an open
     * video to the new holder.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (waitingForSurface) {
            open();
        } else if (player != null && isVideo) {
            player.setDisplay(holder);
        }
    }

    public void release() {
        waitingForSurface = false;
        renderHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        videoW = 0;
        videoH = 0;
        // Told at once: the activity may be closing and no longer handle MSG_SET_PLAYINFO.
        playState = "STOPPED";
        // Reported straight to the service instead of through MSG_SET_PLAYINFO, because a closing
        // activity may no longer handle that message.
        setPlayInfo();
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null && prepared ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? (int) player.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        }
    }

    public void start() {
        playWhenReady = true;
        if (player != null && prepared) {
            player.start();
            reportState("PLAYING");
        } else if (player == null && playingUrl != null && !isVideo) {
            reportState("PLAYING"); // a picture
        }
    }

    public void pause() {
        playWhenReady = false;
        if (player != null && prepared) {
            player.pause();
            reportState("PAUSED_PLAYBACK");
        }
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    public int getVideoW() {
        return videoW;
    }

    public int getVideoH() {
        return videoH;
    }

    /** 1-based number of the selected track among the tracks of that type; 0 when none. */
    public int getSelectedTrack(int trackType) {
        if (player == null || !prepared) {
            return 0;
        }
        try {
            int selected = player.getSelectedTrack(trackType);
            IjkTrackInfo[] tracks = player.getTrackInfo();
            int n = 0;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == trackType) {
                    n++;
                    if (i == selected) {
                        return n;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getSelectedTrack", e);
        }
        return 0;
    }

    /** Names of the audio tracks, in order; selectTrack takes their 1-based number. */
    public ArrayList<String> getTrackInfo2ArrayList() {
        ArrayList<String> names = new ArrayList<>();
        if (player == null || !prepared) {
            return names;
        }
        try {
            for (IjkTrackInfo t : player.getTrackInfo()) {
                if (t.getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    String lang = t.getLanguage();
                    boolean named = lang != null && !lang.isEmpty() && !"und".equals(lang);
                    names.add(named ? lang : "音轨" + (names.size() + 1));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getTrackInfo", e);
        }
        return names;
    }

    /**
     * Uses the same 1-based audio numbering as getTrackInfo2ArrayList; 0 or a number past the last
     * audio track selects nothing.
     */
    public void selectTrack(int audioTrack) {
        if (player == null || !prepared) {
            return;
        }
        IjkTrackInfo[] tracks = player.getTrackInfo();
        int n = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO && ++n == audioTrack) {
                player.selectTrack(i);
                return;
            }
        }
    }

    /** Tells the service the transport state (the players call it on MSG_SET_PLAYINFO). */
    public void setPlayInfo() {
        if (dmrService != null) {
            try {
                dmrService.setPlayState(playState);
            } catch (RemoteException e) {
                Log.e(TAG, "setPlayState", e);
            }
        }
    }

    /** Tells the service the position (the players call it on MSG_SET_POSITION). */
    public void setProgress() {
        if (dmrService != null) {
            try {
                dmrService.setProgress(getCurrentPosition(), getDuration());
            } catch (RemoteException e) {
                Log.e(TAG, "setProgress", e);
            }
        }
    }

    /** Announces the renderer on the network again. */
    public void sendBroadcast() {
        if (dmrService != null) {
            try {
                dmrService.broadcast();
            } catch (RemoteException e) {
                Log.e(TAG, "broadcast", e);
            }
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // The size known at prepare time is forwarded through onVideoSizeChanged, with a 1:1
        // aspect ratio, so the activity can lay out the video before any size-change callback.
        prepared = true;
        if (isVideo && player.getVideoWidth() > 0) {
            onVideoSizeChanged(mp, player.getVideoWidth(), player.getVideoHeight(), 1, 1);
        }
        // Follows any play or pause that came while preparing.
        if (playWhenReady) {
            start();
        } else {
            reportState("PAUSED_PLAYBACK");
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        // A zero or negative size is ignored, keeping the last known one in getVideoW and
        // getVideoH.
        if (width <= 0 || height <= 0) {
            return;
        }
        videoW = width;
        videoH = height;
        notifyPlayer(MSG_VIDEO_SIZE_CHANGE);
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            notifyPlayer(MSG_INFO_BUFFERING_START);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            notifyPlayer(MSG_INFO_BUFFERING_END);
        } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            notifyPlayer(MSG_INFO_VIDEO_RENDERING_START);
        }
        // Every info code is reported as handled; only the buffering and first-frame codes reach
        // the activity.
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // The end of an item is handled like a stop: STOPPED goes to the service and
        // MSG_VIDEO_STOP to the activity.
        release();
        notifyPlayer(MSG_VIDEO_STOP);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e(TAG, "play error " + what + "/" + extra + ": " + playingUrl);
        release();
        notifyPlayer(MSG_VIDEO_STOP);
        // Returning true tells the player the error was handled, so no completion callback is
        // expected after it.
        return true;
    }

    /**
     * The state is stored first, so the activity's call to setPlayInfo sends the new value.
     */
    private void reportState(String state) {
        playState = state;
        notifyPlayer(MSG_SET_PLAYINFO);
    }

    private void postStatus(int failed) {
        if (videoMainHandler != null) {
            videoMainHandler.obtainMessage(MSG_SET_DMRSTATUS, failed, 0).sendToTarget();
        }
    }

    private void notifyPlayer(int what) {
        if (videoMainHandler != null) {
            videoMainHandler.sendEmptyMessage(what);
        }
    }
}
