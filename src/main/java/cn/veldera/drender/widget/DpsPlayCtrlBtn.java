package cn.veldera.drender.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import cn.veldera.drender.R;

/**
 * A button of the play pane that carries a value (a speed, or a track number); the current one
 * is highlighted.
 */
public class DpsPlayCtrlBtn extends Button {
    private float value = 0;

    public DpsPlayCtrlBtn(Context context) {
        super(context);
        setCurrent(false);
    }

    public DpsPlayCtrlBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DpsPlayCtrlBtn);
        value = a.getFloat(R.styleable.DpsPlayCtrlBtn_value, 0);
        a.recycle();
        setCurrent(false);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setCurrent(boolean current) {
        setSelected(current);
        setTextColor(current ? Color.rgb(0xFF, 0xA0, 0x00) : Color.WHITE);
    }
}
