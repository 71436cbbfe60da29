/*
 * Tracks whether a Bluetooth headset is connected and drives its SCO audio link. start gets the
 * default adapter, asks for the headset profile proxy to learn of devices that are already
 * connected, and registers for connection and audio state broadcasts. Connection broadcasts move
 * state and ask the router to re-route. The router calls startAudio or stopAudio from updateRoute.
 * If SCO audio is not reported connected within AUDIO_TIMEOUT_MS, a timer on the main looper marks
 * the headset UNAVAILABLE, and the router then falls back to another route.
 */
package e.b.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/** Follows the Bluetooth headset and carries the call's audio over it while the router asks so. */
public class BluetoothHeadsetManager {

    /** NONE until started; UNAVAILABLE while no headset is connected, or after its audio failed to connect. */
    public enum State { NONE, UNAVAILABLE, AVAILABLE, CONNECTING, CONNECTED }

    /**
     * Four seconds, in milliseconds, counted by the main-looper handler from the moment startAudio
     * asks for SCO.
     */
    static final long AUDIO_TIMEOUT_MS = 4000;

    public BluetoothAdapter bluetoothAdapter;
    public State state = State.NONE;
    public BroadcastReceiver receiver;
    public BluetoothHeadset headset;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Acts only while still CONNECTING. stopAudio alone would leave the state AVAILABLE, so the
     * state is then set to UNAVAILABLE, which makes headsetAvailable false; updateRoute then picks
     * wired, earpiece or speaker instead of retrying Bluetooth.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == State.CONNECTING) {
                stopAudio();
                state = State.UNAVAILABLE;
                router.updateRoute();
            }
        }
    };

    private final Context context;
    private final AudioRouter router;

    BluetoothHeadsetManager(Context context, AudioRouter router) {
        this.context = context;
        this.router = router;
    }

    public void start() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the state stays NONE, so headsetAvailable is false and the router
        // never picks Bluetooth.
        if (bluetoothAdapter == null) {
            return;
        }
        state = State.UNAVAILABLE;
        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                headset = (BluetoothHeadset) proxy;
                // The proxy can arrive after a broadcast has already moved the state on; the
                // UNAVAILABLE check keeps it from overriding AVAILABLE, CONNECTING or CONNECTED.
                if (state == State.UNAVAILABLE && !headset.getConnectedDevices().isEmpty()) {
                    state = State.AVAILABLE;
                    router.updateRoute();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                headset = null;
            }
        }, BluetoothProfile.HEADSET);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions carry their new state in EXTRA_STATE; a missing extra counts as
                // disconnected.
                final int extra = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    if (extra == BluetoothProfile.STATE_CONNECTED && state == State.UNAVAILABLE) {
                        state = State.AVAILABLE;
                    } else if (extra == BluetoothProfile.STATE_DISCONNECTED) {
                        // stopAudio runs first because it acts only in CONNECTING or CONNECTED and
                        // would otherwise leave SCO on; the AVAILABLE it sets is then overwritten.
                        stopAudio();
                        state = State.UNAVAILABLE;
                    }
                    // Re-routes on every connection change, including a connect while already
                    // AVAILABLE, where updateRoute finds the same route and returns early.
                    router.updateRoute();
                } else if (extra == BluetoothHeadset.STATE_AUDIO_CONNECTED && state == State.CONNECTING) {
                    // The audio link came up in time, so the pending timeout must not fire.
                    handler.removeCallbacks(timeoutRunnable);
                    state = State.CONNECTED;
                } else if (extra == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state == State.CONNECTED) {
                    // Audio dropped while the headset stays connected; returning to AVAILABLE lets
                    // a later startAudio connect again.
                    state = State.AVAILABLE;
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    boolean headsetAvailable() {
        // CONNECTING counts as available, so updateRoute keeps choosing Bluetooth while SCO is
        // still coming up.
        return state == State.AVAILABLE || state == State.CONNECTING || state == State.CONNECTED;
    }

    /** Starts the headset's audio, and gives up when it has not connected in AUDIO_TIMEOUT_MS. */
    void startAudio() {
        // Only from AVAILABLE; a call while CONNECTING or CONNECTED would post a second timeout.
        if (state != State.AVAILABLE) {
            return;
        }
        state = State.CONNECTING;
        router.audioManager.startBluetoothSco();
        router.audioManager.setBluetoothScoOn(true);
        handler.postDelayed(timeoutRunnable, AUDIO_TIMEOUT_MS);
    }

    public void stopAudio() {
        if (state != State.CONNECTING && state != State.CONNECTED) {
            return;
        }
        // Cancelling the pending timeout keeps a stop made while CONNECTING from later marking the
        // headset UNAVAILABLE.
        handler.removeCallbacks(timeoutRunnable);
        router.audioManager.stopBluetoothSco();
        router.audioManager.setBluetoothScoOn(false);
        state = State.AVAILABLE;
    }
}
