/*
 * Drives the app the way a user would, under Robolectric, to check that this phone can be
 * registered and run as a tracker. It covers registration from the drawer, ConnectionService
 * starting with the phone's id, tracker password and port, the home-screen widget, auto-tracking
 * alarms, settings and password change. Tests log in and move between screens with inherited
 * helpers such as loginDemo, open, nextStarted, await and idle. Each next screen is taken from the
 * Intent the previous one started. Robolectric only records service starts, so runStartedService
 * builds the service from that record and stop() tears it down and notifies its binders.
 * freshPhone and forgetProcess reset static singletons around every test, because the process
 * lives on between tests.
 */
package ru.oblerex.mobiletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblerex.asteriumapp.DrawerTest.drawerRow;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.RegisterSoftTrackerActivity;
import ru.oblerex.asteriumapp.SettingsActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.password.ChangePasswordActivity;
import ru.oblerex.backend.TrackerGateway;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.widget.ConnectionServiceIntentRouter;
import ru.oblerex.widget.SoftTrackerWidget_4x1;

/** This phone as a tracker: registration, the tracking service, widgets, auto-tracking, settings, password. */
public class PhoneTrackerTest extends AppTestCase {
    /**
     * For example, 1000 coins is 10,000,000 units, and after paying 150 the balance checked is 850
     * * COIN = 8,500,000.
     */
    private static final long COIN = 10_000;  // the app counts money in ten-thousandths of a coin
    /**
     * It is "AST_" followed by the device id that freshPhone sets, so the two strings must change
     * together.
     */
    private static final String PHONE_ID = "AST_356938035643809";  // Utils.getDeviceIdentifier of this phone
    private Application app;

    /** A fresh install on a phone with GPS: the app's process-wide singletons start empty. */
    @Before
    public void freshPhone() {
        // This also runs before each test, so the first test of this class starts clean whatever
        // ran earlier in the process.
        forgetProcess();
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE lets the app read the device id set on the next line. The location
        // permissions let the tracker receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        gps(true, true);
        // This needs app to be set already, because it looks up receivers registered on it.
        deliverBroadcastsForAComponentToItAlone();
    }

    /** Robolectric keeps the app's static fields from test to test; a process ends here. */
    @After
    public void forgetProcess() {
        // The fields are reset by name through reflection. Renaming instance or remoteService
        // breaks the reset only at run time, not at compile time.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(TrackerWrapper.class, "remoteService", null);
    }

