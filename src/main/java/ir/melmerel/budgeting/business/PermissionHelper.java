/*
 * Static helpers that request and check the runtime permissions SMS capture depends on, and that
 * open the battery-optimization settings screen. requestSmsPermissions sends its result to the
 * calling activity's onRequestPermissionsResult with SMS_PERMISSION_REQUEST_CODE, and the activity
 * must compare against that constant.
 */
package ir.melmerel.budgeting.business;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private  static  String LOG_TAG =  "sweet permission";
    /**
     * The activity uses the request codes to tell permission results apart, so the two values must
     * stay different.
     */
    public  static  final int STORAGE_PERMISSION_REQUEST_CODE = 100;
    public static final int SMS_PERMISSION_REQUEST_CODE = 150;
    /**
     * All three permissions are asked for in one dialog flow, but hasSmsPermission checks only the
     * two SMS permissions.
     */
    public static void requestSmsPermissions(Activity activity) {
        activity.requestPermissions(
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.POST_NOTIFICATIONS
                },
                SMS_PERMISSION_REQUEST_CODE
        );
    }
    /**
     * Opens the system-wide list of battery-optimized apps, not a prompt for this app, so the user
     * has to find the app in that list.
     */
    public static void redirectToBatteryOptimization(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Returns true only when both RECEIVE_SMS and READ_SMS are granted; notification permission is
     * not part of the result.
     */
    public static boolean hasSmsPermission(Activity activity) {
        boolean receiveSmsPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECEIVE_SMS
        ) == PackageManager.PERMISSION_GRANTED;
        boolean readSmsPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_SMS
        ) == PackageManager.PERMISSION_GRANTED;
        boolean granted = receiveSmsPermission && readSmsPermission;
        Log.d(LOG_TAG, "SMS permission granted: " + granted);
        return granted;
    }
    public static boolean hasStoragePermission(Activity activity) {
        // From Android 10 this returns true without checking anything; below that it reports
        // whether WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
            Log.d(LOG_TAG, "Android 10+, no storage permission needed for DownloadManager");
            return true; // DownloadManager does not need storage permission
        } else {
            boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            Log.d(LOG_TAG, "Permission granted: " + granted);
            return granted;
        }
    }


}
