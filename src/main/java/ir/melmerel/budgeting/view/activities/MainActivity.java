/*
 * The launcher: binds activity_main's views to WebAppMainActivity's fields and sets the web shell
 * going. Opened with "autoLoad" and a "url" (a path under the site when "urlIsLocal"), it loads that
 * page.
 */
package ir.melmerel.budgeting.view.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.ApkInstaller;
import ir.melmerel.budgeting.business.UrgentNotificationChecker;

/**
 * Its onCreate fills the inherited view fields, then calls the inherited initiateWebView and
 * registerReceivers; onDestroy releases what onCreate set up.
 */
public class MainActivity extends WebAppMainActivity {

    /**
     * Kept as a field so onDestroy can shut down the checker that onCreate started.
     */
    private UrgentNotificationChecker urgentNotificationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);

        // Each inherited view field is filled here, before initiateWebView runs, so the inherited
        // setup that follows sees bound views rather than null.
        vw = findViewById(R.id.wv);
        splash = findViewById(R.id.splash);
        noInternetContainer = findViewById(R.id.nointernetcontainer);
        smsPermission = findViewById(R.id.smsPermission);
        ratingContainer = findViewById(R.id.ratingContainer);
        loading = findViewById(R.id.loading);
        rateLaterButton = findViewById(R.id.rateLaterButton);
        ratingButton = findViewById(R.id.rateButton);
        contactsupportbutton = findViewById(R.id.contactsupportbutton);
        retrybutton = findViewById(R.id.retrybutton);
        btnOpenAppSettings = findViewById(R.id.btnOpenAppSettings);
        btnGetSmsPermission = findViewById(R.id.btnGetSmsPermission);
        btnDisableBatteryOptimization = findViewById(R.id.btnDisableBatterOptimization);

        // this build captures bank SMS
        IsSmsVersion = true;
        // Created in onCreate because onDestroy calls installer.unregister() unconditionally, so
        // it has to exist for the activity's whole life.
        installer = new ApkInstaller(this);
        // The Activity Result API requires registration during onCreate, before the activity is
        // started; the result callback here does nothing.
        selectionActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> { });

        initiateWebView();
        registerReceivers();

        urgentNotificationChecker = new UrgentNotificationChecker(this);
        // The fetch starts on each onCreate; tests first point its URL list at a local address
        // through the UrgentNotificationPrefs preferences.
        urgentNotificationChecker.checkNotifications();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Both autoLoad true and a non-null url are needed. For example, url "/reports" with
        // urlIsLocal loads getSiteURL() + "/reports"; without urlIsLocal the url is loaded as
        // given.
        if (intent.getBooleanExtra("autoLoad", false) && url != null) {
            vw.loadUrl(intent.getBooleanExtra("urlIsLocal", false) ? getSiteURL() + url : url);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes registerReceivers and the other set-up from onCreate before the superclass tears
        // the activity down.
        unregisterReceiver(smsReceiver);
        unregisterReceiver(networkReceiver);
        installer.unregister();
        urgentNotificationChecker.shutdown();
        super.onDestroy();
    }
}
