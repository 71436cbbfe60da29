/*
 * Observer for setting a remote description: success needs no follow-up, and either failure is
 * only logged under the RemoteDescription tag, with no event queued for the host.
 */
package e.b.a;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Logs a remote description that could not be set. */
public class RemoteDescriptionObserver implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) { Log.e("RemoteDescription", error); }

    @Override
    public void onSetFailure(String error) { Log.e("RemoteDescription", error); }
}
