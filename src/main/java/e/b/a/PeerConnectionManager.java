/*
 * Holds the call's WebRTC state and turns its callbacks into RtcMessage events. enqueue adds to
 * messages under the queue's lock and releases one semaphore permit, so the number of permits
 * follows the number of queued messages. resetState builds the audio track and probes the cameras.
 * startCapture fills the shared video track. connectPeer creates a connection carrying the local
 * or screen tracks, whose ICE candidates, data channels and remote video come back as events. Maps
 * written from WebRTC callbacks are guarded by locking the map itself; closeConnections disposes
 * every peer and sink and queues OnShutdown.
 */
package e.b.a;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.e1c.mobile.App;

import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/** The local stream, the connections to the peers and the queue of events that receiveMessage reads. */
public class PeerConnectionManager implements RtcManager {

    /**
     * A peer's connection and the data channel reported for it; dataChannel stays null until
     * onDataChannel delivers one.
     */
    public static class PeerContext {
        public PeerConnection connection;
        public DataChannel dataChannel;
    }

    /**
     * The format kept for a peer; onRemoteVideo puts this object into the peer's OnOpenScreen
     * event.
     */
    public static class PeerMedia {
        public RtcMessage.VideoFormat format = new RtcMessage.VideoFormat();
    }

    public final Queue<RtcMessage> messages = new ArrayDeque<>();
    /**
     * Starts with no permits; enqueue releases one per queued message.
     */
    public final Semaphore messageSemaphore = new Semaphore(0);
    public final Map<Integer, PeerContext> peers = new HashMap<>();
    public final Map<Integer, MediaSink> screenSinks = new HashMap<>();
    public final Map<Integer, PeerMedia> mediaInfos = new HashMap<>();

    /**
     * -1 until a local peer id is set; it is the suffix of the local track and stream ids.
     */
    public int localPeerId = -1;
    public boolean hasVideoCapture;
    public boolean localStreamActive;
    public boolean proximityState;
    public boolean videoEnabledBeforeProximity;
    public VideoCapturer capturer;
    public SurfaceTextureHelper captureHelper;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public RtcMessage.CaptureDevice captureDevice = RtcMessage.CaptureDevice.None;
    public final AudioRouter audioRouter;
    public final CaptureController screenCapture;

    final Context context;
    final PeerConnectionFactory factory;
    private VideoSource videoSource;

    public PeerConnectionManager() {
        // App.onCreate must have run first, because sActivity is read here.
        context = App.sActivity.getApplicationContext();
        // PeerConnectionFactory.initialize has to run before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        audioRouter = new AudioRouter(context);
        screenCapture = new CaptureController(this);
    }

    public void enqueue(RtcMessage message) {
        synchronized (messages) {
            messages.add(message);
        }
        // The permit is released only after the message is in the queue, so whoever takes the
        // permit finds a message there.
        messageSemaphore.release();
    }

    /**
     * Only type and peer id are filled in; callers set the event-specific fields.
     */
    RtcMessage event(RtcMessage.MessageType type, int peerId) {
        final RtcMessage message = new RtcMessage();
        message.type = type;
        message.peerId = peerId;
        return message;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void resetState() {
        synchronized (messages) {
            // Events and permits from an earlier stream are dropped together, so no permit is left
            // over for a message that is gone.
            messages.clear();
            messageSemaphore.drainPermits();
        }
        audioTrack = null;
        // Without microphone permission audioTrack stays null, and connectPeer then leaves it out.
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            audioTrack = factory.createAudioTrack("audio" + localPeerId, factory.createAudioSource(new MediaConstraints()));
        }
        // Video needs camera permission and at least one Camera2 device; the test phone, for
        // example, has two.
        hasVideoCapture = granted(Manifest.permission.CAMERA) && new Camera2Enumerator(context).getDeviceNames().length > 0;
        audioRouter.start();
        localStreamActive = true;
    }

    public void startCapture(RtcMessage.CaptureDevice device) {
        // For None no camera is opened, but captureDevice and the change event are still updated.
        if (device != RtcMessage.CaptureDevice.None) {
            final Camera2Enumerator enumerator = new Camera2Enumerator(context);
            // The camera of the side asked for, or the first camera when that side has none
            String name = null;
            for (String id : enumerator.getDeviceNames()) {
                // With cameras "0" back and "1" front and FrontCamera asked for, "0" does not
                // match and is kept as the fallback, then "1" matches and is chosen.
                if (enumerator.isFrontFacing(id) == (device == RtcMessage.CaptureDevice.FrontCamera)) {
                    name = id;
                    break;
                }
                if (name == null) {
                    name = id;
                }
            }
            capturer = enumerator.createCapturer(name, null);
            if (captureHelper == null) {
                captureHelper = SurfaceTextureHelper.create("CaptureThread", null);
            }
            // The source and track are made once and reused, so a camera switch feeds the track
            // the peers already send.
            if (videoTrack == null) {
                videoSource = factory.createVideoSource(false);
                videoTrack = factory.createVideoTrack("video" + localPeerId, videoSource);
            }
            capturer.initialize(captureHelper, context, videoSource.getCapturerObserver());
            // Captures at 640 by 480, 30 frames per second.
            capturer.startCapture(640, 480, 30);
        }
        captureDevice = device;
        final RtcMessage message = event(RtcMessage.MessageType.OnChangeCaptureDevice, localPeerId);
        message.captureDevice = device;
        enqueue(message);
    }

