/*
 * Shows one hub's details on four tabbed pages, all built for the hub id from the launching
 * intent. The toolbar title comes from the hub that Core holds, if there is one, and the "tab"
 * extra then picks the first page shown. A new intent rebuilds the whole activity so that every
 * page follows the new extras. A tapped object opens the map focused on it.
 */
package ru.oblerex.asteriumapp.hub;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.hub_invites.HubOutInviteFragment;
import ru.oblerex.asteriumapp.hubobjects.HubObjectsFragment;
import ru.oblerex.asteriumapp.ui.listeners.OnObjectListSelectionListener;
import ru.oblerex.asteriumapp.userlist.UserListFragment;

/**
 * One hub, given by the "hubId" extra, with its tabs: 0 the objects shared in it, 1 sharing my
 * own objects with it, 2 its members, 3 the invites it has sent. The "tab" extra picks the page.
 */
public class HubActivity extends BaseActivity implements OnObjectListSelectionListener {

    /**
     * 0 when the intent carries no "hubId"; every page is created with this value.
     */
    private long hubId;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hubId = getIntent().getLongExtra("hubId", 0);
        // No title is set when Core has no hub with this id, but the pages are still built.
        DeviceBase hub = Core.getInstance().getHubs().get(hubId);
        if (hub != null) {
            getSupportActionBar().setTitle(hub.name);
        }

        pager = (ViewPager) findViewById(R.id.viewpager);
        // hubId must be read before this call, since every page takes it as an argument.
        setupPager(pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(pager);

        int tab = getIntent().getIntExtra("tab", 0);
        // An out-of-range index, such as 4 or -1, leaves the first page shown.
        if (tab >= 0 && tab < pager.getAdapter().getCount()) {
            pager.setCurrentItem(tab);
        }
    }

    /**
     * Page order fixes the indexes used by the "tab" extra.
     */
    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(HubObjectsFragment.newInstance(hubId), getString(R.string.abc_tab_hub_objects));
        adapter.addFragment(HubSharingFragment.newInstance(hubId), getString(R.string.abc_tab_hub_sharing));
        adapter.addFragment(UserListFragment.newInstance(hubId), getString(R.string.abc_tab_hub_members));
        adapter.addFragment(HubOutInviteFragment.newInstance(hubId), getString(R.string.abc_tab_hub_sent_invites));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opened again, e.g. from a notification, maybe for another hub: rebuilt for the new extras.
        setIntent(intent);
        // Rebuilding runs onCreate again, which reads hubId and tab from the intent just set.
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, returning to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tapped hub object is shown on the map.
     */
    @Override
    public void onObjectSelected(long objectId) {
        OblerexHelper.openMapFocused(this, objectId);
    }
}
