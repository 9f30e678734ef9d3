package ru.oblerex.asteriumapp.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClockList;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndAlarmList;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;

/**
 * Every request method here has the same shape. It starts an asynchronous API call, and the reply
 * comes back as a local broadcast named "Oblerex.Core.<ACTION>_OK/_FAILED" or similar, with the
 * request arguments echoed as extras.
 */
public class Core {

    /**
     * The single instance is created eagerly when the class loads.
     */
    private static final Core instance = new Core();
    /**
     * ConcurrentHashMap allows neither null keys nor null values. Putting a null throws
     * NullPointerException.
     */
    private Map<Long, Long> objectHubIds = new ConcurrentHashMap<>();

    private int state;
    private long currentHubId;
    private boolean loaded = false;
    private boolean busy = false;
    private Bitmap profilePhoto = null;

    private boolean paused = false;

    /**
     * Encodes the audio and uploads it for the object. tag is never sent to the server. It is only
     * echoed in the result broadcast so the sender can match the reply to its own upload.
     */
    public void sendVoiceMailToObject(final long oid, final long tag, byte[] data) {
        // NO_WRAP keeps the Base64 text on one line with no newline characters, so it can be
        // embedded in a JSON string as is.
        final String b64text = Base64.encodeToString(data, Base64.NO_WRAP);
        ApiRequests.getInstance().sendVoiceMailToObject(oid, b64text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException {
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                // A missing "data" or "result" makes getJSONObject/getLong throw JSONException out
                // of onResponse, so neither the OK nor the FAILED broadcast is sent. Every
                // callback in this class follows the same rule.
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.VOICE_MAIL_TO_OBJECT_SENT");
                    intent.putExtra("oid", oid);
                    intent.putExtra("tag", tag);
                    // On success "mailId" is required. If it is missing, getLong throws and no
                    // SENT broadcast goes out.
                    intent.putExtra("mailId", data.getLong("mailId"));
                    MyApp.sendLocal(intent);
                } else {
                    // A failure broadcast carries error 0 when the server sent no "error" field.
                    // In that case 0 means "unknown", not success; only the action name tells
                    // success from failure.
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
     * Unlike the other methods, the parameters are not declared final. They are effectively final,
     * which is what lets the callback read them.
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

                    // The mail metadata is parsed before the file path is built from it, because
                    // buildVoiceMailPath needs the parsed mail.
                    HubObject mail = OblerexHelper.parseVoiceMail(data.getJSONObject("mail"));
                    intent.putExtra("mail", mail);

                    String b64text = data.getString("content");
                    // The content must be Base64 without line breaks. Base64.decode throws
                    // IllegalArgumentException on bad input, and that is not caught here.
                    byte[] rawData = Base64.decode(b64text, Base64.NO_WRAP);

                    // A write failure is only logged, and the OK broadcast below is still sent, so
                    // a receiver of VOICE_MAIL_LOAD_OK can't assume the file exists on disk.
                    try {
                        File file = new File(OblerexHelper.buildVoiceMailPath(mail, type));
                        // mkdirs creates any missing parent directories. Its result is ignored,
                        // because it returns false when the directory already exists.
                        file.getParentFile().mkdirs();
                        FileOutputStream vmail = new FileOutputStream(file);
                        vmail.write(rawData, 0, rawData.length);
                        vmail.flush();
                        vmail.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
     * Requests a page of voice mails older than beforeId. The answer arrives only as a local
     * broadcast, VOICE_MAIL_LIST_RECEIVED or VOICE_MAIL_LIST_FAILED, carrying oid and beforeId so
     * receivers can match it to their request.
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
                    // beforeId is a boxed Long, so this picks the Serializable overload of
                    // putExtra and a null is stored as a null extra. A receiver reading it with
                    // getLongExtra gets its default value in that case.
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
     * Same as getVoiceMailList, but pages forward from afterId instead of backward from beforeId.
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
                    // Both list variants broadcast the same VOICE_MAIL_LIST_RECEIVED action, so
                    // receivers tell them apart by "after". It is true here and absent in
                    // getVoiceMailList, so getBooleanExtra("after", false) gives false there.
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

    /**
     * The list is serialized before any request is made, so a JSONException from toJson reaches
     * the caller and nothing is sent.
     */
    public void setAlarmClocks(final long oid, final List<AlarmClockInfo> alarms) throws JSONException {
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
                    // The success broadcast carries the caller's own list, not a list echoed back
                    // by the server. This means the list passed in must not be changed while the
                    // request is in flight.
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
                    // As with alarm clocks, the broadcast carries the modes the caller passed in,
                    // not data from the response.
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

    /**
     * The role lists are echoed in both broadcasts, so a receiver can undo or retry the exact
     * change that was asked for.
     */
    public void manageUserObjectRights(
            final long oid, final String skytag,
            final ArrayList<String> addRoles, final ArrayList<String> dropRoles)
    {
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
                    // "users" is optional. Without it the broadcast still carries an empty
                    // RoleTable for this oid, never a null.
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

    /**
     * forward picks the paging direction from id. It is always echoed in both broadcasts, even
     * when limit and id are null.
     */
    public void getObjectEvents(
            final long oid, final Integer limit, final Long id, final boolean forward, final long[] type) {
        ApiRequests.getInstance().getObjectEvents(oid, limit, id, forward, type, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_OK");
                    intent.putExtra("oid", oid);
                    // Null limit and id are left out of the intent rather than stored, so
                    // receivers must check hasExtra or rely on defaults. The failure broadcast
                    // does the same, so both carry the same keys for the same call.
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
        ApiRequests.getInstance().getObjectEventsInRange(oid, from, to, type, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope envelope, JSONObject response) throws JSONException{
                OblerexHelper.noop();
                JSONObject data = response.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.GET_OBJECT_EVENTS_RANGE_OK");
                    intent.putExtra("oid", oid);
                    // Date is Serializable, so from and to travel as Serializable extras and a
                    // receiver reads them with getSerializableExtra.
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

    public void capturObjectPhoto(final long oid) {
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
                    // Photo entries go through the same parser as voice mails and come back as
                    // HubObject items in a HubObjectList.
                    List<HubObject> photos = OblerexHelper.parseVoiceMails(list);

                    intent.putExtra("list", new HubObjectList(photos));
                    // On success "baseUrl" is required. getString throws if it is missing, and
                    // then no broadcast is sent. Unlike the list calls, the failure broadcast here
                    // carries no beforeId.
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

    /**
     * The FAILED broadcast does not carry enable. Receivers needing the requested state must keep
     * it themselves.
     */
    public void setObjectAutoAnswer(final long oid, final boolean enable) {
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
                    // On success all three of price, originalPrice and discount are required, and
                    // a missing one suppresses the broadcast. dryRun is echoed so a receiver can
                    // tell a price check from a real activation.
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

    /**
     * mailId is echoed in both broadcasts so a list can drop or restore the matching entry.
     */
    public void deleteObjectMail(final long oid, final long mailId) {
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

}
