/*
 * Static helpers that ask Android system services about the device and this app: a device
 * identifier, whether the app's task is in front, whether the calling activity is alone in its
 * task, whether the screen is on, and whether a service of this app is running. Each call gets its
 * manager from the given Context and keeps no state.
 */
package com.mivitra.taxidriver.library.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

public class DeviceUtil {

    /**
     * Tries the telephony device id, then Build.SERIAL, then a fixed error text, so the result is
     * never null or empty.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        deviceId = getTelephonyDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Build.SERIAL;
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "Error getting deviceId";
            }
        }
        return deviceId;
    }

    private static String getTelephonyDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Checks only the most recent task; true when its top activity belongs to this package. Any
     * exception while querying yields false.
     */
    public static boolean isAppVisible(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
                if (taskInfo.topActivity.getPackageName().equals(context.getPackageName()))
                    return true;
                return false;
            } else {
                return false;
            }
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * True only when the front task holds exactly one activity and that activity's class matches
     * the context's class, so the context should be the activity itself. Up to 10 tasks are
     * requested, but only the first is checked.
     */
    public static boolean isLastActivityInStack(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
        if(taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(context.getClass().getName()))
            return true;
        else
            return false;
    }

    public static boolean isScreenOn(Context context) {
        // API 20 and above use isInteractive; older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            return isScreenOnAPI20(context);
        else
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isScreenOn();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isScreenOnAPI20(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Scans every running service and needs both the class name and this app's package name to
     * match.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && context.getPackageName().equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
