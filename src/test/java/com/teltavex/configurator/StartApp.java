/*
 * Drives one full launch and prints the result. A fixed device id is set first, then Splash is
 * built and its first dialog accepted. The main looper is drained in a polling loop until Splash
 * has started another activity. That intent builds MainActivity, whose visible texts printTexts
 * lists.
 */
package com.teltavex.configurator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the app under Robolectric as a device would. It launches
 * Splash, answers the Play-services prompt with Continue, waits until Splash opens the next
 * screen, opens that and prints it with its visible texts. Not a test (surefire skips the name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // Sets ANDROID_ID in the Robolectric settings before Splash is built, so each run presents
        // the same device id to code that reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-0001");
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = null;
        // Up to 300 rounds of draining the main looper and sleeping 100 ms give Splash about 30
        // seconds; the sleep lets background threads post their results before the next drain.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("Splash opened no screen");
        }
        // The class built is fixed to MainActivity; the started intent only supplies its extras.
        Activity shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(shown.getWindow().getDecorView());
    }

    /**
     * Depth-first. A view that is not shown, because it or an ancestor is hidden, is skipped with
     * its whole subtree, and only non-empty texts print.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
