/*
 * Robolectric tests for the screen that lists cached bank SMS transactions from the chosen
 * senders. The helpers seed state straight into SmsSenderHandler and PriceCacheHandler on the test
 * application, so seeding must happen before open() or before a chooser result is delivered. The
 * list loads off the main thread, so settle() polls view visibilities while idling the main
 * looper. One test covers the filled list, preview expansion and the hand-off to MainActivity; the
 * other walks the empty states and the permission and sender-chooser round trips.
 */
package ir.melmerel.budgeting.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.melmerel.budgeting.Notices;
import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.PriceCacheHandler;
import ir.melmerel.budgeting.business.SmsSenderHandler;
import ir.melmerel.budgeting.dtos.PriceItem;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceCacheActivityTest {
    /**
     * Longer than 60 characters and spread over several lines, so the card preview is cut and the
     * expand toggle has more to show.
     */
    private static final String LONG_TEXT = "بانک نمونه\nخرید از فروشگاه شماره یک در مرکز شهر با کارت\nمبلغ: 1,250,000\nمانده: 3,400,000";
    /**
     * Captured once so the cached dates and the expected auto-add path are built from the same
     * millisecond value.
     */
    private final long now = System.currentTimeMillis();
    private PriceCacheActivity activity;

    @Before
    public void setUp() {
        Notices.pointAtNothing();
    }

    private static void selectSender() {
        // Saves the same number that cache() uses as sender, so the activity counts those cached
        // items as coming from a chosen sender.
        new SmsSenderHandler(RuntimeEnvironment.getApplication()).persistListeningNumbers(Collections.singleton("09121234567"));
    }

    private void cache(long date, long price, String body) {
        new PriceCacheHandler(RuntimeEnvironment.getApplication()).Add(new PriceItem(date, price, "09121234567", body));
    }

    /** Lets the background load finish and the list lay out. */
    private void settle() throws InterruptedException {
        // Runs up to 200 rounds of a 50 ms looper idle plus a 20 ms real sleep. It stops once the
        // progress bar is gone or the no-sender view shows, which is the end state when no number
        // was saved. done is read before idling, so one more idle lays out the list after loading
        // ends.
        for (int i = 0; i < 200; i++) {
            boolean done = visibility(R.id.loading_progress) == View.GONE || visibility(R.id.no_number_selected_container) == View.VISIBLE;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done) return;
            Thread.sleep(20);
        }
    }

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(PriceCacheActivity.class).setup().get();
        settle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private TextView text(View card, int id) {
        return card.findViewById(id);
    }

    @Test
    public void cachedTransactionsAreListedNewestFirstAndCanBeAdded() throws Exception {
        selectSender();
        // This entry is eight days old, and the item count of 2 below shows it is left out of the
        // list.
        cache(now - 8L * 24 * 3600 * 1000, -5000, "old");
        cache(now - 3600000, -1250000, LONG_TEXT);
        cache(now, 300000, "واریز\nمبلغ: 300,000");
        open();

        RecyclerView list = activity.findViewById(R.id.recyclerViewSelection);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0), older = list.getChildAt(1);
        // Rows come newest first, and amounts show without a sign and with thousands separators:
        // -1250000 becomes 1,250,000.
        assertEquals("300,000", text(newest, R.id.textViewTransactionAmount).getText().toString());
        assertEquals("1,250,000", text(older, R.id.textViewTransactionAmount).getText().toString());

        TextView body = text(older, R.id.textViewMessageBodyPreview);
        // The collapsed preview is the first 60 characters plus "...". Each click on the card
        // toggles between that preview and the full body.
        assertEquals(LONG_TEXT.substring(0, 60) + "...", body.getText().toString());
        older.findViewById(R.id.cardViewCachedMessage).performClick();
        assertEquals(LONG_TEXT, body.getText().toString());
        older.findViewById(R.id.cardViewCachedMessage).performClick();
        assertEquals(LONG_TEXT.substring(0, 60) + "...", body.getText().toString());

        older.findViewById(R.id.btnAddToApp).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        // The expected path holds the item date, the kind (expense for the negative price), the
        // absolute amount, the date again and a trailing no segment.
        String path = "/budgeting/transaction/auto-add/" + (now - 3600000) + "/expense/1250000/" + (now - 3600000) + "/no/";
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(path, add.getStringExtra("url"));
        // Building MainActivity from the captured intent checks that its WebView loads the url
        // extra appended to its base address.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, add).setup().get();
        assertEquals("https://app.budget.example" + path, shadowOf((WebView) main.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void emptyStatesAndRefreshAfterChoosingSenders() throws Exception {
        // No sender has been saved, so loading ends in the no-number state.
        open();
        assertEquals(View.VISIBLE, visibility(R.id.no_number_selected_container));
        assertEquals(View.GONE, visibility(R.id.recent_messages_container));

        activity.findViewById(R.id.select_numbers_button).performClick();
        // Robolectric records the runtime permission request as an activity started for result
        // with this action.
        assertEquals("SMS access is asked first", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // Request code 150 with both results 0 (PERMISSION_GRANTED) stands for the user allowing
        // SMS access, after which the sender chooser opens.
        activity.onRequestPermissionsResult(150, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, new int[]{0, 0});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SenderSelectionActivity.class.getName(), chooser.getComponent().getClassName());
        // The number is saved before the chooser result arrives, so the reload finds a sender but
        // no cached items, which gives the no-SMS state.
        selectSender();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(View.VISIBLE, visibility(R.id.no_sms_found_container));
        assertEquals(View.GONE, visibility(R.id.no_number_selected_container));

        activity.findViewById(R.id.no_sms_select_numbers_button).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cached before the second result so that the reload finds exactly one item.
        cache(now, -7000, "خرید\nمبلغ: 7,000");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(View.VISIBLE, visibility(R.id.recent_messages_container));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerViewSelection)).getAdapter().getItemCount());
        // The button shown beside a filled list also opens the chooser.
        activity.findViewById(R.id.btn_select_numbers).performClick();
        assertEquals(SenderSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
