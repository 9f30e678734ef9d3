/*
 * Walks one object's screens of the demo account end to end against the fake server. mapWithPanel
 * logs in, taps the object's marker and opens its panel; each test then drives buttons, dialogs
 * and started screens. Results are checked on both sides: Core's copy, and the server's copy read
 * through serverObject, mails, photos and balance. Started screens are not launched by the
 * framework, so nextOf takes the wanted intent off the queue, open builds the screen, and results
 * go back through receiveResult. Questions are answered with confirm. The Before and After hooks
 * reset the login memory, Core's last update and FileProvider's static cache, all of which outlive
 * a test.
 */
package ru.oblerex.asteriumapp.device_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.SmsConfigActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.device_activation.DeviceActivationActivity;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClockEditActivity;
import ru.oblerex.asteriumapp.device_control.alarmclock.AlarmClocksActivity;
import ru.oblerex.asteriumapp.device_control.alarmclock.ChatFragment;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndActivity;
import ru.oblerex.asteriumapp.device_control.g36.dnd.DndModeEditActivity;
import ru.oblerex.asteriumapp.device_control.gallery.GalleryActivity;
import ru.oblerex.asteriumapp.device_control.gallery.ImageViewActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.languagepicker.LanguagePickerActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectPaintActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.asteriumapp.objectevents.EventsActivity;
import ru.oblerex.asteriumapp.timezonepicker.TimezonePickerActivity;
import uz.shift.colorpicker.LineColorPicker;

/**
 * One object's screens, from the map's object panel of the demo account: the object card, marker
 * colour, rights, the G36 watch settings with alarms and quiet hours, the device chat, the photo
 * gallery, events, activation of the car tracker on trial and the phone's tracker panel.
 */
public class DeviceScreensTest extends AppTestCase {
    /**
     * Ids of the demo account's phone, watch and car objects, plus the account id that server.ask
     * takes for the demo user.
     */
    private static final long PHONE = 101, WATCH = 102, CAR = 103, DEMO = 1;
    /** Amounts travel in ten-thousandths of a coin. */
    private static final long COIN = 10_000;

    // ------------------------------------------------------------------ object card (job 1)

    @Test
    public void objectCardRenamesOpensColourAndDeletes() throws Exception {
        // The car's panel is the map-unavailable fragment, but its properties button still opens
        // the object card.
        MapsActivity maps = mapWithPanel(CAR);
        assertTrue(panel(maps) instanceof MapUnavailableFragment);
        ObjectSettingsActivity settings = openSettings(maps);
        assertEquals("Car", text(settings, R.id.lbObjectName));

        settings.findViewById(R.id.btnChangeColor).performClick();
        assertEquals(ObjectPaintActivity.class.getName(), nextOf(settings, ObjectPaintActivity.class).getComponent().getClassName());

        ((EditText) settings.findViewById(R.id.lbObjectName)).setText("  Family car ");
        // The name was typed with surrounding spaces, and the server must receive it trimmed.
        settings.findViewById(R.id.btnApply).performClick();
        await(settings::isFinishing);
        assertEquals("Family car", serverObject(CAR).getString("name"));
        // Core learns the new name only after the change comes back from the server, so it is
        // awaited separately from the server's copy.
        await(() -> "Family car".equals(Core.getInstance().getObject(CAR).name));

        settings = openSettings(maps);
        // Deleting asks first. The second confirm answers the dialog shown once the object is gone
        // from both the server and Core, and only that closes the card.
        settings.findViewById(R.id.btnDelete).performClick();
        confirm();
        await(() -> serverObject(CAR) == null);
        await(() -> Core.getInstance().getObject(CAR) == null);
        confirm();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void objectCardRefusesBlankName() throws Exception {
        // A blank name is refused on the spot: the field shows an error, the card stays open, and
        // the server keeps "Car".
        ObjectSettingsActivity settings = openSettings(mapWithPanel(CAR));
        ((EditText) settings.findViewById(R.id.lbObjectName)).setText("   ");
        settings.findViewById(R.id.btnApply).performClick();
        // Lets any posted work run, so the checks below would catch a request sent late.
        idle();
        assertNotNull(((EditText) settings.findViewById(R.id.lbObjectName)).getError());
        assertFalse(settings.isFinishing());
        assertEquals("Car", serverObject(CAR).getString("name"));
    }

    // ------------------------------------------------------------------ marker colour (job 2)

    @Test
    public void markerColourIsPaidAndSent() throws Exception {
        // The colour is a paid change. The price bar appears as soon as a cell is picked, and
        // applying asks to confirm the payment.
        ObjectPaintActivity paint = openPaint(mapWithPanel(CAR));
        LineColorPicker picker = (LineColorPicker) paint.findViewById(R.id.colorPicker);
        // Picks the fourth cell; touchCell returns its colour for comparison with the hue the
        // server stores.
        int cell = touchCell(picker, 3);
        assertEquals(View.VISIBLE, paint.findViewById(R.id.priceBar).getVisibility());

        paint.findViewById(R.id.btnApply).performClick();
        confirm();
        await(paint::isFinishing);
        int hue = serverObject(CAR).getInt("hue");
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(cell, hsv);
        // The server stores the hue as whole degrees: the rounded first HSV component of the
        // picked colour.
        assertEquals(Math.round(hsv[0]), hue);
        // The balance goes from 1000 coins to 980, so the colour costs 20 coins.
        await(() -> balance() == 980 * COIN);
        await(() -> Core.getInstance().getObject(CAR).hue == hue);
    }

    @Test
    public void markerColourWithoutFundsSendsNothing() throws Exception {
        MapsActivity maps = mapWithPanel(CAR);
        // The balance is spent from the server side after login, so the test waits for the pushed
        // balance to reach 0 before opening the paint screen.
        spendAll();
        await(() -> Core.getInstance().getFirstHub().balance == 0);
        ObjectPaintActivity paint = openPaint(maps);
        touchCell((LineColorPicker) paint.findViewById(R.id.colorPicker), 5);
        paint.findViewById(R.id.btnApply).performClick();
        idle();
        // Without funds, the question offers a top-up instead of the payment; the screen stays
        // open and the server's hue stays 0.
        AlertDialog dialog = shownQuestion();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.abc_top_up_an_account),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(paint.isFinishing());
        assertEquals(0, serverObject(CAR).getInt("hue"));
    }

