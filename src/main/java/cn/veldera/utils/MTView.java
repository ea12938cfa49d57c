/*
 * Transparent SurfaceView, ordered on top of the window, that mirrors touch input received as
 * OnMotionEvent objects on RxEventBus. init subscribes, and each event starts a thread that locks
 * the canvas, clears it, and draws either one colored dot per pointer or the scaled pointer bitmap
 * before posting the frame. Detaching unsubscribes and sets released, and the next attach calls
 * init again to resubscribe. surfaceChanged sets the scale used for the dot size.
 */
package cn.veldera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.veldera.player.R;
import cn.veldera.lib.RxEventBus;

public class MTView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int MAX_TOUCHPOINTS = 10;
    private Paint[] touchPaints = new Paint[MAX_TOUCHPOINTS];
    private int colors[] = new int[MAX_TOUCHPOINTS];
    private Bitmap pointBmp;

    /**
     * Set from the longer surface side divided by 480; for example 1920x1080 gives 4.0, so dots
     * get a 20 px radius.
     */
    private float scale = 1;
    /**
     * Set when the view leaves its window and the bus subscription is disposed.
     */
    private boolean released = false;

    public MTView(Context context) {
        super(context);
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        init();
    }

    public MTView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        init();
    }

    private void init() {
        colors[0] = Color.BLUE;
        colors[1] = Color.RED;
        colors[2] = Color.GREEN;
        colors[3] = Color.YELLOW;
        colors[4] = Color.CYAN;
        colors[5] = Color.MAGENTA;
        colors[6] = Color.DKGRAY;
        colors[7] = Color.WHITE;
        colors[8] = Color.LTGRAY;
        colors[9] = Color.GRAY;

        // init paints
        for (int i = 0; i < MAX_TOUCHPOINTS; i++) {
            touchPaints[i] = new Paint();
            touchPaints[i].setColor(colors[i]);
        }

        // The bitmap is decoded only once, so running init again on reattach reuses it; it is
        // scaled to 8%, which turns a 200 px image into 16 px.
        if (pointBmp == null) {
            Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.mouse_pointer);
            pointBmp = this.scaleBitmap(bmp, (float) 0.08);
        }

        // Each event runs on a new thread, off the UI thread.
        RxEventBus.GetInstance().on(OnMotionEvent.class, event -> new Thread(() -> {
            MotionEvent me = event.event;

            int points = me.getPointerCount();
            // Only the first ten pointers are drawn, matching the size of the paint array.
            if (points > MAX_TOUCHPOINTS)
                points = MAX_TOUCHPOINTS;

            Canvas canvas = MTView.this.getHolder().lockCanvas();
            // Null when the surface is not ready, in which case the event is dropped; a successful
            // lock is always released by unlockCanvasAndPost, which shows the frame.
            if (canvas != null) {
                // 0: 多点触摸圆点, 1: 鼠标指针
                if (event.Pattern == 0) {
                    // Dot mode clears on every frame, so on ACTION_UP the surface is left empty.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    if (me.getAction() != MotionEvent.ACTION_UP) {
                        for (int k = 0; k < points; ++k) {
                            // The paint is chosen by pointer id, not by index, so a finger keeps
                            // its color while other fingers lift.
                            int id = me.getPointerId(k);

                            drawCircle((int) me.getX(k), (int) me.getY(k), touchPaints[id], canvas);
                        }
                    }
                } else if (event.Pattern == 1) {
                    // Pointer mode clears and draws only for actions other than ACTION_UP, so the
                    // pointer stays at its last spot after release.
                    if (me.getAction() != MotionEvent.ACTION_UP) {
                        int x = (int) me.getX(0);
                        int y = (int) me.getY(0);

                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        drawPointer(x, y, canvas);
                    }
                }

                // unlock and post
                MTView.this.getHolder().unlockCanvasAndPost(canvas);
            }
        }).start());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新挂上时再订阅
        if (released) {
            released = false;
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the OnMotionEvent subscription before detaching; released makes the next
        // onAttachedToWindow subscribe again.
        RxEventBus.GetInstance().un(OnMotionEvent.class);
        released = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > height)
            scale = (float) width / 480;
        else
            scale = (float) height / 480;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void drawCircle(int x, int y, Paint paint, Canvas canvas) {
        canvas.drawCircle(x, y, 5.0f * scale, paint);
    }

    private void drawPointer(int x, int y, Canvas canvas) {
        Paint paint = new Paint();
        canvas.drawBitmap(pointBmp, x, y, paint);
    }

    /**
     * Returns null for a null source. The source is recycled only when createBitmap produced a
     * different bitmap, because it may hand back the same instance.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (newbmp.equals(bitmap)) {
            return newbmp;
        }
        bitmap.recycle();
        return newbmp;
    }

}
