// Stand-in for WebRTC's EglBase (not served): only the shared context type the renderers take.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public Context getEglBaseContext() {
        return context;
    }
}
