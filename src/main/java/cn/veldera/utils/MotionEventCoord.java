/*
 * One pointer's id and its X and Y position, as listed in MotionEventBean.
 */
package cn.veldera.utils;

public class MotionEventCoord {
    public int PointerId;
    public float X;
    public float Y;
}
