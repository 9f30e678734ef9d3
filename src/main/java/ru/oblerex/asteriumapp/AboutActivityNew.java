/*
 * Shows the about screen: a toolbar with the about title and an up arrow, and a label filled with
 * the version name from Utils. Pressing the up arrow finishes the activity instead of navigating
 * to a parent screen.
 */
package ru.oblerex.asteriumapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * About screen: the app's name and version.
 */
public class AboutActivityNew extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This call makes the toolbar the bar that the next two lines configure, so it must run
        // before getSupportActionBar is used.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.abc_nav_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.lbVersion)).setText(getString(R.string.abc_about_version, Utils.getVersionName(this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports; every other item goes to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
