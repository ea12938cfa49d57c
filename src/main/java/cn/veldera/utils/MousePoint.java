/*
 * ImageView that draws the pointer bitmap centered on the latest touch. onTouchEvent stores the
 * coordinates, sets isClickView and invalidates; the next onDraw draws the bitmap once and clears
 * the flag. On ACTION_UP the position moves off the view and the flag is cleared, so the redraw
 * shows no pointer.
 */
package cn.veldera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.veldera.player.R;

public class MousePoint extends ImageView {
    private Bitmap bmp;
    public float currentX = 40;
    public float currentY = 50;
    private boolean isClickView = false;//是否刷新视图

    public MousePoint(Context context) {
        super(context);
        init();
    }

    public MousePoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MousePoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.mouse_pointer);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isClickView && bmp != null) {
            Paint paint = new Paint();
            // Centered by subtracting half the size with integer division; a 32x32 bitmap at touch
            // (100, 100) is drawn from (84, 84).
            canvas.drawBitmap(bmp, currentX - bmp.getWidth() / 2, currentY - bmp.getHeight() / 2, paint);
            // Because the flag is cleared here, any later redraw not caused by a touch leaves out
            // the pointer.
            isClickView = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        currentX = me.getX();
        currentY = me.getY();
        isClickView = true;
        //当抬起时图标移出可见区域
        if (me.getAction() == MotionEvent.ACTION_UP) {
            if (bmp != null) {
                currentX = -bmp.getWidth();
                currentY = -bmp.getHeight();
                isClickView = false;
            }
        }
        this.invalidate();//刷新视图 重新绘制 重新调用onDraw

        // Consuming every event keeps MOVE and UP events arriving after DOWN.
        return true;
    }
}
