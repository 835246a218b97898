/*
 * Shows a subscribe screen whose button starts an in-app purchase through the anjlab
 * BillingProcessor, with this activity acting as its callback handler. The processor is created in
 * onCreate, purchase results come back through onActivityResult, and each billing callback only
 * shows a toast or writes a log line.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class SubscribeActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    /**
     * Passed to the BillingProcessor constructor in onCreate.
     */
    String licenseKey = "YOUR_LICENSE_KEY";
    BillingProcessor billingProcessor;

    @Override
    public void onBillingError(int i, Throwable throwable) {
        Toast.makeText(this, "ERROR ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProductPurchased(String s, TransactionDetails transactionDetails) {
        // Logs the order id read from the purchase data of the finished transaction.
        Log.e("Details", "Details " + transactionDetails.purchaseInfo.purchaseData.orderId);
        Toast.makeText(this, "DONE ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Toast.makeText(this, "REsoredd ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        Toast.makeText(this, "DONE ", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees every result first; only results it does not handle reach the
        // default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode,
                data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Button paypalBtn = (Button) findViewById(R.id.paypal_act);

        // Created before the click listener is set, so billingProcessor is non-null whenever the
        // button is tapped.
        billingProcessor = new BillingProcessor(this, licenseKey, this);
        paypalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the purchase flow for product id donate20; the outcome arrives in
                // onProductPurchased or onBillingError.
                billingProcessor.purchase(SubscribeActivity.this, "donate20");

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
