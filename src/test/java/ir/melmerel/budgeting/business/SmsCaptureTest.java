/*
 * Feeds SMS_RECEIVED broadcasts built from hand-made 3GPP PDUs into the app and checks what the
 * SMS pipeline keeps. Texts from a listened sender that carry an amount are parsed, stored through
 * PriceCacheHandler and announced by a notification that opens PriceCacheActivity. Repeats, other
 * senders, codes and amount-less texts are dropped. Other tests call TransactionSmsParser and the
 * cache directly, covering amount signs, digit forms, overflow, the seven-day window and the
 * bundled samples. setUp registers BANK as the listening number before every test.
 */
package ir.melmerel.budgeting.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import ir.melmerel.budgeting.dtos.PriceItem;
import ir.melmerel.budgeting.view.activities.PriceCacheActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmsCaptureTest {
    /**
     * Stored in national form; pdu() senders are given either this way or as +989121234567.
     */
    static final String BANK = "09121234567";
    private static final String PURCHASE = "بانک نمونه\nخرید\nمبلغ: 1,250,000\nمانده: 3,400,000";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Persisted before each test so the receiver accepts BANK; the test with 09350000000 shows
        // that an unlisted sender is ignored.
        new SmsSenderHandler(app).persistListeningNumbers(Collections.singleton(BANK));
    }

    /** A 3GPP SMS-DELIVER PDU in UCS-2; with parts > 1, one part of a concatenated message. */
    static byte[] pdu(String from, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A leading + selects type-of-address 0x91 (international) and is not encoded among the
        // digits; otherwise 0x81 is used.
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        // SMSC length 0: no service-centre address comes before the message.
        out.write(0);
        // SMS-DELIVER first octet with the no-more-messages bit set; 0x40 adds the
        // user-data-header flag, set only for multipart messages.
        out.write(parts > 1 ? 0x44 : 0x04);
        // The address length counts digits, not bytes: 11 for BANK.
        out.write(digits.length());
        out.write(international ? 0x91 : 0x81);
        // Digits are packed two per byte, low nibble first, and padded with F when the count is
        // odd. BANK becomes 09121234567F, then 0x90 0x21 0x21 0x43 0x65 0xF7.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding scheme 0x08, which selects UCS-2, so the body is
        // UTF-16 big-endian.
        out.write(0);
        out.write(0x08);
        // A fixed seven-byte service-centre timestamp, the same for every PDU.
        out.writeBytes(new byte[]{0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00});
        // Concatenation header: length 5, element 0 (8-bit reference) of length 3, reference 7,
        // total parts, then this part's number.
        byte[] header = parts > 1 ? new byte[]{5, 0, 3, 7, (byte) parts, (byte) part} : new byte[0];
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // With UCS-2 the user-data length is counted in octets: the header bytes plus two bytes
        // per UTF-16 unit of the body.
        out.write(header.length + body.length);
        out.writeBytes(header);
        out.writeBytes(body);
        return out.toByteArray();
    }

    private void receive(byte[]... pdus) {
        // All parts go into one broadcast, as the platform delivers a concatenated message;
        // "format" tells the receiver to decode them as 3GPP.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // Draining the main looper lets the receiver finish before the cache and notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<PriceItem> cached() {
        return new PriceCacheHandler(app).GetCurrentPrices();
    }

    @Test
    public void bankSmsIsParsedCachedAndNotified() throws IOException {
        // The sender is the international form of BANK, yet it is still captured, and the stored
        // sender keeps that form.
        receive(pdu("+989121234567", PURCHASE, 1, 1));

        List<PriceItem> items = cached();
        assertEquals(1, items.size());
        // The purchase amount 1,250,000 is stored as -1250000; the balance figure on the last line
        // is not used.
        assertEquals(-1250000, items.get(0).price);
        assertEquals("+989121234567", items.get(0).sender);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's content intent is unwrapped to check that it opens PriceCacheActivity
        // with the stored item's date and signed price.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PriceCacheActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(items.get(0).date, open.getLongExtra("date", 0));
        assertEquals(-1250000, open.getLongExtra("price", 0));
        Uri sound = nm.getNotificationChannel("sms_channel").getSound();
        assertEquals("android.resource://ir.melmerel.budgeting/raw/transaction_sound", sound.toString());
        // Opening the sound URI shows that the raw resource exists, not just that the channel
        // names it.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void twoPartMessageIsJoined() {
        // The amount 2,500,000 is split across the parts as "2,5" and "00,000", so it parses only
        // after the two parts are joined in order.
        receive(pdu(BANK, "بانک نمونه\nواریز\nمبلغ: 2,5", 1, 2), pdu(BANK, "00,000\nمانده: 9,000,000", 2, 2));
        assertEquals(2500000, cached().get(0).price);
    }

    @Test
    public void repeatsOtherSendersCodesAndTextsWithoutAmountAreDropped() {
        // Seeds a last message with this exact text and a current timestamp, so the next identical
        // text counts as a repeat.
        app.getSharedPreferences("sms_cache", Context.MODE_PRIVATE).edit()
                .putString("last_msg", "" + System.currentTimeMillis()).putString("last_msgText", PURCHASE).commit();
        receive(pdu(BANK, PURCHASE, 1, 1));
        // Of the four texts after the repeat, one comes from an unlisted sender, two carry a code
        // beside an amount, and the last writes its amount without thousands separators; none of
        // them is cached.
        receive(pdu("09350000000", "خرید\nمبلغ: 40,000", 1, 1));
        receive(pdu(BANK, "رمز پویا: 482913\nمبلغ: 40,000", 1, 1));
        receive(pdu(BANK, "Code 5521 for payment of 40,000", 1, 1));
        receive(pdu(BANK, "خرید\nمبلغ: 40000", 1, 1));
        assertTrue(cached().isEmpty());

        // With the seeded record one second old, the same text is accepted again.
        app.getSharedPreferences("sms_cache", Context.MODE_PRIVATE).edit()
                .putString("last_msg", "" + (System.currentTimeMillis() - 1000)).putString("last_msgText", PURCHASE).commit();
        receive(pdu(BANK, PURCHASE, 1, 1));
        assertEquals("the same text later is a new message", 1, cached().size());
    }

    @Test
    public void amountRules() {
        // Each line pins one rule. A leading + gives a positive amount; the second and fourth
        // texts come out negative. Persian-script digits are read as 750000. The trailing
        // 5,000,000 in the fourth text does not replace 90,000, and the fifth text gives 0.
        assertEquals(2000000, TransactionSmsParser.GetTransactionAmount("حساب 1234\n+2,000,000"));
        assertEquals(-300000, TransactionSmsParser.GetTransactionAmount("واریز حقوق\nبرداشت\n300,000"));
        assertEquals(750000, TransactionSmsParser.GetTransactionAmount("واريز\n۷۵۰,۰۰۰"));
        assertEquals(-90000, TransactionSmsParser.GetTransactionAmount("انتقال\n90,000\nمانده 5,000,000"));
        assertEquals(0, TransactionSmsParser.GetTransactionAmount("مبلغ قسط: 1,000,000\nسررسيد قسط 1403/05/01"));
        // The 21-digit value, about 1e20, is past Long.MAX_VALUE (about 9.22e18), and parsePrice
        // returns 0 for it.
        assertEquals(0, TransactionSmsParser.parsePrice("99,999,999,999,999,999,999"));
    }

    @Test
    public void cacheKeepsSevenDaysNewestFirst() {
        PriceCacheHandler cache = new PriceCacheHandler(app);
        long now = System.currentTimeMillis();
        // Eight days old, outside the seven-day window, so it is not returned.
        cache.Add(new PriceItem(now - 8L * 24 * 3600 * 1000, -1, BANK, "old"));
        cache.Add(new PriceItem(now - 60000, -2, BANK, "earlier"));
        cache.Add(new PriceItem(now, 3, BANK, "now"));
        // Returned newest first: now comes before now minus a minute.
        List<PriceItem> items = cache.GetCurrentPrices();
        assertEquals(2, items.size());
        assertEquals("now", items.get(0).messageBody);
        assertEquals("earlier", items.get(1).messageBody);
    }

    @Test
    public void shippedSamplesAllPass() {
        // Runs the parser over its bundled samples, logging each result under the TEST tag; all
        // four entries must start with PASS.
        new TransactionSmsParser().testFromJson(app);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TEST");
        assertEquals(4, logs.size());
        for (ShadowLog.LogItem item : logs) {
            assertTrue(item.msg, item.msg.startsWith("PASS"));
        }
    }
}