    /**
     * Robolectric hands a broadcast addressed to one component also to every receiver whose filter
     * matches its action; Android does not. The router forwards the tracker's broadcasts to each
     * widget with the same action, so under Robolectric it would get its own forwards back without
     * end: here it gets only broadcasts not addressed to a component, as on a device.
     */
    private void deliverBroadcastsForAComponentToItAlone() {
        // The router is found among the receivers whose filter matches ACTION_STATE_CHANGE.
        for (BroadcastReceiver router : shadowOf(app).getReceiversForIntent(new Intent(ConnectionService.ACTION_STATE_CHANGE))) {
            if (router instanceof ConnectionServiceIntentRouter) {
                // The original registration is removed so the router is reached only through the
                // wrapper below, which listens to both tracker actions.
                app.unregisterReceiver(router);
                IntentFilter filter = new IntentFilter(ConnectionService.ACTION_STATE_CHANGE);
                filter.addAction(ConnectionService.ACTION_CONNECTION_STATE_CHANGE);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts forwarded to a widget carry a component and are dropped here,
                        // which ends the loop. Broadcasts without a target still reach the router.
                        if (intent.getComponent() == null) {
                            router.onReceive(context, intent);
                        }
                    }
                }, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Test
    public void drawerSwitchWithoutTrackerPasswordRegistersThisPhoneFreeAndStartsTracking() throws Exception {
        MapsActivity map = loginDemo();
        RegisterSoftTrackerActivity reg = openRegistration(map);
        assertEquals("demo", ((EditText) reg.findViewById(R.id.teObjectName)).getText().toString());
        // The slot count is polled because it appears only after the screen's data has loaded.
        // With one free slot the price bar stays hidden.
        await(() -> "Free tracker slots: 1".equals(text(reg, R.id.lbFreeSlots)));
        assertEquals(View.GONE, reg.findViewById(R.id.priceBar).getVisibility());
        reg.findViewById(R.id.btnRegister).performClick();
        await(reg::isFinishing);

        assertEquals("This phone is now registered as a tracker.", ShadowToast.getTextOfLatestToast());
        Device phone = phoneObject();
        assertEquals(200, phone.status);
        assertEquals("demo", phone.name);
        // Registration itself requests the tracker service start. The Intent carries the phone id,
        // the stored tracker password and port 30102.
        Intent start = nextServiceStart();
        assertEquals(ConnectionService.class.getName(), start.getComponent().getClassName());
        assertEquals(PHONE_ID, start.getStringExtra("imei"));
        assertEquals(AppPrefs.getInstance().getTrackerPassword(), start.getStringExtra("password"));
        assertEquals(30102, start.getIntExtra("port", 0));
        // A free slot costs nothing, so the hub balance stays at 1000 coins, which is 10,000,000
        // units.
        assertEquals(1000 * COIN, Core.getInstance().getFirstHub().balance);
    }

    @Test
    public void trackingSendsThisPhonesFixesToTheGatewayMovesItsMarkerAndStopsFromTheDrawer() throws Exception {
        // The gateway listens on the same port 30102 that the service start carries, and it is
        // started before login so the service can reach it.
        TrackerGateway gateway = server.startGateway(30102);
        MapsActivity map = loginDemo();
        register(map);
        ServiceController<ConnectionService> service = runStartedService();
        await(() -> TrackerWrapper.isEnabled(app));  // the service answers isConnected() to binders
        assertTrue(drawerSwitch(map).isChecked());
        assertEquals(PHONE_ID, AppPrefs.getInstance().getTrackerUniqueId());
        // The tracking notification is posted with id 30102.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(30102));

        long oid = phoneObject().deviceId;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.8);
        fix.setLongitude(37.7);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // One simulated GPS fix must reach both the gateway, as an entry holding oid, latitude and
        // longitude, and a marker on the map.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        await(() -> gateway.fixes.stream().anyMatch(f -> f[0] == oid && f[1] == 55.8 && f[2] == 37.7));
        await(() -> MapsActivity.getMap().getMarkers().stream().map(Marker::getPosition)
                .anyMatch(p -> p.latitude == 55.8 && p.longitude == 37.7));

        // Switching off makes the service stop itself. Robolectric does not destroy it on its own,
        // so stop() below does that and notifies the binders.
        drawerSwitch(map).performClick();  // off
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        stop(service);
        assertFalse(TrackerWrapper.isEnabled(app));
        assertFalse(drawerSwitch(map).isChecked());
    }

