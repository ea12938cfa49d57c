/*
 * Stand-in for the AirPlay engine's server (com.myair.airdps, a native library that cannot be had).
 * Plain: startServer opens a RAOP and an AirPlay listening port (free ports the system picks), so
 * getPort/getAirPort are real; it speaks no AirPlay and receives no mirror data.
 */
package com.myair.airdps;

import android.util.Log;

import cn.veldera.player.iDps.IMirrorDataListener;

import com.myair.airdps.player.AudioPlayer;
import com.myair.airdps.player.VideoPlayer;

import java.io.IOException;
import java.net.ServerSocket;

public class RaopServer {

    // The mirror session's decoder and audio player, created and cleared by MyAirdpsPlayer.
    public static VideoPlayer mVideoPlayer;
    public static AudioPlayer mAudioPlayer;

    private ServerSocket raopSocket;
    private ServerSocket airSocket;

    public void startServer() {
        stopServer();
        try {
            raopSocket = new ServerSocket(0);
            airSocket = new ServerSocket(0);
        } catch (IOException e) {
            Log.e("RaopServer", "start failed", e);
            stopServer();
        }
    }

    public void stopServer() {
        raopSocket = close(raopSocket);
        airSocket = close(airSocket);
    }

    // 0 when the server is not running.
    public int getPort() {
        return raopSocket == null ? 0 : raopSocket.getLocalPort();
    }

    public int getAirPort() {
        return airSocket == null ? 0 : airSocket.getLocalPort();
    }

    // No mirror data reaches the stand-in, so the listener is not kept.
    public void setMirrorDataListener(IMirrorDataListener listener) {
    }

    // The engine drops the client on that socket; the stand-in has no clients.
    public static void toDisconnectClient(int clientFd) {
        Log.i("RaopServer", "disconnect client " + clientFd);
    }

    private static ServerSocket close(ServerSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        return null;
    }
}
