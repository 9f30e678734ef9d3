/*
 * Drives the map screen's navigation drawer and the screens it leads to, end to end against the
 * server. Tests log in through the login screen, then press drawer rows, header buttons, popup
 * menu items, list rows and dialog buttons with the static helpers. They follow each started
 * intent into the next screen, which they open themselves. Work from other threads is awaited by
 * polling. Results are checked both on screen and by asking the server directly. Shared state is
 * reset after each test by forgetPurchases: store purchases, the saved social login domain, the
 * Google test account and the VK session.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.mikepenz.fastadapter.FastAdapter;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.oblerex.asteriumapp.addwizard.AddTrackerActivity;
import ru.oblerex.asteriumapp.billing.BillingActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DialogMessage;
import ru.oblerex.asteriumapp.create_hub.CreateNewHubActivity;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity;
import ru.oblerex.asteriumapp.premium.PremiumFeaturesActivity;
import ru.oblerex.asteriumapp.social.GooglePostActivity;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

/** The map screen's drawer and the screens it opens, against the backend stand-in. */
public class DrawerTest extends AppTestCase {

    // ---------------------------------------------------------------- what a user taps

    /** Taps the drawer row with this identifier, as a user does after opening the drawer. */
    public static void clickDrawerItem(Activity activity, long identifier) {
        // drawerRow lays out the list first so the row's view exists to take the click; idle then
        // runs the work the click posted.
        drawerRow(activity, identifier).performClick();
        idle();
    }

    /** The drawer's row for the item with this identifier, laid out as the open drawer shows it. */
    public static View drawerRow(Activity activity, long identifier) {
        // The drawer list is found by the material drawer library's own id, so this works only on
        // screens that built that drawer.
        RecyclerView list = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Items are looked up by drawer identifier, not by position. getPosition gives a negative
        // value for an identifier not in the drawer, as drawerOffers relies on.
        int position = ((FastAdapter<?>) list.getAdapter()).getPosition(identifier);
        // A list never laid out has no view holders. The large exact size makes the list bind
        // every row of a drawer this size before the lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // findViewHolderForAdapterPosition gives null for a row not laid out, so asking for a
        // missing identifier fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the drawer has an item with this identifier. */
    public static boolean drawerOffers(Activity activity, long identifier) {
        RecyclerView list = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        return ((FastAdapter<?>) list.getAdapter()).getPosition(identifier) >= 0;
    }

    /** The drawer header's view with this id. */
    public static View header(Activity activity, int id) {
        // The search is scoped to the drawer's slider layout, so it finds the header's view rather
        // than another view in the screen with the same id.
        return activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_slider_layout).findViewById(id);
    }

