/*
 * Tests Splash's start-up against the in-process database through AppTest helpers. A fresh device
 * gets an inactive activation record and the seeded links, cached links are read once and then
 * cleared, and activation tracks its UPTO time as the record changes.
 */
package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    /** Starts the splash screen, answers the Play-services prompt with Continue and returns what it opens. */
    static Intent start() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        press(DialogAction.POSITIVE);
        // The one-slot array is needed because the lambda may only capture effectively final
        // locals; the condition stores the intent it found so start can return it.
        final Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        return next[0];
    }

    @Test
    public void startRegistersANewDeviceLoadsTheLinksAndOpensTheHomeScreen() throws Exception {
        db().child("links/sources/s1/id").setValue("99");
        db().child("links/sources/s1/url").setValue("https://chat.example/");
        db().child("links/sources/s6/id").setValue("6");
        db().child("links/sources/s6/url").setValue("https://guide.example/");
        Intent next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("false", read("activation/" + DEVICE + "/state"));
        assertEquals(DEVICE, read("activation/" + DEVICE + "/device_id"));
        assertFalse(MyApplication.isActivated());
        assertEquals("https://chat.example/", MyApplication.chatUrl);
        assertEquals("https://guide.example/", MyApplication.newDemoLink);
        assertEquals("https://guide.example/", Prefs.getString(app(), "NEW_DEMO_LINK"));
    }

    @Test
    public void cachedLinksAreUsedOnceThenLoadedAfresh() throws Exception {
        // No links are seeded in the database here, so the values below can only come from these
        // cached preferences. The keys being gone afterwards means the next start loads the links
        // afresh.
        Prefs.putString(app(), "ACTIVATION_VIDEO_LINK", "https://video.example/");
        Prefs.putString(app(), "NEW_DEMO_LINK", "https://cached-guide.example/");
        start();
        assertEquals("https://video.example/", MyApplication.activationVideoLink);
        assertEquals("https://cached-guide.example/", MyApplication.newDemoLink);
        assertFalse(Prefs.hasKey(app(), "ACTIVATION_VIDEO_LINK"));
        assertFalse(Prefs.hasKey(app(), "NEW_DEMO_LINK"));
    }

    @Test
    public void activationHoldsUntilItsUptoPasses() throws Exception {
        // Built without answering the dialog; checkActivation is then called directly.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        db().child("activation/" + DEVICE + "/device_id").setValue(DEVICE);
        // UPTO is an epoch time in milliseconds; one minute ahead makes the device activated and
        // pro.
        db().child("activation/" + DEVICE + "/UPTO").setValue(System.currentTimeMillis() + 60000);
        splash.checkActivation();
        idle();
        assertTrue(MyApplication.isActivated());
        assertTrue(MyApplication.isPro());
        // Moving UPTO a minute into the past, with only idle() and no new call, turns activation
        // off, so the check keeps following the record after its first read.
        db().child("activation/" + DEVICE + "/UPTO").setValue(System.currentTimeMillis() - 60000);
        idle();
        assertFalse(MyApplication.isActivated());
    }
}
