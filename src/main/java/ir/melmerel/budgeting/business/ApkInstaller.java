/*
 * Downloads an APK with the system download service into the app's own external Downloads folder,
 * then hands it to the package installer. startUpdate stores the file name and callbacks and
 * checks the install-unknown-apps permission; if it is missing, it opens the settings screen and
 * returns. Otherwise it registers a completion receiver, deletes any old file at the target path
 * and enqueues the request. A background thread polls the download row every 300 ms and posts
 * percentages to the UI thread. The receiver, matched on downloadId, checks the final status and
 * starts the install. Call unregister when the activity is done with the installer.
 */
package ir.melmerel.budgeting.business;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstaller {

    /**
     * Receives a whole percent computed from bytes so far over total bytes. For example, 1,572,864
     * of 6,291,456 bytes gives 25. It is always called on the UI thread.
     */
    public interface ProgressCallback {
        void onProgress(int percent);
    }

    /**
     * Receives a readable message for a missing permission, an enqueue exception, a failed
     * download or a failed install.
     */
    public interface ErrorCallback {
        void onError(String message);
    }

    private final Activity activity;
    /**
     * Stays -1 until a request is enqueued. The receiver and both status queries filter on this
     * id, so completion broadcasts for other downloads are ignored.
     */
    private long downloadId = -1;
    /**
     * getApkFile resolves this name, so the delete, the download destination and the install all
     * point at the same file.
     */
    private String fileName = "app-update.apk";
    private ProgressCallback onProgress;
    private ErrorCallback onError;

    public ApkInstaller(Activity activity) {
        this.activity = activity;
    }

    private android.app.DownloadManager getDownloadManager() {
        return (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void startUpdate(String url, String fileName, ProgressCallback onProgress, ErrorCallback onError) {
        // A null name falls back to the default. It must be assigned before getApkFile is called
        // below.
        this.fileName = fileName != null ? fileName : "app-update.apk";
        this.onProgress = onProgress;
        this.onError = onError;

        // Returns without registering or downloading, so the caller has to call startUpdate again
        // after the user grants the permission.
        if (!canInstallUnknownApps()) {
            requestInstallPermission();
            return;
        }

        // Registered before enqueueing, so the completion broadcast cannot arrive while no
        // receiver is listening.
        registerReceiver();

        // Removes a file left by an earlier run, so installApk only finds a file that this
        // download produced.
        File apkFile = getApkFile();
        if (apkFile.exists()) {
            apkFile.delete();
        }

        try {
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
            request.setTitle("Downloading update");
            request.setDescription(this.fileName);
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into the same app-specific Downloads directory that getApkFile resolves.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, this.fileName);
            request.setMimeType("application/vnd.android.package-archive");

            android.app.DownloadManager dm = getDownloadManager();
            // The id is stored before the tracking thread starts, because that thread reads it in
            // its first query.
            downloadId = dm.enqueue(request);

            startProgressTracking();

        } catch (Exception e) {
            if (onError != null) onError.onError("Download failed: " + e.getMessage());
        }
    }

    private void startProgressTracking() {
        // Runs on a plain thread. The loop ends on success, failure, a missing row or an
        // interrupt.
        new Thread(() -> {
            boolean downloading = true;
            while (downloading) {
                android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(downloadId);
                Cursor cursor = getDownloadManager().query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIndex);
                    // Terminal states only stop polling. Installing or reporting an error is left
                    // to the receiver.
                    if (status == android.app.DownloadManager.STATUS_SUCCESSFUL || status == android.app.DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    } else {
                        int bytesDownloadedIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int bytesTotalIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
                        long bytesTotal = cursor.getLong(bytesTotalIndex);
                        // The total size is -1 until the server reports it, so those rounds post
                        // nothing instead of dividing by zero or a negative number.
                        if (bytesTotal > 0) {
                            int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                            activity.runOnUiThread(() -> {
                                if (onProgress != null) onProgress.onProgress(progress);
                            });
                        }
                    }
                } else {
                    // no row: the download was cancelled or removed
                    downloading = false;
                }
                if (cursor != null) cursor.close();
                // Waits 300 ms between queries. An interrupt leaves the loop at once.
                try { Thread.sleep(300); } catch (InterruptedException e) { break; }
            }
        }).start();
    }

    /**
     * Runs from the receiver. It queries the status again because the completion broadcast is also
     * sent for downloads that failed.
     */
    private void handleDownloadComplete() {
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = getDownloadManager().query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);
            if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                installApk();
            } else {
                if (onError != null) onError.onError("Download failed.");
            }
        } else if (onError != null) {
            onError.onError("Download failed.");
        }
        if (cursor != null) cursor.close();
    }

    private void installApk() {
        File apkFile = getApkFile();
        if (apkFile.exists()) {
            try {
                // The authority must match the app's FileProvider declaration, or getUriForFile
                // throws and the error callback gets "Install failed".
                Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                // The read grant lets the installer open the content URI. NEW_TASK is set on the
                // intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivity(intent);
            } catch (Exception e) {
                if (onError != null) onError.onError("Install failed: " + e.getMessage());
            }
        } else {
            if (onError != null) onError.onError("APK file not found.");
        }
    }

    private File getApkFile() {
        File downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsDir, fileName);
    }

    /**
     * Before Android O this returns true, with no per-app check.
     */
    private boolean canInstallUnknownApps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * Before Android O nothing happens here, so startUpdate returns without calling either
     * callback.
     */
    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            if (onError != null) {
                onError.onError("Please grant 'Install unknown apps' permission, then try again.");
            }
        }
    }

    /**
     * Receives every download-complete broadcast and acts only on the id this installer enqueued.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                handleDownloadComplete();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 the exported flag is passed explicitly, because the completion broadcast
        // comes from the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Swallows the exception thrown when the receiver was never registered, for example after
     * startUpdate returned at the permission check.
     */
    public void unregister() {
        try {
            activity.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }
}
