/*
 * Hosts a two-tab pager for inviting users to one hub: a friends list tab and a tab where a skytag
 * is typed in. The hub arrives serialized in the launching intent under "hubInfo". Its name titles
 * the action bar, its id goes with each invite, and the whole object is handed to the skytag tab.
 * Picking a friend asks Core to send an invite and records that skytag as pending, so repeat taps
 * are ignored until a result comes back. A local broadcast receiver, live only between onResume
 * and onPause, matches results by hub id and pending skytag, drops the entry and shows a toast for
 * success or for each failure code.
 */
package ru.oblerex.asteriumapp.invite_to_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendsFragment;

public class InviteToHubActivity extends BaseActivity implements
    FriendsFragment.FriendSelectListener {

    private ViewPager pager;
    private DeviceBase hub;
    /**
     * Skytags invited from the friends tab that have no result yet; it both blocks duplicate sends
     * and filters out broadcasts this screen did not start.
     */
    private Set<String> pendingSkytags = new HashSet<>();
    private HubInviteReceiver inviteReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // Results broadcast while paused are never received, so the set is emptied on each resume;
        // otherwise a skytag whose result was missed would stay pending and its friend could not
        // be invited again.
        pendingSkytags.clear();
        // A new receiver is built on every resume, and onPause unregisters that same instance, so
        // each registration is paired with one unregistration.
        inviteReceiver = new HubInviteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_INVITE_SENT");
        filter.addAction("Oblerex.Core.HUB_INVITE_SEND_FAILED");
        MyApp.registerLocal(inviteReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocal(inviteReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_to_hub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The caller must put a DeviceBase under "hubInfo"; hub is dereferenced right below for
        // its name and later for its id in every invite and broadcast check.
        hub = (DeviceBase) getIntent().getSerializableExtra("hubInfo");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_invite_to_hub, hub.name));
        pager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(pager);

        TabLayout tabs = (TabLayout) findViewById(R.id.tablayout);
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Tab order is friends first and skytag second, each titled from a string resource; the skytag
     * tab gets the same hub object.
     */
    private void setupPager(ViewPager pager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FriendsFragment.newInstance(false), getString(R.string.abc_tab_invite_from_friends));
        adapter.addFragment(SkytagInviteFragment.newInstance(hub), getString(R.string.abc_tab_invite_by_skytag));
        pager.setAdapter(adapter);
    }

    @Override
    public void onFriendSelected(String skytag, View itemView) {
        // Example: tapping friend "alice" twice before a reply sends one invite, because the
        // second tap finds her already in the set and does nothing.
        if (!pendingSkytags.contains(skytag)) {
            pendingSkytags.add(skytag);
            Core.getInstance().sendHubInvite(skytag, hub.id);
        }
    }

    private class HubInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast without a hubId extra reads as 0, so it is handled only when this hub's
            // id is also 0.
            long hubId = intent.getLongExtra("hubId", 0);
            if (hubId == hub.id) {  //наш хаб
                String skytag = intent.getStringExtra("skytag");
                // Invites sent from the skytag tab are never added to this set, so their results
                // are ignored here and reported by that fragment instead.
                if (pendingSkytags.contains(skytag)) {  //наш скайтаг
                    switch (action) {
                        case "Oblerex.Core.HUB_INVITE_SENT":
                            // Removing the skytag on either outcome lets the same friend be
                            // invited again.
                            pendingSkytags.remove(skytag);
                            Toast.makeText(context,
                                getString(R.string.abc_toast_hub_invite_sent, skytag),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case "Oblerex.Core.HUB_INVITE_SEND_FAILED":
                            pendingSkytags.remove(skytag);
                            // A missing error extra reads as 0 and falls through to the default
                            // toast.
                            int error = intent.getIntExtra("error", 0);
                            switch (error) {
                                // the user rejected the offer
                                case 9002:
                                    Toast.makeText(context, getString(
                                        R.string.abc_toast_user_reject_offer, skytag),
                                        Toast.LENGTH_SHORT).show();
                                    break;
                                // the invite was already sent
                                case 7001:
                                case 8006:
                                    Toast.makeText(context, getString(
                                        R.string.abc_toast_hub_invite_already_sent, skytag),
                                        Toast.LENGTH_SHORT).show();
                                    break;
                                // the hub has reached its user limit
                                case 7005:
                                    Toast.makeText(context,
                                        R.string.abc_toast_hub_user_limit_reached, Toast.LENGTH_LONG).show();
                                    break;
                                // The default toast puts the numeric error code into its message,
                                // so unlisted codes are still shown to the user.
                                default:
                                    Toast.makeText(context, getString(R.string.abc_fail_to_accept_hub_invite, error),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        case "Oblerex.Wire.CONNECTED":
                            pendingSkytags.clear();
                            break;
                    }
                }
            }
        }
    }
}
