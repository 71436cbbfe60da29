/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
