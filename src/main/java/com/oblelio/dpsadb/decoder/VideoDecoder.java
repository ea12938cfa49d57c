/*
 * Decodes an H.264 stream with MediaCodec straight onto a Surface. configure creates and starts
 * the codec with the SPS and PPS as csd-0 and csd-1, decodeSample queues input from the caller's
 * thread, and a drain thread started by start renders each output buffer and watches for format
 * changes, end of stream and codec failures. The codec and the running flag are volatile fields
 * shared between these threads; stop ends the drain thread and then stops and releases the codec.
 * Events go to videoMainHandler as plain message codes.
 */
package com.oblelio.dpsadb.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H.264 decoder of the phone's stream onto a Surface. Dpsadb's connection thread configures it and
 * queues samples; a thread of its own drains the output to the surface and reports to
 * videoMainHandler a size change (MSG_VIDEO_SIZE_CHANGE, videoWidth/videoHeight set first) and the
 * end of the stream or a decoder failure (MSG_VIDEO_STOP): the codes MyAirdpsPlayer switches on.
 */
public class VideoDecoder {
    private static final String TAG = "VideoDecoder";
    public static final int MSG_VIDEO_SIZE_CHANGE = 7;
    public static final int MSG_VIDEO_STOP = 8;

    public Handler videoMainHandler = null;
    /**
     * Stand at 1280x720 until the decoder's output format reports the real size.
     */
    public int videoWidth = 1280;
    public int videoHeight = 720;

    private volatile MediaCodec codec = null;
    private volatile boolean running = false;
    private Thread worker = null;

    /**
     * The drain thread idles in 10 ms sleeps until configure has set a codec, so start may come
     * before or after configure.
     */
    public void start() {
        running = true;
        worker = new Thread(this::drain, "VideoDecoder");
        worker.start();
    }

    /**
     * Waits up to 2 seconds for the drain thread before releasing the codec; a drain call that
     * fails on the released codec then ends quietly, since running is already false.
     */
    public void stop() {
        running = false;
        if (worker != null) {
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        MediaCodec c = codec;
        codec = null;
        if (c != null) {
            try {
                c.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            c.release();
        }
    }

    /**
     * csd0 and csd1 are the SPS and PPS with their start codes; a null one is left out of the
     * format. A failure is reported to the activity as MSG_VIDEO_STOP.
     */
    public void configure(Surface surface, int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        if (csd0 != null) format.setByteBuffer("csd-0", csd0);
        if (csd1 != null) format.setByteBuffer("csd-1", csd1);
        try {
            MediaCodec c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            c.configure(format, surface, null, 0);
            c.start();
            codec = c;
        } catch (Exception e) {
            Log.e(TAG, "configure failed: " + e);
            report(MSG_VIDEO_STOP);
        }
    }

    /**
     * Queues one sample; it is dropped when the decoder is not configured or has no free input
     * buffer within 10 ms.
     */
    public void decodeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        MediaCodec c = codec;
        if (c == null || !running) return;
        try {
            // The timeout is in microseconds: 10000 is 10 ms, after which the sample is dropped.
            int index = c.dequeueInputBuffer(10000);
            if (index < 0) return;
            ByteBuffer buffer = c.getInputBuffer(index);
            buffer.clear();
            buffer.put(data, offset, size);
            // flags are the MediaCodec buffer flags, so a config or end-of-stream packet reaches
            // the codec as such.
            c.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        } catch (IllegalStateException e) {
            Log.e(TAG, "decodeSample: " + e);
        }
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            MediaCodec c = codec;
            if (c == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            try {
                // Also waits at most 10 ms, so the loop checks running at least that often.
                int index = c.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = c.getOutputFormat();
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    report(MSG_VIDEO_SIZE_CHANGE);
                } else if (index >= 0) {
                    // true renders the buffer to the configured surface.
                    c.releaseOutputBuffer(index, true);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The end-of-stream flag stops the loop after the last frame is rendered;
                        // stop still has to release the codec.
                        running = false;
                        report(MSG_VIDEO_STOP);
                    }
                }
            } catch (IllegalStateException e) {
                // An exception after stop has cleared running comes from the codec being shut
                // down, so it is not reported.
                if (!running) return;
                Log.e(TAG, "decoder failed: " + e);
                running = false;
                report(MSG_VIDEO_STOP);
            }
        }
    }

    private void report(int what) {
        Handler h = videoMainHandler;
        if (h != null) h.sendEmptyMessage(what);
    }
}
