/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

public class DataChannel {

    public static class Init {}

    public enum State { OPEN, CLOSED }

    private final String label;
    /**
     * Skips CONNECTING and starts OPEN.
     */
    private State state = State.OPEN;

    DataChannel(String label) { this.label = label; }

    public String label() { return label; }

    public State state() { return state; }

    public void close() { state = State.CLOSED; }
}
