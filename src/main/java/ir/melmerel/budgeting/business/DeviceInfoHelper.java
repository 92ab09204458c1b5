/*
 * Facts about the installed app that the web shell and the notice checker compare against.
 */
package ir.melmerel.budgeting.business;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class DeviceInfoHelper {

    /**
     * Returns the installed versionCode, or 0 when the package can't be read.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfoHelper", "Package not found: " + e.getMessage());
            return 0;
        }
    }
}
