package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.addwizard.ModelItem;
import ru.oblerex.asteriumapp.addwizard.ModelList;
import ru.oblerex.asteriumapp.api.ApiRequests;
import ru.oblerex.asteriumapp.track.RouteReport;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.TrackFragmentIds;
import ru.oblerex.asteriumapp.wire.PacketEnvelope;
import ru.oblerex.asteriumapp.wire.ResponseCallback;

public class Core {
    /**
     * Created eagerly when the class loads; every callback reaches shared state through this
     * single instance.
     */
    private static final Core instance = new Core();

    private boolean loaded = false;

    private Set<Long> selectedIds = new HashSet<>();
    private boolean autoSharing = false;
    private List<Account> accounts = new ArrayList<>();
    /**
     * Epoch milliseconds. It stays 0 until the first alarm the server accepts.
     */
    private long lastAlarmTime = 0;//время последней успешной отправки тревоги
    private long lastPingTime = 0;
    /**
     * Set only by requestTrackPeriods and cleared in its callback. While true, further period
     * requests are refused.
     */
    private boolean busy = false;//идет запрос периодов трека
    private Thread worker = null;//рабочий поток
    /**
     * Replaced as a whole by replaceObjects rather than edited in place, so keep no long-lived
     * reference to the map itself.
     */
    private Map<Long, Device> objectsById = new ConcurrentHashMap<>();
    private Map<Long, DeviceBase> hubsById = new ConcurrentHashMap<>();
    private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private int counter;//счетчик
    private static class ProfilePhotoLoader implements Runnable {
        private final String url;
        private final Context context;
        public ProfilePhotoLoader(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                // Does network I/O, so this runnable must run off the main thread, where Android
                // throws. Any failure, including a bad URL, is only printed, and no broadcast is
                // sent.
                Bitmap bmp = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                // The decoder returns null for data it cannot decode, and that null is stored and
                // announced like a real photo.
                Core.getInstance().setProfilePhoto(bmp);
                Intent intent = new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED");
                MyApp.sendLocal(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadPriceList() {
        ApiRequests.getInstance().getPriceList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.PRICE_LIST_RECEIVED");
                    JSONArray array = data.getJSONArray("list");
                    ConcurrentHashMap<String, Long> idByName = new ConcurrentHashMap<String, Long>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // Keys are item names and values are prices. With a repeated name, the
                        // later price replaces the earlier one.
                        idByName.put(json.getString("name"), json.getLong("price"));
                    }
                    // The whole map is replaced, not merged, so names missing from this reply
                    // disappear.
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
        ApiRequests.getInstance().notifyAppShared(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    // The pending sync id is reset to 0 only when the server accepts the share.
                    Core.getInstance().setPendingSyncId(0L);
                    MyApp.sendLocal(new Intent("Oblerex.Core.APP_SHARED"));
                } else {
                    Intent intent = new Intent("Oblerex.Core.APP_SHARE_FAILED");
                    intent.putExtra("error", data.getInt("error"));
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    private void replacePeriods(List<DeviceBase> list) {
        // Builds a fresh map and swaps the reference in one assignment. Readers see either the old
        // map or the complete new one, never a half-filled map. With duplicate ids the later entry
        // wins.
        Map<Long, DeviceBase> newMap = new ConcurrentHashMap<Long, DeviceBase>();
        for (DeviceBase hub : list) {
            newMap.put(hub.id, hub);
        }
        hubsById = newMap;
    }

    private void replaceObjects(List<Device> devices) {
        // Same whole-map swap as replacePeriods; with duplicate device ids the last device in the
        // list is kept.
        Map<Long, Device> newMap = new ConcurrentHashMap<Long, Device>();
        for (Device device: devices) {
            newMap.put(device.deviceId, device);
        }
        objectsById = newMap;
    }

	
	public void sendAlarm( String requestId, Double latitude, Double longitude, Double accuracy) {
        ApiRequests.getInstance().sendEmergencyAlert(requestId, latitude, longitude, accuracy, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.ALARM_SENT");
                    // Records wall-clock milliseconds when the server confirms the alarm, not when
                    // it was sent. A failed alarm leaves the previous time.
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
        ApiRequests.getInstance().setObjectHue(objectId, hue, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0L == data.getLong("result")) {
                    // OBJECT_COLOR_CHANGED is sent before the local object is updated, so its
                    // receivers may still read the old value. NEW_OBJECT_COLOR follows only if the
                    // object is known locally.
                    Intent intent = new Intent("Oblerex.Core.OBJECT_COLOR_CHANGED");
                    intent.putExtra("oid", objectId);
                    intent.putExtra("hue", hue);
                    MyApp.sendLocal(intent);
                    Device object = Core.getInstance().getObject(objectId);
                    if (object != null) {
                        // The hue is written into trackingMode on the local object.
                        object.trackingMode = hue;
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
        // Only one period request at a time. A second call returns false and sends nothing until
        // the pending callback clears busy.
        if (busy) return false;//занято
        busy = true;
        ApiRequests.getInstance().getObjectTrackPeriods(objectId, fromDate, toDate, timezone, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                try {
                    // Sleeps one second after the response and before busy is cleared. This keeps
                    // new period requests refused for that second and also delays the broadcast.
                    // Interruption only shortens the pause.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //NOP
                }
                // Cleared before any parsing, so a JSONException further down cannot leave busy
                // stuck at true.
                busy = false;
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("fromDate",fromDate);
                    intent.putExtra("toDate", toDate);
                    intent.putExtra("tz",timezone);
                    // The loaderGen value is echoed unchanged in both outcomes so receivers can
                    // match the reply to the call that made it.
                    intent.putExtra("loaderGen",loaderGen);
                    JSONArray array = data.getJSONArray("periods");
                    // Only the first period becomes the current task; any others are ignored. A
                    // success with an empty list falls through to the FAILED broadcast.
                    if (array.length() > 0) {
                        JSONObject p = array.getJSONObject(0);
                        SyncTask trackReport = OblerexHelper.parseTrackReport(p);
                        Core.getInstance().setCurrentTask(trackReport);
                        MyApp.sendLocal(intent);
                        return;
                    }
                }
                //ошибка или пустой список периодов
                Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
                // 9002 is sent whenever the server gives no error code, which includes a
                // successful reply with an empty period list.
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
        final AtomicReference<RouteReport> reference = new AtomicReference<>();//ссылка
        final Object lock = new Object();
        ApiRequests.getInstance().getObjectTrackPoints(objectId, fromDate, toDate, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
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
                    // Set before the notify below, so the waiting thread reads the report once it
                    // wakes. It stays null on the failure branch.
                    reference.set(report);//полученный объект задаем в ссылку
                } else {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_FAILED");
                    // Failures without a server error code are reported as error 0.
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid",objectId);
                    intent.putExtra("fromDate",fromDate);
                    intent.putExtra("toDate",toDate);
                    MyApp.sendLocal(intent);
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
        // Blocks the calling thread until the callback calls notifyAll. The result is null when
        // the server reports failure or the wait is interrupted, so callers must handle null. The
        // thread that delivers the callback cannot be this one, or the wait never ends.
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                //NOP
            }
        }
        return (reference.get());
    }

    public void purchasePremium(final long days) {
        ApiRequests.getInstance().buyPremiumAccount(days, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.PREMIUM_PURCHASED");
                    intent.putExtra("days", days);
                    // premiumUntil is read as epoch milliseconds. For example, 86400000 gives one
                    // day after 1970-01-01 UTC.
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
        ApiRequests.getInstance().activateObject(type, imei, name, coupon, dryRun, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.OBJECT_ACTIVATION_DONE");
                    intent.putExtra("type",type);
                    intent.putExtra("imei",imei);
                    intent.putExtra("name",name);
                    intent.putExtra("coupon",coupon);
                    intent.putExtra("dryRun",dryRun);
                    // Absent pricing fields are reported as 0, and an absent trialAllowed as
                    // false.
                    intent.putExtra("price",data.has("price") ? data.getLong("price") : 0);
                    intent.putExtra("originalPrice", data.has("originalPrice") ? data.getLong("originalPrice") : 0);
                    intent.putExtra("discount", data.has("discount") ? data.getLong("discount") : 0);
                    intent.putExtra("trialAllowed", data.has("trialAllowed") && data.getBoolean("trialAllowed"));
                    // A dry run only returns pricing. Only a real activation parses the returned
                    // object, stores it hidden and announces the list change.
                    if(!dryRun) {
                        Device object = OblerexHelper.parseDevice(data.getJSONObject("object"));
                        object.hidden = true;
                        Core.getInstance().editGeozone(object);
                        intent.putExtra("oid", object.deviceId);
                        // The list-update broadcast goes out before OBJECT_ACTIVATION_DONE, so
                        // receivers of the latter already see the new object.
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
        ApiRequests.getInstance().getActivationPriceList(new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0L == data.getLong("result")) {
                    List<ModelItem> list = new ArrayList<>();
                    JSONArray array = data.getJSONArray("priceList");
                    for (int i=0; i<array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // deviceType, name, price and imageUrl are required; a missing one throws
                        // out of the callback before any broadcast. Optional strings default to
                        // null and oldPrice to 0.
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
        ApiRequests.getInstance().findUnassignedObject(type, imei, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED");
                    intent.putExtra("type", type);
                    intent.putExtra("imei", imei);
                    JSONObject device = data.getJSONObject("device");
                    intent.putExtra("deviceId", device.getString("deviceId"));
                    // The ternary mixes long and null, so its type is Long and the Serializable
                    // overload of putExtra is used. Receivers must read connectedAt as a
                    // Serializable, not with getLongExtra. It is null when the field is absent.
                    intent.putExtra("connectedAt", device.has("connectedAt") ? device.getLong("connectedAt") : null);
                    intent.putExtra("sourceId", device.getInt("sourceId"));
                    intent.putExtra("firmware", device.has("firmware") ? device.getString("firmware") : null);
                    // Missing coordinates are sent as 0.0, which receivers cannot tell apart from
                    // a real zero.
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
        ApiRequests.getInstance().sendTextMessageToObject(objectId, text, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_SENT");
                    intent.putExtra("oid",objectId);
                    intent.putExtra("text",text);
                    // A success reply must carry mailId; without it the callback throws and
                    // nothing is broadcast.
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
        ApiRequests.getInstance().deleteObject(objectId, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
                JSONObject data = responseJson.getJSONObject("data");
                if (0 == data.getLong("result")) {
                    Intent intent = new Intent("Oblerex.Core.DELETE_OBJECT_OK");
                    // Removed locally before broadcasting, so receivers of DELETE_OBJECT_OK
                    // already see the object gone.
                    removeObject(objectId);
                    intent.putExtra("oid",objectId);
                    MyApp.sendLocal(intent);
                    MyApp.sendLocal(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
                } else {
                    // This failure action carries an ACTION_ prefix that the success action lacks;
                    // receivers must register this exact name.
                    Intent intent = new Intent("Oblerex.Core.ACTION_DELETE_OBJECT_FAILED");
                    intent.putExtra("error", data.has("error") ? data.getInt("error") : 0);
                    intent.putExtra("oid", objectId);
                    MyApp.sendLocal(intent);
                }
            }
        });
    }

    public void setBonusPoints(final long objectId, long amount) {
        ApiRequests.getInstance().setObjectBonusPoints(objectId, amount, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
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
        ApiRequests.getInstance().enableObjectStepCounter(objectId, enable, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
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
        ApiRequests.getInstance().enableObjectRemovalSensor(objectId, enable, new ResponseCallback() {
            @Override
            public void onResponse(PacketEnvelope request, JSONObject responseJson) throws JSONException {
                OblerexHelper.onServerResponse();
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
}
