/*
 * Shows every tracked device on a Google Map as an icon marker, a tinted status-label marker and a
 * red trail, and keeps one selected device highlighted, followed by the camera and described in a
 * bottom properties grid. Side panes (object list, control card, track history, geozone list,
 * geozone object list, chat) are opened and closed as fragments in one left container, and each
 * open call removes the other panes in the same transaction. The map arrives asynchronously:
 * initMap requests it, and onMapReady runs initMapControls and then updateMapState, which draws
 * tracks and objects and subscribes to updates. Core and connection broadcasts reach
 * EventReceiver, which handles some directly and turns the rest into messages for
 * ObjectEventHandler on the main looper; that handler drops everything while the static map is
 * still null. selectedOid, followObject and the marker/polyline lookup maps are shared by all
 * these paths, and most drawing methods assume the map is ready.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.FeatureGate;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.core.MapBounds;
import ru.oblerex.asteriumapp.core.MapLayerManager;
import ru.oblerex.asteriumapp.core.MapOverlays;
import ru.oblerex.asteriumapp.core.SensorLabels;
import ru.oblerex.asteriumapp.core.SpeedInfo;
import ru.oblerex.asteriumapp.core.TrailPoint;
import ru.oblerex.asteriumapp.core.TypedValue;
import ru.oblerex.asteriumapp.device_control.DeviceControlFragment2;
import ru.oblerex.asteriumapp.device_control.MapUnavailableFragment;
import ru.oblerex.asteriumapp.device_control.SoftTrackerFragment;
import ru.oblerex.asteriumapp.device_control.alarmclock.ChatFragment;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.geozone.CachedObject;
import ru.oblerex.asteriumapp.geozone.CircleGeozone;
import ru.oblerex.asteriumapp.geozone.GeozoneEditFragment;
import ru.oblerex.asteriumapp.geozone.GeozoneEditorHandler;
import ru.oblerex.asteriumapp.geozone.GeozoneEditorHost;
import ru.oblerex.asteriumapp.geozone.GeozoneItem;
import ru.oblerex.asteriumapp.geozone.GeozoneListFragment;
import ru.oblerex.asteriumapp.geozone.list.ObjectListAdapter;
import ru.oblerex.asteriumapp.geozone.list.ObjectListFragment;
import ru.oblerex.asteriumapp.geozone.map.GeozoneOverlayManager;
import ru.oblerex.asteriumapp.icons.IconCatalog;
import ru.oblerex.asteriumapp.objectlist.MainObjectListFragment;
import ru.oblerex.asteriumapp.property.PropertyAdapter;
import ru.oblerex.asteriumapp.property.PropertyItem;
import ru.oblerex.asteriumapp.track.MoveAction;
import ru.oblerex.asteriumapp.track.ParkAction;
import ru.oblerex.asteriumapp.track.PointGroup;
import ru.oblerex.asteriumapp.track.RoutePoint;
import ru.oblerex.asteriumapp.track.RouteReport;
import ru.oblerex.asteriumapp.track.SyncTask;
import ru.oblerex.asteriumapp.track.TrackAction;
import ru.oblerex.asteriumapp.track.TrackDay;
import ru.oblerex.asteriumapp.track.TrackFragmentIds;
import ru.oblerex.asteriumapp.track.TrackHistoryFragment;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.MapPosition;
import ru.oblerex.dialog.Utils;

/**
 * Besides being the map screen, the activity is the listener for the object list, geozone list,
 * geozone editor and track history fragments, so their clicks come back here as interface calls
 * that move the camera, draw markers or swap panes.
 */
