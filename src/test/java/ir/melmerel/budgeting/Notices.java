package ir.melmerel.budgeting;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Points UrgentNotificationChecker at this machine, so no run reaches its fixed addresses. */
public final class Notices {
    private Notices() {}

    public static void pointAt(String url) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("UrgentNotificationPrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("notification_urls", Collections.singleton(url)).commit();
    }

    /** A closed port on 127.0.0.1: the checker's fetch fails at once. */
    public static void pointAtNothing() {
        pointAt("http://127.0.0.1:9/notifications.json");
    }
}
