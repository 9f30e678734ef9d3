package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.cache.CachedObject;
import ru.oblerex.asteriumapp.incoming.InviteMap;
import ru.oblerex.asteriumapp.e.PendingInvite;
import ru.oblerex.asteriumapp.hub_invites.HubInvite;
import ru.oblerex.asteriumapp.outgoing.InviteList;
import ru.oblerex.asteriumapp.storage.PrefsStore;
import ru.oblerex.asteriumapp.sync.SyncTask;
import ru.oblerex.asteriumapp.sync.SyncTaskRunnable;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

/**
 * Core
 * Common managed app state
 */

public class Core {

    /**
     * Created eagerly when the class is loaded. The constructor calls MyApp.getContext(), so that
     * call happens on the first use of Core.
     */
    private static final Core instance = new Core();

    public static Core getInstance() {
        return instance;
    }

    // Api
    private String sessionToken;

    // Hubs
    private int hubInvitationCount;
    private int counter;

    private String apiHost;
    private String authKey;
    private long lastPingTime;
    private String currentKey;

    private boolean active = true;
    private boolean loaded = false;

    // User profile
    private Bitmap profilePhoto = null;
    private String pushToken = null;

    private Set<Long> selectedIds = new HashSet<>();
    private boolean autoSharing = false;
    private Set<Long> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    private List<Account> accounts = new ArrayList<>();

    private long currentHubId = 0L;
    private long lastAlarmTime = 0L;

    // Tasks
    private SyncTask currentTask = null;
    private boolean busy = false;
    private Thread worker = null;

    private Date lastUpdate = null;

    private Map<Long, CachedObject> geozones = new ConcurrentHashMap<>();
    private Map<Long, Long> objectHubIds = new ConcurrentHashMap<>();

    // Set once the object list has been received
    private boolean paused = false;

    private PrefsStore myProfile = null;

    // Objects
    private Map<Long, Device> objectsById = new ConcurrentHashMap<>();
    private Map<Long, DeviceBase> hubsById = new ConcurrentHashMap<>();

    private final Set<Long> pendingObjects = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> pendingHubs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> pendingInvites = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> pendingLeaves = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> pendingHides = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private boolean creatingHub = false;

    private Set<String> flags = new HashSet<>();

    // <name, group id> map
    private Map<String, Long> idByName = new ConcurrentHashMap<>();

    private Location location = new Location("");

    private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /** Main constructor */
    private Core() {
        this.myProfile = new PrefsStore(MyApp.getContext());
    }

    /* ACCESSORS & MUTATORS */

