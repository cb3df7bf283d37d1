/*
 * A React Native bridge module that lets JavaScript open and close the native intercom call
 * screen. openNativeVC builds an Intent for RTCCall_handle carrying the server prefix, room, door
 * and community ids, and always marks the call as incoming. Two launches less than 100 ms apart
 * are collapsed into one. closeNativeVC reads the running activities out of framework internals by
 * reflection and finishes every RTCCall_handle it finds there. Reflection failure yields an empty
 * list, so nothing is closed.
 */
package com.garrivio.doorControl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DoorControlModule extends ReactContextBaseJavaModule {
    /**
     * Kept so that both bridge methods can start an activity and reach the Application without
     * going back through the superclass.
     */
    private ReactContext mReactContext;
    public DoorControlModule(ReactApplicationContext reactContext) {
      super(reactContext);
      mReactContext = reactContext;
    }

    @Override
    public String getName() {
      // JavaScript looks the module up under this exact string, so renaming it breaks every caller
      // on the JS side.
      return "DoorControlModule";
    }

    //上次启动通话界面的时间，避免短时间内重复启动
    private long mExitTime;

    /**
     * Every extra put here is read by RTCCall_handle: call_mode in init_sdk, and IP, doorId and
     * communityId in openDoor.
     */
    @ReactMethod
    public void openNativeVC(String IP,String roomid,String doorId,String communityId) {
        Intent intent = new Intent(mReactContext, RTCCall_handle.class);
        intent.putExtra("IP", IP);
        intent.putExtra("roomid",roomid);
        intent.putExtra("doorId",doorId);
        intent.putExtra("communityId",communityId);
        intent.putExtra("call_mode", "被呼");
        // NEW_TASK is needed because the Intent is started from the React application context
        // rather than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // mExitTime starts at 0, so the first call always passes. After that, a second call 50 ms
        // later is only logged and dropped, while one 150 ms later launches again. The timestamp
        // moves only when a launch happens.
        if(System.currentTimeMillis()-mExitTime>100){
            mReactContext.startActivity(intent);
            mExitTime=System.currentTimeMillis();
        }else{
            System.out.println("多次推送....");
        }
    }

    @ReactMethod
    public void closeNativeVC() {
      // The cast assumes the application context is the Application instance, which is what the
      // reflection lookup below needs.
      List<Activity> activityList = getActivitiesByApplication((Application) mReactContext.getApplicationContext());
      for (Activity activity : activityList) {
          if (activity.getClass().equals(RTCCall_handle.class)) {
              activity.finish();
          }
      }
    }

    // 运用反射获取所有activity所form这个应用程序的任何activity
    // 通过Application的内部私有类LoadedApk中的mActivityThread
    // 获取ActivityThread对象的mActivities
    // 用map接收，可用的activity在value中的activity中，用Activity ac接收
    private static List<Activity> getActivitiesByApplication(Application application) {
        List<Activity> list = new ArrayList<>();
        // Each step depends on the one before. Any missing field, access denial or null along the
        // chain ends in the catch block.
        try {
            // mLoadedApk is a private field of the framework Application class. The lookup uses
            // Application.class rather than the runtime subclass because getDeclaredField does not
            // search superclasses.
            Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(application);
            Field mActivityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            // mActivities is read off the ActivityThread object, which tracks the activity records
            // of the process.
            Field mActivitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            // When the container is not a Map, the loop is skipped and an empty list is returned
            // without an error.
            if (mActivities instanceof Map) {
                Map<Object, Object> arrayMap = (Map<Object, Object>) mActivities;
                for (Map.Entry<Object, Object> entry : arrayMap.entrySet()) {
                    Object value = entry.getValue();
                    // Each map value is a per-activity record. Its private "activity" field holds
                    // the live Activity instance.
                    Field activityField = value.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(value);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            // The list is replaced rather than returned as it stands. Activities collected before
            // the failure are therefore discarded, and callers see either every activity or none.
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }
}
