/*
 * Drives the map screen after a demo login the way a user does: selecting an object and opening
 * its track history, listing, showing, creating, editing and deleting geozones, and checking the
 * rules the geozone editor and the server enforce. Each test starts from a cleared Core and a
 * closed connection and opens the map through openMap. It then acts through menu clicks, panel
 * views found by fragment tag, and map markers, polylines and circles, flushing the main looper
 * with idle or polling with await after each step. Results are checked both on screen and against
 * the server's answers to direct ask calls, and one test parses track reports without the UI.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.track.MoveAction;
import ru.oblerex.asteriumapp.track.ParkAction;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.TrackAction;
import ru.oblerex.asteriumapp.track.TrackDay;

/** Track history and geozones on the map screen (issue 9), from the login screen, against the backend stand-in. */
public class TrackGeozoneTest extends AppTestCase {

    /** A fresh start: no session, and no objects, geozones or track left in Core from an earlier test's session. */
    @Before
    public void freshCore() throws Exception {
        // the previous test's connection must be closed first, or the login screen takes it for this session's
        await(() -> !Wire.getInstance().isConnected());
        // Besides the reset, the current task is cleared explicitly, so the track-history test's
        // final check that it is null cannot pass or fail on a task left by an earlier test.
        Core.getInstance().reset();
        Core.getInstance().setCurrentTask(null);
    }

    // ---------------------------------------------------------------- what a user sees and taps

    private MapsActivity openMap() throws Exception {
        MapsActivity maps = loginDemo();
        // Waits for the demo account's four objects, at least eight markers and at least one
        // geozone. tapObject, the geozone list and the editor all rely on these having arrived.
        await(() -> Core.getInstance().getObjects().size() == 4 && MapsActivity.getMap().getMarkers().size() >= 8
                && !Core.getInstance().getGeozones().isEmpty());
        return maps;
    }

    /**
     * Finds the marker at the object's last position, taps it through the map and flushes the
     * looper. It throws if no marker matches. The coordinates are compared exactly, so the marker
     * must sit at precisely the stored latitude and longitude.
     */
    private static void tapObject(long oid) {
        GeoPoint p = Core.getInstance().getObject(oid).getLastPosition();
        for (Marker m : MapsActivity.getMap().getMarkers()) {
            // Only markers with a z-index of 199 or more count, so other markers at the same spot
            // are not tapped.
            if (m.getZIndex() >= 199.0f && m.getPosition().latitude == p.lat && m.getPosition().longitude == p.lng) {
                assertTrue(MapsActivity.getMap().performMarkerClick(m));
                idle();
                return;
            }
        }
        throw new AssertionError("no marker for " + oid);
    }

    /**
     * Returns the first marker whose icon was made from this resource, or null. Markers without an
     * icon descriptor are skipped.
     */
    private static Marker markerWithIcon(int resourceId) {
        for (Marker m : MapsActivity.getMap().getMarkers()) {
            if (m.getIcon() != null && m.getIcon().getResourceId() == resourceId) return m;
        }
        return null;
    }

    /**
     * Reads the name label of the view the map currently shows as its info window. It only makes
     * sense after a marker has opened one.
     */
    private static String infoWindowName() {
        return ((TextView) MapsActivity.getMap().getInfoWindowView().findViewById(R.id.lbName)).getText().toString();
    }

    /**
     * Collects the polylines drawn at width 12, which these tests count as track routes. Polylines
     * of any other width are ignored.
     */
    private static List<Polyline> routes() {
        List<Polyline> found = new ArrayList<>();
        for (Polyline p : MapsActivity.getMap().getPolylines()) {
            if (p.getWidth() == 12.0f) found.add(p);
        }
        return found;
    }

