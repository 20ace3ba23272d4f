/*
 * Hosts the global settings screen and the premium purchase flow, with settings values kept in
 * NotificationListener's static state. Tapping the alarm-type text switches between ALARM and
 * NOTIFICATION, and the spinner stores its selected position as the snooze delay. The weekday list
 * is backed by GS_ActiveDaysAdapter, and the values are saved through NotificationListener in
 * onPause. Billing starts in onCreate, and BillingManager then reports purchases to
 * UpdateListener. When no purchase exists, UpdateListener marks the user non-premium and starts an
 * asynchronous query that caches the "premium" SkuDetails and price. promptPurchase offers the
 * purchase only after that cache is filled.
 */
package com.zalbevan.alertify;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GlobalSettings extends AppCompatActivity
        implements purchaseDialogInterface {

    private TextView alarm_type;
    private TextView alarm_type_explain;
    private Spinner snooze_delay;
    private ListView listView;
    private GS_ActiveDaysAdapter adapter;

    /*Billing Manager*/
    private BillingManager mBillingManager;
    /**
     * Created when the field is initialised, so it already exists when initBilling hands it to the
     * BillingManager constructor.
     */
    private final BillingManager.BillingUpdatesListener mUpdateListener = new UpdateListener();
    /*Billing Vars*/
    private SkuDetails skuDetailsPremium;
    /*Billing Strings to be displayed to the user*/
    private String premiumUpgradePrice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alarm_type = (TextView) findViewById(R.id.gs_alarm_type_pick);
        alarm_type_explain = (TextView) findViewById(R.id.gs_alarm_type_explain);
        snooze_delay = (Spinner) findViewById(R.id.gs_snooze_dropdown);
        listView = (ListView) findViewById(R.id.gs_days_listview);

        // handleAlarmTypeUIText dereferences alarm_type and alarm_type_explain, so it must run
        // after the findViewById lookups above.
        initBilling();
        handleAlarmTypeUIText();

        alarm_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (NotificationListener.getAlarmType().equals(NotificationListener.AlarmType.ALARM)) {
                    NotificationListener.setAlarmType(NotificationListener.AlarmType.NOTIFICATION);
                    handleAlarmTypeUIText();
                    // Setting the stream to its own current volume leaves the level unchanged, but
                    // FLAG_SHOW_UI makes the system volume panel appear for the stream now in use.
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_SHOW_UI);
                } else if (NotificationListener.getAlarmType().equals(NotificationListener.AlarmType.NOTIFICATION)) {
                    NotificationListener.setAlarmType(NotificationListener.AlarmType.ALARM);
                    handleAlarmTypeUIText();
                    audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_SHOW_UI);
                }
            }
        });

        // The spinner index itself is the stored snooze value: a stored 2 selects the third entry.
        snooze_delay.setSelection(NotificationListener.getSnoozeDelay());
        snooze_delay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position rather than the entry text, mirroring the setSelection call
                // above, so the index round-trips unchanged.
                NotificationListener.setSnoozeDelay(snooze_delay.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The string resource array is copied into an ArrayList because the adapter constructor
        // takes one.
        ArrayList<String> dayList = new ArrayList<>();
        for (String day : getResources().getStringArray(R.array.days_in_week)) {
            dayList.add(day);
        }
        // The activity is passed for both remaining arguments, once as a plain reference and once
        // through its purchaseDialogInterface implementation.
        adapter = new GS_ActiveDaysAdapter(dayList, this, this);
        listView.setAdapter(adapter);
    }

    /**
     * A null alarm type hides both views instead of showing text. Otherwise the label shows the
     * enum constant name, for example "ALARM", and the explanation string matches that type.
     */
    private void handleAlarmTypeUIText() {
        if (NotificationListener.getAlarmType() != null) {
            if (NotificationListener.getAlarmType().equals(NotificationListener.AlarmType.ALARM)) {
                alarm_type_explain.setText(R.string.gs_string_alarm_type_explain_alarm);
            }
            if (NotificationListener.getAlarmType().equals(NotificationListener.AlarmType.NOTIFICATION)) {
                alarm_type_explain.setText(R.string.gs_string_alarm_type_explain_notification);
            }
            alarm_type.setText(NotificationListener.getAlarmType().name());
        } else {
            alarm_type.setVisibility(View.GONE);
            alarm_type_explain.setVisibility(View.GONE);
        }
    }


    @Override
    public void onPause() {
        // Saved before super.onPause so that changes made on this screen are written whenever the
        // activity leaves the foreground.
        NotificationListener.updateGlobalSettingPreferences(getApplicationContext());
        super.onPause();
    }


    /*Billing System*/
    private void initBilling() {
        Log.d("$$$$$$$$$$$$$$$", "initBilling()");
        // Create a new billing manager.
        mBillingManager = new BillingManager(this, mUpdateListener);
    }

    /**
     * The query is asynchronous, so premiumUpgradePrice and skuDetailsPremium stay null until a
     * successful response arrives. A failed or empty response leaves them null, and promptPurchase
     * then shows its error dialog.
     */
    private void getSkuDetails() {
        //SKUs for our products: the premium upgrade (non-consumable)
        List<String> skuList = new ArrayList<>();
        skuList.add("premium");

        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        Log.d("billing$$$$$$$$$$$$$$$", "onSkuDetailsResponse in GlobalSettings\n");

                        // Requires an OK code and at least one result before reading any entries;
                        // anything else is only logged.
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                // Only the "premium" entry is cached; any other SKU in the
                                // response is only logged.
                                if ("premium".equals(sku)) {
                                    premiumUpgradePrice = price;
                                    skuDetailsPremium = skuDetails;
                                }
                                Log.d("billing$$$$$$$$$$$$$$$", "initBilling - skuDetails:" + sku);
                            }
                        } else {
                            Log.e("billing$$$$$$$$$$$$$$$", "skuQuery FAILED, rc: " + responseCode);
                        }
                    }
                });

    }

    /**
     * Shows one of three dialogs: the unsupported-device error comes first, then the purchase
     * offer when SKU details are cached, and otherwise a generic premium error with only a cancel
     * button.
     */
    @Override
    public void promptPurchase() {
        try {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reachable only from the positive button, which is attached only in
                            // the branch where skuDetailsPremium is non-null.
                            mBillingManager.initiatePurchaseFlow(skuDetailsPremium, BillingClient.SkuType.INAPP);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            if(NotificationListener.isSchedulingNotSupported()) {
                builder.setTitle("Error")
                        .setMessage("Not supported for this device. Please contact support@helpdesk.example")
                        .setNegativeButton(getResources().getString(R.string.cancel), onClickListener)
                        .show();
            } else if (skuDetailsPremium != null) {
                builder.setTitle(getResources().getString(R.string.gs_premium_title))
                        .setMessage(getResources().getString(R.string.gs_premium_message))
                        .setPositiveButton(getResources().getString(R.string.gs_premium_purchase), onClickListener)
                        .setNegativeButton(getResources().getString(R.string.cancel), onClickListener)
                        .show();
            } else {
                builder.setMessage(getResources().getString(R.string.gs_premium_error))
                        .setNegativeButton(getResources().getString(R.string.cancel), onClickListener)
                        .show();
            }
        } catch (Exception e) {
            // Any exception while building or showing the dialog is logged, and no dialog appears.
            Log.d("Alertify billing error", e.toString());
        }
    }

    /**
     * Returns null until the SKU query has succeeded.
     */
    public String getPremiumUpgradePrice() {
        return premiumUpgradePrice;
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // A null or empty list means no purchase, so premium is cleared. SKU details are
            // fetched only when not yet cached, so repeated updates do not query again.
            if (purchases == null || purchases.isEmpty()) {
                NotificationListener.setPremium(false);
                if (skuDetailsPremium == null) {
                    getSkuDetails();
                }
                return;
            }
            // A non-empty list skips the SKU query entirely, so skuDetailsPremium keeps whatever
            // value it already had.
            for (Purchase purchase : purchases) {
                // Only the "premium" SKU sets the flag and redraws the day list; other SKUs leave
                // the premium state untouched.
                switch (purchase.getSku()) {
                    case "premium":
                        Log.d("billing$", "You are Premium! Congratulations!!!");
                        NotificationListener.setPremium(true);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
