package com.oblelio.dpsadb;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.concurrent.FutureTask;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.Dadb;
import okio.Buffer;

/**
 * Sets up adb mirroring on the phone, over adb's wireless port: pushes the phone-side server jar and
 * starts it, so that it serves the screen on port 7007 (see VideoPacket) for Dpsadb.
 */
public class SendCommands {
    private static final String TAG = "SendCommands";
    /** adbd's TCP port on a phone that has wireless debugging on ("adb tcpip 5555"). */
    public static final int ADB_PORT = 5555;
    public static final String SERVER_PATH = "/data/local/tmp/dpsadb-server.jar";
    public static final String SERVER_CLASS = "com.oblelio.dpsadb.server.Server";

    /**
     * Returns 0 once the server was started; 1 when the phone cannot be reached or refuses adb, 2
     * when the push or the start fails. The work runs on a thread of its own (Android forbids
     * network access on the main thread) and the caller waits for it. When base64Jar is no Base64
     * of a jar (the asset is missing), nothing is pushed and the jar already on the phone is started.
     */
    public int SendAdbCommands(Context context, byte[] base64Jar, String phoneIp, String dlnaIp, int bitRate, int size) {
        FutureTask<Integer> task = new FutureTask<>(() -> send(context, base64Jar, phoneIp, dlnaIp, bitRate, size));
        new Thread(task, TAG).start();
        try {
            return task.get();
        } catch (Exception e) {
            Log.e(TAG, "SendAdbCommands: " + e);
            return 1;
        }
    }

    private int send(Context context, byte[] base64Jar, String phoneIp, String dlnaIp, int bitRate, int size) {
        byte[] jar = null;
        try {
            jar = Base64.decode(base64Jar, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no server jar to push");
        }
        int step = 1;
        try (Dadb adb = Dadb.create(phoneIp, ADB_PORT, keyPair(context), 3000, 10000)) {
            adb.supportsFeature("shell_v2"); // connects
            step = 2;
            if (jar != null && jar.length > 0) {
                adb.push(new Buffer().write(jar), SERVER_PATH, 0644, System.currentTimeMillis());
            }
            AdbShellResponse response = adb.shell("CLASSPATH=" + SERVER_PATH + " nohup app_process / "
                    + SERVER_CLASS + " " + dlnaIp + " " + bitRate + " " + size + " >/dev/null 2>&1 &");
            Log.i(TAG, "server started on " + phoneIp + ", exit code " + response.getExitCode());
            return response.getExitCode() == 0 ? 0 : 2;
        } catch (Exception e) {
            Log.e(TAG, "adb to " + phoneIp + " failed: " + e);
            return step;
        }
    }

    /** The TV's adb key, made once in the app's files; the phone asks its user to allow it. */
    private static AdbKeyPair keyPair(Context context) {
        File privateKey = new File(context.getFilesDir(), "adbkey");
        File publicKey = new File(context.getFilesDir(), "adbkey.pub");
        if (!privateKey.exists()) {
            AdbKeyPair.generate(privateKey, publicKey);
        }
        return AdbKeyPair.read(privateKey, publicKey);
    }
}
