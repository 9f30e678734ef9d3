/*
 * Lets the user buy coin packs through the Google Play in-app billing service (API version 3) and
 * shows the current balance. onCreate binds to the service, and once it connects consumePurchases
 * pages through the owned purchases in the background. It consumes each purchase that
 * Core.confirmAction accepts, then loadItems fetches SKU details and fills the list sorted by
 * price. Tapping a row starts the buy flow with request code 10001, and a successful result runs
 * consumePurchases again. While resumed, a local receiver refreshes the balance label. The
 * billingService and progressDialog fields are shared between the UI thread and the background
 * tasks.
 */
package ru.oblerex.asteriumapp.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.AsyncTaskHandle;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.TaskHandle;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;

public class BillingActivity extends BaseActivity
{
    /**
     * These SKUs are requested in loadItems, and only they can appear in the list; the list
     * follows price order, not this array's order.
     */
    private static final String[] productIds =
    {
        "coins_50",
        "coins_100",
        "coins_150",
        "coins_200",
        "coins_250",
        "coins_300",
        "coins_400",
        "coins_500",
        "coins_1000",
        "coins_2000",
    };

    /**
     * Null until onServiceConnected and again after a disconnect; callers test it before each
     * billing call.
     */
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    /**
     * Cached SKU details: loadItems returns early while this is non-empty, so the details are
     * normally fetched once per activity instance.
     */
    private List<BillingItem> items = new ArrayList<>();

    /**
     * Holds whichever progress dialog is showing; both tasks' completion callbacks update the UI
     * only if it is still non-null, and onPause nulls it.
     */
    private AlertDialog progressDialog = null;
    /**
     * A new receiver is created in every onResume and unregistered in onPause.
     */
    private BalanceReceiver balanceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setToolbar(toolbar);

