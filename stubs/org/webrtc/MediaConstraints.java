/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {}
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
