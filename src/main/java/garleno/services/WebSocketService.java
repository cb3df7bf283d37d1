/*
 * Keeps one line-based JSON TCP connection for a single listener, and bound clients reach the
 * service through MyBinder. Public calls such as startConnect, sendMessage and close only change
 * state and queue work on a background HandlerThread, which runs the connect, the writes and the
 * close in order. A separate receive thread reads lines and passes them to the listener. A "bye"
 * message in either direction, end of stream from the peer, or close() tears the socket down and
 * moves state to CLOSED, after which the listener is dropped. The worker thread exists only after
 * onStartCommand, and each start schedules stopSelf for its id five seconds later.
 */
package garleno.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garleno.apprtc.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import garleno.apprtc.AppRTCClient;
import garleno.apprtc.RoomParametersFetcher;
import garleno.interfaces.WebsocketInterf;
import garleno.utils.LogUtil;

public class WebSocketService extends Service {

    private final static String TAG = WebSocketService.class.getSimpleName();

    /**
     * Broadcast sent when connecting fails for any reason, not only on a timeout.
     */
    private static final String ACTION_SOCKET_TIMEOUT = "com.garleno.sockettimeout";

    /**
     * Receiving this broadcast schedules a state check two seconds later on the worker thread.
     */
    public static final String CHECK_ACTION = "com.pointercn.check_websockect_state";

    private WebsocketInterf websocketInterf;

    private HandlerThread handlerThread;

    private CheckBrooadCast checkBrooadCast;

    private final int TIMEOUT_15 = 15* 1000;

    private final int DEFAULT_TRY_TIME = 0;

    private int INIT_TRY_TIME = 2;

    private int tryConnectTime = DEFAULT_TRY_TIME;

    /**
     * Read and written from callers, the worker thread and the receive thread. close() moves NEW,
     * CONNECTED or ERROR to CLOSEING, and after that only onClose sets CLOSED.
     */
    private WebSocketConnectionState state = WebSocketConnectionState.CLOSED;

    /**
     * Message codes for myHandler; CONNECT and SEND_MESSAGE carry their string in msg.obj.
     */
    private final int CHECK = 0x01;

    private final int CONNECT = 0x02;

    private final int SEND_MESSAGE = 0x03;

    private final int CLOSE = 0x04;

    /**
     * Null until the first onStartCommand, so startConnect or sendMessage calls made before then
     * are dropped silently.
     */
    private Handler myHandler;

    /**
     * Handler whose message code is a start id that is passed to stopSelf.
     */
    private MyHandler handler;

    private final int CHECK_TIME = 2 * 1000;

    private Socket socketClient;

    /**
     * Set before the streams are opened and cleared first on disconnect; the receive loop and
     * sendTcpChannelMessage both stop when it is false.
     */
    private boolean socketConnected = false;

    private OutputStream dos;

    private BufferedReader bReader;

    /**
     * Must be set again before each startConnect, because onClose and a failed connect clear it,
     * and onOpenSocketChannel closes the connection when it is null.
     */
    public void setWebsocketInterf(WebsocketInterf websocketInterf) {
        this.websocketInterf = websocketInterf;
    }

