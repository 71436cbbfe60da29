/*
 * Tests RTCProcessImpl through its JSON commands, each on a fresh phone from
 * CallExample.startPhone. The helper send pushes one command, then calls receiveMessage only while
 * manager.messages is non-empty, so it never blocks and returns just the events already queued.
 * Assertions read the manager's public fields, the WebRTC objects it holds and the AudioManager.
 * They cover the local stream, signalling, rendering, screen sharing, muting, bitrate profiles,
 * camera switching, proximity, headset routing and teardown.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import e.b.a.BluetoothHeadsetManager;
import e.b.a.CaptureController;
import e.b.a.PeerConnectionManager;
import e.b.a.VideoTrackStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Capturer;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTCProcessImplTest {

    private static final String LOCAL_STREAM = "{'type':'makeLocalStream','peerId':1}";
    /**
     * The video section's msid gives the remote track the id "remote"; the extmap-allow-mixed line
     * is one the offer test expects to be gone from the stored remote description.
     */
    private static final String REMOTE_VIDEO = "'peerId':2,'sdp':'v=0\\r\\na=extmap-allow-mixed\\r\\nm=video\\r\\na=msid:- remote\\r\\n'";

    private RTCProcessImpl rtc;
    private PeerConnectionManager manager;
    private AudioManager audio;

    @Before
    public void setUp() {
        CallExample.startPhone();
        rtc = new RTCProcessImpl();
        // The cast assumes the manager RTCProcessImpl creates is a PeerConnectionManager.
        manager = (PeerConnectionManager) rtc.rtcManager;
        audio = manager.audioRouter.audioManager;
    }

    /** Sends one command and returns the events that it queued. */
    private List<JSONObject> send(String command) throws JSONException {
        rtc.sendMessage(command);
        final List<JSONObject> events = new ArrayList<>();
        // Reads only what is already queued, because receiveMessage waits when the queue is empty.
        while (!manager.messages.isEmpty()) {
            events.add(new JSONObject(rtc.receiveMessage()));
        }
        return events;
    }

    private static JSONObject last(List<JSONObject> events) { return events.get(events.size() - 1); }

    private PeerConnection connection(int peerId) { return manager.peers.get(peerId).connection; }

    @Test
    public void makeLocalStreamAcquiresMicrophoneAndFrontCamera() throws JSONException {
        // The OnCloseScreen this queues is dropped when resetState clears the queue, so the first
        // event read afterwards is onNewMediaStream.
        rtc.sendMessage("{'type':'closeScreenStream','peerId':5}");
        final List<JSONObject> events = send(LOCAL_STREAM);
        assertEquals("onNewMediaStream", events.get(0).getString("type"));
        final JSONObject status = last(events);
        assertEquals("onChangeMediaStream", status.getString("type"));
        assertEquals("acquired", status.getString("micStatus"));
        assertEquals("acquired", status.getString("webcamStatus"));
        assertEquals(1, status.getInt("videoTrack"));
        assertSame(manager.videoTrack, VideoTrackStore.getInstance().tracks.get(1));
        // Camera "1" is the front camera from startPhone, the one expected by default.
        assertEquals("1", ((Camera2Capturer) manager.capturer).cameraName);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void receiveMessageWaitsForTheNextEvent() throws Exception {
        final String[] event = new String[1];
        final Thread reader = new Thread(() -> event[0] = rtc.receiveMessage());
        reader.start();
        // Waits until the reader is parked in receiveMessage, so the test shows it blocking rather
        // than finding an event already queued.
        while (reader.isAlive() && reader.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        rtc.sendMessage("{'type':'shutdown'}");
        reader.join(5000);
        // The shutdown event's JSON has no peerId field.
        assertEquals("{\"type\":\"onShutdown\"}", event[0]);
    }

    @Test
    public void makeLocalStreamWithoutPermissionsReportsNotFound() throws JSONException {
        // Denied before makeLocalStream, so no audio track or capturer can be made.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        final JSONObject status = last(send(LOCAL_STREAM));
        assertEquals("notFound", status.getString("micStatus"));
        assertEquals("notFound", status.getString("webcamStatus"));
        assertNull(manager.capturer);
    }

    @Test
    public void commandsWithoutTypeWithUnknownTypeOrBadJsonQueueNothing() throws JSONException {
        assertTrue(send("{'peerId':1}").isEmpty());
        assertTrue(send("{'type':'hangUp','peerId':1}").isEmpty());
        // Malformed JSON must queue nothing and must not throw out of sendMessage.
        assertTrue(send("{'type':").isEmpty());
    }

    @Test
    public void connectOffersLocalTracksAndDesktopChannelWithCandidates() throws JSONException {
        send(LOCAL_STREAM);
        final List<JSONObject> events = send("{'type':'connect','peerId':2}");
        final JSONObject offer = events.get(0);
        assertEquals("onSDPOffer", offer.getString("type"));
        assertEquals(2, offer.getInt("peerId"));
        // The offer holds audio, video and the data channel's application section, in that order.
        assertTrue(offer.getString("sdp").matches("(?s).*m=audio.*m=video.*m=application.*"));
        // Four events: the offer first and a candidate last, for sdpMLineIndex 2, the third
        // m-line.
        assertEquals(4, events.size());
        assertEquals("onIceCandidate", last(events).getString("type"));
        assertEquals(2, last(events).getInt("sdpMLineIndex"));
        assertEquals("desktop", manager.peers.get(2).dataChannel.label());
    }

    @Test
    public void receivedOfferIsAnsweredAndItsVideoOpensAScreen() throws JSONException {
        send(LOCAL_STREAM);
        send("{'type':'receive','peerId':2}");
        send("{'type':'setMediaInfo','peerId':2,'width':1280,'height':720,'frameRate':30}");
        // setMediaInfo came first, so its 1280 by 720 shows up in onOpenScreen, which is queued
        // before the answer.
        final List<JSONObject> events = send("{'type':'setSDPOffer'," + REMOTE_VIDEO + "}");
        final JSONObject screen = events.get(0);
        assertEquals("onOpenScreen", screen.getString("type"));
        assertEquals(2, screen.getInt("videoTrack"));
        assertEquals(1280, screen.getInt("width"));
        assertEquals(720, screen.getInt("height"));
        // 160 is the density of Robolectric's default mdpi display.
        assertEquals(160, screen.getInt("dpi"));
        assertEquals("onSDPAnswer", events.get(1).getString("type"));
        assertTrue(events.get(1).getString("sdp").contains("m=video"));
        assertEquals("remote", VideoTrackStore.getInstance().tracks.get(2).id());
        // The extmap-allow-mixed line must be gone from the description set on the connection.
        assertFalse(connection(2).getRemoteDescription().description.contains("extmap"));
    }

    @Test
    public void answerAndCandidateReachTheConnection() throws JSONException {
        send(LOCAL_STREAM);
        send("{'type':'connect','peerId':2}");
        assertEquals("onOpenScreen", send("{'type':'setSDPAnswer'," + REMOTE_VIDEO + "}").get(0).getString("type"));
        assertEquals(SessionDescription.Type.ANSWER, connection(2).getRemoteDescription().type);
        // The candidate's sdp, mid and line index are passed on to the connection for peer 2.
        send("{'type':'setIceCandidate','peerId':2,'sdp':'candidate:7','sdpMid':'v','sdpMLineIndex':0}");
        assertEquals("candidate:7", connection(2).remoteCandidates.get(0).sdp);
    }

    @Test
    public void openedScreenPassesFramesToTheRendererUntilClosed() throws JSONException {
        send("{'type':'receive','peerId':2}");
        send("{'type':'setSDPOffer'," + REMOTE_VIDEO + "}");
        final List<VideoFrame> rendered = new ArrayList<>();
        VideoTrackStore.getInstance().renderers.put(2, rendered::add);
        final VideoTrack track = VideoTrackStore.getInstance().tracks.get(2);
        final VideoFrame frame = new VideoFrame();
        // The first frame arrives before openScreenStream, while the sink is still stopped, so it
        // must not be rendered.
        track.sinks.forEach(sink -> sink.onFrame(frame));
        send("{'type':'openScreenStream','peerId':2}");
        track.sinks.forEach(sink -> sink.onFrame(frame));
        assertEquals("onCloseScreen", send("{'type':'closeScreenStream','peerId':2}").get(0).getString("type"));
        // This frame comes after closeScreenStream, so only the middle frame counts and the
        // renderer ends with exactly one.
        track.sinks.forEach(sink -> sink.onFrame(frame));
        assertEquals(1, rendered.size());
    }

    @Test
    public void closingARemoteStreamDisposesItsConnection() throws JSONException {
        send("{'type':'receive','peerId':2}");
        // The application section with mid desktop gives peer 2 a data channel that closing must
        // shut.
        send("{'type':'setSDPOffer','peerId':2,'sdp':'m=video\\r\\na=msid:- v\\r\\nm=application\\r\\na=mid:desktop\\r\\n'}");
        final PeerConnection connection = connection(2);
        final DataChannel channel = manager.peers.get(2).dataChannel;
        final VideoTrack track = VideoTrackStore.getInstance().tracks.get(2);
        final JSONObject closed = send("{'type':'closeMediaStream','peerId':2}").get(0);
        assertEquals("onCloseMediaStream", closed.getString("type"));
        assertTrue(connection.disposed);
        assertEquals(DataChannel.State.CLOSED, channel.state());
        assertTrue(track.sinks.isEmpty());
        // The peer, its sink and its media info are all removed, and the track is gone from
        // VideoTrackStore.
        assertTrue(manager.peers.isEmpty() && manager.screenSinks.isEmpty() && manager.mediaInfos.isEmpty());
        assertNull(VideoTrackStore.getInstance().tracks.get(2));
    }

    @Test
    public void closingTheLocalStreamRestoresAudioAndStopsCapture() throws JSONException {
        // Set before makeLocalStream, so start saves mute on and ringtone mode, which closing must
        // bring back.
        audio.setMicrophoneMute(true);
        audio.setMode(AudioManager.MODE_RINGTONE);
        send(LOCAL_STREAM);
        final Camera2Capturer camera = (Camera2Capturer) manager.capturer;
        // With no headset and proximity far, the speaker route is chosen.
        assertTrue(audio.isSpeakerphoneOn());
        send("{'type':'startScreenSharing'}");
        assertEquals("onCloseMediaStream", send("{'type':'closeMediaStream','peerId':1}").get(0).getString("type"));
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        // The speaker is off again because it was off when the stream started.
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        assertFalse(camera.capturing);
        assertNull(manager.capturer);
        assertFalse(manager.screenCapture.enabled);
        assertFalse(manager.audioRouter.running);
        // The Bluetooth manager returns to NONE, its state before start.
        assertEquals(BluetoothHeadsetManager.State.NONE, manager.audioRouter.bluetoothManager.state);
        assertEquals(-1, manager.localPeerId);
        // After the close, setCaptureDevice queues nothing, and setProximityState must not fail.
        assertTrue(send("{'type':'setCaptureDevice','captureDevice':'backCamera'}").isEmpty());
        send("{'type':'setProximityState','proximityState':true}");
    }

    @Test
    public void screenSharingCapturesTheScreenForScreenShareConnections() throws JSONException {
        send(LOCAL_STREAM);
        CaptureController.screenCaptureIntent = new Intent();
        assertTrue(send("{'type':'startScreenSharing'}").get(0).getBoolean("enabled"));
        final ScreenCapturerAndroid capturer = manager.screenCapture.capturer;
        assertTrue(capturer.capturing);
        final String offer = send("{'type':'connect','peerId':3,'connType':3}").get(0).getString("sdp");
        // The msid "screen1" is the screen track id, "screen" plus local peer 1; a screen-share
        // connection carries no audio section.
        assertTrue(offer.contains("a=msid:- screen1") && !offer.contains("m=audio"));
        assertFalse(send("{'type':'stopScreenSharing'}").get(0).getBoolean("enabled"));
        assertFalse(capturer.capturing);
    }

    @Test
    public void muteDisablesTheLocalTracks() throws JSONException {
        send(LOCAL_STREAM);
        final JSONObject mute = send("{'type':'mute','audio':true,'video':true}").get(0);
        assertEquals("onMute", mute.getString("type"));
        // The onMute event is reported for the local peer, 1.
        assertEquals(1, mute.getInt("peerId"));
        assertFalse(manager.audioTrack.enabled());
        assertFalse(manager.videoTrack.enabled());
    }

    @Test
    public void videoProfileSetsTheVideoSendersBitrate() throws JSONException {
        send(LOCAL_STREAM);
        send("{'type':'connect','peerId':2}");
        send("{'type':'setVideoProfile','peerId':2,'profile':'low'}");
        final List<RtpSender> senders = connection(2).getSenders();
        assertNull(senders.get(0).getParameters().encodings.get(0).maxBitrateBps);
        // The audio track is added before the video track, so sender 0 is audio and stays uncapped
        // while sender 1 (video) is capped at 100000 bps.
        assertEquals(100000, (int) senders.get(1).getParameters().encodings.get(0).maxBitrateBps);
        send("{'type':'setVideoProfile','peerId':2,'profile':'off'}");
        final RtpParameters.Encoding off = senders.get(1).getParameters().encodings.get(0);
        assertFalse(off.active);
        // The "off" profile deactivates the video encoding and caps it at 1000 bps.
        assertEquals(1000, (int) off.maxBitrateBps);
    }

    @Test
    public void captureDeviceSwitchesToTheOtherCameraOnce() throws JSONException {
        send(LOCAL_STREAM);
        final Camera2Capturer front = (Camera2Capturer) manager.capturer;
        final VideoTrack track = manager.videoTrack;
        final List<JSONObject> events = send("{'type':'setCaptureDevice','captureDevice':'backCamera'}");
        assertEquals("backCamera", events.get(0).getString("captureDevice"));
        // Camera "0" is the back camera from startPhone.
        assertEquals("0", ((Camera2Capturer) manager.capturer).cameraName);
        assertFalse(front.capturing);
        // The switch keeps the same video track, so peers need no renegotiation.
        assertSame(track, manager.videoTrack);
        // Asking again for the device already in use queues no event.
        assertTrue(send("{'type':'setCaptureDevice','captureDevice':'backCamera'}").isEmpty());
    }

    @Test
    public void nearProximityRoutesToTheEarpieceAndTurnsTheCameraOff() throws JSONException {
        send(LOCAL_STREAM);
        send("{'type':'mute','video':true}");
        send("{'type':'setProximityState','proximityState':true}");
        assertFalse(audio.isSpeakerphoneOn());
        send("{'type':'mute','video':false}");
        // Leaving proximity restores the video state saved when it began, which was muted, even
        // though video was unmuted while near.
        send("{'type':'setProximityState','proximityState':false}");
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(manager.videoTrack.enabled());
    }

    @Test
    public void headsetsTakeTheRouteAndBluetoothAudioGivesUpAfterTimeout() throws JSONException {
        send(LOCAL_STREAM);
        // A plugged wired headset outranks the speaker, so the speakerphone goes off.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        final BluetoothHeadsetManager bluetooth = manager.audioRouter.bluetoothManager;
        // A Bluetooth connect outranks the wired headset, so updateRoute calls startAudio, which
        // moves to CONNECTING with SCO on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothHeadsetManager.State.CONNECTING, bluetooth.state);
        assertTrue(audio.isBluetoothScoOn());
        // Five seconds passes the 4000 ms timeout with no audio-connected broadcast, so the
        // headset is given up and SCO is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(BluetoothHeadsetManager.State.UNAVAILABLE, bluetooth.state);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void shutdownClosesEveryPeer() throws JSONException {
        send(LOCAL_STREAM);
        send("{'type':'connect','peerId':2}");
        final PeerConnection connection = connection(2);
        // Shutdown disposes the connection to peer 2 and empties the peers map.
        assertEquals("onShutdown", send("{'type':'shutdown'}").get(0).getString("type"));
        assertTrue(connection.disposed);
        assertTrue(manager.peers.isEmpty());
    }
}
