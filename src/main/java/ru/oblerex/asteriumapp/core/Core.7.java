package ru.oblerex.asteriumapp.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.cache.CachedObject;
import ru.oblerex.asteriumapp.chat.Message2;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.api.ObjectInfo;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireHandler;

/**
 * Process-wide singleton holding the session token, the known devices and hubs, the accounts and
 * the handlers for server push events. The id-keyed maps and sets are concurrent, so reads and
 * writes from different threads never need a lock on the collection itself.
 */
public class Core {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object.
     */
    private static final Core instance = new Core();
    private String sessionToken;
    private int hubInvitationCount;
    private int counter;
    private String apiHost;
    private String currentKey;
    private boolean enabled = true;
    private boolean started = false;
    private Bitmap profilePhoto = null;
    private String lastMessage = null;
    private Set<Long> selectedIds = new HashSet<>();
    private boolean loaded = false;
    /**
     * Ids of objects added by user_share_objects. While an id is in this set, revoking it from a
     * hub does not remove the object. user_hide_objects takes ids out again.
     */
    private Set<Long> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private List<Account> accounts = new ArrayList<>();
    private long timestamp = 0L;
    private long lastTimestamp = 0L;
    private boolean running = false;
    private Thread workerThread = null;
    private Date lastUpdateDate = null;
    private Map<Long, CachedObject> cachedObjects = new ConcurrentHashMap<>();
    private Map<Long, Long> idMapping = new ConcurrentHashMap<>();
    private boolean ready = false;
    private Map<Long, Device> objectsById = new ConcurrentHashMap<>();
    private Map<Long, Hub> hubsById = new ConcurrentHashMap<>();
    private final Set<Long> trackedIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Built once when the class loads and reused, rather than looked up by family name on every
     * use.
     */
    private Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    // Registers the handlers for the server events that change objects, hubs,
    // friendships, dialogs and balances.
    protected void registerWireHandlers() {
        // Each handler is keyed by its event name and reads its fields from the "data" object. A
        // missing required field makes getJSONObject, getLong and the like throw JSONException,
        // and the event is dropped before any state changes. Events for an oid that getObject does
        // not know are ignored.
        Wire.getInstance().addHandler("new_object_position", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double speed = data.getDouble("speed");
                double lat = data.getDouble("lat");
                double lng = data.getDouble("lon");
                long serverTs = data.getLong("ts");
                // Accuracy is optional in the payload and is stored as 0 when absent.
                int accuracy = (data.has("accuracy")) ? data.getInt("accuracy") : 0;
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.speed = speed;
                    device.setPosition(lat, lng);
                    device.setAccuracy(accuracy);
                    // The server "ts" is taken as milliseconds since the epoch. One GPS fix sets
                    // both the general update time and the GPS-specific time.
                    device.updateTime = new Date(serverTs);
                    device.gpsTs = new Date(serverTs);
                    // append the new point to the track, keeping the last 50
                    List<TrailPoint> trail = new ArrayList<TrailPoint>();
                    trail.addAll(device.events);
                    trail.add(new TrailPoint(lat, lng, device.updateTime, device.speed));
                    // One point is dropped for each one added. A 50-point track plus a new fix is
                    // 51 points, so the oldest is removed and 50 remain. A list already longer
                    // than 50 loses only one point per fix.
                    if (trail.size() > 50) {
                        trail.remove(0);
                    }
                    device.events = trail;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
        // An LBS fix updates only the LBS position, LBS accuracy and timestamps. Speed and the GPS
        // track are left untouched. It is broadcast under the same action as a GPS fix.
        Wire.getInstance().addHandler("new_object_lbs_position", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double lat = data.getDouble("lat");
                double lng = data.getDouble("lon");
                long serverTs = data.getLong("ts");
                int accuracy = (data.has("accuracy")) ? data.getInt("accuracy") : 0;
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.setLbsPosition(lat, lng);
                    device.setLbsAccuracy(accuracy);
                    device.updateTime = new Date(serverTs);
                    device.lbsTs = new Date(serverTs);
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
        // A Wi-Fi fix is handled like an LBS fix. It writes only the Wi-Fi fields and never
        // extends the track.
        Wire.getInstance().addHandler("new_object_wifi_position", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double lat = data.getDouble("lat");
                double lng = data.getDouble("lon");
                long serverTs = data.getLong("ts");
                int accuracy = (data.has("accuracy")) ? data.getInt("accuracy") : 0;
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.setWifiPosition(lat, lng);
                    device.setWifiAccuracy(accuracy);
                    device.updateTime = new Date(serverTs);
                    device.wifiTs = new Date(serverTs);
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
        // This event is forwarded even when the oid is not a known device, because it never looks
        // the device up. The "baseUrl" extra is null when the mail has no base URL.
        Wire.getInstance().addHandler("object_inbound_voice_mail", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new inbound voice mail");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                JSONObject mailData = data.getJSONObject("mail");
                HubObject mail = OblerexHelper.parseVoiceMail(mailData);
                Intent intent = new Intent("Oblerex.Core.NEW_OBJECT_VOICE_MAIL");
                intent.putExtra("oid", deviceId);
                intent.putExtra("mail", mail);
                intent.putExtra("baseUrl", (mailData.has("baseUrl")) ? mailData.getString("baseUrl") : null);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_object_online_state", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new online state");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                boolean nowOnline = data.getBoolean("nowOnline");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.alarmOn = nowOnline;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_ONLINE_STATE");
                }
            }
        });
        Wire.getInstance().addHandler("new_object_ignition_state", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new ignition state");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                boolean ignitionOn = data.getBoolean("ignitionOn");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.selected = ignitionOn;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_IGNITION_STATE");
                }
            }
        });
        Wire.getInstance().addHandler("new_object_voltage", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new voltage");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double voltage = data.getDouble("voltage");
                int voltageLevel = data.getInt("voltageLevel");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.sensorValueA = voltage;
                    device.sensorValueAType = voltageLevel;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_VOLTAGE_LEVEL");
                }
            }
        });
        Wire.getInstance().addHandler("new_object_battery_charge", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new battery charge");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double batteryPercent = data.getDouble("batteryPercent");
                int batteryLevel = data.getInt("batteryLevel");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.sensorValueB = batteryPercent;
                    device.sensorValueBType = batteryLevel;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_BATTERY_LEVEL");
                }
            }
        });
        Wire.getInstance().addHandler("new_object_reserve_power_state", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new ignition state");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                boolean reservePowerOn = data.getBoolean("reservePowerOn");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.blocked = reservePowerOn;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE");
                }
            }
        });
        // Only moves updateTime forward. A timestamp equal to or older than the stored one changes
        // nothing and sends no broadcast. device.updateTime must be non-null here, because
        // Date.after throws on null.
        Wire.getInstance().addHandler("object_state_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "updated object state");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                long serverTs = data.getLong("ts");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    if (new Date(serverTs).after(device.updateTime)) {
                        device.updateTime = new Date(serverTs);
                        broadcastUpdate(device, "Oblerex.Core.OBJECT_STATE_UPDATED");
                    }
                }
            }
        });
        // Only the card fields present in the payload are copied. objectInfo carries just those
        // fields to listeners and leaves the rest at their defaults.
        Wire.getInstance().addHandler("object_card_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                JSONObject objectCard = data.getJSONObject("card");
                Log.i("Core", "obj card update: " + deviceId);
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    ObjectInfo objectInfo = new ObjectInfo();
                    if (objectCard.has("name")) {
                        device.name = objectCard.getString("name");
                        objectInfo.name = device.name;
                    }
                    if (objectCard.has("customCode")) {
                        device.lastUpdate = objectCard.getLong("customCode");
                        objectInfo.customCode = device.lastUpdate;
                    }
                    broadcastUpdateWithData(device, "Oblerex.Core.OBJECT_CARD_UPDATED", objectInfo);
                }
            }
        });
        // The stored session token changes only when the old skytag matches it. The broadcast goes
        // out in every case, so listeners also learn of other users' renames.
        Wire.getInstance().addHandler("new_user_skytag", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String oldSkytag = data.getString("oldSkytag");
                String newSkytag = data.getString("newSkytag");
                if (oldSkytag.equals(sessionToken)) {
                    sessionToken = newSkytag;
                    Log.i("Core", "skytag changed from: " + oldSkytag + " to " + newSkytag);
                }
                Intent intent = new Intent("Oblerex.Core.USER_SKYTAG_CHANGED");
                intent.putExtra("oldSkytag", oldSkytag);
                intent.putExtra("newSkytag", newSkytag);
                MyApp.sendLocal(intent);
            }
        });
        // The object is dropped locally only under three conditions: "object_control" is among the
        // dropped roles, the object has no sensors left, and it is not hidden. Otherwise the
        // parsed object goes to addObject, including when only roles were added.
        Wire.getInstance().addHandler("object_roles_changed", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "object roles changed");
                JSONObject data = wireObject.getJSONObject("data");
                String skytag = data.getString("skytag");
                ArrayList<String> rolesAdded = OblerexHelper.parseStrings(data.getJSONArray("rolesAdded"));
                ArrayList<String> rolesDropped = OblerexHelper.parseStrings(data.getJSONArray("rolesDropped"));
                Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                boolean objectDropped = false;
                for (String role : rolesDropped) {
                    if ("object_control".equals(role) && object.getSensorCount() == 0) {
                        if (!object.hidden) {
                            objectDropped = true; // remove object from list
                        }
                        // The loop stops at the first "object_control" entry, even when that entry
                        // leads to no drop.
                        break;
                    }
                }
                if (objectDropped) {
                    Core.getInstance().removeObject(object.deviceId);
                } else {
                    Core.getInstance().addObject(object);
                }
                // The per-object broadcast is sent before the list-changed broadcast, so listeners
                // of the first see the object list already updated.
                Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_SHARED");
                intent.putExtra("oid", object.deviceId);
                intent.putExtra("skytag", skytag);
                intent.putExtra("rolesAdded", rolesAdded);
                intent.putExtra("rolesDropped", rolesDropped);
                intent.putExtra("objectDropped", objectDropped);
                MyApp.sendLocal(intent);
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
        // Nothing is broadcast for an empty list.
        Wire.getInstance().addHandler("objects_shared_to_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "objects shared to hub");
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String actorSkytag = data.getString("skytag");
                List<Device> deviceList = OblerexHelper.parseDevices(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    List<Long> addedIds = new ArrayList<>();
                    Hub hub = hubsById.get(hubId);
                    // An unknown hub triggers loadHubs instead of being created here. No broadcast
                    // is sent for this event, and the shared devices are not added.
                    if (hub == null) {
                        loadHubs();
                    } else {
                        for (Device device : deviceList) {
                            Log.i("Core", device.deviceId + ": " + device.name + ", spd: " + device.speed + ", type: " + device.iconKind);
                            // Later calls act on the instance addObject returns, not on the
                            // freshly parsed copy.
                            device = Core.getInstance().addObject(device);
                            hub.addObject(device.deviceId, actorSkytag);
                            device.addSensor(hub.hubId, actorSkytag);
                            addedIds.add(device.deviceId);
                        }
                        Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_SHARED");
                        intent.putExtra("list", new IdList(addedIds));
                        intent.putExtra("hubId", hubId);
                        intent.putExtra("skytag", actorSkytag);
                        MyApp.sendLocal(intent);
                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                    }
                }
            }
        });
        // The hub entry is cleared for every listed id, even when Core does not know that device.
        Wire.getInstance().addHandler("objects_revoked_from_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "objects revoked from");
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String actorSkytag = data.getString("skytag");
                List<Long> deviceList = OblerexHelper.parseIds(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    Hub hub = hubsById.get(hubId);
                    if (hub == null) {
                        Log.w("Core", "objects_revoked_from_hub: hub does not exists: " + hubId);
                    } else {
                        for (long deviceId : deviceList) {
                            hub.removeObject(deviceId);
                            Device device = Core.getInstance().getObject(deviceId);
                            if (device == null) {
                                System.out.println("objects_revoked_from_hub: object does not exists " + deviceId);
                            } else {
                                // removeSensor reports whether the device has become inactive. The
                                // device is removed only when it is inactive, not hidden and not
                                // still shared through pendingIds.
                                boolean inactive = device.removeSensor(hubId);
                                if (inactive && !device.hidden && !pendingIds.contains(device.deviceId)) {
                                    Core.getInstance().removeObject(deviceId);
                                }
                            }
                        }
                        Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKED");
                        // The broadcast lists every revoked id, including devices kept or unknown
                        // locally.
                        intent.putExtra("list", new IdList(deviceList));
                        intent.putExtra("hubId", hubId);
                        intent.putExtra("skytag", actorSkytag);
                        MyApp.sendLocal(intent);
                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                    }
                }
            }
        });
        Wire.getInstance().addHandler("new_hub_invitation", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "new hub invitation");
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String hubName = data.getString("hubName");
                String from = data.getString("fromSkytag");

                Intent intent = new Intent(MyApp.getAppContext(), HubsActivity.class);
                intent.putExtra("tab", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // A PendingIntent is matched by component and request code, not by extras. With
                // request code 0 and FLAG_UPDATE_CURRENT, every pending intent for this activity
                // shares one instance, and its extras are replaced by the latest call.
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String notifyText = MyApp.getAppContext().getString(R.string.abc_user_invites_you_to_hub, from, hubName);

                // The built object is passed to showNotification together with the sender's
                // skytag.
                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                        .setSmallIcon(R.drawable.ic_oblerex_tracker_service)
                        .setSmallIcon(R.drawable.ic_chat_message)
                        .setContentTitle(MyApp.getAppContext().getString(R.string.abc_new_hub_invitation))
                        .setContentText(notifyText)
                        .setTicker(notifyText)
                        .setAutoCancel(true).setContentIntent(pi);

                showNotification(builder, from);
                // Counted only after showNotification returns. A JSONException from an earlier
                // read leaves the count unchanged.
                hubInvitationCount++;

                Intent i = new Intent("Oblerex.Core.NEW_HUB_INVITATION");
                i.putExtra("hubId", hubId);
                i.putExtra("hubName", hubName);
                i.putExtra("fromSkytag", from);
                MyApp.sendLocal(i);
            }
        });
        Wire.getInstance().addHandler("hub_deleted", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                data.getString("hubName");
                Log.i("Core", "hub deleted: " + hubId);

                // Objects are hidden while the hub is still in hubsById, before the entry is
                // removed.
                hideHubObjects2(hubId);
                hubsById.remove(hubId);
                // The id of a deleted hub is added to selectedIds.
                selectedIds.add(hubId);

                Intent intent = new Intent("Oblerex.Core.HUB_DELETED");
                intent.putExtra("hubId", hubId);
                MyApp.sendLocal(intent);
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
        Wire.getInstance().addHandler("user_leave_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String skytag = data.getString("skytag");
                Log.i("Core", "user leave hub " + skytag + ", hub: " + hubId);

                // The revoked-object broadcast lists exactly the ids that hideHubUserObjects2
                // returns.
                List<Long> objectIds = hideHubUserObjects2(hubId, skytag);
                hubsById.remove(hubId);

                Intent intent = new Intent("Oblerex.Core.USER_LEAVE_HUB");
                intent.putExtra("hubId", hubId);
                intent.putExtra("skytag", skytag);
                MyApp.sendLocal(intent);

                Intent i = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKED");
                i.putExtra("list", new IdList(objectIds));
                i.putExtra("hubId", hubId);
                i.putExtra("skytag", skytag);
                MyApp.sendLocal(i);
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
        // Only forwarded as a broadcast. No hub or object state changes here.
        Wire.getInstance().addHandler("user_join_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String skytag = data.getString("skytag");
                Log.i("Core", "user join hub " + skytag + ", hub: " + hubId);

                Intent intent = new Intent("Oblerex.Core.USER_JOIN_HUB");
                intent.putExtra("hubId", hubId);
                intent.putExtra("skytag", skytag);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_friendship_request", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String from = data.getString("skytag");
                Intent intent = new Intent(MyApp.getAppContext(), FriendsActivity.class);
                intent.putExtra("tab", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Uses request code 0 and FLAG_UPDATE_CURRENT as above. A newer request rewrites
                // the "tab" extra of a PendingIntent already shown.
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String notifyText = MyApp.getAppContext().getString(R.string.abc_got_user_friendship_request, from);

                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                        .setSmallIcon(R.drawable.ic_chat_message)
                        .setContentTitle(MyApp.getAppContext().getString(R.string.abc_new_friendship_request_title))
                        .setContentText(notifyText)
                        .setTicker(notifyText)
                        .setAutoCancel(true).setContentIntent(pi);
                showNotification(builder, from);
                // Counts both friendship requests and acceptances.
                counter++;

                intent = new Intent("Oblerex.Core.NEW_FRIENDSHIP_REQUEST");
                intent.putExtra("skytag", from);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("friendship_accepted", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String from = data.getString("skytag");
                Intent intent = new Intent(MyApp.getAppContext(), FriendsActivity.class);
                intent.putExtra("tab", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String notifyText = MyApp.getAppContext().getString(R.string.abc_user_confirm_friendship, from);
                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                        .setSmallIcon(R.drawable.ic_chat_message)
                        .setContentTitle(MyApp.getAppContext().getString(R.string.abc_friendship_confirmation))
                        .setContentText(notifyText)
                        .setTicker(notifyText)
                        .setAutoCancel(true).setContentIntent(pi);
                showNotification(builder, from);
                counter++;

                intent = new Intent("Oblerex.Core.FRIENDSHIP_ACCEPTED");
                intent.putExtra("skytag", from);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_hub_message", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                Message2 message = OblerexHelper.parseMessage(data.getJSONObject("message"));
                Intent intent = new Intent(MyApp.getAppContext(), HubActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("tab", 0);
                intent.putExtra("hubId", hubId);
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String notifyText = message.sender + ": " + message.text;
                Hub hub = getHubs().get(hubId);
                // Falls back to "Hub <id>" when the hub is not loaded, for example "Hub 42".
                String title = hub == null ? "Hub " + hubId : hub.name;
                int objectId = 0;
                // Messages sent under the current session token raise no notification.
                // notificationId then stays 0, so listeners can tell no notification was shown.
                if (!message.sender.equals(Core.getInstance().getSessionToken())) {
                    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                            .setSmallIcon(R.drawable.ic_chat_message)
                            .setContentTitle(title)
                            .setContentText(notifyText)
                            .setTicker(notifyText)
                            .setAutoCancel(true).setContentIntent(pi);
                    objectId = showNotification(builder, message.sender);
                }
                intent = new Intent("Oblerex.Core.NEW_HUB_MESSAGE");
                intent.putExtra("hubId", hubId);
                intent.putExtra("message", message);
                intent.putExtra("notificationId", objectId);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_user_state", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String skytag = data.getString("skytag");
                Avatar avatar = AvatarCache.getInstance().getAvatar(skytag);
                // Online state is stored only on avatars already in AvatarCache. For an uncached
                // skytag nothing is stored and nothing is broadcast.
                if (avatar != null) {
                    avatar.starred = data.getBoolean("online");
                    Intent intent = new Intent("Oblerex.Core.NEW_USER_STATE");
                    intent.putExtra("skytag", skytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
        Wire.getInstance().addHandler("new_dialog_message", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                Notification2 message = OblerexHelper.parseComment(data.getJSONObject("message"));
                int objectId = 0;
                Intent intent = new Intent(MyApp.getAppContext(), DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // message.title is used as the other party's skytag, both for opening the dialog
                // and for comparing with the session token.
                intent.putExtra("skytag", message.title);
                // Messages from the current session token raise no notification, and
                // notificationId stays 0.
                if (!message.title.equals(Core.getInstance().getSessionToken())) {
                    PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                            .setSmallIcon(R.drawable.ic_chat_message)
                            .setContentTitle(message.title)
                            .setContentText(message.body)
                            .setTicker(message.body)
                            .setAutoCancel(true).setContentIntent(pi);
                    objectId = showNotification(builder, message.title);
                }
                intent = new Intent("Oblerex.Core.NEW_DIALOG_MESSAGE");
                intent.putExtra("message", message);
                intent.putExtra("notificationId", objectId);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("dialog_message_delivered", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long messageId = data.getLong("messageId");
                Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGE_DELIVERED");
                intent.putExtra("messageId", messageId);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("dialog_message_readed", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long messageId = data.getLong("messageId");
                Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGE_READED");
                intent.putExtra("messageId", messageId);
                MyApp.sendLocal(intent);
            }
        });
        // Nothing is broadcast for an empty list.
        Wire.getInstance().addHandler("user_share_objects", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", sessionToken + " share own objects");
                JSONObject data = wireObject.getJSONObject("data");
                String actorSkytag = data.getString("skytag");
                List<Device> deviceList = OblerexHelper.parseDevices(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    List<Long> addedIds = new ArrayList<>();
                    for (Device device : deviceList) {
                        Device d = Core.getInstance().getObject(device.deviceId);
                        // The hidden flag of an object already known is carried over to the new
                        // copy. A new object starts visible.
                        device.hidden = (d == null) ? false : d.hidden;
                        device.setAddress(actorSkytag);
                        Log.i("Core", device.deviceId + ": " + device.name + ", spd: " + device.speed + ", type: " + device.iconKind);
                        device = Core.getInstance().addObject(device);
                        addedIds.add(device.deviceId);
                    }
                    // Ids are marked pending only after every device has been added, so a revoke
                    // handled later spares them.
                    pendingIds.addAll(addedIds);
                    Intent intent = new Intent("Oblerex.Core.USER_SHARE_OBJECTS");
                    intent.putExtra("list", new IdList(addedIds));
                    intent.putExtra("skytag", actorSkytag);
                    MyApp.sendLocal(intent);
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
        Wire.getInstance().addHandler("user_hide_objects", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", sessionToken + " hide own objects");
                JSONObject data = wireObject.getJSONObject("data");
                String actorSkytag = data.getString("skytag");
                List<Long> deviceList = OblerexHelper.parseIds(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    // Ids leave pendingIds before any removal check, so a later hub revoke may
                    // remove them.
                    pendingIds.removeAll(deviceList);
                    for (long deviceId : deviceList) {
                        Device device = Core.getInstance().getObject(deviceId);
                        if (device == null) {
                            System.out.println("user_hide_objects: object does not exists " + deviceId);
                        } else {
                            // Removed only when no sensor remains and the object is not hidden.
                            // Objects still attached to a hub stay.
                            if (device.getSensorCount() == 0 && !device.hidden) {
                                Core.getInstance().removeObject(deviceId);
                            }
                        }
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_HIDE_OBJECTS");
                    intent.putExtra("list", new IdList(deviceList));
                    intent.putExtra("skytag", actorSkytag);
                    MyApp.sendLocal(intent);
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
        Wire.getInstance().addHandler("balance_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String accountName = data.getString("account");
                String currencyName = data.getString("currency");
                long balance = data.getLong("balance");
                long balanceShift = data.getLong("balanceShift");
                // An unknown account is created with the reported balance. A known one is updated
                // in place, so holders of that Account instance see the new values.
                Account account = Core.getInstance().findItem(accountName);
                if (account == null) {
                    account = new Account(accountName, balance, currencyName);
                    Core.getInstance().addItem(account);
                } else {
                    account.balance = balance;
                    account.currency = currencyName;
                }
                Intent intent = new Intent("Oblerex.Core.BALANCE_CHANGED");
                intent.putExtra("account", account);
                // balanceShift is only forwarded to listeners and is never applied to the stored
                // balance.
                intent.putExtra("balanceShift", balanceShift);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_object_hue", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                int hue = data.getInt("hue");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.trackingMode = hue;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_COLOR");
                }
            }
        });
        Wire.getInstance().addHandler("object_state_value_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                String key = data.getString("state");
                String value = data.getString("value");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    // State values are stored as strings under the server's key. A repeated key
                    // overwrites the earlier value.
                    device.counters.put(key, value);
                    Intent intent = new Intent("Oblerex.Core.OBJECT_STATE_VALUE_UPDATED");
                    intent.putExtra("oid", device.deviceId);
                    intent.putExtra("state", key);
                    intent.putExtra("value", value);
                    MyApp.sendLocal(intent);
                }
            }
        });
        Wire.getInstance().addHandler("object_property_value_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                String key = data.getString("property");
                String value = data.getString("value");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    // Property values are stored as strings. A repeated key overwrites the earlier
                    // value.
                    device.attributes.put(key, value);
                    Intent intent = new Intent("Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED");
                    intent.putExtra("oid", device.deviceId);
                    intent.putExtra("property", key);
                    intent.putExtra("value", value);
                    MyApp.sendLocal(intent);
                }
            }
        });
        Wire.getInstance().addHandler("new_object_event", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                JSONObject eventJson = data.getJSONObject("event");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    // The event is parsed only for a known device, and it is forwarded without
                    // being stored on the device.
                    ObjectEvent event = ObjectEvent.fromJson(eventJson);
                    broadcastUpdateWithData(device, "Oblerex.Core.NEW_OBJECT_EVENT", event);
                }
            }
        });
    }

    /**
     * Downloads the profile photo from url when run. It opens a network connection, so it must run
     * off the Android main thread.
     */
    private static class ProfilePhotoLoader implements Runnable {

        private final Context context;
        private final String url;

        public ProfilePhotoLoader(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                // decodeStream returns null for data it cannot decode. In that case a null photo
                // is stored and the loaded broadcast is still sent.
                Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                Core.getInstance().setProfilePhoto(bitmap);
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
