/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

public interface CapturerObserver {}
