/*
 * Shows and edits the settings of one tracked device on a single screen: SOS numbers, a ten-slot
 * phonebook, a ten-slot whitelist, SIM, primary and slave phones, time zone, language, camera
 * support and auto-answer. The device is identified by the object id given to newInstance, and
 * each section is filled from string attributes of the Device that Core returns for that id. Each
 * save control reads its fields, locks its section and hands the values to Core. Results come back
 * as broadcasts, which StatusReceiver turns into toasts, unlocked sections and redrawn values
 * while the fragment is resumed.
 */
package ru.oblerex.asteriumapp.device_control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.SmsConfigActivity;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Contact;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.api.ObjectRequest;
import ru.oblerex.asteriumapp.timezonepicker.TimeZoneEntry;
import ru.oblerex.asteriumapp.timezonepicker.TimezoneLoader;
import ru.oblerex.asteriumapp.timezonepicker.TimezoneLoader.TimezoneLoadListener;
import ru.oblerex.dialog.Utils;

public class DeviceControlFragment2 extends Fragment {
    /**
     * Id of the Device, read from the "oid" argument in onCreate. Every Core call uses it, and
     * property broadcasts are filtered by it.
     */
    private long objectId;
    /**
     * Current regional values. loadSettings sets them from device attributes, with "GMT" and "en"
     * as fallbacks, and onActivityResult replaces them with picker results. The regional save
     * button sends them as they stand.
     */
    private String timezoneId, language;
    /**
     * Empty until the asynchronous load in onCreate finishes. The callback swaps in a complete new
     * map rather than filling this one, so showRegional sees either no entries or the full set.
     */
    private Map<String, TimeZoneEntry> timezonesById = new HashMap<>();

