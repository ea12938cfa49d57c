/*
 * Data holder for one touch event: pattern, action codes, pointer count, screen size, dX, dY and
 * per-pointer coordinates.
 */
package cn.veldera.utils;

import java.util.ArrayList;
import java.util.List;

public class MotionEventBean {
    public int Pattern;
    public int Action;
    public int PointerCount;
    public int ActionMasked;

    public float ScreenWidth;
    public float ScreenHeight;
    public float dX;
    public float dY;

    public List<MotionEventCoord> MecList = new ArrayList<>();
}
