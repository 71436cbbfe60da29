package e.b.a;

/** What RTCProcessImpl holds as its manager; PeerConnectionManager is the implementation. */
public interface RtcManager {
}
