/*
 * This activity is the intercom video call screen for a door device. onCreate shows the layout,
 * binds the buttons, then builds an RTCSDK client whose room URL comes from the launching Intent
 * and registers a state listener. Pressing answer reveals both video renderers and connects. SDK
 * status changes either start the on-screen call timer or end the activity, and any peer message
 * is treated as a hang-up. Hanging up sends bye messages and schedules cleanup through MyHandler.
 * The open-door button posts a form to the server named by the IP extra on a worker thread and
 * shows a success or failure view. onStop releases the call once, and onDestroy stops the timer
 * and disconnects.
 */
package com.garrivio.doorControl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrivio.R;
import com.garrivio.utils.OpenFailedView;
import com.garrivio.utils.OpenSuccessView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.zzwtec.SurfaceViewRenderer;

import garleno.interfaces.CallStatus;
import garleno.interfaces.StateListener;
import garleno.webrtc.AppRtcSDK;
import garleno.webrtc.RTCSDK;

public class RTCCall_handle extends Activity {

    //通话计时器
    private long baseTimer;
    /**
     * Both fields are set only in initTimer. They are null until the first CALL_BEGIN status
     * arrives, which is why onDestroy checks the timer for null.
     */
    private TextView timerView;
    private Timer timerName;


    /**
     * Both views are created lazily on first use and then reused, with only their text replaced.
     */
    private OpenFailedView failedView;
    private OpenSuccessView successView;


    private boolean isHungUp;
    private static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * These codes are used as Message.what for MyHandler. sendHandlerMesage de-duplicates on them,
     * so at most one delayed message per code is pending through that path.
     */
    private static final int CALL_WAITING = 1;
    private static final int CALL_IS_FULL = 2;
    private static final int CALL_NOROOM = 3;
    private static final int CALL_NOBODY = 4;
    private static final int CALL_BEGIN = 5;
    private static final int CALL_BUSY = 6;
    private static final int CALL_FINISH = 7;
    private static final int SHOW_TOAST = 8;
    private static final int CLOSE = 9;


    /**
     * Holds "0" when call_mode is "主呼" and "1" for any other mode. It becomes a path segment of
     * the room URL.
     */
    String flag;//0：主呼   1：被叫
    private SurfaceViewRenderer lsurfaceView;
    private SurfaceViewRenderer rsurfaceView;
    private LinearLayout fangke;
    private LinearLayout jieting;
    private LinearLayout ringoff;
    private LinearLayout opendoor;
    private ImageView opendoor_icon;

    /**
     * Created in onCreate on the main thread, so its handleMessage runs on the UI thread.
     */
    private MyHandler myHnalder;
    private RTCSDK apprtc;
    /**
     * Passed to the SDK builder as the initiator setting. The WebSocket-open callback also reads
     * it.
     */
    private boolean initer = true;

    /**
     * Together with hadRelease, this guard makes cleanup run once, even though it is reached both
     * from onStop and from CALL_FINISH or CLOSE messages.
     */
    private boolean exeClosed = false;
    private boolean hadRelease = false;

