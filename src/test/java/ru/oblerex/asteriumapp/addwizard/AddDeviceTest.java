/*
 * Walks through adding a tracker: from the drawer or the empty-account intro into the wizard,
 * picking a model from the price list, typing or scanning an IMEI, the SMS setup step, the search
 * page, and a purchase or free activation. The wizard is an AddTrackerActivity whose ViewPager
 * page marks the step: 1 for the IMEI, 2 for SMS, 3 for search and buy, and 4 for done. Results
 * from child screens are passed back by hand with receiveResult. The helpers at the end find
 * buttons by label on the visible page, read dialog texts and build camera frames. Two shadows
 * give the barcode scanner a working preview surface and expose the camera it opened.
 */
package ru.oblerex.asteriumapp.addwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblerex.asteriumapp.DrawerTest.clickDrawerItem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.AppPrefs;

/** Adding a device: the hardware-tracker wizard and the barcode scanner. The G36 watch form is in WatchBuildTest. */
public class AddDeviceTest extends AppTestCase {
    /**
     * Balances are compared as multiples of this, so 700 coins is 700 * COIN = 7,000,000.
     */
    private static final long COIN = 10_000;  // the app counts money in ten-thousandths of a coin
    /**
     * The server sells this IMEI as a paid activation at 300 coins, while the next one is
     * activated free.
     */
    private static final String PAID_GT06 = "862000000000001";
    private static final String TRIAL_GT06 = "862000000000003";

    @Test
    public void drawerAddDeviceRunsWizardAndPaidActivationReturnsTheNewObjectToTheMap() throws Exception {
        MapsActivity map = loginDemo();
        AddTrackerActivity wizard = openWizardFromDrawer(map);
        pickModel(wizard, "GT06");

        typeImeiAndNext(wizard, PAID_GT06);
        // A valid IMEI moves the wizard to page 2, the SMS step, which shows the text to send to
        // the tracker.
        assertEquals(2, page(wizard));
        assertEquals("APN,internet#", text(wizard, R.id.lbSmsContent));
        // Drains every intent started so far, so the next one read is the SMS intent.
        while (shadowOf(wizard).getNextStartedActivity() != null) { }
        wizard.findViewById(R.id.btnSendSms).performClick();
        // The SEND intent is only started once the confirm dialog is accepted.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Intent sms = nextStarted(wizard);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("APN,internet#", sms.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one intent was started for the send.
        assertNull(shadowOf(wizard).getNextStartedActivity());  // one SMS screen, not two

        clickText(wizard, "Next");
        // Next leads to page 3, where the tracker is looked up. awaitFound waits until it is found
        // and the buy button shows.
        Button buy = awaitFound(wizard);
        assertTrue(text(wizard, R.id.lbTs).startsWith("Last connected"));
        assertNotNull(wizard.getSupportFragmentManager().findFragmentById(R.id.map));
        // The price fills in after the button appears, and for the paid tracker it starts with
        // 300.
        await(() -> buy.getText().toString().startsWith("300"));
        buy.performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // After the confirmed purchase the wizard reaches page 4.
        await(() -> page(wizard) == 4);

        // The new object is found as the one whose id exceeds 104.
        Device added = Core.getInstance().getObjects().values().stream().filter(d -> d.deviceId > 104).findFirst().get();
        assertEquals("0001", added.name);  // named by the IMEI's tail
        assertEquals(PAID_GT06, text(wizard, R.id.lbImei));
        clickText(wizard, "Finish");
        // Finish returns the new object's id as the oid extra.
        Intent result = shadowOf(wizard).getResultIntent();
        assertEquals(added.deviceId, result.getLongExtra("oid", 0));
        // Handing that result to the map makes the new object the active one in preferences.
        shadowOf(map).receiveResult(new Intent(map, AddTrackerActivity.class), Activity.RESULT_OK, result);
        assertEquals(added.deviceId, AppPrefs.getInstance().getActiveOid());
        // The hub balance settles at 700 coins, which is 7,000,000 in the app's units.
        await(() -> Core.getInstance().getFirstHub().balance == 700 * COIN);
    }

