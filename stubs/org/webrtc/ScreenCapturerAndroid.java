/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Records whether it captures the screen and at what size. */
public class ScreenCapturerAndroid implements VideoCapturer {

    public boolean capturing;
    public int width, height;

    /**
     * Stores nothing; WebRTC's version keeps both for the projection.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {}

    @Override
    public void startCapture(int width, int height, int ignoredFramerate) {
        capturing = true;
        this.width = width;
        this.height = height;
    }

    @Override
    public void stopCapture() { capturing = false; }

    @Override
    public void dispose() { capturing = false; }
}
