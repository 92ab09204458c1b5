/*
 * Shows the cached price items, or a prompt to pick sender numbers when none are being listened
 * to. Three buttons open SenderSelectionActivity, and only once SMS permission is held; granting
 * the permission reopens it. An OK result reruns handleIntent. handleIntent reads optional date
 * and price extras and checks the listening numbers. It then loads prices on a background thread
 * and posts the result back to choose between the empty view and the list.
 */
package ir.melmerel.budgeting.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.PermissionHelper;
import ir.melmerel.budgeting.business.PriceCacheHandler;
import ir.melmerel.budgeting.business.SmsSenderHandler;
import ir.melmerel.budgeting.dtos.PriceItem;
import ir.melmerel.budgeting.view.viewadapters.CachedSmsCardAdapter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PriceCacheActivity extends AppCompatActivity {

    private ProgressBar loadingProgress;
    private RecyclerView recyclerView;
    private ConstraintLayout recent_messages_container;
    private ScrollView noNumberSelectedContainer;
    private ScrollView no_sms_found_container;
    private TextView btn_select_numbers;
    private TextView no_sms_select_numbers_button;
    private Button select_numbers_button;
    private CachedSmsCardAdapter adapter;
    /**
     * Single thread, so repeated loads run in the order they were queued; it is shut down in
     * onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only inside the main-thread post, after each load completes.
     */
    private List<PriceItem> currentPriceItems;
    protected ActivityResultLauncher<Intent> selectionActivityResultLauncher;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_price_cache);

        loadingProgress = findViewById(R.id.loading_progress);
        recyclerView = findViewById(R.id.recyclerViewSelection);
        noNumberSelectedContainer = findViewById(R.id.no_number_selected_container);
        no_sms_found_container = findViewById(R.id.no_sms_found_container);
        recent_messages_container = findViewById(R.id.recent_messages_container);
        btn_select_numbers = findViewById(R.id.btn_select_numbers);
        no_sms_select_numbers_button = findViewById(R.id.no_sms_select_numbers_button);
        select_numbers_button = findViewById(R.id.select_numbers_button);

        View.OnClickListener onSelectClickListener= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSmsNumberSelector();
            }
        };
        no_sms_select_numbers_button.setOnClickListener(onSelectClickListener);
        btn_select_numbers.setOnClickListener(onSelectClickListener);
        select_numbers_button.setOnClickListener(onSelectClickListener);

        // Registered in onCreate, because the launcher has to be registered before the activity
        // starts. Only RESULT_OK reloads, and it reuses the current intent, so its date extra
        // still applies; a cancelled selection leaves the screen unchanged.
        selectionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK){
                        handleIntent(getIntent());
                    }
                });
        // Posting defers the first load until onCreate has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            handleIntent(getIntent());
        });
    }

    private void openSmsNumberSelector(){
        // The selection screen reads the SMS inbox, so it opens only once access is granted.
        if (!PermissionHelper.hasSmsPermission(this)) {
            PermissionHelper.requestSmsPermissions(this);
            return;
        }
        Intent intent = new Intent(this, SenderSelectionActivity.class);
        selectionActivityResultLauncher.launch(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The selector reopens only when this request code returns and the permission is now held;
        // a denial does nothing further.
        if (requestCode == PermissionHelper.SMS_PERMISSION_REQUEST_CODE && PermissionHelper.hasSmsPermission(this)) {
            openSmsNumberSelector();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update activity's intent reference
        setIntent(intent);
        // handleIntent reads getIntent, so the load uses the extras of the intent just set.
        new Handler(Looper.getMainLooper()).post(() -> {
            handleIntent(getIntent());
        });

    }

    private void handleIntent(Intent intent) {
        long selectedDate = 0;
        long selectedPrice = 0;
        // Both extras must be present. If either is missing, the date stays 0 and that 0 is what
        // the adapter receives.
        if (intent != null && intent.hasExtra("date") && intent.hasExtra("price")) {
            selectedDate = intent.getLongExtra("date", 0);
            selectedPrice = intent.getLongExtra("price", 0);
        }
        SmsSenderHandler senderHandler = new SmsSenderHandler(this);
        var numbers = senderHandler.getListeningNumbers();
        if (numbers.isEmpty()) {
            noNumberSelectedContainer.setVisibility(View.VISIBLE);
            recent_messages_container.setVisibility(View.GONE);
            no_sms_found_container.setVisibility(View.GONE);
        } else {
            // Show recent messages container and show loading
            recent_messages_container.setVisibility(View.VISIBLE);
            noNumberSelectedContainer.setVisibility(View.GONE);
            no_sms_found_container.setVisibility(View.GONE);

            loadingProgress.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // Copied into an effectively final variable so the background lambda can capture it.
            long finalSelectedDate = selectedDate;
            executorService.execute(() -> {
                PriceCacheHandler cacheHandler = new PriceCacheHandler(this);
                List<PriceItem> items = cacheHandler.GetCurrentPrices();

                // Views may only be changed on the main thread, so the result is posted back
                // there.
                mainHandler.post(() -> {

                    currentPriceItems = items;
                    loadingProgress.setVisibility(View.GONE);

                    // An empty result hides the whole recent-messages container, not just the
                    // list.
                    if (items.isEmpty()) {
                        recent_messages_container.setVisibility(View.GONE);
                        no_sms_found_container.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        // The layout manager and a new adapter are installed on every load,
                        // replacing the previous list.
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        adapter = new CachedSmsCardAdapter(currentPriceItems, finalSelectedDate);
                        recyclerView.setAdapter(adapter);
                    }
                });
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued loads still run after shutdown, but no new ones are accepted.
        executorService.shutdown();
    }
}
