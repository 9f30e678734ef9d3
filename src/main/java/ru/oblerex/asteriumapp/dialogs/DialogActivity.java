/*
 * Chat screen with one other user, identified by the "skytag" extra. Messages are loaded in pages
 * through Core and come back as local broadcasts to DialogMessageReceiver, which is registered in
 * onResume and unregistered in onPause. Two id cursors track the oldest and newest loaded message:
 * scrolling to the top asks for older pages, while reconnects and resumes ask only for newer ones.
 * Outgoing messages are added to the adapter at once with a random tag, and the later sent or
 * failed broadcasts find the row by that tag. The header shows the user's cached online state and
 * photo.
 */
package ru.oblerex.asteriumapp.dialogs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.DrawerHelper;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.MessageList;
import ru.oblerex.asteriumapp.core.DialogMessage;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Serves as the adapter's MessageActionListener, so retry, cancel and menu taps on a row come back
 * to this activity.
 */
public class DialogActivity
        extends BaseActivity
        implements MessageAdapter.MessageActionListener {

    /**
     * Until the first page arrives this is an empty adapter not attached to the list; the initial
     * backward page replaces it with one that reports row actions here.
     */
    private MessageAdapter messageAdapter;
    private DialogMessageReceiver receiver;

    /**
     * The other user's id; message, state and photo broadcasts are acted on only when they match
     * it.
     */
    private String skytag = null;

    /**
     * Cursor to be used as "from" parameter for next loading older messages
     */
    private Long olderCursor = null;
    /**
     * Cursor to be used as "from" parameter for next loading of newer messages
     */
    private Long newerCursor = null;

    /**
     * Server don't have messages older than ones currently loaded
     */
    private boolean historyExhausted = false;

    /**
     * Messages listView is scrolled to top
     */
    private boolean atTop = false;

    /**
     * Sending loading request or waiting for load response
     */
    private boolean loadingMore = false;

    private boolean userScrolled = false;
    /**
     * Last visible row, saved in onPause and restored in onResume so the list reopens where it
     * was.
     */
    private int scrollPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationDrawer = DrawerHelper.createDrawerWithFlag(false, this, -1);

        // The full-screen loader stays up until a page of messages arrives.
        findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);

        skytag = getIntent().getStringExtra("skytag");

        ((TextView) findViewById(R.id.lbUsername)).setText(OblerexHelper.stripSkytagSuffix(skytag));
        ((TextView) findViewById(R.id.lbSkytag)).setText(skytag);

        updateUserStatus();

        // Asks for the user's profile; the header is refreshed when a state or photo broadcast for
        // this skytag arrives.
        Core.getInstance().loadUserProfiles(new String[]{skytag});
    }

    /**
     * Does nothing when AvatarCache has no entry for the user, which leaves the header as laid
     * out; otherwise the lamp shows online or offline, and the photo falls back to a placeholder
     * when the store has none.
     */
    private void updateUserStatus() {
        Avatar avatar = AvatarCache.getInstance().getAvatar(skytag);
        if (avatar != null) {
            findViewById(R.id.userStatusLamp).setBackgroundResource(avatar.online
                    ? R.color.color_obj_online
                    : R.color.abc_color_user_offline_lamp
            );

            ImageView userPhoto = (ImageView) findViewById(R.id.userPhoto);
            Bitmap photo = Core.getInstance().getStore().getBitmap(skytag);
            if (photo == null) {
                userPhoto.setImageResource(R.mipmap.ic_user_photo_small);
            } else {
                userPhoto.setImageBitmap(photo);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawerHelper.resetDrawer(this, navigationDrawer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    public void onSendClick(View view) {
        EditText teMessage = (EditText) findViewById(R.id.teMessage);

        String text = teMessage.getText().toString();

        // Whitespace-only input is ignored, but any other text is sent untrimmed.
        if (text.trim().length() >= 1) {
            // message body not empty
            DialogMessage message = new DialogMessage();
            message.title = Core.getInstance().getMySkytag();
            message.mine = true;
            message.body = text;
            message.date = new Date();
            // The random tag links this local row to the later sent or failed broadcast, which
            // carries the same tag.
            message.tag = UUID.randomUUID().toString();
            message.sending = true;

            messageAdapter.addMessage(message);

            ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
            // Scrolls to the new last row so the pending message is visible.
            messagesListView.setSelection(messageAdapter.getCount() - 1);

            Core.getInstance().sendMessageToUser(skytag, message.body, message.tag);
            teMessage.setText("");
        }
    }

    /**
     * Retry failed message
     */
    @Override
    public void onRetry(DialogMessage message) {
        // The retry keeps the same tag, so the next status broadcast updates this same
        // row.
        message.sending = true;
        message.sent = null;

        messageAdapter.notifyDataSetChanged();

        Core.getInstance().sendMessageToUser(skytag, message.body, message.tag);
    }

    /**
     * Cancel sending failed message
     */
    @Override
    public void onCancel(DialogMessage message) {
        EditText teMessage = (EditText) findViewById(R.id.teMessage);
        // The failed text goes back into the input only when the input is blank, so anything typed
        // since then is not overwritten.
        if (teMessage.getText().toString().trim().length() < 1) {
            teMessage.setText(message.body);
            teMessage.selectAll();
        }
        messageAdapter.removeMessage(message);
    }

    /**
     * Show menu for item
     */
    @Override
    public void onMenuClick(final DialogMessage message, View anchor) {
        // Pops up a menu for one message at the row's anchor view; only the copy item is handled
        // here.
        PopupMenu messageMenu = new PopupMenu(this, anchor);

        MenuInflater inflater = messageMenu.getMenuInflater();
        Menu menu = messageMenu.getMenu();

        inflater.inflate(R.menu.menu_dialog_list_item, menu);

        messageMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;

                switch (item.getItemId()) {

                    case R.id.action_message_copy_to_clipboard:

                        // A message with no body is skipped, but the item still counts as handled.
                        if (message.body != null) {
                            Utils.copyToClipboard(DialogActivity.this, message.body);
                        }

                        break;

                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });

        messageMenu.show();

    }

    @Override
    public void onResume() {
        super.onResume();

        DrawerHelper.initDrawer(this, navigationDrawer);

        final ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
        // onScroll records whether the first row is in view; when scrolling then settles at the
        // top, one older page is requested unless a load is already running or history is
        // exhausted.
        messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load more if idle
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atTop) {
                    if (!loadingMore && !historyExhausted) {
                        userScrolled = false;
                        loadOlderMessages();
                    }
                    // Cleared after each idle event at the top, so another load needs a new scroll
                    // that reaches the top.
                    atTop = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                atTop = firstVisibleItem == 0;
                userScrolled = true;
            }
        });

        // Each resume registers a new receiver that onPause unregisters, so broadcasts sent while
        // the screen is paused are missed.
        receiver = new DialogMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED"); // reload dialog when connected
        filter.addAction("Oblerex.Core.DIALOG_MESSAGES_ARRIVED");
        filter.addAction("Oblerex.Core.DIALOG_MESSAGES_FAILED");
        filter.addAction("Oblerex.Core.MESSAGE_TO_USER_SENT");
        filter.addAction("Oblerex.Core.MESSAGE_TO_USER_FAILED");
        filter.addAction("Oblerex.Core.NEW_DIALOG_MESSAGE");
        filter.addAction("Oblerex.Core.DIALOG_MESSAGE_DELIVERED");
        filter.addAction("Oblerex.Core.DIALOG_MESSAGE_READED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocal(receiver, filter);

        // On a return to the screen the existing rows are reattached and only messages after
        // newerCursor are requested.
        if (messageAdapter != null) {
            messagesListView.setAdapter(messageAdapter);
            messagesListView.setSelection(scrollPosition);

            Core.getInstance().loadDialogMessages(skytag, false, newerCursor, null);


        } else {
            messageAdapter = new MessageAdapter(this, new ArrayList<DialogMessage>(), null);
            // First visit: asks for the newest backward page with no cursor, which the receiver
            // treats as the initial load because olderCursor is still null.
            Core.getInstance().loadDialogMessages(skytag, true, null, null);
        }
    }

    @Override
    public void onPause() {
        DrawerHelper.detachDrawerReceiver(this, navigationDrawer);
        MyApp.unregisterLocal(receiver);
        ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
        scrollPosition = messagesListView.getLastVisiblePosition();
        // The receiver is unregistered from here on, so a pending older-page response would never
        // clear these; resetting them keeps scroll-triggered loading working after resume.
        loadingMore = false;
        showMoreLoader(false);
        super.onPause();
    }

    public void showMoreLoader(boolean show) {
        findViewById(R.id.moreLoader).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class DialogMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are handled only while the layout still has the loader view.
            if (findViewById(R.id.loaderFrag) != null) {
                switch (intent.getAction()) {

                    case "Oblerex.Wire.CONNECTED":

                        // request messages newer than the last known one
                        if (newerCursor != null) {
                            // Skipped while no newest id is known.
                            Core.getInstance().loadDialogMessages(skytag, false, newerCursor, null);
                        }
                        break;

                    case "Oblerex.Core.NEW_DIALOG_MESSAGE": {

                        DialogMessage message = (DialogMessage) intent.getSerializableExtra("message");

                        // Messages from other conversations are left alone, including their
                        // notifications.
                        if (skytag.equals(message.title)) {

                            int notificationId = intent.getIntExtra("notificationId", 0);
                            NotificationManager notificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            // Removes the notification for a message that is now shown on screen;
                            // id 0 is used when the extra is missing.
                            notificationManager.cancel(notificationId);

                            messageAdapter.appendMessage(message);

                            ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
                            messagesListView.setSelection(messageAdapter.getCount() - 1);

                            // Advanced only when already set; while it is null it is left for a
                            // loaded page to set.
                            if (newerCursor != null && message.id > newerCursor) {
                                newerCursor = message.id;
                            }
                            // Messages shown on screen are reported read right away.
                            Core.getInstance().markDialogMessageRead(message.id);
                        }

                        break;
                    }

                    case "Oblerex.Core.MESSAGE_TO_USER_SENT": {

                        String tag = intent.getStringExtra("tag");
                        long messageId = intent.getLongExtra("messageId", 0);

                        // The server id of a just-sent message counts as the newest known one, so
                        // later newer loads start after it.
                        if (newerCursor == null || messageId > newerCursor) {
                            newerCursor = messageId;
                        }

                        // Finds the local row by its tag and gives it the server id.
                        messageAdapter.updateStatus(tag, true, messageId);

                        break;
                    }

                    case "Oblerex.Core.MESSAGE_TO_USER_FAILED": {

                        String tag = intent.getStringExtra("tag");

                        // The row keeps its text and is marked failed, so the user can retry or
                        // cancel it.
                        messageAdapter.updateStatus(tag, false, null);

                        ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
                        messagesListView.setSelection(messageAdapter.getCount() - 1);

                        int error = intent.getIntExtra("error", 0);
                        // Only error code 9002 also hides the keyboard and shows a toast naming
                        // the user; other errors leave just the failed row.
                        if (9002 == error) {
                            OblerexHelper.hideKeyboard(DialogActivity.this);

                            Toast.makeText(context,
                                    getString(R.string.abc_toast_user_reject_message, skytag), Toast.LENGTH_SHORT)
                                    .show();
                        }

                        break;
                    }

                    case "Oblerex.Core.DIALOG_MESSAGES_FAILED":
                        if (olderCursor != null) {
                            // didn't show loader if cursor is null
                            loadingMore = false;
                            showMoreLoader(false);
                        }
                        break;
                    case "Oblerex.Core.DIALOG_MESSAGES_ARRIVED": {
                        // Any page, older or newer, hides the first-load spinner.
                        findViewById(R.id.loaderFrag).setVisibility(View.GONE);

                        MessageList messages = (MessageList) intent.getSerializableExtra("list");

                        Long currentOlderCursor = null;
                        Long currentNewerCursor = null;
                        List<DialogMessage> messageList = messages.getMessages();
                        if (messageList.size() > 0) {
                            // Backward pages arrive newest first, so the last item gives the older
                            // candidate and the first the newer: for ids 50, 49, 48 these are 48
                            // and 50. They are read before the reverse below, which turns the list
                            // to 48, 49, 50 for display and would otherwise swap them.
                            currentOlderCursor = messageList.get(messageList.size() - 1).id;
                            currentNewerCursor = messageList.get(0).id;
                        }

                        ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
                        // A missing flag counts as a backward page.
                        boolean olderMessages = intent.getBooleanExtra("backward", true);

                        if (olderMessages) {
                            // loading older
                            Collections.reverse(messageList);
                            // No older cursor yet means this is the first page: the adapter is
                            // replaced and the list jumps to the newest message at the bottom.
                            if(olderCursor==null) {
                                // initial loading
                                messageAdapter = new MessageAdapter(DialogActivity.this, messageList, DialogActivity.this);
                                messagesListView.setAdapter(messageAdapter);
                                messagesListView.setSelection(messageAdapter.getCount()-1);
                            } else {
                                // loading more
                                showMoreLoader(false);
                                int prevTotal = messageAdapter.getCount();

                                int firstVisiblePosition = messagesListView.getFirstVisiblePosition();
                                messageAdapter.prependMessages(messageList);
                                // Keeps the same message in view after rows are added above it:
                                // with row 3 first visible and 20 rows prepended, row 23 is
                                // selected.
                                messagesListView.setSelection(firstVisiblePosition + messageAdapter.getCount() - prevTotal);
                                loadingMore = false;
                            }
                        } else {
                            // loading newer
                            messageAdapter.addAllToEnd(messageList);
                            // swap variables
                            Long tmp = currentOlderCursor;
                            // Forward pages come oldest first, so the two ends are swapped: for
                            // ids 51, 52, 53 the older candidate becomes 51 and the newer 53.
                            currentOlderCursor = currentNewerCursor;
                            currentNewerCursor = tmp;
                        }

                        // An empty page leaves both cursors as they were and sets historyExhausted
                        // to whether it was a backward page.
                        if(currentOlderCursor!=null) {
                            // A forward page holds only newer messages, so it sets the older
                            // cursor only when no page has set it yet.
                            if (olderMessages || olderCursor == null) olderCursor = currentOlderCursor;
                        } else {
                            // end of list
                            historyExhausted = olderMessages;
                        }

                        if(currentNewerCursor!=null) {
                            // newerCursor only moves forward: with 50 known, a page ending at 53
                            // moves it to 53, while a page ending at 45 leaves it at 50.
                            if(newerCursor==null || newerCursor < currentNewerCursor) {
                                newerCursor = currentNewerCursor;
                            }
                        }

                        // mark all messages in list read
                        for (DialogMessage m : messageList) {
                            // Only incoming messages that are not yet read are reported as
                            // read; your own messages are skipped.
                            if (!m.mine && !m.isRead()) {
                                Core.getInstance().markDialogMessageRead(m.id);
                            }
                        }

                        break;
                    }

                    case "Oblerex.Core.DIALOG_MESSAGE_DELIVERED": {
                        // The id defaults to 0 when the extra is missing; the adapter is asked to
                        // mark that id delivered.
                        long messageId = intent.getLongExtra("messageId", 0);
                        messageAdapter.markDelivered(messageId);
                        break;
                    }

                    case "Oblerex.Core.DIALOG_MESSAGE_READED": {
                        long messageId = intent.getLongExtra("messageId", 0);
                        messageAdapter.markRead(messageId);
                        break;
                    }

                    case "Oblerex.Core.NEW_USER_STATE": {

                        String stateSkytag = intent.getStringExtra("skytag");
                        // State changes for other users are ignored.
                        if (skytag.equals(stateSkytag)) {
                            updateUserStatus();
                        }
                        break;
                    }

                    case "Oblerex.UserInfo.USER_PHOTO_LOADED": {

                        String photoSkytag = intent.getStringExtra("skytag");
                        if (skytag.equals(photoSkytag)) {
                            updateUserStatus();
                        }
                        break;
                    }

                }
            }
        }

    }

    /**
     * Sets loadingMore before the request so further idle-at-top scrolls do not send a duplicate;
     * the matching arrived or failed broadcast clears it and hides the loader.
     */
    private void loadOlderMessages() {
        loadingMore = true;
        showMoreLoader(true);
        Core.getInstance().loadDialogMessages(skytag, true, olderCursor, null);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and finishes the screen only when the drawer is
        // already closed.
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else {
            finish();
        }

    }

}
