/*
 * POSTs a room message to a room URL with OkHttp and reports the JSON answer through
 * RoomParametersFetcherEvents. makeRequest returns at once, and the result arrives later on
 * OkHttp's worker thread, so implementers must move work to another thread themselves. A SUCCESS
 * result passes its params object on. FULL, NOROOM and BUSY become CallStatus values. Any other
 * result, an answer that fails to parse, or a network failure becomes onSignalingParametersError.
 */
package garleno.apprtc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import garleno.interfaces.CallStatus;
import garleno.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 向房间服务器申请加入房间，得到信令通道的地址
 */
public class RoomParametersFetcher {

    private static final String TAG = "RoomParametersFetcher";

    /**
     * 回调在网络线程执行
     */
    public interface RoomParametersFetcherEvents {

        //加入成功，params 中有 ip、port、room_id、client_id
        void onSignalingParametersReady(JSONObject params) throws JSONException;

        //房间已满、对方未登录或占线
        void onRoomStatus(CallStatus status);

        //请求失败（code 为 -1）或服务器的回答无法识别（code 为 HTTP 状态码）
        void onSignalingParametersError(int code, String description);
    }

    private final boolean initer;
    private final boolean loopback;
    private final String roomUrl;
    private final String roomMessage;
    private final RoomParametersFetcherEvents events;

    public RoomParametersFetcher(boolean initer, boolean loopback, String roomUrl, String roomMessage,
                                 RoomParametersFetcherEvents events) {
        this.initer = initer;
        this.loopback = loopback;
        this.roomUrl = roomUrl;
        this.roomMessage = roomMessage;
        this.events = events;
    }

    public void makeRequest() {
        LogUtil.i(TAG, "Connecting to room: " + roomUrl + " initer:" + initer + " loopback:" + loopback);
        // A null message is sent as an empty body, and the null media type leaves the body with no
        // content type.
        RequestBody body = RequestBody.create(null, roomMessage == null ? "" : roomMessage);
        Request request = new Request.Builder().url(roomUrl).post(body).build();
        // Uses a new OkHttpClient for each request; exactly one of the two callbacks below runs
        // afterwards.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure has no HTTP status, so -1 stands in the code slot.
                events.onSignalingParametersError(-1, "Room request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as text before parsing, so it can be logged and quoted in
                // the error if it is not JSON.
                String text = response.body().string();
                LogUtil.i(TAG, "Room response: " + text);
                try {
                    // A missing "result", a missing "params" on SUCCESS, or a JSONException thrown
                    // by the listener's onSignalingParametersReady all land in the catch below,
                    // carrying the HTTP status.
                    roomHttpResponseParse(response.code(), new JSONObject(text));
                } catch (JSONException e) {
                    events.onSignalingParametersError(response.code(), "Room response not understood: " + text);
                }
            }
        });
    }

    private void roomHttpResponseParse(int code, JSONObject roomJson) throws JSONException {
        // Example: {"result":"FULL"} calls onRoomStatus(CALL_IS_FULL), while {"result":"WAIT"}
        // with status 200 calls onSignalingParametersError(200, "Room response error: WAIT").
        String result = roomJson.getString("result");
        switch (result) {
            case "SUCCESS":
                events.onSignalingParametersReady(roomJson.getJSONObject("params"));
                break;
            case "FULL":
                events.onRoomStatus(CallStatus.CALL_IS_FULL);
                break;
            case "NOROOM":
                events.onRoomStatus(CallStatus.CALL_NOROOM);
                break;
            case "BUSY":
                events.onRoomStatus(CallStatus.CAll_BUSY);
                break;
            default:
                events.onSignalingParametersError(code, "Room response error: " + result);
        }
    }
}
