/*
 * Callbacks a call screen gets about the signalling channel, the room state and text to show the
 * user.
 */
package garleno.interfaces;

/**
 * 通话状态监听，所有回调都在主线程执行
 */
public interface StateListener {

    void onWebSocketOpen();

    //对方发来的一行消息
    void onMessage(String message);

    void onError(int code);

    void onClose();

    void onStatusChange(CallStatus callStatus);

    void logAndToast(String msg);
}
