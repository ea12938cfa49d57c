package com.garnelor.dlna.service;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The renderer service's binder interface, written by hand in the AIDL style. The service and its
 * clients run in one process, so asInterface hands back the service's own object.
 */
public interface IDMRService extends IInterface {

    // What the service sends to the handler that a RenderPlayer registers.
    int CMD_SET_URI = 1;   // obj: String[]{uri, upnpClass, metadata}
    int CMD_PLAY = 2;
    int CMD_PAUSE = 3;
    int CMD_SEEK = 4;      // arg1: position in ms
    int CMD_STOP = 5;

    void setRenderFriendlyName(String name, boolean restart) throws RemoteException;

    // The handler that receives the CMD_* messages; null detaches it.
    void setRenderHandler(Handler handler) throws RemoteException;

    // Transport state for the controller: "PLAYING", "PAUSED_PLAYBACK", "STOPPED", "TRANSITIONING".
    void setPlayState(String state) throws RemoteException;

    void setProgress(int positionMs, int durationMs) throws RemoteException;

    // Announces the renderer on the network again.
    void broadcast() throws RemoteException;

    abstract class Stub extends Binder implements IDMRService {
        private static final String DESCRIPTOR = "com.garnelor.dlna.service.IDMRService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDMRService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IDMRService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