    private String TAG = "RTCCall_handle";
    /**
     * onResume checks these on every resume and requests the whole array whenever any one of them
     * is missing.
     */
    String []permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these calls matters. initView needs the layout to find views, the SDK
        // builder needs the renderers found by initView, and the listener's logAndToast posts to
        // myHnalder.
        setContentView(R.layout.activity_loading_view);
        myHnalder = new MyHandler();
        initView();
        init_sdk();

    }

    public void init_sdk() {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        //设置为通话模式
        am.setMode(AudioManager.MODE_IN_CALL);
        Intent intent = getIntent();//获取调用者的数据
        String roomId = intent.getStringExtra("roomid");
        String call_mode = intent.getStringExtra("call_mode");
        // The call_mode extra must be present, because a missing one throws a NullPointerException
        // here. DoorControlModule always sends "被呼", so calls it launches take the "1" branch.
        if (call_mode.equals("主呼")) {
            flag = "0";
            initer = true;
        } else {
            flag = "1";
            initer = false;
        }
        Log.e("TAG", roomId + "---------------" + call_mode+"-----------"+initer);
        StringBuilder roomBuilder = new StringBuilder();
        String device = "android";
        try {
            Class<?> sufferViewClass = Class.forName("org.webrtc.zzwtec.SurfaceViewRenderer");
            if (sufferViewClass != null)
            {
                device = "ios";
            }
        } catch (ClassNotFoundException e) {
        }
        // The base comes from the garleno.call.server system property, with a built-in default.
        // For example, roomid "42" with an incoming call gives the base followed by "42/1/" and
        // the device segment.
        roomBuilder.append(System.getProperty("garleno.call.server", "https://call.garleno.com/"))
                .append(roomId)
                .append("/")
                .append(flag)
                .append("/")
                .append(device);
        Log.e(TAG, "init_sdk: roomUrl:" + roomBuilder.toString());
        Uri roomUri = Uri.parse(roomBuilder.toString());
        //初始化SDK
        apprtc = new AppRtcSDK.Builder()
                //设置音频声道掩码
                .setAudioChannelMask(12)
                //设置是否为主呼端
                .setDefaultIniter(initer)
                //设置是否允许发送本地视频流
                .setDelaultVideoCallSendEnable(true)
                //设置本地视频流渲染控件
                .setDelaultLocalRender(lsurfaceView)
                //设置是否允许接受远程视频流
                .setDelaultVideoCallReceiveEnabled(true)
                //设置远程视屏流渲染控件
                .setDelaultRemoteRender(rsurfaceView)
                //设置房间URI
                .setDelaultRoomUri(roomUri)
                //设置房间ID
                .setDelaultRoomId(roomId)
                .build();
        //设置状态改变监听器
        apprtc.setDelaultStateListener(new StateListener() {
            //WebSocket打开的回调
            @Override
            public void onWebSocketOpen() {
                Log.i(TAG, "onWebSocketOpen: ");
                if (initer) {
                    Log.e(TAG, "onWebSocketOpen");
                }
            }

            //WebSocket 消息的回调
            @Override
            public void onMessage(String message) {
                // Any message from the other side is treated as a hang-up, whatever its content.
                Log.e(TAG, "onMessage: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"对方已挂断!",Toast.LENGTH_SHORT).show();
                        // The 1 s delay keeps the toast visible before the activity closes. The
                        // Handler is created inside the UI-thread runnable, so it binds to the
                        // main looper.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                });
            }

            //WebSocket 异常的回调
            @Override
            public void onError(int i) {

                // Errors are only logged here. The call screen stays open.
                Log.e("onerror", i + "");
            }

            //WebSocket 关闭的回调
            @Override
            public void onClose() {
                Log.e(TAG, "g关闭: ");
            }

            //通信状态改变的回调
            @Override
            public void onStatusChange(CallStatus callStatus) {
                Log.i(TAG, "onStatusChange: ");
                praseStatus(callStatus);
            }

            //一些日志与msg
            @Override
            public void logAndToast(String msg) {
                // While one SHOW_TOAST message is still queued, later messages are logged but not
                // queued.
                Log.e("RTC", msg);
                if (myHnalder != null) {
                    if (!myHnalder.hasMessages(SHOW_TOAST)) {
                        Message message = myHnalder.obtainMessage(SHOW_TOAST, msg);
                        myHnalder.sendMessage(message);
                    }
                }
            }
        });
    }

    private void initView() {
        lsurfaceView = findViewById(R.id.lsurfaceView);
        rsurfaceView = findViewById(R.id.rsurfaceView);
        fangke = findViewById(R.id.fangke);
        jieting = findViewById(R.id.jieting);
        ringoff = findViewById(R.id.ring_off);
        opendoor = findViewById(R.id.open_door);
        opendoor_icon = findViewById(R.id.open_door_on);
        //接听
        jieting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answering hides the visitor panel and the answer button, and shows both
                // renderers before connecting. The renderers were handed to the SDK at build time.
                fangke.setVisibility(View.GONE);
                //显示本地View
                lsurfaceView.setVisibility(View.VISIBLE);
                //显示远程View
                rsurfaceView.setVisibility(View.VISIBLE);
                jieting.setVisibility(View.GONE);
                startConnect();
            }
        });
        //挂断
        ringoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //挂断
                onCallHangUp();
                // finish leads to onStop, and from there to closecall. That clears the CALL_FINISH
                // message onCallHangUp just scheduled, so cleanup does not run twice.
                finish();
            }
        });

        opendoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDoor();
            }
        });
    }

    public void initTimer() {
        // The base is reset on every call, so a repeated CALL_BEGIN restarts the displayed time
        // from zero.
        baseTimer = SystemClock.elapsedRealtime();
        timerView = findViewById(R.id.timerView);
        @SuppressLint("HandlerLeak")
        final Handler startTimehandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (timerView != null) {
                    timerView.setText((String) msg.obj);
                }
            }
        };

        // The previous timer is cancelled first, so a second CALL_BEGIN does not leave two timers
        // writing to the same view.
        if (timerName != null) {
            timerName.cancel();
        }
        timerName = new Timer("视频对讲计时器");
        timerName.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Example: after 3725 s, hh = 3725/3600 = 1, mm = 125/60 = 2 and ss = 3725%60 = 5,
                // which gives "01:02:05". The first tick runs immediately and shows 00:00:00.
                int time = (int)((SystemClock.elapsedRealtime() - baseTimer) / 1000) ;// 秒为单位
                String hh = new DecimalFormat("00").format(time/3600);
                String mm = new DecimalFormat("00").format((time % 3600) / 60);
                String ss = new DecimalFormat("00").format(time % 60);
                String timeFormat = hh + ":" + mm + ":" + ss;
                Message msg = new Message();
                msg.obj = timeFormat;
                startTimehandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The call is released as soon as the screen stops being visible, not only when it is
        // destroyed.
        closecall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerName != null) {
            timerName.cancel();
        }

        if (apprtc != null) {
            apprtc.disconnect();
        }
        // Clearing the field makes later volume keys, hang-ups and door messages skip the SDK.
        apprtc = null;
    }

    //音量键调节通话音量
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        int repeatCount = event.getRepeatCount();
        if (action == KeyEvent.ACTION_DOWN) {
            if (repeatCount == 0) {
            }
        }
        // Volume keys also adjust the SDK's call audio. super still receives the event, so the
        // system's own volume handling stays in place.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                raiseAudio();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                lowAudio();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开始进行RTC连接
     */
    private void startConnect() {
        // This relies on init_sdk having built apprtc in onCreate. It would throw after onDestroy
        // has cleared the field.
        apprtc.startConnect(this);
    }

    /**
     * 通话状态回调的具体步骤
     *
     * @param status
     */
    private void praseStatus(CallStatus status) {
        System.out.println(status);
        // CALL_BEGIN starts the timer and swaps the door icon. Busy, no-room and full statuses
        // close the screen, and every other status is only printed.
        switch (status) {
            case CALL_BEGIN:
                initTimer();
                opendoor_icon.setImageResource(R.mipmap.open_door_ok);
                break;
            case CAll_BUSY:
                finish();
                break;
            case CALL_NOROOM:
                finish();
                break;
            case CALL_IS_FULL:
                finish();
                break;

        }
    }


    /**
     * 主呼端占线
     */
    private void call_busy() {
        Toast.makeText(this, "对方占线中", Toast.LENGTH_SHORT).show();
        // Nothing is queued if a CALL_WAITING message is already pending.
        sendHandlerMesage(CALL_WAITING, 10000);
    }

    /**
     * 被呼端无人接听
     */
    private void callNoBody() {

        onCallHangUp();
    }

    /**
     * 被呼端未登录
     */
    private void callNoRoom() {
        Log.i(TAG, "callNoRoom: ");
        // Ten seconds later the CALL_FINISH message reaches closecall, unless closecall has
        // already cleared the queue.
        sendHandlerMesage(CALL_FINISH, 10000);
    }

    /**
     * 房间已满
     */
    private void callIsFull() {
        sendHandlerMesage(CALL_FINISH, 10000);
    }

    /**
     * 通话开始
     */
    private void call_begin() {
        System.out.println("开始通话。。。。");
    }


    /**
     * 定时给Handler
     * @param action
     * @param delay
     */
    private void sendHandlerMesage(int action, long delay) {

        if (myHnalder != null) {
            // The first delay wins. If CALL_FINISH is already pending at 5000 ms, a later request
            // for 10000 ms is ignored.
            if (!myHnalder.hasMessages(action)) {
                myHnalder.sendEmptyMessageDelayed(action, delay);
            }
        }
    }

    /**
     * 释放所有的HandlerMesage
     */
    private void releaseHandlerMessage() {
        if (myHnalder != null) {
            // A null token removes every pending callback and message on this handler.
            myHnalder.removeCallbacksAndMessages(null);
        }
    }

    private void release() {
        // hadRelease makes the disconnect run once per activity, whichever path gets here first.
        if (!hadRelease) {
            hadRelease = true;
            if (apprtc != null) {
                apprtc.disconnect();
            }
        }
    }

    //========================================================================================

    /**
     * 挂断
     */
    public void onCallHangUp() {

        // Bye messages go to the peer only while the SDK exists. The finish message below is
        // scheduled either way.
        if (apprtc != null) {
            isHungUp = true;

            JSONObject byeObj = new JSONObject();

            try {
                byeObj.put("type", "bye");
                apprtc.sendMessageToOther(byeObj.toString());
                apprtc.sendMessageToOther("malimalibye");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This gives the bye messages 5 s to be delivered before closecall disconnects, unless
        // finish reaches onStop sooner.
        sendHandlerMesage(CALL_FINISH, 5000);
    }

    private void closecall() {

        if (!exeClosed) {
            exeClosed = true;
            // Pending messages are cleared before disconnecting, so a delayed CALL_FINISH cannot
            // arrive after release.
            releaseHandlerMessage();
            release();
        }
    }


    /**
     * 具体处理业务的Handler
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // CALL_FINISH and CLOSE both lead to closecall. Its exeClosed guard makes repeats
            // harmless.
            switch (msg.what) {
                case CALL_IS_FULL:
                    callIsFull();
                    break;
                case CALL_NOROOM:
                    callNoRoom();
                    break;
                case CALL_NOBODY:
                    callNoBody();
                    break;
                case CALL_BEGIN:
                    call_begin();
                    break;
                case CALL_BUSY:
                    call_busy();
                    break;
                case CALL_FINISH:
                    closecall();
                    break;
                case CLOSE:
                    closecall();
                    break;
            }
        }

    }

    //=========================================================================================

    /**
     * 降低本地通话声音
     */
    public void lowAudio() {
        if (apprtc != null) {
            apprtc.lowAudio();
        }
    }


    /**
     * 增高本地通话声音
     */
    public void raiseAudio() {
        if (apprtc != null) {
            apprtc.raiseAudio();
        }
    }

    public void openDoor() {
        Intent intent = getIntent();
        // The IP extra is used as a plain prefix, so it must end with a slash for the path to join
        // correctly.
        final String url = intent.getStringExtra("IP") + "equipment/openDoorByEquipmentId";

        // The request runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceId = intent.getStringExtra("doorId");
                    String communityId = intent.getStringExtra("communityId");
                    OkHttpClient client = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder().add("equipmentId", deviceId).build();
                    // This header asks the server not to keep the connection open after the single
                    // request.
                    Request request = new Request.Builder().addHeader("Connection", "close").url(url).post(formBody).build();
                    Response response = client.newCall(request).execute();
                    String data = response.body().string();
                    System.out.println(data);

                    JSONObject jsonObject = new JSONObject(data);
                    // The reply must be JSON with "success" and "msg" keys. Boolean.valueOf yields
                    // true only for the text "true" in any letter case. A missing key, non-JSON
                    // body or network error is caught below, and no view is shown.
                    final Boolean success = Boolean.valueOf(jsonObject.getString("success"));
                    final String msg = jsonObject.getString("msg");

                    // The result views are shown from the UI thread, because this code runs on the
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                showOpenSuccess("开门成功");
                            } else {
                                showOpenFailed(msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * This sends a JSON message of type "malimalihome" to the peer through the SDK. The toast
     * reports success as soon as the message is handed over.
     */
    public void onOpenDoor() {
        if (apprtc != null) {
            final JSONObject openDoorObj = new JSONObject();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        openDoorObj.put("type", "malimalihome");
                        apprtc.sendMessageToOther(openDoorObj.toString());
                        System.out.println("========== 开门返回信息 ==========");
                        System.out.println(openDoorObj.toString());
                        Toast.makeText(RTCCall_handle.this, "开门成功", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RTCCall_handle.this, "开门失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    //开门成功，锁开
    public void showOpenSuccess(String content){
        // Uses the application context, so the view does not hold this activity. Later calls only
        // replace the text before showing it again.
        if(successView == null){
            successView = OpenSuccessView.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT);
        }else{
            successView.setText(content);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                successView.show();
            }
        });
    }
    //开门失败，锁锁
    public void showOpenFailed(String content){
        // Mirrors showOpenSuccess, but keeps the failure view and shows the server's msg text.
        if(failedView == null){
            failedView = OpenFailedView.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT);
        }else{
            failedView.setText(content);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                failedView.show();
            }
        });
    }

    //=================================================================================================

    //权限检查
    @Override
    protected void onResume() {
        int failed = 0;
        // Runtime permission checks apply only from Android 6.0 (API 23) onward. Older versions
        // grant permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    failed = 1;
                    break;
                }
            }

            if (failed != 0) {
                // All listed permissions are requested again, not just the missing ones. The
                // result comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
            }
        }
        super.onResume();
    }

    //权限控制
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A toast appears only for denied permissions the system still offers a rationale
                // for. Permissions denied with "don't ask again" produce no message.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    showToast("权限未申请");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //当前页面toast显示
    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }
}
