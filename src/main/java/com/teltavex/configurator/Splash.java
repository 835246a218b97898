/*
 * Runs the launch screen. It signs in to Firebase anonymously when no user exists and checks Play
 * services. It then starts a one-second timer while Firebase queries load the device's activation
 * record, the link table and the user record. The activation and link loaders each clear a pending
 * flag from their callbacks, and the timer thread polls those two flags. Once both are cleared it
 * opens BuildsList (when the launch intent carries update=true) or MainActivity and finishes. If
 * the flags stay set past 80 ticks while MyApplication reports the app resumed, an error dialog is
 * shown instead, and the shared launched flag allows only one of these outcomes.
 */
package com.teltavex.configurator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;

public class Splash extends AppCompatActivity {
    /**
     * Incremented on every tick on the timer thread and compared with 80 to decide the timeout.
     */
    int elapsedTicks = 0;
    /**
     * Cleared by both callbacks of checkActivation; while it is true the timer will not open the
     * next screen.
     */
    boolean activationPending = true;
    /**
     * Cleared by either loadLinks callback, or at once by loadCachedLinks; checkActivation only
     * applies the points extension once it is false.
     */
    boolean configPending = true;
    long startTime = 0;
    /**
     * Set before the timer task cancels itself, so the launch branch and the timeout branch can
     * each fire at most once between them.
     */
    boolean launched;
    /**
     * Signed in anonymously from onCreate when no current user exists; also used to add and remove
     * authListener.
     */
    private FirebaseAuth authInstance;
    /**
     * Only logs sign-in state; added in onStart and removed in onStop so it is active only while
     * the activity is visible.
     */
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Created in startTimer and cancelled in onDestroy; stays null if startTimer never ran.
     */
    private Timer timer;

