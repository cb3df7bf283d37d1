/*
 * Holds only the value type that describes how to join a room: which side starts the call and
 * whether loopback is on.
 */
package garleno.apprtc;

public interface AppRTCClient {

    /**
     * 房间连接参数
     */
    class RoomConnectionParameters {
        //true：主呼端
        public final boolean initer;
        public final boolean loopback;

        public RoomConnectionParameters(boolean initer, boolean loopback) {
            this.initer = initer;
            this.loopback = loopback;
        }
    }
}
