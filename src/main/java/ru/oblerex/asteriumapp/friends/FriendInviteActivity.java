/*
 * Hosts FriendInviteFragment under a toolbar with an up arrow, passing the intent's "skytag" extra
 * as the field's starting text.
 */
package ru.oblerex.asteriumapp.friends;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Sends a friendship request by skytag: the "add a friend" page of the friends screen on its own.
 */
public class FriendInviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the old one, and adding it again would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.friendInviteContainer, FriendInviteFragment.newInstance(getIntent().getStringExtra("skytag")))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen directly instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