        // On connect, pending purchases are consumed first, and that task then loads the item
        // list, so the list appears only after binding succeeds.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Wraps the raw binder in the AIDL proxy used for every later billing call.
                billingService = IInAppBillingService.Stub.asInterface(service);
                consumePurchases(true);
            }
        };
        // The package is set so the intent targets the Play Store app; if nothing binds,
        // billingService stays null and taps show the no-connection toast.
        Intent it = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        it.setPackage("com.android.vending");
        bindService(it, serviceConnection, BIND_AUTO_CREATE);

        ((ListView)findViewById(R.id.listView)).setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id)
            {
                // The adapter returns the BillingItem at the tapped position.
                BillingItem item = (BillingItem)parent.getAdapter().getItem(i);
                if (billingService == null)
                {
                    Toast.makeText(MyApp.getAppContext(), R.string.abc_no_google_play_connection, Toast.LENGTH_LONG).show();
                } else
                {
                    try
                    {
                        // Price in micros, currency code and user id are sent as the developer
                        // payload string of getBuyIntent.
                        JSONObject metadata = new JSONObject();
                        metadata.put("price", item.priceMicros);
                        metadata.put("currency", item.currency);
                        metadata.put("userId", Wire.getInstance().getUserId());

                        // API version 3 and product type "inapp", the same values used by
                        // getPurchases and getSkuDetails below.
                        Bundle buyIntentBundle = billingService
                            .getBuyIntent(3, getPackageName(), item.productId, "inapp", metadata.toString());

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // With no buy intent, pending purchases are checked again with
                        // showFailures false, so no failure toast appears.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(MyApp.getAppContext(), R.string.abc_purchase_initiation_failed, Toast.LENGTH_LONG).show();
                            consumePurchases(false);

                        } else
                        {
                            // Start purchase flow (this brings up the Google Play UI).
                            // Result will be delivered through onActivityResult().
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 10001,
                                new Intent(), 0, 0, 0);
                        }
                    }
                    catch (RemoteException | IntentSender.SendIntentException | JSONException e)
                    {
                        // Remote, intent or JSON failures are only logged; the user gets no
                        // message.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinds only while connected; after a disconnect the field is null and this step is
        // skipped.
        if (billingService != null)
            unbindService(serviceConnection);
    }

    @Override
    protected void onResume()
    {
        // Registered here and removed in onPause, so only a visible activity reacts to the
        // connection and balance broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.BALANCE_CHANGED");
        balanceReceiver = new BalanceReceiver();
        MyApp.registerLocal(balanceReceiver, filter);

        // Refreshed at once because broadcasts sent while paused are not received.
        updateBalance();

        Core core = Core.getInstance();
        // Asks Core to reload the price list; nothing in this activity reads the result.
        core.loadPriceList();

        super.onResume();
    }

    private void updateBalance()
    {
        String balance;
        try
        {
            // Any exception from Core or the formatter shows a balance of "0".
            balance = OblerexHelper.formatAccountBalance(this, Core.getInstance().getFirstHub());
        } catch (Exception e)
        {
            balance = "0";
        }
        ((TextView)findViewById(R.id.lbUserBalance)).setText(getString(R.string.abc_your_balance, balance));
    }

    @Override
    protected void onPause()
    {
        MyApp.unregisterLocal(balanceReceiver);
        // Dismissing here avoids a leaked window, and nulling the field makes the running task's
        // callbacks skip their UI updates.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // 10001 is the request code given to startIntentSenderForResult.
        if (10001 == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // The purchase JSON is only parsed; consumption re-reads all owned purchases from
                // the service, and a parse failure skips it.
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try
                {
                    JSONObject jo = new JSONObject(purchaseData);

                    consumePurchases(true);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * showFailures only decides whether the some-purchases-failed toast is shown.
     */
    private void consumePurchases(final boolean showFailures)
    {
        TaskHandle handler = new AsyncTaskHandle();
        // The handle passed to the dialog receives the task just before the dialog is shown.
        progressDialog = OblerexHelper
            .createProgressDialog(this, getString(R.string.abc_connecting_to_shop), handler, false, true);

        AsyncTask<Integer, Integer, Boolean> task = new AsyncTask()
        {
            // Set on the worker thread when Core rejects a purchase, then read in onResult after
            // the background work ends.
            private boolean hadFailure = false;

            @Override
            protected Object doInBackground(Object[] params)
            {
                return checkPurchases((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object object)
            {
                onResult((Boolean) object);
            }

            protected Boolean checkPurchases(Integer... params)
            {
                // Null asks for the first page; each reply's continuation token requests the next.
                String continuationToken = null;
                try
                {
                    // Paging stops when the token is null, when a call fails, or when the service
                    // disconnects between pages.
                    while (billingService != null)
                    {
                        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", continuationToken);
                        int responseCode = ownedItems.getInt("RESPONSE_CODE");
                        if (responseCode == 0)
                        {
                            // The three lists run in parallel: index i in each describes the same
                            // purchase.
                            ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // For example, with two owned purchases where Core confirms only the
                            // first, the first is consumed and hadFailure becomes true.
                            for (int i = 0; i < purchaseDataList.size(); i++)
                            {
                                String purchaseDataStr = purchaseDataList.get(i);
                                JSONObject purchaseData = new JSONObject(purchaseDataStr);
                                String signature = signatureList.get(i);
                                String sku = skuList.get(i);

                                // only purchases confirmed by Core are consumed
                                if (Core.getInstance().confirmAction(purchaseDataStr, signature))
                                {
                                    // Consuming the purchase lets the SKU be bought again; a
                                    // nonzero response is only logged and is not counted in
                                    // hadFailure.
                                    int response = billingService.consumePurchase(3, getPackageName(), purchaseData.getString("purchaseToken"));
                                    if (response == 0)
                                    {
                                        System.out.println(">>>> PURCHASE OK: " + sku);
                                    } else
                                    {
                                        System.out.println(">>>> PURCHASE FAIL: " + sku + ", code: " + response + ", data: " + purchaseData);
                                    }
                                } else
                                {
                                    // A rejected purchase stays unconsumed, so the next pass
                                    // offers it to Core again.
                                    hadFailure = true;
                                }
                            }
                            if (continuationToken == null)
                            {
                                break;
                            }
                        } else
                        {
                            System.out.println("    ==== getPurchases() failed with code: " + responseCode);
                            // A nonzero getPurchases code ends paging immediately.
                            return false;
                        }
                    }
                } catch (RemoteException | JSONException e)
                {
                    e.printStackTrace();
                }
                // Every path returns false; onResult does not branch on this value, and only
                // hadFailure affects the outcome.
                return false;
            }

            protected void onResult(Boolean result)
            {
                // A null dialog means onPause already dismissed it, so the list load and the toast
                // are skipped as well.
                if (progressDialog != null)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) {}
                    progressDialog = null;
                    // Items load only after consumption, so they reflect the state after pending
                    // purchases were handled.
                    loadItems();
                    if (hadFailure && showFailures)
                    {
                        Toast.makeText(MyApp.getAppContext(), R.string.abc_some_purchases_failed, Toast.LENGTH_LONG).show();
                    }
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled()
            {
                if (progressDialog != null)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) {}
                    progressDialog = null;
                    // Cancellation still loads the items, but only while the dialog is live.
                    loadItems();
                }
                super.onCancelled();
            }
        };

        // The task is attached to the handle before execution, so the dialog's handle refers to it
        // from the start.
        handler.setTask(task);
        progressDialog.show();
        task.execute(0);
    }

    public void loadItems()
    {
        // A non-empty cache skips the fetch and leaves the current adapter in place.
        if (items.size() > 0) return;
        TaskHandle handler = new AsyncTaskHandle();
        progressDialog = OblerexHelper
            .createProgressDialog(this, getString(R.string.abc_get_purchases_list), handler, false, true);

        AsyncTask<Integer, Integer, Boolean> task = new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                return fetchItems((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object object)
            {
                onResult((Boolean) object);
            }

            protected Boolean fetchItems(Integer... params)
            {
                // The array is copied into an ArrayList because Bundle.putStringArrayList needs
                // one.
                ArrayList<String> productIdsList = new ArrayList<>();
                for (String productId : productIds)
                {
                    productIdsList.add(productId);
                }
                Bundle skuDetails = new Bundle();
                skuDetails.putStringArrayList("ITEM_ID_LIST", productIdsList);

                // not bound (or disconnected meanwhile): nothing to list
                if (billingService == null) return false;
                try
                {
                    // Asks for details of all ten SKUs in a single call.
                    Bundle skuDetailsResult = billingService.getSkuDetails(3, getPackageName(), "inapp", skuDetails);
                    int response = skuDetailsResult.getInt("RESPONSE_CODE");
                    if (response == 0)
                    {
                        ArrayList<String> skuDetailsJsonList = skuDetailsResult.getStringArrayList("DETAILS_LIST");
                        List<BillingItem> newItems = new ArrayList<>();
                        for (String jsonItem : skuDetailsJsonList)
                        {
                            JSONObject object = new JSONObject(jsonItem);
                            String productId = object.getString("productId");
                            String price = object.getString("price");
                            // Micro-units are a millionth of the currency unit, so a price of 1.99
                            // arrives as 1990000.
                            Long priceMicros = object.getLong("price_amount_micros");
                            String priceCurrencyCode = object.getString("price_currency_code");
                            String title = object.getString("title");
                            String description = object.getString("description");
                            newItems.add(new BillingItem(title, description, price, priceMicros, priceCurrencyCode, productId));
                        }

                        // сортировка по цене
                        Collections.sort(newItems, new Comparator<BillingItem>()
                        {
                            // Sorts ascending by micros, so 990000 comes before 1990000 whatever
                            // the order of DETAILS_LIST.
                            @Override
                            public int compare(BillingItem lhs, BillingItem rhs)
                            {
                                return lhs.priceMicros.compareTo(rhs.priceMicros);
                            }
                        });
                        // The whole list is replaced at once; onResult then reads it on the UI
                        // thread.
                        items = newItems;
                    } else
                    {
                        return false;
                    }
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Null is returned on success and after exceptions; onResult ignores the value.
                return null;
            }

            protected void onResult(Boolean result)
            {
                if (progressDialog != null)
                {
                    // The adapter gets its own copy of items and no item callback.
                    ListView listView = (ListView)findViewById(R.id.listView);
                    BillingAdapter adapter = new BillingAdapter(BillingActivity.this, items, null);
                    listView.setAdapter(adapter);

                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) {}
                    progressDialog = null;
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled()
            {
                // On cancellation the dialog is only closed, and the list is left unchanged.
                if (progressDialog != null)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e) {}
                    progressDialog = null;
                }
                super.onCancelled();
            }
        };

        handler.setTask(task);
        progressDialog.show();
        task.execute(0);
    }

    private class BalanceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions refresh the label; only a balance change can also show a toast.
            switch (intent.getAction())
            {
                case "Oblerex.Wire.CONNECTED":
                    updateBalance();
                    break;
                case "Oblerex.Core.BALANCE_CHANGED":
                    updateBalance();
                    long balanceShift = intent.getLongExtra("balanceShift", 0);
                    // A shift of 10000 or more shows the toast, and 9999 only refreshes the label.
                    if (balanceShift >= 10000L)
                    {
                        Toast.makeText(MyApp.getAppContext(), getString(R.string.abc_toast_balance_filled,
                            OblerexHelper.formatCoins(context, balanceShift)), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
}
