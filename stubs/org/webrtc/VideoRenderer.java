// Stand-in for WebRTC's VideoRenderer (not served): wraps a renderer and hands out the handle an
// RTMP player draws into.
package org.webrtc;

public class VideoRenderer {
    public final SurfaceViewRenderer renderer;

    public VideoRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    public long GetRenderPointer() {
        return System.identityHashCode(renderer);
    }
}
