/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