    // ------------------------------------------------------------------ rights (job 3)

    @Test
    public void rightsAreGrantedListedAndRevoked() throws Exception {
        ObjectSettingsActivity settings = openSettings(mapWithPanel(CAR));
        ViewGroup rights = (ViewGroup) settings.findViewById(R.id.objectRightsFrame);
        // The rights list loads when the card opens. Grants made before progressInitial hides
        // could race that load.
        await(() -> settings.findViewById(R.id.progressInitial).getVisibility() == View.GONE);

        grant(settings, "Alice#2002");
        grant(settings, "Bob#3003");
        ViewGroup list = (ViewGroup) rights.findViewById(R.id.objectUserRightsList);
        // Both grants appear as rows, in no fixed order, so the test only checks that the two
        // differ and picks a row by its skytag below.
        assertEquals(2, list.getChildCount());
        String first = text(list.getChildAt(0), R.id.lbSkytag), second = text(list.getChildAt(1), R.id.lbSkytag);
        assertFalse(first.equals(second));
        assertEquals(2, server.ask(DEMO, "get_object_user_rights", oid(CAR)).getJSONObject("users").length());
        // Each grant costs 30 coins: 1000 - 2 * 30 = 940 coins.
        await(() -> balance() == (1000 - 2 * 30) * COIN);

        View aliceRow = first.equals("Alice#2002") ? list.getChildAt(0) : list.getChildAt(1);
        // Revoking asks first. Once confirmed, the row goes away and the server no longer lists
        // that skytag.
        aliceRow.findViewById(R.id.btnDropUserights).performClick();
        confirm();
        await(() -> list.getChildCount() == 1);
        assertEquals("Bob#3003", text(list.getChildAt(0), R.id.lbSkytag));
        assertFalse(server.ask(DEMO, "get_object_user_rights", oid(CAR)).getJSONObject("users").has("Alice#2002"));
    }

    @Test
    public void rightsRefuseBadSkytags() throws Exception {
        ObjectSettingsActivity settings = openSettings(mapWithPanel(CAR));
        await(() -> settings.findViewById(R.id.progressInitial).getVisibility() == View.GONE);
        EditText input = (EditText) settings.findViewById(R.id.teSkytag);
        android.support.design.widget.TextInputLayout layout =
                (android.support.design.widget.TextInputLayout) settings.findViewById(R.id.teSkytagLayout);

        // Three characters is below the minimum of 5 that the error names. The check runs before
        // any request, so the error is there at once.
        input.setText("Ali");
        settings.findViewById(R.id.btnAddUser).performClick();
        assertEquals(settings.getString(R.string.abc_skytag_length_must_be_greater, 5), layout.getError().toString());

        // A well-formed but unknown skytag passes the local check and is confirmed. The server's
        // refusal then sets the field error, nothing is granted and no coins are spent.
        input.setText("Nobody#0000");
        settings.findViewById(R.id.btnAddUser).performClick();
        confirm();
        await(() -> layout.getError() != null && settings.getString(R.string.abc_user_not_found).equals(layout.getError().toString()));
        assertEquals(0, server.ask(DEMO, "get_object_user_rights", oid(CAR)).getJSONObject("users").length());
        assertEquals(1000 * COIN, balance());
    }

    // ------------------------------------------------------------------ G36 settings (job 4)

