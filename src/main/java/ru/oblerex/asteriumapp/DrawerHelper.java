/*
 * Builds and keeps up to date the navigation drawer that the app's activities share, using the
 * MaterialDrawer library. createDrawerWithFlag sets up the toolbar, the header and the items, some
 * of which appear only off a watch or only for a signed-in provider, and it routes item clicks by
 * identifier. initDrawer then fills the header from Core and registers a DrawerReceiver, which
 * refreshes the header, the badges and the tracking switch when broadcasts arrive. The receiver is
 * stored as the DrawerLayout's tag, and detachDrawerReceiver and resetDrawer read it back to
 * unregister it. The expected order is createDrawer, then initDrawer, then detachDrawerReceiver or
 * resetDrawer, and identifiers double as lookup keys: 3 must be the tracking switch, 2 holds the
 * invite badge and 4 the friend-request badge.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Date;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Account;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FeatureGate;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.util.DateUtils2;
import ru.oblerex.asteriumapp.social.SocialShare;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class DrawerHelper {

    /**
     * Loaded lazily on the first createDrawerWithFlag call and kept in a static field, so the font
     * asset is read only once per process.
     */
    private static Typeface drawerTypeface = null;

    /**
     * Bound to one drawer for its lifetime; initDrawer creates a new instance on each call and
     * registers it on both the local and the global broadcast channel.
     */
    public static class DrawerReceiver extends BroadcastReceiver {
        final Drawer drawer;

        public DrawerReceiver(Drawer drawer) {
            this.drawer = drawer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTED and SKYTAG_CHANGED take the skytag from the intent extras, while the other
            // header refreshes re-read the current skytag and first hub from Core.
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED": {
                    String skytag = intent.getStringExtra("skytag");
                    DrawerHelper.setUserInfo(context, drawer, skytag, Core.getInstance().getFirstHub());
                    break;
                }
                case "Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE": {
                    // The three extras are checked independently, so one broadcast may carry any
                    // combination of them.
                    if (intent.hasExtra("enabled")) {
                        boolean enabled = intent.getBooleanExtra("enabled", false);
                        DrawerHelper.setTrackingEnabled(context, drawer, enabled);
                    }

                    if (intent.hasExtra("authFailed")) {
                        boolean failed = intent.getBooleanExtra("authFailed", false);
                        // Once the stored password is cleared, the next time the switch is turned
                        // on ensureTrackingPermissions takes its no-password path, which is either
                        // registration or a no-permission toast.
                        if (failed) {
                            // remove stored tracker password
                            AppPrefs.getInstance().setTrackerPassword(null);
                        }
                    }

                    if (intent.hasExtra("uniqueId")) {
                        String uniqueId = intent.getStringExtra("uniqueId");
                        AppPrefs.getInstance().setTrackerUniqueId(uniqueId);
                    }
                    break;
                }
                case "Oblerex.Core.BALANCE_CHANGED": {
                    setUserInfo(context, drawer, Core.getInstance().getMySkytag(), Core.getInstance().getFirstHub());

                    // A missing extra reads as 0, so no toast appears; the toast needs a shift of
                    // at least 10000, so 5000 shows nothing and 10000 shows the formatted amount.
                    long balanceShift = intent.getLongExtra("balanceShift", 0);
                    if (balanceShift >= 10000L) {
                        Toast.makeText(MyApp.getAppContext(
                                ), context.getString(R.string.abc_toast_balance_filled,
                                        OblerexHelper.formatCoins(context, balanceShift)), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case "Oblerex.Core.PREMIUM_PURCHASED": {
                    setUserInfo(context, drawer, Core.getInstance().getMySkytag(), Core.getInstance().getFirstHub());
                    break;
                }
                case "Oblerex.Core.SKYTAG_CHANGED": {
                    String skytag = intent.getStringExtra("newSkytag");
                    DrawerHelper.setUserInfo(context, drawer, skytag, Core.getInstance().getFirstHub());
                    break;
                }
                case "Oblerex.Core.MY_PROFILE_PHOTO_LOADED": {
                    DrawerHelper.setUserPhoto(context, drawer);
                    break;
                }
                case "Oblerex.Core.NEW_FRIENDSHIP_REQUEST":
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                case "Oblerex.Core.USER_FRIENDSHIP_DECLINED":
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED":
                case "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED":
                    // Refreshes the badge of item 4, the friends entry; the helper returns null
                    // text when the count is zero.
                    drawer.updateBadge(4, new StringHolder(getFriendRequestsCountText()));
                    break;

                case "Oblerex.Core.NEW_HUB_INVITATION":
                case "Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED":
                case "Oblerex.Core.INCOMING_HUB_INVITE_DECLINED":
                case "Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED":
                    // Same refresh for item 2, the hubs entry, driven by the pending invite count.
                    drawer.updateBadge(2, new StringHolder(getHubInvitesCountText()));
                    break;
            }
        }
    }

    /**
     * Reads the profile bitmap from Core and falls back to the default userpic while it is null;
     * the receiver calls this again on MY_PROFILE_PHOTO_LOADED so the real photo replaces the
     * default once it arrives.
     */
    public static void setUserPhoto(Context context, Drawer drawer) {
        Bitmap bmp = Core.getInstance().getProfilePhoto();

        ImageView photoView = (ImageView) drawer.getHeader().findViewById(R.id.imgPhoto);
        if (null == bmp) {
            photoView.setImageResource(R.drawable.ic_default_userpic);
        } else {
            photoView.setImageBitmap(bmp);
        }
    }

    /**
     * A null skytag means the user has none yet: the name comes from Wire and the second label
     * becomes a prompt. Otherwise the name is the part before the first '#', so "Alex#1234" shows
     * the name "Alex" and the label "skytag: Alex#1234", and a skytag with no '#' is used whole as
     * the name.
     */
    public static void setUserInfo(Context context, Drawer drawer, String skytag, Account account) {
        String name = null;
        if (null == skytag) {
            name = Wire.getInstance().getUserName();
            skytag = context.getString(R.string.abc_choose_your_skytag);
        } else {
            name = skytag.split("#")[0];
            skytag = "skytag: " + skytag;
        }

        ((TextView) drawer.getHeader().findViewById(R.id.lbUsername)).setText(name);
        ((TextView) drawer.getHeader().findViewById(R.id.lbUserSkytag)).setText(skytag);

        // The buy, balance and premium views in the header are updated only when not running on a
        // watch.
        if (!Utils.isWatch()) {
            View buyButton = drawer.getHeader().findViewById(R.id.btnBuyCoins);
            // The button becomes INVISIBLE, so it still keeps its space, when there is no account
            // or no BILLING flag; the balance label is written only in the visible branch, so
            // while hidden it keeps whatever text it had.
            if (null == account || !Core.getInstance().hasFlag("BILLING")) {
                buyButton.setVisibility(View.INVISIBLE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
                String balanceText = OblerexHelper.formatAccountBalance(context, account);
                ((TextView) drawer.getHeader().findViewById(R.id.lbUserBalance)).setText(balanceText);
            }

            // Premium state comes from hasLastUpdate, and the label, the get-premium button and
            // the star icon switch together; the button uses GONE, which frees its space, while
            // the label uses INVISIBLE.
            boolean isPremium = Core.getInstance().hasLastUpdate();
            drawer.getHeader().findViewById(R.id.lbPremium).setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
            drawer.getHeader().findViewById(R.id.btnGetPremium).setVisibility(isPremium ? View.GONE : View.VISIBLE);
            ((ImageView) drawer.getHeader().findViewById(R.id.imgStar)).
                    setImageResource(isPremium ? R.mipmap.ic_star_prem : R.mipmap.ic_star_gray_prem);
            if (isPremium) {
                // The day count is cast to int to pick the plural form and is also passed as the
                // format argument, so 3 days left selects the form for 3 and inserts "3".
                long daysLeft = Utils.daysBetween(new Date(), Core.getInstance().getLastUpdate());
                ((TextView) drawer.getHeader().findViewById(R.id.lbPremiumUntil)).setText(context.getString(R.string.abc_premium_until,
                        DateUtils2.formatDate(context, Core.getInstance().getLastUpdate()),
                        context.getResources().getQuantityString(R.plurals.days, (int) daysLeft, daysLeft)));
            }
        }
    }

    /**
     * Item 3 is cast to SwitchDrawerItem, and createDrawerWithFlag adds that item only off a
     * watch, which is why the same guard is here; the drawer is refreshed only when the state
     * actually changes.
     */
    public static void setTrackingEnabled(Context context, Drawer drawer, boolean value) {
        if (!Utils.isWatch()) {
            SwitchDrawerItem tracking = (SwitchDrawerItem) drawer.getDrawerItem(3);

            if (tracking.isChecked() != value) {
                tracking.withChecked(value);
                drawer.updateItem(tracking);
            }
        }
    }

    /**
     * Unlike setTrackingEnabled, this always sets the switch on and refreshes it, even when it is
     * already checked.
     */
    public static void enableTracking(Drawer drawer) {
        if (!Utils.isWatch()) {
            SwitchDrawerItem tracking = (SwitchDrawerItem) drawer.getDrawerItem(3);

            tracking.withChecked(true);
            drawer.updateItem(tracking);
        }
    }

    /**
     * Defaults to a translucent status bar and navigation bar, with the drawer shown below the
     * status bar.
     */
    public static Drawer createDrawer(final AppCompatActivity activity, final int selectedId) {
        return createDrawerWithFlag(true, activity, selectedId);
    }

    /**
     * The activity's layout must contain R.id.toolbar, which becomes the support action bar. Only
     * the map item is added at build time and the rest are appended afterwards in display order,
     * so a watch gets a shorter list. The returned drawer already has selectedId highlighted, but
     * its header stays empty until initDrawer is called.
     */
    public static Drawer createDrawerWithFlag(boolean translucentBars, final AppCompatActivity activity, final int selectedId) {
        if (null == drawerTypeface) {
            drawerTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Grands.ttf");
        }

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every item uses Core's typeface, not the cached drawerTypeface.
        Typeface font = Core.getInstance().getTypeface();

        final Drawer drawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withActionBarDrawerToggleAnimated(true)
                .withHeader(R.layout.nav_header)
                .withTranslucentStatusBar(translucentBars)
                .withDisplayBelowStatusBar(translucentBars)
                .withTranslucentNavigationBar(translucentBars)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withTypeface(font)
                                .withIdentifier(1)
                                .withIcon(R.mipmap.ic_map)
                                .withName(activity.getString(R.string.abc_nav_map)))
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // All three drawer callbacks are empty.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                }).build();

        // Friends, hubs, the tracking switch and send-coordinates exist only off a watch; both
        // badges start from the current counts and DrawerReceiver updates them later.
        if (!Utils.isWatch()) {
            drawer.addItems(
                    new PrimaryDrawerItem()
                            .withTypeface(font)
                            .withIdentifier(4)
                            .withIcon(R.mipmap.ic_groups)
                            .withName(activity.getString(R.string.abc_nav_friends))
                            .withBadge(getFriendRequestsCountText()),
                    new PrimaryDrawerItem()
                            .withTypeface(font)
                            .withIdentifier(2)
                            .withIcon(R.mipmap.ic_hub)
                            .withName(activity.getString(R.string.abc_nav_hubs))
                            .withBadge(getHubInvitesCountText())
            );

            // Identifier 3 is the item that setTrackingEnabled and enableTracking look up and cast
            // to a switch.
            drawer.addItems(new SwitchDrawerItem()
                            .withTypeface(font)
                            .withIdentifier(3)
                            .withIcon(R.mipmap.ic_crosshair)
                            .withName(activity.getString(R.string.abc_myself_tracking))
                            .withEnabled(true)
                            .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton compoundButton, boolean checked) {
                                    // Turning the switch on runs ensureTrackingPermissions, which
                                    // itself enables tracking when it returns true. When it
                                    // returns false (a permission request is pending, location is
                                    // off, or there is no password), both the item model and the
                                    // visible switch are reset to off so the two agree, and the
                                    // user has to toggle again.
                                    if (checked) {
                                        if (!ensureTrackingPermissions(activity)) {
                                            ((SwitchDrawerItem) drawerItem).withChecked(false);
                                            compoundButton.setChecked(false);
                                        }
                                    } else {
                                        // Turning the switch off stops tracking directly, with no
                                        // checks.
                                        TrackerWrapper.disableTracking(activity.getApplicationContext());
                                    }
                                }
                            })
            );

            drawer.addItems(new PrimaryDrawerItem()
                            .withTypeface(font)
                            .withIdentifier(10)
                            .withIcon(R.mipmap.ic_envelope)
                            .withName(activity.getString(R.string.abc_send_coordinates))
            );
        }

        drawer.addItems(
                new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(11)
                        .withIcon(R.mipmap.ic_objlist)
                        .withName(R.string.abc_my_trackers),
                new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(12)
                        .withIcon(R.mipmap.ic_plus)
                        .withName(R.string.abc_nav_add_device),
                new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(9)
                        .withIcon(R.mipmap.ic_settings)
                        .withName(activity.getString(R.string.abc_nav_settings)),
                new DividerDrawerItem()
        );

        // The share and invite items appear only for a signed-in provider; a positive share bonus
        // adds " (+<formatted coins>)" to the share label.
        if (!WireConstants.UNDEFINED_USER.equals(Wire.getInstance().getAuthProvider())) {
            String labelText = activity.getString(R.string.abc_nav_share_app);
            if (Core.getInstance().getAppShareBonus() > 0) {
                labelText += " (+" + OblerexHelper.formatCoins(activity, Core.getInstance().getAppShareBonus()) + ")";
            }
            drawer.addItems(new PrimaryDrawerItem()
                            .withTypeface(font)
                            .withIdentifier(6)
                            .withIcon(R.mipmap.ic_horn)
                            .withName(labelText)
            );
            // Only Google and Facebook accounts get the invite item; any other provider, such as
            // VK, gets only the share item.
            switch (Wire.getInstance().getAuthProvider()) {
                case "Google":
                case "Facebook":
                    drawer.addItems(new PrimaryDrawerItem()
                                    .withTypeface(font)
                                    .withIdentifier(7)
                                    .withIcon(R.mipmap.ic_share)
                                    .withName(activity.getString(R.string.abc_nav_invite_friends_to_app))
                    );
                    break;
            }
            drawer.addItems(new DividerDrawerItem());
        }

        // Help is left out on a watch.
        if (!Utils.isWatch()) {
            drawer.addItems(new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(8)
                        .withIcon(R.mipmap.ic_help)
                        .withName(activity.getString(R.string.abc_nav_help))
            );
        }

        drawer.addItems(new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(0)
                        .withIcon(R.mipmap.ic_about)
                        .withName(activity.getString(R.string.abc_nav_about)),
                new DividerDrawerItem(),
                new PrimaryDrawerItem()
                        .withTypeface(font)
                        .withIdentifier(5)
                        .withIcon(R.mipmap.ic_logout)
                        .withName(activity.getString(R.string.abc_menu_logout))
        );

        // The initial switch state reflects whether the location service is on; initDrawer later
        // overwrites it with TrackerWrapper.isBound.
        setTrackingEnabled(activity.getApplicationContext(), drawer, OblerexHelper.isLocationServiceOn(activity.getApplicationContext()));

        // selectedId is the identifier of the screen hosting this drawer, so the navigation cases
        // skip their action when it would reopen the current screen.
        drawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                switch ((int) drawerItem.getIdentifier()) {
                    case 0:
                        if (selectedId != 0) {
                            Intent intent = new Intent(activity.getApplicationContext(), AboutActivityNew.class);
                            activity.startActivity(intent);
                        }
                        break;
                    case 1:
                        // The current activity is finished and the maps screen is opened through
                        // the application context.
                        if (selectedId != 1) {
                            activity.finish();
                            OblerexHelper.openMaps(MyApp.getAppContext());
                        }
                        break;
                    case 2:
                        if (selectedId != 2) {
                            activity.finish();
                            // Passes 1 when there are pending hub invites and 0 otherwise; the
                            // friends case below passes 2 when there are pending friendship
                            // requests and 0 otherwise.
                            OblerexHelper.openHubs(MyApp.getAppContext(), Core.getInstance().getInviteCount() > 0 ? 1 : 0);
                        }
                        break;
                    case 4:
                        if (selectedId != 4) {
                            activity.finish();
                            OblerexHelper.openFriendsTab(MyApp.getAppContext(), Core.getInstance().getFriendshipRequestCount() > 0 ? 2 : 0);
                        }
                        break;
                    case 5:
                        // Logs out through the application context before finishing this activity.
                        OblerexHelper.logout(activity.getApplicationContext(), true);
                        activity.finish();
                        break;
                    case 6:
                        OblerexHelper.confirmAppSharing(activity);
                        break;
                    case 7:
                        SocialShare.inviteFriends();
                        break;
                    case 8:
                        // Resets the hint flag; on the map screen (selectedId 1) the hint layout
                        // is shown in place, and from any other screen this activity finishes and
                        // the maps screen opens.
                        AppPrefs.getInstance().setHintShown(false);
                        if (selectedId == 1) {
                            activity.findViewById(R.id.hintLayout).setVisibility(View.VISIBLE);
                        } else {
                            activity.finish();
                            OblerexHelper.openMaps(MyApp.getAppContext());
                        }
                        break;
                    case 9:
                        // Settings, my trackers and add device open on top of the current screen
                        // without finishing it.
                        Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
                        activity.startActivity(intent);
                        break;
                    case 10:
                        OblerexHelper.startLocationTask(activity, true, null);
                        break;
                    case 11:
                        if (selectedId != 11) {
                            OblerexHelper.openMyTrackers(activity);
                        }
                        break;
                    case 12:
                        OblerexHelper.openAddDevice(activity, false);
                        break;
                    case 999:
                        Wire.getInstance().disconnect();
                        TrackerWrapper.disableTracking(activity.getApplicationContext());
                        break;
                }

                //  keep this drawer where it was
                drawer.setSelection(selectedId, false);
                // Returns false, so the click is not reported as consumed.
                return false;
            }
        });

        // The second argument false highlights the current screen's item without running the click
        // listener.
        drawer.setSelection(selectedId, false);

        // adjust provider badge
        View iconGoogle = drawer.getHeader().findViewById(R.id.icoDomainGoogle);
        View iconVk = drawer.getHeader().findViewById(R.id.icoDomainVk);
        View iconFacebook = drawer.getHeader().findViewById(R.id.icoDomainFacebook);
        // All three icons are hidden first and then at most one is shown; an unknown provider
        // leaves all of them hidden.
        iconGoogle.setVisibility(View.GONE);
        iconVk.setVisibility(View.GONE);
        iconFacebook.setVisibility(View.GONE);

        String provider = Wire.getInstance().getAuthProvider();
        if (!WireConstants.UNDEFINED_USER.equals(provider)) {
            switch (provider) {
                case "Google":
                    iconGoogle.setVisibility(View.VISIBLE);
                    break;
                case "VK":
                    iconVk.setVisibility(View.VISIBLE);
                    break;
                case "Facebook":
                    iconFacebook.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The header buttons are wired once per drawer and open billing, skytag editing and
        // premium.
        drawer.getHeader().findViewById(R.id.btnBuyCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OblerexHelper.openBilling((Context) activity);
            }
        });
        View changeSkytagButton = drawer.getHeader().findViewById(R.id.btnChangeSkytag);
        // FeatureGate decides whether the button is visible; the click listener is attached in
        // either case.
        FeatureGate.applyVisibility(changeSkytagButton);
        // findViewById on a view whose own id matches returns that view, so the listener is set on
        // changeSkytagButton itself.
        changeSkytagButton.findViewById(R.id.btnChangeSkytag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChangeSkytagActivity.class);
                intent.putExtra("edit", true);
                activity.startActivity(intent);
            }
        });

        drawer.getHeader().findViewById(R.id.btnGoPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OblerexHelper.openPremium(activity);
            }
        });

        return drawer;
    }

    /**
     * Checks one step per call, in this order: phone-state permission, fine-location permission,
     * location provider, then tracker password. It returns true only after enabling tracking with
     * a stored password. Every other path returns false, including right after a permission
     * request or the settings dialog has been shown, so the caller must try again once the user
     * has acted.
     */
    public static boolean ensureTrackingPermissions(final AppCompatActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and the permission is
            // requested only if the user agrees; declining does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                OblerexHelper.showConfirmDialog(activity, activity.getString(R.string.abc_perm_phone_state_needed), new BooleanCallback() {
                    @Override
                    public void onResult(boolean value) {
                        if (value) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The location permission is checked only once phone state is granted and follows the
            // same rationale-then-request pattern.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                OblerexHelper.showConfirmDialog(activity, activity.getString(R.string.abc_perm_location_required), new BooleanCallback() {
                    @Override
                    public void onResult(boolean value) {
                        if (value) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
                        }
                    }
                });

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
            }
        } else {
            // With location OFF the settings dialog opens and the call fails; with NET only a
            // lowered-accuracy toast is shown and the checks continue.
            switch (Utils.getLocationProvider(activity)) {
                case OFF:
                    Utils.showLocationSettingsDialog(activity);
                    return false;
                case NET:
                    Toast.makeText(activity, R.string.abc_toast_gps_accuracy_lowered_in_settings, Toast.LENGTH_LONG).show();
                    break;
            }
            // DrawerReceiver clears this password when the tracker reports authFailed.
            if (AppPrefs.getInstance().getTrackerPassword() != null) {
                TrackerWrapper.enableTracking(activity.getApplicationContext());
                return true;
            } else {
                // have no tracker password
                if (!Core.getInstance().hasFlag("REGISTER_SOFT_TRACKER")) {
                    Toast.makeText(activity, R.string.abc_toast_no_permission, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(activity.getApplicationContext(), RegisterSoftTrackerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
        return false;
    }

    /**
     * Only a count of zero gives null, meaning no badge; 3 gives "3".
     */
    private static String getHubInvitesCountText() {
        final long count = Core.getInstance().getInviteCount();
        return (0 == count) ? null : "" + count;
    }

    /**
     * Same rule applied to the friendship request count.
     */
    private static String getFriendRequestsCountText() {
        final long count = Core.getInstance().getFriendshipRequestCount();
        return (0 == count) ? null : "" + count;
    }

    /**
     * Expects a drawer made by createDrawer, fills the header, the photo and the switch state from
     * the current data, then replaces any receiver left by an earlier call.
     */
    public static void initDrawer(AppCompatActivity activity, Drawer drawer) {
        DrawerHelper.setUserInfo(activity, drawer, Core.getInstance().getMySkytag(), Core.getInstance().getFirstHub());
        setUserPhoto(activity, drawer);
        DrawerHelper.setTrackingEnabled(activity, drawer, TrackerWrapper.isBound(activity.getApplicationContext()));

        // a second call replaces the receiver of the first instead of leaving it registered
        detachDrawerReceiver(activity, drawer);
        DrawerReceiver receiver = new DrawerReceiver(drawer);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
        filter.addAction("Oblerex.Core.NEW_HUB_INVITATION");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED");
        filter.addAction("Oblerex.Core.SKYTAG_CHANGED");

        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
        filter.addAction("Oblerex.Core.NEW_FRIENDSHIP_REQUEST");

        filter.addAction("Oblerex.Core.MY_PROFILE_PHOTO_LOADED");

        filter.addAction("Oblerex.Core.BALANCE_CHANGED");
        filter.addAction("Oblerex.Core.PREMIUM_PURCHASED");
        filter.addAction("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");

        // listen to both local and global broadcasts
        MyApp.registerLocal(receiver, filter);
        if (Build.VERSION.SDK_INT >= 33) {
            // from Android 14 a receiver for app broadcasts must say whether other apps may send
            MyApp.getAppContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before that only senders that hold this app's signature permission reach it
            MyApp.getAppContext().registerReceiver(receiver, filter, MyApp.getAppContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The tag is the only place the receiver is recorded; detachDrawerReceiver reads it back
        // from here.
        drawer.getDrawerLayout().setTag(receiver);
    }

    /**
     * Unregisters from both channels to match initDrawer's two registrations; clearing the tag
     * makes a second call do nothing, and a drawer that was never initialised has a null tag and
     * is left alone.
     */
    public static void detachDrawerReceiver(AppCompatActivity activity, Drawer drawer) {
        DrawerReceiver receiver = (DrawerReceiver) drawer.getDrawerLayout().getTag();
        if (null != receiver) {
            MyApp.unregisterLocal(receiver);
            MyApp.getAppContext().unregisterReceiver(receiver);
        }
        drawer.getDrawerLayout().setTag(null);

    }

    public static void resetDrawer(AppCompatActivity activity, Drawer drawer) {
        detachDrawerReceiver(activity, drawer);

        // Runs after detaching, so later broadcasts no longer update the emptied slider.
        drawer.getSlider().removeAllViews();
    }

}