    /**
     * Returns true only when Play services report success. Any other result returns false, with
     * the library's error dialog shown first when the error is one the user can resolve.
     */
    public boolean isPlayServicesAvailable(final Activity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        boolean success;
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // 0 is ConnectionResult.SUCCESS.
        if (result == 0) {
            success = true;
        } else {
            // A non-resolvable error shows no dialog here, so the caller's own dialog is the only
            // thing the user sees.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(context, result, 2404).show();
            }
            success = false;
        }
        return success;
    }

    /**
     * Must run only once per activity, since each call creates a new Timer and starts a fresh set
     * of Firebase queries.
     */
    void startTimer() {
        timer = new Timer();

        // Ticks once per second until activation and links are loaded; after 80 ticks
        // an error dialog is shown if the app is in the foreground.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // With a 0 ms delay and a 1000 ms period, the first tick counts as 1, so the
                // timeout branch can first pass on tick 81.
                elapsedTicks = elapsedTicks + 1;

                // This runs on the timer thread, and both flags are written from Firebase
                // callbacks, so the check is repeated every second until both have flipped.
                if (!activationPending && !configPending && !launched) {
                    final Intent intent;
                    // The update extra of the intent that started Splash picks the target: true
                    // goes to BuildsList with the extra passed on and the update notification
                    // cancelled; absent or false goes to MainActivity.
                    if (getIntent().getBooleanExtra("update", false)) {
                        // launched is set and the task cancelled before the activity starts, so
                        // any later tick skips both branches.
                        launched = true;
                        cancel();
                        NotificationHelper.cancelUpdateNotification(Splash.this);
                        intent = new Intent(Splash.this, BuildsList.class);

                        intent.putExtra("update", true);

                        startActivity(intent);
                        finish();
                    } else {
                        launched = true;
                        cancel();

                        intent = new Intent(Splash.this, MainActivity.class);

                        startActivity(intent);
                        finish();
                    }

                } else if (elapsedTicks > 80 && !launched && MyApplication.isResumed()) {
                    launched = true;
                    cancel();

                    // The timer thread is not the UI thread, so the dialog is built on the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialDialog.Builder(Splash.this)
                                    .title(R.string.error_title)
                                    .content(R.string.error_content)
                                    .positiveText("Ok")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog
                                                              dialog, DialogAction which) {
                                            dialog.dismiss();
                                            // Closing the dialog finishes Splash; nothing here
                                            // retries the loading.
                                            Splash.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        }, 0, 1000);
        // The queries start after the timer is scheduled, so the 80-tick limit covers their whole
        // duration.
        checkActivation();
        // Any stored activation video link other than "na" (compared ignoring case) selects the
        // cached path, which clears configPending synchronously; otherwise the links are fetched
        // from Firebase.
        if (!Prefs.getString(this, "ACTIVATION_VIDEO_LINK").equalsIgnoreCase("na")) {
            loadCachedLinks();
        } else {
            loadLinks();
        }
        Log.e("Activation", "Act " + 7884000000L);
    }

    /**
     * Finds users whose device_id equals this device's id and copies the match into MyApplication.
     * The timer does not wait for this, so the next screen can open before it returns.
     */
    void loadUserData() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.child("users").orderByChild("device_id").equalTo(Prefs.getDeviceId(this)).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                Iterable<DataSnapshot> chatPosts = snapshot.getChildren();
                // No match marks the user as unregistered; the loop below then has no children to
                // visit.
                if (!snapshot.exists()) {

                    MyApplication.userRegistered = false;
                }


                // With several matching records, the last child's username and blocked value win.
                for (DataSnapshot postSnapshot : chatPosts) {

                    MyApplication.username = postSnapshot.child("username").getValue().toString();
                    MyApplication.userRegistered = true;
                    // blocked is only overwritten when the record has that child, so a record
                    // without it leaves MyApplication.blocked unchanged.
                    if (postSnapshot.hasChild("blocked")) {
                        MyApplication.blocked = (boolean) postSnapshot.child("blocked").getValue();
                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Logs the Base64 form of the SHA digest ("SHA" names SHA-1 in the standard providers) of each
     * signing certificate of this package. Flag 0 is Base64.DEFAULT, which ends the text with a
     * newline; every failure is only logged.
     */
    void printKeyHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), 0)));
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Called from onCreate only when there is no current Firebase user. The listener is bound to
     * this activity, so the Task API drops it when the activity stops. Success only logs, and the
     * splash flow goes on either way.
     */
    void signInAnonymously() {
        authInstance.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "signInAnonymously", task.getException());
                            Toast.makeText(Splash.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reads every child under links/sources and stores each url by its id in both MyApplication
     * and Prefs, so later launches can take the loadCachedLinks path.
     */
    void loadLinks() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        // addValueEventListener stays registered, so a later change under this node runs the
        // callback again and rewrites the values.
        databaseReference.child("links").child("sources").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {


                Log.d("Snap", "Shot " + snapshot);

                Iterable<DataSnapshot> chatPosts = snapshot.getChildren();

                // Each child is read through its id and url children; ids not matched below are
                // skipped.
                for (DataSnapshot postSnapshot : chatPosts) {
                    if (postSnapshot.child("id").getValue().toString().equals("99")) {

                        MyApplication.chatUrl = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "CHAT_URL", postSnapshot.child("url").getValue().toString());
                    } else if (postSnapshot.child("id").getValue().toString().equals("2")) {

                        MyApplication.subscribeTvLink = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "SUBSCRIBE_TV_LINK", postSnapshot.child("url").getValue().toString());

                    } else if (postSnapshot.child("id").getValue().toString().equals("3")) {

                        MyApplication.activationVideoLink = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "ACTIVATION_VIDEO_LINK", postSnapshot.child("url").getValue().toString());

                    } else if (postSnapshot.child("id").getValue().toString().equals("4")) {

                        MyApplication.tvDemoLink = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "TV_DEMO_LINK", postSnapshot.child("url").getValue().toString());

                    } else if (postSnapshot.child("id").getValue().toString().equals("5")) {

                        MyApplication.settingsXmlUrl = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "SETTINGS_XML", postSnapshot.child("url").getValue().toString());

                    } else if (postSnapshot.child("id").getValue().toString().equals("6")) {

                        MyApplication.newDemoLink = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "NEW_DEMO_LINK", postSnapshot.child("url").getValue().toString());

                    } else if (postSnapshot.child("id").getValue().toString().equals("7")) {

                        // Ids 3 and 7 both write activationVideoLink and ACTIVATION_VIDEO_LINK, so
                        // whichever comes later in the snapshot wins.
                        MyApplication.activationVideoLink = postSnapshot.child("url").getValue().toString();
                        Prefs.putString(Splash.this, "ACTIVATION_VIDEO_LINK", postSnapshot.child("url").getValue().toString());

                    }
                }
                // Cleared only after the loop, so the timer never opens the next screen with half
                // of the links filled in.
                configPending = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read still clears the flag, so the timer moves on with whatever link
                // fields are already set rather than waiting for the timeout.
                configPending = false;
            }
        });
    }

    /**
     * Copies the six link keys saved by loadLinks from Prefs into MyApplication and clears
     * configPending at once, with no network call.
     */
    void loadCachedLinks() {
        MyApplication.chatUrl = Prefs.getString(this, "CHAT_URL");
        MyApplication.subscribeTvLink = Prefs.getString(this, "SUBSCRIBE_TV_LINK");
        MyApplication.activationVideoLink = Prefs.getString(this, "ACTIVATION_VIDEO_LINK");
        MyApplication.tvDemoLink = Prefs.getString(this, "TV_DEMO_LINK");
        MyApplication.settingsXmlUrl = Prefs.getString(this, "SETTINGS_XML");
        MyApplication.newDemoLink = Prefs.getString(this, "NEW_DEMO_LINK");

        configPending = false;
        // Runs after every value has already been read into MyApplication.
        Prefs.clearCache(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d("android_id", "" + Prefs.getDeviceId(this));
        final TextView heading = (TextView) findViewById(R.id.heading);

        Typeface font = Typeface.createFromAsset(getAssets(), "moon.otf");
        heading.setTypeface(font);

        authInstance = FirebaseAuth.getInstance();

        // first_load is written on the first run, so the 9-second message is scheduled only on a
        // run where the key was absent.
        if (!Prefs.hasKey(this, "first_load")) {

            Prefs.putBoolean(this, "first_load", true);
            // Created on the main thread during onCreate, so the delayed text change runs on the
            // UI thread.
            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            heading.setText("Please be patient loading app first time could take longer than usual");
                        }
                    }, 9000);
        }


        com.aspsine.multithreaddownload.DownloadManager.getInstance().pauseAll();


        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d("Firebase", "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d("Firebase", "onAuthStateChanged:signed_out");
                }
            }
        };
        boolean hasUser = FirebaseAuth.getInstance().getCurrentUser() != null;
        if (!hasUser) {
            signInAnonymously();
        }

        // When Play services are unavailable, the timer starts only if the user chooses Continue;
        // Exit finishes the activity without loading anything.
        if (isPlayServicesAvailable(this)) {
            startTimer();
        } else {
            new MaterialDialog.Builder(Splash.this)
                    .title(R.string.title_play_service)
                    .content(R.string.content_play_services)
                    .positiveText(R.string.continue_text)
                    .negativeText(R.string.exit)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            startTimer();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Splash.this.finish();
                        }
                    })
                    .show();
        }


        // These two calls run whichever way the Play services check goes, even while its dialog is
        // still open.
        loadUserData();

        printKeyHashes();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, so the timer thread no longer opens activities or
        // dialogs for a destroyed Splash.
        super.onDestroy();
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The paused/resumed state in MyApplication decides whether the timer may show its timeout
        // dialog.
        MyApplication.setPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setResumed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the listener is registered only while the activity
        // is started.
        authInstance.addAuthStateListener(authListener);

    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            authInstance.removeAuthStateListener(authListener);
        }
    }

    /**
     * Queries activation records whose device_id matches this device and creates one if none
     * exist. It reads the UPTO expiry into MyApplication and, when enough points are held, moves
     * UPTO forward. activationPending is cleared on both success and cancel.
     */
    void checkActivation() {

        final String deviceId = Prefs.getDeviceId(this);


        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

        ref.child("activation").orderByChild("device_id").equalTo(deviceId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Iterable<DataSnapshot> chatPosts = snapshot.getChildren();


                // With no record, one is written under activation/<deviceId>: DATE is the text of
                // the current Timestamp, UPTO equals now, and state is "false".
                if (!snapshot.exists()) {
                    Log.d("Saving", "Now Saving data ---- Basically reg info");
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    final long date = System.currentTimeMillis();
                    ref.child("activation").child(deviceId).child("DATE").setValue((Object) timestamp.toString());
                    ref.child("activation").child(deviceId).child("UPTO").setValue(date);
                    ref.child("activation").child(deviceId).child("device_id").setValue((Object) deviceId);
                    ref.child("activation").child(deviceId).child("state").setValue((Object) "false");
                    Prefs.putBoolean(Splash.this, "activated", false);
                    MyApplication.debugEnabled = false;
                    MyApplication.lastSyncTime = date;


                }
                for (DataSnapshot postSnapshot : chatPosts) {
                    Log.d("Snap", "Activation Shot " + postSnapshot);
                    // debugEnabled is true only while UPTO is still in the future: UPTO = now +
                    // 1000 gives true, UPTO = now gives false.
                    if (postSnapshot.hasChild("UPTO")) {

                        MyApplication.debugEnabled = Long.parseLong(postSnapshot.child("UPTO").getValue().toString()) > System.currentTimeMillis();
                        MyApplication.lastSyncTime = Long.parseLong(postSnapshot.child("UPTO").getValue().toString());
                    }
                }

                // The extension runs only if the links finished loading before this callback. On
                // the cached path configPending is already false; on the network path it depends
                // on which callback arrives first.
                if (!configPending) {
                    if (MyApplication.points >= 3) {
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        long date = System.currentTimeMillis();

                        // The new expiry counts from the later of now and the current UPTO, so
                        // time that is left is kept: with now = 1,000 and lastSyncTime = 5,000,
                        // upto = 5,000 + 7884000000.
                        if (MyApplication.lastSyncTime > date) {
                            date = MyApplication.lastSyncTime;
                        }
                        final long upto = date + 7884000000L;
                        // Every field is written under the child keyed by deviceId, the same node
                        // that is created when no record exists.
                        ref.child("activation").child(deviceId).child("DATE").setValue((Object) timestamp.toString());
                        ref.child("activation").child(deviceId).child("UPTO").setValue(upto);
                        ref.child("activation").child(deviceId).child("device_id").setValue((Object) deviceId);
                        ref.child("activation").child(deviceId).child("method").setValue((Object) "Free Code");
                        ref.child("activation").child(deviceId).child("payment_id").setValue((Object) "POINTS");
                        ref.child("activation").child(deviceId).child("state").setValue((Object) "true");
                        MyApplication.debugEnabled = false;
                        Prefs.putBoolean(Splash.this, "activated", false);
                        MyApplication.lastSyncTime = upto;
                    }

                }
                activationPending = false;

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Data", "onCancel");
                // A cancelled query still clears the flag so the timer can go on, and the stored
                // activated flag is set to false.
                activationPending = false;
                Prefs.putBoolean(Splash.this, "activated", false);

            }

        });

    }

}
