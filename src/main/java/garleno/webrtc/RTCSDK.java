/*
 * The call-session contract a screen uses: set the listener, connect, send messages, change the
 * call volume and disconnect.
 */
package garleno.webrtc;

import android.app.Activity;

import org.json.JSONException;

import garleno.interfaces.StateListener;

public interface RTCSDK {

    void setDelaultStateListener(StateListener stateListener);

    //启动并绑定 WebSocketService，加入房间，打开信令通道
    void startConnect(Activity activity);

    //message 须为 JSON 对象的文本
    void sendMessageToOther(String message) throws JSONException;

    void disconnect();

    void lowAudio();

    void raiseAudio();
}
