// Stand-in for WebRTC's SurfaceViewRenderer (not served): a SurfaceView that remembers the shared
// EGL context it was initialised with.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public EglBase.Context sharedContext;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        this.sharedContext = sharedContext;
    }
}
