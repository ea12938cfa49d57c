/*
 * Pairs an Android MotionEvent with an int pattern value, both kept in public mutable fields.
 */
package cn.veldera.utils;

import android.view.MotionEvent;

public class OnMotionEvent {
    public android.view.MotionEvent event;
    public int Pattern;


    public OnMotionEvent(MotionEvent event, int pattern) {
        this.event = event;
        this.Pattern = pattern;
    }
}
