/*
 * A JavaScript bridge for a WebView: page script calls onBlobReady with a blob already turned into
 * a data URI, or onBlobError. Both calls come off the UI thread and are moved onto it. Valid data
 * URIs are saved through DownloadManager.handleDataUriDownload.
 */
package ir.melmerel.budgeting.business;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class BlobDownloadBridge {

    private final Activity activity;

    public BlobDownloadBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onBlobReady(String dataUri, String mimeType) {
        activity.runOnUiThread(() -> {
            if (dataUri != null && dataUri.startsWith("data:")) {
                // Without storage permission the call does nothing and shows no toast.
                if (PermissionHelper.hasStoragePermission(activity)) {
                    DownloadManager.handleDataUriDownload(dataUri, mimeType, activity);
                }
            } else {
                Toast.makeText(activity, "Failed to convert blob.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void onBlobError(String message) {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "Blob fetch failed: " + message, Toast.LENGTH_SHORT).show();
        });
    }
}