public class MapsActivity extends BaseActivity implements ObjectListAdapter.SelectionListener, GeozoneEditFragment.Listener,
        GeozoneListFragment.Listener, MainObjectListFragment.Listener, TrackHistoryFragment.Listener {
    /**
     * Translucent red (alpha 53 of 255) for the trails of devices that are not selected. onResume
     * also repaints every existing trail with it when trails are enabled.
     */
    public static final int fillColorFaint = Color.argb(53, 255, 0, 0);
    /**
     * Denser red (alpha 153) used only for the trail of the selected device, set both when a trail
     * is drawn and when the selection changes.
     */
    public static final int fillColorStrong = Color.argb(153, 255, 0, 0);
    /**
     * Fully transparent colour used to hide a trail while keeping its polyline on the map, applied
     * whenever the trails preference is off.
     */
    public static final int colorTransparent = Color.argb(0, 0, 0, 0);
    /**
     * Day.month.year with 24-hour time, used for the GSM update time and the location fix time in
     * the properties grid.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Static, so it outlives a single activity instance. It stays null until the first onMapReady,
     * and initMap clears the overlays of a previous instance from it before asking for a new map.
     */
    private static GoogleMap map;
    /**
     * Static banner shared across activity instances. setupAds creates it once with the
     * application context and reuses it later, and destroyAds is the only place that sets it back
     * to null.
     */
    private static AdView adView = null;
    private static AdRequest adRequest = null;
    /**
     * Runs on the main looper so broadcast-driven redraws touch views and the map on the UI
     * thread. updateMapState replaces it with a fresh handler each time the map becomes ready.
     */
    private Handler messageHandler = new ObjectEventHandler(Looper.getMainLooper(), this);
    private PropertyAdapter objectPropertiesAdapter;
    /**
     * Turned on by selectObjectWithZoom and moveCameraToObject. Turned off by track, park and
     * region views, and by the camera idle listener once the camera centre is no longer within
     * 0.0005 degrees of the selected device. While it is on, the selected info window is shown and
     * refreshObjectList reselects the stored device.
     */
    private boolean followObject = true; //последнее центрирование карты по машинке
    /**
     * Zero means no device is selected. Compared against Device.deviceId to decide highlighting,
     * and pushed to the list and history fragments by refreshFragmentSelection.
     */
    private long selectedOid = 0; //текущая машинка, за которой следим
    /**
     * Reverse lookup from an icon marker to its device id, used by the marker click listener.
     * updateObjectMarker keeps it in step whenever it replaces a marker.
     */
    private final Map<Marker, Long> markerObjects = new HashMap<>();
    /**
     * The same reverse lookup for the status-label markers, so a tap on a label also selects its
     * device.
     */
    private final Map<Marker, Long> titleObjects = new HashMap<>();
    /**
     * Trail polylines keyed to device ids, so onResume can recolour all of them and
     * clearObjectOverlays can remove them.
     */
    private final Map<Polyline, Long> trackPolylines = new HashMap<>();
    /**
     * Per-device holder of the icon marker, label marker and trail. getObjectOverlay creates an
     * entry on first use, and initMap empties this map.
     */
    private final Map<Long, MapOverlays> objectOverlays = new HashMap<>();
    /**
     * Created in onResume and cancelled and nulled in onPause, so at most one refresh timer runs
     * while the screen is in the foreground.
     */
    private Timer refreshTimer = null;
    /**
     * Pixel offsets from the car icon size, computed in loadMarkerOffsets and turned into anchor
     * fractions for the label marker in updateObjectTitle.
     */
    float markerOffsetX = 0.0f, markerOffsetY = 0.0f;
    /**
     * Rebuilt on every refreshObjectProperties call through updatePropertiesGrid, then filled in
     * place, and shared with the grid's adapter.
     */
    private List<PropertyItem> objectProperties = null;
    private EventReceiver eventReceiver;
    /**
     * Read from the launching intent in onCreate and consumed once in updateMapState after the map
     * is ready. It is then set to null so the action does not repeat.
     */
    private TypedValue deepLink = null;
    /**
     * Created lazily on the first showAccuracyCircle call and then only moved, resized and shown
     * or hidden. initMap removes it.
     */
    private Circle accuracyCircle = null;
    /**
     * Drawn track routes keyed by their action. All of them are removed together in
     * clearTrackOverlays.
     */
    private Map<TrackAction, Polyline> trackRoutes = new HashMap<>();
    /**
     * Created in initMapControls, so it is null until the map is ready. The geozone-list broadcast
     * checks for null before refreshing it.
     */
    private GeozoneOverlayManager geozoneOverlay;
    /**
     * The most recently drawn route line. drawTrack adds the next route's first point to it so
     * that consecutive routes join into one visual line.
     */
    private Polyline lastPolyline = null;
    /**
     * Initial visibility for route lines drawn by drawTrack, so a route that loads while another
     * one is highlighted stays hidden.
     */
    private boolean allRoutesVisible = true;
    /**
     * Only one of pointMarker or the start/finish pair is on the map at a time, because every
     * method that draws them calls clearTrackMarkers first.
     */
    private Marker pointMarker = null; //маркер (в истории)
    private Marker startMarker = null; //старт (в истории)
    private Marker finishMarker = null; //финиш (в истории)
    private DisplayMetrics displayMetrics;
    /**
     * Switches the base layer by mode number. Built in initMapControls and cleared and nulled in
     * initMap.
     */
    private MapLayerManager mapController = null;
    /**
     * Loaded once in onCreate. rotate spins the pane toggler icon, and clarify loops on the
     * clarify button while a location request is pending.
     */
    Animation rotateAnimation = null;
    Animation objectPropsAnimation = null;
    Animation clarifyAnimation = null;

    /**
     * Static access to the current map for other classes. It returns null before the first
     * onMapReady.
     */
    public static GoogleMap getMap() {
        return map;
    }

    /**
     * Does nothing if the layout has no reconnect popup, so it is safe to call from broadcasts at
     * any time.
     */
    private void setReconnectPopupVisible(boolean visible) {
        View popup = findViewById(R.id.reconnectPopup);
        if (popup != null) {
            popup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pushes selectedOid into the object list and track history fragments, if they are open, so
     * their highlighted row follows a selection made on the map.
     */
    private void refreshFragmentSelection() {
        MainObjectListFragment objectListFragment = (MainObjectListFragment)getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
        if (objectListFragment != null) {
            objectListFragment.setSelectedOid(selectedOid);
        }
        TrackHistoryFragment trackHistoryFragment = (TrackHistoryFragment)getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
        if (trackHistoryFragment != null) {
            trackHistoryFragment.setSelectedOid(selectedOid);
        }
    }

    /**
     * Works out where the label marker sits relative to the car icon. For example, a 30 x 40 px
     * icon gives X = -30/2 + 2 = -13 and Y = 40/2 = 20. If the drawable cannot be loaded, the
     * fixed -13 and 10 are used.
     */
    private void loadMarkerOffsets() {
        try {
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_car_offline);
            int x = drawable.getMinimumWidth();
            int y = drawable.getMinimumHeight();
            markerOffsetX = -x / 2 + 2;
            markerOffsetY = y / 2;
        } catch (Exception ex) {
            markerOffsetX = -13.0f;
            markerOffsetY = 10.0f;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showTraffic = AppPrefs.getInstance().isShowTraffic();
        menu.findItem(R.id.action_traffic_hide).setVisible(showTraffic);
        menu.findItem(R.id.action_traffic_show).setVisible(!showTraffic);
        FeatureGate.applyToMenuItem(menu.findItem(R.id.action_geozone_list));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a navigation URI from the selected device's last position and starts an external
     * viewer. Any exception from building or starting it is swallowed, so the tap then does
     * nothing. Nothing happens when no device is selected.
     */
    public void openNavigation() {
        Device device = Core.getInstance().getObject(selectedOid);
        if (device != null) {
            try {
                Uri navigation = Uri.parse("google.navigation:q=" + device.getLastPosition().toUrlString());
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                startActivity(navigationIntent);
            } catch (Exception e) {
            }
        }
    }

    public void onNavigateToOidClick(View view) {
        openNavigation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            //---------------------- layers
            case R.id.action_google_maps:
                mapController.setMode(0);
                break;
            case R.id.action_google_sat:
                mapController.setMode(1);
                break;
            case R.id.action_osm:
                mapController.setMode(2);
                break;
            case R.id.action_mapquest:
                mapController.setMode(3);
                break;
            case R.id.action_2gis:
                mapController.setMode(4);
                break;
            //---------------------- main sections
            case R.id.action_object_list:
                showObjectList();
                break;
            case R.id.action_object_card:
                showObjectControl(false);
                break;
            case R.id.action_object_events:
                OblerexHelper.openEvents(this, selectedOid);
                break;
            case R.id.action_track_history:
                showTrackHistory();
                break;
            case R.id.action_geozone_list:
                showGeozoneList();
                break;
            case R.id.action_traffic_show:
                map.setTrafficEnabled(true);
                AppPrefs.getInstance().setShowTraffic(true);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_traffic_hide:
                map.setTrafficEnabled(false);
                AppPrefs.getInstance().setShowTraffic(false);
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Works as a toggle: if the chat pane is already open it is hidden. Otherwise chat for the
     * selected device is added and the list, history, geozone and control panes are removed in the
     * same commit, so the left container shows one pane.
     */
    private void showChatFragment() {
        Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
        if (chatFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            chatFragment = ChatFragment.newInstance(selectedOid);
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back); //сдвинуть вбок
            ft.add(R.id.leftPaneContainer, chatFragment, "OBJ_CHAT_FRAGMENT_TAG");
            // убрать все остальные списки
            Fragment objectListFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
            if (objectListFragment != null) {
                ft.remove(objectListFragment);
            }
            Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (trackHistoryFragment != null) {
                ft.remove(trackHistoryFragment);
            }
            Fragment geozonesListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
            if (geozonesListFragment != null) {
                ft.remove(geozonesListFragment);
            }
            Fragment geozoneObjectsListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
            if (geozoneObjectsListFragment != null) {
                ft.remove(geozoneObjectsListFragment);
            }
            Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
            if (objectFragment != null) {
                ft.remove(objectFragment);
            }

            // The add and the removals are committed together, so the slide animation plays once
            // and panes never overlap.
            ft.commit();
        } else {
            hideChatFragment();
        }
    }

    private void openDeviceGallery() {
        OblerexHelper.openGallery(getApplicationContext(), selectedOid);
    }

    /**
     * Removes the chat pane with the same slide animation used to add it. It does nothing if chat
     * is not open.
     */
    private void hideChatFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Toggle like showChatFragment: a second call hides the list. The new list is told the current
     * selection before it is added, so its highlight is right on first display.
     */
    private void showObjectList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = MainObjectListFragment.newInstance(0, false, 0L);
            ((MainObjectListFragment)fragment).setSelectedOid(selectedOid);
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.leftPaneContainer, fragment, "OBJ_LIST_FRAGMENT_TAG");
            // убрать все остальные командные фрагменты, чтобы не налезали
            Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (trackHistoryFragment != null) {
                ft.remove(trackHistoryFragment);
            }
            Fragment geozonesListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
            if (geozonesListFragment != null) {
                ft.remove(geozonesListFragment);
            }
            Fragment geozoneObjectsListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
            if (geozoneObjectsListFragment != null) {
                ft.remove(geozoneObjectsListFragment);
            }
            Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
            if (objectFragment != null) {
                ft.remove(objectFragment);
            }
            Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
            if (chatFragment != null) {
                ft.remove(chatFragment);
            }
            ft.commit();
        } else {
            hideObjectList();
        }
    }

    /**
     * When anyway is true, an open control pane is rebuilt for the current device, for example
     * after the selection changes. When anyway is false, a second call hides the pane. With no
     * device selected it only hides.
     */
    private void showObjectControl(boolean anyway) {
        Device device = Core.getInstance().getObject(selectedOid);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
        if (device != null && (anyway || fragment == null)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment objectFragment = null;
            // Access rules: editing the card needs ownership or OBJECT_CARD_EDIT. Remote control
            // is open to status 200 devices, owners, or holders of OBJECT_REMOTE_CONTROL.
            boolean setupAccess = device.myOwn || device.isActionAllowed("OBJECT_CARD_EDIT");
            boolean deviceAccess = (200 == device.status || device.myOwn
                    || device.isActionAllowed("OBJECT_REMOTE_CONTROL"));
            // With access, status 200 gets SoftTrackerFragment and status 400 gets
            // DeviceControlFragment2. Any other status, or no access, falls through to
            // MapUnavailableFragment. For example, a status 400 device owned by someone else
            // without the remote permission shows MapUnavailableFragment.
            if (deviceAccess) {
                switch (device.status) {
                    case 200:
                        objectFragment = SoftTrackerFragment.newInstance(selectedOid, setupAccess);
                        break;
                    case 400:
                        objectFragment = DeviceControlFragment2.newInstance(selectedOid);
                        break;
                }
            }
            if (objectFragment == null) {
                objectFragment = MapUnavailableFragment.newInstance(selectedOid, setupAccess);
            }
            // A new pane slides in with an add. An existing pane is swapped in place with replace,
            // which removes whatever the container currently holds.
            if (fragment == null) {
                ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
                ft.add(R.id.leftPaneContainer, objectFragment, "OBJ_CONTROL_FRAGMENT_TAG");
            } else {
                ft.replace(R.id.leftPaneContainer, objectFragment, "OBJ_CONTROL_FRAGMENT_TAG");
            }

            // убрать все остальные списки для соло-режима
            Fragment objectListFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
            if (objectListFragment != null) {
                ft.remove(objectListFragment);
            }
            Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (trackHistoryFragment != null) {
                ft.remove(trackHistoryFragment);
            }
            Fragment geozonesListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
            if (geozonesListFragment != null) {
                ft.remove(geozonesListFragment);
            }
            Fragment geozoneObjectsListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
            if (geozoneObjectsListFragment != null) {
                ft.remove(geozoneObjectsListFragment);
            }
            Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
            if (chatFragment != null) {
                ft.remove(chatFragment);
            }
            ft.commit();
        } else {
            hideObjectControl();
        }
    }

    /**
     * Toggle for the list of objects attached to a geozone. The given ids are passed straight to
     * ObjectListFragment, whose selection changes come back through onSelectionChanged, selectAll
     * and clearSelection.
     */
    private void showGeozoneObjectList(Set<Long> objects) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ObjectListFragment geozoneObjectsList = ObjectListFragment.newInstance(0, objects);
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.leftPaneContainer, geozoneObjectsList, "GEOZONE_OBJ_LIST_FRAGMENT_TAG");
            // убрать все остальные списки для соло-режима
            Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (trackHistoryFragment != null) {
                ft.remove(trackHistoryFragment);
            }
            Fragment geozonesListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
            if (geozonesListFragment != null) {
                ft.remove(geozonesListFragment);
            }
            Fragment objectListFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
            if (objectListFragment != null) {
                ft.remove(objectListFragment);
            }
            Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
            if (objectFragment != null) {
                ft.remove(objectFragment);
            }
            Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
            if (chatFragment != null) {
                ft.remove(chatFragment);
            }
            ft.commit();
        } else {
            hideGeozoneObjectList();
        }
    }

    /**
     * The hide methods below each look up their pane by tag and do nothing when it is absent, so
     * callers such as onResume can close every pane without checking first.
     */
    private void hideGeozoneObjectList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Toggle for the geozone list. Opening it also removes the geozone object list, which
     * onBackPressed relies on to step back from the object list to the zone list.
     */
    private void showGeozoneList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = GeozoneListFragment.newInstance();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.leftPaneContainer, fragment, "GEOZONE_LIST_FRAGMENT_TAG");

            // убрать все остальные списки для соло-режима
            Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (trackHistoryFragment != null) {
                ft.remove(trackHistoryFragment);
            }
            Fragment objectListFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
            if (objectListFragment != null) {
                ft.remove(objectListFragment);
            }
            Fragment geozoneObjectsListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
            if (geozoneObjectsListFragment != null) {
                ft.remove(geozoneObjectsListFragment);
            }
            Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
            if (objectFragment != null) {
                ft.remove(objectFragment);
            }
            Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
            if (chatFragment != null) {
                ft.remove(chatFragment);
            }
            ft.commit();
        } else {
            hideGeozoneList();
        }
    }

    private void hideGeozoneList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    private void hideObjectList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    private void hideObjectControl() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Does nothing when no device is selected, because the history is always built for
     * selectedOid. Otherwise it toggles like the other panes.
     */
    private void showTrackHistory() {
        if (0 != selectedOid) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
            if (fragment == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                fragment = TrackHistoryFragment.newInstance(selectedOid);
                ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
                ft.add(R.id.leftPaneContainer, fragment, "TRACK_HISTORY_FRAGMENT_TAG");
                // убрать все остальные списки для соло-режима
                Fragment objectListFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
                if (objectListFragment != null) {
                    ft.remove(objectListFragment);
                }
                Fragment geozoneListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");
                if (geozoneListFragment != null) {
                    ft.remove(geozoneListFragment);
                }
                Fragment geozoneObjectsListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
                if (geozoneObjectsListFragment != null) {
                    ft.remove(geozoneObjectsListFragment);
                }
                Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
                if (objectFragment != null) {
                    ft.remove(objectFragment);
                }
                Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG");
                if (chatFragment != null) {
                    ft.remove(chatFragment);
                }
                ft.commit();
            } else {
                hideTrackHistory();
            }
        }
    }

    private void hideTrackHistory() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MapsActivity", "CREATED ========================= " + getResources().getDisplayMetrics());
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initMap();

        displayMetrics = new DisplayMetrics();
        ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        // панель для промо-бонуса
        if (Wire.getInstance().getAccount() != null && Core.getInstance().getAppShareBonus() > 0 && !AppPrefs.getInstance().isHideFriendTellBonus()) {
            findViewById(R.id.friendTellBonus).setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.lbTellBonus);
            textView.setText(getString(R.string.abc_bonus_for_app_sharing, OblerexHelper.formatCoins(this, Core.getInstance().getAppShareBonus())));
        }
        if (Utils.isWatch()) { //закрыть совсем
            findViewById(R.id.friendTellBonus).setVisibility(View.GONE);
        }
        Utils.clearBadgeCount(this); //сбросить цифру на иконке в нотификаторе

        // The deep link cannot be handled here because selecting an object needs the map. It is
        // kept in a field and consumed in updateMapState.
        deepLink = (TypedValue) getIntent().getSerializableExtra("deepLink");

        navigationDrawer = DrawerHelper.createDrawer(this, 1);

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        objectPropsAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_objprops);
        clarifyAnimation = AnimationUtils.loadAnimation(this, R.anim.ic_map_clarify_animation);

        loadMarkerOffsets();

        setupAds();

        // кнопка для alarm tracker
        View btn = findViewById(R.id.btnPanicAlert);
        // The panic button opens the alert screen, then the feature gate decides its visibility,
        // and watches always hide it.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OblerexHelper.openAlert(getApplicationContext());
            }
        });
        FeatureGate.applyVisibility(findViewById(R.id.btnPanicAlert));
        if (Utils.isWatch()) { //закрыть совсем
            btn.setVisibility(View.GONE);
        }

        // Для демо-учетки - кнопка возврата с экрана регистрации
        if ("demo#0000".equals(Core.getInstance().getMySkytag())) {
            findViewById(R.id.paneDemo).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        destroyAds();
        DrawerHelper.resetDrawer(this, navigationDrawer);
        super.onDestroy();
    }

    /**
     * Runs from onMapReady each time a map becomes ready, and applies everything that needs the
     * map or saved preferences. The steps are: keep-screen-on flag, my-location layer, first-run
     * hint, drawer, connection popup, ads, pending deep link, info pane padding, stored tracks,
     * device markers, the message handler and the broadcast subscription.
     */
    private void updateMapState() {
        if (AppPrefs.getInstance().isDisplayAlwaysOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // показать позицию
        if (AppPrefs.getInstance().isMapLocation()) {
            enableMyLocation();
        } else {
            disableMyLocation();
        }

        map.getUiSettings().setZoomControlsEnabled(false);

        // диалог-подсказка для первого запуска
        if (!AppPrefs.getInstance().isHintShown() && !"demo#0000".equals(Core.getInstance().getMySkytag())) {
            findViewById(R.id.hintLayout).setVisibility(View.VISIBLE);
        }
        if (Utils.isWatch()) { //закрыть совсем
            findViewById(R.id.hintLayout).setVisibility(View.GONE);
        }

        // навигация
        DrawerHelper.initDrawer(this, navigationDrawer);

        // проверить, есть ли подключение
        setReconnectPopupVisible(!Wire.getInstance().isConnected());
        if (Wire.getInstance().isReconnecting()) {
            setReconnectPopupVisible(true);
        }

        if (Core.getInstance().canShare()) {
            resumeAds();
        } else {
            destroyAds();
        }

        // Deep link type 8 selects the object and forces its control pane open. Type 9 selects it
        // and opens chat. Every other type, or a link without a value, goes to the notification
        // action helper.
        if (deepLink != null) {
            if (deepLink.type == 8 && deepLink.altValue != null) {
                selectObject(deepLink.altValue);
                showObjectControl(true);
            } else if (deepLink.type == 9 && deepLink.altValue != null) {
                selectObject(deepLink.altValue);
                showChatFragment();
            } else {
                OblerexHelper.handleNotificationAction(getApplicationContext(), deepLink);
            }
            deepLink = null;
        }

        // Restores the properties pane state. Called now that the map exists, so the bottom map
        // padding is applied too, which onCreate could not do.
        setObjectInfoExpanded(AppPrefs.getInstance().isObjectPropsPaneOpened());

        // отрисовать все треки
        drawTracks();

        // обновление списка
        refreshObjectList();

        // обработчик сообщений от списка машинок
        messageHandler = new ObjectEventHandler(Looper.getMainLooper(), this);

        // подписаться на update-ы от ядра. A map that comes ready after onPause registers nothing:
        // no later onPause would unregister it, and onResume registers the receiver itself.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            registerEventReceiver();
        }
    }

    /**
     * Idempotent through the null check. onPause unregisters the receiver and nulls it, so
     * onResume and a late onMapReady can both call this without registering twice.
     */
    private void registerEventReceiver() {
        if (eventReceiver == null) {
            eventReceiver = new EventReceiver();

            //обрабатываем ВСЕ одним обработчиком, без разницы, свойство или локация
            IntentFilter updateIntentFilter = new IntentFilter();
            updateIntentFilter.addAction("Oblerex.Wire.CONNECTED");
            updateIntentFilter.addAction("Oblerex.Wire.DISCONNECTED");
            updateIntentFilter.addAction("Oblerex.Wire.AUTH_FAILED");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_CARD_UPDATED");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_POSITION");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_ONLINE_STATE");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_IGNITION_STATE");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_VOLTAGE_LEVEL");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_BATTERY_LEVEL");
            updateIntentFilter.addAction("Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_STATE_UPDATED");
            updateIntentFilter.addAction("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
            updateIntentFilter.addAction("Oblerex.Core.APP_SHARE_FAILED");
            //track data
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
            //when premium status is updated
            updateIntentFilter.addAction("Oblerex.Core.PREMIUM_PURCHASED");
            //geozones
            updateIntentFilter.addAction("Oblerex.Core.GEOZONE_LIST_UPDATED");
            updateIntentFilter.addAction("Oblerex.Core.GEOZONE_DELETED");
            updateIntentFilter.addAction("Oblerex.Core.GEOZONE_EDITED");
            updateIntentFilter.addAction("Oblerex.Core.CIRCLE_GEOZONE_CREATED");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_LOCATION_CLARIFIED");
            updateIntentFilter.addAction("Oblerex.Core.OBJECT_LOCATION_FAILED");

            // Registered through the app's local registration helper, and removed in onPause with
            // the matching unregister call.
            MyApp.registerLocal(eventReceiver, updateIntentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!restarted) {
            // навигация
            DrawerHelper.initDrawer(this, navigationDrawer);

            // On API levels from HONEYCOMB_MR2 up to but not including LOLLIPOP, the zoom buttons
            // get a smaller minimum width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.btnZoomIn).setMinimumWidth(30);
                findViewById(R.id.btnZoomOut).setMinimumWidth(30);
            }
            TrackFragmentIds.reset();

            // заголовок активной машинки
            if (Core.getInstance().getObjects().size() == 0) {
                ((TextView) findViewById(R.id.lbActiveObjectName)).setText(getString(R.string.abc_no_markers_to_show));
                findViewById(R.id.objectInfoContent).setVisibility(View.GONE);
                findViewById(R.id.lbNoObject).setVisibility(View.VISIBLE);
                refreshObjectList();
                hideObjectControl();
                hideObjectList();
                hideTrackHistory();
                hideGeozoneList();
                hideGeozoneObjectList();
            } else {
                refreshObjectList();
                // With nothing selected yet (0 or negative), the first device from Core is
                // selected. Otherwise the current selection is selected again, which re-centres
                // the camera on it.
                if (selectedOid < 1) {
                    findViewById(R.id.objectInfoContent).setVisibility(View.VISIBLE);
                    findViewById(R.id.lbNoObject).setVisibility(View.GONE);
                    // выбрать первую, если не выбрана ни одна
                    selectObject(Core.getInstance().getFirstObjectId());
                } else {
                    selectObject(selectedOid);
                }
                refreshObjectProperties();
            }

            // The first run is after 3 s, then every 5 s. The device is read on the timer thread,
            // but the views are updated through runOnUiThread because views may only be touched on
            // the UI thread.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Device device = Core.getInstance().getObject(selectedOid);
                    runOnUiThread(new Runnable() {

                        public void run() {
                            updateLastSeen(device);
                            // пробный период
                            updateTrialPanel(device);
                        }
                    });
                }
            }, 3000, 5000);
            // Applies the trails preference to trails that already exist. Enabled trails return to
            // the faint colour, and the selected device is selected again. Disabled trails become
            // transparent but stay on the map.
            if (AppPrefs.getInstance().isTrailesEnabled()) {
                for (Polyline polyline : trackPolylines.keySet()) {
                    polyline.setColor(fillColorFaint);
                }
                selectObject(selectedOid);
            } else {
                for (Polyline polyline : trackPolylines.keySet()) {
                    polyline.setColor(colorTransparent);
                }
            }

            // подписаться
            registerEventReceiver();
        }
    }

    /**
     * Draws the route of every MoveAction in Core's current track task. Park actions have no line.
     * With no task, nothing is drawn.
     */
    private void drawTracks() {
        SyncTask syncTask = Core.getInstance().getCurrentTask();
        if (syncTask != null) {
            for (TrackDay trackDay : syncTask.days) {
                for (TrackAction trackAction : trackDay.actions) {
                    if (trackAction instanceof MoveAction) {
                        drawTrack((MoveAction)trackAction);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the map exists and the action's route has loaded. Each route becomes one
     * polyline of all its groups' points in order.
     */
    private void drawTrack(MoveAction moveAction) {
        if (map != null) {
            RouteReport routeReport = moveAction.route;
            if (routeReport != null) {

                PolylineOptions polylineOptions = new PolylineOptions();
                for (PointGroup pointGroup : routeReport.pointGroups) {
                    for (RoutePoint routePoint : pointGroup.points) {
                        polylineOptions.add(new LatLng(routePoint.latitude, routePoint.longitude));
                        // Joins the previous route to this one by adding this route's first point
                        // to the end of lastPolyline. getPoints returns a snapshot list, so the
                        // extended list is written back with setPoints. lastPolyline is cleared
                        // right away so only the first point is added. For example, if route A
                        // ends at P and route B starts at Q, A becomes ...P, Q.
                        if (lastPolyline != null) {
                            List<LatLng> polylinePoints = lastPolyline.getPoints();
                            polylinePoints.add(new LatLng(routePoint.latitude, routePoint.longitude));
                            lastPolyline.setPoints(polylinePoints);
                            lastPolyline = null;
                        }
                    }
                }
                // Z-index 98 draws routes above the device trails (90) and below the accuracy
                // circle (100). Visibility follows allRoutesVisible so a single highlighted route
                // is not covered by later loads.
                polylineOptions.zIndex(98.0f);
                polylineOptions.color(routeReport.color);
                polylineOptions.width(12.0f);
                polylineOptions.visible(allRoutesVisible);
                Polyline polyline = map.addPolyline(polylineOptions);
                // Stored both by action, for clearing and highlighting, and on the report itself,
                // so onMoveActionClick can find the exact polyline to keep visible.
                trackRoutes.put(routeReport.action, polyline);
                routeReport.polyline = polyline;
                // Remember this route so the next drawTrack call can join its first point onto it.
                // clearTrackOverlays resets this to null so a removed line is never extended.
                lastPolyline = polyline;
            }
        }
    }

    @Override
    protected void onPause() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (eventReceiver != null) {
            MyApp.unregisterLocal(eventReceiver);
            eventReceiver = null;

            DrawerHelper.detachDrawerReceiver(this, navigationDrawer);
            pauseAds();
        }
        super.onPause();
    }

    /**
     * Starts with a clean map: if a static map remains from an earlier instance, its per-object
     * maps and all its shapes are cleared. The track overlays, the accuracy circle and the layer
     * controller are dropped too, and only then is a new map requested.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        if (map != null) {
            objectOverlays.clear();
            markerObjects.clear();
            trackPolylines.clear();
            map.clear();
        }

        clearTrackOverlays();

        // очистить круг точности
        if (accuracyCircle != null) {
            accuracyCircle.remove();
            accuracyCircle = null;
        }

        if (mapController != null) {
            mapController.clear();
            mapController = null;
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Initialises the maps library before any BitmapDescriptorFactory call in the
                // setup below. Any exception in setup is printed and swallowed, which leaves the
                // screen partly initialised rather than crashing.
                MapsInitializer.initialize(getApplicationContext());
                try {
                    initMapControls();
                    updateMapState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws one device's label, icon and trail, with highlighting based on whether it is the
     * selected device. Only the selected device moves the accuracy circle. moveToMarker true lets
     * updateObjectMarker move an existing icon instead of recreating it.
     */
    private void refreshObject(Device device, boolean moveToMarker) {
        updateObjectTitle(device, device.deviceId == selectedOid);
        updateObjectMarker(device, device.deviceId == selectedOid, moveToMarker);
        drawObjectTrail(device, device.deviceId == selectedOid);

        if (device.deviceId == selectedOid) {
            showAccuracyCircle(device.deviceId);
        }
    }

    /**
     * Tolerance of 0.0005 degrees, about 55 m in latitude. For example, 55.7510 against 55.7514
     * differs by 0.0004 and counts as the same, while 55.7520 differs by 0.001 and does not.
     */
    private boolean isSameCoordinate(double oldCoordinate, double newCoordinate) {
        return (Math.abs(oldCoordinate - newCoordinate) < 0.0005);
    }

    /**
     * Removes every icon, label and trail from the map and from the lookup maps. objectOverlays
     * keeps its holders, so they still point at removed shapes until the next refreshObject
     * replaces them. refreshObjectList passes moveToMarker false for exactly that reason.
     */
    private void clearObjectOverlays() {
        for (Marker marker : markerObjects.keySet()) {
            marker.remove();
        }
        markerObjects.clear();

        for (Marker title : titleObjects.keySet()) {
            title.remove();
        }
        titleObjects.clear();

        for (Polyline polyline : trackPolylines.keySet()) {
            polyline.remove();
        }
        trackPolylines.clear();
    }

    // Инициализация слоев, положения камеры и обработчиков карты
    private void initMapControls() {
        System.out.println(" ///// init controller");
        mapController = new MapLayerManager(map);
        mapController.refresh();
        System.out.println(" ///// done controller");

        // установить предыдущее положение
        MapPosition currentPosition = AppPrefs.getInstance().getMapPosition();
        // Restores the last saved camera target and zoom, which the idle listener below stores
        // after every movement.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentPosition.latitude, currentPosition.longitude), currentPosition.zoom));

        map.setTrafficEnabled(AppPrefs.getInstance().isShowTraffic());

        map.getUiSettings().setMapToolbarEnabled(false);

        // After each camera movement the position is saved to preferences. Follow mode is dropped
        // once the camera is off the selected device, and an open geozone editor is told the new
        // centre so the zone being edited follows the map.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (map != null) {
                    try {
                        CameraPosition position = map.getCameraPosition();
                        AppPrefs.getInstance().setMapPosition(position.target.latitude, position.target.longitude, position.zoom);
                        Device object = Core.getInstance().getObject(selectedOid);
                        if (object != null) {
                            GeoPoint coordinates = object.getLastPosition();
                            // Follow mode can only be switched off here, never on. For example, if
                            // the device is at 55.7510 and the user pans to 55.7600, the 0.009
                            // difference ends follow mode.
                            followObject = followObject && isSameCoordinate(coordinates.lat, position.target.latitude) && isSameCoordinate(coordinates.lng, position.target.longitude);
                        }
                        GeozoneEditorHandler geozoneEditorHandler = getGeozoneEditorHandler();
                        if (geozoneEditorHandler != null) {
                            geozoneEditorHandler.setCenter(new GeoPoint(position.target.latitude, position.target.longitude));
                        }
                    } catch (Exception ex) {
                        // avoid cameras exceptions
                    }
                }
            }
        });

        // Looks the tapped marker up as an icon first, then as a label, and selects its device.
        // Returning true consumes the tap. Track markers return false, so the map's default
        // centring and info window apply to them.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() { // click on points
            @Override
            public boolean onMarkerClick(Marker marker) {
                Long objectId = markerObjects.get(marker);
                if (objectId == null) {
                    objectId = titleObjects.get(marker);
                }
                boolean handled = false;
                if (objectId != null) {
                    selectObject(objectId);
                    handled = true;
                }
                return handled;
            }
        });

        // попапы машинок
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));

        geozoneOverlay = new GeozoneOverlayManager(map, AppPrefs.getInstance().isAlwaysShowGeozones());

        showAccuracyCircle(selectedOid);
    }

    /**
     * A new trail polyline is built from the device's trail points every time. Any previous one is
     * taken out of trackPolylines and off the map first, so each device has at most one trail.
     */
    private void drawObjectTrail(Device device, boolean selected) {
        PolylineOptions trailOptions = new PolylineOptions();
        for (TrailPoint trailPoint : device.trail) {
            trailOptions.add(new LatLng(trailPoint.latitude, trailPoint.longitude));
        }
        // Strong red for the selected device and faint red otherwise, overridden with transparent
        // when trails are turned off. Width 5 and z-index 90 keep trails under routes (98) and
        // markers (199 and above).
        trailOptions.color(selected ? fillColorStrong : fillColorFaint);
        if (!AppPrefs.getInstance().isTrailesEnabled()) {
            trailOptions.color(colorTransparent);
        }
        trailOptions.width(5.0f);
        trailOptions.zIndex(90.0f);
        MapOverlays overlays = getObjectOverlay(device.deviceId);
        if (overlays.track != null) {
            trackPolylines.remove(overlays.track);
            overlays.track.remove();
        }
        overlays.track = map.addPolyline(trailOptions);
        trackPolylines.put(overlays.track, device.deviceId);
    }

    /**
     * Keeps the current zoom. Does nothing until the map exists.
     */
    private void selectObject(long objectId) {
        if (map != null) {
            selectObjectWithZoom(objectId, map.getCameraPosition().zoom);
        }
    }

    /**
     * Two paths. Reselecting the current device only refreshes the title and animates the camera
     * back to it at the given zoom. Selecting a different device dims the old one, highlights the
     * new one, saves it as the active device and refreshes every dependent panel. Both paths
     * switch follow mode on.
     */
    private void selectObjectWithZoom(long objectId, float zoom) {
        if (map != null) {
            System.out.println(">>>> selecting oid: " + objectId);
            followObject = true;
            if (selectedOid == objectId) {
                updateSelectedTitle();
                Device device = Core.getInstance().getObject(selectedOid);
                if (device != null) {
                    CameraPosition position = map.getCameraPosition();
                    // Moving the camera to where it already is stops any animation in progress
                    // before the new one starts.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, position.zoom));
                    GeoPoint coordinates = device.getLastPosition();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordinates.lat, coordinates.lng), zoom));
                    updateTrialPanel(device);
                }
            } else {
                showAccuracyCircle(objectId);
                // снять выделение с предыдущей машинки
                MapOverlays previousOverlays = getObjectOverlay(selectedOid);
                if (previousOverlays.primaryMarker != null) {
                    previousOverlays.primaryMarker.setAlpha(0.6f);
                    previousOverlays.track.setColor(fillColorFaint);
                    if (!AppPrefs.getInstance().isTrailesEnabled()) {
                        previousOverlays.track.setColor(colorTransparent);
                    }
                    previousOverlays.primaryMarker.setZIndex(199.0f);
                    previousOverlays.secondaryMarker.setZIndex(199.0f);
                    Device previousDevice = Core.getInstance().getObject(selectedOid);
                    if (previousDevice != null) {
                        updateObjectTitle(previousDevice, false);
                    }
                }
                // selectedOid changes even when no device exists for the id. The panels refreshed
                // below then show their empty states, for example an id of 0 hides the info
                // content.
                selectedOid = objectId;
                Device device = Core.getInstance().getObject(objectId);
                if (device != null) {
                    MapOverlays overlays = getObjectOverlay(selectedOid);
                    updateObjectTitle(device, true);
                    if (overlays.primaryMarker != null) {
                        overlays.primaryMarker.setAlpha(1.0f);
                        overlays.primaryMarker.showInfoWindow();
                        overlays.primaryMarker.setZIndex(200.0f);
                        overlays.secondaryMarker.setZIndex(200.0f);
                        overlays.track.setColor(fillColorStrong);
                        if (!AppPrefs.getInstance().isTrailesEnabled()) {
                            overlays.track.setColor(colorTransparent);
                        }
                    }
                    GeoPoint coordinates = device.getLastPosition();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordinates.lat, coordinates.lng), zoom));
                    AppPrefs.getInstance().setActiveOid(objectId);
                    if (device.deviceId == selectedOid) {
                        updateSelectedTitle();
                        // An open control pane is rebuilt for the newly selected device. A closed
                        // one stays closed.
                        if (getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") != null) {
                            showObjectControl(true);
                        }
                    }
                }
                updateTrialPanel(device);
                refreshObjectProperties();
                refreshFragmentSelection();
                updateLbsSwitch();
                updateClarifyButton();
                if (findViewById(R.id.objectInfoContent) != null) {
                    findViewById(R.id.objectInfoContent).setVisibility(0L == objectId ? View.GONE : View.VISIBLE);
                    findViewById(R.id.lbNoObject).setVisibility(0L != objectId ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * The first call creates one hidden circle at 0,0 with z-index 100, and later calls move it.
     * It is shown only for an existing device with accuracy of at least 1. For example, accuracy
     * 35 gives a 35 m circle around the last position. Accuracy 0 or no device hides it.
     */
    private void showAccuracyCircle(long objectId) {
        if (accuracyCircle == null) {
            CircleOptions circleOptions = new CircleOptions().center(new LatLng(0.0, 0.0))
                    .radius(10.0).fillColor(Color.parseColor("#258185bb")).strokeColor(Color.parseColor("#AF8185bb")).strokeWidth(2.0f).zIndex(100.0f);
            accuracyCircle = map.addCircle(circleOptions);
            accuracyCircle.setVisible(false);
        }
        Device device = Core.getInstance().getObject(objectId);
        int accuracy;
        if (device == null) {
            accuracy = 0;
        } else {
            accuracy = device.getAccuracy();
        }
        if (device != null && accuracy >= 1) {
            GeoPoint coordinates = device.getLastPosition();
            accuracyCircle.setCenter(new LatLng(coordinates.lat, coordinates.lng));
            accuracyCircle.setRadius(accuracy);
            accuracyCircle.setVisible(true);
        } else {
            accuracyCircle.setVisible(false);
        }
    }

    /**
     * Pans to the device while keeping the current zoom, and switches follow mode back on. Nothing
     * happens for an unknown id.
     */
    private void moveCameraToObject(long objectId) {
        Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            followObject = true;
            GeoPoint coordinates = device.getLastPosition();
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(coordinates.lat, coordinates.lng)));
        }
    }

    /**
     * Title bar text is the selected device's name, or the not-selected text when selectedOid
     * matches no device.
     */
    private void updateSelectedTitle() {
        Device device = Core.getInstance().getObject(selectedOid);
        String title;
        if (device == null) {
            title = getString(R.string.abc_object_not_selected);
        } else {
            title = device.getName();
        }
        Log.i("MapsActivity", "selected object: " + (device == null ? "NULL" : String.valueOf(device.deviceId)) + " " + title);
        TextView titleView = (TextView)findViewById(R.id.lbActiveObjectName);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Never returns null: a missing entry is created and stored, so callers can read and set the
     * holder's fields directly.
     */
    private MapOverlays getObjectOverlay(long objectId) {
        MapOverlays overlays = objectOverlays.get(objectId);
        if (overlays == null) {
            overlays = new MapOverlays();
            objectOverlays.put(objectId, overlays);
        }
        return overlays;
    }

    /**
     * Three cases. With no icon yet, a new marker is added. With moveToMarker true, the existing
     * marker is moved, which keeps its icon. Otherwise the old marker is removed and a new one is
     * added with the current icon and hue, for example after an online or colour change.
     */
    private void updateObjectMarker(Device device, boolean selected, boolean moveToMarker) {
        GeoPoint coordinates = device.getLastPosition();
        MapOverlays overlays = getObjectOverlay(device.deviceId);

        if (overlays.primaryMarker == null) {
            // создать новый маркер с новой иконкой
            Marker marker = map
                    .addMarker(new MarkerOptions()
                            .position(new LatLng(coordinates.lat, coordinates.lng))
                            .icon(OblerexHelper.getMarkerIcon(this, device.getCurrentIcon(), device.hue))
                            .title("-")
                            .visible(true)
                            .zIndex(selected ? 200.0f : 199.0f)
                            .alpha(selected ? 1.0f : 0.6f));
            markerObjects.put(marker, device.deviceId);
            overlays.primaryMarker = marker;
            // The info window opens on creation only for the selected device while following, so
            // redraws do not pop windows over a map the user has panned away.
            if (selected && followObject) {
                marker.showInfoWindow();
            }
        } else {
            // или просто передвинуть
            if (moveToMarker) {
                overlays.primaryMarker.setPosition(new LatLng(coordinates.lat, coordinates.lng));
            } else {
                // или удалить и создать новый с новой иконкой
                markerObjects.remove(overlays.primaryMarker);

                overlays.primaryMarker.remove();

                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(coordinates.lat, coordinates.lng))
                        .icon(OblerexHelper.getMarkerIcon(this, device.getCurrentIcon(), device.hue))
                        .title("-")
                        .visible(true)
                        .zIndex(selected ? 200.0f : 199.0f)
                        .alpha(selected ? 1.0f : 0.6f));

                markerObjects.put(marker, device.deviceId); //update
                overlays.primaryMarker = marker;
                if (selected && followObject) {
                    marker.showInfoWindow();
                }
            }
        }
    }

    /**
     * The label marker is always recreated, because its bitmap comes from the device's current
     * online state, location text and hue. The layout is inflated, captured to a bitmap, tinted,
     * and placed with anchors computed from the icon offsets.
     */
    private void updateObjectTitle(Device device, boolean selected) {
        MapOverlays overlays = getObjectOverlay(device.deviceId);

        if (overlays.secondaryMarker != null) {
            overlays.secondaryMarker.remove();
            titleObjects.remove(overlays.secondaryMarker);
        }

        // подготовить иконку статуса
        TextView statusLabel = (TextView)getLayoutInflater()
                .inflate(device.online ? R.layout.map_object_online_title : R.layout.map_object_offline_title, null);
        statusLabel.setText(device.getLocationLabel(this));

        Bitmap statusIcon = Utils.captureView(statusLabel);

        // Anchors are fractions of the label bitmap. With markerOffsetX -13 and a 100 px wide
        // label, anchorX is -0.13, so the label starts 13 px to the right of the point. With
        // markerOffsetY 20 and a 40 px tall label, anchorY is (20 + 10) / 40 = 0.75.
        float anchorX =  1.0f / statusIcon.getWidth() * markerOffsetX;
        float anchorY = 1.0f / statusIcon.getHeight() * (markerOffsetY + markerOffsetY / 2.0f);

        Bitmap markerBitmap = IconCatalog.tint(statusIcon, device.hue);

        GeoPoint coordinates = device.getLastPosition();
        Marker marker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .position(new LatLng(coordinates.lat, coordinates.lng))
                .anchor(anchorX, anchorY)
                .visible(true)
                .zIndex(selected ? 200.0f : 199.0f)
                .alpha(selected ? 1.0f : 0.6f));
        statusIcon.recycle();
        markerBitmap.recycle();

        titleObjects.put(marker, device.deviceId); //update
        overlays.secondaryMarker = marker;

        // если выбран, сразу показать заголовок
        if (selected) {
            overlays.secondaryMarker.setTitle("-");

            if (followObject) {
                overlays.secondaryMarker.showInfoWindow();
            }
        }
    }

    public void activeObjectTitleClick(View view) {
        Log.i("MapsActivity", "active title click: " + selectedOid);
        moveCameraToObject(selectedOid);
    }

    /**
     * Shows or hides the properties table and saves the choice. The map's bottom padding is set to
     * the pane height so the map's centre and controls stay above the pane. Before the map exists
     * only the views change, and updateMapState applies the padding later.
     */
    public void setObjectInfoExpanded(boolean visible) {
        final TableLayout layout = (TableLayout)findViewById(R.id.objectInfoLayout);
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        AppPrefs.getInstance().setObjectPropsPaneOpened(visible);
        ((ImageView)findViewById(R.id.objectInfoViewTogglerImage)).setImageResource(visible ? R.drawable.ic_collapse : R.drawable.ic_expand);
        if (map != null) {
            if (visible) {
                int height = getResources().getDimensionPixelSize(R.dimen.abc_object_info_pane_height);
                map.setPadding(0,0,0, height);
            } else {
                map.setPadding(0,0,0, 0);
            }
        }
    }

    public void objectInfoPanelToggle(View view) {
        view.startAnimation(rotateAnimation);
        setObjectInfoExpanded(((TableLayout)findViewById(R.id.objectInfoLayout)).getVisibility() == View.GONE);
    }

    /**
     * Rebuilds the grid items for the selected device, then fills each item's lamp code and text
     * by its kind. Kinds not listed keep what buildSensorItems gave them. Does nothing when no
     * device is selected.
     */
    public void refreshObjectProperties() {
        Device object = Core.getInstance().getObject(selectedOid);
        if (object != null) {
            // время обновления геоданных
            updateLastSeen(object);
            // если grid уже есть, обновить свойства
            updatePropertiesGrid(object);
            for (PropertyItem objectProperty : objectProperties) {
                switch (objectProperty.kind) {
                    case 2:
                        // включен / выключен двигатель
                        objectProperty.lamp = object.ignitionOn ? 1 : 0;
                        objectProperty.value = object.ignitionOn ? getString(R.string.abc_enabled) : getString(R.string.abc_disabled);
                        break;
                    case 1:
                        // скорость движения / стоянка
                        SpeedInfo speedInfo = OblerexHelper.formatSpeedOrStopped(this, object);
                        objectProperty.lamp = speedInfo.stopped ? 0 : 1;
                        objectProperty.value = speedInfo.text;
                        break;
                    case 3:
                        // уровень напряжения
                        switch (object.voltageLevel) {
                            case 0:
                                objectProperty.lamp = 2;
                                break;
                            case 1:
                                objectProperty.lamp = 1;
                                break;
                            case 2:
                                objectProperty.lamp = 3;
                                break;
                        }
                        // voltage is shown with two decimals, for example 12.3 becomes
                        // "12.30" plus the volts suffix. The format follows the device locale, so
                        // the decimal separator can be a comma.
                        objectProperty.value = String.format("%.2f", object.voltage)  + getString(R.string.abc_volts_short);
                        break;
                    case 4:
                        // вычисляется - GPS или нет?
                        boolean hasGps = object.hasFreshGps();
                        objectProperty.lamp = hasGps ? 2 : 3;
                        objectProperty.value = hasGps ? getString(R.string.abc_gps_signal_present) : getString(R.string.abc_gps_signal_absent);
                        break;
                    case 5:
                        // вычисляется - от батарейки или нет?
                        objectProperty.lamp = object.reservePowerOn ? 3 : 2;
                        objectProperty.value = object.reservePowerOn ? getString(R.string.abc_power_supply_reserve) : getString(R.string.abc_power_supply_main);
                        break;
                    case 6:
                        // A missing time, or one at or before the epoch, shows as undefined.
                        // Either way the text carries the GSM suffix.
                        if (object.updateTime != null && object.updateTime.getTime() >= 1L) {
                            objectProperty.value = dateTimeFormat.format(object.updateTime) + " (GSM)";
                        } else {
                            objectProperty.value = getString(R.string.abc_time_undefined) + " (GSM)";
                        }
                        break;
                    case 7:
                        switch (object.batteryLevel) {
                            case 0:
                                objectProperty.lamp = 2;
                                break;
                            case 1:
                                objectProperty.lamp = 1;
                                break;
                            case 2:
                                objectProperty.lamp = 3;
                                break;
                        }
                        objectProperty.value =  ((int)object.batteryPercent) + getString(R.string.abx_percent_short);
                        break;
                    case 8:
                        // A missing removed flag counts as false, which shows the on-hand-yes text
                        // with lamp 2.
                        Boolean removedAlarm = object.states.getFlag("removedAlarm");
                        if (removedAlarm == null) {
                            removedAlarm = false;
                        }
                        objectProperty.lamp = removedAlarm ? 3 : 2;
                        objectProperty.value = removedAlarm ? getString(R.string.abc_on_hand_no) : getString(R.string.abc_on_hand_yes);
                        break;
                    case 9:
                        // качество сотовой связи
                        int gsmSignalLevel = 0;
                        if (object.states.containsKey("gsmSignalLevel")) {
                            gsmSignalLevel = object.states.getInt("gsmSignalLevel");
                        }
                        // Thresholds: above 75 gives lamp 2, above 50 gives lamp 1, otherwise lamp
                        // 3. For example, 80 gives 2, 60 gives 1, and exactly 50 gives 3. A
                        // missing state counts as 0.
                        if (gsmSignalLevel > 75) {
                            objectProperty.lamp = 2;
                        } else if (gsmSignalLevel > 50) {
                            objectProperty.lamp = 1;
                        } else {
                            objectProperty.lamp = 3;
                        }
                        objectProperty.value = gsmSignalLevel + getString(R.string.abx_percent_short);
                        break;
                    case 10:
                        Date updateTime;
                        String updateType = "(GPS)";
                        GeoPoint location = object.getLastPosition();
                        // The timestamp shown follows the last position's source: 2 uses the LBS
                        // time, 1 the WiFi time, and anything else the GPS time. Each is labelled
                        // with its type.
                        if (2L == location.source) {
                            updateTime = object.lbsTs;
                            updateType = "(LBS)";
                        } else  if (1L == location.source) {
                            updateTime = object.wifiTs;
                            updateType = "(WiFi)";
                        } else {
                            updateTime = object.gpsTs;
                        }
                        if (updateTime == null) {
                            objectProperty.value = getString(R.string.abc_time_undefined);
                        } else {
                            objectProperty.value = dateTimeFormat.format(updateTime) + " " + updateType;
                        }
                        break;
                    case 11:
                        // качество спутникового сигнала
                        int satelliteCount = 0;
                        if (object.states.containsKey("satelliteCount")) {
                            satelliteCount = object.states.getInt("satelliteCount");
                        }
                        // Satellite thresholds: more than 7 gives lamp 2, 6 or 7 gives lamp 1, and
                        // 5 or fewer gives lamp 3. A missing count shows as 0 with lamp 3.
                        if (satelliteCount > 7) {
                            objectProperty.lamp = 2;
                        } else if (satelliteCount > 5) {
                            objectProperty.lamp = 1;
                        } else {
                            objectProperty.lamp = 3;
                        }
                        objectProperty.value = satelliteCount + " ";
                        break;
                    case 12:
                        long steps = object.getTodayStepCount();
                        objectProperty.lamp = 0;
                        objectProperty.value = "" + steps;
                        break;
                    case 13:
                        objectProperty.lamp = 0;
                        objectProperty.value = "--";
                        // первый найденный датчик температуры
                        for (int ch = 0; ch < 10; ch++) {
                            String key = "temperature" + ch;
                            Integer temperature = null;
                            if (object.states.containsKey(key)) {
                                temperature = object.states.getInt(key);
                            }

                            if (temperature != null) {
                                if (temperature >= 15) {
                                    objectProperty.lamp = 2;
                                } else if (temperature > 0) {
                                    objectProperty.lamp = 1;
                                } else {
                                    objectProperty.lamp = 3;
                                }
                                objectProperty.value = temperature + "\u00B0C";
                                break;
                            }
                        }
                        break;
                }
            }
            // The adapter is notified only when the grid exists, because updatePropertiesGrid
            // creates the adapter only in that case.
            if (findViewById(R.id.objectPropertiesView) != null) {
                objectPropertiesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Accepts null. Without a trial both trial panels are hidden. With one, exactly one of the
     * active and expired panels is visible, and the countdown is filled only while the trial is
     * active.
     */
    private void updateTrialPanel(Device lastCarData) {
        if (findViewById(R.id.paneTrial) != null) {
            boolean showTrialPanel = lastCarData != null && lastCarData.hasTrial();
            if (showTrialPanel) {
                boolean trialValid = lastCarData.isTrialActive();
                findViewById(R.id.paneTrial).setVisibility(trialValid ? View.VISIBLE : View.GONE);
                findViewById(R.id.paneTrialExpired).setVisibility(!trialValid ? View.VISIBLE : View.GONE);

                if (trialValid) {
                    ((TextView) findViewById(R.id.lbTrialRemaining)).setText(getString(R.string.abc_trial_expires_in,
                            lastCarData.getTrialRemainingText()));
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.trialProgress);
                    progressBar.setMax((int) Core.getInstance().getCurrentHubId() * 24 * 60 * 60);
                    progressBar.setProgress((int) (lastCarData.getTrialRemaining()));
                }
            } else {
                findViewById(R.id.paneTrial).setVisibility(View.GONE);
                findViewById(R.id.paneTrialExpired).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the newest of the GPS, WiFi and LBS timestamps as a relative time with its source. A
     * later source wins only when strictly newer. For example, GPS 10:00, WiFi 10:05 and no LBS
     * time gives "WiFi, 10:05". With none set, or no device, it shows undefined.
     */
    private void updateLastSeen(Device object) {
        String timeText = null;
        if (object == null) {
            timeText = getString(R.string.abc_time_undefined);
        } else {
            String type = "GPS";
            Date timeValue = object.gpsTs;
            if (timeValue == null || (object.wifiTs != null && object.wifiTs.after(timeValue))) {
                timeValue = object.wifiTs;
                type = "WiFi";
            }
            if (timeValue == null || (object.lbsTs != null && object.lbsTs.after(timeValue))) {
                timeValue = object.lbsTs;
                type = "LBS";
            }

            if (timeValue == null) {
                timeText = getString(R.string.abc_time_undefined);
            } else {
                CharSequence delta = DateUtils.getRelativeTimeSpanString(timeValue.getTime(), (new Date()).getTime(), DateUtils.SECOND_IN_MILLIS);
                timeText = getString(R.string.abc_coordinates_updated, type, delta.toString());
            }
        }
        TextView textView = (TextView)findViewById(R.id.lbActiveObjectUpdate);
        if (textView != null) {
            textView.setText(timeText);
        }
    }

    /**
     * A new item list and a new adapter are made on each call. Without the grid view the list is
     * left empty, so the fill loop in refreshObjectProperties has nothing to do.
     */
    private void updatePropertiesGrid(Device active) {
        GridView view = (GridView)findViewById(R.id.objectPropertiesView);
        if (view == null) {
            objectProperties = new ArrayList<>();
        } else {
            objectProperties = SensorLabels.buildSensorItems(this, active);
            objectPropertiesAdapter = new PropertyAdapter(this, objectProperties);
            view.setAdapter(objectPropertiesAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG") != null) {
            showGeozoneList();
        } else if (getGeozoneEditorHandler() != null) {
            closeGeozoneEditor();
        } else if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else if (getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG") != null) { // панели моно-режима
            hideObjectList();
        } else if (getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") != null) {
            hideObjectControl();
        } else if (getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG") != null) {
            hideTrackHistory();
        } else if (getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG") != null) {
            hideGeozoneList();
        } else if (getSupportFragmentManager().findFragmentByTag("OBJ_CHAT_FRAGMENT_TAG") != null) {
            hideChatFragment();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Zooms to level 16 on the selected device through the reselect path.
     */
    public void zoomObjectClick(View view) {
        selectObjectWithZoom(selectedOid, 16.0f);
    }

    /**
     * In the wide layout the list closes after a pick.
     */
    @Override public void onObjectSelected(long objectId) {
        selectObject(objectId);
        if (isWideLayout()) {
            hideObjectList();
        }
    }

    /**
     * Full redraw: every device overlay is removed and drawn again. Then a selection is made. If
     * the saved active device no longer exists, the first device is selected at the saved zoom.
     * Otherwise the saved device is selected again only while following, so a user who panned away
     * is not pulled back.
     */
    private void refreshObjectList() {
        if (map != null) {
            clearObjectOverlays();

            Date lastFixTimeLimit = new Date();
            System.out.println(">>>> refreshUpdatedObjectList, count: " + Core.getInstance().getObjects().size());
            updateAddDeviceIntro();

            for (Device device : Core.getInstance().getObjects().values()) {
                refreshObject(device, false);    //нарисовать маркер
            }

            long currentOid = AppPrefs.getInstance().getActiveOid();
            if (Core.getInstance().getObject(currentOid) == null) {
                selectObjectWithZoom(Core.getInstance().getFirstObjectId(), AppPrefs.getInstance().getMapZoom());
            } else {
                if (currentOid > 0 && followObject) {
                    selectObjectWithZoom(currentOid, AppPrefs.getInstance().getMapZoom());
                }
            }
        }
    }

    /**
     * Runs only while connected. The add-device intro shows when the account has no devices and is
     * not the demo account. The soft-tracker button inside it is hidden on watches.
     */
    private void updateAddDeviceIntro() {
        if (Wire.getInstance().isConnected()) {
            String sessionToken = Core.getInstance().getMySkytag();
            if (sessionToken == null) {
                sessionToken = "";
            }

            if (findViewById(R.id.paneAddDeviceIntro) != null) {
                //для демо учетки не показываем
                boolean emptyList = Core.getInstance().getObjects().size() == 0 && !"demo#0000".equals(sessionToken);
                findViewById(R.id.paneAddDeviceIntro).setVisibility(emptyList ? View.VISIBLE : View.GONE);

                findViewById(R.id.btnAddSoftTracker).setVisibility(Utils.isWatch() ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void onMapZoomInClick(View view) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    public void onMapZoomOutClick(View view) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Dismisses the first-run hint for good by saving the flag that updateMapState checks.
     */
    public void onHintOk(View view) {
        findViewById(R.id.hintLayout).setVisibility(View.GONE);
        AppPrefs.getInstance().setHintShown(true);
    }

    public void onAppShareClick(View view) {
        findViewById(R.id.friendTellBonus).setVisibility(View.GONE);
        OblerexHelper.confirmAppSharing(this);
    }

    /**
     * Only for accounts where canShare is true. The static banner is reused across instances, and
     * a reused one gets its layout parameters reset to wrap content. A new ad is then requested,
     * with the device location included only when it has a positive accuracy.
     */
    private void setupAds() {
        if (Core.getInstance().canShare()) {
            if (adView == null) {
                adView = new AdView(MyApp.getAppContext());
                // Set the ad size and ad unit ID for the AdView.
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getString(R.string.admob_bottom_banner_id));
            } else {
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adView.requestLayout();
            }

            ViewGroup adFrame = (ViewGroup)findViewById(R.id.adFrame);

            // A banner reused from an earlier instance can still have a parent, and addView throws
            // for a view that already has one. The exception is swallowed and the banner stays
            // where it is.
            try {
                adFrame.addView(adView);
            } catch (Exception ex) {
                //nothing here
            }
            adView.requestLayout();

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            Location location = Core.getInstance().getLocation();
            if (location.getAccuracy() > 0) {
                adRequestBuilder.setLocation(location);
            }

            adRequest = adRequestBuilder.build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Detaches the banner from whatever parent holds it, destroys it and nulls both statics, so
     * the next setupAds builds a fresh one. Also called when premium is purchased or sharing is
     * not allowed.
     */
    public void destroyAds() {
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
            adView = null;
            adRequest = null;
            System.gc();
        }
    }

    public void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Leaves only the given route visible. A null argument hides every route.
     */
    private void highlightRoute(Polyline selectedRoute) {
        for (Polyline route : trackRoutes.values()) {
            route.setVisible(route.equals(selectedRoute));
        }
    }

    private void showAllRoutes() {
        for (Polyline route : trackRoutes.values()) {
            route.setVisible(true);
        }
    }

    /**
     * Frames the route's bounding box with padding of a quarter of the shorter screen side, for
     * example 270 px on a 1080 x 1920 screen. The width and height overload lets the camera move
     * even before the map is laid out. Only this route stays visible and its start and finish
     * markers are shown. Returns false when the route has not loaded.
     */
    @Override public boolean onMoveActionClick(MoveAction moveAction, boolean fromHistoryList) {
        boolean handled = false;
        if (moveAction.route != null) {
            followObject = false;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(moveAction.route.boundsStart.lat, moveAction.route.boundsStart.lng));
            builder.include(new LatLng(moveAction.route.boundsEnd.lat, moveAction.route.boundsEnd.lng));
            LatLngBounds bounds = builder.build();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int padding = (int)(Math.min(dm.heightPixels, dm.widthPixels) * 0.25);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, padding);
            if (map != null) {
                map.animateCamera(update);
            }
            highlightRoute(moveAction.route.polyline);
            // allRoutesVisible stays false while one route is highlighted. drawTrack passes it to new
            // polylines, and park or cancel actions set it back to true.
            allRoutesVisible = false;

            // показать маркеры начала - конца
            showTrackEndpoints(moveAction);

            // в широком layout даем возможность выбирать из списка еще
            if (isWideLayout() && fromHistoryList) {
                hideTrackHistory();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Zooms to level 17 on the parking spot, makes every route visible again and marks the spot
     * with a point marker. Always returns true.
     */
    @Override public boolean onParkActionClick(ParkAction parkAction, boolean fromHistoryList) {
        followObject = false;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(parkAction.position.lat, parkAction.position.lng), 17);
        if (map != null) {
            map.animateCamera(update);
        }
        showAllRoutes();
        allRoutesVisible = true;

        // показать маркер
        showPointMarker(parkAction.position.lat, parkAction.position.lng, parkAction.getSnippet());

        // в широком layout даем возможность выбирать из списка еще
        if (isWideLayout() && fromHistoryList) {
            hideTrackHistory();
        }
        return true;
    }

    /**
     * The wide layout is detected by a resource dimension that is positive only in wide
     * configurations.
     */
    private boolean isWideLayout() {
        return getResources().getDimension(R.dimen.abc_list_width_fullscreen) > 0;
    }

    /**
     * Undoes a route highlight: all routes become visible and the track markers are removed.
     */
    @Override public void onCancelClick(TrackAction trackAction) {
        // убрать все
        showAllRoutes();
        allRoutesVisible = true;
        clearTrackMarkers();

        if (isWideLayout()) {
            hideTrackHistory();
        }
    }

    /**
     * Drops Core's current task before clearing, so a later updateMapState has nothing to redraw,
     * then closes the history pane.
     */
    @Override public void onTrackHistoryClose() {
        Core.getInstance().setCurrentTask((SyncTask) null);
        clearTrackOverlays();
        hideTrackHistory();
    }

    /**
     * Resets highlighting, removes every route line, and clears lastPolyline so a later drawTrack
     * cannot join onto a removed line. A fresh map is assigned to the field before the old routes
     * are removed.
     */
    private void clearTrackOverlays() {
        clearTrackMarkers();
        allRoutesVisible = true;
        Map<TrackAction, Polyline> oldRoutes = trackRoutes;
        trackRoutes = new HashMap<>();
        for (Polyline route : oldRoutes.values()) {
            route.remove();
        }
        oldRoutes.clear();
        lastPolyline = null;
    }

    /**
     * Replaces any previous track marker with one idle marker and opens its info window with the
     * given snippet.
     */
    private void showPointMarker(double latitude, double longitude, String snippet) {
        clearTrackMarkers();

        pointMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_idle)));
        pointMarker.setSnippet(snippet);

        pointMarker.showInfoWindow();
    }

    /**
     * Start and finish icons are anchored at 0.1, 0.95, near their bottom-left corner, so that
     * corner sits on the coordinate. Any previous track marker is cleared first.
     */
    private void showTrackEndpoints(MoveAction moveAction) {
        clearTrackMarkers();

        if (map != null) {
            startMarker = map
                    .addMarker(new MarkerOptions()
                            .position(new LatLng(moveAction.start.lat, moveAction.start.lng))
                            .anchor(0.1f, 0.95f)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start)));
            startMarker.setSnippet(moveAction.getStartSnippet());

            finishMarker = map
                    .addMarker(new MarkerOptions()
                            .position(new LatLng(moveAction.finish.lat, moveAction.finish.lng))
                            .anchor(0.1f, 0.95f)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_finish)));
            finishMarker.setSnippet(moveAction.getFinishSnippet());
        }
    }

    public void clearTrackMarkers() {
        if (pointMarker != null) {
            pointMarker.remove();
            pointMarker = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (finishMarker != null) {
            finishMarker.remove();
            finishMarker = null;
        }
    }

    public void setGeozonesVisible(boolean visible) {
        geozoneOverlay.setVisible(visible);
    }

    /**
     * Marks the geozone's centre with a point marker titled with its name. An unknown id draws
     * nothing.
     */
    public void showGeozoneOnMap(long geozoneId) {
        CachedObject geozone = Core.getInstance().getGeozone(geozoneId);
        if (geozone != null) {
            GeoPoint pos = geozone.getCenter();
            showPointMarker(pos.lat, pos.lng, geozone.getName());
        }
    }

    public void showGeozone(CachedObject geozone) {
        GeoPoint pos = geozone.getCenter();
        showPointMarker(pos.lat, pos.lng, geozone.getName());
    }

    /**
     * Frames a region of the given radius around a centre with padding of 30% of the shorter
     * screen side, for example 324 px on a 1080 x 1920 screen. Also turns off follow mode so the
     * next camera idle does not snap back.
     */
    public void moveToRegion(double centerLatitude, double centerLongitude, double radius) {
        followObject = false;
        LatLngBounds bounds = MapBounds.create(new LatLng(centerLatitude, centerLongitude), radius);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int padding = (int)(Math.min(metrics.heightPixels, metrics.widthPixels) * 0.3);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    /**
     * Marks the zone, highlights it in the geozone overlay, and in the wide layout closes the list
     * so the map is unobstructed.
     */
    @Override public void onGeozoneClick(long geozoneId) {
        showGeozoneOnMap(geozoneId);

        //раскрасить на карте
        geozoneOverlay.select(geozoneId);

        // в широком layout даем возможность выбирать из списка еще
        if (isWideLayout()) {
            hideGeozoneList();
        }
    }

    @Override public void onGeozoneEditClick(long geozoneId) {
        // открыть диалог и перенести на карту
        openGeozoneEditor(geozoneId);
    }

    @Override public void onGeozoneAddClick() {
        openGeozoneEditor(null);
    }

    @Override
    public void onGeozonesVisibilityChanged(boolean checked) {
        setGeozonesVisible(checked);
    }

    /**
     * A null id starts a new circle zone with id 0 at the camera centre, already linked to the
     * selected device if there is one. An existing id is looked up in Core, and an unknown one
     * does nothing. Only circle zones open the editor. Other types are only marked.
     */
    public void openGeozoneEditor(Long geozoneId) {
        // в широком layout даем возможность выбирать из списка еще
        if (isWideLayout()) {
            hideGeozoneList();
        }
        CachedObject geozone;
        if (geozoneId == null) {
            geozone = new CircleGeozone(0L, getString(R.string.abc_new_geozone_name));
            CameraPosition camera = map.getCameraPosition(); //центрируем
            geozone.setCenter(new GeoPoint(camera.target.latitude, camera.target.longitude));
            if (selectedOid > 0) {
                geozone.objectIds.add(selectedOid);
            }
        } else {
            geozone = Core.getInstance().getGeozone(geozoneId);
            if (geozone == null) {
                return;
            }
        }
        showGeozone(geozone);

        if (geozone instanceof CircleGeozone) {
            showGeozoneEditor((CircleGeozone)geozone);
        }
    }

    /**
     * Closes any editor first so only one edit pane exists. Nothing is added until the map exists.
     */
    public void showGeozoneEditor(CircleGeozone geozone) {
        closeGeozoneEditor(); // на всякий пожарный
        if (map != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            GeozoneEditFragment fragment = GeozoneEditFragment.newInstance(geozone);
            ft.setCustomAnimations(R.anim.anim_slide_from_bottom, R.anim.anim_slide_from_bottom_back);
            ft.add(R.id.leftPaneContainer, fragment, "GEOZONE_EDIT_FRAGMENT_TAG");
            ft.commit();
        }
    }

    /**
     * Also closes the geozone object list, which is only used to pick objects for the zone being
     * edited.
     */
    public void closeGeozoneEditor() {
        hideGeozoneObjectList();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_EDIT_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_bottom, R.anim.anim_slide_from_bottom_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * The editor shows progress and stays open. It closes when the matching created or edited
     * broadcast arrives in EventReceiver. Id 0 means a new zone. Types other than circle are
     * ignored.
     */
    @Override public void onGeozoneSave(GeozoneItem geozone) {
        if (geozone instanceof CircleGeozone) {
            final GeozoneEditorHandler geozoneEditorHandler = getGeozoneEditorHandler();
            if (geozoneEditorHandler != null) {
                geozoneEditorHandler.showProgress();
            }
            if (0 == geozone.getId()) {
                Core.getInstance().createCircleGeozone((CircleGeozone)geozone);
            } else {
                Core.getInstance().editGeozone((CircleGeozone)geozone);
            }
        }
    }

    @Override public void onGeozoneEditCancel(GeozoneItem geozone) {
        closeGeozoneEditor();
    }

    @Override
    public void onGeozoneShow(GeozoneItem geozone) {
        showPointMarker(geozone.getCenter().lat, geozone.getCenter().lng, geozone.getName());
    }

    /**
     * Deletion runs only after the user confirms in the dialog. The editor shows progress until
     * the deleted broadcast closes it.
     */
    @Override
    public void onGeozoneDelete(final GeozoneItem geozone) {
        Utils.showConfirmDialogWithNegative(this, getString(R.string.abc_dialog_title_confirmation),
                getString(R.string.abc_are_you_sure_to_delete_geozone, geozone.getName()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GeozoneEditorHandler geozoneEditorHandler = getGeozoneEditorHandler();
                        if (geozoneEditorHandler != null) {
                            geozoneEditorHandler.showProgress();
                        }
                        Core.getInstance().deleteGeozone(geozone.getId());
                    }
                });
    }

    @Override
    public void onGeozoneObjectsClick(GeozoneItem geozoneItem) {
        showGeozoneObjectList(geozoneItem.getObjectIds());
    }

    /**
     * Null when no edit pane is open. An open edit pane must implement GeozoneEditorHost for the
     * cast to work.
     */
    private GeozoneEditorHandler getGeozoneEditorHandler() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_EDIT_FRAGMENT_TAG");
        return fragment == null ? null : ((GeozoneEditorHost)fragment).getEditorHandler();
    }

    /**
     * The three selection callbacks from the geozone object list are forwarded to the open editor,
     * which holds the zone's object set.
     */
    @Override public void onSelectionChanged(long objectId, boolean enabled) {
        getGeozoneEditorHandler().setObjectChecked(objectId, enabled);
    }

    @Override public void selectAll() {
        getGeozoneEditorHandler().checkAllObjects();
    }

    @Override public void clearSelection() {
        getGeozoneEditorHandler().uncheckAllObjects();
    }

    public void registerSoftTracker(View view) {
        DrawerHelper.ensureTrackingPermissions(this);
    }

    @Override
    public void onLowMemory() {
        OblerexHelper.releaseServices(this);
        super.onLowMemory();
    }

    /**
     * Cycles the selected device's location mode in Core, updates the switch icon, and moves the
     * marker and camera to the position for the new mode.
     */
    public void onLbsSwitchClick(View view) {
        Core.getInstance().cycleLocationMode(selectedOid);
        updateLbsSwitch();

        Device object = Core.getInstance().getObject(selectedOid);
        if (object != null) {
            refreshObject(object, true);
            moveCameraToObject(selectedOid);
            refreshObjectProperties();
        }
    }

    /**
     * Disables the button and loops its animation while the request is pending. The
     * OBJECT_LOCATION_CLARIFIED or OBJECT_LOCATION_FAILED broadcast later reaches
     * ObjectEventHandler case 3, which re-enables the button through updateClarifyButton.
     */
    public void onMapClarifyLocationClick(View view) {
        Device object = Core.getInstance().getObject(selectedOid);
        if (object != null) {
            ImageButton clarifyButton = (ImageButton)findViewById(R.id.btnMapClarifyLocation);
            clarifyButton.setEnabled(false);
            clarifyAnimation.setRepeatCount(Animation.INFINITE);
            clarifyButton.startAnimation(clarifyAnimation);
            Core.getInstance().clarifyLocation(selectedOid, false);
        }
    }

    /**
     * The switch is hidden when no device is selected or isOk is true. Otherwise its icon shows
     * the current mode: 2 tower, 1 WiFi, 3 auto, and anything else satellite.
     */
    private void updateLbsSwitch() {
        //определить, нужно ли показывать кнопку вообще
        ImageButton btnLbsSwitch = (ImageButton)findViewById(R.id.btnLbsSwitch);
        if (btnLbsSwitch != null) {
            Device object = Core.getInstance().getObject(selectedOid);
            if (object == null) {
                btnLbsSwitch.setVisibility(View.GONE);
            } else {
                if (object.isOk()) {
                    btnLbsSwitch.setVisibility(View.GONE);
                } else {
                    btnLbsSwitch.setVisibility(View.VISIBLE);

                    long locationMode = Core.getInstance().getLocationMode(selectedOid);
                    if (2L == locationMode) { //вышка
                        btnLbsSwitch.setImageResource(R.drawable.ic_radio_tower_white_24dp);
                    } else if (1L == locationMode) { //вайфай
                        btnLbsSwitch.setImageResource(R.drawable.ic_wifi_white_24dp);
                    } else if (3L == locationMode) {
                        btnLbsSwitch.setImageResource(R.drawable.ic_auto_fix_white_24dp);
                    } else { //спутник
                        btnLbsSwitch.setImageResource(R.drawable.ic_satellite_variant_white_24dp);
                    }
                }
            }
        }
    }

    /**
     * Only status 400 devices get the clarify button, which is then also enabled. Every other
     * status, or no device, hides it.
     */
    private void updateClarifyButton() {
        ImageButton btnClarifyLocation = (ImageButton)findViewById(R.id.btnMapClarifyLocation);
        if (btnClarifyLocation != null) {
            Device object = Core.getInstance().getObject(selectedOid);
            if (object == null) {
                btnClarifyLocation.setVisibility(View.GONE);
            } else {
                switch (object.status) {
                    case 400:
                        btnClarifyLocation.setVisibility(View.VISIBLE);
                        btnClarifyLocation.setEnabled(true);
                        break;
                    default:
                        btnClarifyLocation.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    public void onAddG36(View view) {
        OblerexHelper.openAddDevice(this, true);
    }

    public void onAddAndroid(View view) {
        // Without a stored tracker id, tracking permissions are requested to start registration.
        // With one, the user is told the device is already registered.
        if (AppPrefs.getInstance().getTrackerUniqueId() == null) {
            DrawerHelper.ensureTrackingPermissions(this);
        } else {
            Utils.showAlert(this, getString(R.string.abc_tracker_title), getString(R.string.abc_toast_device_id_already_registered));
        }
    }

    public void onAddDevice(View view) {
        OblerexHelper.openAddDevice(this, true);
    }

    public void onClickDemoLogout(View view) {
        OblerexHelper.logout(getApplicationContext(), true);
        finish();
    }

    public void onDeviceChatClick(View view) {
        hideObjectControl();
        showChatFragment();
    }

    public void onDeviceGalleryClick(View view) {
        openDeviceGallery();
    }

    public void onClickHideBonusRequest(View view) {
        findViewById(R.id.friendTellBonus).setVisibility(View.GONE);
        AppPrefs.getInstance().setHideFriendTellBonus(true);
    }

    /**
     * Without the fine location permission, a request is made with code 111, shown after a
     * rationale dialog if the system asks for one. The grant is handled in
     * onRequestPermissionsResult. With the permission and a ready map, the my-location layer is
     * turned on.
     */
    public void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new BooleanCallback() {
                    @Override public void onResult(boolean confirmed) {
                        if (confirmed) {
                            ActivityCompat.requestPermissions(MapsActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    111);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        111);
            }
        } else {
            if (map != null) {
                // Access to the location has been granted to the app.
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    // Access to the location has not been granted to the app.
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Writes the preference off as well, so updateMapState keeps the layer off on later starts.
     */
    public void disableMyLocation() {
        AppPrefs.getInstance().setMapLocation(false);
        if (map != null) {
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                // Access to the location has not been granted to the app.
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111: //местоположение
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && map != null) {
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        // Access to the location has not been granted to the app.
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void onDeviceActivationClick(View view) {
        OblerexHelper.openDeviceActivation(this, selectedOid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (16 == requestCode && RESULT_OK == resultCode) {
            long lastId = data.getLongExtra("oid", 0L);
            if (lastId > 0) {
                selectedOid = lastId;
                AppPrefs.getInstance().setActiveOid(selectedOid);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One receiver for every subscribed action. Connection, sharing, premium, track and geozone
     * events are handled in place. Per-object updates and location clarification results are
     * posted to messageHandler as message codes 1, 2 and 3.
     */
    private class EventReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.DISCONNECTED":
                    // A forced disconnect does not show the reconnect popup. Other disconnects do.
                    if (!intent.getBooleanExtra("forced", false)) {
                        setReconnectPopupVisible(true);
                    }
                    break;
                case "Oblerex.Wire.CONNECTED":
                    setReconnectPopupVisible(false);
                    break;
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    long updatedOid = intent.getLongExtra("oid", 0L);
                    // Only an update for all objects (oid 0) triggers a full redraw. Updates for a
                    // single object are ignored here.
                    if (0L == updatedOid) { // всех - обновить весь список
                        messageHandler.obtainMessage(1).sendToTarget();
                    }
                    break;
                case "Oblerex.Core.OBJECT_CARD_UPDATED":
                case "Oblerex.Core.NEW_OBJECT_POSITION":
                case "Oblerex.Core.NEW_OBJECT_COLOR":
                case "Oblerex.Core.NEW_OBJECT_ONLINE_STATE":
                case "Oblerex.Core.NEW_OBJECT_IGNITION_STATE":
                case "Oblerex.Core.NEW_OBJECT_VOLTAGE_LEVEL":
                case "Oblerex.Core.NEW_OBJECT_BATTERY_LEVEL":
                case "Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE":
                case "Oblerex.Core.OBJECT_STATE_UPDATED":
                    // All these actions become message 2, carrying the object id and the original
                    // action, which ObjectEventHandler switches on.
                    Message msgObjectCard = messageHandler.obtainMessage(2);
                    msgObjectCard.obj = new ObjectEvent(intent.getLongExtra("oid", 0L), intent.getAction(), 0);
                    msgObjectCard.sendToTarget();
                    break;
                case "Oblerex.Core.SOFTWARE_TRACKER_REGISTRED":
                    long objectId = intent.getLongExtra("oid", 0);
                    selectObject(objectId);
                    break;
                case "Oblerex.Core.APP_SHARE_FAILED":
                    // промо-бонус не удался, предложить еще раз
                    if (!AppPrefs.getInstance().isHideFriendTellBonus()) {
                        findViewById(R.id.friendTellBonus).setVisibility(View.VISIBLE);
                    }
                    break;
                case "Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS":
                    // Each progress broadcast names a track fragment. If its report has an action,
                    // that route is drawn, joining onto the previously drawn line.
                    long fragmentId = intent.getLongExtra("trackFragmentId", 0);
                    if (0 != fragmentId) {
                        RouteReport routeReport = TrackFragmentIds.get(fragmentId);
                        if (routeReport != null && routeReport.action != null) {
                            drawTrack((MoveAction)routeReport.action);
                        }
                    }
                    break;
                case "Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED":
                case "Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED":    //запрос периодов
                    // A new set of periods, or a failed request, wipes every drawn route and track
                    // marker first, then draws the fragment's route if the broadcast names one.
                    clearTrackOverlays();
                    fragmentId = intent.getLongExtra("trackFragmentId", 0);
                    if (0 != fragmentId) {
                        RouteReport trackReport = TrackFragmentIds.get(fragmentId);
                        if (trackReport != null && trackReport.action != null) {
                            drawTrack((MoveAction)trackReport.action);
                        }
                    }
                    break;
                case "Oblerex.Core.PREMIUM_PURCHASED":
                    destroyAds();
                    break;
                case "Oblerex.Core.GEOZONE_LIST_UPDATED":
                    if (geozoneOverlay != null) {
                        geozoneOverlay.refresh();
                    }
                    break;
                case "Oblerex.Core.GEOZONE_DELETED":
                case "Oblerex.Core.GEOZONE_EDITED":
                case "Oblerex.Core.CIRCLE_GEOZONE_CREATED":
                    // закрыть диалог редактирования
                    GeozoneEditorHandler geozoneEditorHandler = getGeozoneEditorHandler();
                    if (geozoneEditorHandler != null) {
                        long editedGeozoneId = intent.getLongExtra("geozoneId", 0);
                        long geozoneId = geozoneEditorHandler.getGeozone().getId();
                        // The editor closes when it holds a new zone (id 0), because its real id
                        // is not known yet, or when the event is for the zone being edited. For
                        // example, editing zone 7 and receiving GEOZONE_EDITED for zone 9 leaves
                        // it open.
                        if (0 == geozoneId || geozoneId == editedGeozoneId) {
                            closeGeozoneEditor();
                        }
                    }
                    break;
                case "Oblerex.Core.OBJECT_LOCATION_CLARIFIED":
                    // Clarification results become message 3, with "OK" or "ERROR" in place of an
                    // action and the error code from the broadcast.
                    msgObjectCard = messageHandler.obtainMessage(3);
                    msgObjectCard.obj = new ObjectEvent(intent.getLongExtra("oid", 0L), "OK", 0);
                    msgObjectCard.sendToTarget();
                    break;
                case "Oblerex.Core.OBJECT_LOCATION_FAILED":
                    msgObjectCard = messageHandler.obtainMessage(3);
                    msgObjectCard.obj = new ObjectEvent(intent.getLongExtra("oid", 0L), "ERROR", intent.getIntExtra("error", 0));
                    msgObjectCard.sendToTarget();
                    break;
            }
        }
    }

    /**
     * Processes on the main looper what EventReceiver posts. context is used only to show toasts.
     */
    public class ObjectEventHandler extends Handler {
        private final Context context;

        public ObjectEventHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped while the map is null, because each case below draws on it.
            if (map == null) {
                System.out.println("obj list handler SKIPPED: " + msg.what);
                return;
            } else {
                Log.i("MapsActivity", "obj list handler: " + msg.what);
            }
            switch (msg.what) {
                case 1:
                    refreshObjectList();
                    break;
                case 2:
                    ObjectEvent objectEvent = (ObjectEvent)msg.obj;
                    Device device = Core.getInstance().getObject(objectEvent.oid);
                    // activeObject decides both highlighting and whether the properties grid is
                    // refreshed after the inner switch.
                    boolean activeObject = device.deviceId == selectedOid;
                    switch (objectEvent.action) {
                        case "Oblerex.Core.NEW_OBJECT_ONLINE_STATE":
                        case "Oblerex.Core.NEW_OBJECT_POSITION":
                            // A position change moves the existing icon in place. An online state
                            // change recreates the icon so it picks up the new image.
                            refreshObject(device, "Oblerex.Core.NEW_OBJECT_POSITION".equals(objectEvent.action));
                            refreshFragmentSelection();
                            if (activeObject) {
                                // определить автоцентрирование
                                GeoPoint currentPosition = device.getLastPosition();
                                GeoPoint previousPosition = device.getPreviousPosition();
                                CameraPosition cameraPosition = map.getCameraPosition();
                                // Follow mode stays on if the camera was centred, within 0.0005
                                // degrees, on either the previous or the new position. For
                                // example, a camera still on the old spot moves with the device,
                                // while one panned elsewhere stays put.
                                followObject = (isSameCoordinate(previousPosition.lat, cameraPosition.target.latitude) && isSameCoordinate(previousPosition.lng, cameraPosition.target.longitude))
                                        || (isSameCoordinate(currentPosition.lat, cameraPosition.target.latitude) && isSameCoordinate(currentPosition.lng, cameraPosition.target.longitude));
                                if (followObject) {
                                    moveCameraToObject(device.deviceId);
                                }
                            }
                            break;
                        case "Oblerex.Core.OBJECT_CARD_UPDATED":
                            if (activeObject) {
                                // обновить title с деталями
                                updateSelectedTitle();
                            }
                            // Card updates rebuild the label marker, whose text comes from the
                            // device data.
                            updateObjectTitle(device, activeObject);
                            refreshFragmentSelection();
                            break;
                        case "Oblerex.Core.NEW_OBJECT_COLOR":
                            refreshObject(device, false);
                            break;
                    }
                    if (activeObject) {
                        refreshObjectProperties();
                    }
                    break;
                case 3:
                    objectEvent = (ObjectEvent)msg.obj;
                    // Results for a device other than the selected one are ignored. A success
                    // shows the clarification toast, and an error shows the text for its code.
                    // Either way the clarify button is re-enabled.
                    if (objectEvent.oid == selectedOid) {
                        if ("OK".equals(objectEvent.action)) {
                            Toast.makeText(context, R.string.abc_toast_location_clarification, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, errorMessage(objectEvent.error), Toast.LENGTH_SHORT).show();
                        }
                        updateClarifyButton();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * What EventReceiver hands to ObjectEventHandler: the object id, the broadcast action (or
     * "OK" / "ERROR" for a location clarification) and the server error code.
     */
    private static class ObjectEvent {
        final long oid;
        final String action;
        final int error;

        ObjectEvent(long oid, String action, int error) {
            this.oid = oid;
            this.action = action;
            this.error = error;
        }
    }

}
