package e.b.a;

import org.webrtc.PeerConnection;

/** Sends the answer that was made to the peer, then sets it as the local description. */
public class AnswerObserver extends OfferObserver {

    public AnswerObserver(PeerConnectionManager manager, PeerConnection connection, int peerId) {
        super(manager, connection, peerId);
        // Replaces the offer type, so the inherited create-and-send steps report an answer
        // instead.
        eventType = RtcMessage.MessageType.OnSDPAnswer;
    }
}
