/*
 * Runs the signalling for one call. startConnect starts and binds WebSocketService, and once the
 * binding completes the service is asked to request the room, with this object as both the channel
 * listener and the room-request listener. A SUCCESS answer stores room_id and client_id and opens
 * the channel to ip/port/room/client; outgoing messages are then wrapped with those ids. Room,
 * error and channel events are reposted to the main thread before StateListener sees them.
 * setDelaultStateListener must be called before startConnect, because every callback calls the
 * listener directly.
 */
package garleno.webrtc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.zzwtec.SurfaceViewRenderer;

import garleno.apprtc.AppRTCClient;
import garleno.apprtc.RoomParametersFetcher;
import garleno.interfaces.CallStatus;
import garleno.interfaces.StateListener;
import garleno.interfaces.WebsocketInterf;
import garleno.services.WebSocketService;

/**
 * 加入房间并通过 WebSocketService 的 TCP 信令通道与对方通信。
 * StateListener 的回调都转到主线程执行。
 */
public class AppRtcSDK implements RTCSDK, WebsocketInterf, ServiceConnection,
        RoomParametersFetcher.RoomParametersFetcherEvents {

    /**
     * Tied to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean initer;
    private final Uri roomUri;
    /**
     * Starts as the builder's value and is replaced by room_id when the room request succeeds.
     */
    private String roomId;
    /**
     * Null until the room request succeeds; org.json drops a key whose value is null, so frames
     * sent before then have no "u" field.
     */
    private String clientId;
    private StateListener stateListener;
    private Activity activity;
    /**
     * Set when the binding completes and cleared on disconnect or loss of the service; callers on
     * the network thread copy it to a local first, so it cannot turn null between the check and
     * the use.
     */
    private WebSocketService service;

    private AppRtcSDK(Builder builder) {
        initer = builder.initer;
        roomUri = builder.roomUri;
        roomId = builder.roomId;
    }

    @Override
    public void setDelaultStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void startConnect(Activity activity) {
        this.activity = activity;
        Intent intent = new Intent(activity, WebSocketService.class);
        // startService comes first, so the service stays started after unbind; the actual
        // connection continues in onServiceConnected.
        activity.startService(intent);
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for the in-process binder that WebSocketService returns.
        service = ((WebSocketService.MyBinder) binder).getService();
        service.setWebsocketInterf(this);
        // Loopback is always off here, and roomUri is dereferenced, so the builder must have set
        // it.
        service.requestRoom(new AppRTCClient.RoomConnectionParameters(initer, false),
                roomUri.toString(), this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Runs when the service goes away; from then on sendMessageToOther does nothing until a
        // new binding completes.
        service = null;
    }

    /**
     * Example: message {"type":"bye"} with roomId room1 and clientId c7 goes out as one frame with
     * r=room1, u=c7 and message={"type":"bye"}; text that is not a JSON object throws
     * JSONException before anything is sent.
     */
    @Override
    public void sendMessageToOther(String message) throws JSONException {
        WebSocketService socketService = service;
        if (socketService == null) {
            return;
        }
        JSONObject frame = new JSONObject();
        frame.put("r", roomId);
        frame.put("u", clientId);
        frame.put("message", new JSONObject(message));
        socketService.sendMessage(frame.toString());
    }

    @Override
    public void disconnect() {
        // A call before startConnect, or a second call, returns here, so unbindService runs at
        // most once per startConnect.
        if (activity == null) {
            return;
        }
        if (service != null) {
            service.close();
            service = null;
        }
        activity.unbindService(this);
        activity = null;
    }

    @Override
    public void lowAudio() {
        adjustVoiceCallVolume(AudioManager.ADJUST_LOWER);
    }

    @Override
    public void raiseAudio() {
        adjustVoiceCallVolume(AudioManager.ADJUST_RAISE);
    }

    /**
     * Moves the voice-call stream one step and shows the system volume UI; it does nothing before
     * startConnect or after disconnect, when activity is null.
     */
    private void adjustVoiceCallVolume(int direction) {
        if (activity != null) {
            AudioManager am = (AudioManager) activity.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
        }
    }

    //========================== 房间请求的回调（网络线程） ==========================

    @Override
    public void onSignalingParametersReady(JSONObject params) throws JSONException {
        // Runs on OkHttp's thread. Any missing key throws, and RoomParametersFetcher turns that
        // into an error callback.
        roomId = params.getString("room_id");
        clientId = params.getString("client_id");
        WebSocketService socketService = service;
        if (socketService != null) {
            socketService.startConnect(params.getString("ip") + "/" + params.getString("port")
                    + "/" + roomId + "/" + clientId);
        }
    }

    @Override
    public void onRoomStatus(final CallStatus status) {
        // Reposted so StateListener gets room status on the main thread, not on OkHttp's.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onStatusChange(status);
            }
        });
    }

    @Override
    public void onSignalingParametersError(final int code, final String description) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The code comes before the text: -1 for network and channel failures, otherwise
                // the HTTP status.
                stateListener.onError(code);
                stateListener.logAndToast(description);
            }
        });
    }

    //========================== 信令通道的回调（后台线程） ==========================

    @Override
    public void onOpen() {
        // An open channel means the call has begun; onWebSocketOpen and then CALL_BEGIN run in
        // this order inside one main-thread task.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onWebSocketOpen();
                stateListener.onStatusChange(CallStatus.CALL_BEGIN);
            }
        });
    }

    @Override
    public void onMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onMessage(message);
            }
        });
    }

    @Override
    public void onClose() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onClose();
            }
        });
    }

    @Override
    public void onError(Exception ex) {
        // Channel errors reuse the room-error path with code -1, so the code alone cannot tell
        // them from a failed room request.
        onSignalingParametersError(-1, "Signalling channel error: " + ex.getMessage());
    }

    /**
     * Fields left unset stay null or false, and build does not check them.
     */
    public static class Builder {
        private boolean initer;
        private Uri roomUri;
        private String roomId;

        public Builder setDefaultIniter(boolean initer) {
            this.initer = initer;
            return this;
        }

        public Builder setDelaultRoomUri(Uri roomUri) {
            this.roomUri = roomUri;
            return this;
        }

        public Builder setDelaultRoomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        // 本构建没有媒体引擎（zzwtec WebRTC 未提供），以下音视频设置只被接受，不起作用。

        public Builder setAudioChannelMask(int audioChannelMask) {
            return this;
        }

        public Builder setDelaultVideoCallSendEnable(boolean enable) {
            return this;
        }

        public Builder setDelaultLocalRender(SurfaceViewRenderer localRender) {
            return this;
        }

        public Builder setDelaultVideoCallReceiveEnabled(boolean enable) {
            return this;
        }

        public Builder setDelaultRemoteRender(SurfaceViewRenderer remoteRender) {
            return this;
        }

        /**
         * Returns the interface type, so callers only see RTCSDK.
         */
        public RTCSDK build() {
            return new AppRtcSDK(this);
        }
    }
}
