package ru.oblerex.asteriumapp.core;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.hub.HubMessageList;
import ru.oblerex.asteriumapp.hub.Message2;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;
import ru.oblerex.dialog.AppPrefs;

/**
 * Process-wide singleton that turns each server request into a local broadcast. Every response
 * handler follows one rule: "result" 0 means success, and any other value is a failure whose code
 * is read from "error". If "data", "result" or "error" is missing, org.json throws JSONException
 * out of onResponse and no broadcast is sent.
 */
public class Core {

    /**
     * Deletes acquaintance (subscriber).
     *
     * @param targetskytag skytag of subscriber to delete
     */
    public void deleteFriend(final String targetskytag) {
        // The skytag goes into both the success and the failure broadcast, so receivers can tell
        // which entry the outcome belongs to. The other per-user methods below do the same.
        ApiRequests.getInstance().deleteFriend(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.FRIEND_DELETED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.FRIEND_DELETION_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getFriendshipRequests(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    final List<Avatar> list = OblerexHelper.parseFriends(obj.getJSONArray("list"));
                    // Incoming and sent requests are written to AvatarCache, unlike the blacklist.
                    AvatarCache.getInstance().cacheAvatars(list);
                    // The pending-request counter is reset to the size of the incoming list. For
                    // example, three requests set it to 3, and accepts and declines then count it
                    // down.
                    counter = list.size();
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getFriendshipSentRequests(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    final List<Avatar> list = OblerexHelper.parseFriends(obj.getJSONArray("list"));
                    AvatarCache.getInstance().cacheAvatars(list);
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().acceptFriendshipRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    // The counter is never decremented below zero, so an accept that arrives after
                    // the count was reset to 0 leaves it at 0.
                    if (counter > 0) {
                        counter--;
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().declineFriendshipRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    // Declining also uses up one pending request, with the same floor at zero.
                    if (counter > 0) {
                        counter--;
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().cancelFriendshipSentRequest(targetskytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    // Cancelling a sent request leaves the counter alone, because the counter only
                    // follows incoming requests.
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
                    intent.putExtra("skytag", targetskytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getUserBlacklist(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    // Blacklist entries are broadcast but not written to AvatarCache.
                    final List<Avatar> list = OblerexHelper.parseFriends(obj.getJSONArray("list"));
                    Intent intent = new Intent("Oblerex.Core.USER_BLACKLIST_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_BLACKLIST_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().addUserToBlacklist(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_TO_BLACKLIST_ADDED");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_TO_BLACKLIST_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().removeUserFromBlacklist(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FROM_BLACKLIST_REMOVED");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FROM_BLACKLIST_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().sendFriendshipRequest(targetSkytag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
                    intent.putExtra("skytag", targetSkytag);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getFriendshipRequestCount(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED");
                    // The counter takes the server's count directly, replacing whatever the list
                    // load, accepts or declines left in it.
                    counter = obj.getInt("count");
                    intent.putExtra("count", counter);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().postMessageToHub(hubId, text, parentId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_HUB_SENT");
                    intent.putExtra("hubId", hubId);
                    intent.putExtra("messageId", obj.getLong("messageId"));
                    // correlationId comes back as "tag" in both outcomes, so the caller can match
                    // this broadcast to its own send.
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_HUB_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getHubMessages(hubId, up, start, count, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.HUB_MESSAGES_ARRIVED");
                    intent.putExtra("hubId", hubId);
                    // start and up are boxed, so putExtra picks the Serializable overload. A null
                    // start or direction is carried as a null extra instead of being unboxed.
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    List<Message2> list = OblerexHelper.parseMessages(obj.getJSONArray("list"));
                    // A set, so each author missing from the cache is requested only once. For
                    // example, five messages from two authors, one already cached, produce a
                    // request for a single skytag.
                    Set<String> users = new HashSet<>();
                    for (Message2 m : list) {
                        if (null == AvatarCache.getInstance().getAvatar(m.skytag)) {
                            users.add(m.skytag);
                        }
                    }
                    // Skipping an empty set avoids a profile request with no skytags.
                    if (users.size() > 0) {
                        // Profiles load asynchronously, so the messages broadcast below goes out
                        // before they arrive. Receivers learn of them through
                        // USER_PROFILE_ARRIVED.
                        loadUserProfiles(users.toArray(new String[0]));
                    }
                    intent.putExtra("list", new HubMessageList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.HUB_MESSAGES_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getUserProfile(skytags, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    List<Avatar> list = OblerexHelper.parseFriends(obj.getJSONArray("list"));
                    // The listener gets the list before anything is cached, and only on success.
                    // On failure, only the broadcast reports it.
                    if (null != avatarCallback) {
                        avatarCallback.onAvatarsLoaded(list);
                    }
                    // cache user data with bitmap loading if callback specified
                    if (null != bitmapCallback) {
                        // With a bitmap callback, caching goes through loadAvatars, which also
                        // takes the context and the callback. Without one, entries are cached
                        // through cacheAvatars.
                        AvatarCache.getInstance().loadAvatars(context, list, bitmapCallback);
                    } else {
                        AvatarCache.getInstance().cacheAvatars(list);
                    }
                    Intent intent = new Intent("Oblerex.Core.USER_PROFILE_ARRIVED");
                    intent.putExtra("list", new AvatarList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.USER_PROFILE_FAILED");
                    final int error = obj.getInt("error");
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
        // Uses the application context and no callbacks, so results reach callers only through
        // AvatarCache and the broadcasts.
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
        ApiRequests.getInstance().sendMessageToUser(skytag, text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_USER_SENT");
                    intent.putExtra("skytag", skytag);
                    intent.putExtra("messageId", obj.getLong("messageId"));
                    intent.putExtra("tag", correlationId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.MESSAGE_TO_USER_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().setDialogMessageReaded(messageId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGE_READED_SENT");
                    intent.putExtra("messageId", messageId);
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.ADIALOG_MESSAGE_READED_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().getDialogMessages(skytag, up, start, count, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGES_ARRIVED");
                    intent.putExtra("skytag", skytag);
                    // startId and backward are echoed in both outcomes so the receiver can place
                    // the page. Being boxed, they travel as null when not given.
                    intent.putExtra("startId", start);
                    intent.putExtra("backward", up);
                    List<Notification2> list = OblerexHelper.parseComments(obj.getJSONArray("list"));
                    intent.putExtra("list", new MessageList(list));
                    MyApp.sendLocal(intent);
                } else {
                    Intent intent = new Intent("Oblerex.Core.DIALOG_MESSAGES_FAILED");
                    final int error = obj.getInt("error");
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
        // The handle is stored before the request is sent, whatever the outcome.
        lastSkytag = handle;
        ApiRequests.getInstance().enablePushNotifications(handle, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    // The sent flag is also cleared on failure, so it follows the last response
                    // received.
                    AppPrefs.getInstance().setPushTokenSent(true);
                    Intent intent = new Intent("Oblerex.Core.PUSH_ENABLED");
                    intent.putExtra("token", handle);
                    MyApp.sendLocal(intent);
                } else {
                    AppPrefs.getInstance().setPushTokenSent(false);
                    Intent intent = new Intent("Oblerex.Core.PUSH_FAILED");
                    final int error = obj.getInt("error");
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
        ApiRequests.getInstance().setAutosharing(flag, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope b, JSONObject data) throws JSONException {
                OblerexHelper.noop();
                final JSONObject obj = data.getJSONObject("data");
                final long result = obj.getLong("result");
                if (0 == result) {
                    Intent intent;
                    if (flag) {
                        // autoSharing changes only after the server confirms. A failed request
                        // leaves the previous value in place.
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
                    final int error = obj.getInt("error");
                    intent.putExtra("error", error);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    // Blocks until the server answers; error 6200 also counts as success.
    public boolean confirmAction(final String pkg, final String sign) {
        // In the callback, ret is written before done, so once the waiter sees done it also sees
        // the final result.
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
                // done is set and notified under the mutex. A response that arrives before the
                // caller starts waiting is therefore not lost: the loop sees done and never waits.
                synchronized (mutex) {
                    done.set(true);
                    mutex.notifyAll();
                }
            }
        });
        synchronized (mutex) {
            try {
                // The loop re-checks done to cope with spurious wakeups. There is no timeout, so
                // if no response ever comes this call never returns.
                while (!done.get()) {
                    mutex.wait();
                }
            } catch (InterruptedException e) {
                // interrupted: return the result known so far
            }
        }
        // After an interrupt this is false unless the response had already set it.
        return ret.get();
    }

    /**
     * Loads profile photo.
     */
    private static class ProfilePhotoLoader implements Runnable {
        /**
         * run() does blocking network I/O, so this must be started off the main thread, where
         * Android rejects network access.
         */
        private final Context context;
        private final String url;

        public ProfilePhotoLoader(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                URL u = new URL(url);
                InputStream is = u.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode. That null is still stored
                // and the loaded broadcast still goes out.
                Bitmap b = BitmapFactory.decodeStream(is);
                Core.getInstance().setProfilePhoto(b);
                final Intent intent = new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED");
                MyApp.sendLocal(intent);
            } catch (Exception e) {
                // Any exception ends here: the stored photo is left as it was and no broadcast is
                // sent.
                e.printStackTrace();
            }
        }
    }

    /**
     * Created eagerly when the class loads.
     */
    private static final Core instance = new Core();

    private boolean loaded = false;

    /**
     * Number of pending incoming friendship requests, set by the list and count loads and
     * decremented by accept and decline.
     */
    private int counter = 0;

    private String currentKey;
    private Bitmap profilePhoto = null;

    private String apiHost;
    private String lastSkytag = null;

    private Set<Long> selectedIds = new HashSet<>();

    private boolean autoSharing = false;

    private Location location = new Location("");

    /**
     * Backed by ConcurrentHashMap, so it can be added to and removed from on several threads
     * without outside locking, unlike the plain HashSet in selectedIds.
     */
    private Set<Long> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * Created once, together with the Core instance.
     */
    private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private long lastAlarmTime = 0;

}
