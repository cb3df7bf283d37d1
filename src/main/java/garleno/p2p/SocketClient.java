/*
 * Connects to a TCP server at a settable address and the fixed port 12345, and exchanges JSON text
 * with it. connectServer finishes the non-blocking connect on a new thread, registers the channel
 * for reads, reports the outcome to the caller's listener, starts the reader thread and flushes
 * queued messages. The reader gathers the bytes that are available, raises connect-to-call events
 * when either of two marker strings appears, and joins chunks in content until they form JSON,
 * which is handed to the observers. sendMsg adds objects to a static queue that an AsyncTask
 * drains while the channel is connected, and closeSocketChannel tears the connection down so that
 * getInstant builds a new client.
 */
package garleno.p2p;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SocketClient implements EventSubject {

    private static final String TAG = "SocketClient";
    private static SocketClient mSocketClient;
    private static SocketChannel socketChannel;
    //耗时处理对象
    ReadHandlerThread readHandler;
    private static LinkedList<JSONObject> wsSendQueue = new LinkedList<JSONObject>();
    public List<OnConnectListerner> connectListerners = new ArrayList<>();
    private List<EventObserver> list = new ArrayList<>();
    /**
     * The connect thread reads this when it runs, so initIpAddress must be called before
     * connectServer for another host to be used.
     */
    static String address = "192.168.2.102";
    static int port = 12345;
    /**
     * Created on each successful connect and shared with the reader thread; closeSocketChannel
     * closes it.
     */
    static Selector selector = null;
    //第一次开始监听读
    Thread myThread;
    private boolean isListering = false;
    /**
     * Received text that has not yet formed valid JSON.
     */
    private String content = "";

    //初始化设置ip地址
    public static void initIpAddress(String address) {
        SocketClient.address = address;
    }

    public SocketClient() {
        try {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void beginReadListerner() {
        isListering = true;
        readHandler = new ReadHandlerThread();
        myThread = new Thread(readHandler);
        myThread.start();

    }

    /**
     * Returns the existing client until closeSocketChannel nulls the channel, then builds a new
     * one with a fresh unconnected channel.
     */
    public static SocketClient getInstant() {
        if (socketChannel == null) {
            mSocketClient = new SocketClient();
        }
        return mSocketClient;
    }

    /**
     * The listener is appended on every call and never removed here, so calling twice with the
     * same listener makes its result callback fire twice on the second attempt, once for each
     * matching entry.
     */
    public void connectServer(final OnConnectListerner onListerner) {
        connectListerners.add(onListerner);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                try {
                    // A channel that is already connected reports false and skips registering a
                    // second reader.
                    if (socketChannel.isConnected()) {
                        onConnectListerner(onListerner, onListerner, false);
                        return;
                    }
                    // In non-blocking mode connect returns false while the handshake is pending,
                    // and the loop spins until finishConnect completes it or throws.
                    if (!socketChannel.connect(socketAddress)) {
                        while (!socketChannel.finishConnect()) {
                        }

                    }


                    // A new selector is opened on each connect; registering before the reader
                    // starts means its first select already watches this channel.
                    selector = Selector.open();
                    socketChannel.register(selector, SelectionKey.OP_READ);
                    onConnectListerner(onListerner, onListerner, true);
                    beginReadListerner();
                    // Sends anything that was queued while disconnected.
                    requestQueueDrainInBackground();

                } catch (Exception e) {
                    // Any failure, including a refused connection thrown by finishConnect, is
                    // reported as false to the same listener.
                    e.printStackTrace();
                    //去执行监听
                    onConnectListerner(onListerner, onListerner, false);
                }
            }
        }).start();

    }

    /**
     * Calls onListerner's result callback once for each list entry equal to onConnectListerner;
     * every call site passes the same listener twice, so a listener that is not in the list hears
     * nothing.
     */
    private void onConnectListerner(OnConnectListerner onListerner,
                                    OnConnectListerner onConnectListerner, boolean isOk) {
        if (!connectListerners.isEmpty()) {
            for (OnConnectListerner listerner : connectListerners) {
                if (listerner != null) {
                    if (listerner.equals(onConnectListerner)) {
                        onListerner.onRusultCallBack(isOk);
                    }
                }
            }
        }
    }

    /**
     * The add waits while a drain holds the queue lock.
     */
    public synchronized void sendMsg(JSONObject data) {
        synchronized (wsSendQueue) {
            wsSendQueue.add(data);
        }
        requestQueueDrainInBackground();
    }

    private void requestQueueDrainInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                maybeDrainQueue();
                return null;
            }
        }.execute();

    }

    /**
     * Writes each queued object in order and spins until its whole buffer is written. An object is
     * kept when the channel is not connected or a write throws, and it is retried on the next
     * drain.
     */
    private void maybeDrainQueue() {
        synchronized (wsSendQueue) {
            List<JSONObject> sent = new ArrayList<>();
            for (JSONObject object : wsSendQueue) {
                try {
                    ByteBuffer writeBuffer = ByteBuffer.wrap(object.toString().getBytes("UTF-8"));
                    if (socketChannel.isConnected()) {
                        while (writeBuffer.hasRemaining()) {
                            socketChannel.write(writeBuffer);
                        }
                        sent.add(object);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            wsSendQueue.removeAll(sent);
        }
    }


    /**
     * Nulling the channel and the singleton lets getInstant start over, and closing the selector
     * also ends the reader thread's loop.
     */
    public void closeSocketChannel() {
        try {
            if (socketChannel != null) {
                socketChannel.close();
            }
            if (selector != null) {
                selector.close();
            }
            socketChannel = null;
            mSocketClient = null;
            isListering = false;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop runs while select reports ready keys, so a wakeup with none, or a closed selector,
     * ends the thread.
     */
    class ReadHandlerThread implements Runnable {
        int count_zore = 0;

        @Override
        public void run() {
            try {
                while (selector.select() > 0) {
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        SelectionKey sk = iterator.next();
                        // Removing the key first keeps it from being seen again after the next
                        // select.
                        iterator.remove();
                        if (sk.isReadable()) {
                            // 使用 NIO 读取 Channel中的数据
                            SocketChannel sc = (SocketChannel) sk.channel();
                            ByteBuffer buffer = ByteBuffer.allocate(4096);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int read_count = 0;
                            // Drains everything available now in passes of up to 4 KB; the loop
                            // stops when read returns 0 (nothing more yet) or -1 (end of stream).
                            while ((read_count = sc.read(buffer)) > 0) {
                                baos.write(buffer.array(), 0, read_count);
                                buffer.flip();
                            }
                            // At end of stream the key is cancelled, but the bytes read before it
                            // are still processed below.
                            if (read_count < 0) {
                                sk.cancel();
                            }

                            String receiveStr = new String(baos.toByteArray(),
                                    "UTF-8");

                            if (receiveStr.length() == 0 || receiveStr.isEmpty()
                                    || receiveStr.equals("")) {

                            } else {

                                // The marker strings are checked anywhere in the chunk, apart from
                                // the JSON handling, and they notify every connect listener, not
                                // only the one that connected.
                                if (receiveStr.contains("comeonbaby")) {

                                    onConnectToCall(true);
                                }
                                if (receiveStr.contains("ohnobaby")) {
                                    onConnectToCall(false);
                                }

                                // A chunk that parses on its own is dispatched directly and leaves
                                // content untouched.
                                if (isJson(receiveStr)) {
                                    notifyObserver(receiveStr);
                                    Log.e(TAG, "已收到的信息 ==" + receiveStr);
                                } else {
                                    //先拼装
                                    content = content + receiveStr;
                                    // Example: a first read of {"a":1 fails to parse and is
                                    // stored; a later read of } makes {"a":1} parse, so it is
                                    // dispatched and content is cleared.
                                    if (isJson(content)) {
                                        notifyObserver(content);
                                        Log.e(TAG, "Json完整数据 ==" + content);
                                        content = "";
                                    }else{
                                        // Content that still does not parse but ends in a brace,
                                        // such as two objects back to back, is split into whole
                                        // objects and its unclosed tail is kept.
                                        if(content.endsWith("}")){
                                            Log.e(TAG, "Json完整数据22 ==" + content);
                                            content = notifyObjects(SocketClient.this, content);
                                        }
                                    }
                                }

                            }
                        }
                        try {
                            selector.selectedKeys().remove(sk);
                        } catch (ConcurrentModificationException e) {
                        }


                    }


                }
            } catch (Exception e) {
                Log.d("SCLIENT", "连接出错");
                e.printStackTrace();
            }
        }

    }

    /**
     * True when Gson parses the text as a JSON object without throwing; null or empty text gives
     * false.
     */
    public boolean isJson(String content) {
        if (TextUtils.isEmpty(content)) return false;
        try {
            new Gson().fromJson(content, JsonObject.class);
            return true;
        } catch (Exception e) {
            return false;
        }


    }

    /**
     * Hands each whole top-level JSON object in text to the subject's observers and returns the
     * text after the last one, which waits for the rest of its object.
     */
    static String notifyObjects(EventSubject subject, String text) {
        // depth counts open braces outside string literals, and start marks where the current
        // object's text begins.
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                // The backslash and the character after it are both skipped, so an escaped quote
                // does not end the string.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                // Braces inside strings are not counted: for {"a":"}"}{"b" the first object is
                // dispatched whole and {"b" is returned.
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && depth > 0 && --depth == 0) {
                subject.notifyObserver(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        return text.substring(start);
    }

    /**
     * Called from the reader thread for each marker hit.
     */
    private void onConnectToCall(boolean isOn) {
        for (OnConnectListerner onConnectListerner : connectListerners) {
            if (onConnectListerner != null) {
                onConnectListerner.onConnectToCall(isOn);
            }
        }
    }

    //utf-8字符编码
    private static final String UTF8_CODE = "UTF-8";

    /**
     * Decodes the buffer's remaining bytes as UTF-8 through a read-only view, so the buffer's own
     * position is left unchanged; malformed input returns an empty string.
     */
    public static String getString(ByteBuffer buffer) {
        Charset charset = null;
        CharsetDecoder decoder = null;
        CharBuffer charBuffer = null;
        try {
            charset = Charset.forName(UTF8_CODE);
            decoder = charset.newDecoder();
            charBuffer = decoder.decode(buffer.asReadOnlyBuffer());
            return charBuffer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    public void registerObserver(EventObserver o) {
        list.add(o);
    }


    @Override
    public void removeObserver(EventObserver o) {
        list.remove(o);
    }


    /**
     * Observers run in registration order on the reader thread that received the text.
     */
    @Override
    public void notifyObserver(String orderMsg) {
        for (EventObserver o : list) {
            o.handleMessage(orderMsg);
            Log.e(TAG, "notifyObserver ==" + orderMsg);

        }
    }

}
