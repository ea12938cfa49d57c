/*
 * Downloads a picture from a URL on a worker thread, decodes it at most about 1920 pixels on its
 * longest side and draws it on the SurfaceView, scaled to fit and centred on black. setImageUrl
 * first looks in the optional LruCache, then loads in the background and hands the Bitmap back to
 * the main thread through mainHandler, where it is cached and shown. The Bitmap is kept in a field
 * so that surfaceCreated and surfaceChanged can draw it again once a surface exists or its size
 * changes.
 */
package com.garnelor.dlna.videorender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture at a URL on its surface, fitted and centred; pictures are kept in the cache
 * set with setCache.
 */
public class RemoteImageView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "RemoteImageView";
    private static final int MAX_SIDE = 1920;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LruCache<String, Bitmap> cache = null;
    private String imageUrl = null;
    Bitmap bitmap = null;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    /**
     * Only the latest URL is shown: a slower load for an earlier URL still fills the cache, but
     * the url.equals(imageUrl) check keeps it from replacing the newer picture.
     */
    public void setImageUrl(final String url) {
        imageUrl = url;
        Bitmap cached = (cache == null || url == null) ? null : cache.get(url);
        if (cached != null) {
            show(cached);
            return;
        }
        // The download runs off the main thread, and the cache and view are touched only inside
        // the posted runnable, on the main thread.
        new Thread(() -> {
            final Bitmap b = load(url);
            mainHandler.post(() -> {
                if (b == null) {
                    Log.e(TAG, "no picture at " + url);
                    return;
                }
                if (cache != null) {
                    cache.put(url, b);
                }
                if (url.equals(imageUrl)) {
                    show(b);
                }
            });
        }, TAG).start();
    }

    /**
     * Decodes in two passes, first for the bounds only, to choose a power-of-two inSampleSize; for
     * a 4000x3000 picture the loop goes 4000 > 1920, 2000 > 1920, then 1000, so the sample is 4
     * and the result is 1000x750. Any failure, including an unreadable picture whose bounds come
     * back negative, ends in null.
     */
    private static Bitmap load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            Log.e(TAG, "load " + url, e);
            return null;
        }
    }

    private void show(Bitmap b) {
        bitmap = b;
        draw();
    }

    /**
     * Fits the whole bitmap in the canvas: for a 1920x1080 canvas and a 1000x1000 bitmap the scale
     * is min(1.92, 1.08) = 1.08, giving 1080x1080 at (420, 0, 1500, 1080).
     */
    private void draw() {
        SurfaceHolder holder = getHolder();
        if (bitmap == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return; // drawn once the surface exists
        }
        Canvas canvas = holder.lockCanvas();
        // lockCanvas can return null even on a valid surface, so the draw is simply skipped.
        if (canvas == null) {
            return;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        int bw = (int) (bitmap.getWidth() * scale);
        int bh = (int) (bitmap.getHeight() * scale);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, new Rect((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2), null);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw();
    }

    /**
     * Nothing is held per surface; the next surfaceCreated draws the kept bitmap again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