    /**
     * Returns the first position holding an item of the given type, or -1. populateItems has the
     * shadow list build its rows first, so the count and items reflect the adapter.
     */
    private static int positionOf(ListView list, Class<?> type) {
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (type.isInstance(list.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    /**
     * Returns the fragment added under this tag, or null once it is removed. The tests use that
     * null to tell that a panel has closed.
     */
    private static Fragment panel(MapsActivity maps, String tag) {
        return maps.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Looks a view up inside a panel's view, so it throws if the panel is not shown.
     */
    private static View in(MapsActivity maps, String tag, int id) {
        return panel(maps, tag).getView().findViewById(id);
    }

    /**
     * Clicks the row whose adapter item id matches, not its position, then flushes the looper. It
     * throws if no row has that id.
     */
    private static void tapRow(ListView list, long id) {
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                Shadows.shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * Asks the server directly for the geozone list and returns the first zone with exactly this
     * name, or null. This shows what a save or delete really stored, independent of the app's own
     * state.
     */
    private JSONObject serverZone(String name) throws Exception {
        JSONArray zones = server.ask(1, "get_geozone_list", null).getJSONArray("geozones");
        for (int i = 0; i < zones.length(); i++) {
            if (name.equals(zones.getJSONObject(i).getString("name"))) return zones.getJSONObject(i);
        }
        return null;
    }

    /** Opens the geozone list and, from it, the editor of a new geozone. */
    private void openNewGeozoneEditor(MapsActivity maps) {
        // The add button lives on the list panel, so the list must be opened first.
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_geozone_list);
        idle();
        in(maps, "GEOZONE_LIST_FRAGMENT_TAG", R.id.btnAddGeozone).performClick();
        idle();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void trackHistoryShowsDaysMovesStopsAndTheRoute() throws Exception {
        MapsActivity maps = openMap();
        // Object 103 is selected first, and the route's end is compared with its last position
        // below.
        tapObject(103);
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_track_history);
        idle();
        // today's report is on its way: the week is asked once it is in
        in(maps, "TRACK_HISTORY_FRAGMENT_TAG", R.id.btnTrackWeek).performClick();
        ListView list = (ListView) in(maps, "TRACK_HISTORY_FRAGMENT_TAG", R.id.trackActionsView);
        // Rows and route come in asynchronously, so the test waits until a move row exists and
        // exactly one route line is drawn.
        await(() -> positionOf(list, MoveAction.class) >= 0 && routes().size() == 1);
        // Rows are ordered with the day header first, followed by its actions, here starting with
        // a stop.
        assertTrue(list.getItemAtPosition(0) instanceof TrackDay);
        assertTrue(list.getItemAtPosition(1) instanceof ParkAction);
        // The whole-period route must end within 0.02 degrees of latitude of the object's last
        // known position.
        assertEquals(Core.getInstance().getObject(103).getLastPosition().lat,
                routes().get(0).getPoints().get(routes().get(0).getPoints().size() - 1).latitude, 0.02);

        // the trip: its route alone, with start and finish markers and their info windows
        MoveAction move = (MoveAction) list.getItemAtPosition(positionOf(list, MoveAction.class));
        Shadows.shadowOf(list).performItemClick(positionOf(list, MoveAction.class));
        idle();
        Marker start = markerWithIcon(R.mipmap.ic_marker_start);
        Marker finish = markerWithIcon(R.mipmap.ic_marker_finish);
        assertEquals(move.start.lat, start.getPosition().latitude, 1e-9);
        assertEquals(move.finish.lng, finish.getPosition().longitude, 1e-9);
        // The start marker's click is not consumed, and the info window then names it as the
        // start.
        assertFalse(MapsActivity.getMap().performMarkerClick(start));
        assertEquals(maps.getString(R.string.abc_track_start), infoWindowName());
        MapsActivity.getMap().performMarkerClick(finish);
        assertEquals(maps.getString(R.string.abc_track_finish), infoWindowName());

        // a stop: its marker with the stop's info window
        Shadows.shadowOf(list).performItemClick(1);
        idle();
        Marker stop = markerWithIcon(R.mipmap.ic_marker_idle);
        assertNotNull(stop);
        // Once a stop is selected, the trip's start marker is gone from the map.
        assertNull(markerWithIcon(R.mipmap.ic_marker_start));
        // Selecting the stop opens its info window without any marker click.
        assertEquals(stop, MapsActivity.getMap().getInfoWindowMarker());
        assertEquals(maps.getString(R.string.abc_track_parking), infoWindowName());

        // Closing the panel removes the route lines, the panel itself and Core's current task
        // together.
        in(maps, "TRACK_HISTORY_FRAGMENT_TAG", R.id.btnCloseTrackHistory).performClick();
        idle();
        assertTrue(routes().isEmpty());
        assertNull(panel(maps, "TRACK_HISTORY_FRAGMENT_TAG"));
        assertNull(Core.getInstance().getCurrentTask());
    }

    @Test
    public void geozoneListDrawsZonesSelectsOneAndShowsItsObjects() throws Exception {
        MapsActivity maps = openMap();
        GoogleMap map = MapsActivity.getMap();
        Shadows.shadowOf(maps).clickMenuItem(R.id.action_geozone_list);
        idle();
        ListView list = (ListView) in(maps, "GEOZONE_LIST_FRAGMENT_TAG", R.id.geozoneListView);
        Shadows.shadowOf(list).populateItems();
        // The demo account has exactly one geozone, and its row shows the name Home.
        assertEquals(1, list.getCount());
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.lbGeozoneName)).getText().toString());

        // the zones are drawn hidden until shown
        Circle home = map.getCircles().stream().filter(c -> c.getRadius() == 300.0).findFirst().get();
        assertFalse(home.isVisible());
        // The switch toggles zone visibility immediately, without a looper flush.
        in(maps, "GEOZONE_LIST_FRAGMENT_TAG", R.id.swShowGeozones).performClick();
        assertTrue(home.isVisible());
        in(maps, "GEOZONE_LIST_FRAGMENT_TAG", R.id.swShowGeozones).performClick();
        assertFalse(home.isVisible());

        // picking it shows it alone, centred, with its name
        tapRow(list, 1);
        assertTrue(home.isVisible());
        LatLng target = map.getCameraPosition().target;
        // The camera target must match the zone centre to within 1e-4 degrees.
        assertEquals(55.7512, target.latitude, 1e-4);
        assertEquals(37.6184, target.longitude, 1e-4);
        assertEquals("Home", map.getInfoWindowMarker().getSnippet());

        // its editor lists the objects it covers: the watch
        list.getChildAt(0).findViewById(R.id.btnEditGeozone).performClick();
        idle();
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnGeozoneObjects).performClick();
        idle();
        ListView objects = (ListView) in(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG", R.id.objectListView);
        Shadows.shadowOf(objects).populateItems();
        // All four objects are listed, and only object 102 has its switch on.
        assertEquals(4, objects.getCount());
        for (int i = 0; i < objects.getCount(); i++) {
            boolean checked = ((android.widget.CompoundButton) objects.getChildAt(i).findViewById(R.id.swControl)).isChecked();
            assertEquals(objects.getItemIdAtPosition(i) == 102, checked);
        }
        // Back goes from the objects to the geozone list
        maps.onBackPressed();
        idle();
        // Back removes only the object panel, and the list panel is still present.
        assertNull(panel(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG"));
        assertNotNull(panel(maps, "GEOZONE_LIST_FRAGMENT_TAG"));
    }

    @Test
    public void createEditAndDeleteCircleGeozone() throws Exception {
        MapsActivity maps = openMap();
        GoogleMap map = MapsActivity.getMap();
        tapObject(103);
        openNewGeozoneEditor(maps);
        EditText name = (EditText) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.edGeozoneName);
        // A new zone starts out with the default name from resources.
        assertEquals(maps.getString(R.string.abc_new_geozone_name), name.getText().toString());
        // the centre follows the map, the radius the slider
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(55.70, 37.60)));
        idle();
        SeekBar radius = (SeekBar) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.sbGeozoneRadius);
        // The slider's listener is called directly. A progress of 450 gives a preview radius of
        // 500 m, which is also what reaches the server.
        Shadows.shadowOf(radius).getOnSeekBarChangeListener().onProgressChanged(radius, 450, true);
        // The preview circle is the one at z-index 101, and get() throws if it is missing.
        Circle preview = map.getCircles().stream().filter(c -> c.getZIndex() == 101.0f).findFirst().get();
        assertEquals(500.0, preview.getRadius(), 0.1);
        assertEquals(55.70, preview.getCenter().latitude, 1e-9);
        name.setText("Garage");
        ((CheckBox) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.cbLeaveAlert)).setChecked(true);
        // the objects it covers: all, then none, then the watch and the car
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnGeozoneObjects).performClick();
        idle();
        // Select All updates the editor's objects button label straight away, here to a count of
        // 4.
        in(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG", R.id.btnSelectAll).performClick();
        assertEquals(maps.getString(R.string.abc_geozone_objects, 4),
                ((TextView) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnGeozoneObjects)).getText().toString());
        // After clearing, tapping the rows for 102 and 103 selects just those two, and the saved
        // zone's two objects confirm it.
        in(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG", R.id.btnClearSelection).performClick();
        ListView objects = (ListView) in(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG", R.id.objectListView);
        Shadows.shadowOf(objects).populateItems();
        for (int i = 0; i < objects.getCount(); i++) {
            if (objects.getItemIdAtPosition(i) == 102 || objects.getItemIdAtPosition(i) == 103) objects.getChildAt(i).performClick();
        }
        maps.onBackPressed(); // back to the editor's geozone list
        idle();
        // The wait ends when the editor panel is removed, and only then is the zone read back from
        // the server.
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnSaveGeozone).performClick();
        await(() -> panel(maps, "GEOZONE_EDIT_FRAGMENT_TAG") == null);
        JSONObject garage = serverZone("Garage");
        assertEquals(500.0, garage.getDouble("radius"), 0.1);
        assertEquals(55.70, garage.getJSONObject("center").getDouble("lat"), 1e-9);
        assertTrue(garage.getBoolean("enableLeaveAlert"));
        // Only the leave alert was ticked, so the enter alert is stored as false.
        assertFalse(garage.getBoolean("enableEnterAlert"));
        assertEquals(2, garage.getJSONArray("objects").length());

        // edit: the new name reaches the server under the same id
        ListView zones = (ListView) in(maps, "GEOZONE_LIST_FRAGMENT_TAG", R.id.geozoneListView);
        long id = garage.getLong("id");
        Shadows.shadowOf(zones).populateItems();
        int row = 0;
        while (zones.getItemIdAtPosition(row) != id) row++;
        zones.getChildAt(row).findViewById(R.id.btnEditGeozone).performClick();
        idle();
        ((EditText) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.edGeozoneName)).setText("Garage 2");
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnSaveGeozone).performClick();
        await(() -> panel(maps, "GEOZONE_EDIT_FRAGMENT_TAG") == null);
        // Editing keeps the server id, and Core's copy of the zone carries the new name.
        assertEquals(id, serverZone("Garage 2").getLong("id"));
        assertEquals("Garage 2", Core.getInstance().getGeozone(id).getName());

        // delete, once confirmed
        Shadows.shadowOf(zones).populateItems();
        zones.getChildAt(row).findViewById(R.id.btnEditGeozone).performClick();
        idle();
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnDeleteGeozone).performClick();
        // Delete first shows a confirmation dialog, and pressing its positive button carries the
        // deletion out.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> panel(maps, "GEOZONE_EDIT_FRAGMENT_TAG") == null);
        // After deletion the zone is gone both from the server and from Core.
        assertNull(serverZone("Garage 2"));
        assertNull(Core.getInstance().getGeozone(id));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void geozoneWithoutNameIsRefusedAndServerRefusalKeepsTheEditorOpen() throws Exception {
        MapsActivity maps = openMap();
        openNewGeozoneEditor(maps);
        EditText name = (EditText) in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.edGeozoneName);
        // A name made only of blanks is treated as empty. The error appears on the field and the
        // editor stays open.
        name.setText("  ");
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnSaveGeozone).performClick();
        idle();
        assertEquals(maps.getString(R.string.abc_geozone_name_required), name.getError().toString());
        assertNotNull(panel(maps, "GEOZONE_EDIT_FRAGMENT_TAG"));

        // every object, the one shared by Alice included: the server refuses, the editor stays
        name.setText("Everything");
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnGeozoneObjects).performClick();
        idle();
        in(maps, "GEOZONE_OBJ_LIST_FRAGMENT_TAG", R.id.btnSelectAll).performClick();
        maps.onBackPressed();
        idle();
        in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnSaveGeozone).performClick();
        // The refusal surfaces as a toast equal to the activity's message for error code 9003.
        await(() -> maps.errorMessage(9003).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(panel(maps, "GEOZONE_EDIT_FRAGMENT_TAG"));
        // After the refusal the save button is enabled again for a retry, and nothing was stored
        // on the server.
        assertTrue(in(maps, "GEOZONE_EDIT_FRAGMENT_TAG", R.id.btnSaveGeozone).isEnabled());
        assertNull(serverZone("Everything"));
    }

    @Test
    public void trackPeriodsParseIntoDaysOfStopsAndTrips() throws Exception {
        // Asks the server for object 103's periods over the last three hours, in the local time
        // zone, and parses the first period without the UI.
        long now = System.currentTimeMillis();
        JSONObject period = server.ask(1, "get_object_track_periods", new JSONObject().put("oids", new JSONArray().put(103))
                .put("fromDate", now - 3 * 3600_000L).put("toDate", now).put("tz", TimeZone.getDefault().getID()))
                .getJSONArray("periods").getJSONObject(0);
        // parseTrackReport turns one period into a SyncTask whose days each carry their actions in
        // time order.
        SyncTask task = OblerexHelper.parseTrackReport(period);
        assertEquals(103, task.data.oid);
        List<TrackAction> actions = new ArrayList<>();
        // Flattens all days into one sequence so the order of stops and trips can be checked
        // across day boundaries.
        for (TrackDay day : task.days) actions.addAll(day.actions);
        // parked, one trip, parked again
        assertEquals(3, actions.size());
        assertTrue(actions.get(0) instanceof ParkAction);
        MoveAction trip = (MoveAction) actions.get(1);
        assertTrue(actions.get(2) instanceof ParkAction);
        // With one trip, the period's move totals equal that trip's own distance and duration, and
        // the two stops around it give a park count of 2.
        assertEquals(task.data.moveDistance, trip.distance);
        assertEquals(task.data.moveDuration, trip.duration);
        assertEquals(2, task.data.parkCount);
        // The second stop begins where and when the trip ended.
        assertEquals(trip.finish.lat, ((ParkAction) actions.get(2)).position.lat, 1e-9);
        assertEquals(trip.stopTime, actions.get(2).startTime);

        // a period with no track parses into no days
        JSONObject empty = server.ask(1, "get_object_track_periods", new JSONObject().put("oids", new JSONArray().put(103))
                .put("fromDate", now - 10 * 86400_000L).put("toDate", now - 9 * 86400_000L).put("tz", "UTC"))
                .getJSONArray("periods").getJSONObject(0);
        // A window nine to ten days back, in UTC, has no track, so it parses into no days and no
        // start point.
        SyncTask none = OblerexHelper.parseTrackReport(empty);
        assertTrue(none.days.isEmpty());
        assertNull(none.data.startPoint);
    }
}
