/*
 * Plays live TV channels listed in the Firebase Realtime Database in a full-screen VideoView.
 * loadChannels reads the "channels" node and keeps only channels that are enabled, in the saved
 * language and not mostly reported broken. Each kept channel goes into both allChannels, the full
 * loaded set, and channels, the list the adapter shows; filterChannels narrows channels by search
 * text without reloading. Each playback writes back to the channel: a prepared stream raises its
 * "unbroken" count, and a player error or a URL that cannot be set raises "broken". The toolbar,
 * filter button and channel grid are toggled by touch, back and the remote button, and hidden
 * again by delayed Handler posts.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.aspsine.multithreaddownload.DownloadException;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

/**
 * Taps on the channel grid come back through onMenuItemClick because the activity passes itself to
 * ChannelAdapter as the listener.
 */
public class TVActivity extends android.support.v7.app.AppCompatActivity implements MenuAdapter.OnMenuItemClickListener {

    VideoView videoView;
    RecyclerView channelView;
    ChannelAdapter channelAdapter;
    /**
     * The list shown by channelAdapter; loadChannels and filterChannels clear and refill it in
     * place, then call notifyDataSetChanged.
     */
    ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Everything kept by the last load; filterChannels rebuilds channels from it, so clearing the
     * search restores the full list.
     */
    ArrayList<Channel> allChannels = new ArrayList<>();
    ProgressWheel progressWheel;
    /**
     * Position in channels of the last channel passed to playChannel; onError uses it as the key
     * into brokenChannels.
     */
    int currentIndex;
    /** The channel being played; the list may change under currentIndex while it loads. */
    Channel currentChannel;
    /** The channel query being listened to, replaced on each load and dropped with the screen. */
    com.google.firebase.database.Query channelsQuery;
    /**
     * Kept with channelsQuery so that the listener can be detached before a reload and in
     * onDestroy.
     */
    com.google.firebase.database.ValueEventListener channelsListener;
    /**
     * Set by loadChannels and cleared by the first onDataChange, so later live updates from the
     * same listener are ignored until the next load.
     */
    boolean loading;
    RelativeLayout toolbar;
    /**
     * Set only by the on-screen back button; until then the hardware back key just toggles the
     * channel grid.
     */
    boolean exitRequested;
    /**
     * "na" means no category filter; any other value is a category label from the filter dialog
     * and is matched exactly against each channel's "category" field.
     */
    String category = "na";
    FloatingActionButton filterButton;
    String[] categories;
    String language;
    /**
     * True between onResume and onPause; toasts are shown only while it is true.
     */
    boolean isActive;
    /**
     * Positions already reported through onError, so a position raises "broken" at most once per
     * activity instance; it holds positions in channels, not channel ids.
     */
    ArrayList<Integer> brokenChannels = new ArrayList<>();
    /**
     * firstLoaded is set after each load so that the next playChannel skips hideListLater and the
     * new list stays up; channelsShown makes a load reveal the grid only once until a category
     * change resets it.
     */
    boolean firstLoaded, channelsShown;

    /**
     * The position indexes channels, the filtered list, so a tap made during a search plays the
     * item that was tapped; the intent is not used.
     */
    @Override
    public void onMenuItemClick(int position, Intent intent) {
        playChannel(position, 0, channels.get(position));
        channelView.setVisibility(View.GONE);
    }

