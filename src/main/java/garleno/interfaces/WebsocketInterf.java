/*
 * Lifecycle and message callbacks of the signalling channel.
 */
package garleno.interfaces;

/**
 * 信令通道的回调，在 WebSocketService 的后台线程执行
 */
public interface WebsocketInterf {

    void onOpen();

    void onMessage(String message);

    void onClose();

    void onError(Exception ex);
}
