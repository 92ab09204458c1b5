/*
 * Lets the user pick which SMS senders to listen to. A background thread reads the inbox and keeps
 * up to 150 distinct addresses, each with its newest message cut to 50 characters and ordered
 * newest first. The senders go into SelectionCardAdapter with selected ones moved to the top, and
 * the search box filters them by number or message preview. Saving lets the adapter persist the
 * choice, then returns the numbers read back from SmsSenderHandler with RESULT_OK.
 */
package ir.melmerel.budgeting.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.SmsSenderHandler;
import ir.melmerel.budgeting.dtos.SmsSenderInfo;
import ir.melmerel.budgeting.view.viewadapters.SelectionCardAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class SenderSelectionActivity extends AppCompatActivity {
    /**
     * Key under which the saved numbers are put on the result intent.
     */
    private final String EXTRA_SELECTED_NUMBERS = "EXTRA_SELECTED_NUMBERS";
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextInputEditText searchEditText;
    private SelectionCardAdapter adapter;
    private ExecutorService executorService;
    /**
     * Unfiltered list that every search starts from; it stays null until the inbox load finishes.
     */
    private List<SmsSenderInfo> allSenders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_sender_selection);

        recyclerView = findViewById(R.id.recyclerViewSelection);
        Button btnSave = findViewById(R.id.buttonSaveSelections);
        progressBar = findViewById(R.id.progressBar);
        searchEditText = findViewById(R.id.searchEditText);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        executorService = Executors.newSingleThreadExecutor();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters. Before the load finishes, filterSenders returns early
                // because the adapter is still null.
                filterSenders(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        loadSmsInBackground();

        btnSave.setOnClickListener(v -> {
            // Saving does nothing until the list has loaded, since the adapter is created only
            // then.
            if (adapter != null) {
                adapter.saveSelections();
                Toast.makeText(this, "شماره های انتخاب شده با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();

                Intent resultIntent = new Intent();
                SmsSenderHandler senderHandler = new SmsSenderHandler(this);
                // Read back after saving so the result reflects what was stored. It is copied into
                // a HashSet because putExtra needs a Serializable type, not the Set interface.
                Set<String> selectedNumbers = senderHandler.getListeningNumbers();
                HashSet<String> resultNumbers= new HashSet<>(selectedNumbers);
                resultIntent.putExtra(EXTRA_SELECTED_NUMBERS, resultNumbers);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    private void loadSmsInBackground() {
        View loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingOverlay.setVisibility(View.VISIBLE);

        executorService.execute(() -> {
            List<SmsSenderInfo> senders = loadSmsFromInbox();

            runOnUiThread(() -> {
                loadingOverlay.setVisibility(View.GONE);
                allSenders = senders;
                // The adapter is created before sorting, because getSortedWithSelectedFirst
                // returns its input unsorted while the adapter is null.
                adapter = new SelectionCardAdapter(this, senders);
                List<SmsSenderInfo> sortedSenders = getSortedWithSelectedFirst(senders);
                adapter.updateList(sortedSenders);
                // After a selection changes, the list is refiltered with the current query, so the
                // newly selected sender moves to the top.
                adapter.setOnSelectionChangedListener(() -> {
                    filterSenders(searchEditText.getText() != null ? searchEditText.getText().toString() : "");
                });
                recyclerView.setAdapter(adapter);
            });
        });
    }

    /**
     * List.sort is stable, so within the selected and unselected groups the incoming order (newest
     * first) is kept. For example, senders A, B, C with only C selected become C, A, B.
     */
    private List<SmsSenderInfo> getSortedWithSelectedFirst(List<SmsSenderInfo> senders) {
        if (adapter == null) return senders;

        Set<String> selectedNumbers = adapter.getSelectedNumbers();
        List<SmsSenderInfo> sorted = new ArrayList<>(senders);

        // Selected items go to top
        sorted.sort((o1, o2) -> {
            boolean o1Selected = selectedNumbers.contains(o1.Number);
            boolean o2Selected = selectedNumbers.contains(o2.Number);

            if (o1Selected == o2Selected) return 0;
            return o1Selected ? -1 : 1;
        });

        return sorted;
    }

    private void filterSenders(String query) {
        // Only one leading zero is removed, so "0912" becomes "912" and "00" becomes "0". Numbers
        // that store other digits before "912" then still match.
        if(query.startsWith("0")){
            query= query.substring(1);
        }
        if (adapter == null || allSenders == null) return;

        List<SmsSenderInfo> filtered;
        // A blank query shows all senders.
        if (query == null || query.trim().isEmpty()) {
            filtered = allSenders;
        } else {
            // Case-insensitive substring match on the number or on the message preview, so only
            // the first 50 characters of a message can match.
            String lowerQuery = query.toLowerCase().trim();
            filtered = allSenders.stream()
                    .filter(sender ->
                            sender.Number.toLowerCase().contains(lowerQuery) ||
                                    sender.LastMessage.toLowerCase().contains(lowerQuery))
                    .collect(Collectors.toList());
        }

        List<SmsSenderInfo> sortedFiltered = getSortedWithSelectedFirst(filtered);
        adapter.updateList(sortedFiltered);
    }

    /**
     * Returns an empty list when the query gives no cursor. The cursor is closed by
     * try-with-resources.
     */
    private List<SmsSenderInfo> loadSmsFromInbox() {
        Uri smsUri = Uri.parse("content://sms/inbox");
        String[] projection = {"address", "date", "body"};

        class SmsInfo {
            String body;
            long date;
        }

        Map<String, SmsInfo> latestMessages = new HashMap<>();

        try (Cursor cursor = getContentResolver().query(
                smsUri, projection, null, null, "date DESC")) {

            if (cursor != null) {
                int addressIndex = cursor.getColumnIndex("address");
                int dateIndex = cursor.getColumnIndex("date");
                int bodyIndex = cursor.getColumnIndex("body");

                // Rows arrive newest first, so the first row seen for an address holds its latest
                // message. Reading stops once 150 distinct addresses are collected.
                while (cursor.moveToNext() && latestMessages.size() < 150) {
                    String address = cursor.getString(addressIndex);
                    long date = cursor.getLong(dateIndex);
                    String body = cursor.getString(bodyIndex);

                    // Addresses are trimmed before use as keys, and blank addresses are skipped.
                    if (address != null && !address.trim().isEmpty()) {
                        String normalizedAddress = address.trim();
                        if (!latestMessages.containsKey(normalizedAddress)) {
                            SmsInfo smsInfo = new SmsInfo();
                            smsInfo.date = date;
                            smsInfo.body = body != null ? body : "";
                            latestMessages.put(normalizedAddress, smsInfo);
                        }
                    }
                }
            }
        }

        List<Map.Entry<String, SmsInfo>> sortedEntries = new ArrayList<>(latestMessages.entrySet());
        // The HashMap loses the cursor order, so the entries are sorted again by date, newest
        // first.
        sortedEntries.sort((a, b) -> Long.compare(b.getValue().date, a.getValue().date));

        List<SmsSenderInfo> resultList = new ArrayList<>();
        for (Map.Entry<String, SmsInfo> entry : sortedEntries) {
            String address = entry.getKey();
            String lastMessage = entry.getValue().body;

            // For example, an 80-character body becomes its first 50 characters plus "...", 53
            // characters in all.
            if (lastMessage.length() > 50) {
                lastMessage = lastMessage.substring(0, 50) + "...";
            }

            SmsSenderInfo info = new SmsSenderInfo();
            info.Number = address;
            info.LastMessage = lastMessage;
            info.LastMessageTime = new Date(entry.getValue().date);
            resultList.add(info);
        }

        return resultList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running finishes, but no new work is accepted.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
