package ru.oblerex.asteriumapp.core;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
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
import ru.oblerex.asteriumapp.api.KeyValue;
import ru.oblerex.asteriumapp.api.ObjectRequest;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

/**
 * App-wide singleton that holds session state and wraps the API calls. Each wrapper sends a
 * request and reports the outcome as a local broadcast whose action starts with "Oblerex.Core.".
 * A "result" of 0 means success and any other value means failure.
 */
public class Core {
    private static final Core instance = new Core();

    private boolean loaded = false;
    private int counter;
    private Bitmap profilePhoto = null;

    private String sessionToken;
    private String apiHost;
    private String lastSkytag = null;
    private Set<Long> selectedIds = new HashSet<Long>();
    private boolean autoSharing = false;
    /**
     * Backed by a ConcurrentHashMap, so it can be read and changed from different threads without
     * external locking.
     */
    private Set<Long> watchedIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private List<CoreEntry> entries = new ArrayList<CoreEntry>();
    private boolean busy = false;
    private Thread worker = null;

    /**
     * Concurrent maps because the response callbacks update them alongside other callers.
     */
    private Map<Long, Long> objectHubIds = new ConcurrentHashMap<Long, Long>();
    private Map<Long, Device> objectsById = new ConcurrentHashMap<Long, Device>();

    private boolean creatingHub = false;
    private Set<String> flags = new HashSet<String>();
    private Map<String, Long> countersByKey = new ConcurrentHashMap<String, Long>();
    private Typeface lightTypeface = Typeface.create("sans-serif-light", 0);

    /**
     * Performs blocking network I/O in run(), so it has to run off the main thread. Any exception,
     * including a malformed URL, is printed and swallowed: the photo stays unchanged and no
     * broadcast is sent.
     */
    private static class ProfilePhotoLoader implements Runnable {

        private final Context context;
        private final String url;

        public ProfilePhotoLoader(Context ctx, String imageUrl) {
            context = ctx;
            url = imageUrl;
        }

