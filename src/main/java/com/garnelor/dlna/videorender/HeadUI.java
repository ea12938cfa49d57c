package com.garnelor.dlna.videorender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The title bar the built-in players lay over the video (root of layout "title"). */
public class HeadUI extends LinearLayout {

    public HeadUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
