package e.b.a;

/** One command or event of the JSON protocol. */
public class RtcMessage {

    /**
     * By name, the command types come first and the On-prefixed event types after them.
     */
    public enum MessageType {
        CreateLocalStream, Connect, Receive, CloseStream, OpenScreen, CloseScreen, ShareScreen, UnshareScreen, Mute,
        SDPOffer, SDPAnswer, ICECandidate, SetMediaInfo, SetVideoProfile, Shutdown, SetCaptureDevice,
        SetProximityState,
        OnOpenStream, OnCloseStream, OnOpenScreen, OnCloseScreen, OnMediaInfoChanged, OnPeerTalking, OnSDPOffer,
        OnSDPAnswer, OnIceCandidate, OnVideoQualityChanged, OnChangeStream, OnMute, OnShutdown,
        OnChangeCaptureDevice, OnLocalScreenSharing, OnRemoteScreenSharing
    }

    /**
     * The tests send connType 3 to get a screen-share connection, which is this enum's fourth
     * constant.
     */
    public enum ConnectionType { RTCCT_P2P, RTCCT_LocalServerBased, RTCCT_RemoteSereverBased, RTCCT_ScreenShare }

    public enum VideoProfile { Default, Low, Mute }

    public enum CaptureDevice { FrontCamera, BackCamera, None }

    public enum StreamState { Acquired, Busy, Unknown, Error, NotFound }

    public enum VideoQuality { Good, Average, Bad }

    /**
     * A peer's video size and frame rate; the test's setMediaInfo of 1280, 720 and 30 comes back
     * in onOpenScreen.
     */
    public static class VideoFormat {
        public int width;
        public int height;
        public int frameRate;
        public boolean defaultProfile;
    }

    public MessageType type;
    public int peerId;
    /**
     * Holds a peer id, the key of the track in VideoTrackStore.tracks, not a track object.
     */
    public int videoTrack;
    /**
     * Non-null by default, so an event sent without a known format carries zeros.
     */
    public VideoFormat format = new VideoFormat();
    public int dpi;
    public boolean talking;
    public String sdp;
    public String sdpMid;
    public int sdpMLineIndex;
    public VideoQuality quality;
    public StreamState micStatus;
    public StreamState webcamStatus;
    public boolean video;
    public boolean audio;
    public CaptureDevice captureDevice;
    public boolean screenSharing;
}
