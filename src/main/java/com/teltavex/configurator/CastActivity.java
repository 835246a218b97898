/*
 * Opens the system cast settings screen and finishes at once, so this activity never shows a
 * screen of its own. When no activity handles the cast settings action, a short toast says
 * mirroring is unavailable.
 */
package com.teltavex.configurator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Mirror: opens the system's cast (screen mirroring) settings and closes.
 */
public class CastActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Screen mirroring is not available on this device", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
