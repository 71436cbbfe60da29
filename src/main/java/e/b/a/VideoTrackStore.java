package e.b.a;

import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The video tracks by peer id, and the renderers that the host's views put here to draw them. */
public class VideoTrackStore {

    private static final VideoTrackStore instance = new VideoTrackStore();

    /**
     * Concurrent maps: sinks look renderers up on WebRTC threads while views and the manager
     * change them.
     */
    public final Map<Integer, VideoTrack> tracks = new ConcurrentHashMap<>();
    public final Map<Integer, VideoSink> renderers = new ConcurrentHashMap<>();
    public int localPeerId = -1;

    public static VideoTrackStore getInstance() { return instance; }
}
