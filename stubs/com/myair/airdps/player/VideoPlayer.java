/*
 * Stand-in for the AirPlay engine's mirror video decoder. Plain: it keeps the surface and the
 * size it is given; no stream reaches it, so it decodes nothing.
 */
package com.myair.airdps.player;

import android.view.Surface;

public class VideoPlayer {

    private final Surface surface;
    private int width, height;

    public VideoPlayer(Surface surface) {
        this.surface = surface;
    }

    public void initDecoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void releaseDecoder() {
        width = 0;
        height = 0;
    }
}
