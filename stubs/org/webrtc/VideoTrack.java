/* Stand-in for the WebRTC engine (see README): the real names and signatures of the members used; no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {

    public final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) { sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
