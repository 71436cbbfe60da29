/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() { return track; }

    public RtpParameters getParameters() { return parameters.copy(); }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }
}
