/*
 * Drives the tools page of the main screen: each test taps one card by its index, confirms the
 * dialog that follows with the positive action, and then checks files under external storage,
 * stored preferences, toasts or started activities. The tests fix the card order on this page: 0
 * factory reset, 1 clear cache, 2 backup, 3 restore, 4 buffering fix, 5 auto boot, 6 open, 7 force
 * close. Background work is awaited with waitFor on a file or dialog condition rather than assumed
 * finished after one click. Tests for cards 3 to 5 call activate() first, because without it those
 * cards only show the pro-feature prompt.
 */
package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.storage.FirebaseStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KodiToolsTest extends AppTest {

    /**
     * Launcher component that the tests register as installed and compare against started intents
     * in the auto-boot and open tests.
     */
    static final ComponentName KODI = new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Splash");

    /**
     * Adds KODI to the shadow package manager with a MAIN/LAUNCHER filter so a launch lookup for
     * its package resolves; before this call the open card starts nothing.
     */
    static void installKodi() throws Exception {
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(KODI);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(KODI, filter);
    }

    /**
     * FileUtils creates missing parent folders, and the same file is returned so a test can seed
     * it and keep a handle in one statement.
     */
    static File write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }

    /**
     * The tools fragment sits at page 1 of the main screen.
     */
    static KodiToolsFragment tools(MainActivity main) {
        return page(main, 1, KodiToolsFragment.class);
    }

    /** The message of the result dialog that follows a background task's progress dialog. */
    static CharSequence resultMessage() throws Exception {
        // A ProgressDialog is itself an AlertDialog, so without the instanceof check this would
        // stop on the progress dialog while the task is still running.
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void factoryResetRemovesKodiData() throws Exception {
        // The trailing slash targets the whole package folder; the sibling app folder proves the
        // reset deletes only that package.
        final File kodi = external("android/data/org.xbmc.kodi/");
        write(new File(kodi, "files/.kodi/userdata/guisettings.xml"), "<settings/>");
        File other = write(external("android/data/other.app/keep.txt"), "keep");
        tapCard(tools(startMain()).getView(), 0);
        press(DialogAction.POSITIVE);
        waitFor(() -> !kodi.exists());
        assertTrue(other.exists());
    }

    @Test
    public void clearCacheRemovesOnlyKodiTemp() throws Exception {
        // Both temp and userdata are seeded because clearing the cache must remove the first and
        // leave the second.
        final File temp = external("android/data/org.xbmc.kodi/files/.kodi/temp/");
        write(new File(temp, "kodi.log"), "log");
        File settings = write(external("android/data/org.xbmc.kodi/files/.kodi/userdata/guisettings.xml"), "<s/>");
        tapCard(tools(startMain()).getView(), 1);
        press(DialogAction.POSITIVE);
        waitFor(() -> !temp.exists());
        assertTrue(settings.exists());
    }

    @Test
    public void backupZipsKodiDataIntoPluginFolder() throws Exception {
        // The zip entry is later matched by suffix, because this test does not fix the path prefix
        // stored inside the archive.
        write(new File(AppState.kodiAppDataPath, "files/.kodi/userdata/favourites.xml"), "<favourites/>");
        tapCard(tools(startMain()).getView(), 2);
        press(DialogAction.POSITIVE);
        assertEquals("Backup is created successfully!", resultMessage().toString());
        try (ZipFile zip = new ZipFile(AppState.pluginPath + "backup.zip")) {
            ZipEntry entry = null;
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (e.getName().endsWith("org.xbmc.kodi/files/.kodi/userdata/favourites.xml")) {
                    entry = e;
                }
            }
            assertNotNull(entry);
            assertEquals("<favourites/>", new String(org.apache.commons.io.IOUtils.toByteArray(zip.getInputStream(entry)), "UTF-8"));
        }
    }

    @Test
    public void restoreExtractsBackupIntoAndroidData() throws Exception {
        // Restore is a pro feature, so activation comes first, and the backup zip must exist
        // before the screen starts.
        activate();
        File backup = new File(AppState.pluginPath + "backup.zip");
        backup.getParentFile().mkdirs();
        FileUtils.writeByteArrayToFile(backup, zip("org.xbmc.kodi/files/.kodi/userdata/sources.xml", "<sources/>"));
        MainActivity main = startMain();
        tapCard(tools(main).getView(), 3);
        press(DialogAction.POSITIVE);
        assertEquals(main.getString(R.string.restore_success), resultMessage().toString());
        File restored = external("android/data/org.xbmc.kodi/files/.kodi/userdata/sources.xml");
        assertEquals("<sources/>", FileUtils.readFileToString(restored, "UTF-8"));
    }

    @Test
    public void bufferingFixCopiesTheChosenSettings() throws Exception {
        activate();
        // Uploads fix1 to fix3; picking index 1 in the choice dialog must yield fix2, so index i
        // maps to file fix(i+1).
        for (int i = 1; i <= 3; i++) {
            FirebaseStorage.getInstance().getReferenceFromUrl("gs://settings-bucket.example/settings_files/")
                    .child("fix" + i + ".xml").putBytes(("<fix" + i + "/>").getBytes("UTF-8"));
        }
        tapCard(tools(startMain()).getView(), 4);
        dialog().setSelectedIndex(1);
        press(DialogAction.POSITIVE);
        final File settings = external("android/data/org.xbmc.kodi/files/.kodi/userdata/advancedsettings.xml");
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("<fix2/>", FileUtils.readFileToString(settings, "UTF-8"));

        // the screen is left before the download reports back
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        tapCard(tools(left.get()).getView(), 4);
        dialog().setSelectedIndex(0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The activity is destroyed right after confirming, so the download completes after the
        // screen is gone; the file still becoming fix1 shows the write does not depend on the
        // activity staying alive.
        left.pause().stop().destroy();
        idle();
        assertEquals("<fix1/>", FileUtils.readFileToString(settings, "UTF-8"));
    }

    @Test
    public void autoBootChoicesStartTvAndKodiAtBoot() throws Exception {
        activate();
        installKodi();
        // With no choice saved yet, boot completion starts no activity.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        KodiToolsFragment tools = tools(startMain());
        tapCard(tools.getView(), 5);
        // Choice 0 is the TV option and choice 1 the auto-boot option; both are confirmed with
        // their checkbox ticked, which sets tv_boot and auto_boot.
        choose(0);
        dialog().setPromptCheckBoxChecked(true);
        press(DialogAction.POSITIVE);
        tapCard(tools.getView(), 5);
        choose(1);
        dialog().setPromptCheckBoxChecked(true);
        press(DialogAction.POSITIVE);
        assertTrue(Prefs.getBoolean(app(), "tv_boot"));
        assertTrue(Prefs.getBoolean(app(), "auto_boot"));
        // the TV dialog opens with the stored choice, so saving it again keeps it
        tapCard(tools.getView(), 5);
        choose(0);
        assertTrue(dialog().isPromptCheckBoxChecked());
        press(DialogAction.POSITIVE);
        assertTrue(Prefs.getBoolean(app(), "tv_boot"));

        shadowOf(app()).clearNextStartedActivities();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Collected into a set because the order in which TVActivity and KODI start is not
        // asserted.
        java.util.Set<ComponentName> started = new java.util.HashSet<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(new ComponentName(app(), TVActivity.class), KODI)), started);
    }

    @Test
    public void openKodiStartsItsLauncherOnceInstalled() throws Exception {
        MainActivity main = startMain();
        KodiToolsFragment tools = tools(main);
        tapCard(tools.getView(), 6);
        // Nothing is started while the launcher entry is missing.
        assertNull(nextStarted(main));
        installKodi();
        tapCard(tools.getView(), 6);
        assertEquals(KODI, nextStarted(main).getComponent());
    }

    @Test
    public void forceCloseReportsKodiClosed() throws Exception {
        MainActivity main = startMain();
        // pages that come back build their menus afresh
        page(main, 2, TvMenuFragment.class);
        page(main, 4, RemoveAddonFragment.class);
        // Card counts per page are 9 on the menu page, 2 on the TV page and 8 on tools; the same
        // counts after revisiting pages show the menus are rebuilt rather than appended to.
        assertEquals(9, cards(page(main, 0, ConfiguratorMenuFragment.class).getView(), R.id.menu_label).size());
        assertEquals(2, cards(page(main, 2, TvMenuFragment.class).getView(), R.id.menu_label).size());
        assertEquals(8, cards(tools(main).getView(), R.id.menu_label).size());
        tapCard(tools(main).getView(), 7);
        press(DialogAction.POSITIVE);
        assertEquals("Closed Kodi Sucessfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proToolsAskForActivationWhenNotActivated() throws Exception {
        MainActivity main = startMain();
        KodiToolsFragment tools = tools(main);
        // Cards 3, 4 and 5 are gated: each must show the pro-feature title, and its positive
        // action must open ActivationActivity.
        for (int card = 3; card <= 5; card++) {
            tapCard(tools.getView(), card);
            assertEquals(main.getString(R.string.pro_feature), dialog().getTitleView().getText().toString());
            press(DialogAction.POSITIVE);
            assertEquals(ActivationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        }
    }
}
