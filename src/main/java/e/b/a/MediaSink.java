/*
 * Forwards frames from one remote video track to the renderer that VideoTrackStore holds under the
 * same peer id, but only between start and stop; attach moves the sink from one track to another,
 * and attach(null) detaches it.
 */
package e.b.a;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/** Takes the frames of a peer's video track and, once started, hands them to the peer's renderer. */
public class MediaSink implements VideoSink {

    private final int peerId;
    private VideoTrack track;
    /**
     * volatile because onFrame may run on a different thread from the one that calls start and
     * stop.
     */
    private volatile boolean started;

    public MediaSink(int peerId) { this.peerId = peerId; }

    public void attach(VideoTrack newTrack) {
        if (track != null) {
            track.removeSink(this);
        }
        track = newTrack;
        if (track != null) {
            track.addSink(this);
        }
    }

    public void start() { started = true; }

    public void stop() { started = false; }

    @Override
    public void onFrame(VideoFrame frame) {
        // The renderer is looked up for each frame, so one registered or replaced after attach
        // takes effect at once; with none registered, frames are dropped.
        final VideoSink renderer = VideoTrackStore.getInstance().renderers.get(peerId);
        if (started && renderer != null) {
            renderer.onFrame(frame);
        }
    }
}
