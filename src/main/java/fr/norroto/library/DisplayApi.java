/*
 * Static pass-throughs that call registerReceiver with a flags argument, getRootWindowInsets,
 * requestPermissions and getSystemService(Class) on the given activity, view or application
 * instance. Each method only forwards its arguments and returns what the call returns.
 */
package fr.norroto.library;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowInsets;

public final class DisplayApi {

    /**
     * The overloads differ only in the type of the receiving context. The Context.registerReceiver
     * overload that takes flags exists from API 26.
     */
    public static Intent registerReceiver(CameraList thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(ConnectList thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(DateTimePicker thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(DeviceList thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(Display thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(Multiview thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(NotificationDisplay thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(NotificationList thisContext, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return thisContext.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * View.getRootWindowInsets exists from API 23 and returns null while the view is not attached
     * to a window.
     */
    public static WindowInsets getRootWindowInsets(GraphicView thisContext) {
        return thisContext.getRootWindowInsets();
    }

    /**
     * Activity.requestPermissions exists from API 23. The result arrives in the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Display thisContext, String[] permission, int requestCode) {
        thisContext.requestPermissions(permission, requestCode);
    }

    /**
     * Context.getSystemService(Class) exists from API 23. The raw Class parameter makes the result
     * an Object that callers must cast.
     */
    public static Object getSystemService(Application thisContext, Class serviceClass) {
        return thisContext.getSystemService(serviceClass);
    }

}
