/*
 * All state is static and process-wide: nothing reaches any adapter while isDebug is false, and
 * otherwise each message goes, as a string under one tag, to every adapter in the order they were
 * added.
 */
package cn.veldera.lib.wozkit;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK日志：isDebug 为 true 时，把每条日志交给已添加的各个适配器
 */
public class WozLogger {
    public static boolean isDebug = false;

    private static final String TAG = "WozLogger";
    private static final List<Logger.LogAdapter> logAdapters = new ArrayList<>();

    public static void clearLogAdapters() {
        // The list itself is the lock for adding, clearing and logging, so a change never overlaps
        // a delivery loop.
        synchronized (logAdapters) {
            logAdapters.clear();
        }
    }

    public static void addLogAdapter(Logger.LogAdapter adapter) {
        synchronized (logAdapters) {
            logAdapters.add(adapter);
        }
    }

    public static void d(Object msg) {
        log(android.util.Log.DEBUG, msg);
    }

    public static void i(Object msg) {
        log(android.util.Log.INFO, msg);
    }

    public static void w(Object msg) {
        log(android.util.Log.WARN, msg);
    }

    public static void e(Object msg) {
        log(android.util.Log.ERROR, msg);
    }

    public static void json(Object obj) {
        // Checked before serialising, so no JSON work is done when logging is off.
        if (!isDebug) {
            return;
        }
        try {
            log(android.util.Log.DEBUG, new ObjectMapper().writeValueAsString(obj));
        } catch (Exception e) {
            // An object Jackson cannot serialise is reported at ERROR level with the exception's
            // message.
            log(android.util.Log.ERROR, e.getMessage());
        }
    }

    private static void log(int priority, Object msg) {
        if (!isDebug) {
            return;
        }
        synchronized (logAdapters) {
            for (Logger.LogAdapter adapter : logAdapters) {
                // String.valueOf turns a null message into the text null.
                adapter.log(priority, TAG, String.valueOf(msg));
            }
        }
    }
}
