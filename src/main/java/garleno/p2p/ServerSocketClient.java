/*
 * Runs a one-connection TCP server on a fixed port and exchanges JSON text with whichever peer
 * connected last. The constructor binds a non-blocking server channel, registers it for accepts on
 * a shared selector and starts a background thread that accepts peers and reads their bytes. Each
 * read is prefixed with the unfinished tail of the previous read, split into whole JSON objects by
 * SocketClient.notifyObjects and handed to the registered observers. Outgoing objects go into a
 * static queue, which an AsyncTask drains to the current peer after each sendData call and after
 * each new accept.
 */
package garleno.p2p;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ServerSocketClient implements EventSubject {
    private static final String TAG = "ServerSocketClient" ;
    private static ServerSocketClient mSocketClient;
    private static ServerSocketChannel serverSocketChannel;
    //耗时处理对象
    static ReadHandlerThread readHandler;
    /**
     * Messages waiting for a connected peer, guarded by their own monitor; an object leaves the
     * queue only after all of its bytes were written.
     */
    private static LinkedList<JSONObject> wsSendQueue = new LinkedList<JSONObject>();
    private List<EventObserver> list = new ArrayList<>();
    static int port = 12345;
    private static Selector selector;
    //第一次开始监听读
    public Thread myThread;
    /**
     * Set only after the bind, the selector and the reader thread have all been set up without an
     * exception.
     */
    public static boolean started = false;
    public int count = 0;
    public static boolean canSendOffer =false;
    //记录 客户端的链接对象
    static SocketChannel client;
    //客户端未拼完整的数据
    private String content = "";

    public ServerSocketClient() {
        try {
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.socket().bind(new InetSocketAddress(port));
            selector = Selector.open();

            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
            beginReadListerner();

            started = true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                serverSocketChannel.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // With the channel left null, the next getInstant call builds a fresh instance and
            // tries to bind again.
            serverSocketChannel = null;
        }
    }
    /**
     * A new server is built whenever the channel field is null, which is the case on the first
     * call and after a failed bind; otherwise the existing instance is returned.
     */
    public static ServerSocketClient getInstant() {
        if (serverSocketChannel == null) {
            mSocketClient = new ServerSocketClient();
        }
        return mSocketClient;
    }

    public boolean needResendOffer = true;

    /**
     * Each call starts another reader thread and replaces readHandler and myThread; the reader's
     * error path calls this to restart listening.
     */
    public void beginReadListerner() {
        readHandler = new ReadHandlerThread();
        myThread = new Thread(readHandler);
        myThread.start();

    }

    class ReadHandlerThread implements Runnable {
        ReadHandlerThread instant;

        @Override
        public void run() {
            try {
                while (true) {

                    selector.select();
                    Log.e(TAG, "ReadHandlerThread ==" );
                    Set<SelectionKey> selectionKeys = selector.selectedKeys();
                    for (SelectionKey key : selectionKeys) {
                        if (key.isAcceptable()) {
                            // Only one peer is served, so a new accept closes the previous client
                            // before replacing it.
                            closeClient();
                            client = ((ServerSocketChannel) key.channel()).accept();
                            client.configureBlocking(false);
                            client.register(selector, SelectionKey.OP_READ);
                            // Clearing the leftover tail keeps a partial object from the old peer
                            // from being joined to the new peer's data.
                            content = "";
                            // Messages queued while no peer was connected are sent now.
                            requestQueueDrainInBackground();
                        } else if (key.isReadable()) {
                            SocketChannel sc = (SocketChannel) key.channel();
                            // This is a single read of at most 5 KB per readiness event; a longer
                            // message arrives over several events and is joined through content.
                            ByteBuffer buffer = ByteBuffer.allocate(5*1024);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int read_count;
                            try {
                                read_count = sc.read(buffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed read is handled like end of stream, so the key is
                                // cancelled below.
                                read_count = -1;
                            }
                            if (read_count >= 0) {
                                baos.write(buffer.array(), 0, read_count);
                                buffer.flip();
                                String receiveStr = content + new String(baos.toByteArray(), "UTF-8");
                                if (receiveStr.length() == 0 || receiveStr.isEmpty()
                                        || receiveStr.equals("")) {

                                } else {
                                    // Any text that does not begin with a brace is replaced by a
                                    // resendoffer request before dispatch, including a
                                    // carried-over tail joined to new bytes.
                                    if (!receiveStr.startsWith("{")) {
                                        receiveStr = "{\"type\":\"resendoffer\"}";
                                    }
                                    // Whole objects go to the observers on this thread, and the
                                    // returned tail waits for the next read; from {"a":1}{"b" the
                                    // first object is dispatched and {"b" is kept.
                                    content = SocketClient.notifyObjects(ServerSocketClient.this, receiveStr);
                                    Log.e(TAG, "receiveStr后 ==" + receiveStr);

                                }
                                baos.close();
                                buffer.clear();
                            } else {
                                // At end of stream the key is cancelled so the selector stops
                                // reporting this channel; the client stays open until the next
                                // accept closes it.
                                key.cancel();
                            }
                        } else {
                            // Any other ready key closes the current client and stops handling the
                            // rest of this batch.
                            client.close();
                            client = null;
                            break;
                        }
                    }
                    selectionKeys.clear();
                }
            } catch (Exception e) {
                // On an unexpected error the pending keys are dropped and a fresh reader thread
                // takes over, and this thread ends.
                selector.selectedKeys().clear();
                beginReadListerner();
                e.printStackTrace();
            }
        }
    }

    /**
     * The add itself is short, but it waits while a drain holds the queue lock.
     */
    public synchronized void sendData(JSONObject data) {
        synchronized (wsSendQueue) {
            wsSendQueue.add(data);
            Log.e(TAG, "sendData ==" + data.toString());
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
     * Runs on an AsyncTask thread with the queue locked for the whole pass and writes each object
     * in order, but only while a peer is connected. The non-blocking write is retried until the
     * buffer is empty, and each sent object is followed by a one-second pause, so three queued
     * objects take about three seconds and block sendData meanwhile. Objects that hit an
     * IOException, or find no peer, stay queued for the next drain.
     */
    private void maybeDrainQueue() {
        synchronized (wsSendQueue) {
            List<JSONObject> sent = new ArrayList<>();
            for (JSONObject object : wsSendQueue) {
                if (client !=null && client.isConnected()) {
                    try {
                        ByteBuffer writeBuffer = ByteBuffer.wrap(object.toString().getBytes("UTF-8"));
                        while (writeBuffer.hasRemaining()) {
                            client.write(writeBuffer);
                        }
                        sent.add(object);
                        Log.e(TAG, "maybeDrainQueue ==" + object.toString());
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            wsSendQueue.removeAll(sent);
        }
    }

    /**
     * Does nothing when there is no client or it is already closed; the field keeps its reference.
     */
    public void closeClient() {

        try {
            if (client != null && client.isOpen()) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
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


    @Override
    public void notifyObserver(String orderMsg) {
        // Observers run on the caller's thread, which for received data is the reader thread.
        for (EventObserver o : list) {
            o.handleMessage(orderMsg);
            Log.e(TAG, "notifyObserver ==" + orderMsg);

        }

    }


}
