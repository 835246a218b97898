/*
 * Shows the activation screen and starts an in-app purchase of the product "donate20" through an
 * anjlab BillingProcessor when the store button is tapped. The processor is built in onCreate with
 * this activity as its billing handler. It gets the first pick of every activity result and is
 * released in onDestroy. A panel with id activated is made visible when
 * MyApplication.isActivated() returns true.
 */
package com.teltavex.configurator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.iid.FirebaseInstanceId;

public class ActivationActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler{
    /**
     * Holds this activity so the anonymous click listener can pass it to purchase.
     */
    Activity activity;
    BillingProcessor billingProcessor;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true only for results that belong to the billing flow; any
        // other result falls through to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button paypal =(Button) findViewById(R.id.paypal_act);
        Button playstore =(Button) findViewById(R.id.play_store_act);
        // This activity is the handler, so the four IBillingHandler methods below receive its
        // purchase, restore, error and initialization events.
        billingProcessor = new BillingProcessor(this, "YOUR LICENSE KEY FROM GOOGLE PLAY CONSOLE HERE", this);
        activity = this;
        paypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        playstore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingProcessor.purchase(activity,"donate20");

            }
        });
        RelativeLayout activated = (RelativeLayout)findViewById(R.id.activated);
        // When isActivated() is false, the panel keeps the visibility given in the layout.
        if(MyApplication.isActivated()){
            activated.setVisibility(View.VISIBLE);
        }
        // The token itself is a credential and is not written to the log
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Token","FCM TOKEN "+(fcmToken != null ? "received" : "missing"));
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }
    @Override
    public void onDestroy() {
        // The null check covers an onCreate that stopped before the processor was assigned.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The up arrow enabled in onCreate acts like the back key; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
