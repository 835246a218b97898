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

public class TVActivity extends android.support.v7.app.e implements MenuAdapter.OnMenuItemClickListener {

    VideoView videoView;
    RecyclerView channelView;
    ChannelAdapter channelAdapter;
    ArrayList<Channel> channels = new ArrayList<>();
    ArrayList<Channel> allChannels = new ArrayList<>();
    ProgressWheel progressWheel;
    int currentIndex;
    boolean loading;
    RelativeLayout toolbar;
    boolean exitRequested;
    String category = "na";
    FloatingActionButton filterButton;
    String[] categories;
    String language;
    boolean isActive;
    ArrayList<Integer> brokenChannels = new ArrayList<>();
    boolean firstLoaded, channelsShown;

    @Override
    public void onMenuItemClick(int position, Intent intent) {
        playChannel(position, 0, channels.get(position));
        channelView.setVisibility(View.GONE);
    }

    void playChannel(final int position, final int tryset, final Channel channel){
        currentIndex = position;
        //try the stream urls one after another
        try {
            String url;
            if (tryset == 0){
                url = channel.getLogoUrl();
            }else if (tryset==1){
                url = channel.getCategory();
            }else if (tryset==2){
                url = channel.getStreamUrl();
            }else{
                url = channel.getGuideId();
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
            if (tryset < 4) {
                playChannel(position, tryset + 1, channel);
            }
            e.printStackTrace();
            //increment broken
            try {
                int curr = channels.get(position).getViewCount();
                curr = curr + 1;
                com.google.firebase.database.e.a().b().a("channels")
                        .a(channels.get(position).getId()).a("broken").a(Integer.valueOf(curr));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            if (!channelView.isShown()) channelView.setVisibility(View.VISIBLE);
        }
        if (isActive) Toast.makeText(this, getString(R.string.please_wait_channel_loading), Toast.LENGTH_SHORT).show();
    }

    void filterChannels(String cat ){
        channels.clear();
        channelAdapter.e();
        for (int i=0; i<allChannels.size(); i++){
            if (allChannels.get(i).getName().toLowerCase().contains(cat) || String.valueOf(allChannels.get(i).getPosition()).equals(cat)){
                channels.add(allChannels.get(i));
            }
        }
        channelAdapter.e();
    }

    void downloadSettings(){
        File file = new File(AppState.iptvSimpleDataDir);
        if (!file.exists()){
            file.mkdirs();
        }

        com.aspsine.multithreaddownload.e task = new com.aspsine.multithreaddownload.e.a()
                .a((CharSequence) "settings.xml")
                .a(MyApplication.transactionId)
                .a(file)
                .a();
        com.aspsine.multithreaddownload.d.a().a(task, "kodi", new com.aspsine.multithreaddownload.a() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void a(long l, long l1, int i) {
                Log.d("tot", "Total " + l1 + " PROG " + i + " fnisj " + l);
            }

            @Override
            public void c() {

            }

            @Override
            public void d() {

            }

            @Override
            public void e() {

            }

            @Override
            public void a(long l, boolean b) {
                Log.e("total" + l, "inRangeSupport" + b);
            }

            @Override
            public void a(DownloadException e) {
                e.printStackTrace();
            }
        });
    }

    void hideOverlayLater(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
            }
        }, 10 * 1000);
    }

    void hideListLater(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                channelView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    void loadChannels(){
        loading = true;
        progressWheel.setVisibility(View.VISIBLE);
        com.google.firebase.database.c databaseReference = com.google.firebase.database.e.a().b();
        com.google.firebase.database.i ref;
        if (category.equals("na")) {
            ref = databaseReference.a("channels").e("channel_no");
        }else{
            ref = databaseReference.a("channels").e("category").d(category);
        }
        ref.a(new com.google.firebase.database.l() {
            @Override
            public void a(com.google.firebase.database.a dataSnapshot) {

                if (loading) {
                    loading = false;
                    channels.clear();
                    allChannels.clear();
                    channelAdapter.e();
                    for (com.google.firebase.database.a shot : dataSnapshot.e()) {
                        Log.d("Shot", "Shot " + shot);
                        if (shot.b("image")) {
                            Channel channel = new Channel();
                            channel.setChannelNo(Integer.parseInt(shot.a("channel_no").b().toString()));
                            channel.setId(shot.a("id").b().toString());
                            channel.setUrl(shot.a("url").b().toString());
                            channel.setBroken(Integer.parseInt(shot.a("broken").b().toString()));
                            channel.setName(shot.a("name").b().toString());
                            channel.setImage(shot.a("image").b().toString());
                            if (shot.b("unbroken")){
                                channel.setUnbroken(Integer.parseInt(shot.a("unbroken").b().toString()));
                            }else{
                                channel.setUnbroken(0);
                            }
                            if (shot.b("language")) channel.setLanguage(shot.a("language").b().toString());
                            if (shot.b("username")) channel.setUsername(shot.a("username").b().toString());
                            if (shot.b("url2")) channel.setUrl2(shot.a("url2").b().toString());
                            if (shot.b("url3")) channel.setUrl3(shot.a("url3").b().toString());
                            if (shot.b("url4")) channel.setUrl4(shot.a("url4").b().toString());
                            //show only if enabled
                            if ((boolean) shot.a("status").b()) {
                                //and also if language is correct
                                if (shot.b("language") && shot.a("language").b().toString().equalsIgnoreCase(language)) {
                                    //hide channels that are mostly reported broken
                                    if (channel.getViewCount() > 100) {
                                        int total = channel.getViewCount() + channel.getDuration();
                                        double per = (((float) channel.getViewCount() / (float) total) * 100);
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
                    if (channelAdapter !=null) channelAdapter.e();
                    progressWheel.setVisibility(View.GONE);
                    firstLoaded = true;

                    if (channelView!=null && !channelsShown){
                        channelsShown = true;
                        channelView.setVisibility(View.VISIBLE);
                    }

                    if (channels.size() > 0 && videoView!=null && !videoView.isPlaying()) {
                        playChannel(0, 0, channels.get(0));
                    }
                }
            }

            @Override
            public void a(com.google.firebase.database.b databaseError) {
                Log.d("Data", "onCancel");
            }
        });
    }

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

        Prefs.putInt(this, "tv_count", Prefs.getInt(this, "tv_count") + 1);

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
                new com.afollestad.materialdialogs.f.a(TVActivity.this)
                        .a("Filter Channels")
                        .a(categories)
                        .a(new com.afollestad.materialdialogs.f.e() {
                            @Override
                            public void a(com.afollestad.materialdialogs.f dialog, View view, int which, CharSequence text) {
                                channelsShown = false;
                                if (which == 0) {
                                    category = "na";

                                    loadChannels();
                                } else {
                                    category = text.toString();

                                    loadChannels();
                                }
                            }
                        }).d();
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
                filterChannels(editable.toString().toLowerCase());
            }
        });

        channelAdapter = new ChannelAdapter(this, channels, this);
        GridLayoutManager lLayout = new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false);
        channelView.setLayoutManager(lLayout);
        channelView.setAdapter(channelAdapter);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                int curr = channels.get(currentIndex).getViewCount();
                curr = curr + 1;
                com.google.firebase.database.e.a().b().a("channels")
                        .a(channels.get(currentIndex).getId()).a("unbroken").a(Integer.valueOf(curr));
            }
        });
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
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (!brokenChannels.contains(currentIndex)){
                    //increment broken
                    int curr = channels.get(currentIndex).getViewCount();
                    curr = curr + 1;
                    com.google.firebase.database.e.a().b().a("channels")
                            .a(channels.get(currentIndex).getId()).a("broken").a(Integer.valueOf(curr));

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

        if (!MyApplication.updateAvailable) {
            new com.afollestad.materialdialogs.f.a(this)
                    .a(R.string.create_user)
                    .b(R.string.username_msg)
                    .f(InputType.TYPE_CLASS_TEXT)
                    .a(R.string.input_hint_username, R.string.input_prefill, new com.afollestad.materialdialogs.f.d() {
                        @Override
                        public void a(com.afollestad.materialdialogs.f dialog, CharSequence input) {
                            createUsername(input.toString());
                        }
                    }).d();
        }
    }

    void createUsername(final String username){
        final com.google.firebase.database.c ref = com.google.firebase.database.e.a().b();
        ref.a("users").e("username").d(username).b(new com.google.firebase.database.l() {
            @Override
            public void a(com.google.firebase.database.a dataSnapshot) {
                if (!MyApplication.updateAvailable) {
                    if (!dataSnapshot.a()) {
                        MyApplication.updateAvailable = true;
                        ref.a("users").a(Prefs.getDeviceId(TVActivity.this)).a("username").a((Object) username);
                        ref.a("users").a(Prefs.getDeviceId(TVActivity.this)).a("device_id").a((Object) Prefs.getDeviceId(TVActivity.this));
                    } else {
                        Toast.makeText(TVActivity.this, getString(R.string.username_exist), Toast.LENGTH_SHORT).show();
                        new com.afollestad.materialdialogs.f.a(TVActivity.this)
                                .a("Create Username")
                                .b("Please enter a username")
                                .f(InputType.TYPE_CLASS_TEXT)
                                .a(R.string.input_hint_username, R.string.input_prefill, new com.afollestad.materialdialogs.f.d() {
                                    @Override
                                    public void a(com.afollestad.materialdialogs.f dialog, CharSequence input) {
                                        createUsername(input.toString());
                                    }
                                }).d();
                    }
                }
            }

            @Override
            public void a(com.google.firebase.database.b databaseError) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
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
