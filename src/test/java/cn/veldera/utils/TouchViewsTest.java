/*
 * Draws MousePoint and MTView into 200×200 ARGB bitmaps with Robolectric's native graphics, then
 * reads single pixels to see what each view put on screen, where 0 means transparent. MousePoint
 * is driven by calling onTouchEvent and onDraw directly. MTView gets OnMotionEvent objects from
 * the shared RxEventBus and draws through its SurfaceHolder, so a subclass replaces that holder
 * with a proxy over a bitmap and collects each posted frame. The MTView test also shows that a
 * view detached from its window stops drawing and starts again once reattached.
 */
package cn.veldera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import cn.veldera.lib.RxEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Touch views: MousePoint follows a touch, MTView draws each OnMotionEvent from the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a single-pointer event whose down time and event time are both now, with meta state
     * 0.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /**
     * Each call renders one onDraw into a new transparent bitmap, so what the pixel shows comes
     * from that draw alone.
     */
    private static int draw(MousePoint view, int x, int y) {
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bmp));
        return bmp.getPixel(x, y);
    }

    @Test
    public void mousePointDrawsPointerWhereTouchedAndHidesItOnRelease() {
        MousePoint view = new MousePoint(ctx);
        // ACTION_DOWN is consumed, and the pointer is drawn white at the touch point.
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 80)));
        assertEquals(Color.WHITE, draw(view, 100, 80));
        // drawn for one frame only
        assertEquals(0, draw(view, 100, 80));

        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 60));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 60));
        // After UP, both coordinates are negative and the next draw at the last point is empty.
        assertTrue(view.currentX < 0 && view.currentY < 0);
        assertEquals(0, draw(view, 50, 60));
    }

    /** An MTView whose surface is a bitmap (the host's surface has no canvas); frames are queued. */
    static class BitmapMTView extends MTView {
        /**
         * Filled by unlockCanvasAndPost with an immutable copy of each frame, so later drawing
         * into the shared bitmap leaves frames already queued unchanged.
         */
        LinkedBlockingQueue<Bitmap> frames;
        /**
         * Created on the first getHolder call, together with frames.
         */
        SurfaceHolder holder;

        BitmapMTView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            if (holder == null) {
                frames = new LinkedBlockingQueue<>();
                Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                // lockCanvas always returns a canvas over the same bitmap, so each frame draws
                // over the previous one. Every other SurfaceHolder method returns null.
                holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> {
                            if (m.getName().equals("lockCanvas")) return new Canvas(bmp);
                            if (m.getName().equals("unlockCanvasAndPost")) frames.add(bmp.copy(bmp.getConfig(), false));
                            return null;
                        });
            }
            return holder;
        }

        /**
         * Waits up to about 3 seconds, 150 polls of 20 ms, and idles the main looper between polls
         * so posted work can run. It returns null if no frame was posted in that time.
         */
        Bitmap next() throws InterruptedException {
            for (int i = 0; i < 150; i++) {
                Bitmap frame = frames.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null) return frame;
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            return null;
        }
    }

    @Test
    public void mtViewDrawsEachMotionEventFromTheBus() throws Exception {
        BitmapMTView view = new BitmapMTView(ctx);
        // Called by hand because there is no real surface. The holder's bitmap stays 200×200, so
        // only points inside it are checked.
        view.surfaceChanged(view.getHolder(), 0, 480, 270);

        // pattern 0: a dot per finger, cleared on release
        RxEventBus.GetInstance().emit(new OnMotionEvent(touch(MotionEvent.ACTION_DOWN, 30, 40), 0));
        // In pattern 0, each finger down draws a blue dot at its position.
        assertEquals(Color.BLUE, view.next().getPixel(30, 40));
        RxEventBus.GetInstance().emit(new OnMotionEvent(touch(MotionEvent.ACTION_UP, 30, 40), 0));
        // Release clears the dot, so the same pixel is transparent in the next frame.
        assertEquals(0, view.next().getPixel(30, 40));

        // pattern 1: the pointer bitmap at the touch
        RxEventBus.GetInstance().emit(new OnMotionEvent(touch(MotionEvent.ACTION_MOVE, 120, 90), 1));
        Bitmap frame = view.next();
        assertEquals(Color.WHITE, frame.getPixel(120, 90));
        // The old dot is absent from the pattern-1 frame as well.
        assertEquals(0, frame.getPixel(30, 40));

        // removed from its screen it draws nothing more; put back it draws again
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        screen.setContentView(view);
        // Replacing the content view detaches the MTView from the window. After that, a bus event
        // produces no frame within the wait in next.
        screen.setContentView(new android.view.View(screen));
        RxEventBus.GetInstance().emit(new OnMotionEvent(touch(MotionEvent.ACTION_DOWN, 60, 70), 0));
        assertNull(view.next());
        screen.setContentView(view);
        // the bus subscribes on an io thread, so an event sent at once may come before it
        Bitmap back = null;
        // Up to three tries, since the subscription made on reattach may not be in place when the
        // first event is sent.
        for (int i = 0; i < 3 && back == null; i++) {
            RxEventBus.GetInstance().emit(new OnMotionEvent(touch(MotionEvent.ACTION_DOWN, 60, 70), 0));
            back = view.next();
        }
        assertEquals(Color.BLUE, back.getPixel(60, 70));
    }
}
