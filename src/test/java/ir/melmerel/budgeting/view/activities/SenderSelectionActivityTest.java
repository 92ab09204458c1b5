/*
 * Robolectric tests for the screen where the user picks which SMS senders to follow. setUp
 * registers the in-memory SmsInboxProvider for authority sms, inserts four messages from three
 * senders, builds the activity and waits for the list to fill. Tests read row texts through
 * shown(), filter through the search box, tick a row and save, and check that SelectionCardAdapter
 * marks rows from the saved numbers.
 */
package ir.melmerel.budgeting.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.SmsSenderHandler;
import ir.melmerel.budgeting.dtos.SmsSenderInfo;
import ir.melmerel.budgeting.view.viewadapters.SelectionCardAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SmsInboxProvider;

@RunWith(RobolectricTestRunner.class)
public class SenderSelectionActivityTest {
    /**
     * Over 50 characters long, so its sender row shows a cut preview.
     */
    private static final String LONG = "بانک نمونه: خرید از فروشگاه شماره یک در مرکز شهر با کارت، مبلغ 1,250,000";
    private SenderSelectionActivity activity;
    private RecyclerView list;

    private static void sms(String address, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    @Before
    public void setUp() throws InterruptedException {
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        // The first number has messages at 1000 and 3000, so it should appear once and lead the
        // list by its later date.
        sms("+989121234567", 1000, "older message");
        sms("+989121234567", 3000, LONG);
        sms("9830001", 2000, "قبض آب");
        sms("09350000000", 500, "salam");
        activity = Robolectric.buildActivity(SenderSelectionActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerViewSelection);
        settle();
    }

    /** Lets the inbox load finish and the list lay out. */
    private void settle() throws InterruptedException {
        // Polls until the list has any child, for up to 200 rounds. Each round idles the looper 50
        // ms and then sleeps 20 ms so the background inbox read can finish.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (list.getChildCount() > 0) return;
            Thread.sleep(20);
        }
    }

    private List<String> shown(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the given text view from each laid-out row, in on-screen order.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void search(String query) {
        ((TextView) activity.findViewById(R.id.searchEditText)).setText(query);
        // Idles the looper 100 ms so the filtered list is laid out before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void sendersAreListedOnceWithTheirLastMessage() {
        // Senders are ordered by their latest message date (3000, 2000, 500), and each row shows
        // the body of that latest message.
        assertEquals(Arrays.asList("+989121234567", "9830001", "09350000000"), shown(R.id.textViewSenderNumber));
        // Previews longer than 50 characters are cut to 50 plus "..."; shorter ones show whole.
        assertEquals(Arrays.asList(LONG.substring(0, 50) + "...", "قبض آب", "salam"), shown(R.id.textViewLastMessagePreview));
    }

    @Test
    public void searchFiltersByNumberOrText() {
        // The query 0912 finds +989121234567 even though that text contains no 0912, so number
        // matching is not a plain substring test on the stored address.
        search("0912");
        assertEquals(Collections.singletonList("+989121234567"), shown(R.id.textViewSenderNumber));
        // Upper-case SALAM finds the body salam, so text matching ignores case.
        search("SALAM");
        assertEquals(Collections.singletonList("09350000000"), shown(R.id.textViewSenderNumber));
        search("");
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void tickingSavesAtOnceListsFirstAndSaveReturnsTheNumbers() throws InterruptedException {
        // Row 2 is 09350000000, the sender with the oldest message.
        list.getChildAt(2).performClick();
        // The list already has children, so this returns after a single idle, which applies the
        // reorder.
        settle();
        HashSet<String> expected = new HashSet<>(Collections.singleton("09350000000"));
        // The tick alone, before Save is pressed, has already stored the number.
        assertEquals(expected, new SmsSenderHandler(activity).getListeningNumbers());
        // Selected senders move to the top of the list.
        assertEquals("09350000000", shown(R.id.textViewSenderNumber).get(0));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxSelection)).isChecked());

        activity.findViewById(R.id.buttonSaveSelections).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Save finishes with RESULT_OK and returns the saved set as a serializable extra. The same
        // set is also stored in the AppUsagePrefs file under PREF_SMS_NUMBERS.
        assertEquals(expected, shadowOf(activity).getResultIntent().getSerializableExtra("EXTRA_SELECTED_NUMBERS"));
        assertEquals(expected, activity.getSharedPreferences("AppUsagePrefs", Context.MODE_PRIVATE).getStringSet("PREF_SMS_NUMBERS", null));
    }

    @Test
    public void aRefreshedListIsTickedFromTheSavedNumbers() {
        new SmsSenderHandler(activity).persistListeningNumbers(Collections.singleton("9830001"));
        SmsSenderInfo saved = new SmsSenderInfo();
        saved.Number = "9830001";
        SelectionCardAdapter adapter = new SelectionCardAdapter(activity, new ArrayList<>());
        // updateList marks an incoming item as selected when its Number is one of the saved
        // numbers.
        adapter.updateList(Collections.singletonList(saved));
        assertTrue(saved.IsSelected);
    }
}
