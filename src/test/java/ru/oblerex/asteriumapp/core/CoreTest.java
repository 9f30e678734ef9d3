/*
 * Covers Core, the data layer, in two ways. Some tests run end to end after a demo login against
 * the fake server; others feed hand-built JSON straight to OblerexHelper's parse methods. Core's
 * results reach the tests as local broadcasts: listen registers a receiver for some actions, each
 * intent it gets is appended to heard, and awaitHeard polls that list. stopListening unregisters
 * every receiver after each test. loginAndLoad waits for both list broadcasts of the login and
 * then clears heard, so later waits see only what the test itself caused.
 */
package ru.oblerex.asteriumapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.LoginActivityNew;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.geozone.CircleGeozone;
import ru.oblerex.asteriumapp.track.MoveAction;
import ru.oblerex.asteriumapp.track.ParkAction;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.TrackAction;
import ru.oblerex.asteriumapp.track.TrackDay;

/** Core, the data layer: the object map after login, pushed positions, and the parsing rules. */
public class CoreTest extends AppTestCase {
    /**
     * Filled by every receiver of one test, in arrival order. awaitHeard returns the earliest
     * match, so a test that repeats an action clears the list first.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Kept so that each receiver can be unregistered once the test ends.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @After
    public void stopListening() {
        // Runs after every test, failed ones included, so no receiver keeps appending to the list
        // of a finished test.
        for (BroadcastReceiver receiver : receivers) {
            MyApp.unregisterLocal(receiver);
        }
    }

    /**
     * Registers one receiver per call, covering all the given actions. Calling listen twice for
     * the same action registers two receivers, and each broadcast of it is then recorded twice.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        receivers.add(receiver);
        MyApp.registerLocal(receiver, filter);
    }

    /**
     * Polls until some recorded intent has the action, then returns the first such intent, not the
     * newest.
     */
    private Intent awaitHeard(String action) throws Exception {
        await(() -> heard.stream().anyMatch(i -> action.equals(i.getAction())));
        return heard.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** Logs in with the demo button and waits for the object map that login loads. */
    private Core loginAndLoad() throws Exception {
        // Listening starts before the login screen opens, so neither broadcast can be sent while
        // no receiver exists.
        listen("Oblerex.Core.OBJECT_LIST_UPDATED", "Oblerex.Core.GEOZONE_LIST_UPDATED");
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnDemo).performClick();
        awaitHeard("Oblerex.Core.OBJECT_LIST_UPDATED");
        awaitHeard("Oblerex.Core.GEOZONE_LIST_UPDATED");
        // Dropping both list broadcasts keeps a later awaitHeard from being satisfied by the
        // login's own load.
        heard.clear();
        return Core.getInstance();
    }

    @Test
    public void loginLoadsTheObjectMapWithPositionsAndHubs() throws Exception {
        Core core = loginAndLoad();

        // The demo account loads four objects. Object 102 is the watch, with the last fix, status
        // and battery the fake server holds for it.
        assertEquals(4, core.getObjects().size());
        Device watch = core.getObject(102);
        assertEquals("Kid's watch", watch.name);
        assertEquals(55.7512, watch.getPosition().lat, 1e-6);
        assertEquals(37.6184, watch.getPosition().lng, 1e-6);
        assertEquals(400, watch.status);
        assertEquals(35, watch.batteryPercent, 1e-9);
        assertTrue(core.isObjectListLoaded());
        assertEquals("Family", core.getHubs().get(1L).name);
        // hub links name the objects shared into the hub
        assertEquals(2, core.getHubs().get(1L).getLinks().size());
        // The skytag comes with the login, not with the object map.
        assertEquals("demo#0000", core.getMySkytag());
    }