    @Test
    public void watchSettingsAreSentToTheDevice() throws Exception {
        // The watch's panel is the G36 settings fragment, filled from the object's stored
        // properties.
        MapsActivity maps = mapWithPanel(WATCH);
        Fragment panel = panel(maps);
        assertTrue(panel instanceof DeviceControlFragment2);
        View v = panel.getView();
        assertEquals("+70000000001", text(v, R.id.teSosPhone1));

        ((EditText) v.findViewById(R.id.teSosPhone3)).setText("+70000000009");
        // Each save button sends only its own group of fields; here all six are sent one after
        // another without waiting.
        v.findViewById(R.id.btnSaveSosPhones).performClick();
        ((EditText) v.findViewById(R.id.teContactName1)).setText("Grandma");
        ((EditText) v.findViewById(R.id.teContactPhone1)).setText("+70000000011");
        v.findViewById(R.id.btnSavePhoneBook).performClick();
        ((EditText) v.findViewById(R.id.teWhitelistName2)).setText("Teacher");
        ((EditText) v.findViewById(R.id.teWhitelistPhone2)).setText("+70000000022");
        v.findViewById(R.id.btnSaveWhitelist).performClick();
        ((EditText) v.findViewById(R.id.teSimNumber)).setText(" +70000000555 ");
        // The SIM number was typed with spaces, and the server must store it trimmed.
        v.findViewById(R.id.btnSaveSimNumber).performClick();
        ((EditText) v.findViewById(R.id.tePrimaryPhone)).setText("+70000000001");
        v.findViewById(R.id.btnSavePrimaryPhone).performClick();
        ((EditText) v.findViewById(R.id.teSlavePhone)).setText("+70000000002");
        v.findViewById(R.id.btnSaveSlavePhone).performClick();
        // A save button stays disabled while its request is out, so all six being enabled again
        // means all six answers have come back.
        await(() -> v.findViewById(R.id.btnSaveSlavePhone).isEnabled() && v.findViewById(R.id.btnSaveSimNumber).isEnabled()
                && v.findViewById(R.id.btnSaveSosPhones).isEnabled() && v.findViewById(R.id.btnSavePhoneBook).isEnabled()
                && v.findViewById(R.id.btnSaveWhitelist).isEnabled() && v.findViewById(R.id.btnSavePrimaryPhone).isEnabled());
        // List properties are kept on the server as JSON strings. Index 2 of sosPhones is the
        // third slot; index 1 of phoneWhitelist is the second.
        JSONObject props = serverObject(WATCH).getJSONObject("props");
        assertEquals("+70000000009", new JSONArray(props.getString("sosPhones")).getJSONObject(2).getString("phone"));
        assertEquals("Grandma", new JSONArray(props.getString("phonebook")).getJSONObject(0).getString("name"));
        assertEquals("+70000000022", new JSONArray(props.getString("phoneWhitelist")).getJSONObject(1).getString("phone"));
        assertEquals("+70000000555", props.getString("simNumber1"));
        assertEquals("+70000000001", props.getString("primaryPhoneNumber"));
        assertEquals("+70000000002", props.getString("slavePhoneNumber"));

        // time zone and language come from their pickers, then are saved together
        v.findViewById(R.id.btnTimezone).performClick();
        // The map activity hosts the panel fragment, so the picker's intent is started from it and
        // the picker's result is delivered back to it.
        Intent tzRequest = nextOf(maps, TimezonePickerActivity.class);
        TimezonePickerActivity tzPicker = open(TimezonePickerActivity.class, tzRequest);
        ListView tzList = (ListView) tzPicker.findViewById(R.id.listView);
        await(() -> tzList.getAdapter() != null && tzList.getAdapter().getCount() > 0);
        // Picks the last time zone in the list once the list has loaded.
        int tzPos = tzList.getAdapter().getCount() - 1;
        tzList.performItemClick(tzList.getAdapter().getView(tzPos, null, tzList), tzPos, tzPos);
        // The test hands the picker's result back to the map itself. The chosen entry's id is kept
        // to compare with the saved value.
        shadowOf(maps).receiveResult(tzRequest, shadowOf(tzPicker).getResultCode(), shadowOf(tzPicker).getResultIntent());
        String tzId = ((ru.oblerex.asteriumapp.timezonepicker.TimeZoneEntry) shadowOf(tzPicker).getResultIntent().getSerializableExtra("tz")).id;

        v.findViewById(R.id.btnLanguage).performClick();
        Intent langRequest = nextOf(maps, LanguagePickerActivity.class);
        LanguagePickerActivity langPicker = open(LanguagePickerActivity.class, langRequest);
        ListView langList = (ListView) langPicker.findViewById(R.id.listView);
        // Picks the ninth language, which the label then shows as Russian and the server stores as
        // "ru".
        langList.performItemClick(langList.getAdapter().getView(8, null, langList), 8, 8);
        shadowOf(maps).receiveResult(langRequest, shadowOf(langPicker).getResultCode(), shadowOf(langPicker).getResultIntent());
        assertEquals("Russian", text(v, R.id.lbLanguage));

        // Time zone and language are sent in one save.
        v.findViewById(R.id.btnSaveRegional).performClick();
        await(() -> "ru".equals(serverObject(WATCH).getJSONObject("props").optString("language")));
        assertEquals(tzId, serverObject(WATCH).getJSONObject("props").getString("timezone"));

        // switches
        v.findViewById(R.id.swEnableCameraSupport).performClick();
        // Each click toggles its switch; afterwards the server holds auto answer 1 and camera
        // support 0.
        v.findViewById(R.id.swEnableAutoAnswer).performClick();
        // The wait also requires the camera key to exist, because optInt would read a missing key
        // as 0 as well.
        await(() -> serverObject(WATCH).getJSONObject("props").optInt("enableAutoanswer") == 1
                && serverObject(WATCH).getJSONObject("props").has("enableCameraSupport"));
        assertEquals(0, serverObject(WATCH).getJSONObject("props").getInt("enableCameraSupport"));

        // the setup SMS screen gets the stored SIM number; support mail goes to a mail app
        await(() -> "+70000000555".equals(Core.getInstance().getObject(WATCH).attributes.getString("simNumber1")));
        // The setup screen takes the SIM number from Core's copy, which is why Core was awaited
        // first.
        v.findViewById(R.id.btnDoSetup).performClick();
        assertEquals("+70000000555", nextOf(maps, SmsConfigActivity.class).getStringExtra("simNumber"));
        v.findViewById(R.id.lbEmail).performClick();
        // The mail link starts a chooser that wraps a send intent; passing a null type makes
        // nextOf skip to it.
        Intent chooser = nextOf(maps, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    // ------------------------------------------------------------------ alarms and quiet hours (job 5)

    @Test
    public void alarmClocksAndQuietHoursAreSavedAndDeleted() throws Exception {
        MapsActivity maps = mapWithPanel(WATCH);
        View v = panel(maps).getView();

        // The watch starts with one alarm clock in its list.
        v.findViewById(R.id.btnAlarmClocks).performClick();
        AlarmClocksActivity clocks = open(AlarmClocksActivity.class, nextOf(maps, AlarmClocksActivity.class));
        ListView clockList = (ListView) clocks.findViewById(R.id.listView);
        assertEquals(1, clockList.getAdapter().getCount());
        clocks.findViewById(R.id.btnAddAlarmClock).performClick();
        AlarmClockEditActivity edit = open(AlarmClockEditActivity.class, nextOf(clocks, AlarmClockEditActivity.class));
        ((EditText) edit.findViewById(R.id.teAlarmName)).setText("Piano");
        edit.findViewById(R.id.lbAlarmTime).performClick();
        // Sets 16:45 in the time dialog the label opened, and confirms it.
        pickTime(16, 45);
        edit.findViewById(R.id.btnSaveAlarm).performClick();
        await(edit::isFinishing);
        JSONArray alarms = new JSONArray(serverObject(WATCH).getJSONObject("props").getString("alarmClock"));
        // The new alarm is appended after the existing one.
        assertEquals(2, alarms.length());
        assertEquals("Piano", alarms.getJSONObject(1).getString("name"));
        assertEquals(16, alarms.getJSONObject(1).getInt("hours"));
        assertEquals(45, alarms.getJSONObject(1).getInt("minutes"));
        await(() -> Core.getInstance().getObject(WATCH).attributes.getString("alarmClock").contains("Piano"));
        // The list is counted again only after it has been covered and shown again, and only once
        // Core holds the new alarm.
        pauseAndResume(clocks);
        assertEquals(2, clockList.getAdapter().getCount());

        // Tapping the first row opens the older alarm. Deleting it leaves Piano alone at index 0.
        clockList.performItemClick(clockList.getAdapter().getView(0, null, clockList), 0, 0);
        edit = open(AlarmClockEditActivity.class, nextOf(clocks, AlarmClockEditActivity.class));
        edit.findViewById(R.id.btnDeleteAlarm).performClick();
        confirm();
        await(edit::isFinishing);
        alarms = new JSONArray(serverObject(WATCH).getJSONObject("props").getString("alarmClock"));
        assertEquals(1, alarms.length());
        assertEquals("Piano", alarms.getJSONObject(0).getString("name"));

        v.findViewById(R.id.btnDndModes).performClick();
        DndActivity dnd = open(DndActivity.class, nextOf(maps, DndActivity.class));
        // With no quiet hours yet, the empty pane is shown.
        assertEquals(View.VISIBLE, dnd.findViewById(R.id.paneNoAlarms).getVisibility());
        dnd.findViewById(R.id.btnAddAlarmClock).performClick();
        DndModeEditActivity dndEdit = open(DndModeEditActivity.class, nextOf(dnd, DndModeEditActivity.class));
        dndEdit.findViewById(R.id.lbBeginTime).performClick();
        pickTime(8, 30);
        dndEdit.findViewById(R.id.lbEndTime).performClick();
        // Quiet hours run from 8:30 to 13:00; the end minute is not checked below.
        pickTime(13, 0);
        dndEdit.findViewById(R.id.btnSaveAlarm).performClick();
        await(dndEdit::isFinishing);
        JSONObject quiet = new JSONArray(serverObject(WATCH).getJSONObject("props").getString("dndMode")).getJSONObject(0);
        assertEquals(8, quiet.getInt("beginHour"));
        assertEquals(30, quiet.getInt("beginMinute"));
        assertEquals(13, quiet.getInt("endHour"));

        ListView dndList = (ListView) dnd.findViewById(R.id.listView);
        // Core must hold dndMode before the screen is refreshed, or the refreshed list could still
        // be empty.
        await(() -> Core.getInstance().getObject(WATCH).attributes.getString("dndMode") != null);
        pauseAndResume(dnd);
        assertEquals(1, dndList.getAdapter().getCount());
        dndList.performItemClick(dndList.getAdapter().getView(0, null, dndList), 0, 0);
        dndEdit = open(DndModeEditActivity.class, nextOf(dnd, DndModeEditActivity.class));
        dndEdit.findViewById(R.id.btnDeleteAlarm).performClick();
        confirm();
        await(dndEdit::isFinishing);
        // After the deletion the server's dndMode is an empty array.
        assertEquals(0, new JSONArray(serverObject(WATCH).getJSONObject("props").getString("dndMode")).length());
    }

    // ------------------------------------------------------------------ chat (job 6)

    @Test
    public void chatShowsHistorySendsTextAndVoicePlaysAndShares() throws Exception {
        // a phone with its shared storage mounted, Documents on it (voice files are kept there)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Points external storage at the parent of the Documents folder, so paths built from
        // either one agree.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        MapsActivity maps = mapWithPanel(WATCH);
        // Finds the visible "Chat" label in the map's view tree and clicks it.
        clickText(maps, "Chat");
        ChatFragment chat = (ChatFragment) maps.getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
        ListView list = (ListView) chat.getView().findViewById(R.id.listView);
        // The chat history holds two messages; the text of the second is checked.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Come home by six", text(list.getAdapter().getView(1, null, list), R.id.lbMessageText));

        ((EditText) chat.getView().findViewById(R.id.teMessage)).setText("On my way");
        chat.getView().findViewById(R.id.btnSendText).performClick();
        // mails lists newest first, so the sent text is at index 0.
        await(() -> mails(WATCH).length() == 3);
        assertEquals("On my way", mails(WATCH).getJSONObject(0).getString("text"));

        // hold the record button; the microphone writes the AMR file the recorder was given
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        View record = chat.getView().findViewById(R.id.btnRecordVoice);
        await(record::isEnabled); // locked while the text was on its way
        // Pressing the button shows the timer pane for as long as the recording runs.
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.timerPane).getVisibility());
        // The bytes written here are what the server must end up with, as the check after release
        // shows.
        try (FileOutputStream out = new FileOutputStream(new File(MyApp.getAppContext().getCacheDir(), "voicemail.amr"))) {
            out.write(amr(1));
        }
        long pressed = System.currentTimeMillis();
        // Holds the button for more than 800 ms of wall time before releasing it.
        await(() -> System.currentTimeMillis() - pressed > 800);
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        // The voice message becomes the fourth mail. Its content, fetched by id, must equal the
        // written bytes as Base64 without line breaks.
        await(() -> mails(WATCH).length() == 4);
        JSONObject voice = server.ask(DEMO, "get_object_voice_mail", oid(WATCH).put("mailId", mails(WATCH).getJSONObject(0).getLong("mailId")));
        assertEquals(android.util.Base64.encodeToString(amr(1), android.util.Base64.NO_WRAP), voice.getString("content"));
        await(() -> list.getAdapter().getCount() == 4);

        // play the device's voice message
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every media source now reports a 3000 ms length. Pressing the first row's play button
        // must then mark that item as playing.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPlay).performClick();
        await(() -> ((ru.oblerex.asteriumapp.device_control.alarmclock.MessageItem) list.getAdapter().getItem(0)).playing);

        // share it as mp3 from the row's menu
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnMessageMenu).performClick();
        // The share entry in the row's popup menu starts a chooser for an audio/mp3 intent.
        clickPopupItem(chat.getString(R.string.abc_share));
        Intent share = nextOf(maps, null);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("audio/mp3", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void chatRetriesAMessageTheServerRefused() throws Exception {
        // Alice sees the demo account's watch (a friend's object) but may not control it yet
        MapsActivity maps = select(login("alice", "alice"), WATCH);
        // This account lacks control rights over the watch, so the server refuses what it sends.
        clickText(maps, "Chat");
        ChatFragment chat = (ChatFragment) maps.getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
        ListView list = (ListView) chat.getView().findViewById(R.id.listView);
        await(() -> list.getAdapter().getCount() == 2);

        ((EditText) chat.getView().findViewById(R.id.teMessage)).setText("Hello");
        chat.getView().findViewById(R.id.btnSendText).performClick();
        // The refused message stays as a third row showing its failure controls, and the server
        // still has only two mails.
        await(() -> list.getAdapter().getView(2, null, list).findViewById(R.id.ctlPostFailed).getVisibility() == View.VISIBLE);
        assertEquals(2, mails(WATCH).length());

        // a text from the watch comes in below; the list reuses the failed row for it
        ru.oblerex.asteriumapp.core.HubObject text = new ru.oblerex.asteriumapp.core.HubObject();
        text.name = "On my way";
        text.active = true;
        text.createdAt = new java.util.Date();
        ru.oblerex.asteriumapp.device_control.alarmclock.MessageListAdapter adapter =
                (ru.oblerex.asteriumapp.device_control.alarmclock.MessageListAdapter) list.getAdapter();
        // Appends an incoming message after the failed one.
        adapter.addMessage(new ru.oblerex.asteriumapp.device_control.alarmclock.MessageItem(maps, text));
        // Row 3 is drawn into the view row 2 used. That view must lose the failure controls along
        // with the old text.
        View reused = adapter.getView(3, adapter.getView(2, null, list), list);
        assertEquals("On my way", text(reused, R.id.lbMessageText));
        assertEquals(View.GONE, reused.findViewById(R.id.ctlPostFailed).getVisibility());

        // The demo account grants the object_control role. After that, retrying the failed row
        // succeeds and its failure controls go away.
        server.ask(DEMO, "manage_user_rights_for_object", oid(WATCH).put("skytag", "Alice#2002")
                .put("addRoles", new JSONArray().put("object_control")).put("dropRoles", new JSONArray()));
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnRetry).performClick();
        await(() -> mails(WATCH).length() == 3);
        assertEquals("Hello", mails(WATCH).getJSONObject(0).getString("text"));
        await(() -> list.getAdapter().getView(2, null, list).findViewById(R.id.ctlPostFailed).getVisibility() != View.VISIBLE);
    }

