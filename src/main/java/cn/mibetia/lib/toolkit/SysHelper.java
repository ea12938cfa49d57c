/*
 * Finds a local TCP port in the dynamic range that can currently be bound. It binds one shared
 * Socket to each candidate in turn and returns the port of the first successful binding after
 * closing that socket.
 */
package cn.mibetia.lib.toolkit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

//==========================
//  系统助手
//==========================
public class SysHelper {

    private Socket socket;

    public int GetFreePort() {
        int startPort = 49152;
        int endPort = 65535;

        // Scans 49152 through 65534 and returns 0 when no port binds.
        for (int i = startPort; i < endPort; i++) {
            boolean isOk = checkPort(i);
            if (isOk) {
                return freePort();
            }
        }
        return 0;
    }

    //Socket检测端口 是否被占用
    private boolean checkPort(int port) {
        try {
            if (socket == null) socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(port);
            socket.bind(address);
            return true;
        } catch (IOException e) {
            Logger.i(port + ":" + e.getMessage());
            try {
                // Closing and nulling the socket lets the next attempt create a fresh Socket.
                socket.close();
                socket = null;
            } catch (IOException ex) {
                Logger.i(ex.getMessage());
            }
            return false;
        }
    }

    //Socket的绑定端口
    private int freePort() {
        if (socket == null || socket.isClosed()) {
            return -1;
        }

        int port = socket.getLocalPort();
        try {
            // The socket is closed before the port is returned, so the caller receives a port
            // number, not a held binding.
            socket.close();
            socket = null;
        } catch (IOException e) {
            Logger.i(e.getMessage());
        }

        return port;
    }

}
