/*
 * Handles the outcome of creating a local session description. The SDP text is queued as an event
 * of eventType for the peer, then set as the connection's local description, with this same
 * observer receiving the result of the set. eventType is OnSDPOffer unless a subclass replaces it.
 * Failures are only logged, so no event reaches the host for them.
 */
package e.b.a;

import android.util.Log;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Sends the offer that was made to the peer, then sets it as the local description. */
public class OfferObserver implements SdpObserver {

    final PeerConnectionManager manager;
    final PeerConnection connection;
    final int peerId;
    RtcMessage.MessageType eventType = RtcMessage.MessageType.OnSDPOffer;

    public OfferObserver(PeerConnectionManager manager, PeerConnection connection, int peerId) {
        this.manager = manager;
        this.connection = connection;
        this.peerId = peerId;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        // The event is queued before setLocalDescription, so the host receives the SDP even if
        // setting it afterwards fails.
        final RtcMessage message = manager.event(eventType, peerId);
        message.sdp = description.description;
        manager.enqueue(message);
        connection.setLocalDescription(this, description);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) { Log.e("OfferObserver", eventType + " for " + peerId + ": " + error); }

    @Override
    public void onSetFailure(String error) { Log.e("OfferObserver", eventType + " for " + peerId + ": " + error); }
}
