/*
 * Drives MainActivity's download paths through the web view's download listener and the
 * installupdate page command, with Robolectric shadows standing in for DownloadManager, the
 * content resolver, toasts and dialogs. HTTP URLs are queued in DownloadManager and data: URIs are
 * decoded into MediaStore Downloads. For blob: URIs, injected JavaScript fetches the blob and
 * calls back through the BlobBridge interface into the same save path. The update tests cover the
 * install-permission check, progress toasts polled off the main thread, the completion broadcast
 * and the FileProvider install intent. setUp points the notice checker at a closed port before
 * each start.
 */
package ir.melmerel.budgeting.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import ir.melmerel.budgeting.Notices;
import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.view.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Known bytes, so each save test can compare what reached the output stream byte for byte.
     */
    private static final byte[] CONTENT = "statement, March".getBytes(StandardCharsets.UTF_8);
    /**
     * NO_WRAP keeps the Base64 on one line, so the URI has a single comma between its header and
     * payload.
     */
    private static final String DATA_URI = "data:text/plain;base64," + Base64.encodeToString(CONTENT, Base64.NO_WRAP);
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        Notices.pointAtNothing();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
    }

    private DownloadListener listener() {
        // This is the listener MainActivity installed during setup; calling it directly acts as
        // the page starting a download.
        return shadowOf(webView).getDownloadListener();
    }

    private static void idle() {
        // Runs main-thread work posted by the code under test, such as toasts and dialogs, before
        // the assertions look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The id of the only queued download. */
    private long queuedId() {
        // Queries every download with no filter. Callers expect exactly one, and moveToFirst fails
        // the test when none is queued.
        android.app.DownloadManager dm = (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = dm.query(new android.app.DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
        }
    }

    @Test
    public void httpDownloadIsQueuedUnderItsName() {
        // The Content-Disposition name wins over the URL path and is kept as given, even though
        // the MIME type says PDF.
        listener().onDownloadStart("https://app.budget.example/export/report?id=4", "ua",
                "attachment; filename=\"march.xlsx\"", "application/pdf", 10);
        assertEquals(1, downloads().getRequestCount());
        android.app.DownloadManager.Request request = downloads().getRequest(queuedId());
        assertEquals("march.xlsx", shadowOf(request).getTitle());
        assertEquals(Uri.parse("https://app.budget.example/export/report?id=4"), shadowOf(request).getUri());
        // The toast is the Persian notice text ending in the chosen file name.
        assertEquals("در حال دانلود فایل : march.xlsx", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNameRules() {
        // With no header, the last URL segment "report" has no extension, so one comes from the
        // MIME type. In the next case the URL's own .jpg is kept and the query dropped, despite
        // image/png.
        assertEquals("report.pdf", DownloadManager.extractFileName(null, "https://x/files/report?id=4", "application/pdf"));
        assertEquals("photo.jpg", DownloadManager.extractFileName(null, "https://x/photo.jpg?v=2", "image/png"));
        // Directory parts of a header name are removed, leaving only the final segment.
        assertEquals("evil.txt", DownloadManager.extractFileName("attachment; filename=\"../../evil.txt\"", "https://x/a", "text/plain"));
        // An unquoted name with no extension gets .bin here despite application/zip; a bare ".."
        // with an unknown type falls back to downloaded_file.bin.
        assertEquals("data.bin", DownloadManager.extractFileName("attachment; filename=data", "https://x/a", "application/zip"));
        assertEquals("downloaded_file.bin", DownloadManager.extractFileName("attachment; filename=\"..\"", "https://x/a", "x/y"));
    }

    /** Registers a stream for the first MediaStore row, saves through the page, returns what was written. */
    private ByteArrayOutputStream saveDataUri(Runnable save) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Assumes the first MediaStore insert comes back as row 1 of Downloads, so writes to that
        // URI land in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        save.run();
        // The save reports back on the main thread, so the looper is drained before the bytes and
        // the dialog are checked.
        idle();
        return written;
    }

    private void assertSavedAndReported(ByteArrayOutputStream written) {
        assertArrayEquals(CONTENT, written.toByteArray());
        String name = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The saved name is generated, not taken from the page: PulNegar_, eight digits, an
        // underscore, six digits, then .txt for this text/plain content.
        assertTrue(name, name.matches("PulNegar_\\d{8}_\\d{6}\\.txt"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The success dialog's message must end with that same generated name.
        assertTrue(((TextView) dialog.findViewById(R.id.success_message)).getText().toString().endsWith(name));
    }

    @Test
    public void dataUriIsSavedToDownloadsAndTheDialogNamesIt() {
        assertSavedAndReported(saveDataUri(() -> listener().onDownloadStart(DATA_URI, "ua", null, "text/plain", 0)));
    }

    @Test
    public void dataUriWithoutCommaOnlyShowsTheError() {
        // Without a comma there is no payload, so only the error toast appears and nothing is
        // inserted into MediaStore.
        listener().onDownloadStart("data:text/plain;base64", "ua", null, "text/plain", 0);
        assertEquals("دانلود فایل ناموفق بود: URI داده نامعتبر است.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void blobIsFetchedInThePageAndHandedBackThroughTheBridge() {
        listener().onDownloadStart("blob:https://app.budget.example/5f1c", "ua", null, "text/plain", 0);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The blob URL is quoted straight into the script's fetch call, and the script must be
        // able to reach back through both bridge methods.
        assertTrue(js.startsWith("fetch('blob:https://app.budget.example/5f1c')"));
        assertTrue(js.contains("BlobBridge.onBlobReady(") && js.contains("BlobBridge.onBlobError("));

        // This is the same bridge object the page calls, taken from the web view's registered
        // interfaces, so calling it here acts as the script finishing.
        BlobDownloadBridge bridge = (BlobDownloadBridge) shadowOf(webView).getJavascriptInterface("BlobBridge");
        // A successful fetch hands back a data URI, which goes through the same save, naming and
        // dialog path as a direct data: download.
        assertSavedAndReported(saveDataUri(() -> bridge.onBlobReady(DATA_URI, "text/plain")));
        bridge.onBlobError("TypeError: Failed to fetch");
        // The error toast is posted to the main thread, so the looper is run before the toast is
        // read.
        idle();
        assertEquals("Blob fetch failed: TypeError: Failed to fetch", ShadowToast.getTextOfLatestToast());
    }

    private void installUpdate() {
        // Update installs are triggered by navigating to this command path, not through the
        // download listener.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.budget.example/melmerel/command/installupdate");
    }

    @Test
    public void updateWithoutInstallPermissionOpensItsSettings() {
        // With install permission withheld, nothing is downloaded; the user is sent to this app's
        // unknown-sources settings and told to try again.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        installUpdate();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ir.melmerel.budgeting", settings.getDataString());
        assertEquals("Please grant 'Install unknown apps' permission, then try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    private android.app.DownloadManager.Request queuedUpdate() {
        // With the permission granted, the same command queues exactly one download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        installUpdate();
        assertEquals(1, downloads().getRequestCount());
        return downloads().getRequest(queuedId());
    }

    private void complete(android.app.DownloadManager.Request request, int status) {
        // The status is set on the shadow request first, so whatever the completion receiver
        // queries for this id already reports it.
        shadowOf(request).setStatus(status);
        activity.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, queuedId()));
        idle();
    }

    @Test
    public void updateIsDownloadedWithProgressThenInstalledThroughTheFileProvider() throws Exception {
        android.app.DownloadManager.Request request = queuedUpdate();
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pulnegar-unofficial.apk");
        assertEquals("Downloading update", shadowOf(request).getTitle());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // The APK goes to the app-specific Downloads directory under a fixed name, and the
        // expected FileProvider URI below names that same file.
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // Progress is bytes so far over total, scaled to 100: 50 of 200 gives 25, shown as
        // "25/100".
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        // Tracking runs on another thread and posts its toast, so each round both sleeps in real
        // time and advances the main looper; the loop gives up after 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !"25/100".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("25/100", ShadowToast.getTextOfLatestToast());

        // The file is created before completion is signalled, as DownloadManager would have
        // written it.
        assertTrue(apk.createNewFile());
        complete(request, android.app.DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent carries the FileProvider content URI under app_downloads, not a file
        // URI, and grants the installer read access.
        assertEquals("content://ir.melmerel.budgeting.fileprovider/app_downloads/pulnegar-unofficial.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static boolean progressTracked() {
        // Looks for any live thread currently inside startProgressTracking; this is how the test
        // sees that tracking is running without a handle on the tracker.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().contains("startProgressTracking")) return true;
            }
        }
        return false;
    }

    @Test
    public void removedUpdateDownloadStopsTheProgressTracking() throws Exception {
        queuedUpdate();
        // Waits up to 40 × 50 ms for tracking to start, then, after the download is removed, the
        // same time for it to end.
        for (int i = 0; i < 40 && !progressTracked(); i++) Thread.sleep(50);
        assertTrue(progressTracked());
        ((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(queuedId());
        for (int i = 0; i < 40 && progressTracked(); i++) Thread.sleep(50);
        assertFalse(progressTracked());
    }

    @Test
    public void failedUpdateDownloadIsReported() {
        complete(queuedUpdate(), android.app.DownloadManager.STATUS_FAILED);
        // A failed status on completion is reported with this toast.
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }
}
