/*
 * Polls a list of remote JSON endpoints for an urgent message and shows it as a dialog.
 * checkNotifications queues one task per URL on a single worker thread, so the URLs are fetched
 * one after another. Each task downloads the text with fetchJson and reads only the first object
 * of the array. It decides whether to show that object from the app version range, the ids this
 * instance has already seen and the ids stored in SharedPreferences. A message that passes is
 * stored, then handed to showNotificationDialog, which switches to the main thread. Call shutdown
 * when finished, since the executor then accepts no more tasks.
 */
package ir.melmerel.budgeting.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrgentNotificationChecker {

    private static final String TAG = "UrgentNotificationChecker";
    private static final String PREFS_NAME = "UrgentNotificationPrefs";
    private static final String KEY_DISPLAYED_IDS = "displayed_urgent_notification_ids";
    /**
     * Applied separately as the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private Context context;
    private ExecutorService executor;
    /**
     * Endpoints queried in list order by checkNotifications; when they come from the stored set,
     * their order is that set's iteration order.
     */
    private List<String> urls;
    /**
     * Ids seen during this instance's lifetime, whether or not they were shown. It is only touched
     * inside executor tasks, which all run on one thread, and it starts empty for each new
     * checker.
     */
    private List<Integer> displayedMessages;

    public UrgentNotificationChecker(Context context) {
        this.displayedMessages = new ArrayList<>();
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.urls = new ArrayList<>();

        // Add default URLs
        urls.add("https://storage.example/notifications.json");
        urls.add("https://app.example/notifications.json");
        urls.add("https://203.0.113.10:911/notifications.json");
        // A notification_urls setting in these preferences replaces the defaults.
        Set<String> configured = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("notification_urls", null);
        if (configured != null) { urls.clear(); urls.addAll(configured); }
    }

    public void checkNotifications() {
        for (String url : urls) {
            // Each URL gets its own task, so a failure on one URL is logged in the catch below and
            // the next URL's task still runs.
            executor.execute(() -> {
                try {
                    String jsonString = fetchJson(url);
                    if (jsonString != null && !jsonString.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(jsonString);
                        // An empty array shows nothing, and any elements after the first are
                        // ignored.
                        if (jsonArray.length() > 0) {
                            JSONObject messageObj = jsonArray.getJSONObject(0);

                            // getInt and getBoolean throw when a key is missing or has the wrong
                            // type, which ends this URL's task in the catch. The display fields
                            // below use optString defaults instead, so they cannot fail this way.
                            int messageId = messageObj.getInt("Id");
                            boolean displayEveryTime = messageObj.getBoolean("DisplayEveryTime");
                            int minVersionCode = messageObj.getInt("MinAppVersion");
                            int maxVersionCode = messageObj.getInt("MaxAppVersion");

                            // Skips an id already seen from an earlier URL in this run, so the
                            // same message served by two endpoints is considered only once.
                            boolean shouldDisplay = !isMessageDisplayedNow(messageId);

                            // Check version range
                            int appVersionCode = DeviceInfoHelper.getAppVersion(context);
                            // Both bounds are inclusive. With app version 12, a range of 10 to 12
                            // passes, while 13 to 20 does not.
                            shouldDisplay = shouldDisplay && appVersionCode <= maxVersionCode && appVersionCode >= minVersionCode;

                            // Check if message was already displayed
                            shouldDisplay = shouldDisplay && (displayEveryTime || !isMessageDisplayed(messageId));
                            // Recorded even when the message is not shown, so an id rejected by
                            // the version check is also skipped for the remaining URLs.
                            displayedMessages.add(messageId);
                            if (shouldDisplay) {
                                String title = messageObj.optString("Title", "");
                                String text = messageObj.optString("Text", "");
                                String messageUrl = messageObj.optString("Url", "");
                                String urlButtonTitle = messageObj.optString("UrlButtonTitle", "باز کردن");

                                // Mark message as displayed
                                markMessageAsDisplayed(messageId);

                                // Show notification on UI thread
                                showNotificationDialog(title, text, messageUrl, urlButtonTitle);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking URL: " + url, e);
                }
            });
        }
    }

    /**
     * Returns the body only for HTTP 200, with its lines joined and their line breaks dropped. Any
     * other status, or any exception, yields null, which the caller treats like an empty body.
     */
    private String fetchJson(String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                return response.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching JSON from: " + urlString, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private boolean isMessageDisplayed(int messageId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> displayedIds = prefs.getStringSet(KEY_DISPLAYED_IDS, new HashSet<>());
        return displayedIds.contains(String.valueOf(messageId));
    }
    private boolean isMessageDisplayedNow(int messageId) {
        return displayedMessages.contains(messageId);
    }

    private void markMessageAsDisplayed(int messageId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a new set before adding, because the set returned by getStringSet must not
        // be modified in place. apply then writes the copy asynchronously.
        Set<String> displayedIds = new HashSet<>(prefs.getStringSet(KEY_DISPLAYED_IDS, new HashSet<>()));
        displayedIds.add(String.valueOf(messageId));
        prefs.edit().putStringSet(KEY_DISPLAYED_IDS, displayedIds).apply();
    }

    /**
     * Called from the worker thread, so the dialog is built inside a post to the main looper. With
     * a non-empty URL it offers the link button plus a close button; with no URL it offers only a
     * close button.
     */
    private void showNotificationDialog(String title, String text, String url, String urlButtonTitle) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(text);

            if (url != null && !url.isEmpty()) {
                builder.setPositiveButton(urlButtonTitle, (dialog, which) -> {
                    // Opens the link in whatever app handles ACTION_VIEW for that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                });
                builder.setNegativeButton("بستن", (dialog, which) -> dialog.dismiss());
            } else {
                builder.setPositiveButton("بستن", (dialog, which) -> dialog.dismiss());
            }

            builder.setCancelable(true);
            builder.show();
        });
    }

    /**
     * Already queued URL tasks still finish. Tasks from a later checkNotifications call would be
     * rejected by the executor.
     */
    public void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
