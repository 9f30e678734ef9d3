/*
 * Checks the watch build from a demo login: which map and drawer controls are absent, and how the
 * G36 add form behaves when the drawer opens it. openForm clicks the drawer item, takes the
 * started intent and builds the form from it, and fillWatch types the form's three fields. The
 * tests then press "Add device" and watch two things: the form's dialogs, and Core's object map. A
 * success shows up twice, as a dialog message and as one more entry in Core after the objects
 * reload. Confirming that dialog finishes the form and hands the new object's id back under "oid".
 */
package ru.oblerex.asteriumapp.addwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblerex.asteriumapp.DrawerTest.clickDrawerItem;
import static ru.oblerex.asteriumapp.DrawerTest.drawerOffers;
import static ru.oblerex.asteriumapp.addwizard.AddDeviceTest.clickText;
import static ru.oblerex.asteriumapp.addwizard.AddDeviceTest.confirm;
import static ru.oblerex.asteriumapp.addwizard.AddDeviceTest.message;
import static ru.oblerex.asteriumapp.addwizard.AddDeviceTest.text;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.watch.AddDeviceActivity;
import ru.oblerex.dialog.Utils;

/**
 * The G36 watch build (mvn test -Pwatch: its overlay makes the string "type" "watch"): the map and
 * drawer drop what a watch account has no use for, and "add device" opens the G36 form.
 */
public class WatchBuildTest extends AppTestCase {

    /** The G36 form as the watch build's map opens it from the drawer's "add device". */
    private AddDeviceActivity openForm(MapsActivity map) throws Exception {
        // The test framework does not launch the intent that the drawer item starts; nextStarted
        // takes it off the map's queue and open builds the screen from it.
        clickDrawerItem(map, 12);
        Intent next = nextStarted(map);
        // Compares by class name, so a drawer item that leads anywhere else fails here with a
        // clear message rather than later inside open.
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        return open(AddDeviceActivity.class, next);
    }

    /**
     * Sets all three fields on every call, so each call replaces whatever the last one left. The
     * validation test relies on this to try one bad value at a time, and an empty string leaves a
     * field blank.
     */
    private static void fillWatch(AddDeviceActivity form, String name, String id, String phone) {
        ((EditText) form.findViewById(R.id.teName)).setText(name);
        ((EditText) form.findViewById(R.id.teDeviceId)).setText(id);
        ((EditText) form.findViewById(R.id.tePhone)).setText(phone);
    }

    /**
     * The new watch reaches Core only after the objects reload, so the test waits on the size of
     * the object map as well as on the dialog.
     */
    @Test
    public void g36FormFromTheDrawerAddsTheWatchWhichAppearsAfterTheObjectsReloadAndSendsTheSetupSms() throws Exception {
        assertTrue(Utils.isWatch());
        MapsActivity map = loginDemo();
        // Waiting for object 103 makes sure the load done at login has finished before the size is
        // taken. Without it, that load could supply the extra object the later wait counts.
        await(() -> Core.getInstance().getObjects().containsKey(103L));
        assertEquals(View.GONE, map.findViewById(R.id.btnPanicAlert).getVisibility());
        assertFalse(drawerOffers(map, 4));  // no friends, hubs or self-tracking in this build
        assertFalse(drawerOffers(map, 3));
        int before = Core.getInstance().getObjects().size();
        AddDeviceActivity form = openForm(map);
        fillWatch(form, "Second watch", "3600000001", "+70000000555");
        clickText(form, "Add device");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "The device has been added.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        await(() -> Core.getInstance().getObjects().size() == before + 1);
        // The filter assumes the new watch is the only object with an id above 104; get() throws
        // when nothing matches.
        Device watch = Core.getInstance().getObjects().values().stream().filter(d -> d.deviceId > 104).findFirst().get();
        assertEquals("Second watch", watch.name);

        // Drains every activity started so far, so the next started intent is the one the SMS
        // button starts and not an earlier screen.
        while (shadowOf(form).getNextStartedActivity() != null) { }
        clickText(form, "Send setup SMS");
        Intent sms = nextStarted(form);
        // The setup command travels as the text extra, and the phone typed into the form travels
        // as the "address" extra.
        assertEquals("pw,123456,ts#", sms.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("+70000000555", sms.getStringExtra("address"));

        // Pressing the dialog's positive button finishes the form with the new watch's id. Because
        // getLongExtra defaults to 0, a missing extra fails the comparison.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(form.isFinishing());
        assertEquals(watch.deviceId, shadowOf(form).getResultIntent().getLongExtra("oid", 0));
    }

    /**
     * The form is paused between the request and the answer. When it is shown again, the outcome
     * must be on screen: no progress dialog left, and the result dialog up.
     */
    @Test
    public void g36FormCoveredWhileTheWatchIsAddedShowsTheResultWhenShownAgain() throws Exception {
        MapsActivity map = loginDemo();
        await(() -> Core.getInstance().getObjects().containsKey(103L));
        AddDeviceActivity form = openForm(map);
        fillWatch(form, "Second watch", "3600000001", "");
        form.onClickAdd(null);  // the "Add device" button; another screen covers the form before the answer comes
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(form);
        // Waits on Core rather than on a dialog, because the form is paused while the answer
        // arrives.
        await(() -> Core.getInstance().getObjects().values().stream().anyMatch(d -> "Second watch".equals(d.name)));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(form);
        idle();
        // Only progress dialogs that are still showing count, so one that was dismissed earlier
        // does not fail the check.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("The device has been added.", message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(form.isFinishing());
        Device watch = Core.getInstance().getObjects().values().stream().filter(d -> "Second watch".equals(d.name)).findFirst().get();
        assertEquals(watch.deviceId, shadowOf(form).getResultIntent().getLongExtra("oid", 0));
    }

    /**
     * The first two cases are checked locally and write to lbError at once, so they need no wait.
     * The last two go to the server and answer in a dialog.
     */
    @Test
    public void g36FormRefusesAMissingNameAShortIdATakenIdAndAnUnknownId() throws Exception {
        AddDeviceActivity form = openForm(loginDemo());
        fillWatch(form, "", "3600000001", "");
        clickText(form, "Add device");
        assertEquals("Please enter a device name.", text(form, R.id.lbError));

        // Nine characters, one short of the ten the message asks for.
        fillWatch(form, "Watch", "360000000", "");
        clickText(form, "Add device");
        assertEquals("Please enter a correct device ID (at least 10 characters).", text(form, R.id.lbError));

        fillWatch(form, "Watch", "3500000102", "");  // demo's own watch
        clickText(form, "Add device");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "This device is already registered.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // Dismissing the dialog keeps the form usable for the next try. The following wait reads
        // the latest dialog's message, which changes only when a new dialog appears.
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        fillWatch(form, "Watch", "3699999999", "");
        clickText(form, "Add device");
        await(() -> "Device ID not found.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // A refused id leaves the form open for another attempt.
        assertFalse(form.isFinishing());
    }
}