    // ------------------------------------------------------------------ gallery (job 7)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo goes through a real JPEG file and a content URI
    public void galleryTakesOpensRotatesSavesSharesAndDeletesPhotos() throws Exception {
        MapsActivity maps = mapWithPanel(WATCH);
        clickText(maps, "Photos");
        Intent request = nextOf(maps, GalleryActivity.class);
        GalleryActivity gallery = open(GalleryActivity.class, request);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.listView);
        // The watch starts with one photo.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);

        // a cell that showed a photo and is reused for a record whose thumbnail has not come yet shows no photo
        ru.oblerex.asteriumapp.core.HubObject loaded = new ru.oblerex.asteriumapp.core.HubObject();
        ru.oblerex.asteriumapp.core.HubObject pending = new ru.oblerex.asteriumapp.core.HubObject();
        // The two records share a time, and only the first gets a thumbnail.
        loaded.createdAt = pending.createdAt = new java.util.Date();
        loaded.thumbnail = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ru.oblerex.asteriumapp.device_control.gallery.GalleryAdapter cells =
                new ru.oblerex.asteriumapp.device_control.gallery.GalleryAdapter(gallery, java.util.Arrays.asList(loaded, pending), gallery);
        // A cell built by a separate adapter over these two records. It is bound first to the
        // loaded record, then to the pending one.
        RecyclerView.ViewHolder cell = cells.createViewHolder(grid, 0);
        cells.bindViewHolder((ru.oblerex.asteriumapp.device_control.gallery.GalleryViewHolder) cell, 0);
        assertNotNull(((android.widget.ImageView) cell.itemView.findViewById(R.id.imgPhoto)).getDrawable());
        cells.bindViewHolder((ru.oblerex.asteriumapp.device_control.gallery.GalleryViewHolder) cell, 1);
        // Binding the pending record must clear the image left by the previous binding.
        assertEquals(null, ((android.widget.ImageView) cell.itemView.findViewById(R.id.imgPhoto)).getDrawable());

