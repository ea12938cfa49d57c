// Stand-in for anyRTC's AnyRTMP (the RTMP player SDK's entry point), which is not served.
// Plain: it hands out the one shared EGL holder the renderers are initialised with.
package org.anyrtc.core;

import org.webrtc.EglBase;

public class AnyRTMP {
    private static final AnyRTMP INSTANCE = new AnyRTMP();
    private final EglBase egl = new EglBase();

    public static AnyRTMP Inst() {
        return INSTANCE;
    }

    public EglBase Egl() {
        return egl;
    }
}
