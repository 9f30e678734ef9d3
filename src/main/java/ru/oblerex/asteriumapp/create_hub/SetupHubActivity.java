/*
 * Screen for editing an existing hub's name and description. It reuses the create-hub layout, with
 * the slot count, price bar and create button hidden and the apply button shown. The hub arrives
 * as a DeviceBase in the "hubInfo" extra. Apply checks the name and asks Core to modify the hub by
 * id. A local receiver registered from resume to pause closes the screen on success and unlocks
 * the form with the error number on failure.
 */
package ru.oblerex.asteriumapp.create_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.api.KeyValue;

public class SetupHubActivity
        extends BaseActivity {

    private long hubId;
    private String hubName;
    private String hubDesc;
    private SetupReceiver receiver;

    @Override
    protected void onPause(){
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        ((Toolbar)findViewById(R.id.toolbar)).setTitle(hubName);
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_MODIFIED");
        filter.addAction("Oblerex.Core.ACTION_HUB_MODIFY_FAILED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        receiver = new SetupReceiver();
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the create-hub layout, so the apply button and progress view must also exist
        // there.
        setContentView(R.layout.activity_create_new_hub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The "hubInfo" extra must be a DeviceBase. Its description field fills the description.
        DeviceBase hubInfo = (DeviceBase) getIntent().getSerializableExtra("hubInfo");
        // A missing "hubInfo" extra makes this line throw, since the cast yields null.
        hubId = hubInfo.id;
        hubName = hubInfo.name;
        hubDesc = hubInfo.description;
        TextView teName = (TextView) findViewById(R.id.teHubName);
        teName.setText(hubName);
        teName.requestFocus();
        teName.setSelected(true);
        ((TextView)findViewById(R.id.teHubDesc)).setText(hubDesc);
        // Hides the create-only controls, leaving just the two fields and the apply button.
        findViewById(R.id.freeHubSlots).setVisibility(View.GONE);
        findViewById(R.id.priceBar).setVisibility(View.GONE);
        findViewById(R.id.btnCreateHub).setVisibility(View.GONE);
        findViewById(R.id.btnApply).setVisibility(View.VISIBLE);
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
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void setBusy(boolean busy){
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teHubName).setEnabled(!busy);
        findViewById(R.id.teHubDesc).setEnabled(!busy);
        // Locks the apply button instead of the create button, which is hidden on this screen.
        findViewById(R.id.btnApply).setEnabled(!busy);
    }

    public void onApplyClick(View view) {
        hubName = ((EditText) findViewById(R.id.teHubName)).getText().toString();
        // Same three-character minimum as on the create screen. The description is not checked.
        if (hubName.length() < 3){
            Toast.makeText(this, R.string.abc_toast_too_short_hub_name, Toast.LENGTH_LONG).show();
            return;
        }
        hubDesc = ((EditText) findViewById(R.id.teHubDesc)).getText().toString();
        KeyValue keyValue = new KeyValue(hubName, hubDesc);
        // The form stays locked until the receiver reports failure or the screen finishes.
        setBusy(true);
        Core.getInstance().modifyHub(hubId, keyValue);
    }

    private class SetupReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            switch (intent.getAction()){
                case "Oblerex.Core.ACTION_HUB_MODIFY_FAILED":
                    // Unlocks the form so the user can edit and retry.
                    setBusy(false);
                    final int error = intent.getIntExtra("error", 0);
                    Toast.makeText(SetupHubActivity.this,
                            getString(R.string.abc_toast_hub_setup_failed, error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.HUB_MODIFIED":
                    // The application context is used because the activity finishes right after
                    // showing this toast.
                    Toast.makeText(getApplicationContext(),
                            R.string.abc_toast_hub_successfully_modified,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case "Oblerex.Wire.CONNECTED":
                    Core.getInstance().requestFreeHubSlotsCount();
                    break;
            }
        }
    }
}
