/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import android.content.Context;

/** Records which camera it captures from and whether it captures. */
public class Camera2Capturer implements CameraVideoCapturer {

    public final String cameraName;
    public boolean capturing;

    /**
     * Ignores context and eventsHandler, which WebRTC's capturer uses.
     */
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {}

    @Override
    public void startCapture(int width, int height, int framerate) { capturing = true; }

    @Override
    public void stopCapture() { capturing = false; }

    @Override
    public void dispose() { capturing = false; }
}
