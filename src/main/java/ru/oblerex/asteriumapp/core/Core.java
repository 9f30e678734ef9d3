/*
 * Keeps an in-memory mirror of the user's devices, hubs, geozones, account and counters, filled by
 * request methods through ApiRequests and kept current by server event handlers registered on
 * Wire. When Wire broadcasts CONNECTED, the receiver clears transient state and reload() starts
 * the initial loads; DISCONNECTED only interrupts the worker thread. The object and hub maps are
 * swapped whole by list loads and patched in place by share, revoke, delete and push handlers, and
 * each hub link is recorded on both the hub and the device. confirmAction and requestTrackPoints
 * block their caller until the reply arrives, while every other request method returns at once.
 * Per-object location modes are saved to AppPrefs as JSON and read back on reload.
 */
package ru.oblerex.asteriumapp.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.e.PendingInvite;
import ru.oblerex.asteriumapp.hub_invites.HubInvite;
import ru.oblerex.asteriumapp.hub_invites.InviteList;
import ru.oblerex.asteriumapp.storage.PrefsStore;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.SyncTaskRunnable;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;
import ru.oblerex.asteriumapp.addwizard.ModelItem;
import ru.oblerex.asteriumapp.addwizard.ModelList;
import ru.oblerex.asteriumapp.api.KeyValue;
import ru.oblerex.asteriumapp.api.ObjectInfo;
import ru.oblerex.asteriumapp.api.ObjectRequest;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClockList;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndAlarmList;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.geozone.CircleGeozone;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.track.RouteReport;
import ru.oblerex.asteriumapp.track.TrackFragmentIds;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireHandler;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.dialog.OblerexApp;

/**
 * Core
 * Common managed app state
 *
 * Process-wide singleton holding the account's skytag, the known devices and hubs, the accounts
 * and the handlers for server push events. Each request method starts an asynchronous API call
 * and reports the outcome as a local broadcast whose action starts with "Oblerex.Core.", with the
 * request arguments echoed as extras. A "result" of 0 means success, and any other value is a
 * failure whose code is read from "error"; if "data", "result" or "error" is missing, org.json
 * throws JSONException out of onResponse and no broadcast is sent. The id-keyed maps and sets are
 * concurrent, so reads and writes from different threads never need a lock on the collection
 * itself.
 */
public class Core {

    /**
     * Created eagerly when the class is loaded. The constructor calls MyApp.getAppContext(), so that
     * call happens on the first use of Core.
     */
    private static final Core instance = new Core();

    /**
     * Every call returns the single instance built when the class loads; there is no lazy creation
     * and no locking here.
     */
    public static Core getInstance() {
        return instance;
    }

    // Api
    private String mySkytag;

    // Hubs
    private int hubInvitationCount;
    /**
     * Count of incoming friendship requests. It is set from the count request and from the request
     * list, lowered by accept and decline but never below 0, and raised by the
     * new_friendship_request and friendship_accepted push handlers.
     */
    private int friendshipRequestCount;

    private String apiHost;
    /**
     * The receiver reads this on CONNECTED as the image source for PhotoUploadTask. It does so
     * before reload(), because resetState sets it back to null.
     */
    private String socialPhotoUrl;
    /**
     * applySettings sets it from the session settings and uses 0 when the key is absent; shareApp
     * sets it to 0 after the server confirms the share.
     */
    private long appShareBonus;
    /**
     * Read and written only through getDeviceId and setDeviceId; reset and resetState leave it
     * untouched.
     */
    private String currentKey;

    /**
     * setSharingEnabled(false) clears it, and canShare returns false while it is false, whatever
     * the other conditions are.
     */
    private boolean active = true;
    /**
     * True from the moment registerSoftwareTracker sends its request until the reply is handled;
     * resetState also clears it.
     */
    private boolean registeringTracker = false;

    // User profile
	// Фото профиля текущего пользователя
    private Bitmap profilePhoto = null;
    /**
     * The last handle passed to enablePush. reload() sends it again while AppPrefs still reports
     * that it has not been sent.
     */
    private String pushToken = null;

    /**
     * Filled by the hub_deleted handler and read by isHubDeleted. Neither reset nor resetState
     * empties it, so ids stay here for the life of the process.
     */
    private Set<Long> deletedHubIds = new HashSet<>();
    /**
     * Taken from settings, where a missing key means true, and changed by setAutosharing only
     * after the server replies with success.
     */
    private boolean autoSharing = false;
    /**
     * Ids of objects added by user_share_objects. While an id is in this set, revoking it from a
     * hub does not remove the object. user_hide_objects takes ids out again. Backed by
     * ConcurrentHashMap, so it can be added to and removed from on several threads without outside
     * locking, unlike the plain HashSet in deletedHubIds.
     */
    private Set<Long> friendSharedIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * Plain list. setHubList and loadAccounts replace it, the balance_updated handler appends to
     * it, and findAccount walks it in order.
     */
    private List<Account> accounts = new ArrayList<>();

    /**
     * applySettings overwrites it from the key shown there and keeps the current value when that
     * key is absent.
     */
    private long currentHubId = 0L;
    /**
     * Local time in milliseconds of the last alarm the server accepted, set by sendAlarm or
     * setLastAlarmTime; 0 means none has been recorded.
     */
    private long lastAlarmTime = 0L;

    // Tasks
    private SyncTask currentTask = null;
    /**
     * Gate for requestTrackPeriods: set when a request starts and cleared in its callback.
     * resetState also clears it, so a reconnect reopens the gate.
     */
    private boolean busy = false;
    /**
     * Thread running the current SyncTask. startTask replaces it and stopWorker interrupts it,
     * both while holding the Core monitor.
     */
    private Thread worker = null;

    /**
     * Premium end date, or null when there is none. A non-null value makes hasLastUpdate and
     * useLargePages true and canShare false.
     */
    private Date lastUpdate = null;

	// Геозоны по идентификатору
    private Map<Long, CachedObject> geozones = new ConcurrentHashMap<>();
    /**
     * Concurrent maps because the response callbacks update them alongside other callers.
     * ConcurrentHashMap allows neither null keys nor null values. Putting a null throws
     * NullPointerException.
     */
    private Map<Long, Long> locationModes = new ConcurrentHashMap<>();

    // Set once the object list has been received
    private boolean objectListLoaded = false;

    /**
     * Built in the constructor. showNotification looks up cached sender bitmaps in it by skytag.
     */
    private PrefsStore photoStore = null;

    // Objects
    /**
     * Replaced as a whole by replaceObjects rather than edited in place, so keep no long-lived
     * reference to the map itself.
     */
	// Объекты по идентификатору
    private Map<Long, Device> objectsById = new ConcurrentHashMap<>();
    /**
     * replaceHubs swaps this map as a whole, while createHub, hub_deleted and user_leave_hub edit
     * the current map in place.
     */
    private Map<Long, DeviceBase> hubsById = new ConcurrentHashMap<>();

    private final Set<Long> pendingObjects = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> pendingHubs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Hub ids with an invite action in flight. Accept, decline, send and cancel all mark the same
     * hub id here, and isInvitePending reads it.
     */
    private final Set<Long> pendingInvites = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Hub ids whose hub-object request is in flight: added before the request, removed at the
     * start of its callback whatever the result.
     */
    private final Set<Long> pendingHubObjectRequests = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Same rule as the set above, but for hub-user requests.
     */
    private final Set<Long> pendingHubUserRequests = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * True from createHub until its reply arrives, then cleared whether the reply is a success or
     * a failure.
     */
    private boolean creatingHub = false;

    /**
     * Feature names from the session settings. setFlags replaces the whole set, so hasFlag sees
     * either the old set or the new one, never a mix.
     */
    private Set<String> flags = new HashSet<>();

    // <name, group id> map
    private Map<String, Long> idByName = new ConcurrentHashMap<>();

    /**
     * This object is never replaced. setLocation copies values into it, so a reference returned by
     * getLocation also shows later updates.
     */
    private Location location = new Location("");

    /**
     * Created once, together with the Core instance.
     */
	// Используем тайп фейс с тонким шрифтом
    private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /** Main constructor */
    private Core() {
        // Needs the application context from MyApp, so the first use of Core must come after MyApp
        // can supply one.
        this.photoStore = new PrefsStore(MyApp.getAppContext());
        // The handlers are added only here, and the constructor runs once per process, so each
        // server event gets one handler.
        registerWireHandlers();
        // The receiver is subscribed to the two Wire connection actions only.
        IntentFilter filter = new IntentFilter("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Wire.DISCONNECTED");
        // Registered for the life of the process; nothing in Core unregisters it.
        MyApp.registerLocal(new CoreBroadcastReceiver(), filter);
    }

    /* ACCESSORS & MUTATORS */

