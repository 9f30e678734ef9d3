/*
 * Shows the user's friend lists as five swipeable pages under tabs and opens the page named by the
 * launching intent. The pager is built once in onCreate. showTab then reads the "tab" and "skytag"
 * extras, both at start and whenever the activity is reused by a new intent. While the screen is
 * resumed, a local receiver turns failed friend actions into toasts. The navigation drawer is
 * created, attached, detached and reset in step with the lifecycle.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.DrawerHelper;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Friends with its tabs: 0 friends, 1 requests sent, 2 requests received, 3 add a friend by
 * skytag (the "skytag" extra fills it in), 4 blacklist. The "tab" extra picks the page.
 */
public class FriendsActivity extends BaseActivity {

    private ViewPager pager;
    /**
     * Kept so that a later intent can pass its skytag to the add-friend page that already exists.
     */
    private FriendInviteFragment inviteFragment;
    private FriendActionReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(pager);

        // Must run after setupPager, because showTab reads the adapter's page count and uses
        // inviteFragment.
        showTab(getIntent());
        navigationDrawer = DrawerHelper.createDrawer(this, 4);
    }

    /**
     * Page order fixes the indexes used by the "tab" extra.
     */
    private void setupPager(ViewPager viewPager) {
        // The skytag from the starting intent goes in as an argument; skytags from later intents
        // arrive through showTab.
        inviteFragment = FriendInviteFragment.newInstance(getIntent().getStringExtra("skytag"));
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FriendsFragment.newInstance(true), getString(R.string.abc_tab_friends));
        adapter.addFragment(FriendListFragment.newInstance(FriendListFragment.SENT_REQUESTS, true), getString(R.string.abc_tab_friendship_requests_sent));
        adapter.addFragment(FriendListFragment.newInstance(FriendListFragment.REQUESTS, true), getString(R.string.abc_tab_friendship_requests));
        adapter.addFragment(inviteFragment, getString(R.string.abc_tab_add_friend));
        adapter.addFragment(FriendListFragment.newInstance(FriendListFragment.BLACKLIST, true), getString(R.string.abc_tab_blacklist));
        viewPager.setAdapter(adapter);
    }

    private void showTab(Intent intent) {
        int tab = intent.getIntExtra("tab", 0);
        // Out-of-range indexes are ignored and the pager stays where it is, e.g. tab 7 with five
        // pages, or any negative tab.
        if (tab >= 0 && tab < pager.getAdapter().getCount()) {
            pager.setCurrentItem(tab);
        }
        if (intent.getStringExtra("skytag") != null) {
            inviteFragment.setSkytag(intent.getStringExtra("skytag"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the newest extras from here on.
        setIntent(intent);
        showTab(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerHelper.initDrawer(this, navigationDrawer);

        // A new receiver is made on each resume and unregistered in onPause, so these toasts
        // appear only while this screen is in front.
        receiver = new FriendActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.FRIEND_DELETION_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED");
        filter.addAction("Oblerex.Core.USER_TO_BLACKLIST_FAILED");
        filter.addAction("Oblerex.Core.USER_FROM_BLACKLIST_FAILED");
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DrawerHelper.detachDrawerReceiver(this, navigationDrawer);
        MyApp.unregisterLocal(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with createDrawer in onCreate; onResume and onPause only attach and detach the
        // drawer.
        DrawerHelper.resetDrawer(this, navigationDrawer);
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen())
            navigationDrawer.closeDrawer();
        else {
            // Like the hubs screen, Back leaves for the map.
            finish();
            OblerexHelper.openMaps(MyApp.getAppContext());
        }
    }

    /**
     * A failed action on one user (delete, accept, decline, cancel, block, unblock) is told in a
     * toast; the lists reload themselves.
     */
    private class FriendActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast names the user from the "skytag" extra and gives the "error" code, which
            // is 0 when the broadcast carries none.
            Toast.makeText(context, getString(R.string.abc_toast_friend_action_failed,
                    intent.getStringExtra("skytag"), intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
        }
    }
}