    public void connectPeer(final int peerId, RtcMessage.ConnectionType type) {
        final PeerContext peer = new PeerContext();
        // The configuration lists no ICE servers.
        peer.connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                final RtcMessage message = event(RtcMessage.MessageType.OnIceCandidate, peerId);
                message.sdp = candidate.sdp;
                message.sdpMid = candidate.sdpMid;
                message.sdpMLineIndex = candidate.sdpMLineIndex;
                enqueue(message);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                addDataChannel(peerId, dataChannel);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                final MediaStreamTrack track = receiver.track();
                if (track instanceof VideoTrack) {
                    onRemoteVideo(peerId, (VideoTrack) track);
                }
            }
        });
        // The peer is stored only after the connection exists; addDataChannel and onRemoteVideo
        // both tolerate a peer id that has no entry.
        synchronized (peers) {
            peers.put(peerId, peer);
        }
        synchronized (mediaInfos) {
            mediaInfos.put(peerId, new PeerMedia());
        }
        final List<String> streamIds = Collections.singletonList("stream" + localPeerId);
        final List<MediaStreamTrack> tracks = new ArrayList<>();
        // A screen-share connection sends only the screen track, and others send microphone and
        // camera; tracks that are null, such as with no permission, no camera or sharing off, are
        // skipped below.
        if (type == RtcMessage.ConnectionType.RTCCT_ScreenShare) {
            tracks.add(screenCapture.track);
        } else {
            tracks.add(audioTrack);
            tracks.add(videoTrack);
        }
        for (MediaStreamTrack track : tracks) {
            if (track != null) {
                peer.connection.addTrack(track, streamIds);
            }
        }
    }

    /**
     * Publishes the remote track under the peer id and wraps it in a MediaSink that starts
     * stopped, so no frame reaches a renderer until the sink is started.
     */
    private void onRemoteVideo(int peerId, VideoTrack track) {
        VideoTrackStore.getInstance().tracks.put(peerId, track);
        final MediaSink sink = new MediaSink(peerId);
        sink.attach(track);
        synchronized (screenSinks) {
            screenSinks.put(peerId, sink);
        }
        final RtcMessage message = event(RtcMessage.MessageType.OnOpenScreen, peerId);
        // videoTrack carries the peer id, which is the key of this track in
        // VideoTrackStore.tracks.
        message.videoTrack = peerId;
        synchronized (mediaInfos) {
            final PeerMedia media = mediaInfos.get(peerId);
            if (media != null) {
                // The PeerMedia's format object is shared with the event, not copied.
                message.format = media.format;
            }
        }
        message.dpi = context.getResources().getDisplayMetrics().densityDpi;
        enqueue(message);
    }

    public void addDataChannel(int peerId, DataChannel channel) {
        synchronized (peers) {
            final PeerContext peer = peers.get(peerId);
            if (peer != null) {
                // A channel for a peer id that is not in peers is dropped.
                peer.dataChannel = channel;
            }
        }
    }

    public void onStreamClosed(int peerId) {
        enqueue(event(RtcMessage.MessageType.OnCloseStream, peerId));
    }

    public void closeScreen(int peerId) {
        synchronized (screenSinks) {
            final MediaSink sink = screenSinks.get(peerId);
            if (sink != null) {
                // The sink stays attached to its track; only forwarding to the renderer stops.
                sink.stop();
            }
        }
        enqueue(event(RtcMessage.MessageType.OnCloseScreen, peerId));
    }

    public void closeConnections() {
        synchronized (peers) {
            for (PeerContext peer : peers.values()) {
                peer.connection.dispose();
            }
            peers.clear();
        }
        synchronized (screenSinks) {
            for (MediaSink sink : screenSinks.values()) {
                // Detaching removes each sink from its track, so no further frames are delivered
                // to it.
                sink.attach(null);
            }
            screenSinks.clear();
        }
        synchronized (mediaInfos) {
            mediaInfos.clear();
        }
        enqueue(event(RtcMessage.MessageType.OnShutdown, 0));
    }
}
