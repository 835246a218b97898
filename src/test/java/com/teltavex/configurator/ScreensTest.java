/*
 * Exercises the remaining screens end to end: adding and listing builds, the contact form,
 * tutorials with search, removing addon folders, activation, subscribing without billing, themes,
 * casting, update notifications and AddonInfo JSON. Tests seed data and files, start MainActivity,
 * then follow each started intent into the next activity with open(), which checks the target
 * class before building it. Results are read back as stored values through read(), listed card
 * texts through cards(), and toasts, notifications and started intents through Robolectric
 * shadows.
 */
package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScreensTest extends AppTest {

    /**
     * Pairs alternating key and value arguments; a later duplicate key overwrites the earlier
     * value, and an odd count throws ArrayIndexOutOfBoundsException on the last key. Example:
     * map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Writes an approved build under key id with the same ten fields the add form produces, so
     * listing screens show it as "Build " + id.
     */
    void seedBuild(String id) {
        db().child("builds").child(id).setValue(map("image", "file:///none.png", "approved", 1, "rating", "4.5",
                "size", "1", "author", "Tester", "id", id, "updated", "2026/12/01", "downloads", 41,
                "url", "http://127.0.0.1:1/none.zip", "name", "Build " + id));
    }

    /**
     * Fails fast if the intent targets another activity, then runs the full create-to-resume
     * lifecycle through setup() and lets pending work finish before returning.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Goes through the main screen's menu item, so the test also covers that this item starts
     * AddBuildActivity.
     */
    static AddBuildActivity openAddBuild(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_add_build);
        return open(AddBuildActivity.class, nextStarted(main));
    }

    @Test
    public void addedBuildIsStoredAndListedOnceApproved() throws Exception {
        AddBuildActivity add = openAddBuild(startMain());
        fill(add, R.id.name, "My Build");
        fill(add, R.id.input_url, "http://127.0.0.1/my.zip");
        fill(add, R.id.author_name, "Me");
        fill(add, R.id.size, "250");
        add.findViewById(R.id.photo_button).performClick();
        pickImage(add, external("Pictures/build.png"));
        add.findViewById(R.id.add_review).performClick();
        // The write is asynchronous, so the test waits until the builds node exists.
        waitFor(() -> read("builds") != null);
        Map<?, ?> builds = (Map<?, ?>) read("builds");
        assertEquals(1, builds.size());
        String key = (String) builds.keySet().iterator().next();
        Map<?, ?> build = (Map<?, ?>) builds.get(key);
        assertEquals(new HashSet<>(Arrays.asList("image", "approved", "rating", "size", "author", "id", "updated",
                "downloads", "url", "name")), build.keySet());
        assertEquals(key, build.get("id"));
        assertEquals("My Build", build.get("name"));
        assertEquals("http://127.0.0.1/my.zip", build.get("url"));
        assertEquals("Me", build.get("author"));
        assertEquals("250", build.get("size"));
        // A newly added build is stored unapproved as 0, and its id field repeats its own key.
        assertEquals(0L, ((Number) build.get("approved")).longValue());
        // The image field is a URI whose path must point to an existing non-empty file.
        assertTrue(new File(Uri.parse((String) build.get("image")).getPath()).length() > 0);

        // Setting approved to 1 is what makes BuildsList show the build.
        db().child("builds").child(key).child("approved").setValue(1);
        BuildsList list = open(BuildsList.class, new Intent(app(), BuildsList.class));
        assertEquals(Arrays.asList("My Build"), cards(list.findViewById(android.R.id.content), R.id.build_name));
    }

    @Test
    public void addBuildFormFlagsWhatIsMissingAndWritesNothing() throws Exception {
        AddBuildActivity add = openAddBuild(startMain());
        // The first submit leaves the author, size and photo empty; the second clears the name
        // instead, so each error message is checked on its own.
        fill(add, R.id.name, "My Build");
        fill(add, R.id.input_url, "http://127.0.0.1/my.zip");
        add.findViewById(R.id.add_review).performClick();
        idle();
        assertEquals("Please enter author name", ((TextInputLayout) add.findViewById(R.id.author_name_layout)).getError().toString());
        fill(add, R.id.name, "");
        fill(add, R.id.author_name, "Me");
        fill(add, R.id.size, "250");
        add.findViewById(R.id.photo_button).performClick();
        pickImage(add, external("Pictures/build.png"));
        add.findViewById(R.id.add_review).performClick();
        idle();
        assertEquals("Please enter your name", ((TextInputLayout) add.findViewById(R.id.input_name)).getError().toString());
        // After both failed submits nothing has been written and the form is still open.
        assertNull(read("builds"));
        assertFalse(add.isFinishing());
    }

    @Test
    public void contactChecksFieldsThenSendsEmailOrOpensChat() {
        MainActivity main = startMain();
        View view = page(main, 5, ContactFragment.class).getView();
        // An empty submit sets both field errors and starts nothing.
        view.findViewById(R.id.send).performClick();
        assertEquals("Please enter a subject", ((TextInputLayout) view.findViewById(R.id.subject_layout)).getError().toString());
        assertEquals("Please enter your query", ((TextInputLayout) view.findViewById(R.id.query_layout)).getError().toString());
        assertNull(nextStarted(main));

        ((EditText) view.findViewById(R.id.subject)).setText("Help");
        ((EditText) view.findViewById(R.id.content)).setText("It fails");
        view.findViewById(R.id.send).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent is wrapped in a chooser and carried as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Help", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It fails", email.getStringExtra(Intent.EXTRA_TEXT));

        // Set after the screen has started, so the chat button must read the value at click time.
        MyApplication.chatUrl = "https://help.example/chat";
        view.findViewById(R.id.chat).performClick();
        Intent chat = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("https://help.example/chat"), chat.getData());
    }

    @Test
    public void tutorialsListGuideFirstFilterByTitleAndOpenPath() throws Exception {
        // Set before the screen starts; the guide card comes first, ahead of the two seeded
        // tutorials, and opens this link.
        MyApplication.newDemoLink = "https://help.example/guide";
        db().child("tutorials").setValue(map("t1", map("name", "Install Kodi", "path", "https://help.example/kodi"),
                "t2", map("name", "Add Channels", "path", "https://help.example/channels")));
        MainActivity main = startMain();
        View view = page(main, 3, TutorialFragment.class).getView();
        List<String> titles = cards(view, R.id.tutorial_name);
        assertEquals(3, titles.size());
        assertEquals("First Time Users Guide", titles.get(0));
        assertTrue(titles.containsAll(Arrays.asList("Install Kodi", "Add Channels")));
        tapCard(view, 0);
        assertEquals(Uri.parse("https://help.example/guide"), nextStarted(main).getData());

        ((EditText) view.findViewById(R.id.search)).setText("kODi");
        idle();
        assertEquals(Arrays.asList("Install Kodi"), cards(view, R.id.tutorial_name));
        tapCard(view, 0);
        Intent open = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://help.example/kodi"), open.getData());

        // A tutorial added while the page is open appears once the filter is cleared: guide plus
        // t1, t2 and t3 makes 4.
        db().child("tutorials/t3").setValue(map("name", "Fix Buffering", "path", "https://help.example/buffering"));
        idle();
        ((EditText) view.findViewById(R.id.search)).setText("");
        idle();
        assertEquals(4, cards(view, R.id.tutorial_name).size());

        // the page's view is made again when the user comes back to it
        page(main, 0, ConfiguratorMenuFragment.class);
        page(main, 3, TutorialFragment.class);
        // Recreating the view must not leave a second listener on tutorials; exactly one remains.
        assertEquals(1, listeners("tutorials"));
    }

    @Test
    public void removeAddonsListsOnlyAddonFoldersAndDeletesTheChecked() throws Exception {
        // Starts from an empty addons folder; of the six folders only the plugin and repository
        // ones are listed, so skin.x and script.s are left out, giving 4 of 6.
        File addons = new File(AppState.kodiAddonsDir);
        FileUtils.deleteDirectory(addons);
        for (String name : new String[]{"plugin.audio.a", "plugin.video.v", "plugin.program.p", "repository.r", "skin.x", "script.s"}) {
            assertTrue(new File(addons, name + "/addon.xml").getParentFile().mkdirs());
        }
        MainActivity main = startMain();
        ListView list = (ListView) page(main, 4, RemoveAddonFragment.class).getView().findViewById(R.id.listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        assertEquals(4, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("plugin.audio.a", "plugin.video.v", "plugin.program.p", "repository.r")));

        // the first row is checked, so the rows below it move up into its place
        list.setItemChecked(0, true);
        ((View) list.getParent()).findViewById(R.id.delete).performClick();
        idle();
        press(DialogAction.POSITIVE);
        // shown.remove(0) names the deleted folder and also drops it from the survivors checked
        // below.
        assertFalse(new File(addons, shown.remove(0)).exists());
        assertTrue(new File(addons, "skin.x").exists());
        assertEquals(3, list.getCount());
        ((View) list.getParent()).findViewById(R.id.delete).performClick();
        idle();
        press(DialogAction.POSITIVE);
        for (String left : shown) {
            assertTrue(new File(addons, left).exists());
        }
        assertEquals(3, list.getCount());
        // Leaving and returning rebuilds the list from disk, which still holds 3.
        page(main, 0, ConfiguratorMenuFragment.class);
        list = (ListView) page(main, 4, RemoveAddonFragment.class).getView().findViewById(R.id.listView);
        assertEquals(3, list.getCount());
    }

    @Test
    public void activationScreenShowsBannerOnlyWhenActivated() {
        // Runs the same flow unactivated, then activated; the "activate" extra makes MainActivity
        // start ActivationActivity itself.
        for (boolean activated : new boolean[]{false, true}) {
            if (activated) {
                activate();
            }
            Intent intent = new Intent(app(), MainActivity.class).putExtra("activate", true);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            ActivationActivity activation = open(ActivationActivity.class, nextStarted(main));
            assertEquals(activated ? View.VISIBLE : View.GONE, activation.findViewById(R.id.activated).getVisibility());
        }
    }

    @Test
    public void subscribeWithoutPlayStoreBuysNothing() {
        // No Play Store: its billing service cannot be bound (Robolectric binds any service by default).
        shadowOf(app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_subscribe);
        SubscribeActivity subscribe = open(SubscribeActivity.class, nextStarted(main));
        subscribe.findViewById(R.id.paypal_act).performClick();
        idle();
        // With billing unavailable the button starts nothing, shows no "DONE " toast, and changes
        // neither the activation state nor the blocked flag.
        assertNull(nextStarted(subscribe));
        assertNotEquals("DONE ", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.isActivated());
        assertFalse(MyApplication.blocked);
    }

    @Test
    public void firstThemeCardInstallsThemeOneIntoKodi() throws Exception {
        // The theme with id "1" is stored second, yet card 0 must install it, and only its zip may
        // end up under kodiHomeDir.
        db().child("links").child("themes").setValue(map(
                "a", map("id", "2", "url", serve("other.zip", zip("addons/skin.other/addon.xml", "<other/>"))),
                "b", map("id", "1", "url", serve("amber.zip", zip("addons/skin.amber/addon.xml", "<amber/>")))));
        MainActivity main = startMain();
        // Card 8 of the menu page opens ThemesActivity, and card 7 opens CastActivity in the next
        // test.
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 8);
        ThemesActivity activity = open(ThemesActivity.class, nextStarted(main));
        tapCard(activity.findViewById(android.R.id.content), 0);
        final File installed = new File(AppState.kodiHomeDir, "addons/skin.amber/addon.xml");
        waitFor(() -> installed.exists());
        assertEquals("<amber/>", FileUtils.readFileToString(installed, "UTF-8"));
        assertFalse(new File(AppState.kodiHomeDir, "addons/skin.other").exists());
    }

    @Test
    public void mirrorOpensCastSettingsAndCloses() {
        MainActivity main = startMain();
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 7);
        CastActivity cast = open(CastActivity.class, nextStarted(main));
        // CastActivity forwards to the system cast settings and finishes itself at once.
        assertEquals(Settings.ACTION_CAST_SETTINGS, nextStarted(cast).getAction());
        assertTrue(cast.isFinishing());
    }

    @Test
    public void updateNotificationOpensInstalledBuildAndCancels() {
        seedBuild("b1");
        seedBuild("b2");
        // cur_id marks b2 as the installed build; the notification's update action must lead to a
        // list holding only that build.
        Prefs.putString(app(), "cur_id", "b2");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.showUpdateNotification(app(), "Build b2", "A new version", 1);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification is looked up by tag BuildUpdate and id 0.
        Notification notification = shadowOf(manager).getNotification("BuildUpdate", 0);
        Notification.Action update = notification.actions[0];
        assertEquals(app().getString(R.string.action_update), update.title.toString());
        Intent intent = shadowOf(update.actionIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("update", false));
        BuildsList list = open(BuildsList.class, intent);
        assertEquals(Arrays.asList("Build b2"), cards(list.findViewById(android.R.id.content), R.id.build_name));

        NotificationHelper.cancelUpdateNotification(app());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void addonInfoJsonHasItsSixKeys() throws Exception {
        // toJson must produce exactly these six keys, with size kept as an integer.
        JSONObject json = new JSONObject(new AddonInfo("Title", "Author", "1.0", "http://127.0.0.1/a.zip", "Desc", 12).toJson());
        HashSet<String> keys = new HashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        assertEquals(new HashSet<>(Arrays.asList("title", "author", "version", "url", "description", "size")), keys);
        assertEquals("Title", json.getString("title"));
        assertEquals(12, json.getInt("size"));
    }
}