    /** Selects the tab and gives the view of its page. */
    public static View tab(Activity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(index).select();
        // Runs the selection's posted work so the pager has switched to the page before it is
        // read.
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The page comes from the pager's adapter at the tab's own index, so tab and page order
        // must match for this to return the right page.
        return ((TabPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** A row of the list as the list shows it on the screen. */
    public static View row(ListView list, int position) {
        // Lays the list out at a fixed size as drawerRow does, so the adapter's rows exist as
        // child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Children are numbered from the first visible row: with first visible position 0,
        // position 2 is child 2. A row outside the laid-out range gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of the list. */
    public static void clickRow(ListView list, int position) {
        // Passes the adapter's own item id, so listeners that read the id see what a real tap
        // would give.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void clickDialogButton(int which) {
        // Acts on the last alert dialog shown; which is a DialogInterface button constant such as
        // BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Picks an item of the popup menu the app showed last; only items shown can be picked. */
    public static void clickPopupItem(int id) {
        // The last popup window's content is its list of menu items, read back as MenuItem to
        // match on ids.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) window.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                // No row view is passed; position i picks the item, which is enough for the menu's
                // item listener.
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached when the menu did not offer the id, so a test that picks a hidden item fails
        // here rather than doing nothing.
        throw new AssertionError("menu item not shown");
    }

    /** Whether the popup menu the app showed last offers this item. */
    public static boolean popupOffers(int id) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) window.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) return true;
        }
        return false;
    }

    private static Intent billingBind() {
        // Built anew on each call. Robolectric matches bind requests by intent equality, so the
        // registration and the lookup must both give this same action and package.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** Lets BillingActivity's bind reach the store stand-in; gives the store's binder. */
    private static IBinder connectStore() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the billing service and takes the binder it returns, the same one
        // the app receives when it binds.
        IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(billingBind());
        // From here on, a bind with this intent connects to the given binder instead of going
        // unanswered.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billingBind(),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
        return binder;
    }

    @After
    public void forgetPurchases() {
        // Purchases are held in the service class, not per test, so they would otherwise carry
        // into the next test.
        InAppBillingService.clearPurchases();
        // Cleared together with the Google test account and the VK session, so no social login
        // carries into the next test.
        AppPrefs.getInstance().setLoginSocialDomain(null); // no Google login by itself on the next start
        GoogleSignInApi.setSignedInAccountForTest(null);
        VKSdk.logout();
    }

    private static long balance() {
        // Balance is kept in ten-thousandths of a coin: the header shows "1000 coins" while this
        // reads 1000 * 10000.
        return Core.getInstance().getFirstHub().balance;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void headerShowsAccountBalancePremiumAndBadges() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnDemo).performClick();
        // Takes the map's intent without opening the map yet, so the request count can be awaited
        // before the drawer is built.
        Intent next = nextStarted(login);
        // the counts arrive with the session; the map's drawer shows them as it is built
        await(() -> Core.getInstance().getFriendshipRequestCount() == 1);
        MapsActivity map = open(MapsActivity.class, next);

        String skytag = Core.getInstance().getMySkytag();
        // The displayed name is the skytag up to its "#": for "Walker#…" it shows "Walker".
        assertEquals(skytag.split("#")[0], text(header(map, R.id.lbUsername), R.id.lbUsername));
        assertEquals("skytag: " + skytag, text(header(map, R.id.lbUserSkytag), R.id.lbUserSkytag));
        assertEquals(View.VISIBLE, header(map, R.id.btnBuyCoins).getVisibility());
        // The demo account starts with 1000 coins, as the purchase tests below also assume.
        assertEquals("1000 coins", text(header(map, R.id.lbUserBalance), R.id.lbUserBalance));
        assertEquals(View.VISIBLE, header(map, R.id.btnGetPremium).getVisibility());
        // a login of the service's own: no provider badge
        assertEquals(View.GONE, header(map, R.id.icoDomainGoogle).getVisibility());
        // one friendship request (from Bob) and no hub invites
        assertEquals("1", text(drawerRow(map, 4), com.mikepenz.materialdrawer.R.id.material_drawer_badge));
        // Row 2, whose badge would count hub invites, shows no badge at all.
        assertEquals(View.GONE, drawerRow(map, 2).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge_container).getVisibility());

