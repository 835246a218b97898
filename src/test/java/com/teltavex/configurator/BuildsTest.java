/*
 * BuildsTest drives the build and add-on features from the home screen's first page. Each test
 * seeds builds or add-on links in the database, serves zip archives over loopback, then taps cards
 * and dialog buttons. It then waits for files to appear or vanish under external storage and
 * AppState's folders. Counters and the current build are checked through Prefs, and download
 * counts through the database.
 */
package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BuildsTest extends AppTest {

    /**
     * Relative to external storage, as both external() and PackageSizeService resolve it.
     */
    static final String PLAYER = "kodi/files/.kodi";

    /**
     * downloads starts at 41, so one install is expected to make it 42 and a second one 43.
     */
    void seedBuild(String id, String url) {
        Map<String, Object> build = new HashMap<>();
        build.put("image", "file:///none.png");
        build.put("approved", 1);
        build.put("rating", "4.5");
        build.put("size", "1");
        build.put("author", "Tester");
        build.put("id", id);
        build.put("updated", "2026/12/01");
        build.put("downloads", 41);
        build.put("url", url);
        build.put("name", "Build " + id);
        db().child("builds").child(id).setValue(build);
    }

    MainActivity startWithPlayer() {
        // Seeded before MainActivity starts, so that the screens find exactly one player, under
        // "build_path/p1".
        db().child("build_path/p1/name").setValue("Kodi");
        db().child("build_path/p1/path").setValue(PLAYER);
        return startMain();
    }

    static String text(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    static void write(File file, String content) throws Exception {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    /**
     * The title of the latest dialog, which most steps compare against an expected title.
     */
    static String title() {
        return dialog().getTitleView().getText().toString();
    }

    /** Setup: the home screen opens the build list, and the build list's card is tapped. */
    BuildsList openBuildCard(MainActivity main) {
        // Card 0 of the configurator page records an intent for BuildsList, and that intent is
        // used here to build the activity, because Robolectric records started activities but does
        // not launch them.
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 0);
        BuildsList list = Robolectric.buildActivity(BuildsList.class, nextStarted(main)).setup().get();
        idle();
        tapCard(list.getWindow().getDecorView(), 0);
        return list;
    }

    @Test
    public void quickSetupInstallsTheFirstBuildIntoKodi() throws Exception {
        // Card 1, confirmed, is the quick setup; the test expects the archive's
        // userdata/guisettings.xml to be extracted under AppState.kodiHomeDir.
        seedBuild("b1", serve("build.zip", zip("userdata/guisettings.xml", "<settings/>")));
        MainActivity main = startMain();
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 1);
        press(DialogAction.POSITIVE);
        final File installed = new File(AppState.kodiHomeDir, "userdata/guisettings.xml");
        waitFor(() -> installed.exists());
        assertEquals("Build b1", Prefs.getString(main, "cur"));
        assertEquals("b1", Prefs.getString(main, "cur_id"));
        // After one install, install_counter is 1 and the seeded downloads have gone from 41 to
        // 42.
        assertEquals(1, Prefs.getInt(main, "install_counter"));
        assertEquals(42L, read("builds/b1/downloads"));

        // Deleting the extracted file lets the next waitFor tell the second install apart from the
        // first.
        FileUtils.deleteQuietly(installed);
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 1);
        press(DialogAction.POSITIVE);
        waitFor(() -> installed.exists());
        assertEquals(2, Prefs.getInt(main, "install_counter"));
        assertEquals(43L, read("builds/b1/downloads"));

        // the server answers while the app is in the background, and the user is back for the rest
        FileUtils.deleteQuietly(installed);
        // Paused before the download starts, so the server answers while the app counts as in the
        // background.
        MyApplication.setPaused();
        ShadowLog.clear();
        new KodiBuildInstaller(main).downloadBuild(read("builds/b1/url").toString(), external("configurator/files/temp/cache"), new File(AppState.kodiHomeDir));
        // Runs main-looper tasks one at a time, sleeping 10 ms whenever none is queued, for at
        // most 2000 rounds, until the "Download" log tag shows "Connected Server". Only after that
        // does the app resume, and the install is still expected to complete.
        for (int i = 0; i < 2000 && ShadowLog.getLogsForTag("Download").stream().noneMatch(log -> log.msg.equals("Connected Server")); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        MyApplication.setResumed();
        waitFor(() -> installed.exists());
    }

    @Test
    public void setupInstallsTheChosenBuildIntoThePlayersFolder() throws Exception {
        seedBuild("b1", serve("build.zip", zip("userdata/sources.xml", "<sources/>")));
        MainActivity main = startWithPlayer();
        BuildsList list = openBuildCard(main);
        // With a player registered, a player-choice dialog comes first; confirming it installs
        // into PLAYER's folder instead of kodiHomeDir, and sets both build_counter and
        // install_counter to 1.
        assertEquals("Choose your player", title());
        press(DialogAction.POSITIVE);
        final File installed = external(PLAYER + "/userdata/sources.xml");
        waitFor(() -> installed.exists());
        assertEquals("Build b1", Prefs.getString(list, "cur"));
        assertEquals(1, Prefs.getInt(list, "build_counter"));
        assertEquals(1, Prefs.getInt(list, "install_counter"));
    }

    @Test
    public void setupBacksUpTheCurrentBuildIntoItsSlotFirst() throws Exception {
        seedBuild("b1", serve("build.zip", zip("userdata/new.xml", "new")));
        // old.xml is the current build, and older.xml is a stale file already in the
        // "-backup___Default" slot.
        write(external(PLAYER + "/userdata/old.xml"), "old");
        write(external(PLAYER + "-backup___Default/userdata/older.xml"), "older");
        MainActivity main = startWithPlayer();
        // With switch_build set, the second MainActivity is expected to start PackageSizeService;
        // the recorded start is cleared first so that the service intent is the next one.
        Prefs.putBoolean(main, "switch_build", true);
        shadowOf(app()).clearStartedServices();
        startMain();
        Intent sizes = shadowOf(app()).getNextStartedService();
        // The few bytes of old.xml round down to "0" MB. The waitFor proves the service has run
        // before the test overwrites the size with "1".
        Robolectric.buildService(PackageSizeService.class, sizes).create().startCommand(0, 1);
        waitFor(() -> "0".equals(AppState.playerSizes.get(PLAYER)));
        AppState.playerSizes.put(PLAYER, "1");
        openBuildCard(main);
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        // Two confirmations lead to a "Warning" dialog, and its positive button lets the install
        // go ahead.
        assertEquals("Warning", title());
        press(DialogAction.POSITIVE);
        final File installed = external(PLAYER + "/userdata/new.xml");
        waitFor(() -> installed.exists());
        // Expected afterwards: new.xml is installed, old.xml has moved into the backup slot, and
        // the stale older.xml is gone.
        assertFalse(external(PLAYER + "/userdata/old.xml").exists());
        assertEquals("old", text(external(PLAYER + "-backup___Default/userdata/old.xml")));
        assertFalse(external(PLAYER + "-backup___Default/userdata/older.xml").exists());
    }

    @Test
    public void setupDirectMethodExtractsTheBuildAsItDownloads() throws Exception {
        seedBuild("b1", serve("build.zip", zip("addons/plugin.video.direct/addon.xml", "<addon/>")));
        MainActivity main = startWithPlayer();
        AppState.playerSizes.put(PLAYER, "1");
        openBuildCard(main);
        press(DialogAction.POSITIVE);
        // The negative button picks the direct method, which should extract straight into PLAYER's
        // folder, leave kodiAddonsDir without the add-on, and record cur_id and cur_path.
        press(DialogAction.NEGATIVE);
        final File installed = external(PLAYER + "/addons/plugin.video.direct/addon.xml");
        waitFor(() -> installed.exists());
        assertFalse(new File(AppState.kodiAddonsDir, "plugin.video.direct").exists());
        assertEquals("b1", Prefs.getString(main, "cur_id"));
        assertEquals(external(PLAYER).getPath(), Prefs.getString(main, "cur_path"));
    }

    @Test
    public void installFromUrlChecksTheLinkThenInstallsAnAddonOrABuild() throws Exception {
        String addon = serve("addon.zip", zip("plugin.video.x/addon.xml", "<addon/>"));
        String build = serve("build.zip", zip("userdata/favourites.xml", "<favourites/>"));
        MainActivity main = startMain();
        ConfiguratorMenuFragment configurator = page(main, 0, ConfiguratorMenuFragment.class);
        tapCard(configurator.getView(), 2);
        press(DialogAction.POSITIVE);
        // A non-http link is expected to be refused with the incorrect_link title.
        type("ftp://example.invalid/notes.txt");
        assertEquals(main.getString(R.string.incorrect_link), title());

        tapCard(configurator.getView(), 2);
        press(DialogAction.POSITIVE);
        // Confirmed with the negative button, the link installs as an add-on into kodiAddonsDir.
        type(addon);
        press(DialogAction.NEGATIVE);
        final File addonInstalled = new File(AppState.kodiAddonsDir, "plugin.video.x/addon.xml");
        waitFor(() -> addonInstalled.exists());

        tapCard(configurator.getView(), 2);
        // Index 1 picks the build option; the build is expected in the player data folder under
        // external storage, with nothing of it in the add-ons folder.
        dialog().setSelectedIndex(1);
        press(DialogAction.POSITIVE);
        type(build);
        press(DialogAction.POSITIVE);
        final File buildInstalled = external("android/data/org.xbmc.kodi/files/.kodi/userdata/favourites.xml");
        waitFor(() -> buildInstalled.exists());
        assertFalse(new File(AppState.kodiAddonsDir, "userdata").exists());
    }

    @Test
    public void automaticUpdateKeepsTheChosenAddonsAcrossAnInstall() throws Exception {
        activate();
        // Two add-on folders are installed, yet the keep dialog is expected to offer only
        // plugin.video.keep.
        write(new File(AppState.kodiAddonsDir, "plugin.video.keep/settings.xml"), "mine");
        write(new File(AppState.kodiAddonsDir, "skin.other/skin.xml"), "skin");
        seedBuild("b1", serve("build.zip", zip("addons/plugin.video.keep/settings.xml", "theirs")));
        MainActivity main = startMain();
        ConfiguratorMenuFragment configurator = page(main, 0, ConfiguratorMenuFragment.class);
        tapCard(configurator.getView(), 3);
        press(DialogAction.POSITIVE);
        assertEquals(1, dialog().getItems().size());
        // Choosing it sets auto_update and records the name, which getUpdateFiles then returns.
        dialog().setSelectedIndices(new Integer[]{0});
        press(DialogAction.POSITIVE);
        assertTrue(Prefs.getBoolean(main, "auto_update"));
        assertEquals("plugin.video.keep", Prefs.getUpdateFiles(main).get(0));

        // an add-on installed from Install Addons replaces the kept one
        db().child("links/addons/a1/name").setValue("Keep");
        db().child("links/addons/a1/url").setValue(serve("keep.zip", zip("plugin.video.keep/settings.xml", "newer")));
        // Card 4 opens AddonsActivity, whose first card installs the link seeded at
        // links/addons/a1.
        tapCard(configurator.getView(), 4);
        AddonsActivity addons = Robolectric.buildActivity(AddonsActivity.class, nextStarted(main)).setup().get();
        idle();
        tapCard(addons.getWindow().getDecorView(), 0);
        waitFor(() -> main.getString(R.string.success).equals(title()));
        File kept = new File(AppState.kodiAddonsDir, "plugin.video.keep/settings.xml");
        assertEquals("newer", text(kept));

        // The update must not replace "newer" with the build's "theirs", and the test expects the
        // temporary "Configurator Files" folder to be gone and AppState.isInstalling to be false
        // afterwards.
        tapCard(configurator.getView(), 1);
        press(DialogAction.POSITIVE);
        waitFor(() -> main.getString(R.string.success).equals(title()));
        assertFalse(external("Configurator Files").exists());
        assertEquals("newer", text(kept));
        assertFalse(AppState.isInstalling);

        // the kept add-on can't be copied aside, so nothing is installed over it
        write(external("Configurator Files"), "not a folder");
        tapCard(configurator.getView(), 1);
        press(DialogAction.POSITIVE);
        // A plain file in place of that folder is expected to end in the failed title, with the
        // kept file unchanged.
        waitFor(() -> main.getString(R.string.failed).equals(title()));
        assertEquals("newer", text(kept));
    }

    @Test
    public void installAddonsInstallsTheTappedAddon() throws Exception {
        db().child("links/addons/a1/name").setValue("Weather");
        db().child("links/addons/a1/url").setValue(serve("weather.zip", zip("plugin.video.weather/addon.xml", "<addon/>")));
        MainActivity main = startMain();
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 4);
        AddonsActivity addons = Robolectric.buildActivity(AddonsActivity.class, nextStarted(main)).setup().get();
        idle();
        tapCard(addons.getWindow().getDecorView(), 0);
        final File installed = new File(AppState.kodiAddonsDir, "plugin.video.weather/addon.xml");
        waitFor(() -> installed.exists());
        // One add-on install sets addons_time to 1.
        assertEquals(1, Prefs.getInt(main, "addons_time"));
    }

    @Test
    public void switchBuildRestoresOrDeletesABackup() throws Exception {
        activate();
        // The live build is the ".kodi" folder in kodiFilesDir, and backups sit beside it as
        // ".kodi-backup___" plus a name.
        File current = new File(AppState.kodiFilesDir, ".kodi");
        write(new File(current, "build.txt"), "mine");
        write(new File(AppState.kodiFilesDir, ".kodi-backup___Other/build.txt"), "other");
        // an older backup of the current build gives way to the current build
        write(new File(AppState.kodiFilesDir, ".kodi-backup___Mine/build.txt"), "older");
        MainActivity main = startMain();
        Prefs.putString(main, "cur", "Mine");
        ConfiguratorMenuFragment configurator = page(main, 0, ConfiguratorMenuFragment.class);
        tapCard(configurator.getView(), 5);
        // The list is expected to show each backup by name, with the slot of the current build
        // "Mine" shown as "Mine - Default".
        press(DialogAction.NEUTRAL);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Other", "Mine - Default")), new java.util.HashSet<>(dialog().getItems()));
        choose(dialog().getItems().indexOf("Other"));
        press(DialogAction.POSITIVE);
        // After the switch, "Other" is live, the previous build sits in .kodi-backup___Mine, cur
        // is "Other", and the test waits until no .kodi-backup___Mine2 folder is left.
        assertEquals("other", text(new File(current, "build.txt")));
        assertEquals("mine", text(new File(AppState.kodiFilesDir, ".kodi-backup___Mine/build.txt")));
        assertEquals("Other", Prefs.getString(main, "cur"));
        final File older = new File(AppState.kodiFilesDir, ".kodi-backup___Mine2");
        waitFor(() -> !older.exists());

        tapCard(configurator.getView(), 5);
        press(DialogAction.NEUTRAL);
        // Item 0, then negative and positive, is expected to delete the .kodi-backup___Mine slot.
        choose(0);
        press(DialogAction.NEGATIVE);
        press(DialogAction.POSITIVE);
        final File backup = new File(AppState.kodiFilesDir, ".kodi-backup___Mine");
        waitFor(() -> !backup.exists());
    }

    @Test
    public void bootScreenCopiesThePickedImageToKodisSplash() throws Exception {
        MainActivity main = startMain();
        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 6);
        File picked = external("DCIM/boot.png");
        // Card 6 starts the image picker; the picked PNG must end up byte for byte as
        // media/splash.png under kodiHomeDir.
        pickImage(main, picked);
        assertTrue(FileUtils.contentEquals(picked, new File(AppState.kodiHomeDir, "media/splash.png")));

        tapCard(page(main, 0, ConfiguratorMenuFragment.class).getView(), 6);
        // A path with no file behind it is expected to end in the "Something went wrong" toast.
        pick(main, external("DCIM/gone.png").getPath());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialGatesStopInstallsAfterTheEvaluation() throws Exception {
        seedBuild("b1", serve("build.zip", zip("a.txt", "a")));
        MainActivity main = startWithPlayer();
        ConfiguratorMenuFragment configurator = page(main, 0, ConfiguratorMenuFragment.class);
        String over = main.getString(R.string.evauation_over);
        // An install_counter of 5 is expected to gate both the quick setup and the build card.
        Prefs.putInt(main, "install_counter", 5);
        tapCard(configurator.getView(), 1);
        press(DialogAction.POSITIVE);
        assertEquals(over, title());
        BuildsList list = openBuildCard(main);
        assertEquals(over, title());
        // Confirming the gate dialog starts an intent whose "activate" extra is true.
        press(DialogAction.POSITIVE);
        assertTrue(nextStarted(list).getBooleanExtra("activate", false));

        Prefs.putInt(main, "build_counter", 6);
        Prefs.putInt(main, "addons_time", 6);
        // With build_counter and addons_time at 6, cards 0, 1 and 4 are all expected to show the
        // gate instead of opening anything.
        for (int card : new int[]{0, 1, 4}) {
            tapCard(configurator.getView(), card);
            assertEquals(over, title());
        }
        // None of the gated taps may have started an activity.
        assertNull(nextStarted(main));
        // Activation lifts the gate on card 4, which then starts AddonsActivity.
        activate();
        tapCard(configurator.getView(), 4);
        assertEquals(AddonsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void archiveEntriesThatLeaveTheirFolderAreRefused() throws Exception {
        MainActivity main = startMain();
        MyApplication.setResumed();
        File archive = external("cache/evil.zip");
        FileUtils.writeByteArrayToFile(archive, zip("../escaped.txt", "x"));
        File target = external("target/inside");
        new KodiInstaller(main, archive, target).startInstall();
        // An entry "../escaped.txt" extracted into target/inside is expected to fail with the
        // failed title and write nothing beside the target.
        waitFor(() -> dialog() != null && main.getString(R.string.failed).equals(title()));
        assertFalse(external("target/escaped.txt").exists());

        // The direct build install gets a two-level escape and is expected to show
        // buld_install_fail, with nothing written above the player folder.
        new KodiBuildInstaller(main).installBuild(serve("evil.zip", zip("../../escaped-direct.txt", "x")), external(PLAYER).getPath());
        waitFor(() -> main.getString(R.string.buld_install_fail).equals(dialog().getContentView().getText().toString()));
        assertFalse(external("kodi/escaped-direct.txt").exists());
    }
}