        // Capturing adds a record at once and shows the toast, and the server's list then holds
        // two photos.
        gallery.findViewById(R.id.btnCapturePhoto).performClick();
        await(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(gallery.getString(R.string.abc_photo_will_soon_appear_in_gallery), ShadowToast.getTextOfLatestToast());
        assertEquals(2, photos(WATCH).length());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Keeps the newest photo's id to check later that exactly this photo was deleted.
        long newest = photos(WATCH).getJSONObject(0).getLong("mailId");
        tapFirstPhoto(gallery, grid);
        Intent viewRequest = nextOf(gallery, ImageViewActivity.class);
        ImageViewActivity image = open(ImageViewActivity.class, viewRequest);

        android.widget.ImageView imageView = (android.widget.ImageView) image.findViewById(R.id.imageView);
        // The scale before zooming; a double tap must raise it by more than half.
        float scale = scaleOf(imageView);
        doubleTap(imageView);
        await(() -> scaleOf(imageView) > scale * 1.5f);
        // Rotating swaps the drawable's intrinsic width and height.
        int w = imageView.getDrawable().getIntrinsicWidth(), h = imageView.getDrawable().getIntrinsicHeight();
        image.findViewById(R.id.btnRotateRight).performClick();
        assertEquals(w, imageView.getDrawable().getIntrinsicHeight());
        assertEquals(h, imageView.getDrawable().getIntrinsicWidth());
        image.findViewById(R.id.btnSave).performClick();
        // Saving shows the saved toast, and the share menu item starts a chooser.
        assertEquals(image.getString(R.string.abc_image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        shadowOf(image).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, nextOf(image, null).getAction());

        // Deleting asks first. It then closes the viewer and removes the newest photo from the
        // server.
        shadowOf(image).clickMenuItem(R.id.action_delete);
        confirm();
        await(image::isFinishing);
        assertEquals(1, photos(WATCH).length());
        assertFalse(photos(WATCH).toString().contains("\"mailId\":" + newest));
        // The gallery updates its grid from the viewer's result, which the test passes back by
        // hand.
        shadowOf(gallery).receiveResult(viewRequest, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedPhotoDeleteKeepsThePhoto() throws Exception {
        MapsActivity maps = mapWithPanel(WATCH);
        clickText(maps, "Photos");
        GalleryActivity gallery = open(GalleryActivity.class, nextOf(maps, GalleryActivity.class));
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.listView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        tapFirstPhoto(gallery, grid);
        ImageViewActivity image = open(ImageViewActivity.class, nextOf(gallery, ImageViewActivity.class));

        // another client of the account deletes it first
        server.ask(DEMO, "delete_object_mail", oid(WATCH).put("mailId", photos(WATCH).getJSONObject(0).getLong("mailId")));
        // The viewer still shows the photo, so its delete request now fails.
        shadowOf(image).clickMenuItem(R.id.action_delete);
        confirm();
        await(() -> ShadowToast.showedToast(image.errorMessage(2001))); // the server no longer has it
        // A failed delete keeps the viewer open and returns RESULT_CANCELED, so the grid keeps its
        // photo.
        assertFalse(image.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(image).getResultCode());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ events (job 8)

    @Test
    public void eventsShowTheMonthAndLiveOnesOnce() throws Exception {
        MapsActivity maps = mapWithPanel(WATCH);
        // Events open from the map's options menu.
        shadowOf(maps).clickMenuItem(R.id.action_object_events);
        EventsActivity events = open(EventsActivity.class, nextOf(maps, EventsActivity.class));
        ListView list = (ListView) events.findViewById(R.id.listView);
        // The month's three events load first.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // the watch leaves the Home zone: a live geozone event
        server.reportPosition(WATCH, 55.80, 37.70, 5, 10);
        // The live event is added at the top, at index 0, and names the zone.
        await(() -> list.getAdapter().getCount() == 4);
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.lbEventName).contains("Home"));

        // Showing the screen again reloads the month. Once the loader is hidden the list still has
        // four rows, so the live event is not listed twice.
        pauseAndResume(events);
        await(() -> list.getAdapter().getCount() == 4 && events.findViewById(R.id.loaderFrag).getVisibility() == View.GONE);
        idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ activation (job 9)

    @Test
    public void trialDeviceIsActivatedWithACoupon() throws Exception {
        MapsActivity maps = mapWithPanel(CAR);
        clickText(maps, "Activate");
        DeviceActivationActivity activation = open(DeviceActivationActivity.class, nextOf(maps, DeviceActivationActivity.class));
        TextView button = (TextView) activation.findViewById(R.id.btnActivate);
        // The price loads after the screen opens; before any coupon it shows 300.
        await(() -> button.getText().toString().contains("300"));

        ((EditText) activation.findViewById(R.id.teCoupon)).setText("WELCOME50");
        // The activate button stays hidden while a coupon is being checked.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Moves the main looper's clock forward by 300 ms, after which the coupon's answer is
        // awaited.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With the coupon the price is 150, half of 300.
        await(() -> button.getVisibility() == View.VISIBLE && button.getText().toString().contains("150"));
        assertEquals(View.VISIBLE, activation.findViewById(R.id.imgCouponOk).getVisibility());

        // Activation asks to confirm the payment. Afterwards the trial timestamp is 0 and 150
        // coins are gone, taking the balance from 1000 to 850.
        button.performClick();
        confirm();
        await(() -> serverObject(CAR).getJSONObject("props").optLong("trialPeriodTs") == 0);
        await(() -> balance() == 850 * COIN);
        await(() -> shownQuestion() != null
                && activation.getString(R.string.abc_device_successfully_activated).equals(shadowOf(shownQuestion()).getMessage().toString()));
        // The last confirm closes the success message and the screen, and Core then reports no
        // trial.
        confirm();
        assertTrue(activation.isFinishing());
        assertFalse(Core.getInstance().getObject(CAR).hasTrial());
    }

    @Test
    public void activationRefusesAnUnknownCoupon() throws Exception {
        MapsActivity maps = mapWithPanel(CAR);
        clickText(maps, "Activate");
        DeviceActivationActivity activation = open(DeviceActivationActivity.class, nextOf(maps, DeviceActivationActivity.class));
        ((EditText) activation.findViewById(R.id.teCoupon)).setText("NOPE");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // An unknown coupon shows the fail icon with its reason, keeps the button hidden and
        // charges nothing, so the trial stays.
        await(() -> activation.findViewById(R.id.imgCouponFail).getVisibility() == View.VISIBLE);
        assertEquals(activation.getString(R.string.abc_coupon_invalid_code), text(activation, R.id.lbCouponReason));
        assertEquals(View.INVISIBLE, activation.findViewById(R.id.btnActivate).getVisibility());
        assertTrue(serverObject(CAR).getJSONObject("props").optLong("trialPeriodTs") > 0);
    }

    @Test
    public void activationOfADeviceDeletedMeanwhileStillOpensTheReturnSmsWhichNamesTheServer() throws Exception {
        MapsActivity maps = mapWithPanel(CAR);
        clickText(maps, "Activate");
        Intent request = nextOf(maps, DeviceActivationActivity.class);
        Core.getInstance().deleteObject2(CAR);  // deleted as the object card does, before the screen comes up
        await(() -> Core.getInstance().getObject(CAR) == null);
        DeviceActivationActivity activation = open(DeviceActivationActivity.class, request);
        // With the object gone, the screen shows the return pane.
        assertEquals(View.VISIBLE, activation.findViewById(R.id.paneBackToSetracker).getVisibility());

        activation.findViewById(R.id.btnReturnToSetracker).performClick();
        ru.oblerex.asteriumapp.device_activation.ReturnSmsActivity returnSms = open(
                ru.oblerex.asteriumapp.device_activation.ReturnSmsActivity.class,
                nextOf(activation, ru.oblerex.asteriumapp.device_activation.ReturnSmsActivity.class));
        ((EditText) returnSms.findViewById(R.id.tePhone)).setText("+70000000777");
        // Picks the server option by its visible label.
        clickText(returnSms, "Original server 3");
        Intent sms = nextStarted(returnSms);
        assertEquals("+70000000777", sms.getStringExtra("address"));
        // Each space-separated command must read pw, digits, ip, an address of digits and dots,
        // then digits and a closing #.
        for (String command : sms.getStringExtra(Intent.EXTRA_TEXT).split(" ")) {
            assertTrue(command, command.matches("pw,\\d+,ip,[0-9.]+,\\d+#"));
        }
    }

    // ------------------------------------------------------------------ phone tracker panel (job 10)

    @Test
    public void softTrackerPanelClarifiesAndSwitchesRemoteTracking() throws Exception {
        MapsActivity maps = mapWithPanel(PHONE);
        Fragment panel = panel(maps);
        assertTrue(panel instanceof SoftTrackerFragment);
        View v = panel.getView();
        // The duration field is not focusable, so it cannot be typed into.
        assertFalse(v.findViewById(R.id.teTrackDuration).isFocusable());

        // A clarification must move the server's ts forward.
        long before = serverObject(PHONE).getLong("ts");
        v.findViewById(R.id.btnClarifyLocation).performClick();
        // The button stays disabled while the request is out.
        await(() -> v.findViewById(R.id.btnClarifyLocation).isEnabled());
        assertEquals(maps.getString(R.string.abc_toast_location_clarification), ShadowToast.getTextOfLatestToast());
        assertTrue(serverObject(PHONE).getLong("ts") > before);

        // a stealth clarification right after is paid, and the server refuses it as too frequent
        v.findViewById(R.id.btnStealthClarifyLocation).performClick();
        // The stealth request asks to confirm a charge. The server refuses it as too frequent, and
        // the balance stays at 1000 coins.
        confirm();
        await(() -> ShadowToast.showedToast(maps.getString(R.string.abc_too_frequent_requests)));
        assertEquals(1000 * COIN, balance());

        v.findViewById(R.id.btnEnableTracker).performClick();
        // optInt's default of -1 keeps a missing key from reading as 0 or 1.
        await(() -> serverObject(PHONE).getJSONObject("props").optInt("realtimeTracking", -1) == 1);
        // The disable button is enabled only after the enable request has finished.
        await(() -> v.findViewById(R.id.btnDisableTracker).isEnabled());
        v.findViewById(R.id.btnDisableTracker).performClick();
        await(() -> serverObject(PHONE).getJSONObject("props").optInt("realtimeTracking") == 0);

        v.findViewById(R.id.btnObjectProperties).performClick();
        assertEquals(ObjectSettingsActivity.class.getName(), nextOf(maps, ObjectSettingsActivity.class).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Each test starts and ends as a fresh install: no remembered login (AppPrefs outlives a test,
     * and its login screen would sign in a remembered user besides the one the next test picks),
     * and no premium bought earlier in this process (Core outlives a test too).
     */
    @org.junit.Before
    @org.junit.After
    public void forgetLogin() {
        Core.getInstance().setLastUpdate(null);
        // Remember-me stays on, but with no user name, password or social domain left it has
        // nothing to sign in with.
        ru.oblerex.dialog.AppPrefs.getInstance().setRememberMe(true);
        ru.oblerex.dialog.AppPrefs.getInstance().setUsername(null);
        ru.oblerex.dialog.AppPrefs.getInstance().setPassword(null);
        ru.oblerex.dialog.AppPrefs.getInstance().setLoginSocialDomain(null);
    }

    /** FileProvider keeps the roots it read in a static cache, while each test's app has its own data folder. */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the support library's private static field by name. If that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Logs in to the demo account, taps the object's marker on the map and opens its panel from the menu. */
    private MapsActivity mapWithPanel(long oid) throws Exception {
        MapsActivity maps = select(loginDemo(), oid);
        // The object card menu item opens the panel fragment; idle lets the fragment transaction
        // run.
        shadowOf(maps).clickMenuItem(R.id.action_object_card);
        idle();
        assertNotNull(panel(maps));
        return maps;
    }

    /** Logs in from the login screen with a user name and password. */
    private MapsActivity login(String user, String password) throws Exception {
        ru.oblerex.asteriumapp.LoginActivityNew login = open(ru.oblerex.asteriumapp.LoginActivityNew.class, new Intent());
        ((EditText) login.findViewById(R.id.teUsername)).setText(user);
        ((EditText) login.findViewById(R.id.tePassword)).setText(password);
        login.findViewById(R.id.btnEnter).performClick();
        // The map screen that login starts is built by hand from its intent.
        return open(MapsActivity.class, nextOf(login, MapsActivity.class));
    }

    /** Taps the object's marker on the map. */
    private MapsActivity select(MapsActivity maps, long oid) throws Exception {
        // Waits until Core holds the object, the first hub and the PAINT_MARKER id, all of which
        // later steps read from Core.
        await(() -> Core.getInstance().getObject(oid) != null && Core.getInstance().getFirstHub() != null
                && Core.getInstance().getIdForName("PAINT_MARKER") != null);
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-slot array lets the callback pass the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The markers may not be placed yet, so the tap is retried until one lands.
        await(() -> map[0] != null && tapObject(map[0], oid));
        idle();
        return maps;
    }

    /** Taps the markers at the object's place until one is the object's (a geozone label may share it). */
    private static boolean tapObject(GoogleMap map, long oid) {
        Device device = Core.getInstance().getObject(oid);
        for (Marker m : map.getMarkers()) {
            // A marker counts only when it sits on the object's last position, within 1e-9, and
            // performMarkerClick returns true; otherwise the next one is tried. When none
            // qualifies the method returns false, and the await retries.
            if (Math.abs(m.getPosition().latitude - device.getLastPosition().lat) < 1e-9
                    && Math.abs(m.getPosition().longitude - device.getLastPosition().lng) < 1e-9
                    && map.performMarkerClick(m)) {
                return true;
            }
        }
        return false;
    }

    private static Fragment panel(MapsActivity maps) {
        // Finds the panel by its tag; the result is null when no panel is open.
        return maps.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
    }

    private ObjectSettingsActivity openSettings(MapsActivity maps) throws Exception {
        panel(maps).getView().findViewById(R.id.btnObjectProperties).performClick();
        return open(ObjectSettingsActivity.class, nextOf(maps, ObjectSettingsActivity.class));
    }

    private ObjectPaintActivity openPaint(MapsActivity maps) throws Exception {
        ObjectSettingsActivity settings = openSettings(maps);
        settings.findViewById(R.id.btnChangeColor).performClick();
        return open(ObjectPaintActivity.class, nextOf(settings, ObjectPaintActivity.class));
    }

    /** Touches the picker in the middle of the given colour cell; returns that colour. */
    private static int touchCell(LineColorPicker picker, int index) {
        // For example, a picker 400 px wide with 10 colours has 40 px cells, so index 3 is touched
        // at x = 140, the middle of its cell.
        float cellWidth = picker.getWidth() / (float) picker.getColors().length;
        float x = cellWidth * index + cellWidth / 2, y = picker.getHeight() / 2f;
        // A down and an up at the same point, 10 ms apart, make one tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Fails when the touch selected a different cell than intended.
        assertEquals(picker.getColors()[index], picker.getColor());
        return picker.getColor();
    }

    private void grant(ObjectSettingsActivity settings, String skytag) throws Exception {
        ((EditText) settings.findViewById(R.id.teSkytag)).setText(skytag);
        settings.findViewById(R.id.btnAddUser).performClick();
        confirm();
        // The add button is enabled again once the server's answer has arrived.
        await(() -> settings.findViewById(R.id.btnAddUser).isEnabled());
    }

    /** The next screen the app started of that class (null: a chooser), skipping others. */
    private Intent nextOf(Activity activity, Class<?> type) throws Exception {
        // Keeps taking started intents. Those of other types are dropped, so a later nextOf cannot
        // find them.
        while (true) {
            Intent next = nextStarted(activity);
            // With a null type only a chooser matches. The component check also passes over
            // implicit intents, whose component is null.
            if (type == null ? Intent.ACTION_CHOOSER.equals(next.getAction())
                    : next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
    }

    /** Presses the positive button of the question (not a progress dialog) shown last. */
    private static void confirm() throws Exception {
        AlertDialog[] dialog = new AlertDialog[1];
        // A one-slot array receives the dialog from inside the lambda.
        await(() -> (dialog[0] = shownQuestion()) != null);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog shownQuestion() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards, skipping progress dialogs (a subclass of
        // AlertDialog) and dialogs no longer showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void pickTime(int hour, int minute) {
        // Idles first so the dialog the click opened is shown. The latest dialog must be a
        // TimePickerDialog, or the cast throws.
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickText(Activity activity, String label) {
        // Searches the whole window depth first for the first shown TextView whose text is exactly
        // the label; buttons are TextViews, so they match too.
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    private static View find(View root, String label) {
        // contentEquals compares characters only, so styled text matches its plain string.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the item with this title in the popup menu shown last. */
    private static void clickPopupItem(String title) {
        idle();
        // Popup menus live in windows of their own, so the window manager's views are searched
        // from the newest down.
        android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        java.util.List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView list = findList(views.get(i));
            if (list != null) {
                for (int p = 0; p < list.getAdapter().getCount(); p++) {
                    // Items are compared by their string form; the search fails with an
                    // AssertionError when no popup holds the title.
                    if (title.equals(String.valueOf(list.getAdapter().getItem(p)))) {
                        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen is covered and shown again (as when a screen opened over it closes). */
    private static void pauseAndResume(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Taps the newest photo once its thumbnail has loaded (taps before that are ignored). */
    private static void tapFirstPhoto(Activity gallery, RecyclerView grid) throws Exception {
        // Each poll lays the grid out at 480 by 800 so its first holder exists, clicks that
        // holder, and looks at the next started intent without taking it.
        await(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
            if (first != null) {
                first.itemView.performClick();
            }
            Intent next = shadowOf(gallery).peekNextStartedActivity();
            // Any other screen started in the meantime is taken off the queue so it cannot block
            // the check. The wait ends when the viewer's intent is next, which nextOf then takes.
            if (next != null && !ImageViewActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(gallery).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
    }

    private static float scaleOf(android.widget.ImageView view) {
        float[] values = new float[9];
        // MSCALE_X is the horizontal scale in the image matrix, the value a zoom changes.
        view.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events are 60 ms apart: down at t, up at t+60, down at t+120, up at t+180. Each up
            // carries the down time of the press before it, that is t and t+120.
            long at = t + i * 60;
            view.dispatchTouchEvent(MotionEvent.obtain(actions[i] == MotionEvent.ACTION_DOWN ? at : t + (i - 1) * 60, at, actions[i], x, y, 0));
        }
        idle();
    }

    private static MotionEvent touch(int action, float x) {
        // Both times are now and y is fixed at 10; only the action and x vary.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject oid(long oid) throws Exception {
        return new JSONObject().put("oid", oid);
    }

    /** The object as the server holds it for the demo account, or null when it is gone. */
    private JSONObject serverObject(long oid) throws Exception {
        // Asks the server for the demo account's object map and scans it by oid.
        JSONArray objects = server.ask(DEMO, "get_object_map", null).getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getLong("oid") == oid) {
                return objects.getJSONObject(i);
            }
        }
        return null;
    }

    /** The balance the server last pushed to the app. */
    private static long balance() {
        // Reads Core's copy, which changes only when the server pushes it, so tests await it
        // rather than read it once.
        return Core.getInstance().getFirstHub().balance;
    }

    /** Spends the demo account's whole balance from another client (hub capacity, 50 coins a place). */
    private void spendAll() throws Exception {
        // Twenty places at 50 coins each is 1000 coins, the starting balance the other tests
        // assert.
        server.ask(DEMO, "extend_hub_capacity", new JSONObject().put("hubId", 1).put("capacity", 20));
    }

    private JSONArray mails(long oid) throws Exception {
        // The list comes newest first; the tests read the latest entry at index 0.
        return server.ask(DEMO, "get_object_voice_mails", oid(oid)).getJSONArray("list");
    }

    private JSONArray photos(long oid) throws Exception {
        return server.ask(DEMO, "get_object_photos", oid(oid)).getJSONArray("list");
    }

    private static byte[] amr(int seconds) {
        // For 1 second: a 6-byte header plus 50 frames of 32 bytes, 1606 bytes in all.
        byte[] b = new byte[6 + seconds * 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
        for (int i = 6; i < b.length; i += 32) {
            // The first byte of each 32-byte frame is set to the same value, and the other bytes
            // stay zero.
            b[i] = 0x3C;
        }
        return b;
    }
}