    @Test
    @Config(shadows = {LiveSurfaceView.class, RecordingCamera.class})
    public void scanOnTheFirstStepReadsTheBarcodeFromCameraFramesAndGoesOnToTheModelList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device a camera feature, the camera permission and one back camera rotated 90
        // degrees, so BarCodeActivity can open a preview.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        AddTrackerActivity wizard = openWizardFromDrawer(loginDemo());
        clickText(wizard, "Scan QR code");
        Intent scanIntent = nextStarted(wizard);
        assertEquals(BarCodeActivity.class.getName(), scanIntent.getComponent().getClassName());
        BarCodeActivity scanner = open(BarCodeActivity.class, scanIntent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // lays the preview out
        // The preview is the first child of the cameraPreview frame. Emitting surfaceChanged at
        // its laid-out size is what lets the scanner start the camera preview.
        SurfaceView preview = (SurfaceView) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        ((LiveSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());

        // RecordingCamera kept the Camera the app opened, and its shadow lets the test push frames
        // into the app's preview callback.
        ShadowCamera camera = Shadow.extract(RecordingCamera.opened);
        assertTrue(camera.isPreviewing());
        // Frames are built at the preview size the app configured, so their buffer length matches
        // what the decoder expects.
        Camera.Size size = RecordingCamera.opened.getParameters().getPreviewSize();
        camera.invokePreviewCallback(frame(null, size.width, size.height));  // no code in sight: it goes on
        assertFalse(scanner.isFinishing());
        // A frame carrying the trial IMEI as a barcode makes the scanner finish.
        camera.invokePreviewCallback(frame(TRIAL_GT06, size.width, size.height));
        assertTrue(scanner.isFinishing());

        // The scanner's result code and intent are handed back to the wizard by hand.
        shadowOf(wizard).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(TRIAL_GT06, wizard.imei);
        // With the IMEI set from the scan, the wizard goes straight on to the model list.
        assertEquals(WizardObjectListActivity.class.getName(), nextStarted(wizard).getComponent().getClassName());
    }

    @Test
    public void mapIntroOpensTheListItselfAndTheWizardRefusesAShortImeiABadCouponMissingFundsAndATakenTracker() throws Exception {
        MapsActivity map = login("bob");  // balance 50, no devices
        // An account without devices shows the add-device intro pane on the map.
        await(() -> map.findViewById(R.id.paneAddDeviceIntro).getVisibility() == View.VISIBLE);
        clickText(map, "Add another device");
        Intent next = nextStarted(map);
        // From the intro, the wizard is asked through showList to open the model list itself.
        assertTrue(next.getBooleanExtra("showList", false));
        AddTrackerActivity wizard = open(AddTrackerActivity.class, next);
        pickModelFromOpenList(wizard, nextStarted(wizard), "GT06");

        // A one-digit IMEI is refused with a dialog, and the wizard stays on page 1.
        typeImeiAndNext(wizard, "8");
        assertEquals(1, page(wizard));
        assertEquals("Please enter the device IMEI.", message(ShadowAlertDialog.getLatestAlertDialog()));

        typeImeiAndNext(wizard, PAID_GT06);
        clickText(wizard, "Next");
        Button buy = awaitFound(wizard);
        ((EditText) wizard.findViewById(R.id.teCoupon)).setText("BOGUS");
        // The coupon is checked after a delay, so each poll advances the main looper 50 ms until
        // the reason label shows.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return wizard.findViewById(R.id.lbCouponReason).getVisibility() == View.VISIBLE;
        });
        assertEquals("Invalid coupon code.", text(wizard, R.id.lbCouponReason));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.imgCouponFail).getVisibility());
        // A rejected coupon hides the buy button.
        assertEquals(View.GONE, buy.getVisibility());

        ((EditText) wizard.findViewById(R.id.teCoupon)).setText("WELCOME50");
        // A valid coupon lowers the price from 300 to 150 coins, and the buy button shows it
        // again.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return buy.getVisibility() == View.VISIBLE && buy.getText().toString().startsWith("150");
        });
        buy.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With 50 coins against a price of 150, the purchase is refused. The wizard stays on page
        // 3 and no object is added.
        assertEquals("Not enough funds: this purchase costs 150 coins.", message(dialog));
        assertEquals(3, page(wizard));
        assertTrue(Core.getInstance().getObjects().isEmpty());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((EditText) wizard.findViewById(R.id.teCoupon)).setText("WELCOME5");  // and leaves the page at once
        clickText(wizard, "Back");
        clickText(wizard, "Back");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));  // the coupon check falls due without its page
        // demo's car: the search page, resumed beside the settings page, looks it up at once
        typeImeiAndNext(wizard, "862000000000103");
        // An IMEI already registered is refused, and the wizard is back on page 1.
        await(() -> "This device is already registered.".equals(message(ShadowAlertDialog.getLatestAlertDialog()))
                && page(wizard) == 1);
    }

    @Test
    public void aTrialTrackerIsActivatedFreeWithoutAPurchase() throws Exception {
        MapsActivity map = login("bob");
        await(() -> map.findViewById(R.id.paneAddDeviceIntro).getVisibility() == View.VISIBLE);
        clickText(map, "Add another device");
        AddTrackerActivity wizard = open(AddTrackerActivity.class, nextStarted(map));
        pickModelFromOpenList(wizard, nextStarted(wizard), "GT06");

        typeImeiAndNext(wizard, TRIAL_GT06);
        clickText(wizard, "Next");
        awaitFound(wizard);
        // the user swipes the pages back to the first one, then presses Back: the wizard goes to the SMS step
        ((ViewPager) wizard.findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        wizard.onBackPressed();
        idle();
        // Back from page 0 lands on page 2, the SMS step.
        assertEquals(2, page(wizard));
        assertEquals("APN,internet#", text(wizard, R.id.lbSmsContent));
        clickText(wizard, "Next");
        Button buy = awaitFound(wizard);
        // A trial tracker gets no coupon pane, and its buy button reads Next instead of a price.
        assertEquals(View.GONE, wizard.findViewById(R.id.paneCoupon).getVisibility());
        await(() -> "Next".contentEquals(buy.getText()));
        buy.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);  // activating: no purchase asked
        await(() -> page(wizard) == 4);
        assertEquals(1, Core.getInstance().getObjects().size());
        // The balance stays at 50 coins, so the activation charged nothing.
        assertEquals(50 * COIN, Core.getInstance().getFirstHub().balance);
    }

    @Test
    public void aPriceListRowReusedForAModelWithoutAPhotoShowsNoPhoto() throws Exception {
        AddTrackerActivity wizard = openWizardFromDrawer(loginDemo());
        wizard.findViewById(R.id.btnSelectFromList).performClick();
        WizardObjectListActivity list = open(WizardObjectListActivity.class, nextStarted(wizard));
        RecyclerView rv = list.findViewById(R.id.listView);
        // Two models are built by hand, and only the first gets a photo, an 8x8 bitmap.
        ModelItem withPhoto = new ModelItem("GT06", "Generic", "GT06N", "gt06", 300 * COIN, 0, null, "");
        ModelItem withoutPhoto = new ModelItem("TK102", "Generic", "TK102", "tk102", 250 * COIN, 0, null, "");
        withPhoto.icon = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        PriceListAdapter adapter = new PriceListAdapter(list, java.util.Arrays.asList(withPhoto, withoutPhoto), list);
        // One holder is bound first to the model with a photo and then to the one without, the way
        // RecyclerView recycles rows, so a rebind must clear the old photo.
        PriceViewHolder row = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(row, 0);
        assertNotNull(row.photo.getDrawable());
        adapter.bindViewHolder(row, 1);  // the row scrolled away is reused for the next model
        assertNull(row.photo.getDrawable());
    }

    // ------------------------------------------------------------------ steps

    private AddTrackerActivity openWizardFromDrawer(MapsActivity map) throws Exception {
        // The drawer is only used once the objects have arrived.
        await(() -> !Core.getInstance().getObjects().isEmpty());
        clickDrawerItem(map, 12);
        Intent next = nextStarted(map);
        assertEquals(AddTrackerActivity.class.getName(), next.getComponent().getClassName());
        // Because the default here is true, the assertion fails if the extra is missing, so the
        // drawer must pass showList as false explicitly.
        assertFalse(next.getBooleanExtra("showList", true));
        return open(AddTrackerActivity.class, next);
    }

    private void pickModel(AddTrackerActivity wizard, String deviceType) throws Exception {
        // The first page's list button opens the price list.
        wizard.findViewById(R.id.btnSelectFromList).performClick();
        pickModelFromOpenList(wizard, nextStarted(wizard), deviceType);
    }

    /** Picks the model on the price list the wizard opened, once its images have arrived. */
    private void pickModelFromOpenList(AddTrackerActivity wizard, Intent listIntent, String deviceType) throws Exception {
        assertEquals(WizardObjectListActivity.class.getName(), listIntent.getComponent().getClassName());
        WizardObjectListActivity list = open(WizardObjectListActivity.class, listIntent);
        RecyclerView rv = list.findViewById(R.id.listView);
        // The price list must hold exactly three models.
        await(() -> rv.getAdapter().getItemCount() == 3);
        View chosen = null;
        // Keeps the last of the three rows whose name begins with the device type. chosen stays
        // null if none matches.
        for (int i = 0; i < 3; i++) {
            View row = row(rv, i);
            if (((TextView) row.findViewById(R.id.lbName)).getText().toString().startsWith(deviceType)) {
                chosen = row;
            }
        }
        View row = chosen;
        // The row is tapped only after its photo has loaded, and the list then holds the image in
        // selectedImage.
        await(() -> ((android.widget.ImageView) row.findViewById(R.id.imgPhoto)).getDrawable() != null);
        row.performClick();
        assertTrue(list.isFinishing());
        assertNotNull(WizardObjectListActivity.selectedImage);
        // The list's result is handed back by hand, and the wizard then lands on page 1 with the
        // chosen model.
        shadowOf(wizard).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(1, page(wizard));
        assertEquals(deviceType, wizard.model.deviceId);
    }

    private static void typeImeiAndNext(AddTrackerActivity wizard, String imei) {
        ((EditText) wizard.findViewById(R.id.teImei)).setText(imei);
        wizard.findViewById(R.id.btnNext).performClick();
        idle();
    }

    private static Button awaitFound(AddTrackerActivity wizard) throws Exception {
        // Waits for page 3 with the found bar first, then separately for the buy button, which can
        // appear later.
        await(() -> page(wizard) == 3 && wizard.findViewById(R.id.foundBar).getVisibility() == View.VISIBLE);
        Button buy = wizard.findViewById(R.id.btnBuy);
        await(() -> buy.getVisibility() == View.VISIBLE);
        return buy;
    }

    // ------------------------------------------------------------------ what the user sees and taps

    private static int page(AddTrackerActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.viewpager)).getCurrentItem();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        // Reads the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button, then flushes the looper so the dialog's action runs.
     */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the shown button with this label (on the wizard: the one on the current page). */
    static void clickText(Activity a, String label) {
        View root = a.getWindow().getDecorView();
        // Every laid-out pager page is in the view tree, so on the wizard the search is confined
        // to the fragment that is user-visible and whose view is a direct child of the pager.
        // Otherwise a same-labelled button on a neighbouring page could match.
        if (a instanceof AddTrackerActivity) {
            ViewPager pager = a.findViewById(R.id.viewpager);
            root = ((AddTrackerActivity) a).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getUserVisibleHint() && f.getView() != null && f.getView().getParent() == pager)
                    .findFirst().get().getView();
        }
        Button button = findButton(root, label);
        // The label is the failure message when no button is found.
        assertNotNull(label, button);
        button.performClick();
        idle();
    }

    private static Button findButton(View v, String label) {
        // The search is depth first and returns the first Button with exactly this text that is
        // shown, meaning it and all its ancestors are visible.
        if (v instanceof Button && label.contentEquals(((Button) v).getText()) && v.isShown()) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(RecyclerView rv, int position) throws Exception {
        // Polls, advancing the main looper 20 ms each time, until RecyclerView has laid out a
        // holder for the position.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    // ------------------------------------------------------------------ the camera, a device

    /** A preview frame (NV21): white, with the code (if any) as a Code 128 barcode across its middle. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // so the buffer is width*height*3/2 bytes. For example, 640x480 gives 460,800.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte is set to 0xFF, so the luminance plane is white and the chroma bytes are
        // filled too.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        if (code == null) {
            return frame;
        }
        // The barcode is rendered at full width and half the height, then written into the
        // luminance plane starting a quarter of the way down, so it is centred vertically. Set
        // modules become black, with luminance 0.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, width, height / 2);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(y + height / 4) * width + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The platform camera shadow, remembering the camera the app opened. */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * It is only assigned in open and is static, so the test can read it after the app has
         * opened the camera.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // Delegates to ShadowCamera's open and keeps the camera it returns.
            opened = ShadowCamera.open();
            return opened;
        }
    }

    /** A SurfaceView whose holder has a surface, as on a device (Robolectric's fake holder has none). */
    @Implements(SurfaceView.class)
    public static class LiveSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, always returning the same Surface, so the app's getHolder
         * and the test's getFakeSurfaceHolder work on one object.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // The app's SurfaceView gets this holder, whose surface is not null.
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