    @Test
    public void aWidgetStartsTrackingAndShowsTheServiceStateAndStopsIt() throws Exception {
        server.startGateway(30102);
        MapsActivity map = loginDemo();
        register(map);
        // Registration started the tracker. Running it and then stopping it leaves the widget in
        // its idle state for this test.
        stop(runStartedService());  // registration turned it on; the user turns it off to try the widget
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(SoftTrackerWidget_4x1.class, R.layout.soft_tracker_widget_4x1);
        View widget = shadowOf(widgets).getViewFor(id);
        // A widget created while the tracker is off shows the Start button and the "Disabled"
        // state.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnStart).getVisibility());
        assertEquals("Disabled", ((TextView) widget.findViewById(R.id.lbState)).getText().toString());

        widget.findViewById(R.id.btnStart).performClick();
        idle();
        // The widget's click only requests a start. runStartedService runs the service so the
        // widget can observe it connect.
        ServiceController<ConnectionService> service = runStartedService();
        await(() -> {
            // The widget view is fetched again on every poll, not kept from before the click.
            View v = shadowOf(widgets).getViewFor(id);
            return v.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE
                    && v.findViewById(R.id.smallOnline).getVisibility() == View.VISIBLE
                    && "Connected".contentEquals(((TextView) v.findViewById(R.id.lbState)).getText());
        });

        shadowOf(widgets).getViewFor(id).findViewById(R.id.btnStop).performClick();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        stop(service);
        await(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void widgetStartOpensLocationSettingsWhenLocationIsOffAndWarnsOnNetworkOnly() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(SoftTrackerWidget_4x1.class, R.layout.soft_tracker_widget_4x1);
        // With both providers off, Start must open location settings and show a toast, and request
        // no service start.
        gps(false, false);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.btnStart).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Please turn on GPS", ShadowToast.getTextOfLatestToast());
        // Null means no start with extras was recorded. Bind requests do not count.
        assertNull(nextServiceStart());

        // With only the network provider on, Start still requests the service but warns that
        // accuracy will be lower.
        gps(false, true);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.btnStart).performClick();
        idle();
        assertEquals("GPS is off in the settings, so the location will be less accurate", ShadowToast.getTextOfLatestToast());
        assertNotNull(nextServiceStart());
    }

    @Test
    public void settingsIntervalSchedulesAutoTrackingWhoseAlarmRunsTheTrackerBriefly() throws Exception {
        MapsActivity map = loginDemo();
        register(map);
        stop(runStartedService());
        SettingsActivity settings = openSettings(map);
        SeekBar slider = settings.findViewById(R.id.trackInterval);
        // The drag must leave the slider at step 6, which the label reads as 10 minutes.
        drag(slider, 6);  // 10 min
        assertEquals("Sending interval: 10 min", text(settings, R.id.lbIntervalValue));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 10 * 60,000 = 600,000 ms.
        assertEquals(10 * 60_000L, alarm.getIntervalMs());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Scheduling auto-tracking posts a status notification with id 30103 that names the
        // interval.
        assertEquals("This phone's location is sent every 10 min", shadowOf(notifications).getNotification(30103)
                .extras.getCharSequence("android.text").toString());
        ((CheckBox) settings.findViewById(R.id.cbHideStatusIcon)).performClick();
        assertNull(shadowOf(notifications).getNotification(30103));

        // The alarm's saved Intent is run by hand as AutoTrackService, which is what the system
        // would do when the alarm fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(AutoTrackService.class, fired).create().startCommand(0, 1);
        Intent start = nextServiceStart();
        assertEquals(ConnectionService.class.getName(), start.getComponent().getClassName());
        // AutoTrackService starts ConnectionService only for RUN_SECONDS, passed as the "duration"
        // extra.
        assertEquals(AutoTrackService.RUN_SECONDS, start.getLongExtra("duration", 0));

        // Step 0 turns auto-tracking off and cancels every scheduled alarm.
        drag(slider, 0);
        assertEquals("Location sending is disabled", text(settings, R.id.lbIntervalValue));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void settingsAreReadBackByTheMapTheServerAndTheAppsStart() throws Exception {
        MapsActivity map = loginDemo();
        // My-location is on by default, so the later false can only come from the setting.
        assertTrue(MapsActivity.getMap().isMyLocationEnabled());
        SettingsActivity settings = openSettings(map);
        settings.findViewById(R.id.cbScreenAlwaysOn).performClick();
        settings.findViewById(R.id.cbMapLocation).performClick();
        settings.findViewById(R.id.cbShowTrail).performClick();
        CheckBox sharing = settings.findViewById(R.id.cbAutosharingEnabled);
        boolean shared = sharing.isChecked();
        sharing.performClick();
        // The checkbox toggles sharing, and the test waits until Core's flag differs from its
        // value before the click.
        await(() -> Core.getInstance().isAutoSharing() != shared);
        assertEquals(!shared, sharing.isChecked());

        // A new MapsActivity must read the changed settings when it is created.
        MapsActivity next = open(MapsActivity.class, new Intent(app, MapsActivity.class));  // the map, next time it opens
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(MapsActivity.getMap().isMyLocationEnabled());
        assertFalse(MapsActivity.getMap().getPolylines().isEmpty());
        // The trail lines are still drawn, each with color 0, rather than removed.
        assertTrue(MapsActivity.getMap().getPolylines().stream().allMatch(p -> p.getColor() == 0));  // trails hidden

        settings.findViewById(R.id.cbTrackingAtStartup).performClick();
        // Ticking "tracking at startup" alone starts nothing. The service is requested only when
        // the app starts again.
        assertNull(nextServiceStart());
        app.onCreate();  // the app starts again
        assertEquals(ConnectionService.class.getName(), nextServiceStart().getComponent().getClassName());
    }

    @Test
    public void changePasswordFromSettingsIsCheckedByTheServerAndKept() throws Exception {
        MapsActivity map = loginDemo();
        ChangePasswordActivity screen = openChangePassword(openSettings(map));
        assertEquals("demo", text(screen, R.id.lbLogin));
        typePasswords(screen, "demo", "secret1", "secret1");
        screen.findViewById(R.id.btnSavePassword).performClick();
        await(screen::isFinishing);
        assertEquals("Password was successfully changed", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", AppPrefs.getInstance().getPassword());
    }

    @Test
    public void changePasswordRefusesAShortOrLongOrUnconfirmedPasswordAndAWrongCurrentOne() throws Exception {
        ChangePasswordActivity screen = openChangePassword(openSettings(loginDemo()));
        View save = screen.findViewById(R.id.btnSavePassword);
        // "abc" has 3 characters, one below the minimum of 4.
        typePasswords(screen, "demo", "abc", "abc");
        assertFalse(save.isEnabled());
        assertEquals("At least 4 characters", error(screen, R.id.teNewPasswordLayout));
        // This password has 33 characters, one above the maximum of 32.
        typePasswords(screen, "demo", "a23456789012345678901234567890123", "a23456789012345678901234567890123");
        assertEquals("At most 32 characters", error(screen, R.id.teNewPasswordLayout));
        typePasswords(screen, "demo", "secret1", "secret2");
        assertFalse(save.isEnabled());
        assertEquals("Passwords do not match", error(screen, R.id.teConfirmPasswordLayout));

        // All client-side rules pass, so Save is enabled. Only the server can reject the wrong
        // current password, and the screen then stays open.
        typePasswords(screen, "wrong", "secret1", "secret1");
        assertTrue(save.isEnabled());
        save.performClick();
        await(() -> "Wrong current password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutFreeSlotsASecondPhoneIsPaidFromTheBalance() throws Exception {
        MapsActivity map = loginDemo();
        register(map);
        stop(runStartedService());
        // After the first phone took the only free slot, a second device id with no tracker
        // password needs a paid slot.
        anotherPhone();
        RegisterSoftTrackerActivity reg = openRegistration(map);
        await(() -> "Free tracker slots: 0".equals(text(reg, R.id.lbFreeSlots))
                && reg.findViewById(R.id.priceBar).getVisibility() == View.VISIBLE);
        assertEquals("150 coins", text(reg, R.id.lbPrice));
        reg.findViewById(R.id.btnRegister).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        await(reg::isFinishing);
        // 1000 - 150 = 850 coins, which is 8,500,000 units.
        await(() -> Core.getInstance().getFirstHub().balance == 850 * COIN);
        // Both phones now exist as tracker objects with status 200.
        assertEquals(2, Core.getInstance().getObjects().values().stream().filter(d -> d.status == 200 && d.deviceId > 104).count());
    }

    @Test
    public void withoutFreeSlotsAndFundsASecondPhoneIsRefused() throws Exception {
        // With a balance of 50 coins, the 150-coin slot cannot be paid, so a dialog is shown
        // instead of a purchase.
        MapsActivity map = login("bob");  // balance 50
        register(map);
        stop(runStartedService());
        anotherPhone();
        RegisterSoftTrackerActivity reg = openRegistration(map);
        await(() -> reg.findViewById(R.id.priceBar).getVisibility() == View.VISIBLE);
        reg.findViewById(R.id.btnRegister).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough funds: this purchase costs 150 coins.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(reg.isFinishing());
        // No new object is added, so the account keeps only its first phone.
        assertEquals(1, Core.getInstance().getObjects().size());
    }

    @Test
    public void aPhoneRegisteredBeforeGetsANewTrackerPasswordAndTracks() throws Exception {
        MapsActivity map = loginDemo();
        register(map);
        stop(runStartedService());
        String first = AppPrefs.getInstance().getTrackerPassword();
        AppPrefs.getInstance().setTrackerPassword(null);  // the app was reinstalled: the password is gone
        RegisterSoftTrackerActivity reg = openRegistration(map);
        // For a phone that is already registered, the registration screen renews the password and
        // closes without a click.
        await(reg::isFinishing);
        String renewed = AppPrefs.getInstance().getTrackerPassword();
        assertNotNull(renewed);
        assertFalse(renewed.equals(first));
        assertEquals(renewed, nextServiceStart().getStringExtra("password"));
    }

    @Test
    public void aPasswordTheGatewayRefusesIsDroppedAndTheTrackerStops() throws Exception {
        server.startGateway(30102);
        MapsActivity map = loginDemo();
        register(map);
        stop(runStartedService());
        // The gateway refuses this password. The app must then clear it, stop the tracker and turn
        // the drawer switch off.
        AppPrefs.getInstance().setTrackerPassword("stale");  // renewed by another install meanwhile
        drawerSwitch(map).performClick();
        idle();
        ServiceController<ConnectionService> service = runStartedService();
        // The cleared password is read back as null.
        await(() -> AppPrefs.getInstance().getTrackerPassword() == null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        stop(service);
        assertFalse(drawerSwitch(map).isChecked());
    }

    // ------------------------------------------------------------------ steps

    /** The drawer's "Track this phone" switch, without a tracker password, opens the registration. */
    private RegisterSoftTrackerActivity openRegistration(MapsActivity map) throws Exception {
        // The login fills Core asynchronously, so the test waits for the first hub before using
        // the switch.
        await(() -> Core.getInstance().getFirstHub() != null);
        drawerSwitch(map).performClick();
        idle();
        // The switch springs back to unchecked, because tracking does not start until registration
        // is done.
        assertFalse(drawerSwitch(map).isChecked());
        Intent next = nextStarted(map);
        assertEquals(RegisterSoftTrackerActivity.class.getName(), next.getComponent().getClassName());
        return open(RegisterSoftTrackerActivity.class, next);
    }

    private void register(MapsActivity map) throws Exception {
        RegisterSoftTrackerActivity reg = openRegistration(map);
        await(() -> "Free tracker slots: 1".equals(text(reg, R.id.lbFreeSlots)));
        reg.findViewById(R.id.btnRegister).performClick();
        await(reg::isFinishing);
    }

    private static Device phoneObject() {
        // findFirst().get() throws if no such object exists, so callers must have registered this
        // phone first.
        return Core.getInstance().getObjects().values().stream().filter(d -> d.status == 200 && d.deviceId > 104).findFirst().get();
    }

    /** A second phone on the same account: another device id and no tracker password yet. */
    private void anotherPhone() {
        // The id differs from the first phone's in its last digits, so the app derives another
        // identifier.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643810");
        AppPrefs.getInstance().setTrackerPassword(null);
    }

    /** The next start of a service the app asked for (Robolectric lists binds among the starts: skipped). */
    private Intent nextServiceStart() {
        // Each call consumes recorded starts up to and including the one it returns. Entries
        // without extras are dropped along the way, so a later call sees only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getExtras() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the app asked the system to start, and lets binders reach it, as the system does. */
    private ServiceController<ConnectionService> runStartedService() {
        Intent intent = nextServiceStart();
        assertEquals(ConnectionService.class.getName(), intent.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        // The binder from onBind is registered for this component, so the app's later bindService
        // calls connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        idle();
        return service;
    }

    /** The system brings the service down and tells its binders, as Android does. */
    private void stop(ServiceController<ConnectionService> service) {
        // The service is destroyed first, then every bound connection is told it is gone.
        service.destroy();
        ComponentName name = new ComponentName(app, ConnectionService.class);
        // The connections are copied before iterating, so callbacks that unbind cannot change the
        // list being walked.
        for (ServiceConnection connection : new java.util.ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(name);
        }
        // A null binder keeps later binds from reaching the destroyed instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, null);
        // Starts requested in reaction to the disconnect are drained here, so the next
        // nextServiceStart sees only later starts.
        while (nextServiceStart() != null) { }
        idle();
    }

    private SettingsActivity openSettings(MapsActivity map) throws Exception {
        // Row 9 of the drawer is expected to open SettingsActivity, which the next assertion
        // checks.
        drawerRow(map, 9).performClick();
        idle();
        Intent next = nextStarted(map);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return open(SettingsActivity.class, next);
    }

    private ChangePasswordActivity openChangePassword(SettingsActivity settings) throws Exception {
        settings.findViewById(R.id.btnChangePassword).performClick();
        Intent next = nextStarted(settings);
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        return open(ChangePasswordActivity.class, next);
    }

    private static void typePasswords(Activity screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.teCurPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.teNewPassword)).setText(next);
        ((EditText) screen.findViewById(R.id.teConfirmPassword)).setText(confirm);
    }

    private void gps(boolean gps, boolean network) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Location counts as enabled when either provider is on.
        shadowOf(lm).setLocationEnabled(gps || network);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    // ------------------------------------------------------------------ what the user sees and touches

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int layoutId) {
        CharSequence e = ((android.support.design.widget.TextInputLayout) a.findViewById(layoutId)).getError();
        // Returns null when the layout shows no error.
        return e == null ? null : e.toString();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags the slider's thumb to this step and lets go. */
    private static void drag(SeekBar slider, int step) throws Exception {
        // The main looper is advanced 20 ms per poll until layout has given the slider a width,
        // because without one no touch position can be computed.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return slider.getWidth() > 0;
        });
        int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        // With a 600-px track and a max of 12, step 6 lands at paddingLeft + 300.
        float x = slider.getPaddingLeft() + track * (step / (float) slider.getMax());
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms later at the same point, so the slider reads a tap at that step.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(step, slider.getProgress());
    }

    private static CompoundButton drawerSwitch(Activity a) throws Exception {
        // Row 3 of the drawer is the one holding the tracking switch.
        return drawerRow(a, 3).findViewById(R.id.material_drawer_switch);
    }
}
