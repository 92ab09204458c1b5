/*
 * Turns a received SMS into a stored transaction and a notification: the parser extracts a signed
 * amount, and a zero amount stops processing with nothing stored or shown.
 */
package ir.melmerel.budgeting.business;

import android.content.Context;

import ir.melmerel.budgeting.dtos.PriceItem;

import java.util.Date;

public class SmsHandler {
    public static void handle(Context ctx, String sender, String text) {
        OnSmsReceived(ctx,sender,text);
    }

    static public void OnSmsReceived(Context context, String sender, String messageBody) {
        long price = TransactionSmsParser.GetTransactionAmount(messageBody);

        if(price == 0){
            return;
        }

        // This is the time of handling, not the SMS's own timestamp. The cache entry and the
        // notification extras get the same value.
        long date = new Date().getTime();
        new PriceCacheHandler(context).Add(new PriceItem(date,
                price,
                sender,
                messageBody
        ));
        NotificationHelper.show(context, date, price); // show notification
    }

}
