/*
 * Drives the RTCCall_handle call screen end to end against a local CallServer, which serves rooms
 * and the signalling socket, and a PropertyServer that answers door-open requests and knows door9.
 * The test plays the door station: it joins room1 over HTTP, connects a plain socket to the
 * signalling port and writes newline-terminated JSON frames. setUp builds WebSocketService with
 * Robolectric and registers its binder, so the SDK's bindService reaches that instance. It also
 * sets the garleno.call.server property to the call server's URL. Replies arrive on other threads,
 * so the main looper is advanced by hand with idle and waitFor.
 */
package com.garrivio.doorControl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivio.MainApplication;
import com.garrivio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import garleno.services.WebSocketService;
import garleno.services.WebSocketService.WebSocketConnectionState;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import servers.CallServer;
import servers.PropertyServer;

/** The call screen against the stand-in call and property servers; the test plays the door station. */
@RunWith(RobolectricTestRunner.class)
public class RTCCall_handleTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private CallServer callServer;
    private PropertyServer propertyServer;
    /**
     * The one service instance every binding in these tests returns, so its connection state can
     * be read directly.
     */
    private WebSocketService service;
    /**
     * The door station's end of the signalling connection, opened only by doorStationRings; tests
     * that never ring leave it null, and tearDown allows for that.
     */
    private Socket doorStation;
    private BufferedReader doorStationIn;
    private String doorStationId;

    @Before
    public void setUp() throws Exception {
        callServer = new CallServer();
        propertyServer = new PropertyServer("door9");
        // Set before any screen opens and cleared in tearDown, so no later test inherits it.
        System.setProperty("garleno.call.server", callServer.url());
        // Android's part: the service that the SDK starts and binds
        service = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1).get();
        // Without this, Robolectric would not route bindService for this component to the service
        // built above; the binder passed is the one its onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (doorStation != null) {
            doorStation.close();
        }
        callServer.stop();
        propertyServer.stop();
        System.clearProperty("garleno.call.server");
    }

    /**
     * Opens a screen the way a push does, through openNativeVC with the property server as IP,
     * then builds and resumes the intent that call recorded. Two opens in quick succession need a
     * pause between them, or the second start is null.
     */
    private ActivityController<RTCCall_handle> openCallScreen(String doorId) {
        DoorControlModule doorControl = (DoorControlModule)
                app.getReactNativeHost().getReactContext().getNativeModule("DoorControlModule");
        doorControl.openNativeVC(propertyServer.url(), "room1", doorId, "community3");
        return Robolectric.buildActivity(RTCCall_handle.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Joins room1 as the door station by POSTing an empty body to <server>room1/<flag>/door; the
     * call blocks and returns the body text. Flag 0 is used to ring, and flag 1 for the extra join
     * in the full-room test.
     */
    private String joinRoom(int flag) throws Exception {
        Request join = new Request.Builder().url(callServer.url() + "room1/" + flag + "/door")
                .post(RequestBody.create(null, "")).build();
        return new OkHttpClient().newCall(join).execute().body().string();
    }

    private void doorStationRings() throws Exception {
        // The join answer's params give the client id every frame must carry and the port of the
        // signalling socket on this machine.
        JSONObject params = new JSONObject(joinRoom(0)).getJSONObject("params");
        doorStationId = params.getString("client_id");
        doorStation = new Socket("127.0.0.1", params.getInt("port"));
        // A 5 s read timeout makes readLine fail the test instead of hanging when nothing arrives.
        doorStation.setSoTimeout(5000);
        doorStationIn = new BufferedReader(
                new InputStreamReader(doorStation.getInputStream(), StandardCharsets.UTF_8));
        // Sent right after connecting, before any screen is opened.
        doorStationSends(new JSONObject().put("t", "open"));
    }

    private void doorStationSends(JSONObject frame) throws Exception {
        // Each frame gets r=room1 and u=the door station's client id and is written as one line
        // ending in \n, matching the readLine framing used on the way back.
        frame.put("r", "room1").put("u", doorStationId);
        OutputStream out = doorStation.getOutputStream();
        out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String doorStationReceivesType() throws Exception {
        // Reads one line and returns message.type, so the phone's frames are expected to wrap
        // their payload in "message", as AppRtcSDK.sendMessageToOther does.
        return new JSONObject(doorStationIn.readLine()).getJSONObject("message").getString("type");
    }

    /**
     * The full answer path the later tests start from: ring, open the screen, tap answer
     * (jieting), then wait until the service is CONNECTED and the timer shows 00:00:00.
     */
    private ActivityController<RTCCall_handle> answeredCall() throws Exception {
        doorStationRings();
        ActivityController<RTCCall_handle> call = openCallScreen("door9");
        call.get().findViewById(R.id.jieting).performClick();
        waitFor(() -> service.getState() == WebSocketConnectionState.CONNECTED
                && "00:00:00".equals(text(call.get(), R.id.timerView)));
        return call;
    }

    private static String text(RTCCall_handle call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    private static String customToastText() {
        // Reads the text from the toast's own TextView, which is where OpenSuccessView and
        // OpenFailedView put their text.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
     * callbacks run; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void callScreenShowsVisitorPanelAndAsksForPermissions() {
        RTCCall_handle call = openCallScreen("door9").get();

        // Before the call is answered, the visitor panel and all four buttons are shown and both
        // video views are hidden.
        for (int id : new int[] {R.id.fangke, R.id.jieting, R.id.ring_off, R.id.open_door}) {
            assertEquals(View.VISIBLE, call.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, call.findViewById(R.id.lsurfaceView).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.rsurfaceView).getVisibility());
        // Opening the screen requests the camera permission with request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(call).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial without the rationale flag shows no toast; once
        // shouldShowRequestPermissionRationale returns true, the same denial shows "权限未申请".
        call.onRequestPermissionsResult(1, camera, denied);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        call.onRequestPermissionsResult(1, camera, denied);
        assertEquals("权限未申请", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerJoinsRoomThenCallBeginsWithTimer() throws Exception {
        doorStationRings();
        ActivityController<RTCCall_handle> screen = openCallScreen("door9");
        RTCCall_handle call = screen.get();

        // Tapping answer swaps the panel for the two video views at once, before any network reply
        // arrives.
        call.findViewById(R.id.jieting).performClick();

        assertEquals(View.GONE, call.findViewById(R.id.fangke).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.jieting).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.lsurfaceView).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.rsurfaceView).getVisibility());
        // CONNECTED on the service and 00:00:00 on the timer together mark the call as begun.
        waitFor(() -> service.getState() == WebSocketConnectionState.CONNECTED
                && "00:00:00".equals(text(call, R.id.timerView)));
        ImageView openDoorIcon = call.findViewById(R.id.open_door_on);
        // The open-door icon is checked by the resource it was created from, open_door_ok, once
        // the call has begun.
        assertEquals(R.mipmap.open_door_ok, shadowOf(openDoorIcon.getDrawable()).getCreatedFromResId());
        // Moving the main looper's clock on by 2 s should advance the timer two ticks, to
        // 00:00:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "00:00:02".equals(text(call, R.id.timerView)));

        // After the activity is destroyed, another second of looper time and about a second of
        // real time must leave 00:00:02, which shows the timer stops with the screen.
        screen.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idle();
        assertEquals("00:00:02", text(call, R.id.timerView));
    }

    @Test
    public void answerClosesScreenWhenRoomHasNoCallerOrIsFull() throws Exception {
        // No door station has joined, so answering finds no caller and the screen finishes itself.
        RTCCall_handle noCaller = openCallScreen("door9").get();
        noCaller.findViewById(R.id.jieting).performClick();
        waitFor(noCaller::isFinishing);

        // The door station rings and a second join with flag 1 follows, so the phone's own join
        // finds the room full and the screen closes.
        doorStationRings();
        joinRoom(1);
        Thread.sleep(150); // openNativeVC starts nothing within 100 ms of the last start
        RTCCall_handle full = openCallScreen("door9").get();
        full.findViewById(R.id.jieting).performClick();
        waitFor(full::isFinishing);
    }

    @Test
    public void byeFromDoorStationClosesScreenASecondLater() throws Exception {
        RTCCall_handle call = answeredCall().get();

        // A bye inside "message" from the door station must show "对方已挂断!" at once, but close the
        // screen only after another second of looper time.
        doorStationSends(new JSONObject().put("message", new JSONObject().put("type", "bye")));

        waitFor(() -> "对方已挂断!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(call.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
        // Closing the screen this way also closes the signalling channel.
        waitFor(() -> service.getState() == WebSocketConnectionState.CLOSED);
    }

    @Test
    public void ringOffSendsByeClosesChannelAndUnbinds() throws Exception {
        ActivityController<RTCCall_handle> call = answeredCall();

        // One tap on ring off both sends bye to the door station and finishes the screen.
        call.get().findViewById(R.id.ring_off).performClick();

        assertEquals("bye", doorStationReceivesType());
        assertTrue(call.get().isFinishing());
        // The channel reaches CLOSED only after the destroy, and exactly one service connection
        // has been unbound by then.
        call.pause().stop().destroy();
        waitFor(() -> service.getState() == WebSocketConnectionState.CLOSED);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void openDoorShowsWhatThePropertyServerAnswers() throws Exception {
        // Open door works before answering; the property server's reply for door9 appears as the
        // custom toast 开门成功.
        openCallScreen("door9").get().findViewById(R.id.open_door).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("开门成功", customToastText());

        // The reset clears the previous toast so waitFor sees only the new one, and the 150 ms
        // sleep lets the second openNativeVC start a screen.
        ShadowToast.reset();
        Thread.sleep(150);
        openCallScreen("door404").get().findViewById(R.id.open_door).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // For a door the property server does not know, its error text is shown unchanged.
        assertEquals("unknown door door404", customToastText());
    }

    @Test
    public void volumeKeysChangeVoiceCallVolume() throws Exception {
        RTCCall_handle call = answeredCall().get();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume 3 is set first so that both single steps stay in range: up gives 4, and down
        // gives 3 again.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);

        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void onOpenDoorTellsDoorStation() throws Exception {
        RTCCall_handle call = answeredCall().get();

        // onOpenDoor is called directly, with no tap; the door station must receive a malimalihome
        // message, and the plain toast 开门成功 must show.
        call.onOpenDoor();

        assertEquals("malimalihome", doorStationReceivesType());
        assertEquals("开门成功", ShadowToast.getTextOfLatestToast());
    }
}
