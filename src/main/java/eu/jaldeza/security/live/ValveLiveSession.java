package eu.jaldeza.security.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * One receive-only WebRTC session with a sensor. The viewer sends the offer and its candidates
 * through the backend's signalling for the session id and polls for the answer, the sensor's
 * candidates and "bye". Listener calls land on the main thread, none after closeWithoutSignal().
 */
public final class ValveLiveSession {
    public enum Role { VIEWER }
    public interface Listener {
        void onConnected();
        void onFirstFrame();
        void onState(String state);
        void onEnded(String reason);
    }

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long POLL_MS = 500;
    private static final int POLL_RETRIES = 5;

    private final Context context;
    private final String signalsUrl, accessToken;
    private final List<ValveApiClient.IceServer> iceServers;
    private final SurfaceViewRenderer renderer;
    private final Listener listener;
    private final boolean audioOff;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Signalling and teardown run in order on this one thread.
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean closed;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private VideoTrack video;
    // Worker-thread state.
    private long after;
    private int pollFailures;
    private boolean remoteSet;
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();

    public ValveLiveSession(Context context, String backendUrl, String accessToken, String sessionId, Role role,
                            List<ValveApiClient.IceServer> iceServers, SurfaceViewRenderer renderer,
                            Listener listener, boolean audioOff) {
        this.context = context.getApplicationContext();
        this.signalsUrl = backendUrl + "/v2/valve/live/sessions/" + sessionId + "/signals";
        this.accessToken = accessToken;
        this.iceServers = iceServers == null ? List.of() : iceServers;
        this.renderer = renderer;
        this.listener = listener;
        this.audioOff = audioOff;
    }

    /** Call on the main thread. Where WebRTC can't run, the listener gets onEnded with the cause. */
    public void start() {
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions());
            egl = EglBase.create();
            renderer.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override public void onFirstFrameRendered() { toListener(listener::onFirstFrame); }
                @Override public void onFrameResolutionChanged(int width, int height, int rotation) { }
            });
            factory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                    .createPeerConnectionFactory();
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            for (ValveApiClient.IceServer server : iceServers) {
                servers.add(PeerConnection.IceServer.builder(server.urls())
                        .setUsername(server.username() == null ? "" : server.username())
                        .setPassword(server.credential() == null ? "" : server.credential()).createIceServer());
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            peer = factory.createPeerConnection(config, new PeerObserver());
            if (peer == null) throw new IllegalStateException("no peer connection");
            RtpTransceiver.RtpTransceiverInit receiveOnly =
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            video = (VideoTrack) peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receiveOnly)
                    .getReceiver().track();
            video.addSink(renderer);
            if (!audioOff) peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receiveOnly);
            peer.createOffer(new Sdp() {
                @Override public void onCreateSuccess(SessionDescription offer) {
                    onWorker(() -> peer.setLocalDescription(new Sdp(), offer));
                    send(json("type", "offer", "sdp", offer.description));
                }
            }, new MediaConstraints());
            worker.scheduleWithFixedDelay(this::poll, 0, POLL_MS, TimeUnit.MILLISECONDS);
        } catch (LinkageError | RuntimeException unavailable) {
            end("WebRTC unavailable: " + unavailable);
        }
    }

    /** Closes locally without telling the peer; the caller ends the server session. */
    public void closeWithoutSignal() {
        closed = true;
        try {
            worker.execute(() -> {
                if (video != null) video.removeSink(renderer);
                if (peer != null) peer.dispose();
                if (factory != null) factory.dispose();
                if (egl != null) egl.release();
                peer = null; factory = null; egl = null; video = null;
            });
        } catch (RejectedExecutionException alreadyClosed) { return; }
        worker.shutdown();
    }

    private void poll() {
        if (closed) return;
        try (Response response = HTTP.newCall(request(signalsUrl + "?after=" + after).get().build()).execute()) {
            if (!response.isSuccessful()) { end("Signaling failed: HTTP " + response.code()); return; }
            JSONObject body = new JSONObject(response.body().string());
            pollFailures = 0;
            after = body.optLong("next", after);
            JSONArray signals = body.optJSONArray("signals");
            for (int i = 0; signals != null && i < signals.length() && !closed; i++) receive(signals.getJSONObject(i));
        } catch (IOException | org.json.JSONException failed) {
            if (++pollFailures >= POLL_RETRIES) end("Signaling failed: " + failed.getMessage());
        }
    }

    private void receive(JSONObject signal) {
        switch (signal.optString("type")) {
            case "answer" -> peer.setRemoteDescription(new Sdp() {
                @Override public void onSetSuccess() {
                    onWorker(() -> {
                        remoteSet = true;
                        for (IceCandidate candidate : pendingCandidates) peer.addIceCandidate(candidate);
                        pendingCandidates.clear();
                    });
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, signal.optString("sdp")));
            case "candidate" -> {
                IceCandidate candidate = new IceCandidate(signal.optString("sdp_mid"),
                        signal.optInt("sdp_mline_index"), signal.optString("candidate"));
                if (remoteSet) peer.addIceCandidate(candidate); else pendingCandidates.add(candidate);
            }
            case "bye" -> end("Andur left the live session");
            default -> { }
        }
    }

    private void send(JSONObject signal) {
        onWorker(() -> {
            RequestBody body = RequestBody.create(signal.toString(), JSON);
            try (Response response = HTTP.newCall(request(signalsUrl).post(body).build()).execute()) {
                if (!response.isSuccessful()) end("Signaling failed: HTTP " + response.code());
            } catch (IOException failed) {
                end("Signaling failed: " + failed.getMessage());
            }
        });
    }

    private Request.Builder request(String url) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (org.json.JSONException ignored) { }
        return object;
    }

    /** Runs on the worker unless the session is closed; never throws into WebRTC's threads. */
    private void onWorker(Runnable task) {
        if (closed) return;
        try {
            worker.execute(() -> { if (!closed) task.run(); });
        } catch (RejectedExecutionException ignored) { }
    }

    private void toListener(Runnable call) {
        main.post(() -> { if (!closed) call.run(); });
    }

    private void end(String reason) {
        main.post(() -> {
            if (closed) return;
            closeWithoutSignal();
            listener.onEnded(reason);
        });
    }

    private class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { end("Offer failed: " + error); }
        @Override public void onSetFailure(String error) { end("Session description failed: " + error); }
    }

    private class PeerObserver implements PeerConnection.Observer {
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            toListener(() -> listener.onState(state.name().toLowerCase(Locale.ROOT)));
            if (state == PeerConnection.PeerConnectionState.CONNECTED) toListener(listener::onConnected);
            if (state == PeerConnection.PeerConnectionState.FAILED) end("Connection failed");
        }
        @Override public void onIceCandidate(IceCandidate candidate) {
            send(json("type", "candidate", "candidate", candidate.sdp, "sdp_mid", candidate.sdpMid,
                    "sdp_mline_index", candidate.sdpMLineIndex));
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
