/*
 * Collects the app's shared static helpers. Parsers turn server JSON into model objects (hubs,
 * devices, friends, hub and dialog messages, track and route reports, geofences, voice mails) and
 * throw JSONException when a required key is missing; open methods build intents for the app's
 * screens; dialog helpers confirm prompts and purchases; format helpers render speed and coin
 * amounts; two blocking methods obtain a location from Google Play services. Shared state lives
 * mostly in the Core, AppPrefs and Wire singletons; the class itself keeps only the marker icon
 * cache.
 */
package ru.oblerex.asteriumapp.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.AlertActivity;
import ru.oblerex.asteriumapp.LocationDetectTask;
import ru.oblerex.asteriumapp.LoginActivityNew;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.addwizard.AddTrackerActivity;
import ru.oblerex.asteriumapp.addwizard.WizardObjectListActivity;
import ru.oblerex.asteriumapp.billing.BillingActivity;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.create_hub.HubExtensionActivity;
import ru.oblerex.asteriumapp.create_hub.SetupHubActivity;
import ru.oblerex.asteriumapp.device_activation.DeviceActivationActivity;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClockEditActivity;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClockList;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClocksActivity;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndActivity;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndAlarmList;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndModeEditActivity;
import ru.oblerex.asteriumapp.device_control.gallery.GalleryActivity;
import ru.oblerex.asteriumapp.device_control.gallery.ImageViewActivity;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendInviteActivity;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.geozone.CircleGeozone;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.invite_to_hub.InviteToHubActivity;
import ru.oblerex.asteriumapp.e.PendingInvite;
import ru.oblerex.asteriumapp.languagepicker.LanguagePickerActivity;
import ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectPaintActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.asteriumapp.objectevents.EventsActivity;
import ru.oblerex.asteriumapp.password.ChangePasswordActivity;
import ru.oblerex.asteriumapp.premium.PremiumFeaturesActivity;
import ru.oblerex.asteriumapp.track.MoveAction;
import ru.oblerex.asteriumapp.track.ParkAction;
import ru.oblerex.asteriumapp.track.PointGroup;
import ru.oblerex.asteriumapp.track.RoutePoint;
import ru.oblerex.asteriumapp.track.RouteReport;
import ru.oblerex.asteriumapp.track.RouteReportData;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.TrackAction;
import ru.oblerex.asteriumapp.track.TrackDay;
import ru.oblerex.asteriumapp.track.TrackReportData;
import ru.oblerex.asteriumapp.social.SocialShare;
import ru.oblerex.asteriumapp.timezonepicker.TimezonePickerActivity;
import ru.oblerex.asteriumapp.dialogs.DatePickerDialog;
import ru.oblerex.asteriumapp.icons.IconCatalog;
import ru.oblerex.asteriumapp.ui.TimePickerDialog;
import ru.oblerex.asteriumapp.watch.AddDeviceActivity;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class OblerexHelper {

    /**
     * A device counts as stopped when its raw speed is below 7, while the number shown is the
     * rounded speed; so 6.6 gives stopped true and speed 7, and the text stays empty unless
     * showStopped asks for the stopped label. iconKind 2 with showStationary gets the stationary
     * label regardless of speed; a moving device gets the number followed by the km/h string.
     */
    public static SpeedInfo formatSpeed(Context context, Device dev, boolean showStationary, boolean showStopped) {
        boolean stopped = dev.speed < 7;
        int speed = (int) Math.round(dev.speed);
        String speedText = (2 == dev.iconKind && showStationary)? context.getString(R.string.abc_stationary_object) :
                   stopped ? (showStopped ? context.getString(R.string.abc_stopped) : "") : speed + " " + context.getString(R.string.abc_kmh);

        return new SpeedInfo(stopped, speed, speedText);
    }

    /**
     * Plain variant: moving devices show their speed and stopped ones an empty string.
     */
    public static SpeedInfo formatSpeed(Context context, Device dev) {
        return formatSpeed(context, dev, false, false);
    }

    /**
     * Stopped devices get the stopped label instead of an empty string.
     */
    public static SpeedInfo formatSpeedOrStopped(Context context, Device dev) {
        return formatSpeed(context, dev, false, true);
    }

    /**
     * Adds the stationary label for iconKind 2 on top of the stopped label.
     */
    public static SpeedInfo formatSpeedOrStationary(Context context, Device dev) {
        return formatSpeed(context, dev, true, true);
    }

    /**
     * hubId, name, descShort, userLimit, objects and users are required and a missing one throws
     * JSONException, while owner defaults to "" and myOwn to false.
     */
    public static DeviceBase parseHub(JSONObject rec) throws JSONException {
        DeviceBase hub = new DeviceBase();
        hub.id = rec.getLong("hubId");
        hub.name = rec.getString("name");
        hub.description = rec.getString("descShort");
        hub.owner = rec.has("owner") ? rec.getString("owner") : "";
        hub.myOwn = rec.has("myOwn") && rec.getBoolean("myOwn");
        hub.userLimit = rec.getLong("userLimit");

        // Each object entry needs both oid and skytag and becomes one link on the hub, in array
        // order.
        JSONArray items = rec.getJSONArray("objects");
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            hub.addLink(obj.getLong("oid"), obj.getString("skytag"));
        }

        // users is an array of plain strings, added in order.
        items = rec.getJSONArray("users");
        for (int i = 0; i < items.length(); i++)
            hub.addUser(items.getString(i));

        return hub;
    }

    /**
     * Nothing is caught here, so one bad record throws and discards the whole list.
     */
    public static List<DeviceBase> parseHubs(JSONArray recs) throws JSONException {
        List<DeviceBase> hubs = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++)
            hubs.add(parseHub(recs.getJSONObject(i)));

        return hubs;
    }

    /**
     * The invite record carries the hub fields themselves plus an inviteFrom user object, parsed
     * the same way as a friend entry.
     */
    public static PendingInvite parseHubInvite(JSONObject rec) throws JSONException {
        DeviceBase hub = parseHub(rec);
        PendingInvite invite = new PendingInvite(hub);
        invite.user = parseFriend(rec.getJSONObject("inviteFrom"));

        return invite;
    }

    /**
     * Elements are cast to JSONObject, so a non-object element throws ClassCastException rather
     * than JSONException.
     */
    public static List<Device> parseDevices(JSONArray recs) throws JSONException{
        List<Device> devices = new ArrayList<>();
        for(int i = 0; i < recs.length(); i++)
            devices.add(parseDevice((JSONObject) recs.get(i)));

        return devices;
    }

    public static List<Device> parseDevicesBrief(JSONArray recs) throws JSONException{
        List<Device> devices = new ArrayList<>();
        for(int i = 0; i < recs.length(); i++)
            devices.add(parseDeviceBrief((JSONObject) recs.get(i)));

        return devices;
    }

    /**
     * oid, deviceTypeId, deviceType, name, lat and lon are required; deviceTypeId is stored in
     * status, deviceType in iconKind and deviceSubtype in deviceType, and every other field falls
     * back to 0, false or an empty map.
     */
    public static Device parseDevice(JSONObject rec) throws JSONException {
        Device dev = new Device();
        dev.deviceId = rec.getLong("oid");
        dev.status = rec.getInt("deviceTypeId");
        dev.iconKind = rec.getInt("deviceType");
        dev.deviceType = rec.has("deviceSubtype") ? rec.getInt("deviceSubtype") : 0;
        dev.hue = rec.has("hue") ? rec.getInt("hue") : 0;
        dev.name = rec.getString("name");
        dev.setPosition(rec.getDouble("lat"), rec.getDouble("lon"));
        dev.setAccuracy(rec.has("accuracy") ? rec.getInt("accuracy") : 0);
        dev.speed = rec.has("speed") ? rec.getDouble("speed") : 0;
        dev.online = rec.has("online") && rec.getBoolean("online");
        dev.voltage = rec.has("voltage") ? rec.getDouble("voltage") : 0;
        dev.voltageLevel = rec.has("voltageLevel") ? rec.getInt("voltageLevel") : 0;
        dev.batteryPercent = rec.has("batteryPercent") ? rec.getDouble("batteryPercent") : 0;
        dev.batteryLevel = rec.has("batteryLevel") ? rec.getInt("batteryLevel") : 0;
        dev.reservePowerOn =rec.has("reservePowerOn") && rec.getBoolean("reservePowerOn");
        dev.ignitionOn = rec.has("ignitionOn") && rec.getBoolean("ignitionOn");
        // ts is taken as milliseconds, unlike the seconds used for messages; a missing ts gives
        // Date(0).
        dev.updateTime = rec.has("ts") ? new Date(rec.getLong("ts")) : new Date(0);
        dev.myOwn = rec.has("myOwn") && rec.getBoolean("myOwn");

        // attributes and states are always replaced with fresh maps, empty when the key is absent,
        // so the reads from states below always have a map to read.
        dev.attributes = new PropertyMap();
        if (rec.has("props"))
            dev.attributes.loadJson(rec.getJSONObject("props"));

        dev.states = new PropertyMap();
        if (rec.has("states")) {
            dev.states.loadJson(rec.getJSONObject("states"));
        }

        // A coordinate timestamp stays null when its state key is missing, so callers can tell
        // that this source reported no time.
        dev.gpsTs = dev.states.containsKey("coordTs") ? new Date(dev.states.getLong("coordTs")) : null;
        dev.lbsTs = dev.states.containsKey("lbsCoordTs") ? new Date(dev.states.getLong("lbsCoordTs")) : null;
        dev.wifiTs = dev.states.containsKey("wifiCoordTs") ? new Date(dev.states.getLong("wifiCoordTs")) : null;
        // Only an exact 0,0 pair counts as no LBS position; a point with just one zero coordinate
        // is kept as it is.
        double lbsLat = dev.states.getDouble("lbsLat"), lbsLon = dev.states.getDouble("lbsLon");

        // Without an LBS fix, fall back to the main position
        if (0 == lbsLat && 0 == lbsLon) {
            GeoPoint pos = dev.getPosition();
            dev.setLbsPosition(pos.lat, pos.lng);
        }
        else
            dev.setLbsPosition(lbsLat, lbsLon);
        dev.setLbsAccuracy(dev.states.getInt("lbsAccuracy"));

        // The Wi-Fi position follows the same rule: 0,0 falls back to the main position, anything
        // else is used.
        double wifiLat = dev.states.getDouble("wifiLat"), wifiLon = dev.states.getDouble("wifiLon");

        if (0 == wifiLat && 0 == wifiLon) {
            GeoPoint pos = dev.getPosition();
            dev.setWifiPosition(pos.lat, pos.lng);
        }
        else
            dev.setWifiPosition(wifiLat, wifiLon);

        dev.setWifiAccuracy(dev.states.getInt("wifiAccuracy"));

        // Server trail points are appended in array order, each needing lat, lon, ts in
        // milliseconds and speed.
        if (rec.has("trail")) {
            JSONArray trail = rec.getJSONArray("trail");
            for (int i = 0; i < trail.length(); i++) {
                JSONObject point = trail.getJSONObject(i);
                TrailPoint tp = new TrailPoint(point.getDouble("lat"), point.getDouble("lon"),
                        new Date(point.getLong("ts")), point.getDouble("speed"));
                dev.trail.add(tp);
            }
        }

        // The current position is appended last with updateTime and speed, so after parsing the
        // trail always ends with the device's present point, even when the record had no trail.
        GeoPoint pos = dev.getPosition();
        dev.trail.add(new TrailPoint(pos.lat, pos.lng, dev.updateTime, dev.speed));

        // Only the keys of allowedActions are kept and their values are ignored; without the key
        // the field keeps whatever Device starts with.
        if (rec.has("allowedActions")) {
            Iterator<String> keys = rec.getJSONObject("allowedActions").keys();
            Set<String> actions = new HashSet<>();
            while (keys.hasNext()) {
                actions.add(keys.next());
            }
            dev.allowedActions = actions;
        }

        return dev;
    }

    /**
     * Lighter parse: it skips accuracy, myOwn, the trail and the Wi-Fi data, and sets the LBS
     * position straight from states with no fallback to the main position.
     */
    public static Device parseDeviceBrief(JSONObject rec) throws JSONException {
        Device dev = new Device();
        dev.deviceId = rec.getLong("oid");
        dev.status = rec.getInt("deviceTypeId");
        dev.iconKind = rec.getInt("deviceType");
        dev.deviceType = rec.has("deviceSubtype") ? rec.getInt("deviceSubtype") : 0;
        dev.hue = rec.has("hue") ? rec.getInt("hue") : 0;
        dev.name = rec.getString("name");
        dev.setPosition(rec.getDouble("lat"), rec.getDouble("lon"));
        dev.speed = rec.has("speed") ? rec.getDouble("speed") : 0;
        dev.online = rec.has("online") && rec.getBoolean("online");
        dev.voltage = rec.has("voltage") ? rec.getDouble("voltage") : 0;
        dev.voltageLevel = rec.has("voltageLevel") ? rec.getInt("voltageLevel") : 0;
        dev.batteryPercent = rec.has("batteryPercent") ? rec.getDouble("batteryPercent") : 0;
        dev.batteryLevel = rec.has("batteryLevel") ? rec.getInt("batteryLevel") : 0;
        dev.reservePowerOn = rec.has("reservePowerOn") && rec.getBoolean("reservePowerOn");
        dev.ignitionOn = rec.has("ignitionOn") && rec.getBoolean("ignitionOn");
        dev.updateTime = rec.has("ts") ? new Date(rec.getLong("ts")) : new Date(0);
        dev.attributes = new PropertyMap();
        if (rec.has("props"))
            dev.attributes.loadJson(rec.getJSONObject("props"));

        dev.states = new PropertyMap();
        if (rec.has("states")) {
            dev.states.loadJson(rec.getJSONObject("states"));
        }

        double lbsLat = dev.states.getDouble("lbsLat"), lbsLon = dev.states.getDouble("lbsLon");
        dev.setLbsPosition(lbsLat, lbsLon);

        // The GPS and LBS timestamps are null when the state is absent; no Wi-Fi timestamp is read
        // here.
        dev.gpsTs = dev.states.contains("coordTs") ? new Date(dev.states.getLong("coordTs")) : null;
        dev.lbsTs = dev.states.contains("lbsCoordTs") ? new Date(dev.states.getLong("lbsCoordTs")) : null;

        if (rec.has("allowedActions")) {
            Iterator<String> keys = rec.getJSONObject("allowedActions").keys();
            Set<String> actions = new HashSet<>();
            while (keys.hasNext()) {
                actions.add(keys.next());
            }
            dev.allowedActions = actions;
        }

        return dev;
    }

    /**
     * Order is kept; an element that getLong cannot convert throws JSONException.
     */
    public static List<Long> parseIds(JSONArray recs) throws JSONException{
        List<Long> ids = new ArrayList<>();
        for(int i = 0; i < recs.length(); i++)
            ids.add(recs.getLong(i));

        return ids;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; tab picks the
     * hub screen's starting tab.
     */
    public static void openHub(Context context, long hubId, int tabno) {
        Intent intent = new Intent(context, HubActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hubId", hubId);
        intent.putExtra("tab", tabno);

        context.startActivity(intent);
    }

    /**
     * SINGLE_TOP and BROUGHT_TO_FRONT reuse an existing hubs screen instead of stacking another
     * copy; the tab then arrives with the new intent.
     */
    public static void openHubs(Context context, int tabno) {
        Intent intent = new Intent(context, HubsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("tab", tabno);

        context.startActivity(intent);
    }

    /**
     * The whole hub object goes into the intent, whereas openHubExtension below sends only its id.
     */
    public static void openInviteToHub(Context context, DeviceBase hubInfo) {
        Intent intent = new Intent(context, InviteToHubActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hubInfo", hubInfo);

        context.startActivity(intent);
    }

    /**
     * Only the hub id is passed here.
     */
    public static void openHubExtension(Context context, DeviceBase hubInfo) {
        Intent intent = new Intent(context, HubExtensionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hubId", hubInfo.id);

        context.startActivity(intent);
    }

    /**
     * Brings an existing map screen forward instead of opening a second one.
     */
    public static void openMaps(Context context) {
        Intent intent = new Intent(context, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        context.startActivity(intent);
    }

    /**
     * The object to focus is passed through AppPrefs, not the intent, so it is stored before the
     * map screen starts; clearPendingState sets it back to 0.
     */
    public static void openMapFocused(Context context, long oid) {
        AppPrefs.getInstance().setActiveOid(oid);

        Intent intent = new Intent(context, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        context.startActivity(intent);
    }

    public static void openFriendsTab(Context context, int tabno) {
        openFriends(context, tabno, null);
    }

    /**
     * The skytag extra is added only when non-null, so the screen can tell a missing skytag apart.
     */
    public static void openFriends(Context context, int tabno, String skytag) {
        Intent intent = new Intent(context, FriendsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("tab", tabno);
        if (null != skytag)
            intent.putExtra("skytag", skytag);

        context.startActivity(intent);
    }

    /**
     * readonly tells the settings screen whether editing is allowed.
     */
    public static void openObjectSettings(Context context, long oid, boolean readonly) {
        Intent intent = new Intent(context, ObjectSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("oid", oid);
        intent.putExtra("readonly", readonly);

        context.startActivity(intent);
    }

    /**
     * Reports whether TrackerWrapper is bound, not whether the system location setting is on.
     */
    public static boolean isLocationServiceOn(Context context) {
        return TrackerWrapper.isBound(context);
    }

    public static void noop() {}

    /**
     * Hiding needs the focused view's window token; with nothing focused the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Uses the same element cast as parseDevices, so a non-object element throws
     * ClassCastException.
     */
    public static List<Avatar> parseFriends(JSONArray recs) throws JSONException {
        List<Avatar> friends = new ArrayList<>();
        for(int i = 0; i < recs.length(); i++)
            friends.add(parseFriend((JSONObject) recs.get(i)));

        return friends;
    }

    /**
     * skytag and online are required and the skytag becomes the avatar's id; photo is null and
     * friend false when absent.
     */
    private static Avatar parseFriend(JSONObject rec) throws JSONException {
        Avatar user = new Avatar();
        user.id = rec.getString("skytag");
        user.online = rec.getBoolean("online");
        user.url = rec.has("photo") ? rec.getString("photo") : null;
        user.friend = rec.has("friend") ? rec.getBoolean("friend") : false;

        return user;
    }

    /**
     * Keeps the part before the first '#': "abc#12" gives "abc", a skytag without '#' comes back
     * whole, and "#12" gives an empty string; null stays null.
     */
    public static String stripSkytagSuffix(String skytag) {
        return null == skytag ? null : skytag.split("#")[0];
    }

    /**
     * Signs a request by taking the MD5 hex digest of its text with a fixed suffix appended; if
     * hashing throws, the stack trace is printed and null is returned, so callers get null instead
     * of an exception.
     */
    public static String computeSignature(String req) {
        String res = null;
        try {
            res = Utils.md5Hex(req + "SIGNATURE_SALT_PLACEHOLDER");
        }
        catch (Exception x) {
            x.printStackTrace();
        }

        return res;
    }

    /**
     * Order matters: Core is cleared first, then the remembered login prefs, then the login intent
     * is built, reading Wire's social domain before Wire's state is reset and its service stopped.
     * CLEAR_TASK with NEW_TASK leaves the login screen alone in a fresh task, so back cannot
     * return to a signed-in screen.
     */
    public static void logout(Context context, boolean socialLogout) {
        Core.getInstance().setCurrentTask(null);
        Core.getInstance().reset();

        AppPrefs.getInstance().setLoginSocialDomain(null);
        AppPrefs.getInstance().setRememberMe(false);

        Intent intent = new Intent(context, LoginActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("socialLogout", socialLogout);
        intent.putExtra("socialDomain", Wire.getInstance().getSocialDomain());

        Wire.getInstance().resetState();
        Wire.getInstance().stopService();

        context.startActivity(intent);
    }

    /**
     * Forgets the session kept for the next start (the saved password, the social session token
     * and its domain), so the login screen does not log in again by itself.
     */
    public static void clearSession() {
        // Unlike logout, only stored prefs change here; Core, Wire and the current screen are left
        // as they are.
        AppPrefs.getInstance().setPassword(null);
        AppPrefs.getInstance().setSessionToken(null);
        AppPrefs.getInstance().setLoginSocialDomain(null);
    }

    /**
     * Parsed in array order; one bad element aborts the whole list.
     */
    public static List<HubMessage> parseMessages(JSONArray recs) throws JSONException{
        List<HubMessage> msgs = new ArrayList<>();
        for(int i = 0; i < recs.length(); i++)
            msgs.add(parseMessage(recs.getJSONObject(i)));

        return msgs;
    }

    /**
     * id and ts are required; ts is in seconds and is multiplied by 1000, so 1700 becomes
     * 1,700,000 ms. skytag, text and replyId are null when absent.
     */
    public static HubMessage parseMessage(JSONObject rec) throws JSONException {
        HubMessage msg = new HubMessage();
        msg.id = rec.getLong("id");
        msg.skytag = rec.has("skytag") ? rec.getString("skytag") : null;
        msg.text = rec.has("text") ? rec.getString("text") : null;
        msg.replyId = rec.has("replyId") ? Long.valueOf(rec.getLong("replyId")) : null;
        msg.date = new Date(rec.getLong("ts") * 1000);

        // A message without the key keeps the empty list HubMessage starts with, never null.
        JSONArray attachments = rec.has("attachments") ? rec.getJSONArray("attachments") : null;
        if (null != attachments)
            parseAttachments(msg, attachments);

        return msg;
    }

    /**
     * Each attachment needs type and data strings and is appended after any already present.
     */
    private static void parseAttachments(HubMessage msg, JSONArray recs) throws JSONException {
        for (int i = 0; i < recs.length(); i++) {
            JSONObject rec = recs.getJSONObject(i);
            Attachment attach = Attachment.create(rec.getString("type"), rec.getString("data"));
            msg.attachments.add(attach);
        }
    }

    /**
     * Needs the MESSAGING flag in Core; without it only a short toast appears and no screen opens.
     */
    public static void showMessageDialog(Context listener, String skytag) {
        if (!Core.getInstance().hasAnyFlag(new String[] {"MESSAGING"}))
            Toast.makeText(listener, R.string.abc_toast_no_permission, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(listener, DialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("skytag", skytag);

            listener.startActivity(intent);
        }
    }

    /**
     * Order is kept, and one bad record aborts the whole list.
     */
    public static List<DialogMessage> parseDialogMessages(JSONArray recs) throws JSONException{
        List<DialogMessage> messages = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++)
            messages.add(parseDialogMessage(recs.getJSONObject(i)));

        return messages;
    }

    /**
     * A message is mine when myOwn is true or, failing that, when its skytag equals the current
     * user's skytag from Core; with no skytag it stays not mine.
     */
    public static DialogMessage parseDialogMessage(JSONObject rec) throws JSONException {
        DialogMessage message = new DialogMessage();
        message.id = rec.getLong("id");
        message.mine = rec.has("myOwn") && rec.getBoolean("myOwn");
        message.title = rec.has("skytag") ? rec.getString("skytag") : null;

        if (!message.mine && null != message.title)
            message.mine = message.title.equals(Core.getInstance().getMySkytag());

        message.body = rec.has("text") ? rec.getString("text") : null;
        // ts is in seconds, as for hub messages; state is required and feeds isDelivered and
        // isRead (1 delivered, 2 read).
        message.date = new Date(rec.getLong("ts") * 1000);
        message.state = rec.getInt("state");

        return message;
    }

    /**
     * Maps a notification action type to a screen: 1 opens the dialog for the skytag in text, 2
     * the hub with longValue as its id on tab 0, 3 the hubs tab 1, 4 and 5 the friends tabs 2 and
     * 0, 6 friends tab 3 for the skytag in text, 7 the map focused on altValue, 10 the gallery for
     * altValue. Any other type does nothing.
     */
    public static void handleNotificationAction(Context context, TypedValue action) {
        switch (action.type) {
            case 1:
                showMessageDialog(context, action.text);
                break;
            case 2:
                openHub(context, action.longValue, 0);
                break;
            case 3:
                openHubs(context, 1);
                break;
            case 4:
                openFriendsTab(context, 2);
                break;
            case 5:
                openFriendsTab(context, 0);
                break;
            case 6:
                openFriends(context, 3, action.text);
                break;
            case 7:
                openMapFocused(context, action.altValue);
                break;
            case 10:
                Core.getInstance().getObject(action.altValue);
                openGallery(context, action.altValue);
                break;
        }
    }

    /**
     * Sets the object id that openMapFocused stores back to 0.
     */
    public static void clearPendingState() {
        AppPrefs.getInstance().setActiveOid(0L);
    }

    /**
     * Blocks the calling thread, polling once a second, while Play services supplies location
     * readings; if a usable reading arrives, it is stored in Core and a share chooser with a maps
     * link is started. Returns false when no reading came, including when the connection failed.
     */
    public static boolean shareLocation(Activity activity) {
        AtomicBoolean finished = new AtomicBoolean(false);
        AtomicBoolean ok = new AtomicBoolean(false);
        // best is one Location object shared by the callbacks and the polling loop; it is filled
        // in place with set, and ok records whether it holds a real reading rather than the empty
        // initial one.
        final Location best = new Location("");
        Date from = new Date();

        // The callbacks are created before the client exists, so they read it from this reference,
        // which is filled just before connect.
        final AtomicReference<GoogleApiClient> gc_ref = new AtomicReference<>();

        GoogleApiClient gc = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        // The last known location, if any, is taken at once so a result can be
                        // ready before any update arrives.
                        Location loc = LocationServices.FusedLocationApi.getLastLocation(gc_ref.get());

                        // A null last location leaves ok false, so the loop keeps waiting for
                        // updates.
                        if (null != loc) {
                            best.set(loc);
                            ok.set(true);
                        }

                        LocationRequest lr = new LocationRequest();
                        lr.setInterval(0L);
                        lr.setFastestInterval(0L);
                        // 100 is the value of LocationRequest.PRIORITY_HIGH_ACCURACY; with both
                        // intervals at 0, updates arrive as fast as the provider gives them.
                        lr.setPriority(100);

                        LocationServices.FusedLocationApi.requestLocationUpdates(gc_ref.get(), lr, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location loc) {
                                // An update replaces best only when isBetterLocation prefers it.
                                if (OblerexHelper.isBetterLocation(loc, best)) {
                                    best.set(loc);
                                    ok.set(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Only a failed connection sets finished; a successful one never does, so
                        // the loop ends through its own time and accuracy rule.
                        finished.set(true);
                    }
                })
                .addApi(LocationServices.API)
                .build();

        gc_ref.set(gc);
        gc.connect();
        // Wait up to 15 seconds, or less once the fix is accurate enough
        while (!finished.get()) {
            // An interrupt ends the wait at once; the result then depends on whatever reading was
            // gathered so far.
            try {Thread.sleep(1000);} catch (InterruptedException ie) { break; }
            long duration = Utils.secondsBetween(new Date(), from);

            // Example: a 40 m reading ends the wait at the first check; an 80 m reading waits
            // until more than 5 seconds have passed; a 300 m reading, or none, waits until more
            // than 15 seconds. Since && binds tighter than ||, the accuracy tests count only when
            // ok is set.
            if (duration > 15 || ok.get() && (best.getAccuracy() <= 50 || best.getAccuracy() <= 100 && duration > 5)) {
                break;
            }
        }

        // The client is disconnected on every path out of the loop.
        gc.disconnect();

        if (ok.get()) {
            Core.getInstance().setLocation(best);
            // Accuracy is cut to whole metres, so 12.7 becomes 12, and is put before the maps link
            // built from the reading.
            String url = " (" + (int) best.getAccuracy() + "m): " + Utils.buildMapsUrl(best.getLatitude(), best.getLongitude());

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.abc_i_am_here));
            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.abc_i_am_here) + url);
            // The chooser is started from the application context, which is why NEW_TASK is added.
            shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.abc_send_coords_via));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApp.getAppContext().startActivity(shareIntent);

            return true;
        }

        return false;
    }

    /**
     @param activity Calling activity's context
     @param terminateAfter Seconds after which the search stops. No effects if 0
     * */
    public static Location fetchLocation(Activity activity, int terminateAfter) {
        // Works like shareLocation but returns the reading instead of sharing it. A terminateAfter
        // of 0 or less removes the time limit, so the wait then ends only on an accurate enough
        // reading, a failed connection or an interrupt.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean ok = new AtomicBoolean(false);
        final Location best = new Location("");
        Date from = new Date();

        final AtomicReference<GoogleApiClient> gc_ref = new AtomicReference<>();

        GoogleApiClient gc = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        Location loc = LocationServices.FusedLocationApi.getLastLocation(gc_ref.get());

                        if (null != loc) {
                            best.set(loc);
                            ok.set(true);
                        }

                        LocationRequest lr = new LocationRequest();
                        lr.setInterval(0L);
                        lr.setFastestInterval(0L);
                        lr.setPriority(100);

                        LocationServices.FusedLocationApi.requestLocationUpdates(gc_ref.get(), lr, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location loc) {
                                if (OblerexHelper.isBetterLocation(loc, best)) {
                                    best.set(loc);
                                    ok.set(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        finished.set(true);
                    }
                })
                .addApi(LocationServices.API)
                .build();

        gc_ref.set(gc);
        gc.connect();
        while (!finished.get()) {
            try {Thread.sleep(1000);} catch (InterruptedException ie) { break; }
            long duration = Utils.secondsBetween(new Date(), from);

            // Same accuracy rule as shareLocation: at most 50 m stops at once, at most 100 m after
            // more than 5 seconds.
            if (terminateAfter > 0 && duration > terminateAfter || ok.get() && (best.getAccuracy() <= 50 || best.getAccuracy() <= 100 && duration > 5)) {
                break;
            }
        }

        gc.disconnect();

        // Returns null when no reading came; on success the returned object is the same one stored
        // in Core.
        if (ok.get()) {
            Core.getInstance().setLocation(best);
            return best;
        }

        return null;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Returns true when there is no current best. A reading more than 2 minutes newer always
        // wins and one more than 2 minutes older always loses; in between, a more accurate reading
        // wins, a newer one that is not less accurate wins, and a newer one less accurate by at
        // most 200 m wins only from the same provider. Example: the callers' initial empty
        // Location has time 0, so any real update is far more than 2 minutes newer and is
        // accepted.
        boolean result = true;

        if (currentBestLocation != null) {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000;
            boolean isSignificantlyOlder = timeDelta < -120000;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer)
                result = true;
            else if (isSignificantlyOlder)
                result = false;
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The float difference is truncated to int, so 10.4 m against 10.0 m gives 0 and
                // counts as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = equalsNullSafe(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate)
                    result = true;
                else if (isNewer && !isLessAccurate)
                    result = true;
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                    result = true;
                else
                    result = false;
            }
        }

        return result;
    }

    /**
     * Two nulls are equal; a null and a non-null string are not.
     */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Not cancelable, so only the two buttons close it; OK reports true and Cancel false, each
     * after the dialog is cancelled. The method returns before the user answers.
     */
    public static void showConfirmDialog(Context context, String message, final BooleanCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.abc_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        callback.onResult(true);
                    }
                })
                .setNegativeButton(R.string.abc_btn_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        callback.onResult(false);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);
        // Above API 11 the theme's alert icon attribute replaces the fixed icon set just before.
        if (Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.show();
    }

    /**
     * Back or an outside touch, when the flags allow them, cancel the dialog and through it the
     * handle; a null handle is skipped. The dialog is only built, not shown, and spins without a
     * progress value.
     */
    public static AlertDialog createProgressDialog(Context context, String message, final TaskHandle handle, boolean canceledOnTouchOutside, boolean cancel) {
        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setMessage(message);
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != handle)
                    handle.cancel();
            }
        });

        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        if (Build.VERSION.SDK_INT > 11)
            dialog.setIconAttribute(android.R.attr.alertDialogIcon);

        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }

    /**
     * Without fine-location permission it requests it with code 104, first through a confirm
     * dialog when Android says a rationale should be shown, and returns without starting the task;
     * nothing here starts it after the grant. With permission it runs a LocationDetectTask for the
     * activity.
     */
    public static void startLocationTask(final Activity activity, boolean silent, LocationDetectTask.OnLocationListener listener) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showConfirmDialog(activity, activity.getString(R.string.abc_perm_location_required), new BooleanCallback() {
                    @Override
                    public void onResult(boolean pressed) {
                        if (pressed) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    104);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        104);
            }
            return;
        }

        LocationDetectTask task = new LocationDetectTask(activity, silent, listener);
        task.execute(activity);
    }

    /**
     * NEW_TASK lets it start from any context, as the insufficient-funds dialog does.
     */
    public static void openBilling(Context context) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * The plural form is picked by Utils.getIntegerPart of the amount and the shown text comes
     * from Utils.formatCoordinateNoFraction, both fed the same raw value.
     */
    public static String formatCoins(Context context, long coins) {
        int intCoins = Utils.getIntegerPart(coins);
        String formatted = Utils.formatCoordinateNoFraction(coins);

        return context.getResources().getQuantityString(R.plurals.coins, intCoins, formatted);
    }

    /**
     * Only the code "OBLEREX_COINS" is formatted; any other code gives an empty string, and a null
     * code throws NullPointerException from the string switch.
     */
    public static String formatCoinsByCode(Context context, String code, long coins) {
        switch (code) {
            case "OBLEREX_COINS":
                int intCoins = Utils.getIntegerPart(coins);
                String formatted = Utils.formatCoordinateNoFraction(coins);

                return context.getResources().getQuantityString(R.plurals.coins, intCoins, formatted);
        }

        return "";
    }

    /**
     * Same rule as formatCoinsByCode, but with the purchase_price plurals used in the confirmation
     * text.
     */
    public static String formatPurchasePrice(Context context, String code, long coins) {
        switch (code) {
            case "OBLEREX_COINS":
                int intCoins = Utils.getIntegerPart(coins);
                String formatted = Utils.formatCoordinateNoFraction(coins);

                return context.getResources().getQuantityString(R.plurals.purchase_price, intCoins, formatted);
        }

        return "";
    }

    /**
     * A null account shows "0"; otherwise the given balance, not the account's own, is formatted
     * with the account's code.
     */
    public static String formatBalance(Context context, Account account, long balance) {
        if (null == account) {
            return "0";
        }

        return formatCoinsByCode(context, account.code, balance);
    }

    /**
     * Formats the account's stored balance; the account must not be null.
     */
    public static String formatAccountBalance(Context context, Account account) {
        return formatCoinsByCode(context, account.code, account.balance);
    }

    /**
     * Does nothing for a null account. The title shows the current balance and the message the
     * purchase amount; the top-up button opens billing.
     */
    public static void showInsufficientFundsDialog(Context context, Account account, long amount) {
        if (null != account) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(context.getString(R.string.abc_your_balance, formatAccountBalance(context, account)))
                    .setMessage(context.getString(R.string.abc_not_enough_funds_for_purchase, formatCoinsByCode(context, account.code, amount)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.abc_top_up_an_account, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openBilling(context);
                        }
                    })
                    .setNegativeButton(R.string.abc_btn_cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert);

            if (Build.VERSION.SDK_INT > 11)
                builder.setIconAttribute(android.R.attr.alertDialogIcon);

            builder.show();
        }
    }

    /**
     * With a null account nothing happens and the callback is never called; a zero amount calls it
     * at once without a dialog; otherwise it runs only on OK, and Cancel just closes the dialog.
     */
    public static void showPurchaseConfirm(Context context, Account account, long amount, String productCode, final Callback callback) {
        if (null != account) {
            if (0 == amount) {
                callback.onComplete();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(purchaseTitle(context, productCode))
                        .setMessage(context.getString(R.string.abc_your_balance, formatAccountBalance(context, account)) + context.getString(R.string.abc_you_confirm_purchase) + " " + formatPurchasePrice(context, account.code, amount) + "?")
                        .setCancelable(false)
                        .setPositiveButton(R.string.abc_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callback.onComplete();
                            }
                        })
                        .setNegativeButton(R.string.abc_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);

                if (Build.VERSION.SDK_INT > 11)
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);

                builder.show();
            }
        }
    }

    /**
     * An unknown product code is shown as the code itself; a null code throws NullPointerException
     * from the switch.
     */
    private static String purchaseTitle(Context context, String productCode) {
        switch (productCode) {
            case "PREMIUM_30":
                return context.getString(R.string.abc_30_day_premium);
            case "PREMIUM_360":
                return context.getString(R.string.abc_360_day_premium);
            case "CHANGE_SKYTAG":
                return context.getString(R.string.abc_purchase_skytag_change);
            case "CREATE_HUB":
                return context.getString(R.string.abc_purchase_new_hub_creation);
            case "USER_OBJECT_RIGHTS":
                return context.getString(R.string.abc_reason_give_access_to_object);
            case "STEALTH_PING":
                return context.getString(R.string.abc_stealth_ping);
            case "REGISTER_SOFT_TRACKER":
                return context.getString(R.string.abc_link_device_to_account);
            case "REGISTER_HW_TRACKER":
                return context.getString(R.string.abc_purchase_reg_hw_tracker);
            case "PAINT_MARKER":
                return context.getString(R.string.abc_purchase_change_marker_color);
            case "EXTEND_HUB":
                return context.getString(R.string.abc_purchase_hub_capacity_extension);
        }

        return productCode;
    }

    public static void openAlert(Context context) {
        Intent intent = new Intent(context, AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * With a positive share bonus from Core the message names the bonus amount, otherwise it uses
     * the plain text; OK starts SocialShare.shareApp.
     */
    public static void confirmAppSharing(Context context) {
        Wire.getInstance().getSocialDomain();
        long bonus = Core.getInstance().getAppShareBonus();
        String message = bonus > 0 ? context.getString(R.string.abc_confirm_app_sharing_period, formatCoins(context, bonus)) : context.getString(R.string.abc_confirm_app_sharing);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.abc_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SocialShare.shareApp();
                    }
                })
                .setNegativeButton(R.string.abc_btn_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);

        if (Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.show();
    }

    /**
     * Descriptor cache keyed by iconKind and icon index, so iconKind 3 with index 5 gives "3_5";
     * nothing here removes entries, and the concurrent map lets several threads look up without a
     * lock.
     */
    private static Map<String, BitmapDescriptor> markerIcons = new ConcurrentHashMap<>();

    public static BitmapDescriptor getMarkerIcon(Context context, int iconKind, int hue) {
        // Hues that IconCatalog maps to the same index share one cached descriptor. On a miss the
        // bitmap comes from BitmapCache and is wrapped once; two threads missing together may each
        // build one, and the last put stays.
        int idx = IconCatalog.getIconIndex(hue);
        String id = iconKind + "_" + idx;
        BitmapDescriptor icon = markerIcons.get(id);

        if (null == icon) {
            Bitmap bmp = BitmapCache.getInstance().getBitmap(context, iconKind, idx);
            icon = BitmapDescriptorFactory.fromBitmap(bmp);
            markerIcons.put(id, icon);
        }

        return icon;
    }

    /**
     * No NEW_TASK flag is set, so Android needs an activity context for this start.
     */
    public static void openObjectPaint(Context context, long oid) {
        Intent intent = new Intent(context, ObjectPaintActivity.class);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    /**
     * fromDate and toDate are milliseconds; every numeric key is required, while startPoint and
     * stopPoint are null when absent. The days follow in array order, each with its actions.
     */
    public static SyncTask parseTrackReport(JSONObject rec) throws JSONException {
        TrackReportData metadata = new TrackReportData();
        metadata.fromDate = new Date(rec.getLong("fromDate"));
        metadata.toDate = new Date(rec.getLong("toDate"));
        metadata.oid = rec.getLong("oid");
        metadata.tzOffset = rec.getString("tzOffset");
        metadata.avgSpeed = rec.getDouble("avgSpeed");
        metadata.parkCount = rec.getLong("parkCount");
        metadata.moveCount = rec.getLong("moveCount");
        metadata.moveDuration = rec.getLong("moveDuration");
        metadata.parkDuration = rec.getLong("parkDuration");
        metadata.routeDuration = rec.getLong("routeDuration");
        metadata.moveDistance = rec.getLong("moveDistance");
        metadata.startPoint = rec.has("startPoint") ? GeoPoint.fromJson(rec.getJSONObject("startPoint")) : null;
        metadata.stopPoint = rec.has("stopPoint") ? GeoPoint.fromJson(rec.getJSONObject("stopPoint")) : null;

        SyncTask task = new SyncTask(metadata);

        addTrackDays(task, rec.getJSONArray("dates"));

        return task;
    }


    private static void addTrackDays(SyncTask task, JSONArray recs) throws JSONException {
        for (int i = 0; i < recs.length(); i++)
            task.addDay(parseTrackDay(recs.getJSONObject(i)));
    }

    private static TrackDay parseTrackDay(JSONObject rec) throws JSONException {
        // Each day needs startTime, stopTime, dateLevel and an actions array.
        TrackDay day = new TrackDay(new Date(rec.getLong("startTime")), new Date(rec.getLong("stopTime")), rec.getInt("dateLevel"));

        addTrackActions(day, rec.getJSONArray("actions"));

        return day;
    }

    private static void addTrackActions(TrackDay day, JSONArray recs) throws JSONException {
        for (int i = 0; i < recs.length(); i++)
            day.addAction(parseTrackAction(recs.getJSONObject(i)));
    }

    /**
     * "park" and "move" records each need their own keys; any other type returns null, which
     * addTrackActions passes to addAction as it is.
     */
    private static TrackAction parseTrackAction(JSONObject rec) throws JSONException {
        TrackAction action = null;
        switch (rec.getString("type")) {
            case "park":
                action = new ParkAction(new Date(rec.getLong("startTime")), new Date(rec.getLong("stopTime")),
                        GeoPoint.fromJson(rec.getJSONObject("startPoint")));

                ((ParkAction) action).duration = rec.getLong("duration");
                ((ParkAction) action).driveTime = rec.getLong("driveTime");
                ((ParkAction) action).distFromLast = rec.getLong("distFromLast");
                ((ParkAction) action).distFromStart = rec.getLong("distFromStart");
                break;
            case "move":
                action = new MoveAction(new Date(rec.getLong("startTime")), new Date(rec.getLong("stopTime")),
                        GeoPoint.fromJson(rec.getJSONObject("startPoint")), GeoPoint.fromJson(rec.getJSONObject("stopPoint")));

                ((MoveAction) action).duration = rec.getLong("duration");
                ((MoveAction) action).distance = rec.getLong("distance");
                break;
        }

        return action;
    }

    /**
     * Every key is required here, both points included, unlike the track report.
     */
    public static RouteReport parseRouteReport(JSONObject rec) throws JSONException {
        RouteReportData data = new RouteReportData(new Date(rec.getLong("fromDate")), new Date(rec.getLong("toDate")), rec.getLong("oid"));
        data.beginTime = new Date(rec.getLong("beginTime"));
        data.endTime = new Date(rec.getLong("endTime"));
        data.avgSpeed = rec.getDouble("avgSpeed");
        data.totalDuration = rec.getLong("totalDuration");
        data.totalDistance = rec.getLong("totalDistance");
        data.startPoint = GeoPoint.fromJson(rec.getJSONObject("startPoint"));
        data.stopPoint = GeoPoint.fromJson(rec.getJSONObject("stopPoint"));

        RouteReport trail = new RouteReport(data);

        addPointGroups(trail, rec.getJSONArray("pointGroups"));

        return trail;
    }

    /**
     * pointGroups is an array of arrays: each inner array becomes one PointGroup, in order.
     */
    private static void addPointGroups(RouteReport trail, JSONArray recs) throws JSONException {
        for (int i = 0; i < recs.length(); i++) {
            trail.addPointGroup(parsePointGroup(recs.getJSONArray(i)));
        }
    }

    private static PointGroup parsePointGroup(JSONArray recs) throws JSONException {
        PointGroup group = new PointGroup();
        for (int i = 0; i < recs.length(); i++) {
            RoutePoint point = parseRoutePoint(recs.getJSONObject(i));
            group.addPoint(point);
        }

        return group;
    }

    /**
     * ts is in milliseconds and dist is read as a whole number.
     */
    private static RoutePoint parseRoutePoint(JSONObject rec) throws JSONException {
        return new RoutePoint(new Date(rec.getLong("ts")), rec.getDouble("lat"),
                rec.getDouble("lon"), rec.getLong("dist"), rec.getDouble("speed"));
    }

    /**
     * Like openPremium below, this sets no NEW_TASK flag, so it expects an activity context.
     */
    public static void openMyTrackers(Context context) {
        context.startActivity(new Intent(context, MyTrackersActivity.class));
    }

    public static void openPremium(Context context) {
        context.startActivity(new Intent(context, PremiumFeaturesActivity.class));
    }

    /**
     * Each button carries its product code as its tag, so the single listener tells them apart by
     * tag. Prices come from Core.getIdForName for the code, 0 when absent, formatted with the
     * account Core.getFirstHub returns. The dialog is shown and also returned so the caller can
     * dismiss it.
     */
    public static AlertDialog showPremiumDialog(Context context, View.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.abc_premium_access))
                .setMessage(R.string.abc_choose_premium_length)
                .setCancelable(true)
                .setNegativeButton(R.string.abc_btn_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);

        if (Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        AlertDialog dialog = builder.create();

        View layout = LayoutInflater.from(context).inflate(R.layout.premium_dialog_content, null);
        View btn30 = layout.findViewById(R.id.btn30Days);
        btn30.setOnClickListener(listener);
        btn30.setTag("PREMIUM_30");
        Long value = Core.getInstance().getIdForName("PREMIUM_30");
        TextView textView = (TextView) layout.findViewById(R.id.price30);
        textView.setText(OblerexHelper.formatBalance(context, Core.getInstance().getFirstHub(), null == value ? 0 : value));

        View btn360 = layout.findViewById(R.id.btn360Days);
        btn360.setOnClickListener(listener);
        btn360.setTag("PREMIUM_360");
        value = Core.getInstance().getIdForName("PREMIUM_360");
        textView = (TextView) layout.findViewById(R.id.price360);
        textView.setText(OblerexHelper.formatBalance(context, Core.getInstance().getFirstHub(), null == value ? 0 : value));

        dialog.setView(layout);
        dialog.show();

        return dialog;
    }

    /**
     * The positive button dismisses the dialog before opening the premium screen; Cancel only
     * closes it.
     */
    public static void showPremiumRequired(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.abc_title_premium_features)
                .setMessage(R.string.abc_premium_needed)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_dialog_btn_get_premium, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openPremium(context);
                    }
                })
                .setNegativeButton(R.string.abc_btn_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);

        if (Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.show();
    }

    /**
     * The date and listener are set directly on the fragment before it is shown under the tag
     * "datePicker".
     */
    public static void showDatePicker(AppCompatActivity activity, Date date, DatePickerDialog.DatePickerListener listener) {
        DatePickerDialog picker = new DatePickerDialog();
        picker.date = date;
        picker.listener = listener;
        picker.show(activity.getSupportFragmentManager(), "datePicker");
    }

    /**
     * The time picker reports through the same DatePickerDialog.DatePickerListener type.
     */
    public static void showTimePicker(AppCompatActivity activity, Date date, DatePickerDialog.DatePickerListener listener) {
        TimePickerDialog picker = new TimePickerDialog();
        picker.date = date;
        picker.listener = listener;
        picker.show(activity.getSupportFragmentManager(), "timePicker");
    }

    /**
     * Sends the whole hub object and sets no NEW_TASK flag.
     */
    public static void openSetupHub(Context context, DeviceBase hubInfo) {
        Intent intent = new Intent(context, SetupHubActivity.class);
        intent.putExtra("hubInfo", hubInfo);

        context.startActivity(intent);
    }

    /**
     * When Utils.isWatch() is true AddDeviceActivity opens, otherwise AddTrackerActivity; carOnly
     * travels as the showList extra, and the result returns with request code 16.
     */
    public static void openAddDevice(Activity context, boolean carOnly) {
        Intent intent = new Intent(context, Utils.isWatch() ? AddDeviceActivity.class : AddTrackerActivity.class);
        intent.putExtra("showList", carOnly);

        context.startActivityForResult(intent, 16);
    }

    public static void openFriendInvite(Context context) {
        Intent intent = new Intent(context, FriendInviteActivity.class);

        context.startActivity(intent);
    }

    /**
     * The result returns to the activity with the caller's request code.
     */
    public static void openWizardObjects(Activity ca, int requestCode) {
        Intent intent = new Intent(ca, WizardObjectListActivity.class);

        ca.startActivityForResult(intent, requestCode);
    }

    /**
     * Started through the fragment, so the result reaches the fragment; the current timezone id
     * goes along as the timezone extra.
     */
    public static void openTimezonePicker(Fragment fragment, int requestCode, String tzId) {
        Intent intent = new Intent(fragment.getContext(), TimezonePickerActivity.class);
        intent.putExtra("timezone", tzId);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Passes the full language list and the current language; the result comes back to the
     * fragment.
     */
    public static void openLanguagePicker(Fragment fragment, int requestCode, String[] langs, String lang) {
        Intent intent = new Intent(fragment.getContext(), LanguagePickerActivity.class);
        intent.putExtra("language", lang);
        intent.putExtra("langList", langs);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * "CIRCLE" records need center and radius; any other type is read as a shape of points. id,
     * name and objects are required in both cases, and the three alert flags default to false.
     */
    public static CachedObject parseGeofence(JSONObject rec) throws JSONException {
        CachedObject geofence = null;

        switch (rec.getString("type")) {
            case "CIRCLE":
                geofence = new CircleGeozone(rec.getLong("id"), rec.getString("name"));
                geofence.setCenter(GeoPoint.fromJson(rec.getJSONObject("center")));
                ((CircleGeozone) geofence).setRadius(rec.getDouble("radius"));
                break;
            default:
                geofence = new CachedObject(rec.getLong("id"), rec.getString("name"));
                JSONArray points = rec.getJSONArray("points");
                for (int i = 0; i < points.length(); i++)
                    geofence.addPoint(GeoPoint.fromJson(points.getJSONObject(i)));
                break;
        }

        // objects lists plain object ids that the geofence applies to.
        JSONArray items = rec.getJSONArray("objects");
        for (int i = 0; i < items.length(); i++)
            geofence.addObject(items.getLong(i));

        boolean affectAll = rec.has("affectAllUserObjects") && rec.getBoolean("affectAllUserObjects"),
                leaveAlert = rec.has("enableLeaveAlert") && rec.getBoolean("enableLeaveAlert"),
                enterAlert = rec.has("enableEnterAlert") && rec.getBoolean("enableEnterAlert");

        geofence.setAffectAll(affectAll);
        geofence.setLeaveAlert(leaveAlert);
        geofence.setEnterAlert(enterAlert);

        return geofence;
    }

    public static ArrayList<String> parseStrings(JSONArray recs) throws JSONException {
        ArrayList<String> res = new ArrayList<>();

        for (int i = 0; i < recs.length(); i++)
            res.add(recs.getString(i));

        return res;
    }

    /**
     * Each element goes to ObjectEvent.fromJson; one bad element aborts the list.
     */
    public static ArrayList<ObjectEvent> parseRecords(JSONArray recs) throws  JSONException {
        ArrayList<ObjectEvent> res = new ArrayList<>();

        for (int i = 0; i < recs.length(); i++)
            res.add(ObjectEvent.fromJson(recs.getJSONObject(i)));

        return res;
    }

    public static void openGallery(Context context, long oid) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    public static void openDeviceActivation(Context context, long oid) {
        Intent intent = new Intent(context, DeviceActivationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    /**
     * Read permission on the URI is granted to the viewer; id goes as "uri", data as "label", and
     * the result returns with request code 9810.
     */
    public static void openImageView(Activity activity, String id, String data, HubObject mailRec, long oid) {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("uri", id);
        intent.putExtra("label", data);
        intent.putExtra("mailRec", mailRec);
        intent.putExtra("oid", oid);

        activity.startActivityForResult(intent, 9810);
    }

    /**
     * mailId, ts (milliseconds, unlike hub messages), duration and inbound are required; inbound
     * is stored in active, text in name and imageName in description, the last two null when
     * absent.
     */
    public static HubObject parseVoiceMail(JSONObject rec) throws JSONException {
        HubObject mailRec = new HubObject();
        mailRec.id = rec.getLong("mailId");
        mailRec.createdAt = new Date(rec.getLong("ts"));
        mailRec.duration = rec.getInt("duration");
        mailRec.active = rec.getBoolean("inbound");
        mailRec.name = rec.has("text") ? rec.getString("text") : null;
        mailRec.description = rec.has("imageName") ? rec.getString("imageName") : null;

        return mailRec;
    }

    public static List<HubObject> parseVoiceMails(JSONArray recs) throws JSONException {
        List<HubObject> mails = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++) {
            HubObject mailRec = parseVoiceMail(recs.getJSONObject(i));
            mails.add(mailRec);
        }

        return mails;
    }

    /**
     * Uses the Documents folder under external storage, creating it with a single mkdir that needs
     * its parent to exist; when that fails it returns a relative path instead.
     */
    public static String getVoiceMailDir(final HubObject mailRec) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Documents");

        boolean exists = dir.exists() || dir.mkdir();

        return exists ? dir.getAbsolutePath() : "ExampleApp/VoiceMail/";
    }

    public static String getVoiceMailPath(final HubObject mailRec) {
        return buildVoiceMailPath(mailRec, null);
    }

    /**
     * Base folder: the public Documents folder on API 21 and up when external storage is mounted,
     * getVoiceMailDir below that, the app's files folder otherwise. Example: id 42, inbound, ext
     * null gives base + "/ExampleApp/VoiceMail/42_in.amr". The subfolders are not created here.
     */
    public static String buildVoiceMailPath(final HubObject mailRec, String ext) {
        String dir;
        if (Utils.isExternalStorageMounted()) {
            dir = Build.VERSION.SDK_INT >= 21 ?
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() : getVoiceMailDir(mailRec);
        } else {
            String root = MyApp.getAppContext().getFilesDir().getAbsolutePath();
            dir = root;
        }

        String fileName = ext == null ? ".amr" : "." + ext;

        return dir + "/ExampleApp/VoiceMail/" + mailRec.id + (mailRec.active ? "_in" : "_out") + fileName;
    }

    /**
     * The click opens settings only while Core still has the object, read-only when allowSetup is
     * false; the application context works because openObjectSettings sets NEW_TASK.
     */
    public static void bindObjectButton(View layout, final long oid, final boolean allowSetup) {
        Button button = (Button) layout.findViewById(R.id.btnObjectProperties);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Device dev = Core.getInstance().getObject(oid);
                if (null != dev)
                    OblerexHelper.openObjectSettings(MyApp.getAppContext(), oid, !allowSetup);
            }
        });
    }

    /**
     * Recycles the bitmaps held by BitmapCache and AvatarCache.
     */
    public static void releaseServices(Activity activity) {
        BitmapCache.getInstance().recycleAll();
        AvatarCache.getInstance().recycleBitmaps();
    }

    public static void openAlarmClocks(Context context, long oid) {
        Intent intent = new Intent(context, AlarmClocksActivity.class);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    public static void openDnd(Context context, long oid) {
        Intent intent = new Intent(context, DndActivity.class);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    public static void openEvents(Context context, long oid) {
        Intent intent = new Intent(context, EventsActivity.class);
        intent.putExtra("oid", oid);

        context.startActivity(intent);
    }

    /**
     * The whole list is wrapped in an AlarmClockList and sent with the index of the entry to edit.
     */
    public static void openAlarmEdit(Context context, long oid, List<AlarmClockInfo> clocks, int idx) {
        Intent intent = new Intent(context, AlarmClockEditActivity.class);
        intent.putExtra("oid", oid);
        intent.putExtra("index", idx);
        intent.putExtra("alarmList", new AlarmClockList(clocks));

        context.startActivity(intent);
    }

    /**
     * Same pattern for do-not-disturb modes, wrapped in a DndAlarmList.
     */
    public static void openDndEdit(Context context, long oid, List<DndModeInfo> modes, int idx) {
        Intent intent = new Intent(context, DndModeEditActivity.class);
        intent.putExtra("oid", oid);
        intent.putExtra("index", idx);
        intent.putExtra("dndList", new DndAlarmList(modes));

        context.startActivity(intent);
    }

    /**
     * NEW_TASK lets this start from a context that is not an activity.
     */
    public static void openChangePassword(Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
