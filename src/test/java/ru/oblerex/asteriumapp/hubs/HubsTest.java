/*
 * Drives the hub screens of the app end to end under Robolectric, with a scripted server that the
 * tests also call directly as other accounts. Account 1 is the logged-in demo account and owns hub
 * 1, "Family", while accounts 2, 3 and 4 stand for Alice, Bob and Erin, as their skytags in the
 * assertions show. Each test first arranges server state through server.ask, then logs in, opens
 * screens through the drawer and popups, and polls with await until the UI and the server agree.
 * The helpers here find rows by their text, so the order of rows in a list never matters to a
 * test.
 */
package ru.oblerex.asteriumapp.hubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.oblerex.asteriumapp.DrawerTest.clickDialogButton;
import static ru.oblerex.asteriumapp.DrawerTest.clickDrawerItem;
import static ru.oblerex.asteriumapp.DrawerTest.clickPopupItem;
import static ru.oblerex.asteriumapp.DrawerTest.clickRow;
import static ru.oblerex.asteriumapp.DrawerTest.drawerRow;
import static ru.oblerex.asteriumapp.DrawerTest.popupOffers;
import static ru.oblerex.asteriumapp.DrawerTest.row;
import static ru.oblerex.asteriumapp.DrawerTest.tab;
import static ru.oblerex.asteriumapp.DrawerTest.text;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.AppTestCase;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.create_hub.CreateNewHubActivity;
import ru.oblerex.asteriumapp.create_hub.HubExtensionActivity;
import ru.oblerex.asteriumapp.create_hub.SetupHubActivity;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.invite_to_hub.InviteToHubActivity;

/** Hubs from the map's drawer: lists, invites, creation, one hub's tabs, setup and leaving. */
public class HubsTest extends AppTestCase {

