/*
 * Finds a free local port by binding a probe Socket to each port from 49152 upward. The socket is
 * closed again after each try, so the returned port was only known to be free at the moment it was
 * probed.
 */
package cn.veldera.lib.player.core;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IpHelper {
    public String TAG = "IpHelper";
    /**
     * Reused across tries and set back to null after every close, so each try builds a new Socket.
     */
    public Socket socket;
    /* 从49152起查找第一个可绑定的端口，全部不可用时返回0 */
    public int GetFreePort() {
        int port = -1;
        for (int i = 49152; i < 65535; i++) {
            try {
                if (this.socket == null) {
                    this.socket = new Socket();
                }
                InetSocketAddress sa = new InetSocketAddress(i);
                // Binds to the wildcard address. A port already in use throws, which closes the
                // socket and moves on to the next port.
                this.socket.bind(sa);
            } catch (IOException e) {
                Log.i(TAG, i + ":" + e.getMessage());
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e1) {
                    Log.i(TAG, e1.getMessage());
                }
                continue;
            }
            if (this.socket != null && !this.socket.isClosed()) {
                port = this.socket.getLocalPort();
                try {
                    this.socket.close();
                    this.socket = null;
                } catch (IOException e) {
                    Log.i(TAG, e.getMessage());
                }
            }
            return port;
        }
        return 0;
    }
}