    /**
     * The worker thread is created only once, so repeated start commands share one queue and keep
     * calls in order.
     */
    private void initCheckThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            myHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case CHECK:
                            // The check repeats only while it keeps finding a live state with no
                            // listener, each time two seconds later.
                            if (checkState()) {
                                operationChcekState();
                            }
                            break;
                        case CONNECT:
                            startConnectSockect(msg.obj.toString());
                            break;
                        case SEND_MESSAGE:
                            sendTcpChannelMessage(msg.obj.toString());
                            break;
                        case CLOSE:
                            disconnectSocketChannel(true);
                            break;
                    }
                }
            };
        }
    }

    /**
     * State becomes NEW before the worker runs, so sendMessage calls made right after this are
     * queued behind CONNECT instead of being dropped. The link has the form ip/port/r/u.
     */
    public void startConnect(String tcpLink) {
        tryConnectTime = INIT_TRY_TIME;
        state = WebSocketConnectionState.NEW;
        if (myHandler != null) {
            myHandler.sendMessage(myHandler.obtainMessage(CONNECT, tcpLink));
        }
    }

    public void sendMessage(String message) {
        if (state == WebSocketConnectionState.CLOSED || state == WebSocketConnectionState.CLOSEING) {
            //websocket关闭无法发送消息
            return;
        }
        if (myHandler != null) {
            myHandler.sendMessage(myHandler.obtainMessage(SEND_MESSAGE, message));
        }
    }


    public void close() {
        tryConnectTime = DEFAULT_TRY_TIME;
        // ERROR is accepted so that a connection whose write failed can still be shut down.
        if (state == WebSocketConnectionState.NEW || state == WebSocketConnectionState.CONNECTED
                || state == WebSocketConnectionState.ERROR) {
            //如果已关闭，没有必要执行close
            state = WebSocketConnectionState.CLOSEING;
            if (myHandler != null) {
                myHandler.sendMessage(myHandler.obtainMessage(CLOSE));
            }
        }
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        checkBrooadCast = new CheckBrooadCast();
        registerReceiver(checkBrooadCast, new IntentFilter(CHECK_ACTION));

        handler = new MyHandler();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        initCheckThread();
        // The intent can be null when the system restarts the service; the type extra is only
        // logged.
        if (intent != null) {
            int type = intent.getIntExtra("type",1);
            Log.d(TAG,"the create notification type is "+type+"----"+(type==1?"true":"false"));
        }
        // Stops this start five seconds later. stopSelf with a start id does nothing if a newer
        // start has arrived, and a bound service keeps running until it is unbound.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(startId);
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        // Below Android O no channel or foreground notification is created, so the service runs as
        // an ordinary background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.apprtclib_connect_text);
            String description = getString(R.string.apprtclib_connect_text);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
            String contentText = "You've received new messages.";
            Notification notification = new Notification.Builder(this)
                    .setContentTitle("New Message")
                    .setContentText(contentText)
                    .setChannelId("my_channel_01")
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkBrooadCast != null) {
            unregisterReceiver(checkBrooadCast);
        }
        stopForeground(true);// 停止前台服务--参数：表示是否移除之前的通知
        // Passing false closes the socket without calling the listener and without changing state.
        disconnectSocketChannel(false);
        if (handlerThread != null) {
            // quit discards any connect, send or close messages still queued.
            handlerThread.quit();
        }
    }

    private class CheckBrooadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            operationChcekState();
        }
    }

    private void operationChcekState() {
        if (myHandler != null) {
            myHandler.sendEmptyMessageDelayed(CHECK, CHECK_TIME);
        }
    }


    /**
     * Returns true only when the connection is not CLOSED but has no listener. It then calls
     * close(), and the repeated check finds CLOSED once the worker has handled CLOSE.
     */
    private boolean checkState() {
        if (state == WebSocketConnectionState.CLOSED) {
            // 关闭的状态不做处理
            return false;
        }
        if (websocketInterf == null) {
            Log.e(TAG, "need clear websocket");
            close();
            return true;
        }
        return false;
    }

    /**
     * 第一步 初始化启动之路
     */
    private void startConnectSockect(final String tcpLink) {
        LogUtil.i(TAG, "tcpLink:" + tcpLink.toString());
        String[] tcpInfoArr = tcpLink.split("/");
        String ip = tcpInfoArr[0];
        String port = tcpInfoArr[1];
        String r = tcpInfoArr[2];
        String u = tcpInfoArr[3];
        LogUtil.i(TAG, "ip:" + ip);
        LogUtil.i(TAG, "port:" + port);
        // Returning here leaves state at NEW with no socket.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            return;
        }
        try {
            // connect can block the worker thread for up to 15 seconds, so queued sends and closes
            // wait behind it.
            socketClient = new Socket();
            // 超时时间为15秒
            socketClient.connect(new InetSocketAddress(ip, Integer.parseInt(port)), TIMEOUT_15);
            // Must be true before the open message is sent, because sendTcpChannelMessage drops
            // writes while it is false.
            socketConnected = true;
            // 获得输出流
            dos = socketClient.getOutputStream();
            bReader = new BufferedReader(new InputStreamReader(socketClient.getInputStream()));
            JSONObject uInfo = new JSONObject();
            uInfo.put("r", r);
            uInfo.put("u", u);
            uInfo.put("t", "open");
            // The open message carries keys r, u and t, with t set to "open".
            String openInfo = uInfo.toString();
            // 发送信息
            sendTcpChannelMessage(openInfo);
            // 等待返回信息
            onOpenSocketChannel();

        } catch (Exception e) {
            Log.e(TAG, "连接出现异常" + e);
            sendBroadcast(new Intent(ACTION_SOCKET_TIMEOUT));
            // The listener is cleared before disconnecting, so onClose sets CLOSED without calling
            // it, and the failure is reported only through the broadcast.
            websocketInterf = null;
            disconnectSocketChannel(true);
        }
    }

    private void sendTcpChannelMessage(String message) {
        // Sends made before the connect finishes or after a disconnect are dropped without an
        // error.
        if (!socketConnected) {
            return;
        }
        try {
            if (dos != null) {
                // Each message is written as one UTF-8 line, which matches the line-based reading
                // in RecviveThread.
                dos.write((message + "\n").getBytes("UTF-8"));
                dos.flush();
            }
            // An outgoing bye also ends the connection, right after it is written.
            checkIsNeedCloseSocket(message);
        } catch (Exception e) {
            // A failed write moves state to ERROR but leaves the socket open until close() is
            // called.
            onError(e);
            e.printStackTrace();
        }
    }

    private void onOpenSocketChannel() {
        Log.i(TAG, "onOpen");
        // With no listener, the connection is shut down at once through the normal close path.
        if (websocketInterf != null) {
            state = WebSocketConnectionState.CONNECTED;
            websocketInterf.onOpen();
            //此时发送socket开始持续接收
            RecviveThread recviveThread = new RecviveThread();
            recviveThread.start();
        } else {
            close();
        }
    }

    /**
     * socket接收包装线程类
     */
    private class RecviveThread extends Thread {
        @Override
        public void run() {
            try {
                // Listener callbacks made from this loop run on this thread, not on the worker
                // thread or the main thread.
                while (socketConnected) {
                    // 读取传来的信息
                    String receiveMessage = bReader.readLine();
                    // readLine returns null when the peer closes the stream, which closes this side
                    // too.
                    if (receiveMessage == null) {
                        if (socketConnected) {
                            disconnectSocketChannel(true);
                        }
                        break;
                    }
                    onMessage(receiveMessage);
                    // The message reaches the listener before the bye check, so the listener sees
                    // the bye itself before onClose.
                    checkIsNeedCloseSocket(receiveMessage);
                }
            } catch (Exception e) {
                // 当连接断开时，会抛出异常 java.net.SocketException: Socket is closed
                if (socketConnected) {
                    // The closed-socket exception that follows disconnectSocketChannel is ignored
                    // because socketConnected is already false; only unexpected failures reach
                    // onError.
                    onError(e);
                    e.printStackTrace();
                    socketConnected = false;
                }
            }

        }
    }

    private void onMessage(String message) {
        LogUtil.i(TAG, "receive:" + message);
        if (websocketInterf != null) {
            websocketInterf.onMessage(message);
        }
    }

    /**
     * The listener is dropped after onClose, so later events from the same connection reach no
     * one.
     */
    private void onClose() {
        state = WebSocketConnectionState.CLOSED;
        Log.i(TAG, "onClose");
        if (websocketInterf != null) {
            websocketInterf.onClose();
        }
        websocketInterf = null;
    }


    /**
     * Only records the error and notifies the listener; the socket is left as it is.
     */
    private void onError(Exception ex) {
        Log.e(TAG, "websocket异常", ex);
        Log.e(TAG, "websocket异常后断开websocket");
        state = WebSocketConnectionState.ERROR;
        if (websocketInterf != null) {
            websocketInterf.onError(ex);
        }
    }

    /**
     * Called from the worker thread, the receive thread and onDestroy. Clearing socketConnected
     * first makes the receive thread treat the exception from the closing reader as expected.
     */
    public void disconnectSocketChannel(boolean isDispatchEvent) {
        // 设置连接状态为false, 接收消息线程会检查这个状态
        socketConnected = false;
        try {
            if (null != dos) {
                dos.close();
                dos = null;
            }
            if (null != bReader) {
                bReader.close();
                bReader = null;
            }
            // If any close call throws, the remaining steps are skipped and onError is reported
            // instead of onClose.
            if (null != socketClient) {
                // 关闭socket
                socketClient.close();
                socketClient = null;
            }
            if (isDispatchEvent) {
                onClose();
            }
        } catch (Exception e) {
            if (isDispatchEvent) {
                onError(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Looks for {"message":{"type":"bye"}}. Text that is not JSON, or has no message object or no
     * type, ends in the swallowed JSONException and is ignored.
     */
    private void checkIsNeedCloseSocket(String message) {
        try {
            JSONObject postObj = new JSONObject(message);
            if (!postObj.has("message")) {
                return;
            }
            JSONObject msg = postObj.getJSONObject("message");
            String type = msg.getString("type");
            if ("bye".equals(type)) {
                disconnectSocketChannel(true);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Runs on the main looper, because it is created in onCreate.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            stopSelf(msg.what);
        }
    }

    /**
     * Works independently of the socket: it builds a RoomParametersFetcher from the parameters'
     * initer and loopback fields and the url, then starts its request.
     */
    public void requestRoom(AppRTCClient.RoomConnectionParameters roomConnectionParameters,
                            String url,
                            RoomParametersFetcher.RoomParametersFetcherEvents eventsFetch) {
        RoomParametersFetcher fetcher = new RoomParametersFetcher(roomConnectionParameters.initer,
                roomConnectionParameters.loopback, url, null, eventsFetch);
        fetcher.makeRequest();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a binder whose getService hands callers the service instance itself.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    /**
     * Possible Web Socket connection states.
     */
    public enum WebSocketConnectionState {
        /**
         * CLOSEING lasts from close() until the worker handles CLOSE and onClose sets CLOSED.
         */
        NEW, CONNECTED, CLOSED, ERROR, CLOSEING;
    }

}
