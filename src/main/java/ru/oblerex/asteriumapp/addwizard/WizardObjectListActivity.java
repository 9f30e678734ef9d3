package ru.oblerex.asteriumapp.addwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Shows device models in a grid to pick from. Each resume registers a local receiver, shows the
 * loader and asks Core to load the price list; an ARRIVED or FAILED broadcast hides the loader. On
 * arrival, the items and adapter are replaced and a background thread downloads each missing icon
 * from the item's description and refreshes the grid after each one. A click returns the model
 * under "model" and its icon through static selectedImage, while an invalid position cancels.
 * onPause unregisters the receiver and interrupts the download thread.
 */
public class WizardObjectListActivity extends BaseActivity implements PositionListener {

    /**
     * Inner class so it can replace the activity's items and adapter directly.
     */
    private class ObjectListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED":
                    ModelList list = (ModelList) intent.getSerializableExtra("priceList");
                    // Replaces the list reference, so loadImages, started below, walks the new
                    // list.
                    items = list.getModels();
                    // A new adapter is built because the old one was given the previous list.
                    adapter = new PriceListAdapter(WizardObjectListActivity.this, items, WizardObjectListActivity.this);
                    ((RecyclerView) findViewById(R.id.listView)).setAdapter(adapter);
                    loadImages();
                    setLoading(false);
                    break;
                // A failure only hides the loader; the grid keeps whatever items it already had.
                case "Oblerex.Core.OBJECT_PRICE_LIST_FAILED":
                    setLoading(false);
                    break;
            }
        }
    }

    /**
     * Holds only the latest download thread, which is the one onPause interrupts.
     */
    private Thread loaderThread = null;
    private PriceListAdapter adapter;
    private List<ModelItem> items = new ArrayList<>();
    private ObjectListReceiver receiver;

    public static Bitmap selectedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_object_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView rv = (RecyclerView) findViewById(R.id.listView);
        rv.setHasFixedSize(true);
        final int columns = getResources().getInteger(R.integer.abc_price_list_columns);
        GridLayoutManager llm = new GridLayoutManager(this, columns);
        rv.setLayoutManager(llm);
        adapter = new PriceListAdapter(this, items, this);
        rv.setAdapter(adapter);
    }

    private void loadImages() {

        loaderThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Iterator<ModelItem> it = items.iterator();
                // Interruption is checked once per item, so the loop stops before the next
                // download after onPause.
                while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
                    ModelItem item = it.next();
                    // Items that already have an icon or have no description to download from are
                    // skipped.
                    if (item.icon != null || item.description == null) {
                        continue;
                    }
                    item.icon = Utils.downloadBitmap(item.description);
                    // Adapter changes must run on the UI thread; the grid is refreshed after each
                    // icon.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        loaderThread.start();
    }

    private void setLoading(boolean loading) {
        findViewById(R.id.loaderFrag).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        // An empty list or an out-of-range position ends the pick as RESULT_CANCELED.
        if (position >= items.size() || position < 0 || items.size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("model", items.get(position).copy());
        // The Bitmap goes back through a static field, not the Intent; AddTrackerActivity reads it
        // on RESULT_OK. It is null if that icon has not been downloaded yet.
        selectedImage = items.get(position).icon;
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        // The receiver is registered before the list is requested, so a quick reply is not missed.
        setLoading(true);
        receiver = new ObjectListReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED");
        intentFilter.addAction("Oblerex.Core.OBJECT_PRICE_LIST_FAILED");
        MyApp.registerLocal(receiver, intentFilter);
        Core.getInstance().loadObjectPriceList();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver created in onResume, since a new one is made on every resume.
        MyApp.unregisterLocal(receiver);
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        super.onPause();
    }
}
