/*
 * Receives length-prefixed video packets over TCP, feeds them to a decoder drawing on a Surface,
 * and sends input events back on the same socket. start creates and starts a decoder, then runs
 * startConnection on a new thread. touchevent and sendKeyevent pack input as big-endian ints into
 * the shared event slot, which that thread drains between frame reads. stop clears
 * LetServceRunning and waits for the thread to set is_stop, then stops the decoder, so start must
 * come first.
 */
package com.oblelio.dpsadb;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;

import com.oblelio.dpsadb.decoder.VideoDecoder;
import com.oblelio.dpsadb.model.ByteUtils;
import com.oblelio.dpsadb.model.MediaPacket;
import com.oblelio.dpsadb.model.VideoPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Dpsadb {
    private VideoDecoder videoDecoder;
    /**
     * Newest unsent input record, set on the caller's thread and taken with getAndSet on the
     * connection thread.
     */
    private final AtomicReference<byte[]> event = new AtomicReference<>();
    private int screenHeight,screenWidth;
    private Surface surface;
    private String serverAdr;
    private AtomicBoolean updateAvailable = new AtomicBoolean(false);
    private boolean first_time = true;
    /**
     * Set only when startConnection returns; volatile so the polling in stop sees it.
     */
    private volatile boolean is_stop = false;
    private AtomicBoolean LetServceRunning = new AtomicBoolean(true);

    public void start(Surface surface,String serverAdr,int height, int width){
        videoDecoder = new VideoDecoder();
        videoDecoder.start();
        is_stop = false;
        // Reset so the new decoder is configured from the new session's first config packet.
        first_time = true;
        LetServceRunning.set(true);
        this.serverAdr = serverAdr;
        this.screenHeight = height;
        this.screenWidth = width;
        this.surface = surface;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                startConnection();
            }
        });
        th.start();
    }

    public void stop(){
        LetServceRunning.set(false);
        // Polls every 100 ms; an unreachable server makes this last until all connection attempts
        // are used. An interrupt breaks the wait and stops the decoder at once.
        while (!is_stop){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        videoDecoder.stop();
    }

    public boolean touchevent(MotionEvent event, int src_width, int src_height, int dst_width, int dst_height){
        //调整触屏位置
        int[] tmp = new int[4];
        tmp[0] = event.getAction();
        tmp[1] = event.getButtonState();
        // The cast applies to getX before scaling, in int arithmetic: x 640.7, src 1280, dst 1920
        // gives 640 * 1920 / 1280 = 960. A zero src_width throws ArithmeticException.
        tmp[2] =  (int)event.getX() * dst_width / src_width;
        tmp[3] =  (int)event.getY() * dst_height / src_height ;

        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            int j = tmp[i];
            int k = 4 * i;
            // Big-endian: 960 (0x000003C0) becomes 00 00 03 C0; the byte cast keeps the low eight
            // bits, so the sign-extending shift is harmless.
            data[0 + k] = (byte) ((j & 0xFF000000) >> 24);
            data[1 + k] = (byte) ((j & 0x00FF0000) >> 16);
            data[2 + k] = (byte) ((j & 0x0000FF00) >> 8);
            data[3 + k] = (byte) ((j & 0x000000FF));
        }

        // Replaces any record not yet sent; the layout is action, button state, x, y.
        this.event.set(data);
        return true;
    }

    public void sendKeyevent(int keycode){
        int[] tmp = new int[1];
        tmp[0] = keycode;

        byte[] data = new byte[4];
        for (int i = 0; i < 1; i++) {
            int j = tmp[i];
            int k = 4 * i;
            data[0 + k] = (byte) ((j & 0xFF000000) >> 24);
            data[1 + k] = (byte) ((j & 0x00FF0000) >> 16);
            data[2 + k] = (byte) ((j & 0x0000FF00) >> 8);
            data[3 + k] = (byte) ((j & 0x000000FF));
        }
        // Shares the slot with touch records, so only the later of the two survives. Records are
        // sent with no length prefix, so 4-byte and 16-byte records differ only in size.
        this.event.set(data);
    }

    private void startConnection(){
        Socket clientSocket = null;
        int times = 50;
        VideoPacket.StreamSettings stream_set = null;
        while (times != 0){   // 最多50次尝试,每次间隔100毫秒
            try {
                // Fixed port 7007; a failed connect costs one attempt.
                clientSocket = new Socket(serverAdr, 7007);
                DataInputStream ins = new DataInputStream(clientSocket.getInputStream());
                DataOutputStream ous = new DataOutputStream(clientSocket.getOutputStream());

                // Polling available() instead of blocking lets pending input go out while no frame
                // arrives.
                while (LetServceRunning.get()) {
                    try {
                        byte[] pending = event.getAndSet(null);
                        if (pending != null) {
                            ous.write(pending, 0, pending.length);
                        }
                        if(ins.available()>0){
                            byte[] data;
                            //先读取长度信息
                            byte[] info = new byte[4];
                            // A frame is a 4-byte length, decoded by ByteUtils.bytesToInt,
                            // followed by that many packet bytes.
                            ins.readFully(info, 0, 4);
                            int frame_len = ByteUtils.bytesToInt(info);
                            //读取数据
                            data = readFrame(ins, frame_len);

                            VideoPacket pkt = VideoPacket.fromArray(data);
                            // Non-video packets are skipped by restarting the session loop.
                            if (pkt.type != MediaPacket.Type.VIDEO)
                                continue;
                            data = pkt.data;

                            // The decoder is configured once per start from SPS and PPS parsed out
                            // of the first CONFIG packet. Packets before it, and later CONFIG
                            // packets, go to decodeSample.
                            if (first_time && (pkt.flag == VideoPacket.Flag.CONFIG || updateAvailable.get())) {
                                if (!updateAvailable.get())
                                    stream_set = VideoPacket.getStreamSettings(data);
                                updateAvailable.set(false);
                                first_time = false;
                                videoDecoder.configure(surface, this.screenWidth, this.screenHeight, stream_set.sps, stream_set.pps);
                            } else if (pkt.flag != VideoPacket.Flag.END) {
                                if (LetServceRunning.get()) {
                                    // Every sample is queued with timestamp 0 and the packet's own
                                    // flag.
                                    videoDecoder.decodeSample(data, 0, data.length, 0, pkt.flag.getFlag());
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A read or write error (connection closed or reset, frame cut short) ends the session
                        break;
                    }
                }
                try{clientSocket.close();} catch (IOException e) {e.printStackTrace();}
                // A session that ended is not retried.
                times = 0;
            } catch (IOException e) {
                // Covers failed connects and stream setup; 50 attempts 100 ms apart.
                times --;
                try { Thread.sleep(100); } catch (InterruptedException ee) {}
            }finally {
                if (clientSocket != null)
                    try{ clientSocket.close();} catch (IOException e) { e.printStackTrace(); }
            }
        }

        // Reached on every exit, including when all attempts fail, ending the wait in stop.
        is_stop = true;
    }

    /**
     * Reads exactly len bytes in chunks of at most 65536, e.g. len 150000 reads 65536, 65536,
     * 18928. A len of 0 returns an empty array, and early end of stream throws EOFException,
     * ending the session.
     */
    private static byte[] readFrame(DataInputStream ins, int len) throws IOException {
        if (len < 0)
            throw new IOException("Invalid frame length: " + len);
        byte[] buf = new byte[Math.min(len, 65536)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            ins.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void setVideoMainHandler(Handler handler){
        // Has effect only after start, and each start makes a new decoder, so the handler must be
        // set again.
        if (videoDecoder!=null){
            videoDecoder.videoMainHandler=handler;
        }
    }
    public int getVideoWidth(){
        if (videoDecoder!=null){
            return videoDecoder.videoWidth;
        }
        // Fallback sizes until start has created a decoder.
        return 1280;
    }
    public int getVideoHeight(){
        if (videoDecoder!=null){
            return videoDecoder.videoHeight;
        }
        return 720;
    }
}
