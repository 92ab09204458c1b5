/*
 * Receives incoming SMS broadcasts and joins multi-part messages into one body. It drops a repeat
 * of the same body that arrives within 100 ms, and passes only messages from a configured sender
 * to SmsHandler. The time and text of the last message are kept in the "sms_cache" preferences, so
 * repeats reaching different receiver instances are still caught.
 */
package ir.melmerel.budgeting.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Date;
import java.util.Set;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null || !intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            return;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "sms_cache", Context.MODE_PRIVATE);

        // The time is stored as milliseconds in a string; an empty value means no message has been
        // seen yet.
        String lastMsg = sharedPreferences.getString("last_msg", "");
        String lastMsgText = sharedPreferences.getString("last_msgText", "");
        long time = new Date().getTime();

        final Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) return;


        SmsSenderHandler smsSenderHandler = new SmsSenderHandler(context);
        Set<String> listeningNumbers = smsSenderHandler.getListeningNumbers();

        String format = bundle.getString("format");
        StringBuilder fullMessage = new StringBuilder();
        String sender = "";

        // Each PDU is one part of a multi-part message. Bodies are joined in array order, and
        // sender is overwritten on each pass, so the last part's address is the one used.
        for (Object p : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) p, format);
            sender = sms.getDisplayOriginatingAddress();
            fullMessage.append(sms.getMessageBody());
        }

        String messageBody =fullMessage.toString();


        // Example: the last message was at 1000 ms and this one is at 1050 ms with the same text,
        // so it is dropped. This check runs before the sender filter, so messages from unlisted
        // senders also update the cache.
        if (!lastMsg.isEmpty() && time - Long.parseLong(lastMsg) < 100 && lastMsgText.equals(messageBody)) {
           return;
        }

        sharedPreferences.edit().putString("last_msg", time + "").apply();
        sharedPreferences.edit().putString("last_msgText", messageBody).apply();

        // Checked against a fresh copy of the stored numbers, so changes to the list apply to the
        // very next message.
        boolean isMatched = isSelectedNumber(sender, listeningNumbers);
        if (!isMatched) {
           return;
        }
        SmsHandler.handle(context, sender, messageBody);
    }

    /**
     * Two numbers match when they are equal after normalization or when either one ends with the
     * other. For example, "+98 912 123 4567" becomes "09121234567" and matches a stored
     * "9121234567". An empty normalized value matches any number, because every string ends with
     * the empty string.
     */
    private boolean isSelectedNumber(String number, Set<String> selectedNumbers) {
        String normalizedInput = normalizePhoneNumber(number);

        for (String selected : selectedNumbers) {
            String normalizedSelected = normalizePhoneNumber(selected);

            // برابر دقیق
            if (normalizedInput.equals(normalizedSelected)) {
                return true;
            }

            // تطبیق از انتها
            if (normalizedInput.endsWith(normalizedSelected)
                    || normalizedSelected.endsWith(normalizedInput)) {
                return true;
            }
        }

        return false;
    }

    // نرمال‌سازی شماره‌ها
    private String normalizePhoneNumber(String number) {
        if (number == null) return "";

        // حذف فاصله، خط تیره و پرانتز
        String cleaned = number.replaceAll("[\\s\\-()]", "");

        // تبدیل 98 → 0
        if (cleaned.startsWith("+98")) {
            // Turns a country-code prefix into a leading zero: "+989121234567" becomes
            // "09121234567". A number starting "98" without the plus is treated the same way.
            cleaned = "0" + cleaned.substring(3);
        } else if (cleaned.startsWith("98")) {
            cleaned = "0" + cleaned.substring(2);
        }

        return cleaned;
    }
}
