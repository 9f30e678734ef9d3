package ru.oblerex.asteriumapp.device_control.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.addwizard.PositionListener;
import ru.oblerex.asteriumapp.api.ObjectRequest;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.HubObject;
import ru.oblerex.asteriumapp.core.HubObjectList;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Shows the device's photos in a two-column grid, loads thumbnails in the background, and opens a
 * tapped photo through a file provider.
 */
public class GalleryActivity extends BaseActivity implements PositionListener {

    private List<HubObject> photos = new ArrayList<>();
    /**
     * Placeholder with no context. onCreate replaces it before the list is shown.
     */
    private GalleryAdapter adapter = new GalleryAdapter(null, photos, null);
    private String baseUrl;

    private Thread loaderThread = null;
    private long objectId;
    private AlertDialog progressDialog = null;

    private GalleryReceiver receiver;
    private HubObject selectedPhoto;

    /**
     * One shared file in the cache dir. Each opened photo overwrites it.
     */
    private String cachePath = MyApp.getAppContext().getCacheDir().getAbsolutePath() + "/image.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        objectId = getIntent().getLongExtra("oid", 0);

        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            android.support.v7.app.ActionBar bar = getSupportActionBar();
            bar.setTitle(device.name);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.btnCapturePhoto);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed when a CAPTURE_OBJECT_PHOTO_OK or _FAILED broadcast for this device
                // arrives.
                progressDialog = OblerexHelper.createProgressDialog(GalleryActivity.this, getString(R.string.abc_processing_request), null, false, false);
                progressDialog.show();

                Core.getInstance().captureObjectPhoto(objectId);
            }
        });

        RecyclerView listView = (RecyclerView) findViewById(R.id.listView);

        listView.setHasFixedSize(true);
        listView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new GalleryAdapter(this, photos, this);
        listView.setAdapter(adapter);

        findViewById(R.id.btnDisableCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showConfirmDialogWithNegative(GalleryActivity.this,
                        getString(R.string.abc_dialog_title_confirmation),
                        getString(R.string.abc_disable_gallery_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Turns camera support off in the device card and closes the
                                // gallery without waiting for a reply.
                                ObjectRequest objectRequest = new ObjectRequest("T_ENABLE_CAMERA_SUPPORT_IN_SETUP");
                                objectRequest.setCameraSupport(Boolean.valueOf(false));

                                Core.getInstance().changeObjectCard(objectId, objectRequest);

                                finish();
                            }
                        }
                );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader stays visible until the photo list arrives or fails.
        findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);

        receiver = new GalleryReceiver();
        IntentFilter i = new IntentFilter();
        i.addAction("Oblerex.Core.CAPTURE_OBJECT_PHOTO_OK");
        i.addAction("Oblerex.Core.CAPTURE_OBJECT_PHOTO_FAILED");

        i.addAction("Oblerex.Core.OBJECT_PHOTO_LIST_ARRIVED");
        i.addAction("Oblerex.Core.OBJECT_PHOTO_LIST_FAILED");

        i.addAction("Oblerex.Core.NEW_OBJECT_VOICE_MAIL");
        MyApp.registerLocal(receiver, i);


        // The list is requested on every resume, so returning to the screen reloads it.
        Core.getInstance().getObjectPhotoList(objectId, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops thumbnail loading while the screen is hidden. The next list reply starts it again.
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }

        MyApp.unregisterLocal(receiver);
    }

    /**
     * Downloads missing thumbnails one by one on a worker thread. Any running loader is
     * interrupted first, so only one fills the list.
     */
    private void loadThumbnails() {
        if (loaderThread != null)
            loaderThread.interrupt();
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (HubObject photo : new ArrayList<>(photos)) { // a copy: the UI thread changes the list
                    // The flag is checked only between photos. A download in progress finishes
                    // before the loop stops.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Photos that already have a thumbnail are skipped, so a rerun downloads only
                    // what is missing. Photos without a description have no URL and are skipped
                    // too.
                    if (photo.thumbnail == null && photo.description != null) {
                        photo.thumbnail = Utils.downloadBitmap(baseUrl + photo.description);
                        // Adapter updates must run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
        loaderThread.start();
    }

    @Override
    public void onItemClick(int position) {
        // Taps on photos whose thumbnail has not loaded yet are ignored.
        HubObject hubObject = photos.get(position);
        if (hubObject.thumbnail != null) {
            // Kept so the permission result and the activity result refer to the same photo.
            selectedPhoto = hubObject;
            shareImage(hubObject);
        }
    }

    private void shareImage(HubObject hubObject) {

        // True only when neither storage permission is granted. With either one granted, the image
        // is written.
        boolean writeGranted = ContextCompat.checkSelfPermission(GalleryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(GalleryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (writeGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                OblerexHelper.showConfirmDialog(GalleryActivity.this,
                        getString(R.string.abc_perm_image_ext_storage),
                        new BooleanCallback() {
                            @Override
                            public void onResult(boolean playSound) {
                                // Request code 110 sends the answer to onRequestPermissionsResult.
                                if (playSound)
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 110);
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 110);
            }
            // Nothing opens now. onRequestPermissionsResult retries with selectedPhoto once the
            // permissions are granted.
            return;
        } else {
            try {
                File file = new File(cachePath);
                file.delete();
                FileOutputStream out = new FileOutputStream(file);
                // The thumbnail, not a full image, is stored as JPEG at quality 100.
                hubObject.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                file = new File(cachePath);

                // The authority must match the provider declared for this package, or
                // getUriForFile throws.
                Uri bmpUri = FileProvider.getUriForFile(GalleryActivity.this,
                        getApplicationContext().getPackageName() + ".core.file_providers.OblerexImageFileProvider",
                        file);

                // This is the device name set in onCreate, or the default title when the device
                // was not found.
                String imageTitle = getSupportActionBar().getTitle().toString();

                OblerexHelper.openImageView(GalleryActivity.this, bmpUri.toString(), imageTitle, hubObject, objectId);

            } catch (Exception e) {
                // Failures are only logged, and the tap has no visible effect.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 110: {
                boolean success = true;
                // Every result must be granted. An empty array leaves success true, and shareImage
                // then checks the permissions again itself.
                for (int r : grantResults)
                    success = success && r == PackageManager.PERMISSION_GRANTED;
                if (success) {
                    shareImage(selectedPhoto);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println(9810 + " == " + requestCode);
        // Only request 9810 is handled here. An OK result removes the selected photo from the
        // grid.
        if (9810 == requestCode) {
            System.out.println(Activity.RESULT_OK + " == " + resultCode);
            if (Activity.RESULT_OK == resultCode) {
                System.out.println(selectedPhoto != null);
                if (selectedPhoto != null) {
                    int indexof = photos.indexOf(selectedPhoto);
                    System.out.println("indexof = " + indexof);
                    // Ids are compared as well, because indexOf matches by equals.
                    if (indexof > -1 && selectedPhoto.id == photos.get(indexof).id) {
                        photos.remove(indexof);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    private class GalleryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_PHOTO_LIST_ARRIVED":

                    System.out.println(" >>> photo LIST arrived");

                    // Replies for other devices are ignored.
                    if (objectId == intent.getLongExtra("oid", 0)) {
                        findViewById(R.id.btnCapturePhoto).setVisibility(View.VISIBLE);
                        findViewById(R.id.loaderFrag).setVisibility(View.GONE);

                        baseUrl = intent.getStringExtra("baseUrl");
                        // The list reference changes, so a new adapter is built. The old adapter
                        // would still show the previous list.
                        photos = ((HubObjectList) intent.getSerializableExtra("list")).getItems();
                        findViewById(R.id.paneNoImages).setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);

                        System.out.println(" >>> photos: " + photos.size());

                        adapter = new GalleryAdapter(GalleryActivity.this, photos, GalleryActivity.this);
                        ((RecyclerView) findViewById(R.id.listView)).setAdapter(adapter);

                        // Starts thumbnail downloads for the new list and interrupts any earlier
                        // loader.
                        loadThumbnails();
                    }
                    break;

                case "Oblerex.Core.OBJECT_PHOTO_LIST_FAILED":
                    findViewById(R.id.btnCapturePhoto).setVisibility(View.VISIBLE);
                    findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                    findViewById(R.id.paneNoImages).setVisibility(View.VISIBLE);
                    break;

                case "Oblerex.Core.NEW_OBJECT_VOICE_MAIL":
                    if (intent.getLongExtra("oid", 0) == objectId) {
                        HubObject mail = (HubObject) intent.getSerializableExtra("mail");

                        // Only items with a description are added, since the description forms the
                        // thumbnail URL.
                        if (mail.description != null) {
                            baseUrl = intent.getStringExtra("baseUrl");
                            // The newest item goes to the front of the grid.
                            photos.add(0, mail);
                            adapter.notifyDataSetChanged();
                            findViewById(R.id.btnCapturePhoto).setVisibility(View.VISIBLE);
                            findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                            findViewById(R.id.paneNoImages).setVisibility(View.GONE);
                            loadThumbnails();
                        }
                    }
                    break;

                case "Oblerex.Core.CAPTURE_OBJECT_PHOTO_OK":
                // Both outcomes share the dialog handling. Only the toast differs.
                case "Oblerex.Core.CAPTURE_OBJECT_PHOTO_FAILED":
                    if (intent.getLongExtra("oid", 0) == objectId) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (intent.getAction().equals("Oblerex.Core.CAPTURE_OBJECT_PHOTO_OK")) {
                            Toast.makeText(GalleryActivity.this, R.string.abc_photo_will_soon_appear_in_gallery, Toast.LENGTH_SHORT).show();
                        } else {
                            // 0 when the broadcast carries no error code.
                            int err = intent.getIntExtra("error", 0);
                            Toast.makeText(
                                    GalleryActivity.this,
                                    errorMessage(err),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                    break;
            }
        }
    }
}