    /**
     * Stores objectId under "oid", the key onCreate reads back. A fragment built without these
     * arguments fails in onCreate, because getArguments() returns null there.
     */
    public static DeviceControlFragment2 newInstance(long objectId) {
        DeviceControlFragment2 fragment = new DeviceControlFragment2();
        Bundle bundle = new Bundle();
        bundle.putLong("oid", objectId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        objectId = getArguments().getLong("oid");
        // Settings are loaded before any view exists, so showRegional in onViewCreated already has
        // a time zone id and a language to draw.
        loadSettings();

        // The load may finish before or after the view is created. If a view exists, the labels
        // are redrawn at once; otherwise onViewCreated draws them later with whatever map is
        // present by then.
        TimezoneLoader.loadTimezonesAsync(getActivity(), new TimezoneLoadListener() {
            @Override
            public void onFinish(List<TimeZoneEntry> entries) {
                HashMap<String, TimeZoneEntry> map = new HashMap<>();
                // Entries are keyed by id. If two entries share an id, the later one in the list
                // replaces the earlier one.
                for (TimeZoneEntry entry : entries) {
                    map.put(entry.id, entry);
                }
                DeviceControlFragment2.this.timezonesById = map;
                if (getView() != null) {
                    showRegional();
                }
            }
        });
    }

    private void loadSettings() {
        // If Core has no device, the fields keep their earlier values, and the fallbacks below
        // apply only when those are still null. For example, a device with language "de" and no
        // timezone attribute yields "GMT" and "de".
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            timezoneId = device.attributes.getString("timezone");
            language = device.attributes.getString("language");
        }
        if (timezoneId == null) {
            timezoneId = "GMT";
        }
        if (language == null) {
            language = "en";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Click handlers are attached only when Core knows the device; otherwise the layout is
        // returned with buttons that do nothing. Handlers look views up through getView() at click
        // time, which by then returns this inflated view.
        final View view = inflater.inflate(R.layout.fragment_setup_g36, container, false);
        final Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            Button btnSavePhones = (Button) view.findViewById(R.id.btnSaveSosPhones);
            btnSavePhones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always exactly three entries, in field order. readNumber leaves each name
                    // null, and an empty field becomes an empty phone string, so a cleared slot is
                    // still sent in its position.
                    List<Contact> phones = new ArrayList<>();
                    phones.add(readNumber(R.id.teSosPhone1));
                    phones.add(readNumber(R.id.teSosPhone2));
                    phones.add(readNumber(R.id.teSosPhone3));
                    // The SOS section is locked before the call and stays locked until
                    // StatusReceiver gets OBJECT_SOS_PHONES_SET or OBJECT_SOS_PHONES_FAILED.
                    setSosSaving(true);
                    Core.getInstance().setSosPhones(objectId, phones);
                }
            });

            Button btnSavePhoneBook = (Button) view.findViewById(R.id.btnSavePhoneBook);
            btnSavePhoneBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ten entries, slot 1 first, each pairing a phone field with the name field of
                    // the same number. Empty slots are sent too, which keeps every position fixed.
                    List<Contact> contacts = new ArrayList<>();
                    contacts.add(readEntry(R.id.teContactPhone1, R.id.teContactName1));
                    contacts.add(readEntry(R.id.teContactPhone2, R.id.teContactName2));
                    contacts.add(readEntry(R.id.teContactPhone3, R.id.teContactName3));
                    contacts.add(readEntry(R.id.teContactPhone4, R.id.teContactName4));
                    contacts.add(readEntry(R.id.teContactPhone5, R.id.teContactName5));
                    contacts.add(readEntry(R.id.teContactPhone6, R.id.teContactName6));
                    contacts.add(readEntry(R.id.teContactPhone7, R.id.teContactName7));
                    contacts.add(readEntry(R.id.teContactPhone8, R.id.teContactName8));
                    contacts.add(readEntry(R.id.teContactPhone9, R.id.teContactName9));
                    contacts.add(readEntry(R.id.teContactPhone10, R.id.teContactName10));
                    setPhonebookSaving(true);
                    Core.getInstance().setPhonebook(objectId, contacts);
                }
            });


            Button btnSaveWhitelist = (Button) view.findViewById(R.id.btnSaveWhitelist);
            btnSaveWhitelist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same ten-slot shape as the phonebook, read from the whitelist fields. The
                    // section is released by the OBJECT_PHONE_WHITELIST_SET or _FAILED broadcast.
                    List<Contact> contacts = new ArrayList<>();
                    contacts.add(readEntry(R.id.teWhitelistPhone1, R.id.teWhitelistName1));
                    contacts.add(readEntry(R.id.teWhitelistPhone2, R.id.teWhitelistName2));
                    contacts.add(readEntry(R.id.teWhitelistPhone3, R.id.teWhitelistName3));
                    contacts.add(readEntry(R.id.teWhitelistPhone4, R.id.teWhitelistName4));
                    contacts.add(readEntry(R.id.teWhitelistPhone5, R.id.teWhitelistName5));
                    contacts.add(readEntry(R.id.teWhitelistPhone6, R.id.teWhitelistName6));
                    contacts.add(readEntry(R.id.teWhitelistPhone7, R.id.teWhitelistName7));
                    contacts.add(readEntry(R.id.teWhitelistPhone8, R.id.teWhitelistName8));
                    contacts.add(readEntry(R.id.teWhitelistPhone9, R.id.teWhitelistName9));
                    contacts.add(readEntry(R.id.teWhitelistPhone10, R.id.teWhitelistName10));
                    setWhitelistSaving(true);
                    Core.getInstance().setPhoneWhitelist(objectId, contacts);
                }
            });

            view.findViewById(R.id.btnSaveSimNumber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text is read and trimmed at click time; an empty field sends an empty SIM
                    // number.
                    String simNumber = ((EditText) getView().findViewById(R.id.teSimNumber)).getText().toString().trim();
                    setSimNumberSaving(true);
                    // "SIM_NUMBER_1" is also the value StatusReceiver compares the "target" extra
                    // of OBJECT_CHANGE_CARD_* broadcasts against to pick the SIM toast.
                    ObjectRequest request = new ObjectRequest("SIM_NUMBER_1");
                    request.setSimNumber1(simNumber.trim());
                    Core.getInstance().changeObjectCard(objectId, request);
                }
            });

            view.findViewById(R.id.btnSavePrimaryPhone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is sent as it is, an empty string included. The section
                    // stays locked until OBJECT_PRIMARY_PHONE_SET or _FAILED arrives.
                    String phone = ((EditText) getView().findViewById(R.id.tePrimaryPhone)).getText().toString().trim();
                    setPrimaryPhoneSaving(true);
                    Core.getInstance().setPrimaryPhone(objectId, phone);
                }
            });

            view.findViewById(R.id.btnSaveSlavePhone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the primary phone, unlocked by OBJECT_SLAVE_PHONE_SET or
                    // _FAILED.
                    String phone = ((EditText) getView().findViewById(R.id.teSlavePhone)).getText().toString().trim();
                    setSlavePhoneSaving(true);
                    Core.getInstance().setSlavePhone(objectId, phone);
                }
            });

            view.findViewById(R.id.btnSaveRegional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the in-memory timezoneId and language, which may hold picker choices
                    // not yet saved. Nothing is read back from the labels.
                    setRegionalSaving(true);
                    Core.getInstance().setRegionalSettings(objectId, timezoneId, language);
                }
            });

            view.findViewById(R.id.btnTimezone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 900 is the request code onActivityResult checks before reading the "tz"
                    // extra. The current time zone id is passed along with it.
                    OblerexHelper.openTimezonePicker(DeviceControlFragment2.this, 900, timezoneId);
                }
            });

            view.findViewById(R.id.btnLanguage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 901 pairs with the language branch of onActivityResult. languageCodes and
                    // the current code are passed along with it.
                    OblerexHelper.openLanguagePicker(DeviceControlFragment2.this, 901, languageCodes, language);
                }
            });

            view.findViewById(R.id.btnDoSetup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The SIM number is read when the button is pressed, from the Device fetched
                    // when this view was created.
                    Intent intent = new Intent(getContext(), SmsConfigActivity.class);
                    intent.putExtra("simNumber", device.attributes.getString("simNumber1"));
                    startActivity(intent);
                }
            });

            view.findViewById(R.id.lbEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The subject carries the device IMEI. Any exception thrown while starting the
                    // chooser is swallowed, so the screen stays as it was.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.abc_support_email)});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.abc_problem_with_device_id, device.getImei()));
                    try {
                        startActivity(Intent.createChooser(i, getString(R.string.abc_send_email_to_support)));
                    } catch (Exception ignore) {
                    }
                }
            });

            view.findViewById(R.id.btnAlarmClocks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OblerexHelper.openAlarmClocks(getContext(), objectId);
                }
            });

            view.findViewById(R.id.btnDndModes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OblerexHelper.openDnd(getContext(), objectId);
                }
            });
        }
        return view;
    }

    /**
     * Builds the Contact with name first and phone second, although the parameters arrive phone
     * first. readNumber keeps the same order, with a null name.
     */
    private Contact readEntry(int phoneId, int nameId) {
        return new Contact(((TextView) getView().findViewById(nameId)).getText().toString(),
                ((TextView) getView().findViewById(phoneId)).getText().toString());
    }

    private Contact readNumber(int id) {
        return new Contact(null,
                ((TextView) getView().findViewById(id)).getText().toString());
    }

    /**
     * A null entry clears the field, because setText(null) shows empty text. The show* methods use
     * this to blank slots before filling them.
     */
    private void showNumber(Contact entry, int id) {
        ((TextView) getView().findViewById(id)).setText(entry == null ? null : entry.phone);
    }

    /**
     * Clears or fills a phone and name pair together, so a null entry blanks both fields.
     */
    private void showEntry(Contact entry, int phoneId, int nameId) {
        ((TextView) getView().findViewById(phoneId)).setText(entry == null ? null : entry.phone);
        ((TextView) getView().findViewById(nameId)).setText(entry == null ? null : entry.name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showSimNumber();
        showSosPhones();
        showPhonebook();
        showWhitelist();
        showPrimaryPhone();
        showSlavePhone();
        showRegional();
        showCameraSupport();
        showAutoAnswer();
    }

    /**
     * A new instance is created on each resume, and that same instance is unregistered on pause.
     * No broadcast reaches this fragment while it is paused.
     */
    private StatusReceiver statusReceiver;

    @Override
    public void onResume() {
        statusReceiver = new StatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The two update actions can concern any object, so the receiver filters them by the "oid"
        // extra. The remaining actions report results of the save calls made on this screen.
        intentFilter.addAction("Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED");
        intentFilter.addAction("Oblerex.Core.OBJECT_STATE_VALUE_UPDATED");
        intentFilter.addAction("Oblerex.Core.OBJECT_SOS_PHONES_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_SOS_PHONES_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_PHONEBOOK_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_PHONEBOOK_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_PHONE_WHITELIST_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_PRIMARY_PHONE_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_SLAVE_PHONE_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET");
        intentFilter.addAction("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED");
        intentFilter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
        intentFilter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");

        // Auto answer config
        intentFilter.addAction("Oblerex.Core.OBJECT_AUTOANSWER_ENABLED");
        intentFilter.addAction("Oblerex.Core.OBJECT_AUTOANSWER_FAILED");

        MyApp.registerLocal(statusReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        MyApp.unregisterLocal(statusReceiver);
        super.onPause();
    }

    /**
     * Locks the three SOS fields and their button and shows the spinner while a save is in flight;
     * false reverses all of it. Call only while the view exists, since getView() is dereferenced
     * directly.
     */
    private void setSosSaving(boolean saving) {
        getView().findViewById(R.id.btnSaveSosPhones).setEnabled(!saving);
        getView().findViewById(R.id.progressSos).setVisibility(saving ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.teSosPhone1).setEnabled(!saving);
        getView().findViewById(R.id.teSosPhone2).setEnabled(!saving);
        getView().findViewById(R.id.teSosPhone3).setEnabled(!saving);
    }

    /**
     * Toggles the phonebook button, its spinner and all twenty name and phone fields as one unit.
     * No slot can be edited while the ten entries are being saved.
     */
    private void setPhonebookSaving(boolean saving) {
        getView().findViewById(R.id.btnSavePhoneBook).setEnabled(!saving);
        getView().findViewById(R.id.progressPhonebook).setVisibility(saving ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.teContactName1).setEnabled(!saving);
        getView().findViewById(R.id.teContactName2).setEnabled(!saving);
        getView().findViewById(R.id.teContactName3).setEnabled(!saving);
        getView().findViewById(R.id.teContactName4).setEnabled(!saving);
        getView().findViewById(R.id.teContactName5).setEnabled(!saving);
        getView().findViewById(R.id.teContactName6).setEnabled(!saving);
        getView().findViewById(R.id.teContactName7).setEnabled(!saving);
        getView().findViewById(R.id.teContactName8).setEnabled(!saving);
        getView().findViewById(R.id.teContactName9).setEnabled(!saving);
        getView().findViewById(R.id.teContactName10).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone1).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone2).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone3).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone4).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone5).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone6).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone7).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone8).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone9).setEnabled(!saving);
        getView().findViewById(R.id.teContactPhone10).setEnabled(!saving);
    }

    /**
     * Same locking as setPhonebookSaving, applied to the whitelist button, its spinner and its
     * twenty fields.
     */
    private void setWhitelistSaving(boolean saving) {
        getView().findViewById(R.id.btnSaveWhitelist).setEnabled(!saving);
        getView().findViewById(R.id.progressWhitelist).setVisibility(saving ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.teWhitelistName1).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName2).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName3).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName4).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName5).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName6).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName7).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName8).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName9).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistName10).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone1).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone2).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone3).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone4).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone5).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone6).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone7).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone8).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone9).setEnabled(!saving);
        getView().findViewById(R.id.teWhitelistPhone10).setEnabled(!saving);
    }

    /**
     * Slots are cleared first and then filled from the "sosPhones" JSON array; a missing attribute
     * leaves all three blank. If the array is shorter than three, get throws at the first missing
     * index and the catch logs it. With two items, slots 1 and 2 show numbers and slot 3 stays
     * blank. Items beyond the third are parsed but not shown. If Core has no device, the fields
     * are left untouched.
     */
    private void showSosPhones() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            showNumber(null, R.id.teSosPhone1);
            showNumber(null, R.id.teSosPhone2);
            showNumber(null, R.id.teSosPhone3);
            try {
                String json = device.attributes.getString("sosPhones");
                if (json != null) {
                    // Malformed JSON, or an item that is not an object, throws before any slot is
                    // filled, so all three slots stay blank.
                    JSONArray ja = new JSONArray(json);
                    List<Contact> contacts = new ArrayList<Contact>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        contacts.add(new Contact(item));
                    }
                    showNumber(contacts.get(0), R.id.teSosPhone1);
                    showNumber(contacts.get(1), R.id.teSosPhone2);
                    showNumber(contacts.get(2), R.id.teSosPhone3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as showSosPhones, for ten name and phone pairs read from "phonebook". For
     * example, an array of four contacts fills slots 1 to 4. Then get(4) throws, and slots 5 to 10
     * keep the blanks set above.
     */
    private void showPhonebook() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            showEntry(null, R.id.teContactPhone1, R.id.teContactName1);
            showEntry(null, R.id.teContactPhone2, R.id.teContactName2);
            showEntry(null, R.id.teContactPhone3, R.id.teContactName3);
            showEntry(null, R.id.teContactPhone4, R.id.teContactName4);
            showEntry(null, R.id.teContactPhone5, R.id.teContactName5);
            showEntry(null, R.id.teContactPhone6, R.id.teContactName6);
            showEntry(null, R.id.teContactPhone7, R.id.teContactName7);
            showEntry(null, R.id.teContactPhone8, R.id.teContactName8);
            showEntry(null, R.id.teContactPhone9, R.id.teContactName9);
            showEntry(null, R.id.teContactPhone10, R.id.teContactName10);

            try {
                String json = device.attributes.getString("phonebook");
                if (json != null) {
                    JSONArray ja = new JSONArray(json);
                    List<Contact> contacts = new ArrayList<Contact>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        contacts.add(new Contact(item));
                    }
                    showEntry(contacts.get(0), R.id.teContactPhone1, R.id.teContactName1);
                    showEntry(contacts.get(1), R.id.teContactPhone2, R.id.teContactName2);
                    showEntry(contacts.get(2), R.id.teContactPhone3, R.id.teContactName3);
                    showEntry(contacts.get(3), R.id.teContactPhone4, R.id.teContactName4);
                    showEntry(contacts.get(4), R.id.teContactPhone5, R.id.teContactName5);
                    showEntry(contacts.get(5), R.id.teContactPhone6, R.id.teContactName6);
                    showEntry(contacts.get(6), R.id.teContactPhone7, R.id.teContactName7);
                    showEntry(contacts.get(7), R.id.teContactPhone8, R.id.teContactName8);
                    showEntry(contacts.get(8), R.id.teContactPhone9, R.id.teContactName9);
                    showEntry(contacts.get(9), R.id.teContactPhone10, R.id.teContactName10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors showPhonebook for the "phoneWhitelist" attribute and the whitelist fields. Short or
     * malformed arrays are handled the same way.
     */
    private void showWhitelist() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            showEntry(null, R.id.teWhitelistPhone1, R.id.teWhitelistName1);
            showEntry(null, R.id.teWhitelistPhone2, R.id.teWhitelistName2);
            showEntry(null, R.id.teWhitelistPhone3, R.id.teWhitelistName3);
            showEntry(null, R.id.teWhitelistPhone4, R.id.teWhitelistName4);
            showEntry(null, R.id.teWhitelistPhone5, R.id.teWhitelistName5);
            showEntry(null, R.id.teWhitelistPhone6, R.id.teWhitelistName6);
            showEntry(null, R.id.teWhitelistPhone7, R.id.teWhitelistName7);
            showEntry(null, R.id.teWhitelistPhone8, R.id.teWhitelistName8);
            showEntry(null, R.id.teWhitelistPhone9, R.id.teWhitelistName9);
            showEntry(null, R.id.teWhitelistPhone10, R.id.teWhitelistName10);

            try {
                String json = device.attributes.getString("phoneWhitelist");
                if (json != null) {
                    JSONArray ja = new JSONArray(json);
                    List<Contact> contacts = new ArrayList<Contact>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        contacts.add(new Contact(item));
                    }
                    showEntry(contacts.get(0), R.id.teWhitelistPhone1, R.id.teWhitelistName1);
                    showEntry(contacts.get(1), R.id.teWhitelistPhone2, R.id.teWhitelistName2);
                    showEntry(contacts.get(2), R.id.teWhitelistPhone3, R.id.teWhitelistName3);
                    showEntry(contacts.get(3), R.id.teWhitelistPhone4, R.id.teWhitelistName4);
                    showEntry(contacts.get(4), R.id.teWhitelistPhone5, R.id.teWhitelistName5);
                    showEntry(contacts.get(5), R.id.teWhitelistPhone6, R.id.teWhitelistName6);
                    showEntry(contacts.get(6), R.id.teWhitelistPhone7, R.id.teWhitelistName7);
                    showEntry(contacts.get(7), R.id.teWhitelistPhone8, R.id.teWhitelistName8);
                    showEntry(contacts.get(8), R.id.teWhitelistPhone9, R.id.teWhitelistName9);
                    showEntry(contacts.get(9), R.id.teWhitelistPhone10, R.id.teWhitelistName10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each *_SET or *_FAILED result unlocks its section and shows a toast. A property update for
     * this objectId redraws the matching section from the stored attributes.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch reaches views through getView(), so a broadcast that arrives after the
            // view is destroyed is dropped here.
            if (getView() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_SOS_PHONES_SET": {
                    setSosSaving(false);
                    Toast.makeText(getContext(), R.string.abc_sos_numbers_saved, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_SOS_PHONES_FAILED": {
                    // A missing "error" extra reads as 0 and falls through to the default branch.
                    // Codes 4000, 4001 and 4002 get the same toast as success. Any other code is
                    // formatted into the failure message; for example, 17 shows the failure text
                    // with 17.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_sos_numbers_saved, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_sos_numbers_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    // The section is unlocked after the toast in both branches, whatever the code
                    // was.
                    setSosSaving(false);
                    break;
                }
                case "Oblerex.Core.OBJECT_PHONEBOOK_SET": {
                    setPhonebookSaving(false);
                    Toast.makeText(getContext(), R.string.abc_phonebook_saved, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_PHONEBOOK_FAILED": {
                    // Same three codes count as saved for the phonebook, with the unlock after the
                    // toast.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_phonebook_saved, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_phonebook_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setPhonebookSaving(false);
                    break;
                }
                case "Oblerex.Core.OBJECT_PHONE_WHITELIST_SET": {
                    setWhitelistSaving(false);
                    Toast.makeText(getContext(), R.string.abc_g36_while_list_saved, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED": {
                    // Same code handling as the SOS branch, using the whitelist messages.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_g36_while_list_saved, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_g36_white_list_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setWhitelistSaving(false);
                    break;
                }

                case "Oblerex.Core.OBJECT_PRIMARY_PHONE_SET": {
                    setPrimaryPhoneSaving(false);
                    Toast.makeText(getContext(), R.string.abc_primary_phone_applied, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED": {
                    // Same code handling as the SOS branch, using the primary phone messages.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_primary_phone_applied, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_primary_phone_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setPrimaryPhoneSaving(false);
                    break;
                }
                case "Oblerex.Core.OBJECT_SLAVE_PHONE_SET": {
                    setSlavePhoneSaving(false);
                    Toast.makeText(getContext(), R.string.abc_slave_phone_applied, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED": {
                    // Same code handling as the SOS branch, using the slave phone messages.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_slave_phone_applied, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_slave_phone_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setSlavePhoneSaving(false);
                    break;
                }

                case "Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET": {
                    setRegionalSaving(false);
                    Toast.makeText(getContext(), R.string.abc_regional_settings_saved, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED": {
                    // Same code handling as the SOS branch, using the regional messages. The
                    // picker buttons are unlocked along with the save button.
                    int err = intent.getIntExtra("error", 0);
                    switch (err) {
                        case 4000:
                        case 4001:
                        case 4002: {
                            Toast.makeText(getContext(), R.string.abc_regional_settings_saved, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getContext(), context.getString(R.string.abc_regional_settings_failed, err), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    setRegionalSaving(false);
                    break;
                }
                case "Oblerex.Core.OBJECT_CHANGE_CARD_OK": {
                    // The SIM save and the camera switch both report through OBJECT_CHANGE_CARD_*,
                    // so both sections are unlocked on any result. Only the "target" extra decides
                    // which toast appears; an unknown or missing target unlocks both without a
                    // toast.
                    setSimNumberSaving(false);
                    setCameraSupportSaving(false);
                    String target = intent.getStringExtra("target");
                    if ("SIM_NUMBER_1".equals(target)) {
                        Toast.makeText(getContext(), R.string.abc_sim_number_saved, Toast.LENGTH_SHORT).show();
                    }
                    if ("ENABLE_CAMERA_SUPPORT".equals(target)) {
                        Toast.makeText(getContext(), R.string.abc_option_saved, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "Oblerex.Core.OBJECT_CHANGE_CARD_FAILED": {
                    // On failure only the camera switch is reset to its stored value. The SIM
                    // field keeps the text the user typed.
                    setSimNumberSaving(false);
                    setCameraSupportSaving(false);
                    String target = intent.getStringExtra("target");
                    if ("SIM_NUMBER_1".equals(target)) {
                        int err = intent.getIntExtra("error", 0);
                        Toast.makeText(getContext(), context.getString(R.string.abc_sim_number_save_failed, err), Toast.LENGTH_SHORT).show();
                    }
                    if ("ENABLE_CAMERA_SUPPORT".equals(target)) {
                        int err = intent.getIntExtra("error", 0);
                        Toast.makeText(getContext(), context.getString(R.string.abc_option_saving_failed, err), Toast.LENGTH_SHORT).show();
                        showCameraSupport(); // back to the stored value
                    }
                    break;
                }

                case "Oblerex.Core.OBJECT_AUTOANSWER_ENABLED": {
                    // On success the switch stays where the user put it.
                    setAutoAnswerSaving(false);
                    Toast.makeText(getContext(), R.string.abc_option_saved, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.OBJECT_AUTOANSWER_FAILED": {
                    // Redrawing from the stored attribute sends no new request, because
                    // showAutoAnswer detaches the listener while it sets the switch.
                    setAutoAnswerSaving(false);
                    showAutoAnswer(); // back to the stored value
                    int err = intent.getIntExtra("error", 0);
                    Toast.makeText(getContext(), context.getString(R.string.abc_option_saving_failed, err), Toast.LENGTH_SHORT).show();
                    break;
                }

                case "Oblerex.Core.OBJECT_STATE_VALUE_UPDATED": {
                    long id = intent.getLongExtra("oid", 0);
                    if (id == objectId) {
                        intent.getStringExtra("state");
                    }
                    break;
                }
                case "Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED": {
                    // Property updates for other objects are skipped, and a property name not
                    // listed below is ignored.
                    long id = intent.getLongExtra("oid", 0);
                    if (id == objectId) {
                        String property = intent.getStringExtra("property");
                        switch (property) {
                            case "sosPhones": {
                                showSosPhones();
                                break;
                            }
                            case "phonebook": {
                                showPhonebook();
                                break;
                            }
                            case "phoneWhitelist": {
                                showWhitelist();
                                break;
                            }
                            case "simNumber1": {
                                showSimNumber();
                                break;
                            }
                            case "primaryPhoneNumber": {
                                showPrimaryPhone();
                                break;
                            }
                            case "slavePhoneNumber": {
                                showSlavePhone();
                                break;
                            }
                            // Either regional attribute reloads both fields from the device, then
                            // redraws the labels. This also replaces any picker choice that has
                            // not been saved yet.
                            case "timezone":
                            case "language": {
                                loadSettings();
                                showRegional();
                                break;
                            }
                            case "enableCameraSupport": {
                                showCameraSupport();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Same enable-and-spinner pattern as the other *Saving methods, for the SIM button only. The
     * SIM field itself stays editable during the save.
     */
    private void setSimNumberSaving(boolean saving) {
        getView().findViewById(R.id.btnSaveSimNumber).setEnabled(!saving);
        getView().findViewById(R.id.progressSimNumber).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    private void setPrimaryPhoneSaving(boolean saving) {
        getView().findViewById(R.id.btnSavePrimaryPhone).setEnabled(!saving);
        getView().findViewById(R.id.progressPrimaryPhone).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    private void setSlavePhoneSaving(boolean saving) {
        getView().findViewById(R.id.btnSaveSlavePhone).setEnabled(!saving);
        getView().findViewById(R.id.progressSlavePhone).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies "primaryPhoneNumber" into the field; a missing attribute gives null, which shows as
     * empty text. Runs from onViewCreated and on property updates, so it overwrites unsaved edits.
     */
    public void showPrimaryPhone() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            ((EditText) getView().findViewById(R.id.tePrimaryPhone)).setText(device.attributes.getString("primaryPhoneNumber"));
        }
    }

    /**
     * Same as showPrimaryPhone, for the "simNumber1" attribute and the SIM field.
     */
    public void showSimNumber() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            ((EditText) getView().findViewById(R.id.teSimNumber)).setText(device.attributes.getString("simNumber1"));
        }
    }


    /**
     * Same as showPrimaryPhone, for the "slavePhoneNumber" attribute and the slave phone field.
     */
    public void showSlavePhone() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            ((EditText) getView().findViewById(R.id.teSlavePhone)).setText(device.attributes.getString("slavePhoneNumber"));
        }
    }

    /**
     * Codes handed to the language picker. A chosen code comes back through the 901 result, and
     * showRegional turns it into a Locale.
     */
    private static final String[] languageCodes = {"en", "zh_CN", "pt", "es", "de", "th", "tr", "vi", "ru", "fr", "in", "ms", "nl", "da", "pl", "el"};

    /**
     * Locks the save button and both picker buttons, so timezoneId and language cannot change
     * while a regional save is in flight.
     */
    private void setRegionalSaving(boolean saving) {
        getView().findViewById(R.id.btnSaveRegional).setEnabled(!saving);
        getView().findViewById(R.id.btnTimezone).setEnabled(!saving);
        getView().findViewById(R.id.btnLanguage).setEnabled(!saving);
        getView().findViewById(R.id.progressRegional).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    /**
     * The time zone label shows the raw id until timezonesById holds an entry for it. Before the
     * async load ends, "GMT" shows as "GMT"; afterwards it shows the entry's offsetLabel, a space
     * and its displayName.
     */
    public void showRegional() {
        String timezoneText = timezoneId;
        if (TimeZone.getTimeZone(timezoneId) != null) {
            TimeZoneEntry timeZoneEntry = timezonesById.get(timezoneId);
            if (timeZoneEntry != null) {
                timezoneText = timeZoneEntry.offsetLabel + " " + timeZoneEntry.displayName;
            }
        }
        ((TextView) getView().findViewById(R.id.lbTimezone)).setText(timezoneText);
        // new Locale("zh_CN") would treat the whole string as a language code, so that one code
        // maps to SIMPLIFIED_CHINESE. Other codes, such as "de", become a Locale whose language
        // name, in the device's default locale, goes through Utils.capitalize.
        Locale locale = "zh_CN".equals(language) ? Locale.SIMPLIFIED_CHINESE : new Locale(language);
        ((TextView) getView().findViewById(R.id.lbLanguage)).setText(Utils.capitalize(locale.getDisplayLanguage()));
    }

    /**
     * Rebuilt on every showCameraSupport call; the switch holds the current instance.
     */
    private CompoundButton.OnCheckedChangeListener cameraSupportListener;

    private void setCameraSupportSaving(boolean saving) {
        getView().findViewById(R.id.swEnableCameraSupport).setEnabled(!saving);
        getView().findViewById(R.id.progressCameraSupport).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    /**
     * Redraws the switch from the stored "enableCameraSupport" value, passing true as the second
     * argument to getBooleanAttribute. It also installs the listener that sends user toggles.
     */
    public void showCameraSupport() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            cameraSupportListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle sends one ENABLE_CAMERA_SUPPORT request carrying the new state.
                    // The switch stays locked until an OBJECT_CHANGE_CARD_* result arrives.
                    ObjectRequest request = new ObjectRequest("ENABLE_CAMERA_SUPPORT");
                    request.setCameraSupport(isChecked);
                    setCameraSupportSaving(true);
                    Core.getInstance().changeObjectCard(objectId, request);
                }
            };

            SwitchCompat cameraSwitch = (SwitchCompat) getView().findViewById(R.id.swEnableCameraSupport);
            // setChecked fires onCheckedChanged when the state changes, which would send the
            // stored value back as a new request. The listener is therefore removed first and
            // reattached afterwards, so only user taps send requests.
            cameraSwitch.setOnCheckedChangeListener(null);
            cameraSwitch.setChecked(device.getBooleanAttribute("enableCameraSupport", true));
            cameraSwitch.setOnCheckedChangeListener(cameraSupportListener);
        }
    }

    private CompoundButton.OnCheckedChangeListener autoAnswerListener;

    /**
     * Locks the auto-answer switch and shows its spinner between a toggle and the
     * OBJECT_AUTOANSWER_* result.
     */
    private void setAutoAnswerSaving(boolean saving) {
        getView().findViewById(R.id.swEnableAutoAnswer).setEnabled(!saving);
        getView().findViewById(R.id.progressAutoAnswer).setVisibility(!saving ? View.GONE : View.VISIBLE);
    }

    /**
     * Same detach, set and reattach sequence as showCameraSupport, for "enableAutoanswer" with
     * false as the second argument. A toggle calls setObjectAutoAnswer and waits for
     * OBJECT_AUTOANSWER_ENABLED or _FAILED.
     */
    public void showAutoAnswer() {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            autoAnswerListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAutoAnswerSaving(true);
                    Core.getInstance().setObjectAutoAnswer(objectId, isChecked);
                }
            };

            SwitchCompat autoAnswerSwitch = (SwitchCompat) getView().findViewById(R.id.swEnableAutoAnswer);
            autoAnswerSwitch.setOnCheckedChangeListener(null);
            autoAnswerSwitch.setChecked(device.getBooleanAttribute("enableAutoanswer", false));
            autoAnswerSwitch.setOnCheckedChangeListener(autoAnswerListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 900 and 901 must match those passed to the pickers in onCreateView. A
        // cancelled picker leaves the current values.
        if (900 == requestCode && Activity.RESULT_OK == resultCode) {
            // Only the in-memory id and the label change here. The device is updated only when the
            // regional save button is pressed.
            TimeZoneEntry timeZoneEntry = (TimeZoneEntry) data.getSerializableExtra("tz");
            timezoneId = timeZoneEntry.id;
            showRegional();
        }
        if (901 == requestCode && Activity.RESULT_OK == resultCode) {
            // A null extra is kept as null and passed to new Locale in showRegional.
            language = data.getStringExtra("language");
            // The label is redrawn at once; as with the time zone, the choice is sent only by the
            // regional save.
            showRegional();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