        while (shadowOf(map).getNextStartedActivity() != null) ;
        // The map queues intents of its own at start. The loop drains them so nextStarted returns
        // the one this button starts.
        header(map, R.id.btnChangeSkytag).performClick();
        Intent change = nextStarted(map);
        assertEquals(ChangeSkytagActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("edit", false));
        ChangeSkytagActivity changeSkytag = open(ChangeSkytagActivity.class, change);
        // Waits until the free slot count has loaded and reads 1, so renaming costs no coins.
        await(() -> text(changeSkytag, R.id.lbFreeSlots).contains("1"));
        ((EditText) changeSkytag.findViewById(R.id.teNewSkytag)).setText("Walker");
        changeSkytag.findViewById(R.id.btnApply).performClick();
        // The map's header updates from the rename while the map stays open; it does not need to
        // be reopened.
        await(() -> text(header(map, R.id.lbUserSkytag), R.id.lbUserSkytag).startsWith("skytag: Walker#"));
        assertEquals("Walker", text(header(map, R.id.lbUsername), R.id.lbUsername));
    }

    @Test
    public void friendsFromDrawerAcceptsIncomingRequest() throws Exception {
        MapsActivity map = loginDemo();
        await(() -> Core.getInstance().getFriendshipRequestCount() == 1);
        // Drawer item 4 opens the friends screen.
        clickDrawerItem(map, 4);
        Intent intent = nextStarted(map);
        // Opens on tab 2, the incoming requests tab, as this test's later steps use it.
        assertEquals(2, intent.getIntExtra("tab", -1));
        FriendsActivity friends = open(FriendsActivity.class, intent);

        ListView requests = (ListView) tab(friends, 2).findViewById(R.id.friendListView);
        // The adapter is set only once the list is loaded, so the wait checks for null before
        // counting.
        await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
        View bob = row(requests, 0);
        // The single request comes from the seeded user with skytag Bob#3003.
        assertEquals("Bob#3003", text(bob, R.id.lbSkytag));
        bob.findViewById(R.id.btnAccept).performClick();
        await(() -> requests.getAdapter().getCount() == 0);
        // The demo account has one friend to begin with, so accepting the request makes it 2.
        assertEquals(2, server.ask(1, "get_friends", null).getJSONArray("list").length());

        ListView friendList = (ListView) tab(friends, 0).findViewById(R.id.friendListView);
        await(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 2);
    }

    @Test
    public void friendRequestDeclinedThenOneSentAndCancelled() throws Exception {
        MapsActivity map = loginDemo();
        await(() -> Core.getInstance().getFriendshipRequestCount() == 1);
        clickDrawerItem(map, 4);
        FriendsActivity friends = open(FriendsActivity.class, nextStarted(map));
        ListView requests = (ListView) tab(friends, 2).findViewById(R.id.friendListView);
        await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
        // Declining removes the request without adding a friend: requests go to 0 and friends stay
        // at 1.
        row(requests, 0).findViewById(R.id.btnDecline).performClick();
        await(() -> requests.getAdapter().getCount() == 0);
        assertEquals(0, server.ask(1, "get_friendship_requests", null).getJSONArray("list").length());
        assertEquals(1, server.ask(1, "get_friends", null).getJSONArray("list").length());

        // Tab 3 holds the form that invites a user by skytag.
        View add = tab(friends, 3);
        ((EditText) add.findViewById(R.id.teSkytag)).setText("Bob#3003");
        add.findViewById(R.id.btnInvite).performClick();
        // The toast text is built from a format string with the skytag, so the test builds the
        // same text to compare.
        await(() -> friends.getString(R.string.abc_toast_friendship_invite_sent, "Bob#3003").equals(ShadowToast.getTextOfLatestToast()));
        // Account 3 now holds exactly one pending request, the one just sent.
        assertEquals(1, server.ask(3, "get_friendship_requests", null).getJSONArray("list").length());

        // Tab 1 lists requests sent by this account, where the new invite shows up.
        ListView sent = (ListView) tab(friends, 1).findViewById(R.id.friendListView);
        await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 1);
        row(sent, 0).findViewById(R.id.btnFriendMenu).performClick();
        clickPopupItem(R.id.action_cancel_friend_request);
        // Cancelling through the row's menu removes the request both on screen and on the server.
        await(() -> sent.getAdapter().getCount() == 0);
        assertEquals(0, server.ask(3, "get_friendship_requests", null).getJSONArray("list").length());
    }

    @Test
    public void friendMenuDeletesBlocksAndUnblocksAndAnUnknownSkytagIsRefused() throws Exception {
        MapsActivity map = loginDemo();
        clickDrawerItem(map, 4);
        FriendsActivity friends = open(FriendsActivity.class, nextStarted(map));
        ListView friendList = (ListView) tab(friends, 0).findViewById(R.id.friendListView);
        await(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        row(friendList, 0).findViewById(R.id.btnFriendMenu).performClick();
        // Deleting the only friend empties the list and the server's friend list.
        clickPopupItem(R.id.action_delete_friend);
        await(() -> friendList.getAdapter().getCount() == 0);
        assertEquals(0, server.ask(1, "get_friends", null).getJSONArray("list").length());

        ListView requests = (ListView) tab(friends, 2).findViewById(R.id.friendListView);
        await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
        row(requests, 0).findViewById(R.id.btnFriendMenu).performClick();
        // Blocking the requester through its row menu moves it to the blacklist on tab 4.
        clickPopupItem(R.id.action_block_user);
        ListView blacklist = (ListView) tab(friends, 4).findViewById(R.id.friendListView);
        await(() -> blacklist.getAdapter() != null && blacklist.getAdapter().getCount() == 1);
        assertEquals("Bob#3003", text(row(blacklist, 0), R.id.lbSkytag));
        row(blacklist, 0).findViewById(R.id.btnFriendMenu).performClick();
        // Unblocking empties the list on screen and the server's blacklist too.
        clickPopupItem(R.id.action_unblock_user);
        await(() -> blacklist.getAdapter().getCount() == 0);
        assertEquals(0, server.ask(1, "get_user_blacklist", null).getJSONArray("list").length());

        View add = tab(friends, 3);
        ((EditText) add.findViewById(R.id.teSkytag)).setText("Nobody#1");
        add.findViewById(R.id.btnInvite).performClick();
        // An unknown skytag gets the failure toast, with the skytag formatted into it.
        await(() -> friends.getString(R.string.abc_toast_friendship_request_send_failed, "Nobody#1").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myTrackersListsOwnTrackersOnly() throws Exception {
        MapsActivity map = loginDemo();
        // The map has four objects loaded, but the trackers list shows 3 of them: the one the demo
        // account does not own is left out.
        await(() -> Core.getInstance().getObjects().size() == 4);
        // Drawer item 11 opens the list of the user's own trackers.
        clickDrawerItem(map, 11);
        MyTrackersActivity trackers = open(MyTrackersActivity.class, nextStarted(map));
        ListView list = (ListView) trackers.findViewById(R.id.trackerListView);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void premiumFromHeaderBuysThirtyDaysFromBalanceAndEndsTheAds() throws Exception {
        MapsActivity map = loginDemo();
        android.view.ViewGroup ads = map.findViewById(R.id.adFrame);
        // Before the purchase the ad frame holds an ad view as its first child.
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        header(map, R.id.btnGoPremium).performClick();
        PremiumFeaturesActivity premium = open(PremiumFeaturesActivity.class, nextStarted(map));
        // The product id for the 30-day plan is fetched by name. Buying before it is known would
        // have no id to send.
        await(() -> Core.getInstance().getIdForName("PREMIUM_30") != null);
        premium.findViewById(R.id.btnBuyPremium).performClick();
        // The dialog's 30-days button picks the plan; the positive button below confirms it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn30Days).performClick();
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // getLastUpdate carries the premium end that the screens show, so it is checked once it is
        // set.
        await(() -> Core.getInstance().hasLastUpdate());
        // 1000 coins before and 750 after: the 30-day plan costs 250 coins, here 2500000 in
        // balance units.
        await(() -> balance() == 750 * 10000L);
        assertTrue(text(premium, R.id.lbUserBalance).contains("750 coins"));
        String until = ru.oblerex.asteriumapp.util.DateUtils2.formatDate(premium, Core.getInstance().getLastUpdate());
        assertTrue(text(premium, R.id.lbPremiumStatus).contains(until));
        // the map's drawer header shows the star and the date
        assertEquals(View.VISIBLE, header(map, R.id.lbPremium).getVisibility());
        assertEquals(View.GONE, header(map, R.id.btnGetPremium).getVisibility());
        assertTrue(text(header(map, R.id.lbPremiumUntil), R.id.lbPremiumUntil).contains(until));
        // Premium removes the ad view from the frame, leaving it empty.
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void premiumFollowsTheAccountThatLogsInAndMakesAHubFree() throws Exception {
        // Bought through the server before any login, so the app learns of premium only from the
        // session.
        server.ask(1, "buy_premium_account", new JSONObject().put("days", 30)); // bought on another phone
        // Uses up the account's free hub slot before the app starts.
        server.ask(1, "create_hub", new JSONObject().put("name", "First").put("paid", false)); // the free slot
        MapsActivity map = loginDemo();
        // The header shows premium right after login, with no purchase made on this device.
        assertEquals(View.VISIBLE, header(map, R.id.lbPremium).getVisibility());
        assertEquals(View.GONE, header(map, R.id.btnGetPremium).getVisibility());
        String until = ru.oblerex.asteriumapp.util.DateUtils2.formatDate(map, Core.getInstance().getLastUpdate());
        assertTrue(text(header(map, R.id.lbPremiumUntil), R.id.lbPremiumUntil).contains(until));

        while (shadowOf(map).getNextStartedActivity() != null) ; // the map's location permission request
        // Drawer item 2 opens the hubs screen.
        clickDrawerItem(map, 2);
        HubsActivity hubs = open(HubsActivity.class, nextStarted(map));
        tab(hubs, 0).findViewById(R.id.action_create_new_hub).performClick();
        CreateNewHubActivity create = open(CreateNewHubActivity.class, nextStarted(hubs));
        // No free slots are left after the hub made above, yet the create button below still
        // succeeds with premium.
        await(() -> text(create, R.id.freeHubSlots).contains("0"));
        ((EditText) create.findViewById(R.id.teHubName)).setText("Second");
        create.findViewById(R.id.btnCreateHub).performClick();
        assertEquals(HubActivity.class.getName(), nextStarted(create).getComponent().getClassName());
        // One hub existed, plus the two made in this test, giving 3 on the server.
        assertEquals(3, server.ask(1, "get_hub_list", null).getJSONArray("list").length());

        // Item 5 logs out. Logging in as another seeded user then shows that premium belonged to
        // the first account only.
        clickDrawerItem(map, 5);
        map = login("bob");
        assertEquals(View.VISIBLE, header(map, R.id.btnGetPremium).getVisibility());
        // No premium end is held for the new account.
        assertFalse(Core.getInstance().hasLastUpdate());
    }

    @Test
    public void premiumBeyondTheBalanceOffersATopUpInstead() throws Exception {
        MapsActivity map = loginDemo();
        header(map, R.id.btnGoPremium).performClick();
        PremiumFeaturesActivity premium = open(PremiumFeaturesActivity.class, nextStarted(map));
        // Waits for the 360-day plan's product id, as the 30-day test does.
        await(() -> Core.getInstance().getIdForName("PREMIUM_360") != null);
        premium.findViewById(R.id.btnBuyPremium).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn360Days).performClick();
        idle();
        // The 360-day plan costs more than the balance: the dialog names 2000 coins and offers a
        // top-up instead of the purchase.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2000 coins"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming leads to the coin purchase screen, and nothing is bought: the balance stays
        // at 1000 coins and no premium is set.
        assertEquals(BillingActivity.class.getName(), nextStarted(premium).getComponent().getClassName());
        assertFalse(Core.getInstance().hasLastUpdate());
        assertEquals(1000 * 10000L, balance());
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        MapsActivity map = loginDemo();
        clickDrawerItem(map, 0);
        AboutActivityNew about = open(AboutActivityNew.class, nextStarted(map));
        // The shown text contains the version name the app reports for itself.
        assertTrue(text(about, R.id.lbVersion).contains(Utils.getVersionName(about)));
    }

    @Test
    public void buyCoinsListsPacksAndTheUnpaidStoreRefusesThePurchase() throws Exception {
        // The store is connected before login, so the billing screen's bind is answered from the
        // start.
        connectStore();
        MapsActivity map = loginDemo();
        header(map, R.id.btnBuyCoins).performClick();
        BillingActivity billing = open(BillingActivity.class, nextStarted(map));
        ListView packs = (ListView) billing.findViewById(R.id.listView);
        // The store offers ten coin packs; the list fills only once they arrive.
        await(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 10);
        assertTrue(text(billing, R.id.lbUserBalance).contains("1000 coins"));

        clickRow(packs, 0);
        // Tapping a pack only tries to start the purchase. The store refuses it, so the app shows
        // the failure toast.
        assertEquals(billing.getString(R.string.abc_purchase_initiation_failed), ShadowToast.getTextOfLatestToast());
        idle();
        // The idle above drains any late work, so the check also shows that no coins were added
        // afterwards.
        assertEquals(1000 * 10000L, balance());
    }

    @Test
    public void ownedPurchasesAreConsumedOnlyWhenTheServerAcceptsThem() throws Exception {
        // Two purchases are already owned when the screen opens: one with a token the server
        // accepts and one it refuses.
        InAppBillingService.addPurchase("coins_100", "{\"productId\":\"coins_100\",\"purchaseToken\":\"paid-1\"}", "sig");
        InAppBillingService.addPurchase("coins_x", "{\"productId\":\"coins_x\",\"purchaseToken\":\"bad-1\"}", "sig");
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(connectStore());
        MapsActivity map = loginDemo();
        header(map, R.id.btnBuyCoins).performClick();
        BillingActivity billing = open(BillingActivity.class, nextStarted(map));
        // Only the accepted purchase is credited: 1000 + 100 = 1100 coins, that is 11000000 units.
        await(() -> balance() == 1100 * 10000L);
        // The refused purchase shows the partial failure toast.
        await(() -> billing.getString(R.string.abc_some_purchases_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Queries the store directly with billing API version 3 and type "inapp" for the products
        // still owned.
        List<String> owned = store.getPurchases(3, billing.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        assertEquals(1, owned.size());
        // The accepted purchase was consumed and left the store; the refused one stays owned.
        assertEquals("coins_x", owned.get(0));
        await(() -> text(billing, R.id.lbUserBalance).contains("1100 coins"));
    }

    /** A new social account's first login: it takes the skytag offered and goes on to the map. */
    private MapsActivity mapAfterChoosingTheSkytag(LoginActivityNew login) throws Exception {
        // A new social account is first sent to choose a skytag.
        ChangeSkytagActivity choose = open(ChangeSkytagActivity.class, nextStarted(login));
        // Applies the offered skytag unchanged.
        choose.findViewById(R.id.btnApply).performClick();
        Intent next = nextStarted(choose);
        while (next.getComponent() == null) next = nextStarted(choose); // past the map's permission requests
        MapsActivity map = open(MapsActivity.class, next);
        // Waits for the first hub so that balance(), which reads it, has something to read.
        await(() -> Core.getInstance().getFirstHub() != null);
        return map;
    }

    @Test
    public void passwordSessionHasNoShareInviteOrProviderBadge() throws Exception {
        MapsActivity map = login("erin");
        // Items 6 and 7, app sharing and invitations, are absent after a password login.
        assertFalse(drawerOffers(map, 6));
        assertFalse(drawerOffers(map, 7));
        assertEquals(View.GONE, header(map, R.id.icoDomainGoogle).getVisibility());
        assertEquals(View.GONE, header(map, R.id.icoDomainVk).getVisibility());
        assertEquals(View.GONE, header(map, R.id.icoDomainFacebook).getVisibility());
    }

    @Test
    public void googleSessionSharesTheAppForTheBonusAndInvitesFriends() throws Exception {
        // A Google account is set up as signed in, so the login goes through without a sign-in
        // screen.
        GoogleSignInApi.setSignedInAccountForTest(new GoogleSignInAccount("google-id-token-gail", "gail@example.com", null));
        // Granted up front so the login does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnLoginGoogle).performClick();
        // Answers the Google sign-in screen the login started as if it had returned OK.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        MapsActivity map = mapAfterChoosingTheSkytag(login);
        long before = balance();

        // The share row's label names the bonus, "(+10 coins)".
        assertTrue(text(drawerRow(map, 6), com.mikepenz.materialdrawer.R.id.material_drawer_name).endsWith("(+10 coins)"));
        clickDrawerItem(map, 6);
        // The confirmation text is the app's format string filled with "10 coins".
        assertEquals(map.getString(R.string.abc_confirm_app_sharing_period, "10 coins"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent post = nextStarted(map);
        assertEquals("SHARE_APP", post.getStringExtra("kind"));
        GooglePostActivity google = open(GooglePostActivity.class, post);
        // The post screen hands control to another screen and finishes on its OK result, which
        // earns the bonus.
        shadowOf(google).receiveResult(nextStarted(google), Activity.RESULT_OK, null);
        // The balance grows by 10 coins, that is 100000 units, and the bonus then reads 0, so it
        // is paid only once.
        await(() -> balance() == before + 10 * 10000L);
        assertEquals(0, Core.getInstance().getAppShareBonus());

        // invite friends: an app invitation whose deep link names my skytag
        clickDrawerItem(map, 7);
        Intent invite = nextStarted(map);
        assertEquals("INVITE_USER", invite.getStringExtra("kind"));
        GooglePostActivity inviter = open(GooglePostActivity.class, invite);
        Intent invitation = nextStarted(inviter);
        // The invitation's deep link carries /invite_by/ and the user's skytag, which Uri.encode
        // escapes, so the test matches the encoded form.
        assertTrue(invitation.toUri(0).contains(Uri.encode("/invite_by/" + Core.getInstance().getMySkytag())));
        shadowOf(inviter).receiveResult(invitation, Activity.RESULT_OK, null);
        // The inviter screen finishes once the invitation returns OK.
        assertTrue(inviter.isFinishing());
    }

    @Test
    public void vkSessionPostsOnItsWallAndAFailedPostEarnsNoBonus() throws Exception {
        LoginActivityNew login = open(LoginActivityNew.class, new Intent());
        login.findViewById(R.id.btnLoginVk).performClick();
        // Saves a VK token as if VK's login had produced it, so the returned result finds a
        // session.
        VKAccessToken.tokenFromUrlString("access_token=vk-token-hana&user_id=79&email=hana@example.com").save();
        // Answers the screen VK's login started with OK.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        MapsActivity map = mapAfterChoosingTheSkytag(login);
        long before = balance();
        assertFalse(drawerOffers(map, 7));  // invitations are Google's and Facebook's

        // the wall post goes to VK's servers, out of reach here: the app tells of the failure
        clickDrawerItem(map, 6);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> map.getString(R.string.abc_toast_app_share_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the balance is unchanged and the bonus is still offered, since it
        // stays above 0.
        assertEquals(before, balance());
        assertTrue(Core.getInstance().getAppShareBonus() > 0);
    }

    @Test
    public void sendMyCoordinatesSharesAMapsLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity map = loginDemo();
        while (shadowOf(map).getNextStartedActivity() != null) ;
        // The fix is placed as the GPS provider's last known location, the one the share item
        // reads.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Drawer item 10 shares the user's coordinates.
        clickDrawerItem(map, 10);
        Intent chooser = nextStarted(map);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Coordinates are written with six decimals: 55.75 and 37.61 become 55.750000 and
        // 37.610000.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("maps.google.com/?q=55.750000+37.610000"));
    }

    @Test
    public void helpShowsTheHintAgainAndLogoutReturnsToLogin() throws Exception {
        MapsActivity map = loginDemo();
        // Puts the hint in its dismissed state first, so the help item must bring it back.
        AppPrefs.getInstance().setHintShown(true);
        map.findViewById(R.id.hintLayout).setVisibility(View.GONE);
        clickDrawerItem(map, 8);
        assertEquals(View.VISIBLE, map.findViewById(R.id.hintLayout).getVisibility());
        // Help also clears the saved flag, so the hint shows on later starts too.
        assertFalse(AppPrefs.getInstance().isHintShown());

        // Item 5 logs out: the login screen starts and the map finishes.
        clickDrawerItem(map, 5);
        Intent login = nextStarted(map);
        assertEquals(LoginActivityNew.class.getName(), login.getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void messageFromNotificationOpensDialogWithHistoryAndSends() throws Exception {
        loginDemo();
        // Another account sends the message, so it comes to this session from outside.
        server.ask(2, "send_message_to_user", new JSONObject().put("skytag", Core.getInstance().getMySkytag()).put("text", "Call me"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's PendingIntent keeps the intent it wraps, and that intent opens the
        // dialog screen.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        DialogActivity dialog = open(DialogActivity.class, intent);

        ListView messages = (ListView) dialog.findViewById(R.id.messagesListView);
        // Two older messages plus the new one give 3.
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);
        // oldest first, the new one last
        assertEquals("Hi! Are you coming tonight?", text(row(messages, 0), R.id.lbMessageText));
        assertEquals("Call me", text(row(messages, 2), R.id.lbMessageText));

        EditText input = (EditText) dialog.findViewById(R.id.teMessage);
        input.setText("On my way");
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        // The sent message is in the list at once, before the server answers.
        assertEquals(4, messages.getAdapter().getCount());
        DialogMessage sent = (DialogMessage) messages.getAdapter().getItem(3);
        // The id becomes positive once the server has stored the message; the read mark is then
        // sent against that id.
        await(() -> sent.id > 0);
        // Alice reads it on her side: the read mark comes back
        server.ask(2, "set_dialog_message_readed", new JSONObject().put("messageId", sent.id));
        // The read mark arrives pushed from the server and updates the same message object the
        // list holds.
        await(() -> sent.isRead());
        assertEquals(View.VISIBLE, row(messages, 3).findViewById(R.id.imgReaded).getVisibility());

        // a message that comes while the screen is away is fetched on return; scrolling up then brings nothing shown twice
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(dialog);
        // Sent while the dialog is paused, so it comes as a notification, and the wait below finds
        // it by its text.
        server.ask(2, "send_message_to_user", new JSONObject().put("skytag", Core.getInstance().getMySkytag()).put("text", "Hello?"));
        await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Hello?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(dialog);
        idle();
        // On return the missing message is fetched, making 5.
        await(() -> messages.getAdapter().getCount() == 5);
        AbsListView.OnScrollListener scroll = shadowOf(messages).getOnScrollListener();
        // Scrolls to the top: first visible row 0, 5 rows visible of 5. Stopping there asks for
        // older messages.
        scroll.onScroll(messages, 0, 5, 5);
        scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> dialog.findViewById(R.id.moreLoader).getVisibility() == View.GONE);
        // The load finds nothing new: the count stays 5 and the fetched message is not shown
        // twice.
        assertEquals(5, messages.getAdapter().getCount());
        assertEquals("Hello?", text(row(messages, 4), R.id.lbMessageText));
    }

    @Test
    public void refusedMessageCanBeRetriedCancelledAndCopied() throws Exception {
        MapsActivity map = loginDemo();
        String me = Core.getInstance().getMySkytag();
        clickDrawerItem(map, 4);
        FriendsActivity friends = open(FriendsActivity.class, nextStarted(map));
        ListView friendList = (ListView) tab(friends, 0).findViewById(R.id.friendListView);
        await(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        row(friendList, 0).findViewById(R.id.btnFriendMenu).performClick();
        // The friend's menu opens a dialog with that friend.
        clickPopupItem(R.id.action_message_to_user);
        Intent intent = nextStarted(friends);
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        DialogActivity dialog = open(DialogActivity.class, intent);
        ListView messages = (ListView) dialog.findViewById(R.id.messagesListView);
        // The dialog opens with the two messages of its history.
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);

        // Alice no longer takes messages from this account
        server.ask(2, "add_user_to_blacklist", new JSONObject().put("skytag", me));
        // The send button is the input's sibling at index 1 in the same parent.
        EditText input = (EditText) dialog.findViewById(R.id.teMessage);
        View send = ((ViewGroup) input.getParent()).getChildAt(1);
        input.setText("Hello?");
        send.performClick();
        // The refused message stays as row 2 and shows its failed-post controls.
        await(() -> row(messages, 2).findViewById(R.id.ctlPostFailed).getVisibility() == View.VISIBLE);
        // The toast names the recipient, by the skytag the dialog's intent carries.
        assertEquals(dialog.getString(R.string.abc_toast_user_reject_message, intent.getStringExtra("skytag")), ShadowToast.getTextOfLatestToast());

        server.ask(2, "remove_user_from_blacklist", new JSONObject().put("skytag", me));
        // Once unblocked, retry sends the same message object again; it gets an id and loses the
        // failed mark.
        row(messages, 2).findViewById(R.id.btnRetry).performClick();
        DialogMessage retried = (DialogMessage) messages.getAdapter().getItem(2);
        await(() -> retried.id > 0);
        assertEquals(View.GONE, row(messages, 2).findViewById(R.id.ctlPostFailed).getVisibility());

        server.ask(2, "add_user_to_blacklist", new JSONObject().put("skytag", me));
        input.setText("Still there?");
        send.performClick();
        await(() -> row(messages, 3).findViewById(R.id.ctlPostFailed).getVisibility() == View.VISIBLE);
        row(messages, 3).findViewById(R.id.btnCancel).performClick();
        // Cancel removes the failed message, bringing the list back to 3.
        assertEquals(3, messages.getAdapter().getCount());
        // The cancelled text is put back in the input.
        assertEquals("Still there?", input.getText().toString());

        row(messages, 0).findViewById(R.id.btnMessageMenu).performClick();
        // Copies the first message of the history through its row menu.
        clickPopupItem(R.id.action_message_copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi! Are you coming tonight?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushedFriendRequestRaisesTheBadgeAndItsNotificationOpensRequests() throws Exception {
        // Declines the seeded request before login, so the badge starts hidden.
        server.ask(1, "decline_friendship_request", new JSONObject().put("skytag", "Bob#3003"));
        MapsActivity map = loginDemo();
        String me = Core.getInstance().getMySkytag();
        assertEquals(View.GONE, drawerRow(map, 4).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge_container).getVisibility());
        server.ask(3, "send_friendship_request", new JSONObject().put("skytag", me));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The request is pushed while the map is open, and the badge rises to 1 without reopening
        // the map.
        await(() -> "1".equals(text(drawerRow(map, 4), com.mikepenz.materialdrawer.R.id.material_drawer_badge)));
        Intent intent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
        // The notification opens the friends screen on tab 2, the requests tab.
        assertEquals(2, intent.getIntExtra("tab", -1));
        FriendsActivity friends = open(FriendsActivity.class, intent);
        ListView requests = (ListView) tab(friends, 2).findViewById(R.id.friendListView);
        await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
        assertEquals("Bob#3003", text(row(requests, 0), R.id.lbSkytag));
    }

    @Test
    public void addDeviceAndTheTrackingSwitchHandOverToTheirScreens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        MapsActivity map = loginDemo();
        while (shadowOf(map).getNextStartedActivity() != null) ;
        // Drawer item 12 opens the add-tracker screen.
        clickDrawerItem(map, 12);
        assertEquals(AddTrackerActivity.class.getName(), nextStarted(map).getComponent().getClassName());

        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Row 3 holds a switch, pressed with the GPS provider marked enabled.
        drawerRow(map, 3).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_switch).performClick();
        idle();
        // no tracker password yet: this phone is first registered as a tracker
        assertEquals(RegisterSoftTrackerActivity.class.getName(), nextStarted(map).getComponent().getClassName());
    }
}
