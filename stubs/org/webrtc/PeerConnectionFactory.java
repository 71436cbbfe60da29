/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    public static class InitializationOptions {

        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * Does nothing here, whereas the library loads and initializes the native WebRTC engine.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
