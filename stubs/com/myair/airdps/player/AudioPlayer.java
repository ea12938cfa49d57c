/*
 * Stand-in for the AirPlay engine's audio player. Plain: no audio reaches it, so start/stopPlay do
 * nothing.
 */
package com.myair.airdps.player;

public class AudioPlayer {

    public void start() {
    }

    public void stopPlay() {
    }
}
