/*
 * Full-screen viewer for one stored photo of a device record. onCreate loads the image from the
 * "uri" extra into an ImageView with pinch zoom, and wires rotate and save buttons that work on
 * whatever bitmap is currently displayed. The options menu either shares the same URI or asks to
 * delete the record. A confirmed delete shows a progress dialog and asks Core to remove the
 * record, and the result comes back as a local broadcast to a receiver that is registered only
 * while the screen is resumed. The progress dialog field is the state shared between the delete
 * request and that receiver.
 */
package ru.oblerex.asteriumapp.device_control.gallery;

import uk.co.senab.photoview.PhotoViewAttacher;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.HubObject;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class ImageViewActivity extends BaseActivity {

    /**
     * Read from the "oid" extra, 0 when absent; used to look up the device name and to address the
     * delete request.
     */
    private long objectId;
    /**
     * Record passed as the "mailRec" extra; its creation time names saved images and its id is the
     * one deleted.
     */
    private HubObject mailRecord;
    /**
     * Starts empty and becomes the device's name when Core knows the object; it names saved
     * images, apart from the toolbar title taken from the "label" extra.
     */
    private String label;

    private ImageView imageView;

    /**
     * Adds zoom and pan to imageView; it is updated after every change of the displayed image so
     * its bounds match the new picture.
     */
    private PhotoViewAttacher zoomHelper;

    private final DateFormat dateFormat = SimpleDateFormat.getInstance();

    /**
     * Kept so sharing sends the same source the viewer loaded.
     */
    private String imageUri;

    /**
     * Non-null only from a confirmed delete until the receiver dismisses it.
     */
    private AlertDialog progressDialog = null;
    private ImageViewDeleteReceiver deleteReceiver;

    /**
     * Registered only between onResume and onPause, so a delete result that arrives while paused
     * is not seen here. The progress dialog is dismissed first, and any dismiss error is swallowed
     * so the result is still handled: a deleted photo closes the screen, a failed delete stays.
     */
    private class ImageViewDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignored
                }
                progressDialog = null;
            }

            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_MAIL_DELETED":
                    finishWithResult();
                    break;
                case "Oblerex.Core.OBJECT_MAIL_DELETE_FAILED":
                    Toast.makeText(ImageViewActivity.this, errorMessage(intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * RESULT_OK is set only on this path, so the calling screen can tell that the record was
     * deleted.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    public ImageViewActivity() {
        label = "";
    }


    /**
     * Returns a new bitmap rotated by angle degrees; createBitmap sizes the output to the rotated
     * bounds, so a 400x300 source turned by 90 becomes 300x400, and the filter flag smooths the
     * resampled pixels.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getIntent().getStringExtra("label"));

        objectId = getIntent().getLongExtra("oid", 0);
        mailRecord = (HubObject) getIntent().getSerializableExtra("mailRec");

        imageView = (ImageView) findViewById(R.id.imageView);

        zoomHelper = new PhotoViewAttacher(imageView);

        // When Core has no device for this id the label stays empty, so a saved image's title then
        // starts with an underscore.
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            label = device.name;
        }
        imageUri = getIntent().getStringExtra("uri");

        imageView.setImageURI(Uri.parse(imageUri));
        zoomHelper.update();

        findViewById(R.id.btnRotateLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works from the drawable currently shown, so turns add up: two right turns give
                // 180 degrees.
                Bitmap sourceImg = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // -90 turns the image counter-clockwise; the right button below uses 90.
                Bitmap rotatedImg = rotateBitmap(sourceImg, -90);
                imageView.setImageBitmap(rotatedImg);
                zoomHelper.update();
            }
        });

        findViewById(R.id.btnRotateRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap sourceImg = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Bitmap rotatedImg = rotateBitmap(sourceImg, 90);
                imageView.setImageBitmap(rotatedImg);
                zoomHelper.update();
            }
        });

        // Saves the bitmap as displayed, including any rotation, to the device's image store, with
        // the label as its description.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // The title is the label, an underscore and the record's creation time
                    // formatted with the default locale format. Any exception here shows the
                    // failure toast instead of propagating.
                    MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, label + "_" + dateFormat.format(mailRecord.createdAt), label);

                    Toast.makeText(ImageViewActivity.this, R.string.abc_image_saved_to_gallery, Toast.LENGTH_SHORT).show();
                } catch (Exception exc) {
                    Toast.makeText(ImageViewActivity.this, R.string.abc_unable_to_save_image_to_gallery, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_share:
                shareImage();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }


    private void confirmDelete() {
        Utils.showConfirmDialogWithNegative(this,
                getString(R.string.abc_dialog_title_confirmation),
                getString(R.string.abc_confirm_image_deletion),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is stored before the request is sent, so a result that
                        // arrives after the call finds it and closes it.
                        progressDialog = OblerexHelper.createProgressDialog(ImageViewActivity.this, getString(R.string.abc_deleting), null, false, false);
                        progressDialog.show();
                        Core.getInstance().deleteObjectMail(objectId, mailRecord.id);
                    }
                }
        );
    }


    private void shareImage() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Shares the URI the viewer loaded, not the rotated bitmap on screen.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));

        Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.abc_share));
        // The chooser is started from the application context rather than this activity, and
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getAppContext().startActivity(chooserIntent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Each resume registers a fresh receiver that onPause unregisters, so delete results sent
        // while paused are not received.
        deleteReceiver = new ImageViewDeleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_MAIL_DELETED");
        filter.addAction("Oblerex.Core.OBJECT_MAIL_DELETE_FAILED");
        MyApp.registerLocal(deleteReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(deleteReceiver);
    }
}
