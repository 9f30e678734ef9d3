/*
 * Hosts two tabs, hubs and invites, in a ViewPager linked to a TabLayout, and picks the starting
 * tab from the "tab" intent extra. It sets up the navigation drawer when created, attaches it on
 * resume, detaches its receiver on pause and resets it on destroy. As the hub list's listener, it
 * opens the hub a row refers to, and Back closes the drawer first before leaving for the maps
 * screen.
 */
package ru.oblerex.asteriumapp.hubs;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.DrawerHelper;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.e.InviteListFragment;

public class HubsActivity extends BaseActivity implements HubListFragment.HubListFragmentListener {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hubs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager must have its adapter before setupWithViewPager, so the tabs can take their
        // titles from it.
        setupPager(pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(pager);

        // Only 1 opens the invites tab; 0, a missing extra, or any other value such as 5 opens the
        // hubs tab.
        int tab = getIntent().getIntExtra("tab", 0);
        switch(tab){
            case 0:
                pager.setCurrentItem(0);
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                pager.setCurrentItem(0);
                break;
        }
        // navigationDrawer is declared outside this class; the drawer is created once here and
        // later calls in the lifecycle reuse it.
        navigationDrawer = DrawerHelper.createDrawer(this, 2);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawerHelper.resetDrawer(this, navigationDrawer);
    }

    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order added fixes the tab indices: hubs is 0 and invites is 1, which match the "tab"
        // extra values.
        adapter.addFragment(new HubListFragment(), getResources()
                .getString(R.string.abc_tab_hubs));
        adapter.addFragment(new InviteListFragment(), getResources()
                .getString(R.string.abc_tab_invites));
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onHubSelected(DeviceBase hub) {
        // Passes 0, while the hub list's "my object sharing" menu item passes 1.
        OblerexHelper.openHub(getApplicationContext(), hub.id, 0);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the Back press; only a closed drawer lets Back leave this screen.
        if (navigationDrawer.isDrawerOpen())
            navigationDrawer.closeDrawer();
        else {
            finish();
            // Runs after finish and uses the application context, not this activity.
            OblerexHelper.openMaps(MyApp.getAppContext());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so the drawer's receiver runs only while the
        // activity is in the foreground.
        DrawerHelper.initDrawer(this, navigationDrawer);
    }
    @Override
    protected void onPause() {
        super.onPause();
        DrawerHelper.detachDrawerReceiver(this, navigationDrawer);
    }
}
