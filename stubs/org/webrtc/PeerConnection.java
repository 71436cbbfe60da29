/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Builds its SDP from its senders and data channel; reports candidates and remote tracks on the caller's thread. */
public class PeerConnection {

    public static class IceServer {}

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onDataChannel(DataChannel dataChannel);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription remoteDescription;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public boolean disposed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        final RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    /**
     * Reports the offer synchronously on the caller's thread and ignores the constraints, whereas
     * the library reports it asynchronously on its signaling thread.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(!channels.isEmpty())));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (remoteDescription == null) {
            observer.onCreateFailure("no remote offer");
            return;
        }
        final boolean data = remoteDescription.description.contains("m=application");
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(data)));
    }

    private String describe(boolean data) {
        final StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (RtpSender sender : senders) {
            final MediaStreamTrack track = sender.track();
            sdp.append("m=").append(track.kind()).append("\r\na=mid:").append(track.id())
                    .append("\r\na=msid:- ").append(track.id()).append("\r\n");
        }
        if (data) {
            sdp.append("m=application\r\na=mid:").append(channels.isEmpty() ? "data" : channels.get(0).label()).append("\r\n");
        }
        return sdp.toString();
    }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    /**
     * Succeeds at once and emits one fixed loopback host candidate per m-section, so two sections
     * give ports 50000 and 50001, whereas the library gathers real network candidates
     * asynchronously.
     */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        observer.onSetSuccess();
        int index = 0;
        String mid = null;
        for (String line : (sdp.description + "m=").split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.startsWith("m=") && mid != null) {
                this.observer.onIceCandidate(new IceCandidate(mid, index,
                        "candidate:" + index + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
                index++;
                mid = null;
            }
        }
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSetSuccess();
        String kind = null;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=mid:") && "application".equals(kind)) {
                final DataChannel channel = new DataChannel(line.substring(6));
                channels.add(channel);
                this.observer.onDataChannel(channel);
            } else if (line.startsWith("a=msid:")) {
                final String id = line.substring(line.indexOf(' ') + 1);
                final MediaStreamTrack track = "video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                this.observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && remoteCandidates.add(candidate);
    }

    /**
     * Only closes the data channels and sets a flag, whereas the library also frees the native
     * connection.
     */
    public void dispose() {
        for (DataChannel channel : channels) {
            channel.close();
        }
        disposed = true;
    }
}
