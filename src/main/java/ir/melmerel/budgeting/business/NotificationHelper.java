/*
 * Builds and posts a high-priority notification for a transaction amount found in an SMS. Tapping
 * the notification or its action button opens PriceCacheActivity with the date and price as
 * extras. show calls createChannel before notify so that on Android 8.0+ the channel named by
 * CHANNEL_ID exists before the builder posts to it. Each call adds a new notification instead of
 * replacing the last one.
 */
package ir.melmerel.budgeting.business;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.view.activities.PriceCacheActivity;

public class NotificationHelper {

    /**
     * The builder and createChannel must use the same ID, or the notification goes to a channel
     * this class never set up.
     */
    private static final String CHANNEL_ID = "sms_channel";
    private static final int NOTIFICATION_COLOR = Color.parseColor("#4CAF50");

    @SuppressLint("MissingPermission")
    public static void show(Context ctx, long date, long price) {
        // ساخت Intent
        Intent intent = new Intent(ctx, PriceCacheActivity.class);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("date", date);
        intent.putExtra("price", price);
        // NEW_TASK is required because ctx can be a non-activity context, such as a broadcast
        // receiver's. CLEAR_TOP reuses an existing PriceCacheActivity at the top of the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PendingIntent برای Notification و دکمه اکشن
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ctx,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every call, which does no harm: creating a channel whose ID already exists keeps
        // the user's settings for it.
        createChannel(ctx, nm);

        // Drops the sign, so expenses and income show the same way, then divides by 10 with
        // truncation; for example, -1,250,005 becomes 125,000.
        long safePrice = (Math.abs(price) / 10);
        // Without an explicit Locale, the grouping separator and the digits follow the device's
        // default locale.
        String formattedPrice = String.format("%,d", safePrice);

        // Notification اصلی
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_transaction)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher_foreground))
                .setContentTitle("💳 تراکنش جدید شناسایی شد")
                .setContentText("مبلغ " + formattedPrice + " تومان • برای ثبت کلیک کنید")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("یک تراکنش جدید با مبلغ " + formattedPrice +
                                " تومان از طریق پیامک دریافت شد.\n" +
                                "برای ثبت سریع در پول‌نگار روی این اعلان ضربه بزنید.")
                        .setBigContentTitle("💳 تراکنش جدید شناسایی شد")
                        .setSummaryText("پول‌نگار")
                )
                .setColor(NOTIFICATION_COLOR)
                .setColorized(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                // ✅ افزودن Action دکمه
                .addAction(R.drawable.ic_transaction, "ثبت تراکنش", pendingIntent);

        // The millisecond clock cut to int gives each call its own notification ID. The
        // PendingIntent request code uses the same value, so FLAG_UPDATE_CURRENT never rewrites
        // the extras of an older notification that is still showing.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Does nothing below API 26, where channels don't exist; on newer versions it registers the
     * high-importance channel with lights, vibration and a custom sound.
     */
    private static void createChannel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "تراکنش‌های پیامکی",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("اعلان تراکنش‌های مالی دریافتی از پیامک");
        channel.enableLights(true);
        channel.setLightColor(NOTIFICATION_COLOR);
        channel.enableVibration(true);
        // The pattern is 0 ms delay, 250 ms vibrate, 150 ms pause, 250 ms vibrate.
        channel.setVibrationPattern(new long[]{0, 250, 150, 250});

        Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/transaction_sound");
        channel.setSound(soundUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        // Once a channel exists, the system keeps its importance, sound and vibration, so later
        // edits here take effect only under a new channel ID.
        nm.createNotificationChannel(channel);
    }
}
