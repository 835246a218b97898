/*
 * AppTest is the base for the Robolectric tests. freshApp resets the static state of
 * MyApplication, MainActivity, AppState, KodiBuildInstaller and the database before each test, and
 * stopServer shuts down the loopback HTTP server afterwards. Static helpers drive the app as a
 * user would: they idle the main looper, tap cards in laid-out lists, press dialog buttons and
 * answer the image picker through Gallery. Others read results back from the database and from
 * shadow activities. serve is the only instance helper, because each test owns its own server and
 * map of paths.
 */
package com.teltavex.configurator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the app's tests share: a fresh app state for each test, the stand-in database seeded by the
 * test's own writes, archives served over loopback, and the user's taps on dialogs and menus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * freshApp installs this as the ANDROID_ID, so Prefs.getDeviceId returns it and activate
     * writes the activation record under the same id.
     */
    static final String DEVICE = "device-0001";
    /**
     * Created by the first serve call in a test and stopped after the test; it stays null when
     * nothing was served.
     */
    private HttpServer server;
    /**
     * Keys are request paths that start with "/", mapped to the bytes to answer with; a path that
     * is not here gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();

    @Before
    public void freshApp() throws Exception {
        // The database lives as long as the process; each test starts it empty, with no listeners
        // left from an earlier test's screens.
        registeredListeners().clear();
        // Writing null at the root removes every value, so no test sees another test's builds,
        // links or counts.
        db().setValue(null);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Each test starts as a registered, unblocked user on an unactivated device, unless the
        // test calls activate.
        MyApplication.debugEnabled = false;
        MyApplication.userRegistered = true;
        MyApplication.blocked = false;
        // Both visibility flags start false; the onResume that startMain runs sets them.
        MyApplication.setPaused();
        MainActivity.resumed = false;
        AppState.isInstalling = false;
        AppState.playerNames.clear();
        AppState.playerPaths.clear();
        AppState.playerSizes.clear();
        KodiBuildInstaller.themeMode = false;
        // A stored language keeps TvMenuFragment from opening its language dialog on its own,
        // which would otherwise become the latest dialog that the helpers below act on.
        Prefs.putString(app(), "lang", "English");
        // AppState's folders were fixed when it was first loaded, so earlier tests' files stay there
        FileUtils.deleteQuietly(new File(AppState.kodiDataRoot));
        FileUtils.deleteQuietly(new File(AppState.pluginPath));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static File external(String path) {
        return new File(android.os.Environment.getExternalStorageDirectory(), path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while downloads and tasks run on theirs. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds, 25 ms apart, so about ten seconds plus the time spent idling before
        // the test fails; the sleep gives the background threads time while the looper waits.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The stand-in database's value listeners, each a {Query, ValueEventListener} pair. */
    static List<?> registeredListeners() throws Exception {
        // getDeclaredField reaches the field whatever its access, setAccessible opens it, and
        // get(null) reads it as a static field.
        Field listeners = FirebaseDatabase.class.getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(null);
    }

    /** How many value listeners the screens keep on a database path. */
    static int listeners(String path) throws Exception {
        // Each entry's first element is the Query, whose path is compared with equals, so the path
        // argument must match the screen's query path exactly.
        Field queryPath = com.google.firebase.database.Query.class.getDeclaredField("path");
        queryPath.setAccessible(true);
        int count = 0;
        for (Object listener : registeredListeners()) {
            if (path.equals(queryPath.get(((Object[]) listener)[0]))) {
                count++;
            }
        }
        return count;
    }

    /** The value at a database path, read as the app reads it. */
    static Object read(String path) {
        // A one-element array, so the anonymous listener can write the result; it stays null when
        // the path holds nothing or the read is cancelled.
        final Object[] value = {null};
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idles so that a callback posted to the main looper has run before value[0] is returned.
        idle();
        return value[0];
    }

    static MaterialDialog dialog() {
        // Every dialog helper below acts on this latest dialog, so each step has to follow the
        // step that opened its dialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /** Taps a list item of the latest dialog. */
    static void choose(int index) {
        MaterialDialog dialog = dialog();
        // Calls the dialog's own list-selection handler with a throwaway view, as a tap on that
        // row would; the index must be within getItems().
        dialog.onItemSelected(dialog, new View(dialog.getContext()), index, dialog.getItems().get(index), false);
        idle();
    }

    /**
     * Fills the dialog's input field and confirms it in one step, as the install-from-URL tests
     * need.
     */
    static void type(String text) {
        dialog().getInputEditText().setText(text);
        press(DialogAction.POSITIVE);
    }

    /** Activates the device the only way the app allows: its activation record, checked by Splash. */
    static void activate() {
        // The expiry is 3,600,000 ms, one hour, after now, so the record is still valid for the
        // rest of the test; a freshly set-up Splash then runs checkActivation on it.
        db().child("activation/" + DEVICE + "/device_id").setValue(DEVICE);
        db().child("activation/" + DEVICE + "/UPTO").setValue(System.currentTimeMillis() + 3600000);
        Robolectric.buildActivity(Splash.class).setup().get().checkActivation();
        idle();
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume, so MainActivity.resumed and
        // MyApplication's visibility flag are true when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Shows the home screen's page and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, int index, Class<T> type) {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
        // Switching without a smooth scroll and then idling lets the pager attach the page's
        // fragment before the search below.
        idle();
        // Returns the first attached fragment of the requested class; if that page is not
        // attached, the method throws AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static RecyclerView laidOut(View root) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Measuring and laying out at a fixed 4000 by 4000 px creates view holders for the
        // positions in that area, which findViewHolderForAdapterPosition needs; a position outside
        // it gives null, and tapCard then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    /** Taps the card at a position of a screen's list. */
    static void tapCard(View root, int position) {
        laidOut(root).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The texts that a screen's list shows in each card's text view. */
    static List<String> cards(View root, int textId) {
        RecyclerView list = laidOut(root);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Each call takes the next recorded intent off the queue, so repeated calls return later
     * intents, and null once none are left.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate between entry name and UTF-8 text, so zip("a/b.xml", "<b/>") gives
        // one entry and an odd count throws ArrayIndexOutOfBoundsException. Names are written as
        // given, so entries such as "../x" can be built.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** Serves the bytes from this machine over loopback and returns their URL. */
    String serve(String name, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back below when the URL is
            // built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] content = served.get(exchange.getRequestURI().getPath());
                    // A missing path is answered with 404 and a length of -1, which sends no body;
                    // a known path gets 200 with its exact length.
                    exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
                    if (content != null) {
                        OutputStream out = exchange.getResponseBody();
                        out.write(content);
                        out.close();
                    }
                    exchange.close();
                }
            });
            server.start();
        }
        // Serving the same name again replaces its bytes; one server answers every name a test
        // serves.
        served.put("/" + name, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Answers the image picker as the gallery would: the picked image's file path. */
    static void pickImage(Activity activity, File image) throws IOException {
        // A 4 by 4 PNG is enough to make a real image file; the parent folders are made first so
        // that the write succeeds.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        image.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(image);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pick(activity, image.getPath());
    }

    /** Answers the image picker with a file path, whether or not the file is there. */
    static void pick(Activity activity, String path) {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Gallery.path = path;
        // Takes the picker intent that the activity started, so a picker must have been launched
        // just before; the result is then delivered as RESULT_OK.
        Intent pick = nextStarted(activity);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        idle();
    }

    /**
     * Answers every query with one row holding path; the write methods do nothing.
     */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row has one value, so the caller must project exactly one column, or addRow
            // throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
