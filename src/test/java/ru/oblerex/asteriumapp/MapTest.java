/*
 * Drives the map screen through Robolectric after a login, checking markers, the object card, side
 * panels, map layers, location sources, clarification, panic alerts and reconnection, with the
 * server held in the inherited server field answering every request. Each test begins in
 * freshCore, which waits for the previous wire connection to close and empties the Core singleton;
 * most then call openMap, which logs in through loginDemo and waits for a new map carrying all
 * four objects. The helpers read straight from the static map returned by MapsActivity.getMap()
 * and from Core, so they only mean anything after such a wait. Positions are compared within 1e-6
 * degrees rather than with exact equality.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.addwizard.AddTrackerActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.device_control.DeviceControlFragment2;
import ru.oblerex.asteriumapp.device_control.MapUnavailableFragment;
import ru.oblerex.asteriumapp.device_control.SoftTrackerFragment;
import ru.oblerex.asteriumapp.device_activation.DeviceActivationActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.property.PropertyItem;
import ru.oblerex.asteriumapp.tiles.DefaultTileProvider;
import ru.oblerex.asteriumapp.tiles.DoubleGisTileProvider;
import ru.oblerex.asteriumapp.tiles.OpenTileProvider;
import ru.oblerex.backend.BackendServer;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

/** The main map screen and its object panels (issue 8), from the login screen, against the backend stand-in. */
public class MapTest extends AppTestCase {

    /** A fresh start: no session, and no objects left in Core from an earlier test's session. */
    @Before
    public void freshCore() throws Exception {
        // the previous test's connection must be closed first, or the login screen takes it for this session's
        await(() -> !Wire.getInstance().isConnected());
        // Emptying Core keeps the later size() == 4 waits honest: objects from an earlier test's
        // session would otherwise satisfy them before this session's list arrives.
        Core.getInstance().reset();
        // Clears any current task left over from an earlier test, so this test starts with none
        // set.
        Core.getInstance().setCurrentTask(null);
    }

    // ---------------------------------------------------------------- what a user sees and taps

    /** The demo account's map, once every object has its marker and label. */
    private MapsActivity openMap() throws Exception {
        GoogleMap earlier = MapsActivity.getMap(); // an earlier test's map, until this screen's own is ready
        MapsActivity maps = loginDemo();
        // All three conditions are needed. The map must be a new instance, because the static
        // getter still returns the old one. All four objects must be loaded. There must be at
        // least 4 × 2 = 8 markers, one marker and one label per object. It is >= rather than ==
        // because other markers may also be on the map.
        await(() -> MapsActivity.getMap() != earlier && Core.getInstance().getObjects().size() == 4 && MapsActivity.getMap().getMarkers().size() >= 8);
        return maps;
    }

