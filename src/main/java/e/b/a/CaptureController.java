package e.b.a;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** The local screen share: captures the screen into a video track of its own while enabled. */
public class CaptureController {

    /** The user's consent to capture the screen: the result Intent of MediaProjectionManager's request, set by the host. */
    public static Intent screenCaptureIntent;

    /**
     * Set by the caller; apply then brings the capture in line with it.
     */
    public boolean enabled;
    VideoTrack track;
    public ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper helper;

    private final PeerConnectionManager manager;

    CaptureController(PeerConnectionManager manager) { this.manager = manager; }

    /** Starts or stops the screen capture to match enabled. */
    public void apply() {
        // Already capturing or already stopped: nothing happens, so apply may be repeated.
        if (enabled && capturer == null) {
            capturer = new ScreenCapturerAndroid(screenCaptureIntent, new MediaProjection.Callback() {});
            // true marks the source as a screencast.
            final VideoSource source = manager.factory.createVideoSource(true);
            helper = SurfaceTextureHelper.create("ScreenCaptureThread", null);
            capturer.initialize(helper, manager.context, source.getCapturerObserver());
            final DisplayMetrics metrics = manager.context.getResources().getDisplayMetrics();
            // The display's full pixel size, e.g. 1080 by 1920, at 15 frames per second.
            capturer.startCapture(metrics.widthPixels, metrics.heightPixels, 15);
            // Id is "screen" plus the local peer id, e.g. screen1, which appears as the msid in
            // offers.
            track = manager.factory.createVideoTrack("screen" + manager.localPeerId, source);
        } else if (!enabled && capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
            // The helper is disposed only after the capturer that feeds it.
            helper.dispose();
            capturer = null;
            // With the track null, connectPeer adds nothing to a screen share connection.
            track = null;
        }
    }
}
