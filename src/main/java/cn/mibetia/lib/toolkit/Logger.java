/*
 * Writes to Android logcat under a default tag, framing each message between two rows of '=' and
 * splitting long text into 120-character lines. The i and e families mirror each other at info and
 * error level; the Object overloads serialize their argument to JSON with Jackson and pass the
 * string on to the String overloads.
 */
package cn.mibetia.lib.toolkit;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

//====================================
//||  日志助手
//====================================
public class Logger {
    private static String tag = "mibetia";

    //输出日志
    public static void i(String msg) {
        msg = (msg == null) ? "null" : msg;
        i(tag, msg);
    }

    //输出日志
    public static void i(String tag, String msg) {
        tag = (tag == null) ? Logger.tag : tag;
        msg = msg == null ? "null" : msg;
        StringBuffer sb = new StringBuffer();
        // The loop starts at 1, so the separator row holds 119 '=' characters.
        for (int index = 1; index < 120; index++) {
            sb.append("=");
        }
        //当内容太多时需要 拆分打印
        long lenght = msg.length();
        long maxChatNum = 120;
        Log.i(tag, "Logger.i\n\n");
        Log.i(tag, sb.toString());
        // The non-short-circuit | here is equivalent to <=, so messages of up to 120 characters go
        // out in a single call.
        if (lenght < maxChatNum | lenght == maxChatNum) {
            Log.i(tag, msg);
        } else {
            //优化打印
            while (true) {
                int v = 120;
                // For example, a 250-character message prints as 120 and 120 characters, then the
                // final 10 after the loop.
                if (msg.length() <= v) break;
                String subMsg = msg.substring(0, v);
                msg = msg.substring(v);
                Log.i(tag, subMsg);
            }
            Log.i(tag, msg);
        }
        Log.i(tag, sb.toString());
    }

    //====================================
    //||json格式输出
    //====================================
    public static void o(String from, Object v) {
        from = from == null ? tag : from;
        // A null object prints nothing, and a serialization failure is swallowed, so nothing is
        // logged in that case either.
        if (v == null) return;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String msg = mapper.writeValueAsString(v);
            i(from, msg);
        } catch (IOException e) {
        }
    }

    public static void o(Object v) {
        if (v == null) return;
        o(tag, v);
    }

    //====================================
    //||e日志输出
    //====================================
    public static void e(Object v) {
        if (v == null) return;
        // Because v is typed Object, this call reaches e(String, Object) and is JSON-serialized
        // even when a String is passed, so e("abc") logs the quoted, JSON-escaped text "abc".
        e(tag, v);
    }

    public static void e(String title, Object v) {
        title = title == null ? tag : title;
        if (v == null) return;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String msg = mapper.writeValueAsString(v);
            e(title, msg);
        } catch (IOException e) {
        }
    }

    public static void e(String title, String msg) {
        title = (title == null) ? tag : title;
        msg = (msg == null) ? "null" : msg;
        StringBuffer sb = new StringBuffer();
        for (int index = 1; index < 120; index++) {
            sb.append("=");
        }

        //当内容太多时需要 拆分打印
        long lenght = msg.length();
        long maxChatNum = 120;
        //开始打印
        Log.e(title, "Logger.e\n\n");
        Log.e(title, sb.toString());
        if (lenght < maxChatNum | lenght == maxChatNum) {
            Log.e(title, msg);
        } else {
            //优化打印
            while (true) {
                int v = 120;
                if (msg.length() <= v) break;
                String subMsg = msg.substring(0, v);
                msg = msg.substring(v);
                Log.e(title, subMsg);
            }
            Log.e(title, msg);
        }
        Log.e(title, sb.toString());
    }

}