    /**
     * Walks every marker on the shared map and keeps those within 1e-6 degrees of p in both
     * latitude and longitude. An object's marker and its label sit at the same spot, so both are
     * returned. The result is an empty list when nothing is there.
     */
    private static List<Marker> markersAt(GeoPoint p) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : MapsActivity.getMap().getMarkers()) {
            if (Math.abs(m.getPosition().latitude - p.lat) < 1e-6 && Math.abs(m.getPosition().longitude - p.lng) < 1e-6) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * Looks the object up in Core by oid. The expired-trial test waits while this is still null,
     * before that account's objects have arrived.
     */
    private static Device object(long oid) {
        return Core.getInstance().getObject(oid);
    }

    /** Taps the object's marker on the map (objects are drawn above the geozone labels). */
    private static void tapMarker(long oid) {
        Marker marker = null;
        for (Marker m : markersAt(object(oid).getLastPosition())) {
            // Keeps the first marker at the object's position, in map order, whose z-index is at
            // least 199; the marker == null check stops later matches from replacing it. If none
            // qualifies, marker stays null and the click below is made with null.
            if (m.getZIndex() >= 199.0f && marker == null) marker = m;
        }
        // The assertion requires the map to report the click as handled. The idle() that follows
        // lets the camera and card, which callers check next, reflect the tap.
        assertTrue(MapsActivity.getMap().performMarkerClick(marker));
        idle();
    }

    private static boolean cameraOn(GeoPoint p) {
        // Compares the camera's target with p within 1e-6 degrees, so a camera that follows an
        // object counts as being on its position even with rounding in the doubles.
        LatLng target = MapsActivity.getMap().getCameraPosition().target;
        return Math.abs(p.lat - target.latitude) < 1e-6 && Math.abs(p.lng - target.longitude) < 1e-6;
    }

    private static String text(MapsActivity maps, int id) {
        // Casts the found view to TextView, so it only suits ids of text views; any other id
        // throws ClassCastException.
        return ((TextView) maps.findViewById(id)).getText().toString();
    }

    /** The row of the object card's properties grid with this caption. */
    private static PropertyItem property(MapsActivity maps, int caption) {
        // Scans the grid's adapter rows and matches each row's name against the localized caption
        // string. It returns null when no row has that caption, so callers that read .value then
        // fail with a NullPointerException rather than an assertion error.
        GridView grid = (GridView) maps.findViewById(R.id.objectPropertiesView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            PropertyItem item = (PropertyItem) grid.getAdapter().getItem(i);
            if (maps.getString(caption).equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** The last-seen row of the card (the grid's last one, with no caption). */
    private static String locationTime(MapsActivity maps) {
        GridView grid = (GridView) maps.findViewById(R.id.objectPropertiesView);
        // Reads the last adapter row, whose value ends with the fix source in parentheses, for
        // example "(GPS)", "(WiFi)" or "(LBS)". The tests check only that suffix.
        return ((PropertyItem) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).value;
    }

    private static Fragment panel(MapsActivity maps, String tag) {
        // Returns null when no fragment with that tag is attached, which the panel tests use to
        // confirm a panel has closed.
        return maps.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void grantLocation() {
        // Grants fine location only on the Robolectric shadow of the application. Tests that need
        // the my-location layer or the panic alert's position call this before opening the screen.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void everyObjectHasMarkerLabelAndTrailAndPickingFollowsIt() throws Exception {
        MapsActivity maps = openMap();
        GoogleMap map = MapsActivity.getMap();
        for (Device device : Core.getInstance().getObjects().values()) {
            // At least two markers per object, its marker and its label at the same spot; the
            // device name becomes the failure message.
            assertTrue(device.getName(), markersAt(device.getLastPosition()).size() >= 2); // its marker and its label
        }
        // the car, picked by its marker: the camera follows it and its trail (show trail is on) stands out
        tapMarker(103);
        // Picking an object moves the camera onto its last position and puts its name in the
        // active-object header.
        assertTrue(cameraOn(object(103).getLastPosition()));
        assertEquals("Car", text(maps, R.id.lbActiveObjectName));
        // Counts polylines drawn in fillColorStrong. Exactly one is expected, the picked car's
        // trail, and it must have exactly as many points as the car's trail in Core.
        int strong = 0;
        for (Polyline trail : map.getPolylines()) {
            if (trail.getColor() == MapsActivity.fillColorStrong) {
                strong++;
                assertEquals(object(103).trail.size(), trail.getPoints().size());
            }
        }
        assertEquals(1, strong);
        // the phone, picked by its label (the marker without a title while unselected)
        Marker label = null;
        for (Marker m : markersAt(object(101).getLastPosition())) {
            // The label is told apart from the marker by its null title. If several match, the
            // last one found wins.
            if (m.getTitle() == null) label = m;
        }
        // Clicking the label must be handled like clicking the marker: the camera moves to the
        // phone.
        assertTrue(map.performMarkerClick(label));
        idle();
        assertTrue(cameraOn(object(101).getLastPosition()));

        // the watch, picked from the object list
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_object_list);
        idle();
        ListView list = (ListView) maps.findViewById(R.id.mainObjectListView);
        // populateItems makes the ListView build its rows, so that performItemClick below has a
        // row to click.
        Shadows.shadowOf(list).populateItems();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Row ids are object ids, so the watch's row is found by id 102. Position stays -1 if
            // no row has that id.
            if (list.getItemIdAtPosition(i) == 102) position = i;
        }
        Shadows.shadowOf(list).performItemClick(position);
        idle();
        assertTrue(cameraOn(object(102).getLastPosition()));
        assertEquals("Kid's watch", text(maps, R.id.lbActiveObjectName));
    }

    @Test
    public void objectCardShowsPropertiesLastSeenAndTrial() throws Exception {
        MapsActivity maps = openMap();
        tapMarker(103);
        // The car's ignition is off, shown as the disabled string under the ignition caption.
        assertEquals(maps.getString(R.string.abc_disabled), property(maps, R.string.abc_ignition).value);
        // The expected value is built with the same String.format call and default locale as the
        // screen's, so 12.6 reads "12.60" or "12,60" on both sides alike, followed by the volts
        // suffix.
        assertEquals(String.format("%.2f", 12.6) + maps.getString(R.string.abc_volts_short), property(maps, R.string.abc_board_voltage).value);
        // The lamp values are checked as bare numbers: 2 for the car's voltage and, below, 1 for
        // the watch's battery.
        assertEquals(2, property(maps, R.string.abc_board_voltage).lamp);
        assertEquals(maps.getString(R.string.abc_power_supply_main), property(maps, R.string.abc_power_supply).value);
        assertTrue(locationTime(maps).endsWith("(GPS)"));
        assertTrue(text(maps, R.id.lbActiveObjectUpdate).contains("GPS"));
        // on trial since three days ago, for the seven days the server gives
        assertEquals(View.VISIBLE, maps.findViewById(R.id.paneTrial).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.paneTrialExpired).getVisibility());
        ProgressBar progress = (ProgressBar) maps.findViewById(R.id.trialProgress);
        // Max is the whole trial in seconds, 7 × 86400 = 604800. Progress is the remaining 4 ×
        // 86400 = 345600 seconds, with 120 seconds of slack for the time between the server's
        // setup and this read.
        assertEquals(7 * 86400, progress.getMax());
        assertEquals(4 * 86400, progress.getProgress(), 120);
        assertFalse(text(maps, R.id.lbTrialRemaining).isEmpty());

        // The watch shows its own property rows: steps, battery percent and whether it is on the
        // hand.
        tapMarker(102);
        assertEquals("4321", property(maps, R.string.abc_step_count_prop).value);
        assertEquals("35" + maps.getString(R.string.abx_percent_short), property(maps, R.string.abc_battery_charge_level).value);
        assertEquals(1, property(maps, R.string.abc_battery_charge_level).lamp);
        assertEquals(maps.getString(R.string.abc_on_hand_yes), property(maps, R.string.abc_remove_sensor_state).value);
        // The watch has no trial, so its trial pane stays hidden.
        assertEquals(View.GONE, maps.findViewById(R.id.paneTrial).getVisibility());
    }

    @Test
    public void expiredTrialShowsThePanelThatOpensActivation() throws Exception {
        // Logs in with a different account, one whose object 105 has an expired trial, instead of
        // the demo.
        MapsActivity maps = login("erin");
        // Object 105 and its marker must both exist before tapMarker, which reads its position and
        // searches the map.
        await(() -> object(105) != null && !markersAt(object(105).getLastPosition()).isEmpty());
        tapMarker(105);
        assertEquals(View.GONE, maps.findViewById(R.id.paneTrial).getVisibility());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.paneTrialExpired).getVisibility());
        ((android.view.ViewGroup) maps.findViewById(R.id.paneTrialExpired)).getChildAt(1).performClick();
        Intent activation = nextStarted(maps);
        assertEquals(DeviceActivationActivity.class.getName(), activation.getComponent().getClassName());
        // The activation screen receives the object's id as the "oid" extra. The default of 0
        // makes a missing extra fail the check.
        assertEquals(105L, activation.getLongExtra("oid", 0));
    }

    @Test
    public void serverPushesMoveTheMarkerAndChangeTheCard() throws Exception {
        MapsActivity maps = openMap();
        tapMarker(103);
        GeoPoint start = object(103).getLastPosition();
        // Moves the car 0.01 degrees north and east at speed 40, the speed the card check below
        // looks for.
        server.reportPosition(103, start.lat + 0.01, start.lng + 0.01, 40, 12);
        GeoPoint moved = new GeoPoint(start.lat + 0.01, start.lng + 0.01);
        // Waits until both the marker and the label have left the old spot and are at the new one,
        // so nothing is left behind or duplicated.
        await(() -> markersAt(moved).size() == 2 && markersAt(start).isEmpty());
        // The picked object is followed, so the camera moves with the pushed position.
        assertTrue(cameraOn(moved));
        assertTrue(property(maps, R.string.abc_speed).value.contains("40"));

        // A power report switches the ignition on, and the card follows without another tap.
        server.reportPower(103, true, 90);
        await(() -> maps.getString(R.string.abc_enabled).equals(property(maps, R.string.abc_ignition).value));

        // Flips the car's online flag, whatever it was. After the redraw the car must still have
        // exactly two markers at its new spot.
        boolean online = object(103).online;
        server.reportOnline(103, !online);
        await(() -> object(103).online != online);
        idle();
        assertEquals(2, markersAt(moved).size());
    }

    @Test
    public void mapLayersAndTraffic() throws Exception {
        MapsActivity maps = openMap();
        GoogleMap map = MapsActivity.getMap();
        // OpenStreetMap turns off the base map (MAP_TYPE_NONE) and adds one tile overlay using
        // DefaultTileProvider.
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_osm);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof DefaultTileProvider);
        // Switching to another tile layer changes the provider of the one overlay at index 0.
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_mapquest);
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof OpenTileProvider);
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_2gis);
        // Still one overlay after a third tile choice, so each switch replaces the overlay rather
        // than stacking another.
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof DoubleGisTileProvider);
        // A Google layer drops all tile overlays and sets the map type: HYBRID for satellite,
        // NORMAL for plain maps.
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_google_sat);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_google_maps);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // Traffic starts off and each menu item sets it explicitly; they are not a toggle.
        assertFalse(map.isTrafficEnabled());
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_traffic_show);
        assertTrue(map.isTrafficEnabled());
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_traffic_hide);
        assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void locationSourceSwitchShowsWifiLbsAutoAndGps() throws Exception {
        MapsActivity maps = openMap();
        tapMarker(102);
        // The watch, unlike the phone, has a location-source switch.
        View lbsSwitch = maps.findViewById(R.id.btnLbsSwitch);
        assertEquals(View.VISIBLE, lbsSwitch.getVisibility());
        // Each click moves to the next source: WiFi, then LBS, then auto, then GPS. Both the
        // camera and the object's two markers move to that source's fix.
        lbsSwitch.performClick();
        assertTrue(locationTime(maps).endsWith("(WiFi)"));
        assertTrue(cameraOn(new GeoPoint(55.7514, 37.6181)));
        assertEquals(2, markersAt(new GeoPoint(55.7514, 37.6181)).size());
        lbsSwitch.performClick();
        assertTrue(locationTime(maps).endsWith("(LBS)"));
        assertTrue(cameraOn(new GeoPoint(55.7520, 37.6170)));
        lbsSwitch.performClick(); // auto: the newest fix, here GPS
        assertEquals(3, Core.getInstance().getLocationMode(102));
        // In auto mode the camera follows getPosition(), not getLastPosition() as in the other
        // modes.
        assertTrue(cameraOn(object(102).getPosition()));
        lbsSwitch.performClick();
        assertTrue(locationTime(maps).endsWith("(GPS)"));

        // a phone tracker has no source switch
        tapMarker(101);
        // The same switch view is reused, and picking a phone tracker hides it.
        assertEquals(View.GONE, lbsSwitch.getVisibility());
    }

    @Test
    public void clarifyNavigateAndPanicAlert() throws Exception {
        MapsActivity maps = openMap();
        tapMarker(102);
        View clarify = maps.findViewById(R.id.btnMapClarifyLocation);
        assertEquals(View.VISIBLE, clarify.getVisibility());
        // The button stays disabled while the clarification request is pending. It is enabled
        // again once the confirmation toast appears.
        clarify.performClick();
        assertFalse(clarify.isEnabled());
        await(() -> maps.getString(R.string.abc_toast_location_clarification).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(clarify.isEnabled());

        // Called directly with a null view. The started intent's data is "google.navigation:q="
        // followed by the object's last position from toUrlString().
        maps.onNavigateToOidClick(null);
        Intent navigation = nextStarted(maps);
        assertEquals("google.navigation:q=" + object(102).getLastPosition().toUrlString(), navigation.getData().toString());

        // the panic button: after the countdown the alert goes out with this phone's position
        grantLocation();
        // A GPS fix at 55.70, 37.50 with 20 m accuracy and the current time, set as the location
        // manager's last known location. The alert's text is later checked for "55.7".
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.70);
        here.setLongitude(37.50);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        maps.findViewById(R.id.btnPanicAlert).performClick();
        Intent alertIntent = nextStarted(maps);
        assertEquals(AlertActivity.class.getName(), alertIntent.getComponent().getClassName());
        // The first alert is cancelled during its countdown. It must finish, and the event count
        // below must show it sent nothing.
        AlertActivity cancelled = open(AlertActivity.class, alertIntent);
        cancelled.onCancelClick(null); // cancelled during the countdown: it never sends
        assertTrue(cancelled.isFinishing());
        maps.findViewById(R.id.btnPanicAlert).performClick();
        AlertActivity alert = open(AlertActivity.class, nextStarted(maps));
        // The counter's text is parsed as a number, and the test waits for it to fall to 4 or
        // below before waiting for the sent label.
        await(() -> Integer.parseInt(text(alert)) <= 4);
        await(() -> alert.findViewById(R.id.lbSent).getVisibility() == View.VISIBLE);
        // Fetches object 101's events, newest first, through the server's ask. Exactly one event
        // with code 120 must exist, from the second press, and its text must contain the
        // position's "55.7".
        JSONArray events = server.ask(1, "get_object_events", new JSONObject().put("oid", 101).put("direction", "backward"))
                .getJSONArray("events");
        int sos = 0;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("code") == 120) {
                sos++;
                assertTrue(events.getJSONObject(i).getString("text").contains("55.7"));
            }
        }
        assertEquals(1, sos);
    }

    @Test
    public void panicAlertGoesOutWhenTheLocationPermissionIsRefused() throws Exception {
        MapsActivity maps = openMap();
        maps.findViewById(R.id.btnPanicAlert).performClick();
        Intent alertIntent = nextStarted(maps);
        // Location is not granted in this test, so permission-request intents may be recorded
        // before the alert screen's intent. The loop skips them until it reaches the alert
        // screen's intent.
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(alertIntent.getAction())) {
            alertIntent = nextStarted(maps);
        }
        AlertActivity alert = open(AlertActivity.class, alertIntent);
        // the user refuses the location the screen asks for: the countdown runs and the alarm goes without a position
        alert.onRequestPermissionsResult(106, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> Integer.parseInt(text(alert)) <= 4);
        // Polls object 101's events until one with code 120 appears. The position text is not
        // checked, since none was available.
        await(() -> {
            JSONArray events = server.ask(1, "get_object_events", new JSONObject().put("oid", 101).put("direction", "backward"))
                    .getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getInt("code") == 120) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void objectUpdateBeforeTheMapIsReadyIsTakenLater() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnDemo).performClick();
        Intent next = nextStarted(login);
        // the screen is up and listening, and its map comes a moment later
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, next).create().start().resume();
        try {
            // Sent synchronously, so the screen receives it while it has no map. The wait then
            // shows the update was applied once the map arrived.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                    .sendBroadcastSync(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            await(() -> Core.getInstance().getObjects().size() == 4 && MapsActivity.getMap().getMarkers().size() >= 8);
        } finally {
            // Always tears the activity down, even if the wait fails, so its receivers and state
            // do not reach later tests.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void screenClosedBeforeItsMapIsReadyNoLongerRedrawsTheMap() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnDemo).performClick();
        Intent next = nextStarted(login);
        // Objects are loaded first, so the map that arrives after the screen has closed already
        // has something to draw.
        await(() -> Core.getInstance().getObjects().size() == 4);
        GoogleMap earlier = MapsActivity.getMap();
        // the screen is closed before its map comes, so the map is handed over after onPause
        Robolectric.buildActivity(MapsActivity.class, next).create().start().resume().pause().stop().destroy();
        idle();
        // The late map is still drawn once, with at least eight markers.
        assertTrue(MapsActivity.getMap() != earlier && MapsActivity.getMap().getMarkers().size() >= 8);
        // The marker list is snapshotted, and after the update broadcast it must compare equal. A
        // closed screen must not redraw.
        List<Marker> drawn = MapsActivity.getMap().getMarkers();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
        idle();
        assertEquals(drawn, MapsActivity.getMap().getMarkers());
    }

    private static String text(AlertActivity alert) {
        // Reads the alert screen's countdown label; the tests parse it as an integer.
        return ((TextView) alert.findViewById(R.id.lbCounter)).getText().toString();
    }

    @Test
    public void objectCardPanelPerDeviceType() throws Exception {
        MapsActivity maps = openMap();
        // Each device kind gets its own panel under the same tag: the phone SoftTrackerFragment,
        // the watch DeviceControlFragment2 and the car MapUnavailableFragment. A non-null view
        // shows the panel was actually created.
        tapMarker(101);
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_object_card);
        idle();
        assertTrue(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG") instanceof SoftTrackerFragment);
        assertNotNull(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG").getView());
        tapMarker(102); // the open panel follows the picked object
        assertTrue(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG") instanceof DeviceControlFragment2);
        assertNotNull(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG").getView());
        tapMarker(103);
        assertTrue(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG") instanceof MapUnavailableFragment);
        assertNotNull(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG").getView());
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_object_card); // the same item closes it
        idle();
        assertNull(panel(maps, "OBJ_CONTROL_FRAGMENT_TAG"));
    }

    @Test
    public void newAccountSeesHintAddDeviceIntroAndReconnectPopup() throws Exception {
        // Logs in with an account that has no devices, so the add-device intro and the hint are
        // shown.
        MapsActivity maps = login("bob");
        await(() -> MapsActivity.getMap() != null && maps.findViewById(R.id.paneAddDeviceIntro).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, maps.findViewById(R.id.hintLayout).getVisibility());
        // Confirming the hint hides it and records in AppPrefs that it was shown.
        maps.onHintOk(null);
        assertEquals(View.GONE, maps.findViewById(R.id.hintLayout).getVisibility());
        assertTrue(AppPrefs.getInstance().isHintShown());
        maps.onAddDevice(null);
        assertEquals(AddTrackerActivity.class.getName(), nextStarted(maps).getComponent().getClassName());

        assertEquals(View.GONE, maps.findViewById(R.id.reconnectPopup).getVisibility());
        // Stopping the server drops the connection, and the reconnect popup must appear.
        server.stop();
        await(() -> maps.findViewById(R.id.reconnectPopup).getVisibility() == View.VISIBLE);
        // Restarts on the ports taken from the ws_url and api_url config values and stores the new
        // instance back in server, so that later code uses the running one.
        server = BackendServer.start(URI.create(Utils.readConfigValue("ws_url")).getPort(),
                URI.create(Utils.readConfigValue("api_url")).getPort());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the reconnection delay
        await(() -> maps.findViewById(R.id.reconnectPopup).getVisibility() == View.GONE);
    }

    @Test
    public void demoPaneBonusSettingsBackAndLogout() throws Exception {
        // Granted before the map opens, so the my-location layer can be enabled.
        grantLocation();
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        // Ticking keep-screen-on before any login sends the app to the splash screen. The setting
        // must still reach the map window opened afterwards.
        settings.findViewById(R.id.cbScreenAlwaysOn).performClick();
        // with no session yet the screen restarts the app from the splash screen
        assertEquals(SplashActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        MapsActivity maps = openMap();
        // The keep-screen-on choice made in settings shows up as FLAG_KEEP_SCREEN_ON on the map's
        // window.
        assertTrue((maps.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(MapsActivity.getMap().isMyLocationEnabled());
        assertEquals(View.GONE, maps.findViewById(R.id.hintLayout).getVisibility());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.paneDemo).getVisibility());

        // the bonus for sharing the app, until hidden
        assertEquals(View.VISIBLE, maps.findViewById(R.id.friendTellBonus).getVisibility());
        // The bonus text must contain "10".
        assertTrue(text(maps, R.id.lbTellBonus).contains("10"));
        maps.onClickHideBonusRequest(null);
        assertEquals(View.GONE, maps.findViewById(R.id.friendTellBonus).getVisibility());

        // Back closes the open panel, then leaves for the home screen
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_object_list);
        idle();
        assertNotNull(panel(maps, "OBJ_LIST_FRAGMENT_TAG"));
        // The first Back removes the list panel; the second starts an intent with the home
        // category instead of closing anything.
        maps.onBackPressed();
        idle();
        assertNull(panel(maps, "OBJ_LIST_FRAGMENT_TAG"));
        maps.onBackPressed();
        assertTrue(nextStarted(maps).hasCategory(Intent.CATEGORY_HOME));

        // the demo account's pane leads back to the login screen
        android.view.ViewGroup pane = (android.view.ViewGroup) maps.findViewById(R.id.paneDemo);
        // The demo pane's last child is the view that returns to the login screen. Pressing it
        // also finishes this screen.
        pane.getChildAt(pane.getChildCount() - 1).performClick();
        assertEquals(LoginActivityNew.class.getName(), nextStarted(maps).getComponent().getClassName());
        assertTrue(maps.isFinishing());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void clarifyTooSoonIsRefusedWithTheServerError() throws Exception {
        MapsActivity maps = openMap();
        tapMarker(102);
        View clarify = maps.findViewById(R.id.btnMapClarifyLocation);
        // The first clarification is allowed to complete. The second is sent straight after it and
        // refused by the server, and the toast must carry the screen's message for error 8007.
        clarify.performClick();
        await(() -> clarify.isEnabled());
        clarify.performClick();
        await(() -> clarify.isEnabled());
        assertEquals(maps.errorMessage(8007), ShadowToast.getTextOfLatestToast());
    }
}