    /**
     * tryset picks the stream: 0 is url, 1 is url2, 2 is url3, and any other value is url4.
     * currentIndex and currentChannel are set before anything can fail, so the prepared and error
     * listeners report against this channel.
     */
    void playChannel(final int position, final int tryset, final Channel channel){
        currentIndex = position;
        currentChannel = channel;
        //try the stream urls one after another
        try {
            String url;
            if (tryset == 0){
                url = channel.getUrl();
            }else if (tryset==1){
                url = channel.getUrl2();
            }else if (tryset==2){
                url = channel.getUrl3();
            }else{
                url = channel.getUrl4();
            }

            Log.d("Url", "Url is " + url);
            Uri uri = Uri.parse(url);

            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView.setVideoURI(uri);
            videoView.start();
            if (!firstLoaded){
                hideListLater();
            }else{
                firstLoaded = false;
            }
        }catch (Exception e){
            // An exception while parsing or setting this URL retries the same channel with the
            // next tryset, recursing while tryset is below 4. For example, a failure on url moves
            // on to url2.
            if (tryset < 4) {
                playChannel(position, tryset + 1, channel);
            }
            e.printStackTrace();
            //increment broken
            try {
                // The value written is the broken count loaded with the list plus one, for example
                // 7 becomes 8. It is a plain set, not a server-side increment.
                int curr = channels.get(position).getBrokenCount();
                curr = curr + 1;
                com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("channels")
                        .child(channels.get(position).getId()).child("broken").setValue(Integer.valueOf(curr));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // The grid is shown again so that another channel can be picked after a failure.
            if (!channelView.isShown()) channelView.setVisibility(View.VISIBLE);
        }
        // This toast shows whether or not setup failed; the player reports the outcome later
        // through its listeners.
        if (isActive) Toast.makeText(this, getString(R.string.please_wait_channel_loading), Toast.LENGTH_SHORT).show();
    }

    /**
     * cat must already be lowercase, because only the channel name is lowercased here. A channel
     * matches if its name contains cat or its number, as text, equals cat exactly: "12" matches
     * channel 12 and any name containing "12". An empty string matches every channel.
     */
    void filterChannels(String cat ){
        channels.clear();
        channelAdapter.notifyDataSetChanged();
        for (int i=0; i<allChannels.size(); i++){
            if (allChannels.get(i).getName().toLowerCase().contains(cat) || String.valueOf(allChannels.get(i).getChannelNo()).equals(cat)){
                channels.add(allChannels.get(i));
            }
        }
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches settings.xml from MyApplication.settingsXmlUrl into AppState.iptvSimpleDataDir,
     * creating the folder first. The callbacks only log, so a failed download is printed and
     * nothing else happens.
     */
    void downloadSettings(){
        File file = new File(AppState.iptvSimpleDataDir);
        if (!file.exists()){
            file.mkdirs();
        }

        com.aspsine.multithreaddownload.DownloadRequest task = new com.aspsine.multithreaddownload.DownloadRequest.Builder()
                .setName((CharSequence) "settings.xml")
                .setUri(MyApplication.settingsXmlUrl)
                .setFolder(file)
                .build();
        // The task is passed to DownloadManager under the tag "kodi".
        com.aspsine.multithreaddownload.DownloadManager.getInstance().download(task, "kodi", new com.aspsine.multithreaddownload.CallBack() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onConnecting() {

            }

            @Override
            public void onProgress(long l, long l1, int i) {
                Log.d("tot", "Total " + l1 + " PROG " + i + " fnisj " + l);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onDownloadPaused() {

            }

            @Override
            public void onDownloadCanceled() {

            }

            @Override
            public void onConnected(long l, boolean b) {
                Log.e("total" + l, "inRangeSupport" + b);
            }

            @Override
            public void onFailed(DownloadException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Hides the toolbar and filter button 10 seconds after the call. The post is never cancelled,
     * so an overlay brought back by a touch can still be hidden when an earlier post fires.
     */
    void hideOverlayLater(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
            }
        }, 10 * 1000);
    }

    /**
     * One second after a channel starts, the grid is hidden so that the video is unobstructed.
     */
    void hideListLater(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                channelView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Builds the query: with category "na" it reads all channels ordered by channel_no, otherwise
     * only those whose category equals the chosen label. The old listener is detached before the
     * new one is attached, so at most one live listener feeds the lists.
     */
    void loadChannels(){
        loading = true;
        progressWheel.setVisibility(View.VISIBLE);
        com.google.firebase.database.DatabaseReference databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        com.google.firebase.database.Query ref;
        if (category.equals("na")) {
            ref = databaseReference.child("channels").orderByChild("channel_no");
        }else{
            ref = databaseReference.child("channels").orderByChild("category").equalTo(category);
        }
        if (channelsQuery != null) channelsQuery.removeEventListener(channelsListener);
        channelsQuery = ref;
        channelsListener = ref.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                // Only the first snapshot after a load is applied; both lists are cleared before
                // they are refilled, so a reload replaces the lists rather than adding to them.
                if (loading) {
                    loading = false;
                    channels.clear();
                    allChannels.clear();
                    channelAdapter.notifyDataSetChanged();
                    for (com.google.firebase.database.DataSnapshot shot : dataSnapshot.getChildren()) {
                        Log.d("Shot", "Shot " + shot);
                        // Children without an "image" child are skipped. The rest are read on the
                        // assumption that channel_no, id, url, broken, name and status are always
                        // present.
                        if (shot.hasChild("image")) {
                            Channel channel = new Channel();
                            channel.setChannelNo(Integer.parseInt(shot.child("channel_no").getValue().toString()));
                            channel.setId(shot.child("id").getValue().toString());
                            channel.setUrl(shot.child("url").getValue().toString());
                            channel.setBrokenCount(Integer.parseInt(shot.child("broken").getValue().toString()));
                            channel.setName(shot.child("name").getValue().toString());
                            channel.setImageUrl(shot.child("image").getValue().toString());
                            if (shot.hasChild("unbroken")){
                                channel.setUnbrokenCount(Integer.parseInt(shot.child("unbroken").getValue().toString()));
                            }else{
                                channel.setUnbrokenCount(0);
                            }
                            if (shot.hasChild("language")) channel.setLanguage(shot.child("language").getValue().toString());
                            if (shot.hasChild("username")) channel.setUsername(shot.child("username").getValue().toString());
                            if (shot.hasChild("url2")) channel.setUrl2(shot.child("url2").getValue().toString());
                            if (shot.hasChild("url3")) channel.setUrl3(shot.child("url3").getValue().toString());
                            if (shot.hasChild("url4")) channel.setUrl4(shot.child("url4").getValue().toString());
                            //show only if enabled
                            if ((boolean) shot.child("status").getValue()) {
                                //and also if language is correct
                                if (shot.hasChild("language") && shot.child("language").getValue().toString().equalsIgnoreCase(language)) {
                                    //hide channels that are mostly reported broken
                                    if (channel.getBrokenCount() > 100) {
                                        // The broken share is only checked once a channel has more
                                        // than 100 broken reports. Example: 150 broken and 50
                                        // unbroken gives a total of 200 and 75%, which is above
                                        // 60, so the channel is hidden; 150 broken and 150
                                        // unbroken gives 50%, so it is kept.
                                        int total = channel.getBrokenCount() + channel.getUnbrokenCount();
                                        double per = (((float) channel.getBrokenCount() / (float) total) * 100);
                                        if (per > 60) {
                                            Log.d("Hide", "Hiding this channel too");
                                        } else {
                                            channels.add(channel);
                                            allChannels.add(channel);
                                        }
                                    } else {
                                        channels.add(channel);
                                        allChannels.add(channel);
                                    }
                                }else{
                                    Log.e("TV", "Lang issue " + shot);
                                }
                            }else{
                                Log.e("TV", "Lang issue " + shot);
                            }
                        }
                    }
                    if (channelAdapter !=null) channelAdapter.notifyDataSetChanged();
                    progressWheel.setVisibility(View.GONE);
                    // Tells the next playChannel to leave the freshly shown grid on screen.
                    firstLoaded = true;

                    if (channelView!=null && !channelsShown){
                        channelsShown = true;
                        channelView.setVisibility(View.VISIBLE);
                    }

                    // The first channel is played automatically only if nothing is playing, so a
                    // category change during playback keeps the current stream running.
                    if (channels.size() > 0 && videoView!=null && !videoView.isPlaying()) {
                        playChannel(0, 0, channels.get(0));
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                Log.d("Data", "onCancel");
            }
        });
    }

    /**
     * The grid is toggled until exitRequested is set by the back button; only then does the
     * default behaviour run and leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (!exitRequested) {
            if (!channelView.isShown()){
                channelView.setVisibility(View.VISIBLE);
            }else{
                channelView.setVisibility(View.GONE);
            }
        }else{
            super.onBackPressed();
        }
    }

    /**
     * The adapter and player listeners are all set up here, before loadChannels runs one second
     * later; onDataChange needs channelAdapter to exist when it notifies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // Counts how many times this screen has been opened, under "tv_count".
        Prefs.putInt(this, "tv_count", Prefs.getInt(this, "tv_count") + 1);

        // Index 0 stands for all channels; the filter dialog maps that index to "na" and every
        // other index to its label text.
        categories = new String[8];
        categories[0] = getString(R.string.all);
        categories[1] = getString(R.string.news);
        categories[2] = getString(R.string.sports);
        categories[3] = getString(R.string.religious);
        categories[4] = getString(R.string.music);
        categories[5] = getString(R.string.info);
        categories[6] = getString(R.string.entertainment);
        categories[7] = getString(R.string.others);

        progressWheel = (ProgressWheel)findViewById(R.id.progressBar);
        videoView = (VideoView) findViewById(R.id.video_view);
        channelView = (RecyclerView)findViewById(R.id.recyclerView);
        ImageButton back = (ImageButton)findViewById(R.id.back);
        ImageView remote = (ImageView)findViewById(R.id.remote);

        // loadChannels drops channels whose "language" does not match this saved value, ignoring
        // case, and also drops channels that have no "language".
        language = Prefs.getString(this, "lang");

        filterButton = (FloatingActionButton) findViewById(R.id.filters);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selected = 0;
                for (int i=0; i<categories.length; i++){
                    if (category.equalsIgnoreCase(categories[i])){
                        selected = i;
                    }
                }
                new com.afollestad.materialdialogs.MaterialDialog.Builder(TVActivity.this)
                        .title("Filter Channels")
                        .items(categories)
                        .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Reset so that the list loaded for the new category is shown.
                                channelsShown = false;
                                if (which == 0) {
                                    category = "na";

                                    loadChannels();
                                } else {
                                    // The label text is used directly in the query, so it must
                                    // equal the database's category value exactly.
                                    category = text.toString();

                                    loadChannels();
                                }
                            }
                        }).show();
            }
        });

        //download settings if activated
        if (MyApplication.isActivated()) {
            downloadSettings();
        }

        //register listeners
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag first makes onBackPressed take the exit branch instead of
                // toggling the grid.
                exitRequested = true;
                onBackPressed();
            }
        });
        remote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!channelView.isShown()){
                    channelView.setVisibility(View.VISIBLE);
                }else{
                    channelView.setVisibility(View.GONE);
                }
            }
        });
        EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit filters again from allChannels, so deleting characters widens the
                // results.
                filterChannels(editable.toString().toLowerCase());
            }
        });

        channelAdapter = new ChannelAdapter(this, channels, this);
        // Two rows that scroll horizontally, because the span count applies across the horizontal
        // orientation.
        GridLayoutManager lLayout = new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false);
        channelView.setLayoutManager(lLayout);
        channelView.setAdapter(channelAdapter);

        // Every successful prepare writes unbroken = the loaded count + 1 for currentChannel, so
        // replaying a channel writes the same value again until the list is reloaded.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                int curr = currentChannel.getUnbrokenCount();
                curr = curr + 1;
                com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("channels")
                        .child(currentChannel.getId()).child("unbroken").setValue(Integer.valueOf(curr));
            }
        });
        // Touch toggles the overlay and grid together. Returning false leaves the touch
        // unconsumed, so VideoView still handles it.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!toolbar.isShown()) {
                    toolbar.setVisibility(View.VISIBLE);
                    filterButton.setVisibility(View.VISIBLE);
                    channelView.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                    filterButton.setVisibility(View.GONE);
                    if (channelView.isShown()) channelView.setVisibility(View.GONE);
                }

                return false;
            }
        });
        // Returning true marks the error as handled, so VideoView skips its own error handling.
        // The broken report is sent only on the first error for a position.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (!brokenChannels.contains(currentIndex)){
                    //increment broken
                    int curr = currentChannel.getBrokenCount();
                    curr = curr + 1;
                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("channels")
                            .child(currentChannel.getId()).child("broken").setValue(Integer.valueOf(curr));

                    brokenChannels.add(currentIndex);
                }
                if (isActive) Toast.makeText(TVActivity.this, "Channel is offline--report submitted!", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        //also load channels in bg and play first channel

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlayLater();
                try{
                    loadChannels();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1 * 1000);
        if (isActive) Toast.makeText(this, getString(R.string.please_wait_channel_loading), Toast.LENGTH_SHORT).show();

        // Users without a registered username are asked for one; createUsername checks whether the
        // name is taken.
        if (!MyApplication.userRegistered) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title(R.string.create_user)
                    .content(R.string.username_msg)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.input_hint_username, R.string.input_prefill, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                            createUsername(input.toString());
                        }
                    }).show();
        }
    }

    /**
     * Looks up users whose "username" equals the input. If none exists, the name is stored under
     * this device's id; otherwise the user is told and prompted again, and the next input repeats
     * the check.
     */
    void createUsername(final String username){
        final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        ref.child("users").orderByChild("username").equalTo(username).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Skips the write if registration already succeeded while this query was in
                // flight.
                if (!MyApplication.userRegistered) {
                    if (!dataSnapshot.exists()) {
                        MyApplication.userRegistered = true;
                        // The node is keyed by device id, so registering again from the same
                        // device overwrites the same entry.
                        ref.child("users").child(Prefs.getDeviceId(TVActivity.this)).child("username").setValue((Object) username);
                        ref.child("users").child(Prefs.getDeviceId(TVActivity.this)).child("device_id").setValue((Object) Prefs.getDeviceId(TVActivity.this));
                    } else {
                        Toast.makeText(TVActivity.this, getString(R.string.username_exist), Toast.LENGTH_SHORT).show();
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(TVActivity.this)
                                .title("Create Username")
                                .content("Please enter a username")
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input(R.string.input_hint_username, R.string.input_prefill, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                        createUsername(input.toString());
                                    }
                                }).show();
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaching the listener stops further snapshots from reaching this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (channelsQuery != null) channelsQuery.removeEventListener(channelsListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Feeds the app-wide flag that MyApplication.isResumed reports; clearing isActive stops
        // the toasts while the screen is in the background.
        MyApplication.setPaused();
        videoView.pause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setResumed();
        videoView.resume();
        isActive = true;
    }
}
