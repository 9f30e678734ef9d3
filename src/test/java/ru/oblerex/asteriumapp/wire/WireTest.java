/*
 * Tests the Wire connection singleton end to end in three cases: a demo login, a wrong password,
 * and a request sent while nothing is connected. Before each test, a receiver records the
 * CONNECTED and AUTH_FAILED local broadcasts that Wire sends. The tests wait on that record, not
 * on Wire's own flags, and only then check isConnected. Requests go through ApiRequests, which
 * answers through a callback with an envelope and a JSON body. After login, a position pushed by
 * the test server comes back to the app as a Core broadcast and as Core's stored object.
 */
package ru.oblerex.asteriumapp.wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.dialog.OblerexApp;
import ru.oblerex.dialog.Utils;

public class WireTest extends AppTestCase {
    /**
     * Action names in arrival order, added from the receiver's onReceive. Duplicates are kept, and
     * the tests only ask contains().
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Wire.AUTH_FAILED");
        // LocalBroadcastManager reaches only receivers in this process, so the list sees only
        // broadcasts the app itself sends.
        LocalBroadcastManager.getInstance(OblerexApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void login(String user, String password) {
        // The two trailing arguments are passed as null, and the domain is
        // WireConstants.DEFAULT_DOMAIN. The result of connect() arrives only as one of the
        // broadcasts recorded above, so callers must wait for it.
        Wire.getInstance().configure(Utils.readConfigValue("ws_url"), user, password, WireConstants.DEFAULT_DOMAIN, null, null);
        Wire.getInstance().connect();
    }

    @Test
    public void demoLoginAnswersRequestsAndDeliversPushedEvents() throws Exception {
        login("demo", "demo");
        // isConnected is asserted only after CONNECTED has been recorded, so the check does not
        // race the connection.
        await(() -> broadcasts.contains("Oblerex.Wire.CONNECTED"));
        assertTrue(Wire.getInstance().isConnected());
        assertEquals(WireConstants.NONE, Wire.getInstance().getSocialNetwork());

        // A one-element array lets the callback lambda store the body, which it could not do with
        // a local variable.
        final JSONObject[] map = new JSONObject[1];
        ApiRequests.getInstance().getObjectMap((env, body) -> map[0] = body);
        await(() -> map[0] != null);
        JSONObject data = map[0].getJSONObject("data");
        // A result of 0 in "data" marks success. The first object's oid is the one the pushed
        // position is sent for below.
        assertEquals(0, data.getLong("result"));
        long oid = data.getJSONArray("objects").getJSONObject(0).getLong("oid");

        // the event reaches Core's handler (replacing that handler here would outlive this test,
        // as Wire and Core are singletons), which passes it on as a broadcast
        final Intent[] pushed = new Intent[1];
        LocalBroadcastManager.getInstance(OblerexApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushed[0] = intent;
            }
        }, new IntentFilter("Oblerex.Core.NEW_OBJECT_POSITION"));
        server.reportPosition(oid, 55.75, 37.62, 12, 5);
        await(() -> pushed[0] != null);
        // The broadcast carries the oid as a long extra. The default of 0 makes the assertion fail
        // if the extra is absent.
        assertEquals(oid, pushed[0].getLongExtra("oid", 0));
        // Core must already hold the new latitude by the time its broadcast has arrived. That is
        // checked to within 1e-9.
        assertEquals(55.75, ru.oblerex.asteriumapp.core.Core.getInstance().getObject(oid).getPosition().lat, 1e-9);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login("demo", "wrong");
        await(() -> broadcasts.contains("Oblerex.Wire.AUTH_FAILED"));
        // The test waits for AUTH_FAILED and also for isConnecting to turn false, so isConnected
        // is read only once the attempt is over.
        await(() -> !Wire.getInstance().isConnecting());
        assertFalse(Wire.getInstance().isConnected());
    }

    @Test
    public void requestsWithoutConnectionAreAnsweredAsNotDelivered() throws Exception {
        // Slot 0 receives env.ready and slot 1 the error code from the body. Slot 0 stays null
        // until the callback runs, which is what the wait polls.
        final Object[] answer = new Object[2];
        ApiRequests.getInstance().getObjectMap((env, body) -> {
            answer[0] = env.ready;
            answer[1] = body.getJSONObject("data").getInt("error");
        });
        await(() -> answer[0] != null);
        // With no login, the request is still answered: ready is false and the error is
        // ERROR_NOT_DELIVERED, not a silent drop.
        assertEquals(false, answer[0]);
        assertEquals(WireConstants.ERROR_NOT_DELIVERED, answer[1]);
    }
}
