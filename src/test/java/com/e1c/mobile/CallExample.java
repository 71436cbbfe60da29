/*
 * Runs a scripted two-party call on one Robolectric phone. Two RTCProcessImpl instances act as
 * local peers 1 and 2. A daemon thread per instance blocks in receiveMessage and puts each event,
 * tagged with its peer, into one shared queue. send hands a command to one instance, then drains
 * the queue, turning each offer, answer and candidate event into the matching set command for the
 * other side, until nothing arrives for 300 ms. The test makes no assertions; the printed log is
 * its result.
 */
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import e.b.a.CaptureController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the host platform's part in a call between local peers 1 and 2 on one phone. It prints every
 * command and event, and forwards the signalling events between the two as the host's server would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    /**
     * Indexed by local peer id; slot 0 stays unused.
     */
    private final RTCProcessImpl[] hosts = new RTCProcessImpl[3];
    /**
     * Each entry is the peer id that received the event, followed by the event's JSON string.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    /** A phone as a user has it: the permissions granted, a back and a front camera, the App activity started. */
    public static void startPhone() {
        final Context context = RuntimeEnvironment.getApplication();
        // Granted before any RTCProcessImpl exists, since making a local stream checks CAMERA and
        // RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        final CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        final int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        // Id "0" becomes the back camera and "1" the front, which the tests rely on when they
        // check cameraName.
        for (int id = 0; id < facings.length; id++) {
            final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(cameras).addCamera(String.valueOf(id), characteristics);
        }
        // Starting the activity sets App.sActivity, which the PeerConnectionManager constructor
        // reads.
        Robolectric.buildActivity(App.class).setup();
    }

    @Test
    public void call() throws Exception {
        startPhone();
        // The consent to capture the screen, which a real host asks the user for
        CaptureController.screenCaptureIntent = new Intent();
        for (int id = 1; id <= 2; id++) {
            final int local = id;
            hosts[local] = new RTCProcessImpl();
            // The reader loops forever; as a daemon thread it does not keep the JVM running after
            // the test.
            final Thread reader = new Thread(() -> {
                while (true) {
                    final String event = hosts[local].receiveMessage();
                    System.out.println("peer " + local + " <- " + event);
                    events.add(new Object[] {local, event});
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        send(1, "{'type':'makeLocalStream','peerId':1}");
        send(2, "{'type':'makeLocalStream','peerId':2}");
        // The receive on peer 2 comes before peer 1's connect, so peer 2 has a connection for peer
        // 1 when the forwarded offer arrives.
        send(2, "{'type':'receive','peerId':1,'connType':0}");
        // The format that peer 2 should report in its onOpenScreen for peer 1's video.
        send(2, "{'type':'setMediaInfo','peerId':1,'width':1280,'height':720,'frameRate':30}");
        send(1, "{'type':'connect','peerId':2,'connType':0}");
        send(1, "{'type':'openScreenStream','peerId':2}");
        send(1, "{'type':'mute','audio':true,'video':false}");
        send(1, "{'type':'setVideoProfile','peerId':2,'profile':'low'}");
        send(1, "{'type':'setCaptureDevice','captureDevice':'backCamera'}");
        send(1, "{'type':'setProximityState','proximityState':true}");
        send(1, "{'type':'startScreenSharing'}");
        send(1, "{'type':'stopScreenSharing'}");
        send(1, "{'type':'closeScreenStream','peerId':2}");
        send(1, "{'type':'closeMediaStream','peerId':2}");
        send(1, "{'type':'closeMediaStream','peerId':1}");
        send(2, "{'type':'shutdown'}");
        send(2, "{'type':'hangUp','peerId':1}");
    }

    private void send(int local, String command) throws Exception {
        System.out.println("peer " + local + " -> " + command);
        hosts[local].sendMessage(command);
        // Forward the signalling until the call is quiet again
        Object[] event;
        // Each forward recurses into send, which drains the same queue, so an offer's answer and
        // candidates are relayed before this loop ends; 300 ms of silence ends it.
        while ((event = events.poll(300, TimeUnit.MILLISECONDS)) != null) {
            final JSONObject message = new JSONObject((String) event[1]);
            final String type = message.optString("type");
            final String forward = type.equals("onSDPOffer") ? "setSDPOffer" : type.equals("onSDPAnswer")
                    ? "setSDPAnswer" : type.equals("onIceCandidate") ? "setIceCandidate" : null;
            if (forward != null) {
                message.put("type", forward);
                // The event's peerId names the other side, so it becomes the target and is
                // replaced with the sender: for example, peer 1's onSDPOffer for peer 2 becomes
                // setSDPOffer with peerId 1, sent to host 2.
                final int remote = message.getInt("peerId");
                message.put("peerId", event[0]);
                send(remote, message.toString());
            }
        }
    }
}
