/*
 * Bridges a JSON text protocol to a WebRTC peer-connection manager, in both directions.
 * sendMessage parses one command object, turns its "type" string and optional fields into local
 * values, then acts on the PeerConnectionManager held in rtcManager. receiveMessage blocks on that
 * manager's messages queue and messageSemaphore, takes one event and serializes it back into a
 * JSON string. sendMessage also posts events of its own through manager.enqueue. CreateLocalStream
 * must come first for a local stream, because it sets localPeerId, the capture state and the
 * tracks that CloseStream, Mute, SetCaptureDevice and SetProximityState later read.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.Keep;
import android.util.Log;

import e.b.a.AnswerObserver;
import e.b.a.AudioRouter;
import e.b.a.BluetoothHeadsetManager;
import e.b.a.CaptureController;
import e.b.a.MediaSink;
import e.b.a.OfferObserver;
import e.b.a.PeerConnectionManager;
import e.b.a.RemoteDescriptionObserver;
import e.b.a.RtcManager;
import e.b.a.RtcMessage;
import e.b.a.VideoTrackStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;

public class RTCProcessImpl {

    /**
     * Declared with the RtcManager type, but every method here casts it to PeerConnectionManager,
     * so storing any other implementation would make those casts throw ClassCastException.
     */
    public RtcManager rtcManager;

    @Keep
    public RTCProcessImpl() { rtcManager = new PeerConnectionManager(); }

    @Keep
    public String receiveMessage() {
        // Returns the next queued event as a JSON object string and blocks until one exists. The
        // first pass checks the queue without touching the semaphore, so an event that is already
        // queued is returned at once. Every later pass acquires a permit before it looks again. An
        // interrupt while waiting is only printed and the loop retries, so this method never
        // returns without an event.
        final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
        RtcMessage message;
        boolean waitForMessage = false;
        // Poll the queue; once it was found empty, block on the semaphore before each retry
        while (true) {
            if (waitForMessage) {
                try {
                    manager.messageSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The isEmpty check and the poll share one lock on the queue, so another thread that
            // locks the same queue cannot take the element between the two calls.
            synchronized (manager.messages) {
                if (!manager.messages.isEmpty()) {
                    message = manager.messages.poll();
                    break;
                }
            }
            // Once the queue has been seen empty, each retry waits for a semaphore permit instead
            // of spinning on the lock.
            waitForMessage = true;
        }

        JSONObject object = new JSONObject();
        try {
            // Each event type writes its own "type" string plus only the fields that event
            // carries. A type with no case falls to default and yields "{}". For example,
            // OnPeerTalking with peerId 3 and talking true gives an object with type
            // "onPeerTalking", peerId 3 and isTalking true.
            switch (message.type) {
                case OnOpenStream:
                    object.put("type", "onNewMediaStream");
                    object.put("peerId", message.peerId);
                    break;

                case OnCloseStream:
                    object.put("type", "onCloseMediaStream");
                    object.put("peerId", message.peerId);
                    break;

                case OnOpenScreen:
                    object.put("type", "onOpenScreen");
                    object.put("peerId", message.peerId);
                    // For OnOpenScreen the videoTrack and format fields are read without checks,
                    // so whoever enqueues this event must set message.format, or the width read
                    // throws.
                    object.put("videoTrack", message.videoTrack);
                    object.put("width", message.format.width);
                    object.put("height", message.format.height);
                    object.put("dpi", message.dpi);
                    break;

                case OnCloseScreen:
                    object.put("type", "onCloseScreen");
                    object.put("peerId", message.peerId);
                    break;

                case OnMediaInfoChanged:
                    object.put("type", "onMediaInfoChanged");
                    object.put("peerId", message.peerId);
                    object.put("width", message.format.width);
                    object.put("height", message.format.height);
                    object.put("frameRate", message.format.frameRate);
                    object.put("defaultProfile", message.format.defaultProfile);
                    break;

                case OnPeerTalking:
                    object.put("type", "onPeerTalking");
                    object.put("peerId", message.peerId);
                    object.put("isTalking", message.talking);
                    break;

                case OnSDPOffer:
                    object.put("type", "onSDPOffer");
                    object.put("peerId", message.peerId);
                    object.put("sdp", message.sdp);
                    break;

                case OnSDPAnswer:
                    object.put("type", "onSDPAnswer");
                    object.put("peerId", message.peerId);
                    object.put("sdp", message.sdp);
                    break;

                case OnIceCandidate:
                    object.put("type", "onIceCandidate");
                    object.put("peerId", message.peerId);
                    object.put("sdp", message.sdp);
                    object.put("sdpMid", message.sdpMid);
                    object.put("sdpMLineIndex", message.sdpMLineIndex);
                    break;

                case OnVideoQualityChanged:
                    object.put("type", "onVideoQualityChanged");
                    object.put("peerId", message.peerId);
                    // A quality value outside these three cases adds no "quality" key, and the
                    // event still has its type and peerId.
                    switch (message.quality) {
                        case Average:
                            object.put("quality", "average");
                            break;
                        case Bad:
                            object.put("quality", "bad");
                            break;
                        case Good:
                            object.put("quality", "good");
                            break;
                    }
                    break;

                case OnChangeStream:
                    object.put("type", "onChangeMediaStream");
                    object.put("peerId", message.peerId);
                    object.put("videoTrack", message.videoTrack);
                    // Stream states go through stateName, so for example Acquired becomes
                    // "acquired" and NotFound becomes "notFound".
                    object.put("micStatus", stateName(message.micStatus));
                    object.put("webcamStatus", stateName(message.webcamStatus));
                    object.put("width", message.format.width);
                    object.put("height", message.format.height);
                    break;

                case OnMute:
                    object.put("type", "onMute");
                    object.put("peerId", message.peerId);
                    object.put("video", message.video);
                    object.put("audio", message.audio);
                    break;

                case OnShutdown:
                    // Shutdown is the only event with no peerId; it carries just its type.
                    object.put("type", "onShutdown");
                    break;

                case OnChangeCaptureDevice:
                    object.put("type", "onChangeCaptureDevice");
                    object.put("peerId", message.peerId);
                    // As with quality, a capture device outside the three cases leaves the
                    // "captureDevice" key out.
                    switch (message.captureDevice) {
                        case FrontCamera:
                            object.put("captureDevice", "frontCamera");
                            break;
                        case BackCamera:
                            object.put("captureDevice", "backCamera");
                            break;
                        case None:
                            object.put("captureDevice", "none");
                            break;
                    }
                    break;

                case OnLocalScreenSharing:
                    object.put("type", "onLocalScreenSharing");
                    object.put("peerId", message.peerId);
                    object.put("enabled", message.screenSharing);
                    break;

                case OnRemoteScreenSharing:
                    object.put("type", "onRemoteScreenSharing");
                    object.put("peerId", message.peerId);
                    object.put("enabled", message.screenSharing);
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the keys written before the failure are still
            // returned.
            e.printStackTrace();
        }

        return object.toString();
    }

    @Keep
    public void sendMessage(String json) {
        // Each variable starts at the value used when its key is missing: peerId 0, sdp and sdpMid
        // null, index 0, flags false, profile Default, capture device None and connection type
        // P2P.
        boolean audio = false, video = false;
        boolean proximityState = false;
        int peerId = 0;
        String sdp = null, sdpMid = null;
        int sdpMLineIndex = 0;
        RtcMessage.VideoFormat format = new RtcMessage.VideoFormat();
        RtcMessage.ConnectionType connectionType = RtcMessage.ConnectionType.RTCCT_P2P;
        RtcMessage.MessageType messageType = null;
        RtcMessage.VideoProfile profile = RtcMessage.VideoProfile.Default;
        RtcMessage.CaptureDevice captureDevice = RtcMessage.CaptureDevice.None;

        try {
            final JSONObject object = new JSONObject(json);
            // A missing type, an unknown type string or malformed JSON all throw inside this try.
            // The catch below logs them, and messageType stays null, so the command is dropped.
            if (!object.has("type")) throw new Exception("deserialize");
            switch (object.optString("type")) {
                case "makeLocalStream":
                    messageType = RtcMessage.MessageType.CreateLocalStream;
                    break;
                case "connect":
                    messageType = RtcMessage.MessageType.Connect;
                    break;
                case "receive":
                    messageType = RtcMessage.MessageType.Receive;
                    break;
                case "closeMediaStream":
                    messageType = RtcMessage.MessageType.CloseStream;
                    break;
                case "openScreenStream":
                    messageType = RtcMessage.MessageType.OpenScreen;
                    break;
                case "closeScreenStream":
                    messageType = RtcMessage.MessageType.CloseScreen;
                    break;
                case "startScreenSharing":
                    messageType = RtcMessage.MessageType.ShareScreen;
                    break;
                case "stopScreenSharing":
                    messageType = RtcMessage.MessageType.UnshareScreen;
                    break;
                case "mute":
                    messageType = RtcMessage.MessageType.Mute;
                    break;
                case "setSDPOffer":
                    messageType = RtcMessage.MessageType.SDPOffer;
                    break;
                case "setSDPAnswer":
                    messageType = RtcMessage.MessageType.SDPAnswer;
                    break;
                case "setIceCandidate":
                    messageType = RtcMessage.MessageType.ICECandidate;
                    break;
                case "setMediaInfo":
                    messageType = RtcMessage.MessageType.SetMediaInfo;
                    break;
                case "setVideoProfile":
                    messageType = RtcMessage.MessageType.SetVideoProfile;
                    break;
                case "shutdown":
                    messageType = RtcMessage.MessageType.Shutdown;
                    break;
                case "setCaptureDevice":
                    messageType = RtcMessage.MessageType.SetCaptureDevice;
                    break;
                case "setProximityState":
                    messageType = RtcMessage.MessageType.SetProximityState;
                    break;
                default:
                    throw new IllegalStateException("Deserialize message: Unexpected value: " + object.optString("type"));
            }

            // Each key is read with an opt getter only when present. A present key of the wrong
            // kind gets the getter's fallback rather than the initial value: "peerId":"x" gives 0.
            if (object.has("peerId")) peerId = object.optInt("peerId");
            if (object.has("localPeerId")) object.optInt("localPeerId");
            if (object.has("sdp")) sdp = object.optString("sdp");
            if (object.has("sdpMid")) sdpMid = object.optString("sdpMid");
            if (object.has("sdpMLineIndex")) sdpMLineIndex = object.optInt("sdpMLineIndex");
            if (object.has("video")) video = object.optBoolean("video");
            if (object.has("audio")) audio = object.optBoolean("audio");
            // A fresh VideoFormat is filled on every call, and SetMediaInfo stores this very
            // instance, so no later command changes a stored format.
            if (object.has("width")) format.width = object.optInt("width");
            if (object.has("height")) format.height = object.optInt("height");
            if (object.has("frameRate")) format.frameRate = object.optInt("frameRate");
            if (object.has("defaultProfile")) format.defaultProfile = object.optBoolean("defaultProfile");

            if (object.has("profile")) {
                // An unknown profile string leaves the Default profile; "off" maps to the Mute
                // profile, which SetVideoProfile uses to deactivate video.
                switch (object.optString("profile")) {
                    case "default":
                        profile = RtcMessage.VideoProfile.Default;
                        break;
                    case "low":
                        profile = RtcMessage.VideoProfile.Low;
                        break;
                    case "off":
                        profile = RtcMessage.VideoProfile.Mute;
                        break;
                }
            }

            if (object.has("captureDevice")) {
                // An unknown device string keeps None.
                switch (object.optString("captureDevice")) {
                    case "frontCamera":
                        captureDevice = RtcMessage.CaptureDevice.FrontCamera;
                        break;
                    case "backCamera":
                        captureDevice = RtcMessage.CaptureDevice.BackCamera;
                        break;
                    case "none":
                        captureDevice = RtcMessage.CaptureDevice.None;
                        break;
                }
            }

            if (object.has("proximityState")) {
                proximityState = object.optBoolean("proximityState");
            }

            // Only the integers 0 to 3 choose a connection type; any other number keeps the P2P
            // default.
            if (object.has("connType")) {
                final int type = object.optInt("connType");
                if (type == 0) {
                    connectionType = RtcMessage.ConnectionType.RTCCT_P2P;
                } else if (type == 1) {
                    connectionType = RtcMessage.ConnectionType.RTCCT_LocalServerBased;
                } else if (type == 2) {
                    connectionType = RtcMessage.ConnectionType.RTCCT_RemoteSereverBased;
                } else if (type == 3) {
                    connectionType = RtcMessage.ConnectionType.RTCCT_ScreenShare;
                }
            }

        } catch (Exception e) {
            // The whole input text is printed with the failure, and parsing stops at the throwing
            // step.
            System.out.println("Deserialize exception in " + json);
        }

        // Any command whose type was not recognized ends here without touching the manager.
        if (messageType == null) return;

        switch (messageType) {
            case CreateLocalStream: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // The local peer id is recorded and the manager state is reset before any event is
                // queued. OnOpenStream is therefore queued before capture starts, and
                // OnChangeStream follows with the resulting camera and microphone status.
                manager.localPeerId = peerId;
                manager.resetState();

                final RtcMessage openStream = new RtcMessage();
                openStream.type = RtcMessage.MessageType.OnOpenStream;
                openStream.peerId = peerId;
                manager.enqueue(openStream);

                if (manager.hasVideoCapture) {
                    manager.startCapture(RtcMessage.CaptureDevice.FrontCamera);
                }

                final RtcMessage streamStatus = new RtcMessage();
                streamStatus.type = RtcMessage.MessageType.OnChangeStream;
                streamStatus.peerId = peerId;
                // With a camera, the video track is registered in the shared VideoTrackStore under
                // the peer id, and the event's videoTrack field reports that same id as the key.
                // manager.videoTrack is read only after startCapture has run.
                if (manager.hasVideoCapture) {
                    streamStatus.videoTrack = peerId;
                    final VideoTrackStore store = VideoTrackStore.getInstance();
                    store.localPeerId = peerId;
                    store.tracks.put(peerId, manager.videoTrack);
                    streamStatus.webcamStatus = RtcMessage.StreamState.Acquired;
                } else {
                    streamStatus.webcamStatus = RtcMessage.StreamState.NotFound;
                }
                // The microphone is reported Acquired only when the manager holds a non-null audio
                // track.
                streamStatus.micStatus = manager.audioTrack == null
                        ? RtcMessage.StreamState.NotFound : RtcMessage.StreamState.Acquired;
                manager.enqueue(streamStatus);
            }
            break;
            case Connect: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // connectPeer runs first so the peers map can hold an entry for this id. P2P and
                // ScreenShare connections then also get a data channel labelled "desktop".
                manager.connectPeer(peerId, connectionType);
                if (connectionType == RtcMessage.ConnectionType.RTCCT_P2P ||
                        connectionType == RtcMessage.ConnectionType.RTCCT_ScreenShare) {
                    final PeerConnectionManager.PeerContext peer = manager.peers.get(peerId);
                    if (peer != null) {
                        manager.addDataChannel(peerId, peer.connection.createDataChannel("desktop", new DataChannel.Init()));
                    }
                }
                // The offer is built only if the peer entry exists. Its constraints ask to receive
                // both audio and video, and the OfferObserver gets the manager, the connection and
                // the peer id for the asynchronous result.
                final PeerConnectionManager.PeerContext peer = manager.peers.get(peerId);
                if (peer == null) {
                    break;
                }
                final PeerConnection connection = peer.connection;
                final MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                connection.createOffer(new OfferObserver(manager, connection, peerId), constraints);
            }
            break;
            case Receive:
                ((PeerConnectionManager) rtcManager).connectPeer(peerId, connectionType);
                break;
            case CloseStream: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // A close for the local peer id tears down capture, screen sharing, tracks and
                // audio routing. Any other id is treated as a remote peer whose sink, connection
                // and media info are removed.
                if (peerId == manager.localPeerId) {
                    if (manager.hasVideoCapture) {
                        try {
                            manager.capturer.stopCapture();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The capturer and its helper are disposed and cleared after stopping, so
                        // a later CreateLocalStream starts a fresh capture.
                        manager.capturer.dispose();
                        manager.captureHelper.dispose();
                        manager.capturer = null;
                        manager.captureHelper = null;
                        // This native call runs only when a camera capture existed, while the call
                        // after the audio block runs on every local close.
                        MultimediaToolsImpl.NativeUnlockDevices(2);
                    }
                    // Screen sharing is switched off through the same enabled flag and apply step
                    // that ShareScreen and UnshareScreen use.
                    final CaptureController screenCapture = manager.screenCapture;
                    screenCapture.enabled = false;
                    screenCapture.apply();
                    manager.audioTrack = null;
                    manager.videoTrack = null;
                    // Without a local stream there is no camera for the capture device, proximity
                    // and mute commands to use.
                    manager.hasVideoCapture = false;
                    manager.localStreamActive = false;
                    // A localPeerId of -1 means no local stream is open.
                    manager.localPeerId = -1;

                    // Restore the audio routing that was active before the local stream
                    final AudioRouter audioRouter = manager.audioRouter;
                    // The running flag guards the restore, because unregisterReceiver throws
                    // IllegalArgumentException for a receiver that is not registered. The flag is
                    // cleared at the end, so a second close skips this block.
                    if (audioRouter.running) {
                        App.sActivity.getApplicationContext().unregisterReceiver(audioRouter.headsetReceiver);
                        audioRouter.headsetReceiver = null;
                        final BluetoothHeadsetManager bluetooth = audioRouter.bluetoothManager;
                        if (bluetooth.bluetoothAdapter != null) {
                            bluetooth.stopAudio();
                            // The receiver is unregistered only when the state is not NONE. The
                            // block ends by setting NONE and clearing the adapter, so it cannot
                            // run twice.
                            if (bluetooth.state != BluetoothHeadsetManager.State.NONE) {
                                App.sActivity.getApplicationContext().unregisterReceiver(bluetooth.receiver);
                                bluetooth.receiver = null;
                                Log.d("RTCBluetoothManager", "cancelTimer");
                                bluetooth.handler.removeCallbacks(bluetooth.timeoutRunnable);
                                final BluetoothHeadset headset = bluetooth.headset;
                                if (headset != null) {
                                    bluetooth.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                    bluetooth.headset = null;
                                }
                                bluetooth.bluetoothAdapter = null;
                                bluetooth.state = BluetoothHeadsetManager.State.NONE;
                            }
                        }
                        // Speakerphone, microphone mute and audio mode are set back to the values
                        // the router saved, and audio focus is given up.
                        audioRouter.setSpeakerphoneOn(audioRouter.savedSpeakerphoneOn);
                        final boolean microphoneMute = audioRouter.savedMicrophoneMute;
                        // The microphone mute is written only when it differs from the saved
                        // value.
                        if (audioRouter.audioManager.isMicrophoneMute() != microphoneMute) {
                            audioRouter.audioManager.setMicrophoneMute(microphoneMute);
                        }
                        audioRouter.audioManager.setMode(audioRouter.savedAudioMode);
                        audioRouter.audioManager.abandonAudioFocus(null);
                        audioRouter.running = false;
                    }
                    MultimediaToolsImpl.NativeUnlockDevices(1);
                } else {
                    // Each map is changed under its own lock. The sink is detached by attaching
                    // null before its entry is removed, and the peer connection is disposed before
                    // its entry is dropped.
                    synchronized (manager.screenSinks) {
                        if (manager.screenSinks.get(peerId) != null) {
                            manager.screenSinks.get(peerId).attach(null);
                            manager.screenSinks.remove(peerId);
                        }
                    }
                    synchronized (manager.peers) {
                        final PeerConnectionManager.PeerContext peer = manager.peers.get(peerId);
                        if (peer != null) {
                            peer.connection.dispose();
                            manager.peers.remove(peerId);
                        }
                    }
                    synchronized (manager.mediaInfos) {
                        manager.mediaInfos.remove(peerId);
                    }
                }
                // For both local and remote closes, the shared store's track and renderer entries
                // for this id are removed before onStreamClosed is called.
                VideoTrackStore.getInstance().tracks.remove(peerId);
                VideoTrackStore.getInstance().renderers.remove(peerId);
                manager.onStreamClosed(peerId);
            }
            break;
            case OpenScreen: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                synchronized (manager.screenSinks) {
                    // Only a sink already registered for the peer is started; an unknown peer id
                    // makes OpenScreen do nothing.
                    final MediaSink sink = manager.screenSinks.get(peerId);
                    if (sink != null) {
                        sink.start();
                    }
                }
            }
            break;
            case CloseScreen:
                ((PeerConnectionManager) rtcManager).closeScreen(peerId);
                break;
            case Mute: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // The command's audio and video flags mean "muted", so each track is enabled with
                // the negated flag. For example, audio true and video false disables the
                // microphone track and enables the camera track. The video track is touched only
                // when a camera exists.
                manager.audioTrack.setEnabled(!audio);
                if (manager.hasVideoCapture) {
                    manager.videoTrack.setEnabled(!video);
                }
                final RtcMessage mute = new RtcMessage();
                mute.type = RtcMessage.MessageType.OnMute;
                // The OnMute echo always uses the local peer id, not the peerId sent with the
                // command.
                mute.peerId = manager.localPeerId;
                mute.audio = audio;
                mute.video = video;
                manager.enqueue(mute);
            }
            break;
            case ShareScreen: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                final CaptureController screenCapture = manager.screenCapture;
                // The local sharing event is queued after apply, and it always carries the local
                // peer id.
                screenCapture.enabled = true;
                screenCapture.apply();
                final RtcMessage sharing = new RtcMessage();
                sharing.type = RtcMessage.MessageType.OnLocalScreenSharing;
                sharing.peerId = manager.localPeerId;
                sharing.screenSharing = true;
                manager.enqueue(sharing);
            }
            break;
            case UnshareScreen: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                final CaptureController screenCapture = manager.screenCapture;
                // This mirrors ShareScreen with the flag cleared and screenSharing false.
                screenCapture.enabled = false;
                screenCapture.apply();
                final RtcMessage sharing = new RtcMessage();
                sharing.type = RtcMessage.MessageType.OnLocalScreenSharing;
                sharing.peerId = manager.localPeerId;
                sharing.screenSharing = false;
                manager.enqueue(sharing);
            }
            break;
            case SDPOffer: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                final PeerConnectionManager.PeerContext remotePeer = manager.peers.get(peerId);
                if (remotePeer != null) {
                    // The offer is applied with every CRLF-terminated a=extmap-allow-mixed line
                    // removed; a copy of that line ending only in LF is kept. The remote
                    // description is set before the answer is created below.
                    final String offer = sdp.replace("a=extmap-allow-mixed\r\n", "");
                    final SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, offer);
                    remotePeer.connection.setRemoteDescription(new RemoteDescriptionObserver(), description);
                }
                // The answer is created only when the peer exists, and the AnswerObserver receives
                // the asynchronous result for this connection and id.
                final PeerConnectionManager.PeerContext peer = manager.peers.get(peerId);
                if (peer == null) {
                    break;
                }
                final PeerConnection connection = peer.connection;
                final MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                connection.createAnswer(new AnswerObserver(manager, connection, peerId), constraints);
            }
            break;
            case SDPAnswer: {
                final PeerConnectionManager.PeerContext peer = ((PeerConnectionManager) rtcManager).peers.get(peerId);
                if (peer == null) {
                    break;
                }
                // Unlike an offer, an answer is applied exactly as received.
                final SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                peer.connection.setRemoteDescription(new RemoteDescriptionObserver(), description);
            }
            break;
            case ICECandidate: {
                final PeerConnectionManager.PeerContext peer = ((PeerConnectionManager) rtcManager).peers.get(peerId);
                if (peer == null) {
                    break;
                }
                // For candidates, the "sdp" key holds the candidate line, paired with its media id
                // and m-line index.
                final IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                peer.connection.addIceCandidate(candidate);
            }
            break;
            case SetMediaInfo: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // A format is stored only when width, height and frame rate are all non-zero and
                // the peer already has a media info entry. For example, 640 by 480 at frame rate 0
                // is ignored. defaultProfile is stored along with the rest of the format.
                if (format.width != 0 && format.height != 0 && format.frameRate != 0) {
                    synchronized (manager.mediaInfos) {
                        final PeerConnectionManager.PeerMedia media = manager.mediaInfos.get(peerId);
                        if (media != null) {
                            media.format = format;
                        }
                    }
                }
            }
            break;
            case SetVideoProfile: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                final PeerConnectionManager.PeerContext peer = manager.peers.get(peerId);
                if (peer == null) {
                    break;
                }
                // The profile sets both activity and a cap. Default gives 500 kbps, so
                // maxBitrateBps is 500000. Low gives 100000. Mute gives 1000 and marks every
                // encoding inactive. Profiles without a case get a cap of 0.
                final boolean active = profile != RtcMessage.VideoProfile.Mute;
                int bitrateKbps;
                switch (profile) {
                    case Default:
                        bitrateKbps = 500;
                        break;
                    case Low:
                        bitrateKbps = 100;
                        break;
                    case Mute:
                        bitrateKbps = 1;
                        break;
                    default:
                        bitrateKbps = 0;
                        break;
                }
                for (RtpSender sender : peer.connection.getSenders()) {
                    // Only senders that carry a video track are changed; senders without a track
                    // are skipped.
                    if (sender.track() != null && sender.track().kind().equals("video")) {
                        final RtpParameters parameters = sender.getParameters();
                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            encoding.active = active;
                            encoding.maxBitrateBps = bitrateKbps * 1000;
                        }
                        // The changed parameters take effect only once they are written back with
                        // setParameters.
                        sender.setParameters(parameters);
                    }
                }
            }
            break;
            case Shutdown:
                ((PeerConnectionManager) rtcManager).closeConnections();
                break;
            case SetCaptureDevice: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // The camera is switched only when one exists and the requested device differs
                // from the current one. The old capturer is stopped and disposed before
                // startCapture opens the new device.
                if (manager.hasVideoCapture && manager.captureDevice != captureDevice) {
                    try {
                        manager.capturer.stopCapture();
                        manager.capturer.dispose();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    manager.startCapture(captureDevice);
                }
            }
            break;
            case SetProximityState: {
                final PeerConnectionManager manager = (PeerConnectionManager) rtcManager;
                // A repeated state is ignored. Without this check, a second "near" would overwrite
                // the saved camera state with the already-disabled value, and the camera would
                // then stay off when the device moves away.
                if (manager.proximityState == proximityState) {
                    break;
                }
                manager.proximityState = proximityState;
                final AudioRouter audioRouter = manager.audioRouter;
                // The audio route is reset before the proximity flag changes and recomputed after
                // it.
                audioRouter.resetRoute();
                audioRouter.proximityNear = proximityState;
                audioRouter.updateRoute();
                if (!manager.hasVideoCapture) {
                    break;
                }
                // Turn the camera off while the device is near and restore its previous state afterwards
                if (proximityState) {
                    manager.videoEnabledBeforeProximity = manager.videoTrack.enabled();
                    manager.videoTrack.setEnabled(false);
                } else {
                    manager.videoTrack.setEnabled(manager.videoEnabledBeforeProximity);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Maps a stream state to its JSON string. Any state without its own case, including NotFound,
     * becomes "notFound", and Error keeps its capital letter. A null state throws
     * NullPointerException at the switch.
     */
    public final String stateName(RtcMessage.StreamState state) {
        switch (state) {
            case Acquired:
                return "acquired";
            case Busy:
                return "busy";
            case Unknown:
                return "unknown";
            case Error:
                return "Error";
            default:
                return "notFound";
        }
    }
}
