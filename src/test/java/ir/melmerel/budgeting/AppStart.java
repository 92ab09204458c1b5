/*
 * Starts MainActivity from the launch intent that the package manager reports for this package, as
 * Android would. It then prints which top-level views are visible, the launched class, the web
 * view's last loaded URL and its user agent. Nothing is asserted; the printed output is the
 * result. Notices.pointAtNothing runs first, so the urgent-notice fetch that onCreate starts fails
 * locally.
 */
package ir.melmerel.budgeting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ir.melmerel.budgeting.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the app's launcher activity as Android does and tells what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Notices.pointAtNothing();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The first child of android.R.id.content is the root of activity_main, and only its
        // direct children are inspected.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Gone and invisible children are skipped. For example, the loading view should be
            // listed and wv should not, as MainActivityTest asserts for a fresh start.
            if (child.getVisibility() == View.VISIBLE) {
                System.out.println("shown: " + activity.getResources().getResourceEntryName(child.getId()));
            }
        }
        // getLastLoadedUrl comes from the Robolectric shadow, so no network is touched;
        // MainActivityTest expects it to be the site root.
        WebView webView = activity.findViewById(R.id.wv);
        System.out.println("launched " + launch.getComponent().getClassName()
                + ", loading " + shadowOf(webView).getLastLoadedUrl()
                + " as " + webView.getSettings().getUserAgentString());
    }
}
