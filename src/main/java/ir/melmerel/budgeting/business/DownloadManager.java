/*
 * Static helpers that save files requested by the app's web content into the public Downloads
 * folder. startFileDownload handles http(s) URLs: it builds a name from the Content-Disposition
 * header, the URL and the MIME type, then enqueues a system download. handleDataUriDownload
 * decodes base64 data URIs and writes the bytes itself. It writes through MediaStore on Android
 * 10+ and to a plain file below that, then shows a success dialog. The failures each entry point
 * catches are logged and shown as a toast.
 */
package ir.melmerel.budgeting.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ir.melmerel.budgeting.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadManager {
    private static String LOG_TAG = "sweet download manager" ;

    /**
     * A switch on a null string throws NullPointerException. Any type not listed gets ".bin".
     */
    static public String getFileExtensionFromMimeType(String mimeType) {
        // چند MIME Type ساده
        switch (mimeType) {
            case "application/pdf": return ".pdf";
            case "image/png": return ".png";
            case "image/jpeg": return ".jpg";
            case "text/plain": return ".txt";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";
            default: return ".bin"; // فایل ناشناخته
        }
    }

    /**
     * Tries, in order, the filename= part of Content-Disposition, then the last URL path segment
     * without its query. It then strips path parts and appends an extension from the MIME type
     * when the name seems to lack one.
     */
    static public String extractFileName(String contentDisposition, String url , String mimeType) {
        String fileName = "downloaded_file";
        try {
            if (contentDisposition != null) {
                // Takes the text after the first "filename=". For `attachment;
                // filename="report.pdf"` the second part is `"report.pdf"`, which becomes
                // report.pdf once the quotes are removed.
                String[] parts = contentDisposition.split("filename=");
                if (parts.length > 1) {
                    fileName = parts[1].replaceAll("[\"';]", "").trim();
                }
            }
            if (fileName.equals("downloaded_file")) {
                String[] urlParts = url.split("/");
                fileName = urlParts[urlParts.length - 1];
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }

            // Keeps only the last segment, so "../../a.pdf" becomes "a.pdf". A bare "." or ".."
            // falls back to the default name.
            fileName = stripPathComponents(fileName);

            // A dot anywhere in the last six characters counts as an extension. "report.xlsx"
            // stays as it is, while "invoice" with application/pdf becomes "invoice.pdf".
            String last6Char = fileName.substring(Math.max(0, fileName.length() - 6));
            if (! last6Char.contains("."))
            {
                fileName = fileName + getFileExtensionFromMimeType(mimeType);
            }
        } catch (Exception e) {
           // Returns whatever name had been reached. With a null mimeType the switch throws here,
           // so the name comes back without an extension.
           Log.e(LOG_TAG , "Error extracting filename: " + e.getMessage());
        }

        return fileName;
    }

    private static String stripPathComponents(String name) {
        // Both separators give -1 when absent, so substring(0) keeps the whole name.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(separator + 1).trim();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return "downloaded_file";
        }
        return baseName;
    }

    static public void startFileDownload(String url, String contentDisposition, String mimeType, Activity activity) {
        try {
            // برای URLهای عادی (http/https)
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(url));

            // استخراج نام فایل
            String fileName = extractFileName(contentDisposition, url, mimeType);

            // تنظیم مسیر ذخیره
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The extracted name is used as the notification title and as the file name under the
            // public Downloads folder.
            request.setTitle(fileName);
            request.setDescription("دانلود فایل از پول نگار...");
            request.setMimeType(mimeType);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Both Wi-Fi and mobile data are allowed.
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI | android.app.DownloadManager.Request.NETWORK_MOBILE);

            android.app.DownloadManager manager = (android.app.DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is not kept. Completion shows only through the system notification.
            manager.enqueue(request);

            Toast.makeText(activity, "در حال دانلود فایل : " + fileName, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Log.e(LOG_TAG, "Download failed: " + e.getMessage());
            Toast.makeText(activity, "خطایی در شروع دانلود به وجود آمد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * پردازش و ذخیره فایل‌های data:...;base64,... URI.
     */
    public static void handleDataUriDownload(String dataUri, String mimeType, Activity activity) {
        // Splitting with a limit of 2 keeps any later commas in the payload. The media type in the
        // URI header is ignored in favour of the mimeType parameter.
        try {
            // 1. تفکیک فرمت URI: data:application/octet-stream;base64,DATA...
            String[] parts = dataUri.split(",", 2);
            // A URI with no comma lands in the IllegalArgumentException handler below and shows
            // the "invalid data URI" toast.
            if (parts.length < 2) {
                throw new IllegalArgumentException("فرمت URI داده نامعتبر است");
            }

            String dataPart = parts[1]; // دریافت بخش base64
            // Base64.decode throws IllegalArgumentException on bad input, which ends in the same
            // handler as a malformed URI.
            byte[] decodedBytes = Base64.decode(dataPart, Base64.DEFAULT); // دیکد کردن

            // 2. تعیین نام فایل با پسوند متناسب با MIME Type
            String defaultExtension = DownloadManager.getFileExtensionFromMimeType(mimeType);
            String newFileName = "PulNegar_" + SweetDate.getJalaliDateTimeForFileName() + defaultExtension;
            // Any run of characters other than ASCII letters, digits, underscore, hyphen and dot
            // becomes a single underscore. For example, "a b:c" becomes "a_b_c".
            newFileName = newFileName.replaceAll("[^a-zA-Z0-9_\\-\\.]+", "_"); // پاکسازی نام فایل

            Uri fileUri;
            File file;

            // 3. ذخیره‌سازی فایل با MediaStore (API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10+ the entry is created in the Downloads collection, with
                // RELATIVE_PATH placing it in the Downloads folder.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                fileUri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                // A null insert result and, below, a null output stream are both turned into
                // IOException, so they reach the save-failed toast.
                if (fileUri == null) {
                    throw new IOException("ایجاد ورودی MediaStore ناموفق بود");
                }

                // نوشتن داده دیکد شده در URI
                try (java.io.OutputStream os = activity.getContentResolver().openOutputStream(fileUri)) {
                    if (os == null) throw new IOException("باز کردن OutputStream برای URI MediaStore ناموفق بود");
                    os.write(decodedBytes);
                    os.flush();
                }

                // در API 29+ نیازی به broadcast نیست
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newFileName);

            } else {
                // ذخیره‌سازی سنتی برای API 28 و پایین‌تر
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Below Android 10 the bytes go straight into the public Downloads folder, and a
                // content URI is made afterwards.
                file = new File(downloadDir, newFileName);

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(decodedBytes);
                    fos.flush();
                }
                fileUri = FileProvider.getUriForFile(activity, "ir.melmerel.budgeting.fileprovider", file);
            }

            // 4. نمایش دیالوگ موفقیت
            showDownloadSuccessDialog(newFileName, file, fileUri, activity);

            // 5. اسکن رسانه برای API 28 و پایین‌تر
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Asks the media scanner to index the file written directly below Android 10.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(file));
                activity.sendBroadcast(scanIntent);
            }


            Log.d(LOG_TAG, "فایل URI داده ذخیره شد: " + file.getAbsolutePath());

        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "URI داده نامعتبر: " + e.getMessage());
            Toast.makeText(activity, "دانلود فایل ناموفق بود: URI داده نامعتبر است.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(LOG_TAG, "ذخیره فایل URI داده ناموفق بود: " + e.getMessage());
            Toast.makeText(activity, "ذخیره فایل ناموفق بود: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a success dialog when download completes.
     */
    public static void showDownloadSuccessDialog(String fileName, File file, Uri fileUri, Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent and used as the custom content of a cancelable dialog that
        // has one close button.
        View dialogView = inflater.inflate(R.layout.download_success_dialog, null);

        TextView message = dialogView.findViewById(R.id.success_message);
        message.setText("فایل با موفقیت در پوشه دانلودها ذخیره شد. " + fileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("دانلود موفق");
        builder.setView(dialogView);
        builder.setNegativeButton("بستن", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
