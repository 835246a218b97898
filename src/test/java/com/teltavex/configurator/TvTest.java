/*
 * Exercises the TV screen and the add-channel form on top of the in-process database and AppTest
 * helpers. channel() writes a channel record, tv() opens TVActivity and lets it settle, and
 * shown() reads the names back from the list cards. Each test seeds records, drives the screen and
 * then checks either the list or what was written to the database. The cases pin the trial limit,
 * which channels are listed, how playback success and failure are counted, backup URLs, search and
 * category filtering, the username and language prompts, and how a new channel is numbered,
 * deduplicated and validated.
 */
package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvTest extends AppTest {

    /**
     * Writes one full record at channels/<id>. channel_no goes in as a string, the url is built
     * from the id, and the uploader shown on the card is "up_" plus the id. broken and unbroken
     * are the counters used by the list filter and the playback reports.
     */
    static void channel(String id, int no, String name, String language, boolean status, int broken, int unbroken) {
        Map<String, Object> c = new HashMap<>();
        c.put("id", id);
        c.put("channel_no", String.valueOf(no));
        c.put("name", name);
        c.put("url", "http://tv.invalid/" + id);
        c.put("image", "file:///none.png");
        c.put("language", language);
        c.put("status", status);
        c.put("broken", broken);
        c.put("unbroken", unbroken);
        c.put("username", "up_" + id);
        c.put("category", "News");
        db().child("channels").child(id).setValue(c);
    }

    static TVActivity tv(Intent intent) {
        TVActivity tv = Robolectric.buildActivity(TVActivity.class, intent).setup().get();
        // Idles after setup because callers read the channel list and the playing URI straight
        // away and rely on both having loaded.
        idleFor(1000);
        return tv;
    }

    static TVActivity tv() {
        return tv(new Intent(app(), TVActivity.class));
    }

    static ShadowVideoView video(TVActivity tv) {
        return shadowOf((VideoView) tv.findViewById(R.id.video_view));
    }

    /** The channel list's card texts. */
    static List<String> shown(TVActivity tv) {
        List<String> names = new ArrayList<>();
        for (String text : cards(tv.getWindow().getDecorView(), R.id.channel_name)) {
            // Each card reads name, newline, uploader, as in "ALPHA\n Up: up_c1"; the first line
            // keeps just the upper-cased name.
            names.add(text.split("\n")[0]);
        }
        return names;
    }

    static String tvName() {
        return TVActivity.class.getName();
    }

    @Test
    public void watchTvListsTheChannelsAndPlaysTheFirst() {
        channel("c1", 1, "Alpha", "English", true, 0, 0);
        channel("c2", 2, "Beta", "English", true, 0, 0);
        MainActivity main = startMain();
        // Page 2 of the main pager holds the TV menu. Its first card opens TVActivity, which plays
        // the first listed channel and counts one use in tv_count.
        tapCard(page(main, 2, TvMenuFragment.class).getView(), 0);
        Intent intent = nextStarted(main);
        assertEquals(tvName(), intent.getComponent().getClassName());
        TVActivity tv = tv(intent);
        assertEquals("http://tv.invalid/c1", video(tv).getVideoURIString());
        assertEquals(Arrays.asList("ALPHA", "BETA"), shown(tv));
        RecyclerView list = (RecyclerView) tv.findViewById(R.id.recyclerView);
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_name);
        assertEquals("ALPHA\n Up: up_c1", first.getText().toString());
        assertEquals(1, Prefs.getInt(tv, "tv_count"));
    }

    @Test
    public void watchTvEndsTheTrialAfterFiveUsesUnlessActivated() {
        MainActivity main = startMain();
        View page = page(main, 2, TvMenuFragment.class).getView();
        // The count is set before each tap, so only the stored value matters. At 5 the screen
        // still opens; at 6 the dialog titled with R.string.evauation_over shows instead.
        Prefs.putInt(main, "tv_count", 5);
        tapCard(page, 0);
        assertEquals(tvName(), nextStarted(main).getComponent().getClassName());
        Prefs.putInt(main, "tv_count", 6);
        tapCard(page, 0);
        assertNull(nextStarted(main));
        assertEquals(main.getString(R.string.evauation_over), dialog().getTitleView().getText().toString());
        // Continue on that dialog starts a screen with the activate extra. Once activated, the
        // card opens TV again even with tv_count at 6.
        press(DialogAction.POSITIVE);
        assertTrue(nextStarted(main).getBooleanExtra("activate", false));
        activate();
        tapCard(page, 0);
        assertEquals(tvName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void channelListShowsOnlyEnabledChannelsInTheLanguageNotMostlyBroken() {
        // These records pin the filter. Lower-case "english" still matches, while status false and
        // French are dropped. Up to 100 broken always passes (c7). Above 100, c5 (101 vs 100
        // unbroken) and c6 (150 vs 101) pass, while c4 (101 vs 0) and c8 (152 vs 100) are dropped.
        channel("c1", 1, "On", "english", true, 0, 0);
        channel("c2", 2, "Off", "English", false, 0, 0);
        channel("c3", 3, "Other", "French", true, 0, 0);
        channel("c4", 4, "Dead", "English", true, 101, 0);
        channel("c5", 5, "Flaky", "English", true, 101, 100);
        channel("c6", 6, "Under", "English", true, 150, 101);
        channel("c7", 7, "Hundred", "English", true, 100, 0);
        channel("c8", 8, "Mostly", "English", true, 152, 100);
        assertEquals(Arrays.asList("ON", "FLAKY", "UNDER", "HUNDRED"), shown(tv()));
    }

    @Test
    public void playbackReportsWorkingAndBrokenChannels() {
        channel("c1", 1, "Alpha", "English", true, 3, 7);
        channel("c2", 2, "Beta", "English", true, 0, 0);
        TVActivity tv = tv();
        // Prepared on the first channel adds one to unbroken (7 to 8) and leaves broken at 3; the
        // next error adds one to broken (3 to 4).
        video(tv).getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(8L, read("channels/c1/unbroken"));
        assertEquals(3L, read("channels/c1/broken"));
        video(tv).getOnErrorListener().onError(null, 1, 0);
        idle();
        assertEquals(4L, read("channels/c1/broken"));
        // After an outside write of 10, a second error on the same playback adds nothing, so
        // broken stays 10.
        db().child("channels/c1/broken").setValue(10);
        video(tv).getOnErrorListener().onError(null, 1, 0);
        idle();
        assertEquals(10L, read("channels/c1/broken"));
        tapCard(tv.getWindow().getDecorView(), 1);
        assertEquals("http://tv.invalid/c2", video(tv).getVideoURIString());
        // a search leaves only the first channel while the second one plays
        ((EditText) tv.findViewById(R.id.search)).setText("alpha");
        // The counts still land on c2 although the filtered list now holds only Alpha, so reports
        // follow the playing channel, not a list position.
        video(tv).getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(1L, read("channels/c2/unbroken"));
        video(tv).getOnErrorListener().onError(null, 1, 0);
        idle();
        assertEquals(1L, read("channels/c2/broken"));
    }

    @Test
    public void playingFallsBackToTheBackupUrls() {
        channel("c1", 1, "Alpha", "English", true, 0, 0);
        TVActivity tv = tv();
        // Clears the primary URL on the loaded Channel object. playChannel then falls back to url2
        // and records one break for c1.
        Channel alpha = tv.channels.get(0);
        alpha.setUrl(null);
        alpha.setUrl2("http://tv.invalid/c1b");
        tv.playChannel(0, 0, alpha);
        idle();
        assertEquals("http://tv.invalid/c1b", video(tv).getVideoURIString());
        assertEquals(1L, read("channels/c1/broken"));
    }

    @Test
    public void searchAndCategoryNarrowTheList() {
        channel("c1", 1, "Alpha News", "English", true, 0, 0);
        channel("c2", 2, "Beta", "English", true, 0, 0);
        db().child("channels/c2/category").setValue("Sports");
        channel("c3", 3, "Gamma", "English", true, 0, 0);
        TVActivity tv = tv();
        EditText search = (EditText) tv.findViewById(R.id.search);
        // Search ignores case ("alpha NEWS" finds "Alpha News") and also matches the channel
        // number, as "3" finds Gamma; an empty text lists everything again.
        search.setText("alpha NEWS");
        assertEquals(Arrays.asList("ALPHA NEWS"), shown(tv));
        search.setText("3");
        assertEquals(Arrays.asList("GAMMA"), shown(tv));
        search.setText("");
        assertEquals(Arrays.asList("ALPHA NEWS", "BETA", "GAMMA"), shown(tv));
        // Only Beta is not News, so filter choice 1 leaves the two News channels and choice 0
        // restores all three.
        tv.findViewById(R.id.filters).performClick();
        choose(1);
        assertEquals(Arrays.asList("ALPHA NEWS", "GAMMA"), shown(tv));
        tv.findViewById(R.id.filters).performClick();
        choose(0);
        assertEquals(Arrays.asList("ALPHA NEWS", "BETA", "GAMMA"), shown(tv));
    }

    @Test
    public void tvAsksForAFreeUsername() {
        // A username held by another user; with userRegistered false, TVActivity prompts for one
        // on start.
        db().child("users/other/username").setValue("taken");
        MyApplication.userRegistered = false;
        TVActivity tv = Robolectric.buildActivity(TVActivity.class).setup().get();
        idle();
        // The taken name gives a toast and writes nothing under this device; a free name writes
        // the username together with the device id.
        type("taken");
        assertEquals(tv.getString(R.string.username_exist), ShadowToast.getTextOfLatestToast());
        assertNull(read("users/" + DEVICE));
        type("newbie");
        assertEquals("newbie", read("users/" + DEVICE + "/username"));
        assertEquals(DEVICE, read("users/" + DEVICE + "/device_id"));
    }

    @Test
    public void languageIsAskedOnFirstUseAndChangedFromItsCard() {
        // Removing the stored language makes the main screen ask for it with nothing preselected
        // (-1). Choosing index 1 stores French, and the TV page's second card reopens the choice
        // with French selected.
        app().getSharedPreferences("APP", 0).edit().remove("lang").commit();
        MainActivity main = startMain();
        TvMenuFragment tvPage = page(main, 2, TvMenuFragment.class);
        assertEquals(-1, dialog().getSelectedIndex());
        dialog().setSelectedIndex(1);
        press(DialogAction.POSITIVE);
        assertEquals("French", Prefs.getString(main, "lang"));
        tapCard(tvPage.getView(), 1);
        assertEquals(1, dialog().getSelectedIndex());
    }

    static AddChannelActivity addChannel() {
        MainActivity main = startMain();
        // The add-channel screen opens from the main screen's options menu item.
        shadowOf(main).clickMenuItem(R.id.action_add_channel);
        AddChannelActivity add = Robolectric.buildActivity(AddChannelActivity.class, nextStarted(main)).setup().get();
        idle();
        return add;
    }

    static void fill(AddChannelActivity add, int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
    }

    static void pickIcon(AddChannelActivity add) throws Exception {
        add.findViewById(R.id.photo_button).performClick();
        pickImage(add, external("icon.png"));
    }

    static void select(AddChannelActivity add, int spinner, int index) {
        ((Spinner) add.findViewById(spinner)).setSelection(index);
    }

    static void tapAdd(AddChannelActivity add) {
        add.findViewById(R.id.add_review).performClick();
        idle();
    }

    /** Adds the icon, the first category and language, and taps Add. */
    static void complete(AddChannelActivity add) throws Exception {
        pickIcon(add);
        // Index 1 is the first real entry of each spinner; the assertions read it back as News and
        // English.
        select(add, R.id.category, 1);
        select(add, R.id.channelLanguage, 1);
        tapAdd(add);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addChannelUploadsTheIconAndWritesTheChannel() throws Exception {
        // One existing channel numbered 41, so the new one gets 42; with none, as in the next
        // test, the first gets 1.
        channel("100", 41, "Old", "English", true, 0, 0);
        MyApplication.username = "tester";
        AddChannelActivity add = addChannel();
        fill(add, R.id.name, "Sky");
        fill(add, R.id.input_url, "http://tv.invalid/sky");
        fill(add, R.id.input_url1, "http://tv.invalid/sky2");
        complete(add);
        // The new record's key is generated, so it is found by removing the seeded "100" and
        // taking what remains; its id field repeats that key.
        Map<String, Object> channels = (Map<String, Object>) read("channels");
        assertEquals(2, channels.size());
        channels.remove("100");
        String id = channels.keySet().iterator().next();
        Map<String, Object> c = (Map<String, Object>) channels.get(id);
        assertEquals(id, c.get("id"));
        assertEquals("Sky", c.get("name"));
        assertEquals("http://tv.invalid/sky", c.get("url"));
        assertEquals("http://tv.invalid/sky2", c.get("url2"));
        // Only two URLs were filled, so no url3 is written. A new channel starts disabled (status
        // false) with zero breaks and the current MyApplication.username as its uploader.
        assertFalse(c.containsKey("url3"));
        assertEquals("42", c.get("channel_no"));
        assertEquals("News", c.get("category"));
        assertEquals("English", c.get("language"));
        assertEquals(false, c.get("status"));
        assertEquals(0L, c.get("broken"));
        assertEquals("tester", c.get("username"));
        // The image URI ends in channels/<key>.jpg, and its path names an existing file.
        String image = (String) c.get("image");
        assertTrue(image.endsWith("channels/" + id + ".jpg"));
        assertTrue(new File(Uri.parse(image).getPath()).isFile());
    }

    @Test
    public void theFirstChannelAddedIsNumberOneAndWatchTvListsIt() throws Exception {
        AddChannelActivity add = addChannel();
        fill(add, R.id.name, "Sky");
        fill(add, R.id.input_url, "http://tv.invalid/sky");
        complete(add);
        String id = ((Map<?, ?>) read("channels")).keySet().iterator().next().toString();
        assertEquals("1", read("channels/" + id + "/channel_no"));
        // New channels are disabled, so the test enables this one before checking that TV lists
        // it.
        db().child("channels/" + id + "/status").setValue(true);
        assertEquals(Arrays.asList("SKY"), shown(tv()));
    }

    @Test
    public void addingAnExistingChannelStoresTheUrlInItsFirstFreeSlot() throws Exception {
        // Same name as the form's channel but a different URL, so the match is on the name. url
        // and url2 are taken, so the new URL goes into url3 and url4 stays empty.
        channel("100", 41, "Sky", "English", true, 0, 0);
        db().child("channels/100/url2").setValue("http://tv.invalid/old2");
        AddChannelActivity add = addChannel();
        fill(add, R.id.name, "Sky");
        fill(add, R.id.input_url, "http://tv.invalid/new");
        complete(add);
        assertEquals("Channel already exist!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) read("channels")).size());
        assertEquals("http://tv.invalid/old2", read("channels/100/url2"));
        assertEquals("http://tv.invalid/new", read("channels/100/url3"));
        assertNull(read("channels/100/url4"));
    }

    @Test
    public void addChannelAsksForEachMissingPieceInOrder() throws Exception {
        AddChannelActivity add = addChannel();
        // Each tap stops at the first missing piece. Name and URL report as field errors; icon,
        // category and language report as toasts. No channel is written while any piece is
        // missing.
        tapAdd(add);
        assertEquals("Please enter channel name", ((EditText) add.findViewById(R.id.name)).getError().toString());
        fill(add, R.id.name, "Sky");
        tapAdd(add);
        assertEquals("Please enter channel url", ((EditText) add.findViewById(R.id.input_url)).getError().toString());
        fill(add, R.id.input_url, "http://tv.invalid/sky");
        tapAdd(add);
        assertEquals("Please add channel icon", ShadowToast.getTextOfLatestToast());
        pickIcon(add);
        tapAdd(add);
        assertEquals("Please select channel category", ShadowToast.getTextOfLatestToast());
        select(add, R.id.category, 1);
        tapAdd(add);
        assertEquals("Please select channel language", ShadowToast.getTextOfLatestToast());
        assertNull(read("channels"));
    }
}
