// Stand-in for anyRTC's RTMPGuestHelper: the callbacks an RTMP guest (player) reports through.
package org.anyrtc.core;

public interface RTMPGuestHelper {
    void OnRtmplayerOK();

    void OnRtmplayerStatus(int cacheTime, int curBitrate);

    void OnRtmplayerCache(int time);

    void OnRtmplayerClosed(int errcode);
}
