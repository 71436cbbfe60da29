/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {

    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters copy() {
        final RtpParameters copy = new RtpParameters();
        for (Encoding encoding : encodings) {
            final Encoding kept = new Encoding();
            kept.active = encoding.active;
            kept.maxBitrateBps = encoding.maxBitrateBps;
            copy.encodings.add(kept);
        }
        return copy;
    }
}