    /**
     * Builds a JSON object from alternating keys and values, so params("hubId", 1) gives
     * {"hubId":1}. An odd count of arguments throws ArrayIndexOutOfBoundsException on the missing
     * value, and a key that is not a String throws ClassCastException.
     */
    private static JSONObject params(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The demo account's skytag, as its friend Alice knows it. */
    private String demoSkytag() throws Exception {
        // Takes the first entry of account 2's friend list, so this relies on the demo account
        // being Alice's first and only relevant friend.
        return server.ask(2, "get_friends", null).getJSONArray("list").getJSONObject(0).getString("skytag");
    }

    /** Alice's new hub with an invite for the demo account; its id. */
    private long aliceInvitesDemo() throws Exception {
        // Alice creates the hub free of charge and then invites the demo account by skytag; the
        // demo account is not a member until it accepts.
        long hubId = server.ask(2, "create_hub", params("name", "Book club", "desc", "Reading", "paid", false)).getLong("hubId");
        server.ask(2, "invite_user_to_hub", params("hubId", hubId, "skytag", demoSkytag()));
        return hubId;
    }

    /**
     * The empty loop drains every activity start recorded so far, for example by the login, so
     * that nextStarted afterwards returns the intent fired by clicking drawer item 2.
     */
    private HubsActivity openHubs(MapsActivity map) throws Exception {
        while (shadowOf(map).getNextStartedActivity() != null) ;
        clickDrawerItem(map, 2);
        return open(HubsActivity.class, nextStarted(map));
    }

    /**
     * Polls until the adapter exists and holds exactly count rows, which guards against reading a
     * list that is still loading or only half filled.
     */
    private ListView hubList(HubsActivity hubs, int count) throws Exception {
        ListView list = (ListView) tab(hubs, 0).findViewById(R.id.hubListView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Returns the first row whose text view matches, and throws AssertionError otherwise, so a
     * bare call also serves as an assertion that the row is listed.
     */
    private static int rowNamed(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(row(list, i), textId))) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Unlike rowNamed, this returns false while the adapter is still null, which lets it be polled
     * inside await before the list has loaded.
     */
    private static boolean listed(ListView list, int textId, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(row(list, i), textId))) return true;
        }
        return false;
    }

    /** Opens the per-hub menu of the named hub once the list shows it. */
    private static void hubMenu(ListView hubs, String name) throws Exception {
        // Waits for the row first, because rowNamed would throw if the list had not yet shown the
        // hub.
        await(() -> listed(hubs, R.id.lbHubName, name));
        row(hubs, rowNamed(hubs, R.id.lbHubName, name)).findViewById(R.id.btnHubItemMenu).performClick();
    }

    private JSONArray hubsOf(long uid) throws Exception {
        return server.ask(uid, "get_hub_list", null).getJSONArray("list");
    }

    /**
     * Expects the demo account to belong to exactly one hub, its own Family, and checks that the
     * row click passes that hub's id 1 to HubActivity.
     */
    private HubActivity openFamily(HubsActivity hubs) throws Exception {
        ListView list = hubList(hubs, 1);
        clickRow(list, 0);
        Intent intent = nextStarted(hubs);
        assertEquals(1L, intent.getLongExtra("hubId", 0));
        return open(HubActivity.class, intent);
    }

    @Test
    public void seesHubsAndAcceptsAnInviteFromAnotherAccount() throws Exception {
        // The invite is made before login, so the demo account sees it on its first fetch.
        long hubId = aliceInvitesDemo();
        MapsActivity map = loginDemo();
        await(() -> Core.getInstance().getInviteCount() == 1);
        clickDrawerItem(map, 2);
        Intent intent = nextStarted(map);
        // With one pending invite the drawer item opens the hubs screen on tab 1, the incoming
        // invites, rather than on the hub list.
        assertEquals(1, intent.getIntExtra("tab", -1));
        HubsActivity hubs = open(HubsActivity.class, intent);

        ListView invites = (ListView) tab(hubs, 1).findViewById(R.id.hubIncomInviteListView);
        await(() -> invites.getAdapter() != null && invites.getAdapter().getCount() == 1);
        View invite = row(invites, 0);
        assertEquals("Book club", text(invite, R.id.lbHubName));
        assertEquals("Alice#2002", text(invite, R.id.lbSkytag));
        invite.findViewById(R.id.btnAccept).performClick();
        // Accepting removes the invite row, and the hub list then holds both hubs, Book club and
        // Family. The server also lists the demo skytag among the club's users.
        await(() -> invites.getAdapter().getCount() == 0);

        ListView list = hubList(hubs, 2);
        rowNamed(list, R.id.lbHubName, "Book club");
        rowNamed(list, R.id.lbHubName, "Family");
        assertEquals(2, hubsOf(1).length());
        assertTrue(server.ask(2, "get_hub_users", params("hubId", hubId)).toString().contains(demoSkytag()));
    }

    @Test
    public void declinedInviteLeavesTheListAndTheBadge() throws Exception {
        aliceInvitesDemo();
        MapsActivity map = loginDemo();
        await(() -> Core.getInstance().getInviteCount() == 1);
        HubsActivity hubs = openHubs(map);
        ListView invites = (ListView) tab(hubs, 1).findViewById(R.id.hubIncomInviteListView);
        await(() -> invites.getAdapter() != null && invites.getAdapter().getCount() == 1);
        row(invites, 0).findViewById(R.id.btnDecline).performClick();
        await(() -> invites.getAdapter().getCount() == 0);
        // After declining, the server keeps no invite for account 1, the demo account's hubs
        // remain just Family, and the drawer badge container is hidden.
        assertEquals(0, server.ask(1, "get_incoming_hub_invites", null).getJSONArray("list").length());
        assertEquals(1, hubsOf(1).length());
        assertEquals(View.GONE, drawerRow(hubs, 2).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge_container).getVisibility());
    }

    @Test
    public void createsAHubOnItsFreeSlotAndOpensIt() throws Exception {
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        tab(hubs, 0).findViewById(R.id.action_create_new_hub).performClick();
        CreateNewHubActivity create = open(CreateNewHubActivity.class, nextStarted(hubs));
        // The demo account starts with one free hub slot, so the create screen reports it and the
        // hub is created without a price dialog.
        await(() -> text(create, R.id.freeHubSlots).contains("1"));
        ((EditText) create.findViewById(R.id.teHubName)).setText("Hikers");
        ((EditText) create.findViewById(R.id.teHubDesc)).setText("Weekend walks");
        create.findViewById(R.id.btnCreateHub).performClick();

        Intent opened = nextStarted(create);
        assertEquals(HubActivity.class.getName(), opened.getComponent().getClassName());
        // The new hub comes second in the demo account's list, after Family.
        JSONObject hub = hubsOf(1).getJSONObject(1);
        assertEquals("Hikers", hub.getString("name"));
        assertEquals("Weekend walks", hub.getString("descShort"));
        assertEquals(hub.getLong("hubId"), opened.getLongExtra("hubId", 0));
        // Balance is held scaled by 10000 per coin: a free hub leaves the starting 1000 coins,
        // that is 1000 * 10000, untouched.
        assertEquals(1000 * 10000L, Core.getInstance().getFirstHub().balance);
    }

    @Test
    public void shortHubNameIsRefusedAndWithoutFreeSlotsTheHubIsPaid() throws Exception {
        // Creating "First" directly on the server uses up the free slot, so the create screen
        // shows the price bar with the 200-coin price.
        server.ask(1, "create_hub", params("name", "First", "paid", false));
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        tab(hubs, 0).findViewById(R.id.action_create_new_hub).performClick();
        CreateNewHubActivity create = open(CreateNewHubActivity.class, nextStarted(hubs));
        await(() -> create.findViewById(R.id.priceBar).getVisibility() == View.VISIBLE);
        assertEquals("200 coins", text(create, R.id.lbPrice));

        ((EditText) create.findViewById(R.id.teHubName)).setText("ab");
        create.findViewById(R.id.btnCreateHub).performClick();
        // A two-letter name is refused with a toast before any dialog, so the next click is the
        // one that reaches the confirmation.
        assertEquals(create.getString(R.string.abc_toast_too_short_hub_name), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.teHubName)).setText("Second");
        create.findViewById(R.id.btnCreateHub).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Three hubs means Family, First and Second. Paying 200 coins takes the balance from 1000
        // to 800 coins, that is 800 * 10000.
        await(() -> hubsOf(1).length() == 3);
        await(() -> Core.getInstance().getFirstHub().balance == 800 * 10000L);
    }

    @Test
    public void openHubShowsObjectsMembersAndSharesMyObject() throws Exception {
        MapsActivity map = loginDemo();
        HubActivity hub = openFamily(openHubs(map));

        ListView objects = (ListView) tab(hub, 0).findViewById(R.id.hubObjectsListView);
        await(() -> objects.getAdapter() != null && objects.getAdapter().getCount() == 2);

        ListView mine = (ListView) tab(hub, 1).findViewById(R.id.sharingListView);
        // Tab 0 starts with two shared objects. On tab 1, "Demo phone" is already shared and
        // "Kid's watch" is not, so switching the watch on brings the server's shared count to 2
        // and the objects tab up to 3.
        await(() -> ((SwitchCompat) row(mine, rowNamed(mine, R.id.lbObjectName, "Demo phone")).findViewById(R.id.swShared)).isChecked());
        View watch = row(mine, rowNamed(mine, R.id.lbObjectName, "Kid's watch"));
        assertFalse(((SwitchCompat) watch.findViewById(R.id.swShared)).isChecked());
        watch.findViewById(R.id.swShared).performClick();
        await(() -> server.ask(1, "get_shared_with_hub_objects", params("hubId", 1)).getJSONArray("list").length() == 2);

        ListView objectsAgain = (ListView) tab(hub, 0).findViewById(R.id.hubObjectsListView);
        await(() -> objectsAgain.getAdapter() != null && objectsAgain.getAdapter().getCount() == 3);

        ListView members = (ListView) tab(hub, 2).findViewById(R.id.userListView);
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // Tab 2 holds the members. Messaging Alice from her row menu opens DialogActivity with her
        // skytag.
        row(members, rowNamed(members, R.id.lbSkytag, "Alice#2002")).findViewById(R.id.btnUserMenu).performClick();
        clickPopupItem(R.id.action_message_to_user);
        Intent dialog = nextStarted(hub);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Alice#2002", dialog.getStringExtra("skytag"));

        // Erin, whom this account has not seen before, joins: her row and its menu are hers
        server.ask(1, "invite_user_to_hub", params("hubId", 1, "skytag", "Erin#4004"));
        server.ask(4, "accept_hub_invitation", params("hubId", 1));
        await(() -> members.getAdapter().getCount() == 3);
        View erin = row(members, rowNamed(members, R.id.lbSkytag, "Erin#4004"));
        erin.findViewById(R.id.btnUserMenu).performClick();
        clickPopupItem(R.id.action_message_to_user);
        assertEquals("Erin#4004", nextStarted(hub).getStringExtra("skytag"));
    }

    @Test
    public void invitesByskytagAndCancelsTheSentInvite() throws Exception {
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        hubMenu(hubList(hubs, 1), "Family");
        clickPopupItem(R.id.action_hub_invite);
        InviteToHubActivity invite = open(InviteToHubActivity.class, nextStarted(hubs));

        View byskytag = tab(invite, 1);
        EditText skytag = (EditText) byskytag.findViewById(R.id.teSkytag);
        // "Bob" lacks the #number part and is refused locally with the too-short toast. "Bob#3003"
        // is then sent, which account 3 sees as an incoming invite to Family.
        skytag.setText("Bob");
        byskytag.findViewById(R.id.btnInvite).performClick();
        assertEquals(invite.getString(R.string.abc_toast_too_short_skytag), ShadowToast.getTextOfLatestToast());
        skytag.setText("Bob#3003");
        byskytag.findViewById(R.id.btnInvite).performClick();
        await(() -> invite.getString(R.string.abc_toast_hub_invite_sent, "Bob#3003").equals(ShadowToast.getTextOfLatestToast()));
        // the invite reaches Bob's account
        JSONArray bobsInvites = server.ask(3, "get_incoming_hub_invites", null).getJSONArray("list");
        assertEquals(1, bobsInvites.length());
        assertEquals("Family", bobsInvites.getJSONObject(0).getString("name"));

        HubActivity family = openFamily(hubs);
        // Tab 3 of the hub lists sent invites. Cancelling the one to Bob clears it both on the
        // server and in the list.
        ListView sent = (ListView) tab(family, 3).findViewById(R.id.hubOutInviteListView);
        await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 1);
        assertEquals("Bob#3003", text(row(sent, 0), R.id.lbSkytag));
        row(sent, 0).findViewById(R.id.btnCancel).performClick();
        await(() -> server.ask(3, "get_incoming_hub_invites", null).getJSONArray("list").length() == 0);
        await(() -> sent.getAdapter().getCount() == 0);

        // the answer to the next invite comes while the screen is away: back on it, the tab is ready again
        skytag.setText("Erin#4004");
        byskytag.findViewById(R.id.btnInvite).performClick();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(invite);
        await(() -> server.ask(4, "get_incoming_hub_invites", null).getJSONArray("list").length() == 1);
        await(() -> !Core.getInstance().isInvitePending(1));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(invite);
        idle();
        assertTrue(byskytag.findViewById(R.id.btnInvite).isEnabled());
        assertTrue(skytag.isEnabled());
    }

    @Test
    public void ownerRenamesTheHubAndBuysMemberSlots() throws Exception {
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        ListView list = hubList(hubs, 1);
        hubMenu(list, "Family");
        // The owner's menu has no leave entry; owners rename through setup and delete instead.
        assertFalse(popupOffers(R.id.action_leave_hub));
        clickPopupItem(R.id.action_setup_hub);
        SetupHubActivity setup = open(SetupHubActivity.class, nextStarted(hubs));
        assertEquals("Family", text(setup, R.id.teHubName));
        ((EditText) setup.findViewById(R.id.teHubName)).setText("Home team");
        ((EditText) setup.findViewById(R.id.teHubDesc)).setText("All of us");
        setup.findViewById(R.id.btnApply).performClick();
        // Applying the setup finishes the screen, and only then are the name and short description
        // on the server checked.
        await(setup::isFinishing);
        assertEquals("Home team", hubsOf(1).getJSONObject(0).getString("name"));
        assertEquals("All of us", hubsOf(1).getJSONObject(0).getString("descShort"));

        hubMenu(list, "Home team");
        clickPopupItem(R.id.action_extend_hub);
        HubExtensionActivity extension = open(HubExtensionActivity.class, nextStarted(hubs));
        ((SeekBar) extension.findViewById(R.id.capaityBar)).setProgress(1);
        await(() -> text(extension, R.id.lbPrice).equals("100 coins"));
        extension.findViewById(R.id.btnApply).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> hubsOf(1).getJSONObject(0).getLong("userLimit") == 7);
        await(() -> Core.getInstance().getFirstHub().balance == 900 * 10000L);
    }

    @Test
    public void aMemberLeavingKeepsTheHubForTheOwner() throws Exception {
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        ListView list = hubList(hubs, 1);
        HubActivity family = openFamily(hubs);
        ListView members = (ListView) tab(family, 2).findViewById(R.id.userListView);
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // Alice leaves on the server while the members tab is open, and the list drops to the
        // owner alone.
        server.ask(2, "leave_hub", params("hubId", 1));
        await(() -> members.getAdapter().getCount() == 1);

        hubMenu(list, "Family");
        clickPopupItem(R.id.action_extend_hub);
        HubExtensionActivity extension = open(HubExtensionActivity.class, nextStarted(hubs));
        // The extension screen still opens and stays open after a member has left, and buying a
        // slot still raises userLimit to 7.
        assertFalse(extension.isFinishing());
        ((SeekBar) extension.findViewById(R.id.capaityBar)).setProgress(1);
        await(() -> text(extension, R.id.lbPrice).equals("100 coins"));
        extension.findViewById(R.id.btnApply).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> hubsOf(1).getJSONObject(0).getLong("userLimit") == 7);
    }

    @Test
    public void leavesAJoinedHubAndDeletesMyOwn() throws Exception {
        long club = aliceInvitesDemo();
        // The demo account accepts on the server, so the list opens with two hubs: Book club,
        // owned by Alice, and Family, its own.
        server.ask(1, "accept_hub_invitation", params("hubId", club));
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        ListView list = hubList(hubs, 2);

        hubMenu(list, "Book club");
        // For a hub owned by someone else the menu offers leave but not delete. After confirming,
        // only Family remains.
        assertFalse(popupOffers(R.id.action_delete_hub));
        clickPopupItem(R.id.action_leave_hub);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> hubsOf(1).length() == 1);
        await(() -> list.getAdapter().getCount() == 1);

        hubMenu(list, "Family");
        clickPopupItem(R.id.action_delete_hub);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> hubsOf(1).length() == 0);
        await(() -> list.getAdapter().getCount() == 0);
        // Deleting Family leaves an empty list, and tab 0 shows its no-hubs label.
        assertEquals(View.VISIBLE, tab(hubs, 0).findViewById(R.id.lbNoHubs).getVisibility());
    }

    @Test
    public void tabsOfAHubDeletedWhileAwayStopLoading() throws Exception {
        long club = aliceInvitesDemo();
        server.ask(1, "accept_hub_invitation", params("hubId", club));
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        ListView list = hubList(hubs, 2);
        clickRow(list, rowNamed(list, R.id.lbHubName, "Book club"));
        HubActivity hub = open(HubActivity.class, nextStarted(hubs));
        ListView members = (ListView) tab(hub, 2).findViewById(R.id.userListView);
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);

        // The hub is deleted by its owner while this screen is paused. After resume, the loaders
        // on the members tab and the objects tab must hide instead of waiting for data that will
        // not come.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(hub);
        server.ask(2, "delete_hub", params("hubId", club));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(hub);
        idle();
        await(() -> tab(hub, 2).findViewById(R.id.loaderFrag).getVisibility() == View.GONE);
        await(() -> tab(hub, 0).findViewById(R.id.loaderFrag).getVisibility() == View.GONE);
    }

    @Test
    public void pushedInviteOpensInvitesAndAnotherMembersObjectComesAndGoes() throws Exception {
        MapsActivity map = loginDemo();
        HubsActivity hubs = openHubs(map);
        HubActivity family = openFamily(hubs);
        ListView objects = (ListView) tab(family, 0).findViewById(R.id.hubObjectsListView);
        await(() -> objects.getAdapter() != null && objects.getAdapter().getCount() == 2);
        // Object 104 is Alice's phone in hub 1. Revoking and sharing it again on the server must
        // show in the open objects tab as 2 to 1 to 2 rows.
        server.ask(2, "revoke_objects_from_hub", params("hubId", 1, "list", new JSONArray().put(104)));
        await(() -> objects.getAdapter().getCount() == 1);
        server.ask(2, "share_objects_with_hub", params("hubId", 1, "list", new JSONArray().put(104)));
        await(() -> objects.getAdapter().getCount() == 2);
        assertTrue(listed(objects, R.id.lbObjName, "Alice phone"));

        // A new invite arriving while the app runs must post a notification and set the drawer
        // badge to 1.
        aliceInvitesDemo();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        await(() -> "1".equals(text(drawerRow(hubs, 2), com.mikepenz.materialdrawer.R.id.material_drawer_badge)));
        // The notification's pending intent opens the hubs screen on tab 1, the incoming invites
        // tab. Opening it shows the single invite.
        Intent intent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(HubsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("tab", -1));
        HubsActivity fromNotification = open(HubsActivity.class, intent);
        ListView invites = (ListView) tab(fromNotification, 1).findViewById(R.id.hubIncomInviteListView);
        await(() -> invites.getAdapter() != null && invites.getAdapter().getCount() == 1);
    }
}
