/*
 * Stand-in for the AirPlay engine's mirror video decoder. Plain: no stream reaches it, so it
 * decodes nothing and its calls do nothing.
 */
package com.myair.airdps.player;

import android.view.Surface;

public class VideoPlayer {

    public VideoPlayer(Surface surface) {
    }

    public void initDecoder(int width, int height) {
    }

    public void releaseDecoder() {
    }
}