        @Override
        public void run() {
            try {
                URL u = new URL(url);
                // decodeStream returns null for data it cannot decode. In that case null is stored
                // and the loaded broadcast is still sent.
                Bitmap b = BitmapFactory.decodeStream(u.openConnection().getInputStream());
                Core.getInstance().setProfilePhoto(b);
                // The broadcast goes out only after the photo is stored, so receivers reading it
                // see the new bitmap.
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    // Drops the hub's links owned by the given skytag and returns the ids of objects removed from the object map.
    public List<Long> hideHubUserObjects2(long hubId, String skytag) {
        List<Long> result = new ArrayList<>();
        // An unknown hub id is logged and yields an empty list, not null.
        DeviceBase hub = getHubs().get(hubId);
        if(hub == null) {
            Log.e(getClass().getSimpleName(), "hideHubUserObjects() for unknown hub id: " + hubId);
            return result;
        }
        // Links are removed through the iterator, so the map can shrink while it is being walked.
        // Calling remove on the map itself here would break the iteration for ordinary maps.
        Iterator<HubLink> it = hub.getObjectLinks().values().iterator();
        while(it.hasNext()) {
            HubLink link = it.next();
            // A null skytag matches no link, so the hub is left unchanged.
            if(link.ownerSkytag.equals(skytag)) {
                it.remove();
                Device d = objectsById.get(link.objectId);
                // The link has already been removed at this point, so a missing object is only
                // logged and the walk goes on.
                if(d == null) {
                    Log.e(getClass().getSimpleName(), "hideHubObjects() object " + link.objectId + " not exists, hub: " + hubId);
                } else {
                    // An object leaves objectsById only when removeSensor for this hub returns
                    // true and the object is not hidden. Hidden objects stay in the map and are
                    // not reported in the result.
                    if(d.removeSensor(hubId)) {
                        if(!d.hidden) {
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
        ApiRequests.getInstance().deleteObject(id, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                // A missing "data" or "result" throws JSONException out of onResponse. A non-zero
                // result does nothing and sends no broadcast.
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");
                if (0L == result) {
                    hideHubObjects2(id);
                    Core.getInstance().loadHubs();
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
    }

    public void removeObject2(final long id) {
        ApiRequests.getInstance().removeObject(id, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                // Same success-only handling as deleteObject: a non-zero result is dropped
                // silently.
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");
                if (0L == result) {
                    hideHubObjects2(id);

                    Core.getInstance().loadHubs();
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                }
            }
        });
    }

    public void createHub(boolean prepaid, KeyValue skytag) {
        creatingHub = true;
        ApiRequests.getInstance().createHub(prepaid, skytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                // The flag is reset before parsing, so a malformed response still clears it. If no
                // response ever arrives, it stays true.
                creatingHub = false;
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.NEW_HUB_CREATION_FAILED");
                    // A failure without an "error" field is reported as error 0.
                    i.putExtra("error", (data.has("error") ? data.getInt("error") : 0));
                    MyApp.sendLocal(i);
                } else {
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.NEW_HUB_CREATED");
                    long hubId = data.getLong("hubId");
                    DeviceBase hubInfo = OblerexHelper.parseHub(data.getJSONObject("hub"));

                    subscribeHub(hubId);

                    intent.putExtra("hubId", hubId);
                    intent.putExtra("hub", hubInfo);
                    // The new hub goes into the local map before NEW_HUB_CREATED is sent, so
                    // receivers already find it through getHubs().
                    Core.getInstance().getHubs().put(hubId, hubInfo);

                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void modifyHub(final long hubId, final KeyValue option) {
        ApiRequests.getInstance().modifyHub(hubId, option, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.ACTION_HUB_MODIFY_FAILED");
                    i.putExtra("error", (data.has("error") ? data.getInt("error") : 0));
                    MyApp.sendLocal(i);
                } else {
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.HUB_MODIFIED");
                    // This is the hub id from the response, and it shadows the parameter. The
                    // broadcast carries the server's id.
                    long hubId = data.getLong("hubId");
                    intent.putExtra("hubId", hubId);

                    DeviceBase hubInfo = Core.getInstance().getHubs().get(hubId);
                    if (null != hubInfo) {
                        // The option key becomes the cached name and its value becomes the model.
                        // If the hub is not cached, the patch is skipped but HUB_MODIFIED is still
                        // sent.
                        hubInfo.name = option.key;
                        hubInfo.model = option.value;
                    }

                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void extendHubCapacity(final long hubId, final long capacity) {
        ApiRequests.getInstance().extendHubCapacity(hubId, capacity, new ResponseCallback() {
            @Override
            public void onResponse(final PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = obj.getJSONObject("data");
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

    private final Set<Long> pendingHubs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public void sendHubInvite(final String skytag, final long hubId) {
        // The hub id is kept in this set only while a request is in flight. Because it is a set,
        // two overlapping requests for the same hub share one entry, and the first response clears
        // it for both.
        pendingInvites.add(hubId);
        ApiRequests.getInstance().sendHubInvite(skytag, hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                // The id is cleared before the response is parsed, so a JSONException further down
                // does not leave the hub marked as pending.
                pendingInvites.remove(hubId);
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_INVITE_SEND_FAILED");
                    i.putExtra("hubId", hubId);
                    i.putExtra("skytag", skytag);
                    // The error code is read with no default here. A failure response without
                    // "error" throws, and then no failure broadcast is sent.
                    i.putExtra("error",  data.getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    Core.getInstance().loadHubs();
                    Intent intent = new Intent("Oblerex.Core.HUB_INVITE_SENT");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("skytag", skytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    private final Set<Long> pendingInvites = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public void cancelHubInvite(final String skytag, final long hubId) {
        // This shares the pendingInvites set with sendHubInvite. An invite and a cancel for the
        // same hub therefore share one entry, and whichever response comes first clears it.
        pendingInvites.add(hubId);
        ApiRequests.getInstance().cancelHubInvite(skytag, hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                pendingInvites.remove(hubId);
                long result = obj.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.OUTGOING_HUB_INVITE_CANCELING_FAILED");
                    i.putExtra("hubId", hubId);
                    i.putExtra("skytag", skytag);
                    i.putExtra("error", obj.getJSONObject("data").getInt("error"));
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

    private final Set<Long> pendingLeaves = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public void requestHubObjects(final long hubId) {
        pendingLeaves.add(hubId);
        ApiRequests.getInstance().requestHubObjects(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                pendingLeaves.remove(hubId);

                long result = obj.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED");
                    i.putExtra("hubId", hubId);
                    MyApp.sendLocal(i);
                } else {
                    JSONArray responseList = obj.getJSONObject("data").getJSONArray("list");
                    // Only the brief device form is parsed. The list goes out in the broadcast and
                    // is not merged into objectsById.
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

    private final Set<Long> pendingHides = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public void requestHubUsers(final long hubId) {
        pendingHides.add(hubId);
        ApiRequests.getInstance().requestHubUsers(hubId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                pendingHides.remove(hubId);

                long result = obj.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.HUB_USERS_REQUEST_FAILED");
                    i.putExtra("hubId", hubId);
                    MyApp.sendLocal(i);
                } else {
                    JSONArray responseList = obj.getJSONObject("data").getJSONArray("list");
                    List<Avatar> fr = OblerexHelper.parseFriends(responseList);
                    // Avatars are cached before the broadcast, so receivers can look them up by
                    // the time HUB_USERS_ARRIVED arrives.
                    AvatarCache.getInstance().cacheAvatars(fr);
                    AvatarList avatarList = new AvatarList(fr);

                    Intent intent = new Intent("Oblerex.Core.HUB_USERS_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("list", avatarList);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void changeSkytag(final boolean useOds, final String skytag) {
        final String oldSkytag = sessionToken;
        ApiRequests.getInstance().changeSkytag(useOds, skytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();

                long result = obj.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.SKYTAG_CHANGE_FAILED");
                    i.putExtra("newSkytag", skytag);
                    i.putExtra("error", obj.getJSONObject("data").getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    String newSkytag = obj.getJSONObject("data").getString("skytag");
                    // The skytag returned by the server is stored and broadcast, not the one that
                    // was requested.
                    Core.getInstance().setSessionToken(newSkytag);
                    Intent intent = new Intent("Oblerex.Core.SKYTAG_CHANGED");
                    intent.putExtra("newSkytag", newSkytag);
                    intent.putExtra("oldSkytag", oldSkytag);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestFreeTrackerSlotsCount() {
        ApiRequests.getInstance().requestFreeTrackerSlotsCount(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();

                long result = obj.getJSONObject("data").getLong("result");

                // "result" is always included. On failure freeCount is 0, so receivers must check
                // "result" to tell a failure from zero free slots.
                Intent intent = new Intent("Oblerex.Core.FREE_TRACKER_SLOTS_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", obj.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void requestFreeSkytagChangeCount() {
        ApiRequests.getInstance().requestFreeSkytagChangeCount(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();

                long result = obj.getJSONObject("data").getLong("result");

                // Same contract as the tracker slot count: freeCount is 0 whenever result is
                // non-zero.
                Intent intent = new Intent("Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", obj.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void requestFreeHubSlotsCount() {
        ApiRequests.getInstance().requestFreeHubSlotsCount(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();

                long result = obj.getJSONObject("data").getLong("result");

                // Same contract again: check "result" before trusting a freeCount of 0.
                Intent intent = new Intent("Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED");
                intent.putExtra("result", result);
                if (0L == result) {
                    intent.putExtra("freeCount", obj.getJSONObject("data").getLong("freeCount"));
                } else {
                    intent.putExtra("freeCount", 0L);
                }
                MyApp.sendLocal(intent);
            }
        });
    }

    public void registerSoftwareTracker(boolean payFromOds, String objectName) {
        String devId = Utils.getDeviceIdentifier(MyApp.getAppContext());
        // Without a device identifier, registration fails locally with error -1 and no request is
        // sent.
        if (null == devId) {
            Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
            i.putExtra("error", -1);
            MyApp.sendLocal(i);
        } else {
            String devIdSig = OblerexHelper.computeSignature(devId);
            // The flag is true while the registration request is in flight. It is cleared on any
            // response before that response is parsed.
            loaded = true;
            ApiRequests.getInstance().registerSoftwareTracker(payFromOds, devId, devIdSig, objectName, new ResponseCallback() {
                @Override
                public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                    OblerexHelper.noop();
                    loaded = false;
                    JSONObject data = obj.getJSONObject("data");
                    if (0L != data.getLong("result")) {
                        Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
                        i.putExtra("error", data.getInt("error"));
                        MyApp.sendLocal(i);
                    } else {
                        String trackerPassword = data.getString("password");
                        // The password is saved before any broadcast, so receivers of
                        // SOFTWARE_TRACKER_REGISTRED can read it from AppPrefs.
                        AppPrefs.getInstance().setTrackerPassword(trackerPassword);

                        Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                        // The registered tracker is stored as hidden. Hidden objects are never
                        // dropped from objectsById by hideHubUserObjects2.
                        object.hidden = true;
                        Core.getInstance().editGeozone(object);

                        MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));

                        Intent in = new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
                        long oid = data.getLong("oid");
                        long freeSlots = data.getLong("freeSlots");
                        in.putExtra("oid", oid);
                        in.putExtra("freeSlots", freeSlots);
                        MyApp.sendLocal(in);

                        List<ApiRequests.ObjectSubscription> subs = new ArrayList<ApiRequests.ObjectSubscription>();
                        subs.add(new ApiRequests.ObjectSubscription(object.deviceId, -1l));
                        // With a null callback, the subscription response is not handled here.
                        ApiRequests.getInstance().subscribeObjects(subs, null);
                    }
                }
            });
        }
    }

    /**
     * Returns false only when there is no device identifier. True means only that the request was
     * sent; the outcome arrives as a broadcast.
     */
    public boolean changeSoftwarePassword() {
        String devId = Utils.getDeviceIdentifier(MyApp.getAppContext());

        if (devId == null) {
            return false;
        }

        ApiRequests.getInstance().requestNewTrackerPassword(devId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = obj.getJSONObject("data");
                if (0L != data.getLong("result")) {
                    Intent i = new Intent("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_FAILED");
                    i.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    String trackerPassword = obj.getJSONObject("data").getString("newPassword");
                    AppPrefs.getInstance().setTrackerPassword(trackerPassword);
                    MyApp.sendLocal(new Intent("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_OK"));
                }
            }
        });

        return true;
    }

    public void changeObjectCard(final long oid, final ObjectRequest objectRequest) {
        ApiRequests.getInstance().changeObjectCard(oid, objectRequest, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                long result = obj.getJSONObject("data").getLong("result");
                if (0L != result) {
                    Intent i = new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");
                    i.putExtra("target", objectRequest.getTarget());
                    i.putExtra("oid", oid);
                    i.putExtra("error", obj.getJSONObject("data").getInt("error"));
                    MyApp.sendLocal(i);
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
                    intent.putExtra("target", objectRequest.getTarget());
                    intent.putExtra("oid", oid);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void requestFriendshipState(String mySkytag, List<String> skytags) {
        // A request goes out only when mySkytag matches the Wire's current skytag. Otherwise the
        // call fails at once with error 0 and no network call.
        if(!mySkytag.equals(Wire.getInstance().getSkytag())) {
            Intent in = new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED");
            in.putExtra("error", 0);
            MyApp.sendLocal(in);
            return;
        }

        ApiRequests.getInstance().requestFriendshipState(mySkytag, skytags, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");

                if (0L == result) {
                    JSONArray friends = data.getJSONArray("list");
                    List<FriendshipState> l = new ArrayList<FriendshipState>();
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject curr = friends.getJSONObject(i);
                        String skytag = curr.getString("skytag");
                        // The id is kept as the string received.
                        String hex = curr.getString("id");
                        boolean friendshipExists = curr.getBoolean("friend");
                        boolean requestSent = curr.getBoolean("requestSent");
                        l.add(new FriendshipState(skytag, hex, friendshipExists, requestSent));
                    }

                    Intent in = new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_OK");
                    in.putExtra("list", new ItemList(l));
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
        ApiRequests.getInstance().requestFriends(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope env, JSONObject obj) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = obj.getJSONObject("data");
                long result = data.getLong("result");

                if (0L == result) {
                    List<Avatar> fr = OblerexHelper.parseFriends(data.getJSONArray("list"));
                    // Same order as in requestHubUsers: cache first, then broadcast.
                    AvatarCache.getInstance().cacheAvatars(fr);
                    Intent in = new Intent("Oblerex.Core.USER_FRIEND_ARRIVED");
                    in.putExtra("list", new AvatarList(fr));
                    MyApp.sendLocal(in);
                } else {
                    Intent in = new Intent("Oblerex.Core.USER_FRIENDS_FAILED");
                    in.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(in);
                }
            }
        });
    }

}
