/*
 * Owns one DmrStack at a time and is its listener. Each controller command becomes a Message for
 * the registered render handler, or waits in pending until one registers and the queue is flushed
 * in order. A new URI drops the commands still queued and starts the player Activity on the main
 * thread only when no handler is registered. Binder calls from the player feed the stack its name,
 * state and progress.
 */
package com.garnelor.dlna.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.veldera.lib.RxEventBus;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.player.base.evmsg.StartDlnaState;

import com.garnelor.dlna.dmr.DmrStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The DLNA renderer service. Started, it runs the DLNA stack on DpsInfoStore's port with the stored
 * name and UUID and emits StartDlnaState. A controller's pushed URI starts the player Activity
 * (unless a player is up already); the URI and the transport commands go to the handler the player's RenderPlayer registers through
 * IDMRService (queued until one registers). Custom actions are emitted as DpsActionRequest.
 */
public class DMRService extends Service implements DmrStack.Listener {

    private static final String TAG = "DMRService";

    private DmrStack stack;
    private Handler renderHandler;
    /**
     * Its own lock also guards renderHandler, so a command is either sent to the current handler
     * or queued, never lost between the two.
     */
    private final List<Message> pending = new ArrayList<>();
    /**
     * Activity starts are posted here so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final IDMRService.Stub binder = new IDMRService.Stub() {
        @Override
        public void setRenderFriendlyName(String name, boolean restart) {
            // The name is stored even when no stack runs, so the next start uses it.
            DpsInfoStore.setMediaRenderName(DMRService.this, name);
            if (stack != null) {
                stack.setFriendlyName(name);
                if (restart) stack.announce();
            }
        }

        @Override
        public void setRenderHandler(Handler handler) {
            // Flushing under the lock keeps queued commands ahead of anything a concurrent send
            // delivers; a null handler just detaches, and later commands queue again.
            synchronized (pending) {
                renderHandler = handler;
                if (handler != null) {
                    for (Message m : pending) handler.sendMessage(m);
                    pending.clear();
                }
            }
        }

        @Override
        public void setPlayState(String state) {
            // These calls do nothing while no stack is running.
            if (stack != null) stack.setTransportState(state);
        }

        @Override
        public void setProgress(int positionMs, int durationMs) {
            if (stack != null) stack.setProgress(positionMs, durationMs);
        }

        @Override
        public void broadcast() {
            if (stack != null) stack.announce();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start requests reuse the running stack; after a failure stack stays null, so
        // the next start tries again.
        if (stack == null) {
            int port = DpsInfoStore.getPort();
            try {
                stack = new DmrStack(port, DpsInfoStore.getMediaRenderName(this),
                        DpsInfoStore.getMediaRenderUUID(this), this);
                DpsInfoStore.dlnaIp = DpsInfoStore.getHostIp();
                RxEventBus.GetInstance().emit(new StartDlnaState(true, ""));
            } catch (Exception e) {
                Log.e(TAG, "DLNA stack failed on port " + port, e);
                RxEventBus.GetInstance().emit(new StartDlnaState(false, "DLNA服务启动失败: " + e));
                // onDestroy then finds no stack to stop.
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (stack != null) {
            stack.stop();
            stack = null;
        }
        // The handler and queued commands are dropped so nothing reaches a player after the
        // service ends.
        synchronized (pending) {
            renderHandler = null;
            pending.clear();
        }
        super.onDestroy();
    }

    // Video 0, audio 1, image 2, from the UPnP class ("object.item.videoItem", ...).
    public static int mediaType(String upnpClass) {
        if (upnpClass == null) return 0;
        // Image is tested before audio: object.item.audioItem.musicTrack gives 1, and
        // object.container or null gives 0.
        if (upnpClass.contains("imageItem")) return 2;
        if (upnpClass.contains("audioItem")) return 1;
        return 0;
    }

    @Override
    public void onSetUri(String uri, String upnpClass, String metadata) {
        int type = mediaType(upnpClass);
        boolean playerUp;
        synchronized (pending) {
            pending.clear();  // commands meant for the previous media are dropped
            playerUp = renderHandler != null;
        }
        // The URI goes through the same queue, so a player started below gets CMD_SET_URI first
        // when it registers.
        send(IDMRService.CMD_SET_URI, 0, new String[]{uri, upnpClass, metadata});
        // A player that is up takes the new media itself (it switches its media type); else one starts.
        if (playerUp) return;
        mainHandler.post(() -> {
            Intent intent = new Intent(this, DpsPlayerDispenser.Get("dps_dlna_player", type));
            intent.putExtra("dmr_media_type", type);
            // NEW_TASK is needed because a Service has no task of its own to start an Activity in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    @Override
    public void onPlay() {
        send(IDMRService.CMD_PLAY, 0, null);
    }

    @Override
    public void onPause() {
        send(IDMRService.CMD_PAUSE, 0, null);
    }

    @Override
    public void onSeek(int positionMs) {
        send(IDMRService.CMD_SEEK, positionMs, null);
    }

    @Override
    public void onStop() {
        send(IDMRService.CMD_STOP, 0, null);
    }

    @Override
    public void onAction(String action, String parameter) {
        // Actions skip the handler queue and are emitted at once, whether or not a player is up.
        RxEventBus.GetInstance().emit(new DpsActionRequest(action, parameter));
    }

    private void send(int what, int arg1, Object obj) {
        // The message has no target yet; sendMessage sets it to the handler, and a queued one
        // waits in pending until then.
        Message m = Message.obtain(null, what, arg1, 0, obj);
        synchronized (pending) {
            if (renderHandler != null) {
                renderHandler.sendMessage(m);
            } else {
                pending.add(m);
            }
        }
    }
}
