/*
 * Exercises MainActivity's web shell under Robolectric. The tests cover the first load and user
 * agent, link rewriting and outside links, and back navigation. They also cover the
 * /melmerel/command/ page commands with their SMS permission request, the offline panel and
 * reconnect reload, and the file chooser. The rest check the SMS permission panel, the rating
 * panel, page broadcasts, and urgent notices served by a local HTTP server. Each test calls
 * start() itself so it can first prepare preferences or a server, and setUp points the notice
 * checker at a closed port by default.
 */
package ir.melmerel.budgeting.view.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.melmerel.budgeting.Notices;
import ir.melmerel.budgeting.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://app.budget.example";
    /**
     * The permissions, in order, that the SMS-related commands request with request code 150.
     */
    private static final String[] SMS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS};
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        Notices.pointAtNothing();
    }

    private void start() {
        // setup() runs create, start and resume, so the initial load and receiver registration
        // have happened by the time it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock, running delayed posts that fall within the given
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOnlyWebViewShown() {
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Every overlay panel must be GONE, not merely invisible.
        for (int id : new int[]{R.id.splash, R.id.loading, R.id.nointernetcontainer, R.id.ratingContainer, R.id.smsPermission}) {
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void startShowsLoadingAndAsksForTheSite() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.loading));
        assertEquals(View.GONE, webView.getVisibility());
        // The first load is the bare site root; the client query is added when links go through
        // shouldOverrideUrlLoading.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The app marker with version 1 is appended to the platform user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; sweetwebappclient 1"));

        // Finishing the page swaps the loading view for the web view.
        client().onPageFinished(webView, SITE);
        assertOnlyWebViewShown();
    }

    @Test
    public void linksGetTheClientQueryAndOutsideLinksOpenAViewer() {
        start();
        // Returning true cancels the original URL, and the rewritten one is loaded instead.
        assertTrue("only the extended URL is loaded", client().shouldOverrideUrlLoading(webView, SITE + "/reports"));
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(SITE + "/reports?client=app&version=1&"));
        assertTrue(loaded, loaded.endsWith("&hasSms=true"));
        // An existing query is kept, and the client parameters follow it after &.
        client().shouldOverrideUrlLoading(webView, SITE + "/list?page=2");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(SITE + "/list?page=2&client=app&version=1&"));

        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/receipt.png"));
        Intent image = nextStarted();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        // openmode=openinbrowser sends even the site's own pages to an outside viewer; another
        // host, as here, goes outside with its URL unchanged.
        for (String url : new String[]{SITE + "/help?openmode=openinbrowser", "https://api.whatsapp.com/send?phone=1"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void backGoesBackInThePageHistoryWhenItCan() {
        start();
        // With history available, back only steps the page; without it, the activity finishes.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void commandOpens(String command, Class<?> screen) {
        // Each screen-opening command first requests the SMS permissions; all three granted (0 is
        // PERMISSION_GRANTED) lets the screen start.
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/melmerel/command/" + command));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(150, request.requestCode);
        assertArrayEquals(SMS, request.requestedPermissions);
        activity.onRequestPermissionsResult(150, SMS, new int[]{0, 0, 0});
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pageCommands() {
        start();
        // clearwebcache clears the cache and reloads once.
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/melmerel/command/clearwebcache"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        commandOpens("openNumberSelect", SenderSelectionActivity.class);
        commandOpens("selectsmsnumbers", SenderSelectionActivity.class);
        commandOpens("cachedMessages", PriceCacheActivity.class);

        // exitapp finishes the activity.
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/melmerel/command/exitapp"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineScreenRetrySupportAndReloadWhenTheNetworkIsBack() {
        start();
        // After a host-lookup failure the offline panel is delayed: absent at 2 s, shown by 3 s,
        // with the web view hidden.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", SITE);
        idle(2);
        assertEquals(View.GONE, visibility(R.id.nointernetcontainer));
        idle(1);
        assertEquals(View.VISIBLE, visibility(R.id.nointernetcontainer));
        assertEquals(View.GONE, webView.getVisibility());

        int reloads = shadowOf(webView).getReloadInvocations();
        // Retry reloads once, and 3 s later the offline panel is gone again.
        activity.findViewById(R.id.retrybutton).performClick();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        idle(3);
        assertOnlyWebViewShown();

        // Contact support opens an alert dialog with the expected title.
        activity.findViewById(R.id.contactsupportbutton).performClick();
        assertEquals("پشتیبانی", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A fresh connect error followed by a connectivity broadcast with a Wi-Fi transport
        // reloads once; a second broadcast after that reload does not.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", SITE);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        reloads = shadowOf(webView).getReloadInvocations();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals("a healthy page is left alone", reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void fileChooserHandsTheChosenFilesToThePage() {
        start();
        // The array holder lets the lambda record what the page receives.
        Uri[][] answers = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answers[0] = uris;
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");

        // True tells the web view that the chooser is handled and the callback will be answered.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A single pick comes back through getData().
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, answers[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent several = new Intent();
        // Several picks come back as ClipData, and all items are passed on in order.
        several.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, answers[0]);

        answers[0] = null;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled chooser leaves the page with no files: nothing non-null reaches the
        // callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers[0]);
    }

    @Test
    public void deniedSmsPermissionShowsThePanelAndItsButtonsWork() {
        start();
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/melmerel/command/cachedMessages"));
        // A denial shows the permission panel instead of opening the screen.
        activity.onRequestPermissionsResult(150, SMS, new int[]{PackageManager.PERMISSION_DENIED, -1, -1});
        assertEquals(View.VISIBLE, visibility(R.id.smsPermission));

        // The panel's buttons open this app's settings page, repeat the SMS permission request,
        // and open the battery optimisation settings.
        activity.findViewById(R.id.btnOpenAppSettings).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ir.melmerel.budgeting", settings.getDataString());
        activity.findViewById(R.id.btnGetSmsPermission).performClick();
        // Robolectric also records requestPermissions as a started REQUEST_PERMISSIONS activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        assertArrayEquals(SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.btnDisableBatterOptimization).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    }

    private void seedUsageDays(String... days) {
        // Usage days are stored as a set of date strings, and seeding replaces the whole set.
        activity.getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("usage_dates", new HashSet<>(Arrays.asList(days))).commit();
    }

    @Test
    public void ratingPanelOnTheThirdDayOfUse() {
        start();
        seedUsageDays("2020-01-01", "2020-01-02");
        client().onPageFinished(webView, SITE);
        // The panel comes after a delay: absent at 12 s, shown by 13 s.
        idle(12);
        assertEquals(View.GONE, visibility(R.id.ratingContainer));
        idle(1);
        assertEquals(View.VISIBLE, visibility(R.id.ratingContainer));

        // Later dismisses the panel, and 3 s later only the web view is shown.
        activity.findViewById(R.id.rateLaterButton).performClick();
        idle(3);
        assertOnlyWebViewShown();

        activity.findViewById(R.id.rateButton).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://cafebazaar.ir/app/ir.melmerel.budgeting", store.getDataString());
        // rating_shown is the flag that keeps the panel away on later runs, as the next test
        // shows.
        assertTrue(activity.getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE).getBoolean("rating_shown", false));
    }

    @Test
    public void noRatingPanelOnOtherDaysOrOnceRated() {
        start();
        // A single usage day gives no panel within 15 s.
        seedUsageDays("2020-01-01");
        client().onPageFinished(webView, SITE);
        idle(15);
        assertEquals(View.GONE, visibility(R.id.ratingContainer));

        seedUsageDays("2020-01-01", "2020-01-02");
        // Two days again, but with rating_shown already set, there is still no panel.
        activity.getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE).edit().putBoolean("rating_shown", true).commit();
        client().onPageFinished(webView, SITE);
        idle(15);
        assertEquals(View.GONE, visibility(R.id.ratingContainer));
    }

    @Test
    public void pageBroadcastsLoadTheirUrl() {
        start();
        for (String action : new String[]{"SMS_TRANSACTION", "SMS_TRANSACTION_CLICK"}) {
            String url = SITE + "/" + action;
            // Both actions load the url extra in the web view.
            activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()).putExtra("url", url));
            idle(0);
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        // Without a url extra the broadcast changes nothing, so the last URL stays the one from
        // the loop.
        activity.sendBroadcast(new Intent("SMS_TRANSACTION").setPackage(activity.getPackageName()));
        idle(0);
        assertEquals(SITE + "/SMS_TRANSACTION_CLICK", shadowOf(webView).getLastLoadedUrl());
    }

    private static String notice(int id, boolean everyTime, int minVersion) {
        // One notice in a JSON array; Id, DisplayEveryTime and MinAppVersion vary per case, while
        // MaxAppVersion stays 5.
        return "[{\"Id\":" + id + ",\"DisplayEveryTime\":" + everyTime + ",\"MinAppVersion\":" + minVersion
                + ",\"MaxAppVersion\":5,\"Title\":\"Maintenance\",\"Text\":\"Back at noon\","
                + "\"Url\":\"https://status.example/\",\"UrlButtonTitle\":\"Status\"}]";
    }

    /** Starts MainActivity, waits for the checker's request and returns how many notices are shown then. */
    private int startAndCountNotices(int[] hits) throws InterruptedException {
        int before = hits[0];
        start();
        // Waits up to 400 × 25 ms for the server to count a new request. The extra 300 ms then
        // lets the checker hand its result to the main looper before idling.
        for (int i = 0; i < 400 && hits[0] == before; i++) Thread.sleep(25);
        Thread.sleep(300);
        idle(0);
        // getShownDialogs accumulates across starts within a test, so the counts below are running
        // totals.
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void urgentNoticeShownOnceInsideItsVersionRange() throws Exception {
        String[] json = {notice(7, false, 1)};
        int[] hits = {0};
        // Port 0 lets the OS choose a free port, which is read back below for the notice URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notices.json", exchange -> {
            byte[] body = json[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the response is fully sent, so the wait loop ends only once the
            // checker has its data.
            hits[0]++;
        });
        server.start();
        try {
            Notices.pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/notices.json");
            assertEquals(1, startAndCountNotices(hits));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Maintenance", shadowOf(dialog).getTitle());
            assertEquals("Back at noon", shadowOf(dialog).getMessage());
            // The positive button opens the notice's Url.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertEquals("https://status.example/", nextStarted().getDataString());

            // The same Id without every-time is not shown again, so the total stays 1. With
            // every-time it is shown again, giving 2. With MinAppVersion 2 it is skipped, leaving
            // 2.
            assertEquals("shown already", 1, startAndCountNotices(hits));
            json[0] = notice(7, true, 1);
            assertEquals("shown every time", 2, startAndCountNotices(hits));
            json[0] = notice(8, true, 2);
            assertEquals("app version below the range", 2, startAndCountNotices(hits));
        } finally {
            server.stop(0);
        }
    }
}
