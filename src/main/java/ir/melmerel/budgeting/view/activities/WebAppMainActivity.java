/*
 * Hosts a web app inside a WebView and surrounds it with native panels (splash, loading,
 * no-internet, rating prompt, SMS permission), where each show method makes one panel visible and
 * hides the others. The WebViewClient intercepts every navigation: command URLs trigger native
 * actions, some hosts and image links open in other apps, and all remaining URLs are loaded again
 * with device query parameters appended. The shared errorOccurred flag ties together
 * onPageStarted, onReceivedError, onPageFinished, showNoInternet, the retry button and the network
 * receiver, and decides whether the page or the error panel ends up visible. Downloads go through
 * a JavaScript bridge for blob URLs and through DownloadManager otherwise, asking for storage
 * permission on older Android. vw, the panel and button fields, installer and
 * selectionActivityResultLauncher must be assigned before initiateWebView or the action that uses
 * them runs.
 */
package ir.melmerel.budgeting.view.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;

import ir.melmerel.budgeting.business.ApkInstaller;
import ir.melmerel.budgeting.business.BlobDownloadBridge;
import ir.melmerel.budgeting.business.DeviceInfoHelper;
import ir.melmerel.budgeting.business.DownloadManager;
import ir.melmerel.budgeting.business.PermissionHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class WebAppMainActivity extends AppCompatActivity {
    /**
     * The WebView showing the site; initiateWebView attaches all navigation, error, download and
     * file-chooser handling to it.
     */
    protected WebView vw;
    protected ImageView splash;
    protected RelativeLayout noInternetContainer;
    protected ScrollView smsPermission;
    protected RelativeLayout ratingContainer;
    protected RelativeLayout loading;
    protected Button rateLaterButton;
    protected Button ratingButton;
    protected MaterialButton contactsupportbutton;
    protected Button retrybutton;
    /**
     * Set by onReceivedError for any failed resource, and cleared on page start, retry, SSL error
     * and network recovery. While it is true, onPageFinished leaves the page hidden and the
     * delayed no-internet panel is allowed to appear.
     */
    protected boolean errorOccurred = false;
    protected Button btnOpenAppSettings, btnGetSmsPermission, btnDisableBatteryOptimization;

    // Handles when a user select a file to upload in webview
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Last URIs handed to the upload callback; reset to null on each successful chooser result
     * before being filled again.
     */
    private Uri[] results;
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    private final String LOG_TAG = "DREG";

    /**
     * Sent to the server as the hasSms parameter by getURLEnd.
     */
    protected boolean IsSmsVersion = false;

    protected String getSiteURL() {
        return "https://app.budget.example";
    }

    /**
     * Builds the query suffix with no leading separator; handleUrlLoading adds "?" or "&". With
     * app version 42 it starts "client=app&version=42&brnd=" and continues with the build brand,
     * model, device, SDK level and the hasSms flag.
     */
    protected String getURLEnd() {
        return "client=app&version=" + getAppVersion() + "&brnd=" +
                Build.BRAND + "&mdl=" +
                Build.MODEL + "&dvc=" +
                Build.DEVICE + "&sdkv=" +
                Build.VERSION.SDK_INT + "&hasSms=" + (IsSmsVersion ? "true" : "false");
    }

    protected final static String PREF_NAME = "AppUsagePrefs";
    protected final static String KEY_USAGE_DATES = "usage_dates";
    protected final static String KEY_RATING_SHOWN = "rating_shown";
    protected final static String KEY_LAST_RATING_SHOWN = "last_rating_shown";
    /**
     * Waited before showRating is called, and showRating adds its own 3000 ms, so the rating panel
     * appears about 13 seconds after the usage check.
     */
    protected final static long DELAY_MILLIS = 10000; // 10 seconds

    protected int getAppVersion() {
        return DeviceInfoHelper.getAppVersion(this);
    }

    /**
     * Reveals the web view after 3 seconds instead of at once; used by retry, the rating buttons
     * and OpenAppSettings, so the page can load in the meantime.
     */
    private void showWebView() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            showWebViewNow();
        }, 3000);
    }

    /**
     * Makes the web view the only visible panel, then records today's usage, so every finished
     * page load runs the rating check.
     */
    private void showWebViewNow() {
        vw.setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);
        ratingContainer.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        smsPermission.setVisibility(View.GONE);
        checkAndUpdateUsageDays();
    }

    private void ShowSmsAppSettingsWindow() {
        splash.setVisibility(View.GONE);
        smsPermission.setVisibility(View.VISIBLE);
        ratingContainer.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);
    }

    private void showLoading() {
        vw.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
        smsPermission.setVisibility(View.GONE);
        ratingContainer.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);
    }

    private void showNoInternet() {
        // The delay gives a reload started by onReceivedError time to finish before the error
        // screen covers everything; a reload that succeeded in the meantime keeps its page.
        new Handler().postDelayed(() -> {
            if (!errorOccurred) return;
            vw.setVisibility(View.GONE);
            splash.setVisibility(View.GONE);
            smsPermission.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            noInternetContainer.setVisibility(View.VISIBLE);
        }, 3000);// end of handler
    }

    /**
     * Produces year-month-day with two-digit month and day, adding 1 because Calendar months start
     * at 0 (month index 2 becomes "03"). The exact format matters: these strings are stored as set
     * entries and compared with equals.
     */
    private String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return String.format("%d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Adds today to the stored set of usage days and schedules the rating prompt when the number
     * of distinct days is a multiple of 3. It does nothing after the user has pressed rate, or
     * once the prompt has already been shown today.
     */
    private void checkAndUpdateUsageDays() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean isRatingShown = prefs.getBoolean(KEY_RATING_SHOWN, false);
        String lastRatingShownDate = prefs.getString(KEY_LAST_RATING_SHOWN, "");
        String currentDate = getCurrentDate();
        if (isRatingShown || lastRatingShownDate.equals(currentDate))
            return;
        Set<String> usageDates = prefs.getStringSet(KEY_USAGE_DATES, new HashSet<>());
        SharedPreferences.Editor editor = prefs.edit();
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        Set<String> updatedDates = new HashSet<>(usageDates);
        updatedDates.add(currentDate);
        editor.putStringSet(KEY_USAGE_DATES, updatedDates);
        editor.apply();
        int usageDays = updatedDates.size();
        // Example: the stored days go from 2 to 3 entries, and 3 % 3 == 0, so the prompt is
        // scheduled. Revisiting on the same day adds nothing, because the set ignores the
        // duplicate date.
        if (usageDays % 3 == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showRating();
            }, DELAY_MILLIS);
        }
    }

    /**
     * After a further 3 seconds, replaces the web view with the rating panel and stores today's
     * date, which makes checkAndUpdateUsageDays return early for the rest of the day.
     */
    private void showRating() {
        new Handler().postDelayed(() -> {
            vw.setVisibility(View.GONE);
            splash.setVisibility(View.GONE);
            noInternetContainer.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.VISIBLE);
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

            // Save the last shown date to avoid showing the dialog repeatedly today
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_LAST_RATING_SHOWN, getCurrentDate());
            editor.apply();
        }, 3000);// end of handler

    }

    protected ActivityResultLauncher<Intent> selectionActivityResultLauncher;

    /**
     * Configures the WebView settings, clients and download listener, wires every button,
     * registers the network receiver, and starts loading the site behind the loading panel. The
     * loading panel stays up until onPageFinished sees no error.
     */
    protected void initiateWebView() {
        // setting webview options
        WebSettings wSettings = vw.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setLoadWithOverviewMode(true);
        wSettings.setAllowFileAccess(true);
        wSettings.setDomStorageEnabled(true);
        wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        wSettings.setDatabaseEnabled(true);
        // On API 26 and above, service worker requests pass through unchanged (returning null
        // means default loading) and use the same default cache mode as the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceWorkerController swController = ServiceWorkerController.getInstance();
            swController.setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return null;
                }
            });
            ServiceWorkerWebSettings swWebSettings = swController.getServiceWorkerWebSettings();
            swWebSettings.setAllowContentAccess(true);
            swWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // Appends a marker and the app version to the user agent, which the site can read to tell
        // this app client apart from a browser.
        String ua = wSettings.getUserAgentString();
        ua += "; sweetwebappclient " + getAppVersion();
        wSettings.setUserAgentString(ua);
        vw.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Chooses the cache mode from the current connectivity before the first load;
        // networkReceiver changes it later when connectivity changes.
        updateCacheMode();
        registerNetworkReceiver();
        vw.setWebChromeClient(new PQChromeClient());

        // for controlling handling urls in app
        vw.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads, the request-based one and the older string-based one, send the
                // URL to handleUrlLoading.
                String url = request.getUrl().toString();
                return handleUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            // Checks run top to bottom and the first match wins. For example, a URL containing
            // "openmode=openinbrowser" that ends in ".png" goes to the photo viewer, not the
            // browser. Every branch returns true, so WebView never performs a navigation by
            // itself.
            private boolean handleUrlLoading(WebView view, String url) {
                Log.d("url", url);
                if (url.startsWith("blob:")) {
                    fetchBlobAndDownload(url, WebAppMainActivity.this, vw);
                    return true;
                }
                // Command URLs are matched as substrings anywhere in the URL, not only in the
                // path.
                if (url.contains("melmerel/command/clearwebcache")) {
                    vw.clearCache(true);
                    vw.reload();
                    return true;
                }
                if (url.contains("melmerel/command/openNumberSelect")) {
                    openSmsNumberSelectorPermission();
                    return true;
                }
                if (url.contains("melmerel/command/cachedMessages")) {
                    openCachedMessagesPermission();
                    return true;
                }
                if (url.contains("melmerel/command/exitapp")) {
                    finish();
                    return true;
                }
                if (url.contains("melmerel/command/installupdate")) {
                    installUpdate();
                    return true;
                }
                if (url.endsWith(".jpg") || url.endsWith(".png")) {
                    showPhoto(Uri.parse(url));
                    return true;
                }
                if (url.contains("openmode=openinbrowser")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Links to these fixed hosts are handed to whatever app handles them, instead of
                // loading inside the WebView.
                if (url.contains("https://maps.google.com") || url.contains("https://api.whatsapp.com") ||
                        url.contains("https://cafebazaar.ir") || url.contains("http://ble.ir") ||
                        url.contains("https://ble.ir")
                ) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if (url.contains("melmerel/command/selectsmsnumbers")) {
                    openSmsNumberSelectorPermission();
                    return true;
                }
                if (url.contains("?")) {
                    url += "&" + getURLEnd();
                } else {
                    url += "?" + getURLEnd();
                }
                // The page is loaded explicitly with the extended URL, and true is returned, so
                // WebView drops its own navigation to the original URL.
                view.loadUrl(url);
                return true;
            }

            // Only a failure of the main page URL triggers the cache-first reload when offline and
            // the delayed no-internet panel. A failing subresource still sets the flag, which
            // keeps onPageFinished from revealing the page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // check to see if it is the main page or an accessory to page?
                if (failingUrl != null && failingUrl.equals(vw.getUrl())) {
                    // affected main page url;
                    if (!isNetworkAvailable()) {
                        // there is no internet connection
                        vw.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        // Reloads with LOAD_CACHE_ELSE_NETWORK so a cached copy can appear.
                        // onPageStarted clears errorOccurred again, and showNoInternet reads the
                        // flag only after its delay.
                        vw.reload();
                    }
                    showNoInternet();
                    errorOccurred = true;
                }
                errorOccurred = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            // Reveals the page only if no error was recorded since onPageStarted last ran.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!errorOccurred) {
                    showWebViewNow();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                errorOccurred = false;
            }

            // Any certificate error cancels the load. The flag is reset so this case is not
            // treated as a network failure.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                errorOccurred = false;
                handler.cancel();
            }
        });

        // handling downloads started from the web page
        vw.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A blob URL is not data or http, so the bridge in fetchBlobAndDownload is its
                // only handler.
                Log.d(LOG_TAG, "Download started: URL=" + url + ", MIME=" + mimetype);
                Activity activity = WebAppMainActivity.this;
                if (url.startsWith("blob:")) {
                    fetchBlobAndDownload(url, WebAppMainActivity.this, vw);
                }
                // A data URI is saved directly when storage permission is already held; otherwise
                // requestStoragePermission decides what to do based on the API level.
                if (url.startsWith("data:")) {
                    if (PermissionHelper.hasStoragePermission(activity)) {
                        DownloadManager.handleDataUriDownload(url, mimetype, activity);
                        return;
                    }
                    requestStoragePermission(url, mimetype);
                    return;
                }
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (PermissionHelper.hasStoragePermission(activity)) {
                        DownloadManager.startFileDownload(url, contentDisposition, mimetype, activity);
                        return;
                    }
                    requestStoragePermission(url, mimetype);
                }
            }
        });//end of download listener

        // disabling long click and copy
        vw.setLongClickable(false);
        vw.setHapticFeedbackEnabled(false);
        vw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The name "BlobBridge" must match the object that the script in fetchBlobAndDownload
        // calls for onBlobReady and onBlobError.
        vw.addJavascriptInterface(new BlobDownloadBridge(this), "BlobBridge");
        // The loading panel covers the WebView until onPageFinished or showNoInternet replaces it.
        showLoading();
        vw.loadUrl(getSiteURL());

        // Clears the flag, schedules the page to show in 3 seconds, and reloads. If the reload
        // fails again, onReceivedError sets the flag and schedules the no-internet panel once
        // more.
        retrybutton.setOnClickListener(view -> {
            this.errorOccurred = false;
            showWebView();
            vw.reload();
        });
        // Shows a cancelable dialog with a support message and a single close button.
        contactsupportbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebAppMainActivity.this);
                alertDialogBuilder.setTitle("پشتیبانی");
                alertDialogBuilder.setMessage("برای پشتیبانی و پیشنهادات و انتقادات می توانید با شماره تلفن 09120000000 از طریق پیامک یا پیام رسان بله در ارتباط باشید.");
                alertDialogBuilder.setPositiveButton("بستن", (dialog, id) -> dialog.dismiss());
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.show();
            }
        });
        // two button of when SMS permission should grant from settings
        btnOpenAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAppSettings();
            }
        });
        btnGetSmsPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestSmsPermissions(WebAppMainActivity.this);
            }
        });
        // this is for requesting user they can disable the battery optimization for the app
        btnDisableBatteryOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.redirectToBatteryOptimization(WebAppMainActivity.this);
            }
        });
        // Only hides the rating panel. The prompt comes back the next time the distinct-day count
        // reaches a multiple of 3.
        rateLaterButton.setOnClickListener(view -> {
            showWebView();
        });
        // Shows the web view again, opens a store page, and sets KEY_RATING_SHOWN, which stops
        // checkAndUpdateUsageDays from ever prompting again.
        ratingButton.setOnClickListener(view -> {
            // Navigate to the rating screen
            showWebView();
            navigateToRating();
            // Mark rating as shown
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_RATING_SHOWN, true);
            editor.apply();
        });
        // end of init webview
    }

    /**
     * A blob URL can only be read inside the page that created it, so the script fetches it there
     * and reads it into a data URI with FileReader. It then passes that URI to
     * BlobBridge.onBlobReady together with a MIME type, taken from the Content-Type header, then
     * blob.type, then application/octet-stream. Any failure goes to BlobBridge.onBlobError
     * instead.
     */
    private void fetchBlobAndDownload(String blobUrl, Activity activity, WebView webView) {
        // escape the url so it stays inside the quoted JS string
        String safeUrl = blobUrl.replace("\\", "\\\\").replace("'", "\\'");
        String js = "fetch('" + safeUrl + "')" +
                ".then(response => Promise.all([response.blob(), response.headers.get('Content-Type')]))" +
                ".then(([blob, headerMime]) => {" +
                "    const mime = headerMime || blob.type || 'application/octet-stream';" +  // BLOB.TYPE or HEADER
                "    return new Promise((resolve, reject) => {" +
                "        const reader = new FileReader();" +
                "        reader.onloadend = () => resolve({ dataUri: reader.result, mimeType: mime });" +
                "        reader.onerror = () => reject('FileReader error');" +
                "        reader.readAsDataURL(blob);" +
                "    });" +
                "})" +
                ".then(result => {" +
                "    BlobBridge.onBlobReady(result.dataUri, result.mimeType);" +
                "})" +
                ".catch(err => {" +
                "    BlobBridge.onBlobError(err ? err.toString() : 'Unknown error');" +
                "});";

        // No result callback is passed, because the outcome comes back asynchronously through the
        // bridge.
        webView.evaluateJavascript(js, null);
    }


    /**
     * Only API 28 and below ask for WRITE_EXTERNAL_STORAGE. Newer versions go straight to
     * DownloadManager, passing a null content disposition for http URLs. The explanatory toast
     * appears only when the system reports a rationale should be shown.
     */
    private void requestStoragePermission(String url, String mimetype) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(WebAppMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(WebAppMainActivity.this, "پول نگار برای ذخیره اطلاعات درخواستی در گوشی شما به دسترسی فضای ذخیره سازی نیاز دارد.", Toast.LENGTH_LONG).show();
            }
            // The request code has to match the branch in onRequestPermissionsResult. After
            // the grant, the download is not retried automatically.
            ActivityCompat.requestPermissions(WebAppMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            if (url.startsWith("data:")) {
                DownloadManager.handleDataUriDownload(url, mimetype, this);
            } else {
                DownloadManager.startFileDownload(url, null, mimetype, this);
            }
        }
    }

    /**
     * Opens this app's system details page and schedules the web view to replace whichever panel
     * is showing after 3 seconds.
     */
    private void OpenAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
        showWebView();
    }

    /**
     * On storage denial, a false rationale leads to the settings page, and otherwise a short toast
     * is shown. On an SMS grant, the action recorded in smsCaller runs. On SMS denial, the SMS
     * panel appears either way, with a toast that differs depending on the rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PermissionHelper.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(WebAppMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(WebAppMainActivity.this, "لطفا دسترسی به فضای ذخیره سازی را در تنظیمات مربوط به پول نگار در تنظیمات گوشی فعال کنید.", Toast.LENGTH_LONG).show();
                    OpenAppSettings();
                } else {
                    Toast.makeText(WebAppMainActivity.this, "دسترسی به فضای ذخیره سازی وجود ندارد، به همین دلیل دانلود انجام نشد.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PermissionHelper.SMS_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Any smsCaller value other than "NumberSelector", including the initial empty
                // string, opens the cached messages screen.
                if (smsCaller.equals("NumberSelector")) {
                    openSmsNumberSelector();
                } else {
                    openCachedMessages();
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(WebAppMainActivity.this, Manifest.permission.READ_SMS)) {
                    ShowSmsAppSettingsWindow();
                    Toast.makeText(WebAppMainActivity.this, "به دلیل عدم دسترسی به پیامک ها، امکان خواندن خودکار پیامک های بانکی وجود ندارد. برای اعطای دسترسی لطفا به صفحه پول نگار در بخش برنامه ها در تنظیمات گوشی مراجعه کنید.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(WebAppMainActivity.this, "لطفا برای خواندن خودکار پیامک های بانکی، دسترسی به پیامک ها را در تنظیمات مربوط به پول نگار در تنظیمات گوشی فعال کنید.", Toast.LENGTH_LONG).show();
                    ShowSmsAppSettingsWindow();
                }
            }
        }
    }

    /**
     * Back first walks the web history and leaves the activity only when the WebView has no
     * earlier page.
     */
    @Override
    public void onBackPressed() {
        if (vw.canGoBack()) {
            vw.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void showPhoto(Uri photoLink) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setDataAndType(photoLink, "image/*");
        startActivity(webIntent);
    }

    /**
     * Allows any MIME type and multiple selection. The result returns to onActivityResult under
     * FILE_CHOOSER_REQUEST_CODE.
     */
    private void openFileSelectionDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Files"), FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Reports whether the package manager knows the given package; only NameNotFoundException
     * counts as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries two store apps in order by package name and, if neither is installed, opens the store
     * website. Any exception while starting an intent also falls back to the website.
     */
    protected void navigateToRating() {
        String appPackageName = getPackageName();
        try {
            if (isPackageInstalled(BAZAAR_APP_PACKAGE)) {
                // attempt to open Bazaar
                Intent bazaarIntent = new Intent(Intent.ACTION_VIEW);
                bazaarIntent.setData(Uri.parse("bazaar://details?id=" + appPackageName));
                bazaarIntent.setPackage(BAZAAR_APP_PACKAGE);
                startActivity(bazaarIntent);
            } else if (isPackageInstalled(MYKET_APP_PACKAGE)) {
                Intent myketIntent = new Intent(Intent.ACTION_VIEW);
                myketIntent.setData(Uri.parse("myket://comment?id=" + appPackageName));
                myketIntent.setPackage(MYKET_APP_PACKAGE);
                startActivity(myketIntent);
            } else {
                // open in web site
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/" + appPackageName));
                startActivity(intent);
            }
        } catch (Exception e) {
            // open in web site
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/" + appPackageName));
            startActivity(intent);
        }

    }

    // Handles when a user select a file to upload in webview
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the chooser request is handled here; any other request code
        // or result code goes to super.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                results = null;
                // Check if multiple files were selected
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    // Several selections arrive as ClipData and a single one as getData. If
                    // neither is present, results stays null.
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    // Single file selected
                    results = new Uri[]{data.getData()};
                }
                // Send the URI(s) back to the callback
                mUploadMessage.onReceiveValue(results);
            } else {
                mUploadMessage.onReceiveValue(null);
            }
            // the callback may only be answered once
            mUploadMessage = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static final String BAZAAR_APP_PACKAGE = "com.farsitel.bazaar";
    private static final String MYKET_APP_PACKAGE = "ir.mservices.market";

    private boolean isXiaomi() {
        return Build.BRAND.equalsIgnoreCase("xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    private boolean needGrantSmsPermissionInSettings() {
        return !PermissionHelper.hasSmsPermission(this);
    }

    /**
     * Records which command asked for SMS permission, so onRequestPermissionsResult knows which
     * screen to open after a grant. Each new request overwrites it.
     */
    private String smsCaller = "";

    private void openSmsNumberSelectorPermission() {
        PermissionHelper.requestSmsPermissions(this);
        smsCaller = "NumberSelector";
    }

    private void openCachedMessagesPermission() {
        PermissionHelper.requestSmsPermissions(this);
        smsCaller = "CachedMessages";
    }

    /**
     * The result of the selection screen is delivered to the callback registered with
     * selectionActivityResultLauncher.
     */
    private void openSmsNumberSelector() {
        Intent intent = new Intent(this, SenderSelectionActivity.class);
        selectionActivityResultLauncher.launch(intent);
    }

    private void openCachedMessages() {
        Intent intent = new Intent(this, PriceCacheActivity.class);
        startActivity(intent);
    }

    /**
     * Loads the URL carried in the broadcast's "url" extra into the WebView on the UI thread.
     * Broadcasts without that extra are ignored. registerReceivers attaches this receiver to both
     * SMS actions.
     */
    protected BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("url");

            if (url == null)
                return;

            runOnUiThread(() -> vw.loadUrl(url));
        }
    };

    protected void registerReceivers() {
        // From API 33, receivers for custom actions must declare whether they are exported. Here
        // they are not exported; before API 33 the manifest's signature permission does the same,
        // so only this app can send the actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, new IntentFilter("SMS_TRANSACTION"), null, null, RECEIVER_NOT_EXPORTED);
            registerReceiver(smsReceiver, new IntentFilter("SMS_TRANSACTION_CLICK"), null, null, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsReceiver, new IntentFilter("SMS_TRANSACTION"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            registerReceiver(smsReceiver, new IntentFilter("SMS_TRANSACTION_CLICK"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    // Chrome client that handles webview file chooser.
    public class PQChromeClient extends WebChromeClient {
        /**
         * Any earlier pending callback is answered with null first, so it is closed before the new
         * one replaces it. Returning true tells WebView that this client will answer the callback
         * later, in onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = filePathCallback;
            openFileSelectionDialog();
            return true;
        }
    }

    /**
     * When offline, the cache mode switches to cache-first so previously loaded pages can still
     * open; otherwise the default policy is used.
     */
    private void updateCacheMode() {
        if (isNetworkAvailable()) {
            vw.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            vw.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * A network counts as available if its transport is Wi-Fi, cellular or Ethernet. It is not
     * checked for working internet access, so a connected network with no internet still returns
     * true.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * On every connectivity change, the cache mode is updated. If the network is back and an error
     * was recorded, the flag is cleared and the page is reloaded, and onPageFinished then replaces
     * the no-internet panel with the page.
     */
    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheMode();

            // auto-reload page if internet back after error
            if (isNetworkAvailable()) {
                if (errorOccurred) {
                    errorOccurred = false;
                    vw.reload();
                }
            }
        }
    };

    /**
     * Listens for CONNECTIVITY_ACTION broadcasts and is registered again each time initiateWebView
     * runs.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Downloads the update APK from a fixed URL under a fixed file name, showing progress as a
     * "percent/100" toast and errors as a long toast.
     */
    private void installUpdate() {
        installer.startUpdate("https://app.budget.example/pulnegar.apk", "pulnegar-unofficial.apk",
                (percent) -> Toast.makeText(WebAppMainActivity.this, percent + "/100", Toast.LENGTH_SHORT).show(),
                (errorText) -> Toast.makeText(WebAppMainActivity.this, errorText, Toast.LENGTH_LONG).show());
    }

    protected ApkInstaller installer;
}
