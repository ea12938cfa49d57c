/*
 * Static debug logging to Logcat: every printing method returns at once unless WozGlobal's debug
 * flag is on, the Object overloads serialize with Jackson and pass the JSON text on, and the
 * String overloads frame the text between separator lines and cut it into rows of at most 120
 * characters. The nested adapters each write one message, either to Logcat or appended to a file
 * in the app's files directory, without checking the debug flag.
 */
package cn.veldera.lib.wozkit;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static String tag = "mibetia";
    /**
     * Maximum characters per logged row; it also sets the separator width.
     */
    private static int lineLength=120;

    public static void i(String txt){
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if(txt==null){
            txt="null";
        }
        i(tag,txt);
    }

    /**
     * 详细打印
     * @param tag
     * @param txt
     */
    public static void i(String tag, String txt) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if (tag == null) {
            tag = Logger.tag;
        }

        if (txt == null) {
            txt = "null";
        }

        String separator = getDotted();

        long len = txt.length();
        Log.i(tag, "Logger.i\n\n");

        Log.i(tag, separator);

        // Text of at most lineLength characters goes out as one row; longer text is cut from the
        // front, so 250 characters print as rows of 120, 120 and 10.
        if(len<lineLength || len== Logger.lineLength){
            Log.i(tag,txt);
        }else{
            while(txt.length()>Logger.lineLength){
                String leftStr=txt.substring(0,Logger.lineLength);
                txt= txt.substring(Logger.lineLength);
                Log.i(tag, leftStr);
            }
            Log.i(tag, txt);
        }

        Log.i(tag, separator);
    }

    public static void o(String tag, Object obj) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if (tag == null) {
            tag = Logger.tag;
        }
        if (obj == null) {
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            i(tag, mapper.writeValueAsString(obj));
        } catch (IOException e) {
            Log.e("Logger",e.getMessage());
        }
    }

    public static void o(Object obj) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if(obj==null){
            return;
        }
        o(tag,obj);
    }

    /**
     * Any single argument, a String included, resolves to this overload and is then
     * JSON-serialized in e(String, Object).
     */
    public static void e(Object obj) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if(obj==null){
            return;
        }
        e(tag,obj);
    }

    public static void e(String tag, Object obj) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if (tag == null) {
            tag = Logger.tag;
        }
        if (obj == null) {
            return;
        }

        // A String is serialized too, so it is logged as a quoted JSON string: abc prints as
        // "abc". Jackson's processing exceptions are IOExceptions, so serialization failures end
        // up in the catch below.
        ObjectMapper mapper = new ObjectMapper();
        try {
            e(tag, mapper.writeValueAsString(obj));
        } catch (IOException e) {
            Log.e("Logger",e.getMessage());
        }
    }

    public static void e(String tag, String txt) {
        if(!WozGlobal.GetInstance().isDebug()){
            return;
        }
        if (tag == null) {
            tag = Logger.tag;
        }

        if (txt == null) {
            txt = "null";
        }

        String separator = getDotted();

        long len = txt.length();
        Log.e(tag, "Logger.e\n\n");

        Log.e(tag, separator);

        if(len<lineLength || len== Logger.lineLength){
            Log.e(tag,txt);
        }else{
            while(txt.length()>Logger.lineLength){
                String leftStr=txt.substring(0,Logger.lineLength);
                txt= txt.substring(Logger.lineLength);
                Log.e(tag, leftStr);
            }
            Log.e(tag, txt);
        }

        Log.e(tag, separator);
    }

    private static String getDotted(){
        StringBuffer line = new StringBuffer();
        // The loop starts at 1, so the separator holds lineLength - 1 = 119 equals signs.
        for(int i = 1; i< Logger.lineLength; i++){
            line.append("=");
        }

        return line.toString();
    }

    /**
     * WozLogger 的日志适配器
     */
    public interface LogAdapter {
        void log(int priority, String tag, String message);
    }

    /**
     * 输出到 Logcat
     */
    public static class LogcatLogAdapter implements LogAdapter {
        @Override
        public void log(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    }

    /**
     * 追加写入应用文件目录下的 logs/woz.log
     */
    public static class DiskLogAdapter implements LogAdapter {
        @Override
        public void log(int priority, String tag, String message) {
            // The result of mkdirs is ignored; if the directory cannot be created, the FileWriter
            // below fails and the IOException is logged.
            File dir = new File(WozGlobal.GetInstance().getAppContext().getFilesDir(), "logs");
            dir.mkdirs();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            // Opened in append mode and closed after each message, so lines accumulate across
            // calls and launches.
            try (FileWriter writer = new FileWriter(new File(dir, "woz.log"), true)) {
                writer.write(time + " " + priority + " " + tag + ": " + message + "\n");
            } catch (IOException e) {
                Log.e("Logger", e.getMessage());
            }
        }
    }
}