    // Custom location
    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        // Location.set copies every field of the argument into the held object instead of keeping
        // the argument itself.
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
        // Keeps the caller's set itself, not a copy, so later changes the caller makes to that set
        // show through hasFlag.
        this.flags = flags;
    }

    public boolean hasFlag(String name) {
        return this.flags.contains(name);
    }

    public boolean hasAnyFlag(String... names) {
        // Returns true at the first name found in the flags; called with no names, the loop does
        // not run and the result is false.
        for (String name : names) {
            if(this.flags.contains(name)) return true;
        }
        return false;
    }

    /**
     * Returns the live map. A later setIdByName installs a new map, so a reference held from here
     * stops seeing updates.
     */
    public Map<String, Long> getIdByName() {
        return this.idByName;
    }

    public void setIdByName(Map<String, Long> idByName) {
        // loadPriceList calls this with a new ConcurrentHashMap that maps each name to its price.
        this.idByName = idByName;
    }

    public Long getIdForName(String name) {
        // Returns null for a name not in the map. After loadPriceList has run, the value is that
        // name's price.
        return idByName.get(name);
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public boolean isCreatingHub() {
        return this.creatingHub;
    }

    /**
     * Returns the live map. replaceHubs later swaps in a new one, so callers should fetch it again
     * rather than keep it.
     */
    public Map<Long, DeviceBase> getHubs() {
        return hubsById;
    }

    public long getInviteCount() {
        // The int counter widened to long; loadInvites, accept, decline and the invitation push
        // handler keep it current.
        return this.hubInvitationCount;
    }

    public long getFriendshipRequestCount() {
        return this.friendshipRequestCount;
    }

    public void setSharingEnabled(boolean value) {
        this.active = value;
    }

    public boolean canShare() {
        // Example: ads enabled, active true and no premium date gives true. A premium date or
        // active false gives false, and with ads disabled the result is always false.
        return Utils.isAdEnabled() ? !(!active || hasLastUpdate()) : false;
    }

    public boolean isRegisteringTracker() {
        return this.registeringTracker;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getApiHost() {
        return this.apiHost;
    }

    public void setSocialPhotoUrl(String socialPhotoUrl) {
        this.socialPhotoUrl = socialPhotoUrl;
    }

    public String getSocialPhotoUrl() {
        return this.socialPhotoUrl;
    }

    public void applySettings(JSONObject data) throws JSONException {
        // Example: settings without the key give true; {"object_auto_sharing": false} gives false.
        // getBoolean throws JSONException if the value is not a boolean.
        this.autoSharing = !data.has("object_auto_sharing") || data.getBoolean("object_auto_sharing");
        this.currentHubId = data.optLong("trialPeriodDays", this.currentHubId); // trial length in days (Device.getTrialRemaining)
        this.appShareBonus = data.optLong("appShareBonus", 0L); // coins for sharing the app, 0 once shared (getAppShareBonus)
    }

    /**
     * Get the first hub
     * @return hub
     */
    public Account getFirstHub() {
        // The first account in the list, which loadAccounts fills with the one session account;
        // null while the list is empty.
        if (accounts.size() == 0) return null;
        return this.accounts.get(0);
    }

    public long getFirstHubId() {
        // Returns 0 as the id while no account has been loaded.
        if(accounts.size() == 0) return 0L;
        return this.accounts.get(0).id;
    }

    public void setHubList(List<Account> accounts) {
        // Stores the caller's list itself. The balance_updated handler later appends to this same
        // list.
        this.accounts = accounts;
    }

    public void setLastAlarmTime(long time) {
        this.lastAlarmTime = time;
    }

    public long getLastAlarmTime() {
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

    // Premium accounts page through object events in larger pages.
    public boolean useLargePages() {
        return hasLastUpdate();
    }

    public boolean hasLastUpdate() {
        return this.lastUpdate != null;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public void setAppShareBonus(long bonus) {
        this.appShareBonus = bonus;
    }

    public long getAppShareBonus() {
        return this.appShareBonus;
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
        // Interrupts the thread and returns without waiting for it. The field still points at the
        // old thread until startTask replaces it.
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
            // Called while this thread already holds the Core monitor; Java monitors are
            // reentrant, so stopWorker's own synchronized block does not wait.
            stopWorker();
            // A new thread every time. The previous one was only interrupted, so both can be
            // running for a while.
            worker = new Thread(new SyncTaskRunnable(task));
            worker.start();
        }
    }

    public void reset() {
        // Clears transient state, then installs empty object and hub maps; geozones, location
        // modes and accounts are kept.
        resetState();
        objectsById = new ConcurrentHashMap<>();
        hubsById = new ConcurrentHashMap<>();
    }

    /**
     * Clears load progress, pending operations, counters, socialPhotoUrl and the profile photo.
     * mySkytag, apiHost, the device id, flags, idByName and the location modes are left
     * as they are.
     */
    private void resetState() {
        this.objectListLoaded = false;
        this.hubInvitationCount = 0;
        this.friendshipRequestCount = 0;
        pendingObjects.clear();
        pendingHubs.clear();
        pendingInvites.clear();
        this.creatingHub = false;
        pendingHubObjectRequests.clear();
        pendingHubUserRequests.clear();
        this.registeringTracker = false;
        this.profilePhoto = null;
        this.socialPhotoUrl = null;
        // Clearing busy lets requestTrackPeriods start again even when an earlier reply never
        // arrived.
        this.busy = false;
    }

    // The settings and feature flags that the server gives with the session.
    private void loadGlobalSettings() {
        // Wire returns the settings it already holds, with no request; null means none were
        // received, and then nothing changes.
        JSONObject settings = Wire.getInstance().getSettings();
        if (settings == null) return;
        try {
            // applySettings runs before the feature list is read, so a missing or bad features
            // array leaves the new settings applied and the old flags in place.
            applySettings(settings);
            Set<String> features = new HashSet<>();
            // getJSONArray throws JSONException when the key is absent, and control goes to the
            // warning in the catch below.
            JSONArray list = settings.getJSONArray("features");
            for (int i = 0; i < list.length(); i++) {
                features.add(list.getString(i));
            }
            // The flags are replaced only after the whole list has parsed, so a failure part way
            // through keeps the old set.
            setFlags(features);
        } catch (JSONException e) {
            Log.w("Core", "bad settings", e);
        }
    }

    // The account of the session, with its balance.
    public void loadAccounts() {
        // The skytag comes from Wire here, not from a server reply, and is updated even when no
        // account data is present.
        mySkytag = Wire.getInstance().getSkytag();
        JSONObject data = Wire.getInstance().getAccount();
        // Without account data, the account list and premium date keep their values.
        if (data == null) return;
        List<Account> list = new ArrayList<>();
        // optString and optLong give empty strings and 0 for missing keys, so a partial record
        // still produces an account.
        Account account = new Account(data.optString("name"), data.optLong("balance"), data.optString("currency"));
        account.id = data.optLong("id");
        list.add(account);
        setHubList(list);
        // premium until this time (epoch milliseconds); none when the account has none or it has passed
        long premiumUntil = data.optLong("premiumUntil");
        // Example: premiumUntil absent gives 0, which is not after the current time, so lastUpdate
        // becomes null; a future time becomes the premium end date.
        setLastUpdate(premiumUntil > System.currentTimeMillis() ? new Date(premiumUntil) : null);
    }

    /**
     * loadLocationModes, loadGlobalSettings and loadAccounts read stored or Wire-held data and
     * finish here. The other loads send requests whose replies can come back in any order.
     */
    private void reload() {
        resetState();
        loadLocationModes();
        loadGlobalSettings();
        loadPriceList();
        loadGeozones();
        loadObjects();
        // Core.getInstance() is this same object, since only one Core exists.
        Core.getInstance().loadInvites();
        loadFriendshipRequestCount();
        Core.getInstance().loadAccounts();
        // A token passed to enablePush earlier is sent again on each reconnect until a success
        // reply marks it as sent.
        if (pushToken != null && !AppPrefs.getInstance().isPushTokenSent()) {
            Core.getInstance().enablePush(pushToken);
        }
    }

    private void loadLocationModes() {
        // Fills a fresh map and swaps it in at the end, so readers never see a half-filled map.
        final Map<Long, Long> modes = new ConcurrentHashMap<>();
        try {
            // The stored text is a JSON object that maps decimal id strings to mode numbers, as
            // saveLocationModes writes it.
            final JSONObject stored = new JSONObject(AppPrefs.getInstance().getLbsView());
            Iterator<String> iterator = stored.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                long value = stored.getLong(key);
                // A key that is not a decimal number makes parseLong throw. Like any other
                // exception here, that ends the loop and keeps the entries read so far.
                modes.put(Long.parseLong(key, 10), value);
            }
        } catch (Exception ex) {
        }
        // Assigned even after an exception, so the map then holds only the entries parsed before
        // the failure.
        locationModes = modes;
    }

    /**
     * Writes the whole map each time, overwriting the JSON stored before.
     */
    private void saveLocationModes() {
        try {
            final JSONObject stored = new JSONObject();
            // Iterating the keys of a ConcurrentHashMap is allowed while other threads change it,
            // so a mode set during the save cannot break the loop.
            for (Long id : locationModes.keySet()) {
                // "" + id writes the id in decimal, for example 42 -> "42", which matches the
                // radix-10 parse in loadLocationModes.
                stored.put("" + id, locationModes.get(id));
            }
            String json = stored.toString();
            AppPrefs.getInstance().setLbsView(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isInvitePending(long hubId) {
        return pendingInvites.contains(hubId);
    }

    public void setInvitePending(long hubId, boolean pending) {
        // Adding an id already present or removing one that is absent leaves the set unchanged.
        if(pending) {
            pendingInvites.add(hubId);
        } else {
            pendingInvites.remove(hubId);
        }
    }

    /**
     * Store the object unless it is already known and return the stored one
     */
    private Device addObject(Device device) {
        // Callers should go on with the returned device: for a known id the earlier instance is
        // kept and the argument is dropped.
        Device value = objectsById.get(device.deviceId);
        if(value == null) {
            objectsById.put(device.deviceId, device);
            value = device;
        }
        return value;
    }

    public Device getObject(long objectId) {
        // Returns null for an id that is not loaded or has been removed.
        return objectsById.get(objectId);
    }

    public Map<Long, Device> getObjects() {
        // The live map. replaceObjects installs a new map, so callers should fetch it again rather
        // than keep it.
        return objectsById;
    }

    public long getFirstObjectId() {
        // ConcurrentHashMap keeps no insertion order, so this is not the first id added or the
        // smallest. An empty map gives 0.
        return objectsById.size() > 0 ? objectsById.keySet().iterator().next() : 0L;
    }

    public void removeObject(long deviceId) {
        // Removes only the map entry. Hub links that point to this id stay on their hubs.
        objectsById.remove(deviceId);
    }

    public void setMySkytag(String skytag) {
        this.mySkytag = skytag;
    }

    public String getMySkytag() {
        return this.mySkytag;
    }

    public PrefsStore getStore() {
        // The same PrefsStore that showNotification reads sender photos from.
        return this.photoStore;
    }

    /**
     * Loaders
     */
    public void loadObjects() {
        // objectListLoaded is cleared before the request and set again only when a ready envelope with
        // result 0 arrives. Until then it stays false.
        this.objectListLoaded = false;
        // Replies whose envelope is not ready are ignored, with no broadcast, and a non-zero
        // result sends no failure broadcast either.
        ApiRequests.getInstance().getObjectMap(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                Log.w("Core", "OBJ list received");
                if(envelope.ready) {
                    JSONObject data = body.getJSONObject("data");
                    if(0 == data.getLong("result")) {
                        // The flag is set before the lists below are parsed.
                        Core.this.objectListLoaded = true;

                        // Assemble data
                        List<Device> objectList = OblerexHelper.parseDevices(data.getJSONArray("objects"));
                        // Objects are parsed before either map is swapped, so a bad objects or
                        // hubs array leaves the old maps in place.
                        List<DeviceBase> hubList = new ArrayList<>();
                        JSONArray hubs = data.getJSONArray("hubs");
                        for (int i = 0; i < hubs.length(); i++) {
                            hubList.add(OblerexHelper.parseHub(hubs.getJSONObject(i)));
                        }

                        // Objects are swapped before hubs, and the link loop below reads both new
                        // maps.
                        Core.getInstance().replaceObjects(objectList);
                        Core.getInstance().replaceHubs(hubList);

                        // Add sensors
                        for (DeviceBase hub : hubList) {
                            // Each hub link is copied onto the device it names, so the device and
                            // the hub both record the link. getObject reads the map swapped in
                            // just above.
                            for (HubLink link : hub.getLinks().values()) {
                                Core.getInstance().getObject(link.objectId).addLink(link.hubId, link.skytag);
                            }
                        }

                        // Friends
                        final Set<Long> friendIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
                        // The ids are collected into a fresh set that is assigned only after the
                        // loop, so the revoke handler sees either the whole old set or the whole
                        // new one.
                        JSONArray friends = data.getJSONArray("friends");
                        for (int i = 0; i < friends.length(); i++) {
                            long id = friends.getLong(i);
                            friendIds.add(id);
                        }
                        // The ids listed under friends become the set that the
                        // objects_revoked_from_hub handler checks before it drops an object.
                        Core.this.friendSharedIds = friendIds;

                        // Notify
                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

                        // Resubscribe to objects
                        List<ApiRequests.ObjectSubscription> subs = new ArrayList<ApiRequests.ObjectSubscription>();
                        // Each id under my gets a subscription with -1 as its second value; an
                        // empty list sends no subscribe request.
                        JSONArray ids = data.getJSONArray("my");
                        for (int i = 0; i < ids.length(); i++) {
                            subs.add(new ApiRequests.ObjectSubscription(ids.getLong(i), -1L));
                        }
                        if(subs.size() > 0) {
                            ApiRequests.getInstance().subscribeForObjects(subs, null);
                        }
                    }
                }
            }
        });
    }

    public void loadHubs() {
        // Unlike loadObjects, this reply does not check the envelope's ready flag.
        ApiRequests.getInstance().getHubList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                if(0 == data.getLong("result")) {
                    // Parsed before replaceHubs, so a bad list throws and leaves the old hub map.
                    List<DeviceBase> hubs = OblerexHelper.parseHubs(
                            body.getJSONObject("data").getJSONArray("list")
                    );
                    Core.getInstance().replaceHubs(hubs);

                    // Notify
                    MyApp.sendLocal(new Intent("Oblerex.Core.HUB_LIST_ARRIVED"));
                } else {
                    Intent intent = new Intent("Oblerex.Core.HUB_LIST_FAILED");
                    // Unlike most failures here, a missing error key is tolerated and sent as 0.
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void subscribeHub(long hubId) {
        // Sends no request and only logs; createHub still calls it for each new hub.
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
            // Each known object records the hub id in busyHubIds while the request is in flight;
            // ids with no loaded object are skipped.
            Device device = Core.getInstance().getObject(id);
            if(device != null) {
                device.busyHubIds.add(hubId);
            }
        }

        // Announces the busy marks at once, before any reply arrives.
        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

        ApiRequests.getInstance().shareObjectsWithHub(hubId, objectIds, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                // Every reply clears the busy marks first, whether it reports success or failure.
                for (Long id : objectIds) {
                    Device device = Core.getInstance().getObject(id);
                    if (device != null) {
                        device.busyHubIds.remove(hubId);
                    }
                }

                boolean success = 0 == body.getJSONObject("data").getLong("result");
                if(!success) {
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_SHARE_FAILED");
                    // On failure the whole requested list is reported back, with the hub id.
                    intent.putExtra("list", new IdList(objectIds));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                } else {
                    // Only ids listed under shared get the hub mark and a link owned by mySkytag;
                    // requested ids missing from the list stay unmarked.
                    List<Long> shared = OblerexHelper.parseIds(body.getJSONObject("data").getJSONArray("shared"));
                    for (Long id : shared) {
                        Device device = Core.getInstance().getObject(id);
                        if(device != null) {
                            device.sharedHubIds.add(hubId);
                            device.addLink(hubId, Core.getInstance().getMySkytag());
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

    /**
     * Mirrors shareObjects: mark busy, announce, send, then clear the marks and apply the reply.
     */
    public void revokeObjects(final long hubId, final List<Long> objectIds) {
        for (Long id : objectIds) {
            Device device = Core.getInstance().getObject(id);
            if (device != null) {
                device.busyHubIds.add(hubId);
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
                        device.busyHubIds.remove(hubId);
                    }
                }

                // Success is read from the data object in the same way as in shareObjects.
                boolean success = 0 == body.getJSONObject("data").getLong("result");
                if (!success) {
                    for (Long id : objectIds) {
                        Device device = Core.getInstance().getObject(id);
                        if (device != null) {
                            device.busyHubIds.remove(hubId);
                        }
                    }
                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKE_FAILED");
                    intent.putExtra("list", new IdList(objectIds));
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                } else {
                    // Ids under revoked lose the hub mark and their link to this hub, but they
                    // stay in objectsById whatever links they have left.
                    List<Long> shared = OblerexHelper.parseIds(
                            body.getJSONObject("data").getJSONArray("revoked")
                    );
                    for (Long id : shared) {
                        Device device = Core.getInstance().getObject(id);
                        if (device != null) {
                            device.sharedHubIds.remove(hubId);
                            device.removeLink(hubId);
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
        // Only own devices get the in-progress mark for this hub while the request is
        // outstanding.
        for (Device device : getObjects().values()) {
            if (device.myOwn) {
                device.busyHubIds.add(hubId);
            }
        }
        ApiRequests.getInstance().getSharedWithHubObjects(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                // Every own device loses both marks for this hub on any response. On success,
                // sharedHubIds is then re-added for each listed id, whether or not that device is
                // own. On failure, no own device keeps a sharedHubIds mark for the hub.
                for (Device device : getObjects().values()) {
                    if (device.myOwn) {
                        device.busyHubIds.remove(hubId);
                        device.sharedHubIds.remove(hubId);
                    }
                }
                // On failure the list is not read, so after the loop above no own device keeps a
                // shared mark for this hub.
                boolean success = 0 == body.getJSONObject("data").getLong("result");
                if (success) {
                    JSONArray array = body.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        long objectId = array.getLong(i);
                        Device device = getInstance().getObject(objectId);
                        if (device != null) {
                            device.sharedHubIds.add(hubId);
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
        // Only a successful reply does anything here; a failure sends no broadcast.
        ApiRequests.getInstance().getIncomingHubInvites(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                boolean success = 0 == body.getJSONObject("data").getLong("result");
                if (success) {
                    // Keyed by invite id, so a repeated id keeps the last invite parsed.
                    final Map<Long, PendingInvite> map = new ConcurrentHashMap<Long, PendingInvite>();
                    JSONArray invites = body.getJSONObject("data").getJSONArray("list");
                    List<Avatar> avatars = new ArrayList<Avatar>();
                    for (int i = 0; i < invites.length(); i++) {
                        JSONObject jInvite = (JSONObject) invites.get(i);
                        PendingInvite invite = OblerexHelper.parseHubInvite(jInvite);
                        map.put(invite.id, invite);
                        avatars.add(invite.user); // Populate cache
                    }
                    // All invite senders reach the avatar cache in one call after the loop.
                    AvatarCache.getInstance().cacheAvatars(avatars);
                    // The count is the length of the raw array, taken on each successful load.
                    Core.this.hubInvitationCount = invites.length();
                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
                    intent.putExtra("list", new ru.oblerex.asteriumapp.e.InviteList(map));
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
        // Only the first element of the list is read. An empty list still sends the broadcast,
        // carrying no invites.
        ApiRequests.getInstance().getSentHubInvites(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    // Parse invites
                    List<HubInvite> list = new ArrayList<HubInvite>();
                    JSONArray jlist = data.getJSONArray("list");
                    if (jlist.length() > 0) {
                        JSONObject element = jlist.getJSONObject(0);
                        // The invites carry the hub id from the reply, while the hubId extra below
                        // is the id this method was called with.
                        long invitedHubId = element.getLong("hubId");
                        JSONArray jusers = element.getJSONArray("users");

                        List<Avatar> users = OblerexHelper.parseFriends(jusers);
                        AvatarCache.getInstance().cacheAvatars(users);
                        for (Avatar user : users) {
                            HubInvite hubInvite = new HubInvite();
                            hubInvite.hubId = invitedHubId;
                            // Each user's id becomes the invite's skytag.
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
        // The pending mark is set before the request and is cleared first in the reply, whatever
        // the result.
        setInvitePending(hubId, true);
        ApiRequests.getInstance().acceptHubInvitation(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                Core.this.setInvitePending(hubId, false);
                JSONObject data = body.getJSONObject("data");
                boolean success = 0 == data.getLong("result");
                if(success) {
                    // The counter is never lowered below 0, so one already at 0 stays 0.
                    if (Core.this.hubInvitationCount > 0) {
                        Core.this.hubInvitationCount--;
                    }

                    // Notify UI
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                    // After success the whole object list is requested again.
                    Core.this.loadObjects();
                } else {
                    Intent intent = new Intent("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPT_FAILED");
                    // A missing error key is sent as 0.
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
        // Same pending-mark handling as acceptInvite.
        setInvitePending(hubId, true);

        ApiRequests.getInstance().declineHubInvitation(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                Core.this.setInvitePending(hubId, false);
                boolean success = 0 == body.getJSONObject("data").getLong("result");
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
                    // The decline failure broadcast carries only the hub id, with no error code.
                    intent.putExtra("hubId", hubId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Drop the hub's links and forget objects that are no longer linked to any hub and are not own
     * @param hubId hub id
     */
    public void hideHubObjects(long hubId) {
        // An unknown hub id only logs; no object is touched.
        DeviceBase hub = getHubs().get(hubId);
        if (hub == null) {
            Log.e("Core", "hideHubObjects() for unknown hub id: " + hubId);
        } else {
            Iterator<HubLink> iterator = hub.getLinks().values().iterator();
            while (iterator.hasNext()) {
                HubLink link = iterator.next();
                // Removing through the iterator is the allowed way to drop entries while walking
                // the map's values, and it empties the hub's links as the loop goes.
                iterator.remove();
                Device device = objectsById.get(link.objectId);
                if (device == null) {
                    Log.e("Core", "hideHubObjects() object " + link.objectId + " not exists, hub: " + hubId);
                    continue;
                }
                // An object is forgotten only when removeLink returns true for this hub and the
                // object is not own. Own objects stay in objectsById after losing the link.
                if (device.removeLink(hubId) && !device.myOwn) {
                    objectsById.remove(link.objectId);
                }
            }
        }
    }

    /**
     * Run on its own thread by CoreBroadcastReceiver when CONNECTED carries a photoUrl extra.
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
            // try-with-resources closes the stream after decoding, and also when any step throws.
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                // decodeStream returns null for data it cannot decode, and that null is then
                // stored as the profile photo.
                Bitmap image = BitmapFactory.decodeStream(in);
                Core.getInstance().setProfilePhoto(image);
                // Sent only after the bitmap has been stored, so receivers can read it through
                // getProfilePhoto.
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    // Hubs, objects, skytag, free-slot counts, software tracker, object card, friends
    private String lastSkytag = null;
    private Set<Long> watchedIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private List<CoreEntry> entries = new ArrayList<CoreEntry>();
    private Map<String, Long> countersByKey = new ConcurrentHashMap<String, Long>();
    private Typeface lightTypeface = Typeface.create("sans-serif-light", 0);

    // Drops the hub's links owned by the given skytag and returns the ids of objects removed from the object map.
    public List<Long> hideHubUserObjects(long hubId, String skytag) {
        // An unknown hub returns an empty list.
        List<Long> result = new ArrayList<>();
        DeviceBase hub = getHubs().get(hubId);
        if(hub == null) {
            Log.e(getClass().getSimpleName(), "hideHubUserObjects() for unknown hub id: " + hubId);
            return result;
        }
        Iterator<HubLink> it = hub.getLinks().values().iterator();
        while(it.hasNext()) {
            HubLink link = it.next();
            // Only links owned by the given skytag are dropped; other members' links stay on the
            // hub.
            if(link.ownerSkytag.equals(skytag)) {
                it.remove();
                Device d = objectsById.get(link.objectId);
                if(d == null) {
                    Log.e(getClass().getSimpleName(), "hideHubObjects() object " + link.objectId + " not exists, hub: " + hubId);
                } else {
                    // An object leaves objectsById only when removeLink for this hub returns
                    // true and the object is not own. Own objects stay in the map and are
                    // not reported in the result.
                    if(d.removeLink(hubId)) {
                        if(!d.myOwn) {
                            result.add(d.deviceId);
                            objectsById.remove(link.objectId);
                        }
                    }
                }
            }
        }
        return result;
    }

    public void deleteObject(final long id) {
        // Only a result of 0 changes local state; a failure sends no broadcast.
        ApiRequests.getInstance().deleteObject(id, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L == result) {
                    hideHubObjects(id);
                    // loadHubs replaces the hub map when its own reply arrives, after
                    // OBJECT_LIST_UPDATED below has already gone out.
                    Core.getInstance().loadHubs();
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
    }

    public void deleteHub(final long id) {
        // hideHubObjects drops the local links at once; the hub itself leaves the map when the
        // reloaded list arrives.
        ApiRequests.getInstance().deleteHub(id, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L == result) {
                    hideHubObjects(id);

                    Core.getInstance().loadHubs();
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
    }

    public void leaveHub(final long hubId) {
        // Same success path as deleteHub; failures are silent.
        ApiRequests.getInstance().leaveHub(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                if (0L == body.getJSONObject("data").getLong("result")) {
                    hideHubObjects(hubId);
                    Core.getInstance().loadHubs();
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
    }

    public void createHub(boolean prepaid, KeyValue skytag) {
        // Stays true while the request is in flight, so the UI can read isCreatingHub.
        creatingHub = true;
        ApiRequests.getInstance().createHub(prepaid, skytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                // Cleared before parsing, so a malformed reply still leaves it false.
                creatingHub = false;
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.NEW_HUB_CREATION_FAILED");
                    i.putExtra("error", (data.has("error") ? data.getInt("error") : 0));
                    MyApp.sendLocal(i);
                } else {
                    // loadHubs is asynchronous. The put below lands in the current map, and the
                    // map installed by that reply later supersedes it.
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.NEW_HUB_CREATED");
                    long hubId = data.getLong("hubId");
                    DeviceBase hubInfo = OblerexHelper.parseHub(data.getJSONObject("hub"));

                    subscribeHub(hubId);

                    intent.putExtra("hubId", hubId);
                    intent.putExtra("hub", hubInfo);
                    // Stores the parsed hub under the id from the reply, which may differ from the
                    // id inside the hub object.
                    Core.getInstance().getHubs().put(hubId, hubInfo);

                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void modifyHub(final long hubId, final KeyValue option) {
        ApiRequests.getInstance().modifyHub(hubId, option, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.ACTION_HUB_MODIFY_FAILED");
                    i.putExtra("error", (data.has("error") ? data.getInt("error") : 0));
                    MyApp.sendLocal(i);
                } else {
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.HUB_MODIFIED");
                    // This hubId from the reply hides the method parameter inside the callback.
                    long hubId = data.getLong("hubId");
                    intent.putExtra("hubId", hubId);

                    DeviceBase hubInfo = Core.getInstance().getHubs().get(hubId);
                    if (null != hubInfo) {
                        // The option is (name, description), as SetupHubActivity builds it.
                        // The cached hub keeps it in description.
                        // If the hub is not cached, the patch is skipped but HUB_MODIFIED is still
                        // sent.
                        hubInfo.name = option.key;
                        hubInfo.description = option.value;
                    }

                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void extendHubCapacity(final long hubId, final long capacity) {
        // The hub id and the new capacity in the success broadcast both come from the reply, not
        // from the arguments.
        ApiRequests.getInstance().extendHubCapacity(hubId, capacity, new ResponseCallback() {
            @Override
            public void onResponse(final PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_CAPACITY_FAILED");
                    i.putExtra("error", (data.has("error") ? data.getInt("error") : 0));
                    MyApp.sendLocal(i);
                } else {
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.HUB_CAPACITY_EXTENDED");
                    long hubId = data.getLong("hubId");
                    long newCapacity = data.getLong("newCapacity");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("newCapacity", newCapacity);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void sendHubInvite(final String skytag, final long hubId) {
        // The pending mark is keyed by hub, not by skytag, so invites to two users of one hub
        // share it.
        pendingInvites.add(hubId);
        ApiRequests.getInstance().inviteUserToHub(skytag, hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                pendingInvites.remove(hubId);
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_INVITE_SEND_FAILED");
                    i.putExtra("hubId", hubId);
                    i.putExtra("skytag", skytag);
                    i.putExtra("error",  data.getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    // Success refreshes the hub list before announcing the sent invite.
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.HUB_INVITE_SENT");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("skytag", skytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void cancelHubInvite(final String skytag, final long hubId) {
        // Uses the same pending mark as sendHubInvite, but success does not reload hubs.
        pendingInvites.add(hubId);
        ApiRequests.getInstance().cancelHubInvitation(skytag, hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                pendingInvites.remove(hubId);
                long result = body.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.OUTGOING_HUB_INVITE_CANCELING_FAILED");
                    i.putExtra("hubId", hubId);
                    i.putExtra("skytag", skytag);
                    i.putExtra("error", body.getJSONObject("data").getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    Intent intent = new Intent("Oblerex.Core.OUTGOING_HUB_INVITE_CANCELED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("skytag", skytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestHubObjects(final long hubId) {
        // The devices are parsed in brief form and only travel in the broadcast; objectsById is
        // not changed.
        pendingHubObjectRequests.add(hubId);
        ApiRequests.getInstance().getHubObjects(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                pendingHubObjectRequests.remove(hubId);

                long result = body.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED");
                    i.putExtra("hubId", hubId);
                    MyApp.sendLocal(i);
                } else {
                    JSONArray responseList = body.getJSONObject("data").getJSONArray("list");
                    List<Device> list = OblerexHelper.parseDevicesBrief(responseList);
                    DeviceList deviceList = new DeviceList(list);

                    Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("list", deviceList);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestHubUsers(final long hubId) {
        // The users go both to the avatar cache and into the broadcast.
        pendingHubUserRequests.add(hubId);
        ApiRequests.getInstance().getHubUsers(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                pendingHubUserRequests.remove(hubId);

                long result = body.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_USERS_REQUEST_FAILED");
                    i.putExtra("hubId", hubId);
                    MyApp.sendLocal(i);
                } else {
                    JSONArray responseList = body.getJSONObject("data").getJSONArray("list");
                    List<Avatar> users = OblerexHelper.parseFriends(responseList);
                    AvatarCache.getInstance().cacheAvatars(users);
                    AvatarList avatarList = new AvatarList(users);

                    Intent intent = new Intent("Oblerex.Core.HUB_USERS_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("list", avatarList);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void changeSkytag(final boolean useOds, final String skytag) {
        // Captured now, so the broadcast can report the skytag from before the change even if a
        // push event changes mySkytag meanwhile.
        final String oldSkytag = mySkytag;
        ApiRequests.getInstance().changeSkytag(useOds, skytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                long result = body.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.SKYTAG_CHANGE_FAILED");
                    i.putExtra("newSkytag", skytag);
                    i.putExtra("error", body.getJSONObject("data").getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    // The value the server returns is stored, not the requested one.
                    String newSkytag = body.getJSONObject("data").getString("skytag");
                    Core.getInstance().setMySkytag(newSkytag);
                    Intent intent = new Intent("Oblerex.Core.SKYTAG_CHANGED");
                    intent.putExtra("newSkytag", newSkytag);
                    intent.putExtra("oldSkytag", oldSkytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestFreeTrackerSlotsCount() {
        ApiRequests.getInstance().getFreeTrackerSlots(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                // The broadcast goes out for every reply that parses. result carries the outcome
                // and freeCount is 0 on failure; for example, result 5 gives freeCount 0.
                long result = body.getJSONObject("data").getLong("result");

                Intent intent = new Intent("Oblerex.Core.FREE_TRACKER_SLOTS_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", body.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void requestFreeSkytagChangeCount() {
        ApiRequests.getInstance().getFreeSkytagChanges(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                // Same pattern as the tracker slots request: the result is always included, and
                // freeCount is 0 unless result is 0.
                long result = body.getJSONObject("data").getLong("result");

                Intent intent = new Intent("Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", body.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void requestFreeHubSlotsCount() {
        ApiRequests.getInstance().getFreeHubSlots(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();

                // Same pattern again, for hub slots.
                long result = body.getJSONObject("data").getLong("result");

                Intent intent = new Intent("Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", body.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void registerSoftwareTracker(boolean payFromOds, String objectName) {
        String devId = Utils.getDeviceIdentifier(MyApp.getAppContext());
        if (null == devId) {
            Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
            i.putExtra("error", -1);
            MyApp.sendLocal(i);
        } else {
            // The signature is computed on the device from the identifier and sent along with it.
            String devIdSig = OblerexHelper.computeSignature(devId);
            registeringTracker = true;
            ApiRequests.getInstance().registerSoftwareTracker(payFromOds, devId, devIdSig, objectName, new ResponseCallback() {
                @Override
                public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                    OblerexHelper.noop();
                    registeringTracker = false;
                    JSONObject data = body.getJSONObject("data");
                    if (0L != data.getLong("result")) {
                        Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
                        i.putExtra("error", data.getInt("error"));
                        MyApp.sendLocal(i);
                    } else {
                        String trackerPassword = data.getString("password");
                        // The tracker password is saved to AppPrefs before the object is stored.
                        AppPrefs.getInstance().setTrackerPassword(trackerPassword);

                        Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                        // The registered tracker is stored as own. Own objects are never
                        // dropped from objectsById by hideHubUserObjects.
                        object.myOwn = true;
                        // addObject keeps a stored device with the same id, so the parsed copy is
                        // stored only when the id is new.
                        Core.getInstance().addObject(object);

                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

                        Intent in = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
                        long oid = data.getLong("oid");
                        long freeSlots = data.getLong("freeSlots");
                        in.putExtra("oid", oid);
                        in.putExtra("freeSlots", freeSlots);
                        MyApp.sendLocal(in);

                        List<ApiRequests.ObjectSubscription> subs = new ArrayList<ApiRequests.ObjectSubscription>();
                        // Subscribes just the new object, with -1 as the second value, as
                        // loadObjects does for its my list.
                        subs.add(new ApiRequests.ObjectSubscription(object.deviceId, -1l));
                        ApiRequests.getInstance().subscribeForObjects(subs, null);
                    }
                }
            });
        }
    }

    public boolean changeSoftwarePassword() {
        // The method returns false without sending anything when there is no device identifier.
        // True means only that the request went out; the outcome comes later as a broadcast.
        String devId = Utils.getDeviceIdentifier(MyApp.getAppContext());

        if (devId == null) {
            return false;
        }

        ApiRequests.getInstance().makeNewObjectPassword(devId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                if (0L != data.getLong("result")) {
                    Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_FAILED");
                    i.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    String trackerPassword = body.getJSONObject("data").getString("newPassword");
                    AppPrefs.getInstance().setTrackerPassword(trackerPassword);
                    MyApp.sendLocal(new Intent("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_OK"));
                }
            }
        });

        return true;
    }

    public void changeObjectCard(final long oid, final ObjectRequest objectRequest) {
        // The stored object is not changed by this reply; the local name and code change through
        // the object_card_updated handler.
        ApiRequests.getInstance().changeObjectCard(oid, objectRequest, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                long result = body.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");
                    // target is the device id from the request object, sent next to the numeric
                    // oid in both outcomes.
                    i.putExtra("target", objectRequest.getDeviceId());
                    i.putExtra("oid", oid);
                    i.putExtra("error", body.getJSONObject("data").getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
                    intent.putExtra("target", objectRequest.getDeviceId());
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestFriendshipState(String mySkytag, List<String> skytags) {
        // Precondition: the argument must equal Wire's current skytag. Otherwise a failure with
        // error 0 is broadcast at once and no request is sent.
        if(!mySkytag.equals(Wire.getInstance().getSkytag())) {
            Intent in = new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED");
            in.putExtra("error", 0);
            MyApp.sendLocal(in);
            return;
        }

        ApiRequests.getInstance().getUserFriendshipState(mySkytag, skytags, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");

                if (0L == result) {
                    JSONArray friends = data.getJSONArray("list");
                    // Every entry needs skytag, id, friend and requestSent; a missing one throws
                    // and no broadcast is sent.
                    List<Item> states = new ArrayList<Item>();
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject curr = friends.getJSONObject(i);
                        String skytag = curr.getString("skytag");
                        String id = curr.getString("id");
                        boolean friendshipExists = curr.getBoolean("friend");
                        boolean requestSent = curr.getBoolean("requestSent");
                        states.add(new FriendshipState(skytag, id, friendshipExists, requestSent));
                    }

                    Intent in = new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_OK");
                    in.putExtra("list", new ItemList(states));
                    MyApp.sendLocal(in);
                } else {
                    Intent in = new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED");
                    in.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(in);
                }
            }
        });

    }

    public void requestFriends() {
        // Friends are cached as avatars before the broadcast, so receivers can look them up at
        // once.
        ApiRequests.getInstance().getFriends(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = body.getJSONObject("data");
                long result = data.getLong("result");

                if (0L == result) {
                    List<Avatar> friends = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    AvatarCache.getInstance().cacheAvatars(friends);
                    Intent in = new Intent("Oblerex.Core.USER_FRIEND_ARRIVED");
                    in.putExtra("list", new AvatarList(friends));
                    MyApp.sendLocal(in);
                } else {
                    Intent in = new Intent("Oblerex.Core.USER_FRIENDS_FAILED");
                    in.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(in);
                }
            }
        });
    }

    // Friends, blacklist, hub and dialog messages, user profiles, push, autosharing, purchase confirmation
    /**
     * Deletes acquaintance (subscriber).
     *
     * @param targetskytag skytag of subscriber to delete
     */
    public void deleteFriend(final String targetskytag) {
        // No friend list is kept here, so the only result is the broadcast with the skytag.
        ApiRequests.getInstance().deleteFriend(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.FRIEND_DELETED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.FRIEND_DELETION_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads friendship requests.
     */
    public void loadFriendshipRequests() {
        // On success the counter becomes the length of this list, overriding the value from the
        // count request.
        ApiRequests.getInstance().getFriendshipRequests(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    final List<Avatar> list = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    AvatarCache.getInstance().cacheAvatars(list);
                    friendshipRequestCount = list.size();
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads sent friendship requests.
     */
    public void loadSentFriendshipRequests() {
        // Sent requests are cached as avatars but do not change any counter.
        ApiRequests.getInstance().getFriendshipSentRequests(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    final List<Avatar> list = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    AvatarCache.getInstance().cacheAvatars(list);
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Accept friendship.
     *
     * @param targetskytag skytag whose friendship request is to be accepted
     */
    public void acceptFriendship(final String targetskytag) {
        // On success the incoming request counter goes down by one, never below 0.
        ApiRequests.getInstance().acceptFriendshipRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    if (friendshipRequestCount > 0) {
                        friendshipRequestCount--;
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Decline friendship.
     *
     * @param targetskytag skytag whose friendship request is to be declined
     */
    public void declineFriendship(final String targetskytag) {
        // Same counter rule as acceptFriendship.
        ApiRequests.getInstance().declineFriendshipRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    if (friendshipRequestCount > 0) {
                        friendshipRequestCount--;
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Cancel sent friendship request.
     *
     * @param targetskytag skytag of a subscriber to which friendship request was sent earlier
     */
    public void cancelSentFriendshipRequest(final String targetskytag) {
        // Cancelling a sent request changes no counter; only the broadcast results.
        ApiRequests.getInstance().cancelFriendshipSentRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads user blacklist.
     */
    public void loadBlacklist() {
        // Unlike the friend lists, blacklisted users are not put into the avatar cache.
        ApiRequests.getInstance().getUserBlacklist(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    final List<Avatar> list = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    Intent intent = new Intent("Oblerex.Core.USER_BLACKLIST_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_BLACKLIST_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Adds user to blacklist.
     *
     * @param targetSkytag skytag of a subscriber to add
     */
    public void addToBlacklist(final String targetSkytag) {
        // The target skytag is echoed in both outcomes; nothing is stored locally.
        ApiRequests.getInstance().addUserToBlacklist(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_TO_BLACKLIST_ADDED");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_TO_BLACKLIST_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Removes user from blacklist.
     *
     * @param targetSkytag skytag of a subscriber to remove
     */
    public void removeFromBlacklist(final String targetSkytag) {
        // Mirrors addToBlacklist with its own actions.
        ApiRequests.getInstance().removeUserFromBlacklist(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FROM_BLACKLIST_REMOVED");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FROM_BLACKLIST_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Sends friendship request to a given user.
     *
     * @param targetSkytag skytag of a subscriber to send request to
     */
    public void sendFriendshipRequest(final String targetSkytag) {
        // Outgoing requests are not counted locally.
        ApiRequests.getInstance().sendFriendshipRequest(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads friendship request count.
     */
    public void loadFriendshipRequestCount() {
        // The counter is set before the broadcast, so receivers that call
        // getFriendshipRequestCount see the new value.
        ApiRequests.getInstance().getFriendshipRequestCount(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED");
                    friendshipRequestCount = data.getInt("count");
                    intent.putExtra("count", friendshipRequestCount);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Sends message to someone's hub.
     *
     * @param hubId         hub id
     * @param text          message text
     * @param parentId      parent message id
     * @param correlationId correlation id to accompany this method with result broadcast
     */
    public void sendMessageToHub(final long hubId, String text, Long parentId, final String correlationId) {
        // correlationId comes back as the tag extra in both outcomes, so the sender can match each
        // reply to its message.
        ApiRequests.getInstance().postMessageToHub(hubId, text, parentId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_HUB_SENT");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("messageId", data.getLong("messageId"));
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_HUB_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads a page of messages from someone's hub.
     * Profiles of authors missing from the avatar cache are requested as well.
     *
     * @param hubId hub id
     * @param up    direction flag, broadcast back as "backward"
     * @param start message id to start from
     * @param count number of messages to fetch
     */
    public void loadHubMessages(final long hubId, final Boolean up, final Long start, final Integer count) {
        // start and up are echoed as startId and backward, so receivers can tell which page
        // arrived.
        ApiRequests.getInstance().getHubMessages(hubId, up, start, count, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.HUB_MESSAGES_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    List<HubMessage> list = OblerexHelper.parseMessages(data.getJSONArray("list"));
                    // A set, so each unknown author is requested once; for example, three messages
                    // from one uncached skytag give one entry.
                    Set<String> users = new HashSet<>();
                    for (HubMessage m : list) {
                        if (null == AvatarCache.getInstance().getAvatar(m.skytag)) {
                            users.add(m.skytag);
                        }
                    }
                    if (users.size() > 0) {
                        // The profiles are only requested here; the broadcast below does not wait
                        // for them.
                        loadUserProfiles(users.toArray(new String[0]));
                    }
                    intent.putExtra("list", new HubMessageList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.HUB_MESSAGES_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Fetches user profile from server either to AvatarCache or to callback listener or do both at once.
     *
     * @param context       for bitmap loading purpose
     * @param avatarCallback     callback to communicate a user profile list; may be null
     * @param bitmapCallback callback to communicate a user's bitmap; may be null
     * @param skytags       array of skytags to fetch
     */
    public void fetchUserProfile(final Context context, final AvatarListener avatarCallback, final BitmapCallback bitmapCallback, String... skytags) {
        // The skytags go in one request, and every success sends USER_PROFILE_ARRIVED whichever
        // callbacks were given.
        ApiRequests.getInstance().getUserProfile(skytags, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    List<Avatar> list = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    if (null != avatarCallback) {
                        avatarCallback.onAvatarsLoaded(list);
                    }
                    // cache user data with bitmap loading if callback specified
                    if (null != bitmapCallback) {
                        // With a bitmap callback the list goes to loadAvatars together with the
                        // callback; without one it is only cached.
                        AvatarCache.getInstance().loadAvatars(context, list, bitmapCallback);
                    } else {
                        AvatarCache.getInstance().cacheAvatars(list);
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_PROFILE_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_PROFILE_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads user profiles asynchronously.
     *
     * @param skytags skytag list
     */
    public void loadUserProfiles(String... skytags) {
        // No callbacks, so the profiles go to the cache and the broadcast only.
        fetchUserProfile(MyApp.getAppContext(), null, null, skytags);
    }

    /**
     * Sends dialog message to a person.
     *
     * @param skytag        skytag of a person to send chat message to
     * @param text          message text
     * @param correlationId correlation id to accompany this method with result broadcast
     */
    public void sendMessageToUser(final String skytag, final String text, final String correlationId) {
        // correlationId is echoed as tag, as in sendMessageToHub.
        ApiRequests.getInstance().sendMessageToUser(skytag, text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_USER_SENT");
                    intent.putExtra("skytag", skytag);
                    intent.putExtra("messageId", data.getLong("messageId"));
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_USER_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", skytag);
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Marks a dialog message as read.
     *
     * @param messageId message id
     */
    public void markDialogMessageRead(final long messageId) {
        // The message id is echoed in both outcomes.
        ApiRequests.getInstance().setDialogMessageReaded(messageId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGE_READED_SENT");
                    intent.putExtra("messageId", messageId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.ADIALOG_MESSAGE_READED_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("messageId", messageId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Loads a page of dialog messages with a given person.
     *
     * @param skytag skytag of a person to load messages from
     * @param up     direction flag, broadcast back as "backward"
     * @param start  message id to start from
     * @param count  number of messages to fetch
     */
    public void loadDialogMessages(final String skytag, final Boolean up, final Long start, final Integer count) {
        // Unlike loadHubMessages, authors are not checked against the avatar cache.
        ApiRequests.getInstance().getDialogMessages(skytag, up, start, count, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGES_ARRIVED");
                    intent.putExtra("skytag", skytag);
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    List<DialogMessage> list = OblerexHelper.parseDialogMessages(data.getJSONArray("list"));
                    intent.putExtra("list", new MessageList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGES_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("skytag", skytag);
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Subscribe for push notifications.
     *
     * @param handle push device handle
     */
    public void enablePush(final String handle) {
        // Stored before the request, so reload can try again after a reconnect if this attempt
        // fails.
        pushToken = handle;
        ApiRequests.getInstance().enablePushNotifications(handle, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    // Marking the token as sent stops reload from sending it again.
                    AppPrefs.getInstance().setPushTokenSent(true);
                    Intent intent = new Intent("Oblerex.Core.PUSH_ENABLED");
                    intent.putExtra("token", handle);
                    MyApp.sendLocal(intent);
                } else {
                    // Clearing the flag makes the next reload send the token again.
                    AppPrefs.getInstance().setPushTokenSent(false);
                    Intent intent = new Intent("Oblerex.Core.PUSH_FAILED");
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    intent.putExtra("token", handle);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Enables or disables autosharing.
     *
     * @param flag true to enable; false to disable
     */
    public void setAutosharing(final boolean flag) {
        // The local flag changes only after the server confirms; on failure it keeps its old
        // value.
        ApiRequests.getInstance().setAutosharing(flag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject body) throws JSONException {
                OblerexHelper.noop();
                final JSONObject data = body.getJSONObject("data");
                final long result = data.getLong("result");
                if (0 == result) {
                    Intent intent;
                    if (flag) {
                        autoSharing = true;
                        intent = new Intent("Oblerex.Core.AUTOSHARING_ENABLED");
                    } else {
                        autoSharing = false;
                        intent = new Intent("Oblerex.Core.AUTOSHARING_DISABLED");
                    }
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent;
                    if (flag) {
                        intent = new Intent("Oblerex.Core.AUTOSHARING_ENABLE_FAILED");
                    } else {
                        intent = new Intent("Oblerex.Core.AUTOSHARING_DISABLE_FAILED");
                    }
                    final int error = data.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    // Blocks until the server answers; error 6200 also counts as success.
    public boolean confirmAction(final String pkg, final String sign) {
        // Blocks the calling thread until the reply is handled.
        final AtomicBoolean ret = new AtomicBoolean(false);
        final AtomicBoolean done = new AtomicBoolean(false);
        final Object mutex = new Object();
        ApiRequests.getInstance().processPurchase(pkg, sign, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    ret.set(true);
                } else {
                    final int error = obj.getInt("error");
                    ret.set((6200 == error));
                }
                // done is set and the waiter notified under the same mutex as the check below, so
                // a reply that comes before the wait is not missed.
                synchronized (mutex) {
                    done.set(true);
                    mutex.notifyAll();
                }
            }
        });
        synchronized (mutex) {
            try {
                // The loop also absorbs wakeups that arrive before done is set.
                while (!done.get()) {
                    mutex.wait();
                }
            } catch (InterruptedException e) {
                // interrupted: return the result known so far
            }
        }
        return ret.get();
    }

    // Price lists, app sharing, alarm, colour, track periods and points, premium, activation, text messages, bonus points, sensors
    public void loadPriceList() {
        // The prices are stored by name through setIdByName, replacing the whole map; the success
        // broadcast carries no data.
        ApiRequests.getInstance().getPriceList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.PRICE_LIST_RECEIVED");
                    JSONArray array = data.getJSONArray("list");
                    ConcurrentHashMap<String, Long> idByName = new ConcurrentHashMap<String, Long>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // A repeated name keeps the last price in the list.
                        idByName.put(json.getString("name"), json.getLong("price"));
                    }
                    Core.getInstance().setIdByName(idByName);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.PRICE_LIST_FAILED");
                    intent.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void shareApp() {
        // A success sets the bonus to 0 before APP_SHARED goes out.
        ApiRequests.getInstance().notifyAppShared(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Core.getInstance().setAppShareBonus(0L);
                    MyApp.sendLocal(new Intent("Oblerex.Core.APP_SHARED"));
                } else {
                    Intent intent = new Intent("Oblerex.Core.APP_SHARE_FAILED");
                    intent.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    private void replaceHubs(List<DeviceBase> list) {
        // Built in full and then assigned, so readers see either the old map or the new one. A
        // repeated id keeps the last hub in the list.
        Map<Long, DeviceBase> newMap = new ConcurrentHashMap<Long, DeviceBase>();
        for (DeviceBase hub : list) {
            newMap.put(hub.id, hub);
        }
        hubsById = newMap;
    }

    private void replaceObjects(List<Device> devices) {
        // Same whole-map swap as replaceHubs; with duplicate device ids the last device in the
        // list is kept.
        Map<Long, Device> newMap = new ConcurrentHashMap<Long, Device>();
        for (Device device: devices) {
            newMap.put(device.deviceId, device);
        }
        objectsById = newMap;
    }

	public void sendAlarm( String requestId, Double latitude, Double longitude, Double accuracy) {
        // The coordinates are nullable Double values passed on as given.
        ApiRequests.getInstance().sendEmergencyAlert(requestId, latitude, longitude, accuracy, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.ALARM_SENT");
                    // Local device time, not a time from the server.
                    lastAlarmTime = new Date().getTime();
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.ALARM_FAILED");
                    intent.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void changeObjectColor(final long objectId, final int hue) {
        // OBJECT_COLOR_CHANGED goes out first; the stored object is updated only afterwards, and
        // only if it is loaded.
        ApiRequests.getInstance().setObjectHue(objectId, hue, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0L == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_COLOR_CHANGED");
                    intent.putExtra("oid", objectId);
                    intent.putExtra("hue", hue);
                    MyApp.sendLocal(intent);
                    Device object = Core.getInstance().getObject(objectId);
                    if (object != null) {
                        // The hue is written into hue on the local object.
                        object.hue = hue;
                        // broadcastUpdate adds NEW_OBJECT_COLOR and OBJECT_LIST_UPDATED for the
                        // same oid.
                        broadcastUpdate(object, "Oblerex.Core.NEW_OBJECT_COLOR");
                    }
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_COLOR_FAILED");
                    intent.putExtra("error",data.getInt("error"));
                    intent.putExtra("oid", objectId);
                    intent.putExtra("hue", hue);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    //Запросить периоды трека объекта; false, если предыдущий запрос еще выполняется
    public boolean requestTrackPeriods(final long objectId, Date fromDate, Date toDate, String timezone, long loaderGen) {
        // Returns false at once while an earlier request is still outstanding, and sends nothing.
        if (busy) return false;//занято
        busy = true;
        ApiRequests.getInstance().getObjectTrackPeriods(objectId, fromDate, toDate, timezone, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                try {
                    // The callback thread sleeps one second before it clears busy, so the next
                    // request can start no sooner than a second after this reply.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //NOP
                }
                busy = false;
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("fromDate",fromDate);
                    intent.putExtra("toDate", toDate);
                    intent.putExtra("tz",timezone);
                    intent.putExtra("loaderGen",loaderGen);
                    JSONArray array = data.getJSONArray("periods");
                    if (array.length() > 0) {
                        JSONObject p = array.getJSONObject(0);
                        // Only the first period is parsed, and it becomes the current task through
                        // setCurrentTask.
                        SyncTask trackReport = OblerexHelper.parseTrackReport(p);
                        Core.getInstance().setCurrentTask(trackReport);
                        MyApp.sendLocal(intent);
                        return;
                    }
                }
                //ошибка или пустой список периодов
                Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
                // Example: result 0 with an empty periods array has no error key, so the failure
                // carries 9002.
                intent.putExtra("error", data.has("error") ? data.getInt("error") : 9002);
                intent.putExtra("oid", objectId);
                intent.putExtra("fromDate", fromDate);
                intent.putExtra("toDate", toDate);
                intent.putExtra("tz",timezone);
                intent.putExtra("loaderGen",loaderGen);
                MyApp.sendLocal(intent);
            }
        });
        return true;
    }

    //Запросить точки трека; поток ждет ответа сервера
    public RouteReport requestTrackPoints(final long objectId, Date fromDate, Date toDate) {
        // Blocks the calling thread until the reply is handled, and returns the parsed report or
        // null.
        final AtomicReference<RouteReport> reference = new AtomicReference<>();//ссылка
        final Object lock = new Object();
        final AtomicBoolean answered = new AtomicBoolean(false);
        ApiRequests.getInstance().getObjectTrackPoints(objectId, fromDate, toDate, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                try {
                    JSONObject data = responseJson.getJSONObject("data");
                    if (0 == data.getLong("result")) {
                        Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_RECEIVED");
                        intent.putExtra("oid",objectId);
                        intent.putExtra("fromDate",fromDate);
                        intent.putExtra("toDate",toDate);
                        RouteReport report = OblerexHelper.parseRouteReport(data);
                        if (report != null) {//трек получен
                            intent.putExtra("trackFragmentId", TrackFragmentIds.idFor(report));
                        }
                        MyApp.sendLocal(intent);
                        // Set only on success, so a failure reply leaves null for the caller.
                        reference.set(report);//полученный объект задаем в ссылку
                    } else {
                        Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_FAILED");
                        intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                        intent.putExtra("oid",objectId);
                        intent.putExtra("fromDate",fromDate);
                        intent.putExtra("toDate",toDate);
                        MyApp.sendLocal(intent);
                    }
                } finally {
                    // a reply that fails to parse still wakes the waiting thread, with a null result
                    synchronized (lock) {
                        answered.set(true);
                        lock.notifyAll();
                    }
                }
            }
        });
        synchronized (lock) {
            try {
                // A reply that came before this wait has already set answered, so it is not lost.
                while (!answered.get()) {
                    // The monitor is released while waiting, so the callback can enter its
                    // synchronized block.
                    lock.wait();
                }
            } catch (InterruptedException e) {
                //NOP
            }
        }
        return (reference.get());
    }

    public void purchasePremium(final long days) {
        // premiumUntil from the reply is stored as it is, without the past-date check that
        // loadAccounts applies.
        ApiRequests.getInstance().buyPremiumAccount(days, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.PREMIUM_PURCHASED");
                    intent.putExtra("days", days);
                    Date premiumUntil = new Date(data.getLong("premiumUntil"));
                    intent.putExtra("premiumUntil",premiumUntil);
                    Core.getInstance().setLastUpdate(premiumUntil);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.PREMIUM_FAILED");
                    intent.putExtra("error",data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("days",days);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void activateObject(final String type, final String imei, final String name, final String coupon, final boolean dryRun) {
        // All five arguments are echoed in both outcomes, so receivers can match the reply to the
        // request.
        ApiRequests.getInstance().activateObject(type, imei, name, coupon, dryRun, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_ACTIVATION_DONE");
                    intent.putExtra("type",type);
                    intent.putExtra("imei",imei);
                    intent.putExtra("name",name);
                    intent.putExtra("coupon",coupon);
                    intent.putExtra("dryRun",dryRun);
                    // Missing price fields become 0, and a missing trialAllowed becomes false.
                    intent.putExtra("price",data.has("price") ? data.getLong("price") : 0);
                    intent.putExtra("originalPrice", data.has("originalPrice") ? data.getLong("originalPrice") : 0);
                    intent.putExtra("discount", data.has("discount") ? data.getLong("discount") : 0);
                    intent.putExtra("trialAllowed", data.has("trialAllowed") && data.getBoolean("trialAllowed"));
                    // A dry run only returns pricing. Only a real activation parses the returned
                    // object, stores it as own and announces the list change.
                    if(!dryRun) {
                        Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                        object.myOwn = true;
                        Core.getInstance().addObject(object);
                        intent.putExtra("oid", object.deviceId);
                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                    }
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_ACTIVATION_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("type",type);
                    intent.putExtra("imei",imei);
                    intent.putExtra("name",name);
                    intent.putExtra("coupon",coupon);
                    intent.putExtra("dryRun",dryRun);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void loadObjectPriceList() {
        // deviceType, name, price and imageUrl are required; a missing one throws and no broadcast
        // goes out.
        ApiRequests.getInstance().getActivationPriceList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0L == data.getLong("result")) {
                    List<ModelItem> list = new ArrayList<>();
                    JSONArray array = data.getJSONArray("priceList");
                    for (int i=0; i<array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        ModelItem modelItem = new ModelItem(
                                item.getString("deviceType"),
                                item.has("vendor") ? item.getString("vendor") : null,
                                item.getString("name"),
                                item.has("alias") ? item.getString("alias") : null,
                                item.getLong("price"),
                                item.has("oldPrice") ? item.getLong("oldPrice") : 0,
                                item.getString("imageUrl"),
                                item.has("smsSetup") ? item.getString("smsSetup") : null
						);
                        list.add(modelItem);
                    }
                    Intent intent = new Intent("Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED");
                    intent.putExtra("priceList",new ModelList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_PRICE_LIST_FAILED");
                    intent.putExtra("error",data.getInt("error"));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void searchUnassignedObject(final String type, final String imei) {
        // type and imei are echoed in both outcomes.
        ApiRequests.getInstance().findUnassignedObject(type, imei, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED");
                    intent.putExtra("type", type);
                    intent.putExtra("imei", imei);
                    JSONObject device = data.getJSONObject("device");
                    intent.putExtra("deviceId", device.getString("deviceId"));
                    // deviceId and sourceId are required; the other device fields fall back to
                    // null, 0 or false.
                    intent.putExtra("connectedAt", device.has("connectedAt") ? device.getLong("connectedAt") : null);
                    intent.putExtra("sourceId", device.getInt("sourceId"));
                    intent.putExtra("firmware", device.has("firmware") ? device.getString("firmware") : null);
                    intent.putExtra("lat", device.has("lat") ? device.getDouble("lat") : 0);
                    intent.putExtra("lon", device.has("lon") ? device.getDouble("lon") : 0);
                    intent.putExtra("prepaid", device.has("prepaid") && device.getBoolean("prepaid"));
                    intent.putExtra("trialAllowed", device.has("trialAllowed") && device.getBoolean("trialAllowed"));

                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("type",type);
                    intent.putExtra("imei",imei);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void sendTextMessage(final long objectId, final String text) {
        // On success the server's mailId is returned with the echoed text.
        ApiRequests.getInstance().sendTextMessageToObject(objectId, text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_SENT");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("text",text);
                    intent.putExtra("mailId",data.getLong("mailId"));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_FAILED");
                    intent.putExtra("error",data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid",objectId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void deleteObject2(final long objectId) {
        // Unlike deleteObject, this removes the object from objectsById and leaves the hubs alone.
        ApiRequests.getInstance().deleteObject(objectId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.DELETE_OBJECT_OK");
                    removeObject(objectId);
                    intent.putExtra("oid",objectId);
                    MyApp.sendLocal(intent);
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                } else {
                    Intent intent = new Intent("Oblerex.Core.ACTION_DELETE_OBJECT_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid", objectId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void setBonusPoints(final long objectId, long amount) {
        // Echoes the amount; no local state changes.
        ApiRequests.getInstance().setObjectBonusPoints(objectId, amount, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.BONUS_POINTS_TO_OBJECT_SET");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("amount",amount);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.BONUS_POINTS_TO_OBJECT_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid",objectId);
                    intent.putExtra("amount",amount);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

	//Установить или снять признак подсчета шагов
    public void setStepCounter(long objectId, final boolean enable) {
        // The enable flag is echoed in both outcomes; no local state changes.
        ApiRequests.getInstance().enableObjectStepCounter(objectId, enable, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.SHOW_OBJECT_STEP_COUNTER_OK");
                    intent.putExtra("oid", objectId);
                    intent.putExtra("enable", enable);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.SHOW_OBJECT_STEP_COUNTER_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid",objectId);
                    intent.putExtra("enable",enable);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

	//Включить или выключить датчик снятия объекта
    public void setRemovalSensor(long objectId, boolean enable) {
        // Same reply handling as setStepCounter, with its own actions.
        ApiRequests.getInstance().enableObjectRemovalSensor(objectId, enable, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.ENABLE_OBJECT_REMOVAL_SENSOR_OK");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("enable", enable);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.ENABLE_OBJECT_REMOVAL_SENSOR_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid",objectId);
                    intent.putExtra("enable",enable);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    // Device settings commands and geozones
	//
	// ВКЛЮЧЕНИЕ/ОТКЛЮЧЕНИЕ ОПОВЕЩЕНИЯ О НИЗКОМ ЗАРЯДЕ БАТАРЕИ УСТРОЙСТВА
	//
	public void setLowBatAlert(final long objectId, final boolean enable) {
		// The stored device is not changed; only the broadcast reports the new setting.
		ApiRequests.getInstance().enableObjectLowBatteryAlert(
			objectId
			, enable
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_LOWBAT_ALERT_OK");
						// Идентификатор объекта, для которого устанавливаем оповещение
						successBroadcast.putExtra("oid", objectId);
						// Устанавливаем ли оповещение, или удаляем его, когда false
						successBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_LOWBAT_ALERT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВКЛЮЧЕНИЕ/ОТКЛЮЧЕНИЕ SMS-ОПОВЕЩЕНИЙ УСТРОЙСТВА
	//
	public void setSmsAlert(final long objectId, final boolean enable) {
		// Same reply handling as setLowBatAlert, for SMS alerts.
		ApiRequests.getInstance().enableObjectSmsAlert(
			objectId
			, enable
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_SMS_ALERT_OK");
						// Идентификатор объекта, для которого устанавливаем оповещение
						successBroadcast.putExtra("oid", objectId);
						// Устанавливаем ли оповещение, или удаляем его, когда false
						successBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.ENABLE_OBJECT_SMS_ALERT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("enable", enable);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ПЕРИОДИЧНОСТИ ПОСЫЛКИ СООБЩЕНИЙ УСТРОЙСТВА НА СЕРВЕР
	//
	public void setCheckinPeriod(final long objectId, final long seconds, final Boolean ecoMode) {
		// The only device command here that also writes to the stored device on success.
		ApiRequests.getInstance().setObjectCheckinPeriod(
			objectId
			, seconds
			, ecoMode
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET");
						// Идентификатор объекта, для которого устанавливаем период опроса
						successBroadcast.putExtra("oid", objectId);
						// Собственно, период времени в секундах, зхатем которое устройство будет отсылать сообщения на сервер
						successBroadcast.putExtra("seconds", seconds);
						// Включение экономичного режима работы
						successBroadcast.putExtra("enableEcoMode", ecoMode);
						// Сохраняем атрибут локально
						Device device = objectsById.get(objectId);
						// Stored as "1" or "0" under enableEcoMode, and only when ecoMode was
						// given and the object is loaded; a null ecoMode leaves the attribute
						// unchanged.
						if( null != device && null != ecoMode ) {
							device.attributes.put( "enableEcoMode", ecoMode? "1" : "0" );
						}
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_CHECKIN_PERIOD_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор объекта, для которого устанавливаем период опроса
						failBroadcast.putExtra("oid", objectId);
						// Собственно, период времени в секундах, зхатем которое устройство будет отсылать сообщения на сервер
						failBroadcast.putExtra("seconds", seconds);
						// Включение экономичного режима работы
						failBroadcast.putExtra("enableEcoMode", ecoMode);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВКЛЮЧЕНИЕ ПОИСКОВОГО ЗУММЕРА НА УСТРОЙСТВЕ
	//
	public void findZummer(final long objectId) {
		// Carries only the object id; no settings are changed locally.
		ApiRequests.getInstance().enableObjectFindZummer(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_FIND_ZUMMER_ENABLED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_FIND_ZUMMER_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УТОЧНЕНИЕ МЕСОПОЛОЖЕНИЯ УСТРОЙСТВА
	//
	public void clarifyLocation(final long objectId, final boolean stealth) {
		// stealth is passed to the request and echoed in both outcomes.
		ApiRequests.getInstance().clarifyObjectLocation(
			objectId
			, stealth
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_LOCATION_CLARIFIED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("stealth", stealth);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_LOCATION_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("stealth", stealth);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УПРАВЛНИЕ РЕЖИМОМ УДАЛЕННОГО ОТСЛЕЖИВАНИЯ УСТРОЙСТВА
	//
	public void setRemoteTracker(final long objectId, final boolean enable, final Long duration) {
		// duration may be null and is echoed as given.
		ApiRequests.getInstance().setObjectRealtimeTracking(
			objectId
			, enable
			, duration
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.REMOTE_TRACKER_ENABLED");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						// Включен или отключен режим удаленного отслеживания устройства
						successBroadcast.putExtra("enable", enable);
						successBroadcast.putExtra("duration", duration);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.REMOTE_TRACKER_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор объекта
						failBroadcast.putExtra("oid", objectId);
						// Включен или отключен режим удаленного отслеживания устройства
						failBroadcast.putExtra("enable", enable);
						failBroadcast.putExtra("duration", duration);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ОБРАТНЫЙ ЗВОНОК ДЛЯ ПРОСЛУШИВАНИЯ УСТРОЙСТВА
	//
	public void sendMonitorCallback(final long objectId, final String phone) {
		// The phone number is echoed in both outcomes.
		ApiRequests.getInstance().requestObjectMonitorCallback(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_MONITOR_CALLBACK_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_MONITOR_CALLBACK_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ПЕРЕЗАГРУЗКУ УСТРОЙСТВА
	//
	public void restartObject(final long objectId) {
		// A success only confirms that the server took the command; the broadcast has only the
		// oid.
		ApiRequests.getInstance().restartObject(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_RESTART_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_RESTART_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ОТПРАВКА ЗАПРОСА НА ВЫКЛЮЧЕНИЕ УСТРОЙСТВА
	//
	public void shutdownObject(final long objectId) {
		// Same reply handling as restartObject.
		ApiRequests.getInstance().shutdownObject(
			objectId
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SHUTDOWN_SENT");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SHUTDOWN_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА SOS-НОМЕРОВ
	//
	public void setSosPhones(final long objectId, final List<Contact> contacts) {
		// The contact list is sent but not echoed; broadcasts carry only the oid.
		ApiRequests.getInstance().setObjectSosPhones(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SOS_PHONES_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SOS_PHONES_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ТЕЛЕФОННОЙ КНИГИ УСТРОЙСТВА
	//
	public void setPhonebook(final long objectId, final List<Contact> contacts) {
		// Same reply handling as setSosPhones, for the phone book.
		ApiRequests.getInstance().setObjectPhonebook(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PHONEBOOK_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PHONEBOOK_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА БЕЛОГО СПИСКА НОМЕРОВ УСТРОЙСТВА
	//
	public void setPhoneWhitelist(final long objectId, final List<Contact> contacts) {
		// Same reply handling as setSosPhones, for the whitelist.
		ApiRequests.getInstance().setObjectPhoneWhitelist(
			objectId
			, contacts
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PHONE_WHITELIST_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ОСНОВНОГО ТЕЛЕФОННОГО НОМЕРА
	//
	public void setPrimaryPhone(final long objectId, final String phone) {
		// The number is echoed in both outcomes.
		ApiRequests.getInstance().setObjectPrimaryPhoneNumber(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_PRIMARY_PHONE_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА ВСПОМОГАТЕЛЬНОГО ТЕЛЕФОННОГО НОМЕРА
	//
	public void setSlavePhone(final long objectId, final String phone) {
		// Same reply handling as setPrimaryPhone, for the second number.
		ApiRequests.getInstance().setObjectSlavePhoneNumber(
			objectId
			, phone
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_SLAVE_PHONE_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("phone", phone);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УСТАНОВКА РЕГИОНАЛЬНЫХ НАСТРОЕК
	//
	public void setRegionalSettings(
		final long objectId
		, final String timezone
		, final String language
	) {
		// The timezone and language are echoed in both outcomes.
		ApiRequests.getInstance().setObjectRegionalSettings(
			objectId
			, timezone
			, language
			, new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET");
						// Идентификатор объекта
						successBroadcast.putExtra("oid", objectId);
						successBroadcast.putExtra("timezone", timezone);
						successBroadcast.putExtra("language", language);
						MyApp.sendLocal(successBroadcast);
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						failBroadcast.putExtra("oid", objectId);
						failBroadcast.putExtra("timezone", timezone);
						failBroadcast.putExtra("language", language);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ЗАГРУЗКА ГЕОЗОН
	//
	public
	void loadGeozones() {
		// On success the cache is rebuilt and swapped as a whole, so geozones deleted on the
		// server disappear locally.
		ApiRequests.getInstance().getGeozoneList(
			new ResponseCallback() {
				@Override
				public void onResponse( PacketEnvelope request, JSONObject response ) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						// Сразу создаем новое хранилище геозон
						Map<Long, CachedObject> updatedCache = new ConcurrentHashMap<Long, CachedObject>();
						// Parsed into the new map before the swap, so a bad entry throws and
						// leaves the old cache in place.
						JSONArray geozonesArr = dataObj.getJSONArray("geozones");

						for (int i = 0; i < geozonesArr.length(); i++) {
							CachedObject geozone = OblerexHelper
								.parseGeofence(geozonesArr.getJSONObject(i));
							// Помещаем геозону в кэш
							updatedCache.put(geozone.id, geozone);
						}
						// Заменяем прежнее хранилище геозон новым
						geozones = updatedCache;
						// Both actions go out after the swap; RECEIVED is sent only from this
						// method.
						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_RECEIVED" ));
						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_LIST_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// ВНЕСЕНИЕ ИЗМЕНЕНИЙ В ГЕОЗОНУ
	//
	public void editGeozone(final CircleGeozone geozone) {
		// The model sent is echoed as model in both outcomes.
		ApiRequests.getInstance().editCircleGeozone(
			geozone
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.GEOZONE_EDITED");
						// Исходная модель данных, переданная в запросе
						successBroadcast.putExtra("model", geozone);
						CachedObject updatedGeozone = OblerexHelper
							.parseGeofence(dataObj.getJSONObject("geozone"));
						successBroadcast.putExtra("geozone", updatedGeozone);
						// The server's copy replaces the cached entry under the id that copy
						// carries.
						geozones.put(updatedGeozone.id, updatedGeozone);
						// geozoneId comes from the request model, while the geozone extra holds
						// the server's copy.
						successBroadcast.putExtra("geozoneId", geozone.getId());
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_EDIT_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Исходная модель данных, переданная в запросе
						failBroadcast.putExtra("model", geozone);
						failBroadcast.putExtra("geozoneId", geozone.getId());
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// СОЗДАНИЕ КРУГОВОЙ ГЕОЗОНЫ
	//
	public void createCircleGeozone(final CircleGeozone geozone) {
		ApiRequests.getInstance().createCircleGeozone(
			geozone
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATED");
						// Исходная модель данных, переданная в запросе
						successBroadcast.putExtra("model", geozone);
						CachedObject updatedGeozone = OblerexHelper
							.parseGeofence(dataObj.getJSONObject("geozone"));
						successBroadcast.putExtra("geozone", updatedGeozone);
						// The new zone enters the cache under the id the server assigned.
						geozones.put(updatedGeozone.id, updatedGeozone);
						successBroadcast.putExtra("geozoneId", updatedGeozone.id);
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Исходная модель данных, переданная в запросе
						failBroadcast.putExtra("model", geozone);
						// No id exists after a failed create, so 0 is sent in its place.
						failBroadcast.putExtra("geozoneId", 0);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

	//
	// УДАЛЕНИЕ ГЕОЗОНЫ
	//
	public void deleteGeozone(final long geozoneId) {
		// The name is read from the cache before the request, so both broadcasts can name the zone
		// after it leaves the cache; it is null for a zone not cached.
		CachedObject cachedGeozone = getInstance().getGeozone(geozoneId);
		final String geozoneName = null == cachedGeozone?
			null
			: cachedGeozone.name;
		ApiRequests.getInstance().deleteGeozone(
			geozoneId
			, new ResponseCallback() {
				@Override
				public void onResponse(PacketEnvelope request, JSONObject response) throws JSONException {
					OblerexHelper.noop();
					JSONObject dataObj = response.getJSONObject("data");
					// Результат выполнения
					long result = dataObj.getLong("result");
					if (0 == result) {
						Intent successBroadcast = new Intent("Oblerex.Core.GEOZONE_DELETED");
						// Идентификатор удаленной геозоны
						successBroadcast.putExtra( "geozoneId", geozoneId );
						// Имя удаленной геозоны
						successBroadcast.putExtra( "geozoneName", geozoneName );
						// Removed only on success; a failure keeps the cached entry.
						geozones.remove( geozoneId );
						MyApp.sendLocal(successBroadcast);

						MyApp.sendLocal(new Intent( "Oblerex.Core.GEOZONE_LIST_UPDATED" ));
					} else {
						Intent failBroadcast = new Intent("Oblerex.Core.GEOZONE_DELETE_FAILED");
						int errCode = dataObj.has("error") ? dataObj.getInt("error") : 0;
						failBroadcast.putExtra("error", errCode);
						// Идентификатор удаляемой геозоны
						failBroadcast.putExtra("geozoneId", geozoneId);
						// Имя удаляемой геозоны
						failBroadcast.putExtra("geozoneName", geozoneName);
						MyApp.sendLocal(failBroadcast);
					}
				}
			}
		);
	}

    // Voice mail, alarm clocks, DND, ringer volume, rights, events, photos, autoanswer, trial, mail, password
    private int state;

    public void sendVoiceMailToObject(final long oid, final long tag, byte[] data) {
        // NO_WRAP gives one line of Base64 with no line breaks.
        final String b64text = Base64.encodeToString(data, Base64.NO_WRAP);
        ApiRequests.getInstance().sendVoiceMailToObject(oid, b64text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_TO_OBJECT_SENT");
                    intent.putExtra("oid", oid);
                    intent.putExtra("tag", tag);
                    intent.putExtra("mailId", data.getLong("mailId"));
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;

                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_TO_OBJECT_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("tag", tag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * The stored mail's content is decoded and written to disk before the success broadcast.
     */
    public void loadVoiceMail(long oid, long mailId, String type) {
        ApiRequests.getInstance().getObjectVoiceMail(oid, mailId, type, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent;

                    intent = new Intent("Oblerex.Core.VOICE_MAIL_LOAD_OK");
                    intent.putExtra("oid", oid);
                    intent.putExtra("mailId", mailId);
                    intent.putExtra("type", type);

                    HubObject mail = OblerexHelper.parseVoiceMail(data.getJSONObject("mail"));
                    intent.putExtra("mail", mail);

                    String b64text = data.getString("content");
                    // Decoded with the same NO_WRAP flag that sendVoiceMailToObject uses to
                    // encode.
                    byte[] rawData = Base64.decode(b64text, Base64.NO_WRAP);

                    try {
                        File file = new File(OblerexHelper.buildVoiceMailPath(mail, type));
                        // Creates any missing parent directories, so the first mail for an object
                        // can be saved.
                        file.getParentFile().mkdirs();
                        try (FileOutputStream vmail = new FileOutputStream(file)) {
                            vmail.write(rawData, 0, rawData.length);
                            vmail.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // LOAD_OK is sent even when saving the file failed; that failure is only
                    // printed.
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;

                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_LOAD_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("mailId", mailId);
                    intent.putExtra("type", type);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * Both list methods use the same RECEIVED and FAILED actions; only getVoiceMailListAfter adds
     * after=true, and receivers tell them apart by that extra.
     */
    public void getVoiceMailList(final long oid, final Long limit, final Long beforeId) {
        ApiRequests.getInstance().getObjectVoiceMails(oid, limit, beforeId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_LIST_RECEIVED");

                    intent.putExtra("oid", oid);
                    intent.putExtra("beforeId", beforeId);
                    JSONArray list = data.getJSONArray("list");
                    List<HubObject> mails = OblerexHelper.parseVoiceMails(list);

                    intent.putExtra("list", new HubObjectList(mails));

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_LIST_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("beforeId", beforeId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * afterId is echoed with after=true in both outcomes.
     */
    public void getVoiceMailListAfter(final long oid, final Long limit, final Long afterId) {
        ApiRequests.getInstance().getObjectVoiceMailsAfter(oid, limit, afterId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_LIST_RECEIVED");

                    intent.putExtra("oid", oid);
                    intent.putExtra("after", true);
                    intent.putExtra("afterId", afterId);
                    JSONArray list = data.getJSONArray("list");
                    List<HubObject> mails = OblerexHelper.parseVoiceMails(list);

                    intent.putExtra("list", new HubObjectList(mails));

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_LIST_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("after", true);
                    intent.putExtra("afterId", afterId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void setAlarmClocks(final long oid, final List<AlarmClockInfo> alarms) throws JSONException {
        // Serialized before the request, so a toJson failure throws out of this method and nothing
        // is sent.
        JSONArray array = new JSONArray();
        for (AlarmClockInfo alarm : alarms) {
            array.put(alarm.toJson());
        }

        ApiRequests.getInstance().setObjectAlarmClock(oid, array, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.ALARM_CLOCK_OK");
                    intent.putExtra("oid", oid);
                    // The broadcast carries the caller's list, not data from the reply.
                    intent.putExtra("list", new AlarmClockList(alarms));
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.ALARM_CLOCK_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void setDndModes(final long oid, final List<DndModeInfo> modes) throws JSONException {
        // Same order as setAlarmClocks: serialize first, then send.
        JSONArray array = new JSONArray();
        for (DndModeInfo item : modes) {
            array.put(item.toJson());
        }
        ApiRequests.getInstance().setObjectDndMode(oid, array, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.DND_MODE_OK");
                    intent.putExtra("oid", oid);
                    intent.putExtra("list", new DndAlarmList(modes));
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.DND_MODE_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    /**
     * The volume is echoed in both outcomes.
     */
    public void setObjectRingerVolume(final long oid, final int volume) {
        ApiRequests.getInstance().setObjectRingerVolume(oid, volume, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_RINGER_VOLUME_SET");
                    intent.putExtra("oid", oid);
                    intent.putExtra("volume", volume);
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.OBJECT_RINGER_VOLUME_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("volume", volume);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void manageUserObjectRights(
            final long oid, final String skytag,
            final ArrayList<String> addRoles, final ArrayList<String> dropRoles)
    {
        // Both role lists travel as string array-list extras in both outcomes.
        ApiRequests.getInstance().manageUserRightsForObject(oid, skytag, addRoles, dropRoles, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_OK");
                    intent.putExtra("oid", oid);
                    intent.putExtra("skytag", skytag);
                    intent.putStringArrayListExtra("addRoles", addRoles);
                    intent.putStringArrayListExtra("dropRoles", dropRoles);
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("skytag", skytag);
                    intent.putStringArrayListExtra("addRoles", addRoles);
                    intent.putStringArrayListExtra("dropRoles", dropRoles);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void getObjectUserRights(final long oid) {
        ApiRequests.getInstance().getObjectUserRights(oid,  new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_USER_RIGHTS_OK");
                    intent.putExtra("oid", oid);
                    RoleTable users = new RoleTable(oid);
                    // Without users in the reply the table stays empty but is still sent.
                    if (data.has("users")) {
                        users.loadRoles(data.getJSONObject("users"));
                    }
                    intent.putExtra("users", users);
                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_USER_RIGHTS_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void getObjectEvents(
            final long oid, final Integer limit, final Long id, final boolean forward, final long[] type) {
        // The type filter goes only to the request and is not echoed.
        ApiRequests.getInstance().getObjectEvents(oid, limit, id, forward, type, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_OK");
                    intent.putExtra("oid", oid);
                    // limit and id are put only when given, so receivers must check hasExtra
                    // before reading them.
                    if (limit != null) intent.putExtra("limit", limit);
                    if (id != null) intent.putExtra("id", id);
                    intent.putExtra("forward", forward);
                    intent.putExtra("list", new ObjectEventList(OblerexHelper.parseRecords(data.getJSONArray("events"))));

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    if (limit != null) intent.putExtra("limit", limit);
                    if (id != null) intent.putExtra("id", id);
                    intent.putExtra("forward", forward);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void getObjectEventsRange(
            final long oid, final Date from, final Date to, final long[] type) {
        // from and to are echoed as Date extras in both outcomes.
        ApiRequests.getInstance().getObjectEventsInRange(oid, from, to, type, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_RANGE_OK");
                    intent.putExtra("oid", oid);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    intent.putExtra("list", new ObjectEventList(OblerexHelper.parseRecords(data.getJSONArray("events"))));

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_RANGE_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void captureObjectPhoto(final long oid) {
        // The reply carries no photo; the broadcast has only the object id.
        ApiRequests.getInstance().captureObjectPhoto(oid, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.CAPTURE_OBJECT_PHOTO_OK");
                    intent.putExtra("oid", oid);

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.CAPTURE_OBJECT_PHOTO_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void getObjectPhotoList(final long oid, final Long beforeId, final Long limit) {
        // baseUrl is required on success, and a missing key throws.
        ApiRequests.getInstance().getObjectPhotos(oid, beforeId, limit, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_PHOTO_LIST_ARRIVED");
                    intent.putExtra("oid", oid);
                    intent.putExtra("beforeId", beforeId);
                    JSONArray list = data.getJSONArray("list");
                    List<HubObject> photos = OblerexHelper.parseVoiceMails(list);

                    intent.putExtra("list", new HubObjectList(photos));
                    String baseUrl = data.getString("baseUrl");
                    intent.putExtra("baseUrl", baseUrl);

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.OBJECT_PHOTO_LIST_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void setObjectAutoAnswer(final long oid, final boolean enable) {
        // The failure broadcast carries no enable extra, only the error and oid.
        ApiRequests.getInstance().enableObjectAutoanswer(oid, enable, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_AUTOANSWER_ENABLED");
                    intent.putExtra("oid", oid);
                    intent.putExtra("enable", enable);

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.OBJECT_AUTOANSWER_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void activateTrial(final long oid, final String coupon, final boolean dryRun) {
        // Unlike activateObject, price, originalPrice and discount are required here and throw
        // when missing.
        ApiRequests.getInstance().activateTrialObject(oid, coupon, dryRun, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.TRIAL_OBJECT_ACTIVATED");
                    intent.putExtra("oid", oid);
                    intent.putExtra("coupon", coupon);
                    intent.putExtra("dryRun", dryRun);
                    intent.putExtra("price", data.getLong("price"));
                    intent.putExtra("originalPrice", data.getLong("originalPrice"));
                    intent.putExtra("discount", data.getLong("discount"));

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.TRIAL_OBJECT_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("coupon", coupon);
                    intent.putExtra("dryRun", dryRun);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void deleteObjectMail(final long oid, final long mailId) {
        // The mail id is echoed in both outcomes; no local list is changed.
        ApiRequests.getInstance().deleteObjectMail(oid, mailId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_MAIL_DELETED");
                    intent.putExtra("oid", oid);
                    intent.putExtra("mailId", mailId);

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.OBJECT_MAIL_DELETE_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oid", oid);
                    intent.putExtra("mailId", mailId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void changePassword(final String oldPassword, final String newPassword) {
        // Both passwords are echoed in both outcomes.
        ApiRequests.getInstance().changePassword(oldPassword, newPassword, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.PASSWORD_CHANGED");
                    intent.putExtra("oldPassword", oldPassword);
                    intent.putExtra("newPassword", newPassword);

                    MyApp.sendLocal(intent);
                } else {
                    int error = data.has("error") ? data.getInt("error") : 0;
                    Intent intent = new Intent("Oblerex.Core.PASSWORD_CHANGE_FAILED");
                    intent.putExtra("error", error);
                    intent.putExtra("oldPassword", oldPassword);
                    intent.putExtra("newPassword", newPassword);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    // Server push event handlers and the fields they were written against
    private boolean enabled = true;
    private boolean started = false;
    private String lastMessage = null;
    private long timestamp = 0L;
    private long lastTimestamp = 0L;
    private boolean running = false;
    private Thread workerThread = null;
    private Date lastUpdateDate = null;
    private Map<Long, CachedObject> cachedObjects = new ConcurrentHashMap<>();
    private Map<Long, Long> idMapping = new ConcurrentHashMap<>();
    private boolean ready = false;
    private final Set<Long> trackedIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Registers the handlers for the server events that change objects, hubs,
    // friendships, dialogs and balances.
    protected void registerWireHandlers() {
        // Each addHandler ties one server event name to a handler. Each handler reads its fields
        // from the event's data object, and most object handlers do nothing when the object id is
        // not loaded.
        Wire.getInstance().addHandler("new_object_position", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                double speed = data.getDouble("speed");
                double lat = data.getDouble("lat");
                double lng = data.getDouble("lon");
                long serverTs = data.getLong("ts");
                // A missing accuracy becomes 0.
                int accuracy = (data.has("accuracy")) ? data.getInt("accuracy") : 0;
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    device.speed = speed;
                    device.setPosition(lat, lng);
                    device.setAccuracy(accuracy);
                    // The server timestamp sets both the update time and the GPS time.
                    device.updateTime = new Date(serverTs);
                    device.gpsTs = new Date(serverTs);
                    // append the new point to the track, keeping the last 50
                    List<TrailPoint> trail = new ArrayList<TrailPoint>();
                    // A new list is built and assigned, so code holding the old trail never sees
                    // it change.
                    trail.addAll(device.trail);
                    trail.add(new TrailPoint(lat, lng, device.updateTime, device.speed));
                    // Example: 50 points plus the new one make 51, so the oldest is dropped to
                    // leave 50.
                    if (trail.size() > 50) {
                        trail.remove(0);
                    }
                    device.trail = trail;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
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
                    // An LBS fix sets only the LBS fields and times; the GPS position and trail
                    // are left as they are.
                    device.setLbsPosition(lat, lng);
                    device.setLbsAccuracy(accuracy);
                    device.updateTime = new Date(serverTs);
                    device.lbsTs = new Date(serverTs);
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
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
                    // The wifiTs set here is what cycleLocationMode checks before allowing mode 1.
                    device.wifiTs = new Date(serverTs);
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_POSITION");
                }
            }
        });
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
                // baseUrl is read from the mail object and is null when absent; the object need
                // not be loaded.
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
                    // Only the flag changes; the broadcasts carry the oid but not the new state.
                    device.online = nowOnline;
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
                    // Same pattern as the online state handler.
                    device.ignitionOn = ignitionOn;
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
                    device.voltage = voltage;
                    // Both the voltage and its level are replaced together.
                    device.voltageLevel = voltageLevel;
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
                    device.batteryPercent = batteryPercent;
                    // Both the percentage and its level are replaced together.
                    device.batteryLevel = batteryLevel;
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
                    // Same pattern as the ignition state handler.
                    device.reservePowerOn = reservePowerOn;
                    broadcastUpdate(device, "Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE");
                }
            }
        });
        Wire.getInstance().addHandler("object_state_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "updated object state");
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                long serverTs = data.getLong("ts");
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    // Date.after is strict, so an equal timestamp is ignored; only a newer one
                    // updates the time and broadcasts.
                    if (new Date(serverTs).after(device.updateTime)) {
                        device.updateTime = new Date(serverTs);
                        broadcastUpdate(device, "Oblerex.Core.OBJECT_STATE_UPDATED");
                    }
                }
            }
        });
        Wire.getInstance().addHandler("object_card_updated", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long deviceId = data.getLong("oid");
                JSONObject objectCard = data.getJSONObject("card");
                Log.i("Core", "obj card update: " + deviceId);
                Device device = Core.getInstance().getObject(deviceId);
                if (device != null) {
                    // ObjectInfo carries only the fields present in the card; the others keep
                    // their defaults.
                    ObjectInfo objectInfo = new ObjectInfo();
                    if (objectCard.has("name")) {
                        device.name = objectCard.getString("name");
                        objectInfo.name = device.name;
                    }
                    if (objectCard.has("customCode")) {
                        device.customCode = objectCard.getLong("customCode");
                        objectInfo.customCode = device.customCode;
                    }
                    broadcastUpdateWithData(device, "Oblerex.Core.OBJECT_CARD_UPDATED", objectInfo);
                }
            }
        });
        // The stored skytag changes only when the old skytag matches it. The broadcast goes
        // out in every case, so listeners also learn of other users' renames.
        Wire.getInstance().addHandler("new_user_skytag", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String oldSkytag = data.getString("oldSkytag");
                String newSkytag = data.getString("newSkytag");
                if (oldSkytag.equals(mySkytag)) {
                    mySkytag = newSkytag;
                    Log.i("Core", "skytag changed from: " + oldSkytag + " to " + newSkytag);
                }
                Intent intent = new Intent("Oblerex.Core.USER_SKYTAG_CHANGED");
                intent.putExtra("oldSkytag", oldSkytag);
                intent.putExtra("newSkytag", newSkytag);
                MyApp.sendLocal(intent);
            }
        });
        // The object is dropped locally only under three conditions: "object_control" is among the
        // dropped roles, the object has no sensors left, and it is not own. Otherwise the
        // parsed object goes to addObject, including when only roles were added.
        Wire.getInstance().addHandler("object_roles_changed", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "object roles changed");
                JSONObject data = wireObject.getJSONObject("data");
                String skytag = data.getString("skytag");
                ArrayList<String> rolesAdded = OblerexHelper.parseStrings(data.getJSONArray("rolesAdded"));
                ArrayList<String> rolesDropped = OblerexHelper.parseStrings(data.getJSONArray("rolesDropped"));
                // The link count checked below is that of this parsed copy, not of the stored
                // device.
                Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                boolean objectDropped = false;
                for (String role : rolesDropped) {
                    // The loop stops at the first object_control in the list when the parsed
                    // object has no links, whether or not it is own.
                    if ("object_control".equals(role) && object.getLinkCount() == 0) {
                        if (!object.myOwn) {
                            objectDropped = true; // remove object from list
                        }
                        break;
                    }
                }
                if (objectDropped) {
                    Core.getInstance().removeObject(object.deviceId);
                } else {
                    // addObject keeps an existing stored device, so the parsed copy matters only
                    // for a new id.
                    Core.getInstance().addObject(object);
                }
                // Role changes are announced with the same action as hub sharing, but with an oid
                // and role extras instead of an id list.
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
                    DeviceBase hub = hubsById.get(hubId);
                    // An unknown hub triggers a full hub reload; the devices in this event are
                    // then not stored and nothing is broadcast.
                    if (hub == null) {
                        loadHubs();
                    } else {
                        for (Device device : deviceList) {
                            Log.i("Core", device.deviceId + ": " + device.name + ", spd: " + device.speed + ", type: " + device.iconKind);
                            // The returned instance is the one kept in the map, so both links are
                            // added to it, not to the parsed copy.
                            device = Core.getInstance().addObject(device);
                            hub.addLink(device.deviceId, actorSkytag);
                            device.addLink(hub.id, actorSkytag);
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
        Wire.getInstance().addHandler("objects_revoked_from_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", "objects revoked from");
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String actorSkytag = data.getString("skytag");
                List<Long> deviceList = OblerexHelper.parseIds(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    DeviceBase hub = hubsById.get(hubId);
                    if (hub == null) {
                        Log.w("Core", "objects_revoked_from_hub: hub does not exists: " + hubId);
                    } else {
                        for (long deviceId : deviceList) {
                            // The hub's link is dropped even when the object is not loaded.
                            hub.removeLink(deviceId);
                            Device device = Core.getInstance().getObject(deviceId);
                            if (device == null) {
                                System.out.println("objects_revoked_from_hub: object does not exists " + deviceId);
                            } else {
                                // removeLink reports whether the device has become inactive. The
                                // device is removed only when it is inactive, not own and not
                                // still shared through friendSharedIds.
                                boolean inactive = device.removeLink(hubId);
                                if (inactive && !device.myOwn && !friendSharedIds.contains(device.deviceId)) {
                                    Core.getInstance().removeObject(deviceId);
                                }
                            }
                        }
                        Intent intent = new Intent("Oblerex.Core.HUB_OBJECTS_REVOKED");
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

                // Tapping opens the hubs screen on tab 1; SINGLE_TOP with REORDER_TO_FRONT brings
                // a running instance forward instead of stacking a new one.
                Intent intent = new Intent(MyApp.getAppContext(), HubsActivity.class);
                intent.putExtra("tab", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Request code 0 with FLAG_UPDATE_CURRENT: the next PendingIntent for the same
                // screen with code 0 rewrites these extras.
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String notifyText = MyApp.getAppContext().getString(R.string.abc_user_invites_you_to_hub, from, hubName);

                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                        .setSmallIcon(R.drawable.ic_oblerex_tracker_service)
                        .setSmallIcon(R.drawable.ic_chat_message)
                        .setContentTitle(MyApp.getAppContext().getString(R.string.abc_new_hub_invitation))
                        .setContentText(notifyText)
                        .setTicker(notifyText)
                        .setAutoCancel(true).setContentIntent(pi);

                // The inviter's skytag is used to look up a large icon.
                showNotification(builder, from);
                // Raised after the notification is queued; loadInvites later resets it to the
                // server's count.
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

                // hideHubObjects looks the hub up in hubsById, so it must run before the removal
                // below.
                hideHubObjects(hubId);
                hubsById.remove(hubId);
                // The id of a deleted hub is remembered in deletedHubIds.
                deletedHubIds.add(hubId);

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

                // The revoked-object broadcast lists exactly the ids that hideHubUserObjects
                // returns.
                List<Long> objectIds = hideHubUserObjects(hubId, skytag);
                // the hub is gone only for the member who left
                if (skytag.equals(getMySkytag())) hubsById.remove(hubId);

                // Sent for every member who leaves, including this user.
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
        Wire.getInstance().addHandler("user_join_hub", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                long hubId = data.getLong("hubId");
                String skytag = data.getString("skytag");
                Log.i("Core", "user join hub " + skytag + ", hub: " + hubId);

                // A join changes no local state; only the broadcast goes out.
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
                // Request code 2, the tab, so an acceptance (tab 0) does not rewrite the "tab"
                // extra of a request's notification already shown.
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), 2,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String notifyText = MyApp.getAppContext().getString(R.string.abc_got_user_friendship_request, from);

                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                        .setSmallIcon(R.drawable.ic_chat_message)
                        .setContentTitle(MyApp.getAppContext().getString(R.string.abc_new_friendship_request_title))
                        .setContentText(notifyText)
                        .setTicker(notifyText)
                        .setAutoCancel(true).setContentIntent(pi);
                // The sender's skytag is used to look up a large icon.
                showNotification(builder, from);
                friendshipRequestCount++;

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
                // Request code 0 for the friends screen on tab 0, separate from the request
                // notification's code 2.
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
                friendshipRequestCount++;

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
                // message.skytag is used for the text, for the notification icon and for the
                // self-check below.
                HubMessage message = OblerexHelper.parseMessage(data.getJSONObject("message"));
                Intent intent = new Intent(MyApp.getAppContext(), HubActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("tab", 0);
                intent.putExtra("hubId", hubId);
                // one pending intent per hub, so each notification keeps its own hubId
                PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), (int) hubId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String notifyText = message.skytag + ": " + message.text;
                DeviceBase hub = getHubs().get(hubId);
                // A hub not in the map gets the title "Hub " followed by its id.
                String title = hub == null ? "Hub " + hubId : hub.name;
                int notificationId = 0;
                // Messages sent under the current skytag raise no notification.
                // notificationId then stays 0, so listeners can tell no notification was shown.
                if (!message.skytag.equals(Core.getInstance().getMySkytag())) {
                    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                            .setSmallIcon(R.drawable.ic_chat_message)
                            .setContentTitle(title)
                            .setContentText(notifyText)
                            .setTicker(notifyText)
                            .setAutoCancel(true).setContentIntent(pi);
                    // The returned id goes in the broadcast so receivers can cancel this
                    // notification.
                    notificationId = showNotification(builder, message.skytag);
                }
                intent = new Intent("Oblerex.Core.NEW_HUB_MESSAGE");
                intent.putExtra("hubId", hubId);
                intent.putExtra("message", message);
                intent.putExtra("notificationId", notificationId);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("new_user_state", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                String skytag = data.getString("skytag");
                // Only users already in the avatar cache are updated; others send no broadcast.
                Avatar avatar = AvatarCache.getInstance().getAvatar(skytag);
                if (avatar != null) {
                    avatar.online = data.getBoolean("online");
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
                // The sender's skytag is read from message.title for the intent extra,
                // notification and self-check.
                DialogMessage message = OblerexHelper.parseDialogMessage(data.getJSONObject("message"));
                int notificationId = 0;
                Intent intent = new Intent(MyApp.getAppContext(), DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("skytag", message.title);
                // Messages from the current skytag raise no notification, and
                // notificationId stays 0.
                if (!message.title.equals(Core.getInstance().getMySkytag())) {
                    // one pending intent per sender, so each notification keeps its own skytag
                    PendingIntent pi = PendingIntent.getActivity(MyApp.getAppContext(), message.title.hashCode(),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(MyApp.getAppContext())
                            .setSmallIcon(R.drawable.ic_chat_message)
                            .setContentTitle(message.title)
                            .setContentText(message.body)
                            .setTicker(message.body)
                            .setAutoCancel(true).setContentIntent(pi);
                    notificationId = showNotification(builder, message.title);
                }
                intent = new Intent("Oblerex.Core.NEW_DIALOG_MESSAGE");
                intent.putExtra("message", message);
                intent.putExtra("notificationId", notificationId);
                MyApp.sendLocal(intent);
            }
        });
        Wire.getInstance().addHandler("dialog_message_delivered", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                JSONObject data = wireObject.getJSONObject("data");
                // The delivered and read handlers only pass the message id on; nothing is stored.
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
        Wire.getInstance().addHandler("user_share_objects", new WireHandler() {
            @Override
            public void handle(JSONObject wireObject) throws JSONException {
                Log.i("Core", mySkytag + " share own objects");
                JSONObject data = wireObject.getJSONObject("data");
                String actorSkytag = data.getString("skytag");
                List<Device> deviceList = OblerexHelper.parseDevices(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    List<Long> addedIds = new ArrayList<>();
                    for (Device device : deviceList) {
                        Device d = Core.getInstance().getObject(device.deviceId);
                        // The myOwn flag of an object already known is carried over to the new
                        // copy. A new object starts visible.
                        device.myOwn = (d == null) ? false : d.myOwn;
                        // The sharing user's skytag is stored on each device through setAddress.
                        device.setAddress(actorSkytag);
                        Log.i("Core", device.deviceId + ": " + device.name + ", spd: " + device.speed + ", type: " + device.iconKind);
                        device = Core.getInstance().addObject(device);
                        addedIds.add(device.deviceId);
                    }
                    // Added after every device is stored, so the revoke handler sees these ids
                    // once they are loaded.
                    friendSharedIds.addAll(addedIds);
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
                Log.i("Core", mySkytag + " hide own objects");
                JSONObject data = wireObject.getJSONObject("data");
                String actorSkytag = data.getString("skytag");
                List<Long> deviceList = OblerexHelper.parseIds(data.getJSONArray("list"));
                if (!deviceList.isEmpty()) {
                    // Ids leave friendSharedIds before any removal check, so a later hub revoke may
                    // remove them.
                    friendSharedIds.removeAll(deviceList);
                    // Only ids of loaded objects are checked; unknown ids are logged and skipped.
                    for (long deviceId : deviceList) {
                        Device device = Core.getInstance().getObject(deviceId);
                        if (device == null) {
                            System.out.println("user_hide_objects: object does not exists " + deviceId);
                        } else {
                            // Removed only when no sensor remains and the object is not own.
                            // Objects still attached to a hub stay.
                            if (device.getLinkCount() == 0 && !device.myOwn) {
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
                // Matched by name against each account's key; an unknown name gets a new account
                // appended to the list.
                Account account = Core.getInstance().findAccount(accountName);
                if (account == null) {
                    account = new Account(accountName, balance, currencyName);
                    Core.getInstance().addItem(account);
                } else {
                    // An existing account is updated in place, and that same object goes into the
                    // broadcast.
                    account.balance = balance;
                    account.currency = currencyName;
                }
                Intent intent = new Intent("Oblerex.Core.BALANCE_CHANGED");
                intent.putExtra("account", account);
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
                    // Same update path as changeObjectColor's success, for changes made elsewhere.
                    device.hue = hue;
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
                    // The value is stored as a string under its state name, replacing any earlier
                    // value.
                    device.states.put(key, value);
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
                    // Written into the same attributes map that setCheckinPeriod fills.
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
                    // Parsed only when the object is loaded, and passed in the broadcast as its
                    // data extra.
                    ObjectEvent event = ObjectEvent.fromJson(eventJson);
                    broadcastUpdateWithData(device, "Oblerex.Core.NEW_OBJECT_EVENT", event);
                }
            }
        });
    }

    // Accounts, notifications, update broadcasts, geozone getters, location source state, photo tasks, broadcast receiver
    private void addItem(final Account item) {
        // Appends to the current accounts list.
        accounts.add(item);
    }

    /**
     * A linear search: the first account whose key equals the name wins, and null means none
     * matched.
     */
    private Account findAccount(final String key) {
        final Iterator<Account> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            final Account account = iterator.next();
            if (account.key.equals(key)) {
                return account;
            }
        }
        return null;
    }

    private int showNotification(final NotificationCompat.Builder builder, final String senderSkytag) {
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // The id comes from OblerexApp.nextId and is returned to the caller for its broadcast.
        final int notificationId = OblerexApp.nextId();
        final NotificationManager notificationManager = (NotificationManager) MyApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // On API levels above 10, a sender photo is attached as the large icon.
        if (Build.VERSION.SDK_INT > 10) {
            // A cached photo is used at once; otherwise the profile is fetched first.
            final Bitmap bitmap = getStore().getBitmap(senderSkytag);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                notificationManager.notify(notificationId, builder.build());
            } else {

                final BitmapCallback callback =
                        new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(final String skytag, final Bitmap bitmap) {
                                /* Only attach the photo that was requested */
                                if (senderSkytag.equals(skytag)) {
                                    // The notification is posted from the callback, once the
                                    // bitmap for this sender arrives.
                                    builder.setLargeIcon(bitmap);
                                    notificationManager.notify(notificationId, builder.build());
                                }
                            }
                        };

                /* Load the sender photo and show the notification once it arrives */
                fetchUserProfile(MyApp.getAppContext(), null, callback, senderSkytag);
            }
        } else /* Old platforms: show the notification without a large icon */
            notificationManager.notify(notificationId, builder.build());

        // Returned at once, which can be before the notification is posted while the photo is
        // still loading.
        return notificationId;
    }

    private void broadcastUpdate(final Device object, final String action) {
        broadcastUpdateWithData(object, action, null);
    }

    /**
     * Two broadcasts each time: the given action, then OBJECT_LIST_UPDATED for the same oid.
     */
    private void broadcastUpdateWithData(final Device object, final String action, final Serializable data) {
        final Intent intent = new Intent(action);
        intent.putExtra("oid", object.deviceId);
        if (data != null)
            intent.putExtra("data", data);
        MyApp.sendLocal(intent);

        final Intent updateIntent = new Intent("Oblerex.Core.OBJECT_LIST_UPDATED");
        updateIntent.putExtra("oid", object.deviceId);
        MyApp.sendLocal(updateIntent);
    }

    public boolean isHubDeleted(final long id) {
        return deletedHubIds.contains(id);
    }

    /**
     * The live map, swapped as a whole by loadGeozones and edited by the geozone methods.
     */
    public Map<Long, CachedObject> getGeozones() {
        return geozones;
    }

    public CachedObject getGeozone(long id) {
        return geozones.get(id);
    }

    /**
     * The count of cached zones, not of zones on the server.
     */
    public int getGeozoneCount() {
        return geozones.size();
    }

    /**
     * Mode 0 is stored as absence: the entry is removed, and getLocationMode returns 0 for a
     * missing id. Every change is written to preferences at once.
     */
    public void setLocationMode(long objectId, long mode) {
        if (0 == mode) locationModes.remove(Long.valueOf(objectId));
        else locationModes.put(objectId, mode);

        saveLocationModes();
    }

    public long getLocationMode(long objectId) {
        final Long mode = locationModes.get(objectId);
        // Unboxes the stored value, or gives 0 when there is none.
        return mode == null ? 0l : mode;
    }

    public long cycleLocationMode(final long objectId) {
        /* Advance through states 0..3; state 1 is skipped for devices without wifiTs */
        long mode = (getLocationMode(objectId) + 1) % 4;

        if (1 == mode) {
            final Device device = getObject(objectId);
            if (device != null && device.wifiTs == null) {
                mode = (mode + 1) % 4;
            }
        }

        // setLocationMode already saves, so the save below writes the same data a second time.
        setLocationMode(objectId, mode);
        saveLocationModes();
        return mode;
    }

    public boolean isObjectListLoaded() {
        return objectListLoaded;
    }

    /**
     * Downloads the social photo, stores it as the profile photo, then posts it as a PNG to the
     * upload URL.
     */
    private static class PhotoUploadTask implements Runnable {
        private final Context context;
        private final String uploadUrl;
        private final String photoUrl;

        public PhotoUploadTask(final Context context, final String uploadUrl, final String photoUrl) {
            this.context = context;
            this.uploadUrl = uploadUrl;
            this.photoUrl = photoUrl;
        }

        @Override
        public void run() {
            try {
                final URL url = new URL(photoUrl);
                final URLConnection conn = url.openConnection();
                final InputStream body = conn.getInputStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(body);
                // Closed as soon as decoding ends, before the upload starts.
                body.close();

                Core.getInstance().setProfilePhoto(bitmap);

                /* Notify listener */
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));

                System.out.println(">>>>>>>> POST PHOTO");

                // The cast holds because the URL uses HTTP or HTTPS.
                final HttpURLConnection httpConn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                httpConn.setRequestMethod("POST");
                // A random boundary string separates the single part of the multipart body.
                final String boundary = UUID.randomUUID().toString();
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                httpConn.setDoOutput(true);

                // Part header: a boundary line, the disposition with field name photo, the content
                // type, then a blank line before the image bytes.
                httpConn.getOutputStream().write(("--" + boundary+"\r\n").getBytes());
                httpConn.getOutputStream().write(("Content-Disposition: form-data; name=\"photo\";filename=\"photo.png\"\r\n").getBytes());
                httpConn.getOutputStream().write(("Content-Type: image/png\r\n").getBytes());
                httpConn.getOutputStream().write(("\r\n").getBytes());

                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, httpConn.getOutputStream());

                // The closing boundary ends with two dashes, which marks the end of the multipart
                // body.
                httpConn.getOutputStream().write(("\r\n--" + boundary + "--\r\n").getBytes());

                httpConn.getOutputStream().flush();

                // getResponseCode sends the request and waits for the status line.
                System.out.println(">>>>>>>> POST PHOTO FINISHED <<<<<< " + httpConn.getResponseCode());
                httpConn.disconnect();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class CoreBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the connection actions do anything here.
            switch (intent.getAction()) {
                case "Oblerex.Wire.DISCONNECTED":
                    // A disconnect stops the worker and leaves the mirrored data in place until
                    // the next connect.
                    getInstance().stopWorker();
                    break;
                case "Oblerex.Wire.CONNECTED": {
                    // the social photo URL, read before reload() clears it with the rest of the state
                    final String socialPhotoUrl = getInstance().getSocialPhotoUrl();
                    // Clears transient state and starts all initial loads again.
                    getInstance().reload();
                    // A token from the registration service is used once and then cleared, so a
                    // later reconnect does not send it again from here.
                    if (RegistrationIntentService.token != null) {
                        getInstance().enablePush(RegistrationIntentService.token);
                        RegistrationIntentService.token = null;
                    }

                    /* Download the profile photo if its URL was provided */
                    final String imageURL = intent.getStringExtra("photoUrl");

                    // The download runs on a new thread, so the receiver returns at once.
                    if (imageURL != null) {
                        new Thread(new ProfilePhotoLoader(context, imageURL)).start();
                    }

                    final String imageUploadURL = intent.getStringExtra("photoUploadUrl");

                    // The upload needs both the upload URL from the intent and the social photo
                    // URL read before reload.
                    if (imageUploadURL != null && socialPhotoUrl != null) {
                        new Thread(new PhotoUploadTask(context, imageUploadURL, socialPhotoUrl)).start();
                    }

                    break;
                }
                // CONNECTIVITY_CHANGE falls through to default and does nothing.
                case "android.net.conn.CONNECTIVITY_CHANGE":
                default:
                    break;
            }
        }
    }
}
