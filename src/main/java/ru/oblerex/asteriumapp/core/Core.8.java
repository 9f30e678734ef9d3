package ru.oblerex.asteriumapp.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.model.CachedObject;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.store.PrefsStore;
import ru.oblerex.dialog.OblerexApp;

public class Core {

    private final static Core instance = new Core();

    private int counter;
    private long currentHubId;
    private String currentKey;
    private Set<Long> selectedIds = new HashSet<>();

    private Set<Long> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private List<Account> accounts = new ArrayList<>();
    private Map<Long, CachedObject> geozones = new ConcurrentHashMap<>();
    private Map<Long, Long> objectHubIds = new ConcurrentHashMap<>();
    private boolean paused = false;
    private PrefsStore myProfile = null;

    private Map<Long, Device> objectsById = new ConcurrentHashMap<>();
    private Map<Long, DeviceBase> hubsById = new ConcurrentHashMap<>();

    private void addItem(final Account item) {
        accounts.add(item);
    }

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

    private int showNotification(final NotificationCompat.Builder builder, final String senderPhotoUrl) {
        builder.setDefaults(-1);
        final int notificationId = OblerexApp.nextId();
        final NotificationManager notificationManager = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT > 10) {
            final Bitmap bitmap = getStore().getBitmap(senderPhotoUrl);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                notificationManager.notify(notificationId, builder.build());
            } else {

                final BitmapCallback callback =
                        new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(final String photoUrl, final Bitmap bitmap) {
                                /* Only attach the photo that was requested */
                                if (senderPhotoUrl.equals(photoUrl)) {
                                    builder.setLargeIcon(bitmap);
                                    notificationManager.notify(notificationId, builder.build());
                                }
                            }
                        };

                /* Load the sender photo and show the notification once it arrives */
                fetchUserProfile(MyApp.getContext(), null, callback, senderPhotoUrl);
            }
        } else /* Old platforms: show the notification without a large icon */
            notificationManager.notify(notificationId, builder.build());

        return notificationId;
    }

    private void broadcastUpdate(final Device object, final String action) {
        broadcastUpdateWithData(object, action, null);
    }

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

    public boolean containsId(final long id) {
        return selectedIds.contains(id);
    }

    public Map<Long, CachedObject> getObjectsById() {
        return geozones;
    }

    public CachedObject getCachedObject(long id) {
        return geozones.get(id);
    }

    public int getObjectCount() {
        return geozones.size();
    }

    public void setState(long objectId, long hubId) {
        if (0 == hubId) objectHubIds.remove(Long.valueOf(objectId));
        else objectHubIds.put(objectId, hubId);

        saveObjectIndex();
    }

    public long getState(long objectId) {
        final Long hubId = objectHubIds.get(objectId);
        return hubId == null ? 0l : hubId;
    }

    public long cycleState(final long objectId) {
        /* Advance through states 0..3; state 1 is skipped for devices without wifiTs */
        long hubId = (getState(objectId) + 1) % 4;

        if (1 == hubId) {
            final Device device = getObject(objectId);
            if (device != null && device.wifiTs == null) {
                hubId = (hubId + 1) % 4;
            }
        }

        setState(objectId, hubId);
        saveObjectIndex();
        return hubId;
    }

    public boolean isPaused() {
        return paused;
    }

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

                Core.getInstance().setProfilePhoto(bitmap);

                /* Notify listener */
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));

                System.out.println(">>>>>>>> POST PHOTO");

                final HttpURLConnection httpConn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                httpConn.setRequestMethod("POST");
                final String boundary = UUID.randomUUID().toString();
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                httpConn.setDoOutput(true);

                httpConn.getOutputStream().write(("--" + boundary+"\r\n").getBytes());
                httpConn.getOutputStream().write(("Content-Disposition: form-data; name=\"photo\";filename=\"photo.png\"\r\n").getBytes());
                httpConn.getOutputStream().write(("Content-Type: image/png\r\n").getBytes());
                httpConn.getOutputStream().write(("\r\n").getBytes());

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, httpConn.getOutputStream());

                httpConn.getOutputStream().write(("\r\n--" + boundary + "--\r\n").getBytes());

                httpConn.getOutputStream().flush();

                System.out.println(">>>>>>>> POST PHOTO FINISHED <<<<<< " + httpConn.getResponseCode());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class ProfilePhotoLoader implements Runnable {

        private final Context context;
        private final String url;

        public ProfilePhotoLoader(final Context context, final String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                final URL url = new URL(this.url);
                final URLConnection conn = url.openConnection();
                final InputStream body = conn.getInputStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(body);

                Core.getInstance().setProfilePhoto(bitmap);

                /* Notify listener */
                MyApp.sendLocal(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class CoreBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.DISCONNECTED":
                    getInstance().stopWorker();
                    break;
                case "Oblerex.Wire.CONNECTED": {
                    getInstance().refreshAll();
                    if (RegistrationIntentService.token != null) {
                        getInstance().enablePush(RegistrationIntentService.token);
                        RegistrationIntentService.token = null;
                    }

                    /* Download the profile photo if its URL was provided */
                    final String imageURL = intent.getStringExtra("photoUrl");

                    if (imageURL != null) {
                        new Thread(new ProfilePhotoLoader(context, imageURL)).start();
                    }

                    final String imageUploadURL = intent.getStringExtra("photoUploadUrl");

                    if (imageUploadURL != null && getInstance().getAuthKey() != null) {
                        new Thread(new PhotoUploadTask(context, imageUploadURL, getInstance().getAuthKey())).start();
                    }

                    break;
                }
                case "android.net.conn.CONNECTIVITY_CHANGE":
                default:
                    break;
            }
        }
    }
}