    @Test
    public void pushedPositionMovesTheDeviceAndTellsTheMap() throws Exception {
        Core core = loginAndLoad();
        listen("Oblerex.Core.NEW_OBJECT_POSITION");
        // The trail length is taken before the push, so the test can check that exactly one point
        // is appended and that it is the pushed one.
        int trail = core.getObject(101).trail.size();

        // Reports the phone at a new place with speed 33 and accuracy 7, values the asserts below
        // read back.
        server.reportPosition(101, 55.7000, 37.5000, 33, 7);
        Intent moved = awaitHeard("Oblerex.Core.NEW_OBJECT_POSITION");

        assertEquals(101, moved.getLongExtra("oid", 0));
        Device phone = core.getObject(101);
        assertEquals(55.7000, phone.getPosition().lat, 1e-9);
        assertEquals(37.5000, phone.getPosition().lng, 1e-9);
        assertEquals(33, phone.speed, 1e-9);
        assertEquals(7, phone.getAccuracy());
        assertEquals(trail + 1, phone.trail.size());
        assertEquals(55.7000, phone.trail.get(phone.trail.size() - 1).latitude, 1e-9);
    }

    /**
     * Builds a JSON object from alternating keys and values; for example, record("lat", 1.0,
     * "lon", 2.0) gives {"lat":1.0,"lon":2.0}. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static JSONObject record(Object... keysAndValues) throws JSONException {
        JSONObject rec = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            rec.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return rec;
    }

    @Test
    public void parseDeviceReadsSensorsFallsBackForMissingFixesAndEndsTheTrailAtThePosition() throws Exception {
        // A full record: sensors, ownership, one trail point from the server, one allowed action,
        // and a separate Wi-Fi fix under "states".
        JSONObject car = record("oid", 7, "deviceTypeId", 100, "deviceType", 1, "name", "Car", "lat", 55.5, "lon", 37.5,
                "ts", 1000L, "speed", 40.0, "ignitionOn", true, "reservePowerOn", true, "voltage", 12.4, "myOwn", true,
                "trail", new JSONArray().put(record("lat", 55.4, "lon", 37.4, "ts", 500L, "speed", 30.0)),
                "allowedActions", record("OBJECT_DELETE", true),
                "states", record("wifiLat", 55.6, "wifiLon", 37.6, "wifiAccuracy", 40, "wifiCoordTs", 900L));
        Device dev = OblerexHelper.parseDevice(car);

        assertTrue("ignition", dev.ignitionOn);
        assertTrue("reserve power", dev.reservePowerOn);
        assertEquals(12.4, dev.voltage, 1e-9);
        assertTrue("own object", dev.myOwn);
        assertTrue(dev.isActionAllowed("OBJECT_DELETE"));
        // no LBS fix: the LBS position is the main one; the Wi-Fi fix is its own
        Core.getInstance().setLocationMode(7, 2);
        // With mode 2 the main position at 55.5 is returned; with mode 1 it is the Wi-Fi fix at
        // 55.6.
        assertEquals(55.5, dev.getLastPosition().lat, 1e-9);
        Core.getInstance().setLocationMode(7, 1);
        assertEquals(55.6, dev.getLastPosition().lat, 1e-9);
        // Core is a singleton that outlives the test, so the mode stored for object 7 is set back
        // to 0.
        Core.getInstance().setLocationMode(7, 0);
        // the trail from the server, then the current position
        assertEquals(2, dev.trail.size());
        assertEquals(55.4, dev.trail.get(0).latitude, 1e-9);
        assertEquals(55.5, dev.trail.get(1).latitude, 1e-9);
        // The current position closes the trail, with its ts of 1000 ms turned into a Date.
        assertEquals(new Date(1000L), dev.trail.get(1).ts);

        Device bare = OblerexHelper.parseDevice(record("oid", 8, "deviceTypeId", 200, "deviceType", 1, "name", "Phone",
                "lat", 1.0, "lon", 2.0));
        // Missing flags read as false, and a missing ts gives the epoch as the update time.
        assertFalse(bare.ignitionOn || bare.online || bare.myOwn);
        assertEquals(new Date(0), bare.updateTime);
        try {
            // Without lat and lon the parser throws JSONException. The empty catch is the expected
            // path; fail() is reached only if parsing succeeds.
            OblerexHelper.parseDevice(record("oid", 9, "deviceTypeId", 200, "deviceType", 1, "name", "No position"));
            fail("a record without a position is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void trackPeriodsOfTheServerBecomeDaysOfParksAndMoves() throws Exception {
        Core core = loginAndLoad();
        listen("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED", "Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
        long now = System.currentTimeMillis();

        // Asks for a three-hour window under loader generation 5. A second request is refused
        // while the first is still out, and the answer carries 5, which ties it to the first
        // request.
        assertTrue(core.requestTrackPeriods(101, new Date(now - 3 * 3600_000L), new Date(now), "UTC", 5));
        assertFalse("one request at a time", core.requestTrackPeriods(101, new Date(now - 60_000L), new Date(now), "UTC", 6));
        Intent received = awaitHeard("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");

        assertEquals(5, received.getLongExtra("loaderGen", 0));
        SyncTask report = core.getCurrentTask();
        assertEquals(101, report.data.oid);
        // The "UTC" time zone comes back as the offset string "+00:00".
        assertEquals("+00:00", report.data.tzOffset);
        assertEquals(1, report.data.moveCount);
        // The window holds one move with a positive distance. Flattened over the days, the actions
        // start with a park, and the move ends north of where it began.
        assertTrue(report.data.moveDistance > 0);
        List<TrackAction> actions = new ArrayList<>();
        for (TrackDay day : report.days) {
            actions.addAll(day.actions);
        }
        assertTrue(actions.get(0) instanceof ParkAction);
        MoveAction move = (MoveAction) actions.stream().filter(a -> a instanceof MoveAction).findFirst().get();
        assertTrue(move.distance > 0);
        assertTrue(move.finish.lat > move.start.lat);

        // an object the account does not see: the failure carries the server's error
        heard.clear();
        // Once the first request is answered, a new one is accepted again. Object 999 is not in
        // the account, so the failure broadcast carries generation 7 and a non-zero error code.
        assertTrue(core.requestTrackPeriods(999, new Date(now - 3600_000L), new Date(now), "UTC", 7));
        Intent failed = awaitHeard("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
        assertEquals(7, failed.getLongExtra("loaderGen", 0));
        assertTrue(failed.getIntExtra("error", 0) != 0);
    }

    @Test
    public void unknownTrackActionIsKeptAsAGap() throws Exception {
        // A complete park action; the parser reads its duration, start point and distances.
        JSONObject park = record("type", "park", "startTime", 0L, "stopTime", 60_000L, "startPoint", record("lat", 1.0, "lon", 2.0),
                "duration", 60, "driveTime", 0, "distFromLast", 0, "distFromStart", 0);
        JSONObject period = record("fromDate", 0L, "toDate", 86_400_000L, "oid", 3, "tzOffset", "+03:00", "avgSpeed", 0.0,
                "parkCount", 1, "moveCount", 0, "moveDuration", 0, "parkDuration", 60, "routeDuration", 60, "moveDistance", 0,
                "dates", new JSONArray().put(record("startTime", 0L, "stopTime", 86_399_999L, "dateLevel", 0,
                        "actions", new JSONArray().put(park).put(record("type", "stop", "startTime", 60_000L, "stopTime", 61_000L)))));
        // The period's only day holds the park followed by an action of type "stop".
        SyncTask report = OblerexHelper.parseTrackReport(period);

        // The period record has no start point, so the report's start point stays null.
        assertNull(report.data.startPoint);
        assertEquals(2, report.days.get(0).actions.size());
        assertEquals(60, ((ParkAction) report.days.get(0).actions.get(0)).duration);
        // The unknown action keeps its slot as null, so positions follow the server's order. Code
        // that walks these actions must allow null entries.
        assertNull(report.days.get(0).actions.get(1));
    }

    @Test
    public void geozonesParseAsCirclesOrOutlinesWithTheirObjectsAndAlerts() throws Exception {
        Core core = loginAndLoad();
        // The demo's geozone 1 is a 300 m circle at the watch's place, watching object 102 with
        // both alerts on.
        CachedObject home = core.getGeozone(1);
        assertTrue(home instanceof CircleGeozone);
        assertEquals("Home", home.getName());
        assertEquals(300.0, home.getRadius(), 1e-9);
        assertEquals(55.7512, home.getCenter().lat, 1e-9);
        assertTrue(home.getObjectIds().contains(102L));
        assertTrue(home.isEnableEnterAlert() && home.isEnableLeaveAlert());

        // An outline of three points. Fields it lacks read as defaults: radius 0, and false for
        // the all-objects flag and both alert flags.
        JSONObject outline = record("id", 5, "name", "Field", "type", "POLYGON", "objects", new JSONArray().put(101),
                "points", new JSONArray().put(record("lat", 1.0, "lon", 2.0)).put(record("lat", 1.5, "lon", 2.5))
                        .put(record("lat", 1.0, "lon", 3.0)));
        CachedObject field = OblerexHelper.parseGeofence(outline);
        assertFalse(field instanceof CircleGeozone);
        assertEquals(3, field.getPoints().size());
        assertEquals(2.5, field.getPoints().get(1).lng, 1e-9);
        assertEquals(0, field.getRadius(), 1e-9);
        assertFalse(field.isAffectAllUserObjects() || field.isEnableEnterAlert() || field.isEnableLeaveAlert());
        try {
            // A circle without "objects" is refused with JSONException, in the same pattern as the
            // position check above.
            OblerexHelper.parseGeofence(record("id", 6, "name", "No objects", "type", "CIRCLE",
                    "center", record("lat", 1.0, "lon", 2.0), "radius", 10.0));
            fail("a geozone without its object list is refused");
        } catch (JSONException expected) {
        }
    }

    /**
     * Three accounts act on the fake server. Account 2 creates a hub, invites this user, posts
     * into both hubs and writes directly; account 1 accepts the invitation; account 3 writes
     * directly. Each tapped intent must carry its own message's hub id or sender skytag, not those
     * of the last post.
     */
    @Test
    public void eachNotificationOpensItsOwnHubOrDialog() throws Exception {
        Core core = loginAndLoad();
        long club = server.ask(2, "create_hub", record("name", "Club", "desc", "", "paid", false)).getLong("hubId");
        server.ask(2, "invite_user_to_hub", record("hubId", club, "skytag", core.getMySkytag()));
        server.ask(1, "accept_hub_invitation", record("hubId", club));
        server.ask(2, "post_message_to_hub", record("hubId", 1, "text", "To family"));
        server.ask(2, "post_message_to_hub", record("hubId", club, "text", "To club"));
        server.ask(2, "send_message_to_user", record("skytag", core.getMySkytag(), "text", "From Alice"));
        server.ask(3, "send_message_to_user", record("skytag", core.getMySkytag(), "text", "From Bob"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for all five notifications before matching, so no lookup races a post still on its
        // way.
        await(() -> shadowOf(nm).getAllNotifications().size() == 5);

        assertEquals(1, tapped(nm, "Alice#2002: To family").getLongExtra("hubId", 0));
        assertEquals(club, tapped(nm, "Alice#2002: To club").getLongExtra("hubId", 0));
        assertEquals("Alice#2002", tapped(nm, "From Alice").getStringExtra("skytag"));
        assertEquals("Bob#3003", tapped(nm, "From Bob").getStringExtra("skytag"));
    }

    /** The intent that tapping the notification with this text starts. */
    private static Intent tapped(NotificationManager nm, String text) {
        // Matches the content text exactly, and String.valueOf turns a missing text into "null",
        // which matches nothing. The first match is returned, so texts must be unique among the
        // posted notifications.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                // The intent saved in the notification's pending intent is what a tap would start.
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void checkinPeriodWithoutEcoModeIsSet() throws Exception {
        Core core = loginAndLoad();
        listen("Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET");
        // The null third argument sends the period with no eco mode, and the broadcast echoes the
        // 120 seconds.
        core.setCheckinPeriod(103, 120, null);
        assertEquals(120, awaitHeard("Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET").getLongExtra("seconds", 0));
    }
}
