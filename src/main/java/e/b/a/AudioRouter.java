/*
 * Picks the call's audio output and applies it through the AudioManager. start saves the
 * speakerphone, microphone mute and mode, takes transient voice-call focus, switches to
 * communication mode, and then follows wired-headset plug broadcasts and the Bluetooth headset
 * manager. Every later change in headsets or proximity goes through updateRoute. updateRoute ranks
 * Bluetooth above a wired headset, a wired headset above the earpiece (only when proximityNear is
 * set) and the earpiece above the speaker. It acts only when its choice differs from the route it
 * applied last, which resetRoute clears.
 */
package e.b.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Chooses where the call's audio goes: a Bluetooth headset, a wired headset, the earpiece or the speaker. */
public class AudioRouter {

    enum Route { BLUETOOTH, WIRED_HEADSET, EARPIECE, SPEAKER }

    public final AudioManager audioManager;
    public final BluetoothHeadsetManager bluetoothManager;
    public BroadcastReceiver headsetReceiver;
    public boolean running;
    /**
     * These hold the values start reads before it changes any of them; they are written only on
     * the first start of a run.
     */
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    public int savedAudioMode;
    /**
     * Read only by updateRoute, where it picks the earpiece over the speaker once no headset of
     * either kind is present.
     */
    public boolean proximityNear;

    private final Context context;
    private boolean wiredHeadset;
    /**
     * The route applied last; while it is null, the next updateRoute always applies its choice.
     */
    private Route route;

    AudioRouter(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothManager = new BluetoothHeadsetManager(context, this);
    }

    /** Saves the routing of the moment, which closing the local stream restores, and takes the audio for the call. */
    public void start() {
        // A second start would overwrite the saved settings with the call's own and register a
        // second headset receiver.
        if (running) {
            return;
        }
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        savedAudioMode = audioManager.getMode();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        wiredHeadset = audioManager.isWiredHeadsetOn();
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The plug broadcast reports 1 when a headset is plugged in; a missing extra reads
                // as 0, which counts as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
                updateRoute();
            }
        };
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        bluetoothManager.start();
        // Clearing the route first makes updateRoute apply its choice even when it equals a route
        // left over from an earlier run.
        resetRoute();
        updateRoute();
        running = true;
    }

    /**
     * Writes only on a change, so routing again to the same output leaves the AudioManager alone.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /** Forgets the route applied last, so that the next updateRoute applies its choice. */
    public void resetRoute() { route = null; }

    public void updateRoute() {
        final Route chosen;
        if (bluetoothManager.headsetAvailable()) {
            chosen = Route.BLUETOOTH;
        } else if (wiredHeadset) {
            chosen = Route.WIRED_HEADSET;
        } else if (proximityNear) {
            chosen = Route.EARPIECE;
        } else {
            chosen = Route.SPEAKER;
        }
        // Skipping an unchanged choice keeps repeated broadcasts from toggling the speakerphone or
        // Bluetooth audio again.
        if (chosen == route) {
            return;
        }
        route = chosen;
        // Only SPEAKER turns the speakerphone on; for example, proximityNear true with no headset
        // gives EARPIECE, with the speaker off and Bluetooth audio stopped.
        setSpeakerphoneOn(chosen == Route.SPEAKER);
        if (chosen == Route.BLUETOOTH) {
            bluetoothManager.startAudio();
        } else {
            bluetoothManager.stopAudio();
        }
    }
}
