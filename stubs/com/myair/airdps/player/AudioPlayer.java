/*
 * Stand-in for the AirPlay engine's audio player. Plain: start/stopPlay only keep its state; no
 * audio reaches it.
 */
package com.myair.airdps.player;

public class AudioPlayer {

    private boolean playing;

    public void start() {
        playing = true;
    }

    public void stopPlay() {
        playing = false;
    }
}
