/*
 * MainActivity builds its six tabs from two parallel arrays, one of page fragments and one of
 * title string ids, through an inline FragmentPagerAdapter. Intents arrive in onCreate, which
 * checks the "activate" extra and may open ActivationActivity at once. The toolbar menu opens
 * three further screens. onResume and onPause copy the activity's visibility into the static
 * resumed flag and into MyApplication, where code that holds no reference to this activity can
 * read it.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The home screen that Splash opens: the app's pages as tabs, and a menu for the screens that no
 * page opens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Written only by onPause and onResume, so it is true between them; being static, it outlives
     * the instance, which is why AppTest resets it before each test.
     */
    public static boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The arrays are parallel: pages[i] is titled by titles[i], and getCount uses
        // pages.length, so a page added without a matching title makes getPageTitle throw
        // ArrayIndexOutOfBoundsException. The fragments are created once per onCreate and handed
        // back whenever the adapter asks for that position.
        final Fragment[] pages = {new ConfiguratorMenuFragment(), new KodiToolsFragment(), new TvMenuFragment(),
                new TutorialFragment(), new RemoveAddonFragment(), new ContactFragment()};
        final int[] titles = {R.string.tab_configurator, R.string.tab_kodi_tools, R.string.tab_tv,
                R.string.tab_tutorials, R.string.tab_remove_addons, R.string.tab_contact};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before the TabLayout call below, because the tabs take their
        // count and labels from getCount and getPageTitle.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // TvMenuFragment's trial dialog sets this extra on a new MainActivity, so the activation
        // screen opens straight away; a missing extra reads as false.
        if (getIntent().getBooleanExtra("activate", false)) {
            showActivationFragment();
        }
    }

    /**
     * Public so that pages can call it through getActivity(); each call starts a new
     * ActivationActivity.
     */
    public void showActivationFragment() {
        startActivity(new Intent(this, ActivationActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_build) {
            startActivity(new Intent(this, AddBuildActivity.class));
        } else if (item.getItemId() == R.id.action_add_channel) {
            startActivity(new Intent(this, AddChannelActivity.class));
        } else if (item.getItemId() == R.id.action_subscribe) {
            startActivity(new Intent(this, SubscribeActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Only the three handled ids reach here, and they consume the event; every other id is
        // left to the superclass.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Both flags change after super.onPause, so after a pause they are false until the next
        // onResume.
        MyApplication.setPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        MyApplication.setResumed();
    }
}
