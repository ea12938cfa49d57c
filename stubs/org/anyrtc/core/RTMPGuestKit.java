// Stand-in for anyRTC's RTMPGuestKit, the RTMP player, which is not served (its decoder is native).
// Plain: it keeps what it was asked to play and whether it still plays; it decodes no stream, so it
// never reports through the helper.
package org.anyrtc.core;

import android.content.Context;

public class RTMPGuestKit {
    public String playIp;
    public int playPort;
    public boolean playing;
    public boolean cleared;

    public RTMPGuestKit(Context context, RTMPGuestHelper helper, String cachePath, byte logLevel) {
    }

    public void StartRtmpPlay(String ip, int port, long renderPointer) {
        this.playIp = ip;
        this.playPort = port;
        this.playing = true;
    }

    public void StopRtmpPlay() {
        playing = false;
    }

    public void Clear() {
        playing = false;
        cleared = true;
    }
}