    // Custom location
    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        // Copies the fields into the held instance rather than replacing it, so a Location
        // obtained from getLocation reflects later updates.
        this.location.set(location);
    }

    public long getCurrentHubId() {
        return this.currentHubId;
    }

    public boolean isAutoSharing() {
        return this.autoSharing;
    }

    public Bitmap getProfilePhoto() {
        return this.profilePhoto;
    }

    public void setProfilePhoto(Bitmap bitmap) {
        this.profilePhoto = bitmap;
    }

    public void setFlags(Set<String> flags) {
        // Stores the caller's set itself, so later changes to that set change the flag checks.
        this.flags = flags;
    }

    public boolean hasFlag(String name) {
        return this.flags.contains(name);
    }

    /**
     * Returns false when called with no names.
     */
    public boolean hasAnyFlag(String... name) {
        for (String s : name) {
            if(this.flags.contains(s)) return true;
        }
        return false;
    }

    public Map<String, Long> getIdByName() {
        return this.idByName;
    }

    public void setIdByName(Map<String, Long> idByName) {
        this.idByName = idByName;
    }

    public Long getIdForName(String name) {
        return idByName.get(name);
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public boolean isCreatingHub() {
        return this.creatingHub;
    }

    public Map<Long, DeviceBase> getHubs() {
        return hubsById;
    }

    public long getInviteCount() {
        return this.hubInvitationCount;
    }

    public long getHubCount() {
        return this.counter;
    }

    public void setSharingEnabled(boolean value) {
        this.active = value;
    }

    public boolean canShare() {
        // This is true only when ads are enabled, sharing is active and no last-update date is
        // set. For example, isAdEnabled true, active true and lastUpdate null gives true. Setting
        // any date makes it false.
        return Utils.isAdEnabled() ? !(!active || hasLastUpdate()) : false;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getApiHost() {
        return this.apiHost;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthKey() {
        return this.authKey;
    }

    public void applySettings(JSONObject data) throws JSONException {
        // A missing key counts as enabled. When present, its boolean value is used.
        this.autoSharing = !data.has("object_auto_sharing") || data.getBoolean("object_auto_sharing");
    }

    /**
     * Get the first hub
     * @return hub
     */
    public Account getFirstHub() {
        // An empty account list yields null. The id variant below yields 0 instead.
        if (accounts.size() == 0) return null;
        return this.accounts.get(0);
    }

    public long getFirstHubId() {
        if(accounts.size() == 0) return 0L;
        return this.accounts.get(0).id;
    }

    public void setHubList(List<Account> accounts) {
        this.accounts = accounts;
    }

    public void setSyncTime(long time) {
        this.lastAlarmTime = time;
    }

    public long getSyncTime() {
        return this.lastAlarmTime;
    }

    public void setCurrentTask(SyncTask task) {
        this.currentTask = task;
    }

    public SyncTask getCurrentTask() {
        return this.currentTask;
    }

    public void setLastUpdate(Date value) {
        this.lastUpdate = value;
    }

    public boolean hasLastUpdate() {
        return this.lastUpdate != null;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public void setPendingSyncId(long id) {
        this.lastPingTime = id;
    }

    public long getPendingSyncId() {
        return this.lastPingTime;
    }

    public String getDeviceId() {
        return this.currentKey;
    }

    public void setDeviceId(String token) {
        this.currentKey = token;
    }

    /* Task */

    /**
     * Stop bg task
     */
    public void stopWorker() {
        // Only interrupts the worker. It does not wait for it to finish and does not clear the
        // field.
        synchronized (this) {
            if(worker != null)
                worker.interrupt();
        }
    }

    /**
     * Runs new task
     * @param task task to run
     */
    public void startTask(SyncTask task) {
        synchronized (this) {
            // The monitor is reentrant, so stopWorker can be called inside this block. Stopping
            // and replacing the worker is atomic against other startTask calls. interrupt only
            // requests a stop, so the previous thread may still be running when the new one
            // starts.
            stopWorker();
            worker = new Thread(new SyncTaskRunnable(task));
            worker.start();
        }
    }

    /**
     * The object and hub maps are replaced, not cleared. Callers still holding a map from
     * getObjects or getHubs keep the old contents.
     */
    public void reset() {
        resetState();
        objectsById = new ConcurrentHashMap<>();
        hubsById = new ConcurrentHashMap<>();
    }

    /**
     * Clears load progress, pending operations, counters, authKey and the profile photo.
     * sessionToken, apiHost, the device id, flags, idByName and the object-to-hub index are left
     * as they are.
     */
    private void resetState() {
        this.paused = false;
        this.hubInvitationCount = 0;
        this.counter = 0;
        pendingObjects.clear();
        pendingHubs.clear();
        pendingInvites.clear();
        this.creatingHub = false;
        pendingLeaves.clear();
        pendingHides.clear();
        this.loaded = false;
        this.profilePhoto = null;
        this.authKey = null;
        this.busy = false;
    }

    private void reload() {
        // State is reset before any request is sent, so responses from these loads are not mixed
        // with stale pending sets or counters.
        resetState();
        loadObjectIndex();
        loadGlobalSettings();
        loadPriceList();
        loadGeozones();
        loadObjects();
        Core.getInstance().loadInvites();
        Core.getInstance().loadAccounts();
        // Push registration is repeated only when a token is known and AppPrefs says it has not
        // been sent yet.
        if (pushToken != null && !AppPrefs.getInstance().isPushTokenSent()) {
            Core.getInstance().enablePush(pushToken);
        }
    }

    /**
     * Reads a JSON object whose keys are decimal object ids and whose values are longs. For
     * example {"12":3} gives 12 -> 3. An exception stops the loop, and the entries read so far are
     * still installed.
     */
    private void loadObjectIndex() {
        final Map<Long, Long> newIndex = new ConcurrentHashMap<>();
        try {
            final JSONObject handlers = new JSONObject(AppPrefs.getInstance().getLbsView());
            Iterator<String> iterator = handlers.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                long value = handlers.getLong(key);
                newIndex.put(Long.parseLong(key, 10), value);
            }
        } catch (Exception ex) {
        }
        // The index is replaced as a whole, never merged with the previous map.
        objectHubIds = newIndex;
    }

    private void saveObjectIndex() {
        try {
            final JSONObject handlers = new JSONObject();
            for (Long id : objectHubIds.keySet()) {
                // "" + id writes the id in decimal, for example 42 -> "42", which matches the
                // radix-10 parse in loadObjectIndex.
                handlers.put("" + id, objectHubIds.get(id));
            }
            String json = handlers.toString();
            AppPrefs.getInstance().setLbsView(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isInvitePending(long hubId) {
        return pendingInvites.contains(hubId);
    }

    public void setInvitePending(long hubId, boolean pending) {
        if(pending) {
            pendingInvites.add(hubId);
        } else {
            pendingInvites.remove(hubId);
        }
    }

    /**
     * Store the object unless it is already known and return the stored one
     */
    private Device editGeozone(Device obj) {
        // The instance already stored for the id wins, and the argument is discarded. Callers must
        // continue with the returned object.
        Device value = objectsById.get(obj.deviceId);
        if(value == null) {
            objectsById.put(obj.deviceId, obj);
            value = obj;
        }
        return value;
    }

    public Device getObject(long objectId) {
        return objectsById.get(objectId);
    }

    public Map<Long, Device> getObjects() {
        return objectsById;
    }

    public long getFirstObjectId() {
        // ConcurrentHashMap iteration order is unspecified, so this is an arbitrary id, not the
        // earliest added. Returns 0 when there are no objects.
        return objectsById.size() > 0 ? objectsById.keySet().iterator().next() : 0L;
    }

    public void removeObject(long deviceId) {
        objectsById.remove(deviceId);
    }

    public void setSessionToken(String token) {
        this.sessionToken = token;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public PrefsStore getStore() {
        return this.myProfile;
    }

    /**
     * Loaders
     */
    public void loadObjects() {
        // paused is cleared before the request and set again only when a ready envelope with
        // result 0 arrives. Until then it stays false.
        this.paused = false;
        ApiRequests.getInstance().getObjectMap(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                Log.w("Core", "OBJ list received");
                if(envelope.ready) {
                    JSONObject data = body.getJSONObject("data");
                    // A result of 0 is treated as success throughout this class. Any other value
                    // leaves the current object state untouched here.
                    if(0 == data.getLong("result")) {
                        Core.this.paused = true;

                        // Assemble data
                        List<Device> objectList = OblerexHelper.parseDevices(data.getJSONArray("objects"));
                        List<DeviceBase> hubList = new ArrayList<>();
                        JSONArray hubs = data.getJSONArray("hubs");
                        for (int i = 0; i < hubs.length(); i++) {
                            hubList.add(OblerexHelper.parseHub(hubs.getJSONObject(i)));
                        }

                        // Objects are replaced before the hubs so that the sensor loop below finds
                        // this response's objects through getObject when it walks each hub's
                        // links.
                        Core.getInstance().replaceObjects(objectList);
                        Core.getInstance().replacePeriods(hubList);

                        // Add sensors
                        for (DeviceBase hub : hubList) {
                            for (HubLink link : hub.getSensorValues().values()) {
                                Core.getInstance().getObject(link.objectId).addSensor(link.sensorId, link.sensorName);
                            }
                        }

                        // Friends
                        final Set<Long> friendIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
                        JSONArray friends = data.getJSONArray("friends");
                        for (int i = 0; i < friends.length(); i++) {
                            long id = friends.getLong(i);
                            friendIds.add(id);
                        }
                        // The friend set is replaced as a whole, not merged with the previous one.
                        Core.this.pendingIds = friendIds;

                        // Notify
                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

                        // Resubscribe to objects
                        List<ApiRequests.ObjectSubscription> subs = new ArrayList<ApiRequests.ObjectSubscription>();
                        JSONArray ids = data.getJSONArray("my");
                        for (int i = 0; i < ids.length(); i++) {
                            subs.add(new ApiRequests.ObjectSubscription(ids.getLong(i), -1L));
                        }
                        // The subscribe call is skipped when "my" is empty.
                        if(subs.size() > 0) {
                            ApiRequests.getInstance().subscribeForObjects(subs, null);
                        }
                    }
                }
            }
        });
    }

    public void loadHubs() {
        ApiRequests.getInstance().getHubList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                if(0 == data.getLong("result")) {
                    List<DeviceBase> hubs = OblerexHelper.parseHubs(
                            body.getJSONObject("data").getJSONArray("list")
                    );
                    Core.getInstance().replacePeriods(hubs);

                    // Notify
                    MyApp.sendLocal(new Intent("Oblerex.Core.HUB_LIST_ARRIVED"));
                } else {
                    Intent intent = new Intent("Oblerex.Core.HUB_LIST_FAILED");
                    // The error code defaults to 0 when the response has no "error" field.
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void subscribeHub(long hubId) {
        Log.e("Core", "subscribeForHub not supproted");
    }

    /**
     * Share objects with the hub
     * @param hubId hub to share with
     * @param objectIds objects to share
     */
    public void shareObjects(final long hubId, final List<Long> objectIds) {
        // adapt UI
        for (Long id : objectIds) {
            Device device = Core.getInstance().getObject(id);
            if(device != null) {
                device.knownIds.add(hubId);
            }
        }

        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

        ApiRequests.getInstance().shareObjectsWithHub(hubId, objectIds, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                // The in-progress marks set before the request are cleared on every response,
                // success or failure.
                for (Long id : objectIds) {
                    Device device = Core.getInstance().getObject(id);
                    if (device != null) {
                        device.knownIds.remove(hubId);
                    }
                }

                boolean success = 0 == Long.valueOf(body.getJSONObject("data").getLong("result"));
                if(!success) {
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_SHARE_FAILED");
                    intent.putExtra("list", new IdList(objectIds));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                } else {
                    // Only the ids the server reports in "shared" are marked. They can be fewer
                    // than objectIds, and the success broadcast carries this list, not the
                    // requested one.
                    List<Long> shared = OblerexHelper.parseIds(body.getJSONObject("data").getJSONArray("shared"));
                    for (Long id : shared) {
                        Device device = Core.getInstance().getObject(id);
                        if(device != null) {
                            device.pendingIds.add(hubId);
                            device.addSensor(hubId, Core.getInstance().getSessionToken());
                        }
                    }
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_SHARED");
                    intent.putExtra("list", new IdList(shared));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                }

                // Notify UI
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
    }

    public void revokeObjects(final long hubId, final List<Long> objectIds) {
        // Revoking marks devices the same way sharing does while the request is outstanding.
        for (Long id : objectIds) {
            Device device = Core.getInstance().getObject(id);
            if (device != null) {
                device.knownIds.add(hubId);
            }
        }

        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

        ApiRequests.getInstance().revokeObjectsFromHub(hubId, objectIds, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                for (Long id : objectIds) {
                    Device device = Core.getInstance().getObject(id);
                    if (device != null) {
                        device.knownIds.remove(hubId);
                    }
                }

                boolean success = 0 == Long.valueOf(body.getJSONObject("data").getLong("result"));
                if (!success) {
                    for (Long id : objectIds) {
                        Device device = Core.getInstance().getObject(id);
                        if (device != null) {
                            device.knownIds.remove(hubId);
                        }
                    }
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKE_FAILED");
                    intent.putExtra("list", new IdList(objectIds));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                } else {
                    // As with sharing, only the ids listed in "revoked" lose the hub mark and
                    // sensor link, and the broadcast carries that list.
                    List<Long> shared = OblerexHelper.parseIds(
                            body.getJSONObject("data").getJSONArray("revoked")
                    );
                    for (Long id : shared) {
                        Device device = Core.getInstance().getObject(id);
                        if (device != null) {
                            device.pendingIds.remove(hubId);
                            device.removeSensor(hubId);
                        }
                    }

                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKED");
                    intent.putExtra("list", new IdList(shared));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                }
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
    }

    public void refreshSharedObjects(final long hubId) {
        // Only hidden devices get the in-progress mark for this hub while the request is
        // outstanding.
        for (Device device : getObjects().values()) {
            if (device.hidden) {
                device.knownIds.add(hubId);
            }
        }
        ApiRequests.getInstance().getSharedWithHubObjects(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                // Every hidden device loses both marks for this hub on any response. On success,
                // pendingIds is then re-added for each listed id, whether or not that device is
                // hidden. On failure, no hidden device keeps a pendingIds mark for the hub.
                for (Device device : getObjects().values()) {
                    if (device.hidden) {
                        device.knownIds.remove(hubId);
                        device.pendingIds.remove(hubId);
                    }
                }
                boolean success = 0 == Long.valueOf(body.getJSONObject("data").getLong("result"));
                if (success) {
                    JSONArray array = body.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        long objectId = array.getLong(i);
                        Device device = getInstance().getObject(objectId);
                        if (device != null) {
                            device.pendingIds.add(hubId);
                        }
                    }
                }
                // Notify UI
                MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
            }
        });
    }

    /**
     * Load inbound invitations
     */
    public void loadInvites() {
        ApiRequests.getInstance().getIncomingHubInvites(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                boolean success = 0 == Long.valueOf(body.getJSONObject("data").getLong("result"));
                if (success) {
                    final Map<Long, PendingInvite> map = new ConcurrentHashMap<Long, PendingInvite>();
                    JSONArray invites = body.getJSONObject("data").getJSONArray("list");
                    List<Avatar> avatars = new ArrayList<Avatar>();
                    for (int i = 0; i < invites.length(); i++) {
                        JSONObject jInvite = (JSONObject) invites.get(i);
                        PendingInvite invite = OblerexHelper.parseHubInvite(jInvite);
                        map.put(invite.id, invite);
                        avatars.add(invite.user); // Populate cache
                    }
                    AvatarCache.getInstance().cacheAvatars(avatars);
                    // The count is the length of the raw list, while the map keeps one entry per
                    // invite id. For example, three entries where two share an id give a map of 2
                    // but a count of 3.
                    Core.this.hubInvitationCount = invites.length();
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
                    intent.putExtra("list", new InviteMap(map));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Load out-coming invitations for the hub
     * @param hubId hub id
     */
    public void loadOutgoingInvites(final long hubId) {
        ApiRequests.getInstance().getSentHubInvites(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                if (0 == Long.valueOf(data.getLong("result"))) {
                    // Parse invites
                    List<HubInvite> list = new ArrayList<HubInvite>();
                    JSONArray jlist = data.getJSONArray("list");
                    // Only the first list element is read. Every invite built from it takes that
                    // element's hubId, while the broadcast carries the requested hubId.
                    if (jlist.length() > 0) {
                        JSONObject element = jlist.getJSONObject(0);
                        long invitedHubId = element.getLong("hubId");
                        JSONArray jusers = element.getJSONArray("users");

                        List<Avatar> users = OblerexHelper.parseFriends(jusers);
                        AvatarCache.getInstance().cacheAvatars(users);
                        for (Avatar user : users) {
                            HubInvite hubInvite = new HubInvite();
                            hubInvite.hubId = invitedHubId;
                            hubInvite.skytag = user.id;
                            list.add(hubInvite);
                        }
                    }
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.OUTGOING_HUB_INVITES_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("list", new InviteList(list));
                    MyApp.sendLocal(intent);
                }
            }
        });

    }

    /**
     * Accept hub invitation
     * @param hubId hub id to accept the invitation from
     */
    public void acceptInvite(final long hubId) {
        // The pending flag is set before the request and cleared first thing in the callback on
        // either outcome. If no response arrives, it stays set until resetState clears
        // pendingInvites.
        setInvitePending(hubId, true);
        ApiRequests.getInstance().acceptHubInvitation(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                Core.this.setInvitePending(hubId, false);
                JSONObject data = body.getJSONObject("data");
                boolean success = 0 == Long.valueOf(data.getLong("result"));
                if(success) {
                    // The count is kept at zero or above, so a reply after the list was reloaded
                    // cannot make it negative.
                    if (Core.this.hubInvitationCount > 0) {
                        Core.this.hubInvitationCount--;
                    }

                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                    // The object list is reloaded after accepting so objects visible through the
                    // joined hub show up.
                    Core.this.loadObjects();
                } else {
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPT_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Decline hub invitation
     * @param hubId hub id to decline the invitation from
     */
    public void declineInvite(final long hubId) {
        setInvitePending(hubId, true);

        ApiRequests.getInstance().declineHubInvitation(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                Core.this.setInvitePending(hubId, false);
                boolean success = 0 == Long.valueOf(
                        body.getJSONObject("data").getLong("result")
                );
                if(success) {
                    if (Core.this.hubInvitationCount > 0) {
                        Core.this.hubInvitationCount--;
                    }
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED");
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                } else {
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_DECLINE_FAILED");
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Drop the hub's links and forget objects that are no longer linked to any hub and are not hidden
     * @param hubId hub id
     */
    public void hideHubObjects(long hubId) {
        DeviceBase hub = getHubs().get(hubId);
        if (hub == null) {
            Log.e("Core", "hideHubObjects() for unknown hub id: " + hubId);
        } else {
            // Each link is removed from the hub through the iterator while walking it. A link is
            // dropped even when its object is no longer in objectsById.
            Iterator<HubLink> iterator = hub.getSensorValues().values().iterator();
            while (iterator.hasNext()) {
                HubLink link = iterator.next();
                iterator.remove();
                Device device = objectsById.get(link.objectId);
                if (device == null) {
                    Log.e("Core", "hideHubObjects() object " + link.objectId + " not exists, hub: " + hubId);
                    continue;
                }
                // An object is forgotten only when removeSensor returns true for this hub and the
                // object is not hidden. Hidden objects stay in objectsById after losing the link.
                if (device.removeSensor(hubId) && !device.hidden) {
                    objectsById.remove(link.objectId);
                }
            }
        }
    }

    /**
     * Opens the URL and decodes the image on the calling thread, so it must not run on the Android
     * main thread. On an exception, the photo is left unchanged and no broadcast is sent. If
     * BitmapFactory cannot decode the stream, null is stored and the broadcast is still sent.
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
                Bitmap image = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                Core.getInstance().setProfilePhoto(image);
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
            } catch (Exception e) {e.printStackTrace();}
        }
    }
}
