/*
 * Runs a chat screen for one hub object: the user sends text messages and hold-to-record voice
 * messages, and plays or shares received voice mails. Requests go to the Core singleton, and the
 * replies arrive as broadcasts to the inner receiver, which is registered through MyApp only
 * between onResume and onPause. A text send is tracked through a single pending item. A voice send
 * is tracked in a map keyed by a per-process tag that travels with the request and its reply. New
 * and newer mails are appended at the bottom, and older pages are prepended by swipe-to-refresh
 * until an empty page ends paging. Recording and playback each own one media object and one Timer,
 * which stopRecording and stopPlayback release.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.codec.Encoder;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.HubObject;
import ru.oblerex.asteriumapp.core.HubObjectList;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Acts as the row-action listener of MessageListAdapter, so retry, cancel, menu, play and stop
 * taps on a row come back to the methods below; it holds the pending and playing state that those
 * methods share with the receiver.
 */
public class ChatFragment extends Fragment
    implements MessageListAdapter.MessageActionListener {
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, HH:mm");
    /**
     * Shared by every instance in the process, so each voice send gets a distinct tag;
     * incrementAndGet hands out 1 first, so the 0 that getLongExtra returns for a missing tag
     * matches no entry in pendingItems.
     */
    private final static AtomicLong tagCounter = new AtomicLong(0);
    /**
     * Page size for older messages requested by swipe-to-refresh; initialLoadCount is the size of
     * the first page fetched on resume.
     */
    private final long loadMoreCount = 20;
    private final long initialLoadCount = 10;
    /**
     * Id of the hub object this chat belongs to, read from the arguments in onCreate; replies
     * carrying a different oid are ignored.
     */
    private long objectId;
    private EventReceiver receiver;
    private MessageListAdapter adapter;
    private MediaPlayer player = null;
    /**
     * Highest mail id seen in list replies and new-mail events; once set, onResume fetches only
     * mails after it instead of the first page.
     */
    private Long lastVoiceMailId = null;

    private MediaRecorder recorder = null;
    /**
     * Start of the current recording, used both for the timer label and for the 750 ms minimum in
     * sendVoiceMail.
     */
    private Date recordStart = new Date();
    private String voicemailPath = null;
    /**
     * Ticks the recording label every 500 ms, while playTimer moves the playback progress every
     * 100 ms; each is cancelled and nulled by its stop method.
     */
    private Timer timer = null;
    private Timer playTimer = null;
    private AlertDialog dialog;
    /**
     * The item being played, or waiting for its file to load, and the row holder whose progress
     * bar the playback timer moves.
     */
    private MessageItem playingItem = null;
    private MessageListAdapter.ViewHolder playingHolder = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The one text message awaiting a sent or failed reply, since voice messages are tracked in
     * pendingItems; pendingShareItem waits for its mp3 to load before it is shared.
     */
    private MessageItem pendingItem = null;
    private MessageItem pendingShareItem = null;
    /**
     * Set once an older-page request comes back empty; further pulls only hide the spinner.
     */
    private boolean endReached = false;

    /**
     * X position where the current press on the record button began. recordCancelled is set by a
     * long enough left swipe or by the recorder's time limit, and it blocks the send on release.
     */
    private float touchDownX = 0;
    private boolean recordCancelled = false;

    /**
     * The framework recreates fragments through this no-argument constructor, so the object id
     * travels in the bundle built by newInstance.
     */
    public ChatFragment(){
    }

    public static ChatFragment newInstance(long oid){
        ChatFragment instance = new ChatFragment();
        Bundle args = new Bundle();
        args.putLong("oid", oid);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance, because getArguments is otherwise null.
        objectId = getArguments().getLong("oid");
        // One cache file is reused for every recording; startRecording deletes it before each new
        // one.
        voicemailPath = MyApp.getAppContext().getCacheDir().getAbsolutePath() + "/voicemail.amr";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only once a mail id has been seen.
        if(lastVoiceMailId != null)
            outState.putLong("lastVoiceMailId", lastVoiceMailId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_control_g36_chat, container, false);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        // A pull loads an older page unless an earlier one came back empty.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(endReached)
                    swipeRefresh.setRefreshing(false);
                else
                    loadOlder();
            }
        });
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Starts empty; the first list reply replaces this adapter with one built from the
        // received page.
        adapter = new MessageListAdapter(
                getContext(),
                new ArrayList<MessageItem>(),
                this
        );

        final ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        final EditText messageInput = (EditText) v.findViewById(R.id.teMessage);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the record button, and any text shows the send button in its
                // place.
                if (s.toString().isEmpty())
                    showTextInput();
                else
                    showSendButton();
            }
        });

        v.findViewById(R.id.btnSendText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is trimmed to empty and sends nothing.
                String text = messageInput.getText().toString().trim();
                if(!text.isEmpty()) {
                    // The mail keeps id 0 until the sent reply supplies the server id; sending
                    // marks the row as in flight, and a failure later clears sent.
                    HubObject mail = new HubObject();
                    mail.name = text;
                    mail.active = false;
                    mail.createdAt = new Date();
                    mail.id = 0L;
                    MessageItem messageItem = new MessageItem(getContext(), mail);
                    messageItem.sending = true;
                    messageItem.sent = true;
                    adapter.addMessage(messageItem);
                    listView.setSelection(adapter.getCount() - 1);
                    // Only one text send is tracked at a time, and the lock below keeps a second
                    // send from replacing pendingItem before the reply arrives.
                    pendingItem = messageItem;
                    showTextInput();
                    // The input stays locked while the message is in flight.
                    setInputLocked(true);

                    Core.getInstance().sendTextMessage(objectId, mail.name);
                }
            }
        });

        final View timerPane = v.findViewById(R.id.timerPane);
        // Hold to record; swiping left far enough cancels the recording
        v.findViewById(R.id.btnRecordVoice).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press starts fresh: the cancel flag is cleared and the start X is saved to
                // measure the swipe. Returning false lets the button's own touch handling see the
                // press too.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recordCancelled = false;
                    touchDownX = event.getX();
                    startRecording();
                    return false;
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timerPane.getLayoutParams();
                    params.leftMargin = 0;
                    timerPane.setLayoutParams(params);
                    Utils.setViewAlpha(timerPane, 1f);

                    if(!recordCancelled)
                        sendVoiceMail();
                    return true;
                }
                else if (MotionEvent.ACTION_MOVE == event.getAction() && !recordCancelled) {
                    float touchMoveX = event.getX();
                    float diff = touchDownX - touchMoveX;
                    if(Math.abs(diff) > 0 && diff > 0) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timerPane.getLayoutParams();
                        // Past 250 px the recording is dropped and the pane snaps back.
                        if(diff > 250) {
                            recordCancelled = true;
                            params.leftMargin = 9;
                            Utils.setViewAlpha(timerPane, 1f);
                            cancelRecording();
                        }
                        else {
                            // For example, a 100 px swipe shifts the pane left by 30 px and sets
                            // alpha to (100 - 40) * 0.007 + 0.3 = 0.72; at 0 px alpha is 1.0, and
                            // at 250 px it falls to 0.3.
                            params.leftMargin = (int) (-diff * 0.3);
                            Utils.setViewAlpha(timerPane, (float) ((100f - diff * 0.4f) * 0.006999999999999999 + 0.3));
                        }

                        timerPane.setLayoutParams(params);
                    }

                    return true;
                }

                return false;
            }
        });

        Device hubObject = Core.getInstance().getObject(objectId);
        if(hubObject == null) {

        }

        return v;
    }

    /**
     * Unlocks the input and ends the recording without sending; the file stays on disk until the
     * next recording deletes it.
     */
    private void cancelRecording() {
        setInputLocked(false);
        stopRecording();
        showTextInput();
    }

    private void sendVoiceMail() {
        // The duration is taken before stopRecording, and presses under 750 ms are dropped after
        // the text input is restored, so a quick tap sends nothing.
        long duration = new Date().getTime() - recordStart.getTime();
        stopRecording();
        showTextInput();
        if(duration < 750)
            return;
        setInputLocked(true);

        Exception exception = null;
        MessageItem messageItem = null;
        // The recorder wrote to voicemailPath; the buffer is sized from available() and filled
        // with a single read.
        File file = new File(voicemailPath);
        InputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);

            HubObject mail = new HubObject();
            mail.active = false;
            mail.createdAt = new Date();
            mail.id = 0L;
            // The length shown for the message is computed by Encoder from the recorded bytes.
            mail.duration = Encoder.durationMillis(data);
            mail.active = false;
            messageItem = new MessageItem(getContext(), mail);
            messageItem.sending = true;
            messageItem.sent = true;
            // The bytes stay on the item so a retry can resend them; they are dropped once the
            // send is confirmed or the item is cancelled.
            messageItem.data = data;
            // The item's duration field holds the tag, which onRetry and onCancel read back; the
            // sent and failed replies find the item by the same tag in pendingItems.
            final long tag = tagCounter.incrementAndGet();
            messageItem.duration = tag;
            pendingItems.put(tag, messageItem);
            adapter.addMessage(messageItem);
            ((ListView) getView().findViewById(R.id.listView))
                    .setSelection(adapter.getCount() - 1);
            pendingItem = messageItem;
            showTextInput();
            setInputLocked(true);
            Core.getInstance().sendVoiceMailToObject(objectId, tag, data);
        } catch (Exception e) {
            exception = e;
        } finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                exception = e;
            }
        }

        // Any failure, whether reading or closing the file, unlocks the input and, if the row was
        // already added, marks it as not sent so it can be retried.
        if(exception != null) {
            exception.printStackTrace();
            setInputLocked(false);
            if(messageItem != null) {
                messageItem.sent = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startRecording() {

        // Without the microphone permission it asks for it and returns, first through a confirm
        // dialog when the platform says a rationale should be shown. The request's result triggers
        // nothing, so recording starts on the next press.
        if(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                OblerexHelper.showConfirmDialog(getActivity(),
                        getContext().getString(R.string.abc_perm_mic), new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                            109);
                                }
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        109);
            }
            return;
        }

        // Sets up mono AMR narrow-band; MediaRecorder needs the source, then the format, then the
        // encoder, all before setOutputFile and prepare.
        recorder = new MediaRecorder();
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        try {
            final File file = new File(voicemailPath);
            // Removes any earlier recording so the new file holds only this take.
            file.delete();
            recorder.setOutputFile(voicemailPath);
            // Recordings stop at 15 seconds. The info listener then sets recordCancelled, so the
            // later release does not send a second time, and sends at once.
            recorder.setMaxDuration(15 * 1000);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
                        recordCancelled = true;
                        stopRecording();
                        sendVoiceMail();
                    }
                }
            });
            // If prepare or start throws, the catch releases the recorder and restores an unlocked
            // text input.
            recorder.prepare();
            recorder.start();
            recordStart = new Date();
            showRecordingUi();
            startRecordTimer();
            updateTimerLabel();
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            showTextInput();
            setInputLocked(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // The receiver is registered before the request so that its reply is not missed; onPause
        // unregisters it.
        receiver = new EventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_SENT");
        filter.addAction("Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_FAILED");
        filter.addAction("Oblerex.Core.VOICE_MAIL_LIST_RECEIVED");
        filter.addAction("Oblerex.Core.VOICE_MAIL_LIST_FAILED");
        filter.addAction("Oblerex.Core.VOICE_MAIL_LOAD_OK");
        filter.addAction("Oblerex.Core.VOICE_MAIL_LOAD_FAILED");
        filter.addAction("Oblerex.Core.NEW_OBJECT_VOICE_MAIL");
        filter.addAction("Oblerex.Core.VOICE_MAIL_TO_OBJECT_SENT");
        filter.addAction("Oblerex.Core.VOICE_MAIL_TO_OBJECT_FAILED");
        MyApp.registerLocal(receiver, filter);
        swipeRefresh.setRefreshing(true);
        // The first visit loads the newest initialLoadCount (10) mails; after that, only mails
        // with ids above lastVoiceMailId are requested.
        if(lastVoiceMailId == null)
            Core.getInstance().getVoiceMailList(objectId, initialLoadCount, null);
        else
            Core.getInstance().getVoiceMailListAfter(objectId, null, lastVoiceMailId);
        super.onResume();
    }

    @Override
    public void onPause() {
        MyApp.unregisterLocal(receiver);
        // An unfinished recording is stopped without being sent when the fragment pauses.
        stopRecording();
        super.onPause();
    }

    private void playVoiceMail(MessageItem item) {
        // Set before the permission check so a later load reply can match this item.
        playingItem = item;

        // Both flags are true when the permission is missing.
        boolean writeDenied = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        boolean readDenied = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        // Asks for storage only when both read and write are missing, with a confirm dialog first
        // when a rationale should be shown; playback then waits for another tap.
        if(writeDenied && readDenied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                OblerexHelper.showConfirmDialog(getActivity(),
                        getContext().getString(R.string.abc_perm_voice_ext_storage),
                        new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    requestPermissions(
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                            },
                                            110);
                                }
                            }
                        });
            } else {
                requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        110);
            }

            return;
        }

        // A cached file plays at once. Otherwise the mail is requested, and VOICE_MAIL_LOAD_OK
        // starts playback if playingItem still has that id.
        File file = new File(OblerexHelper.getVoiceMailPath(item.message));
        if(file.exists() && !file.isDirectory())
            startPlayback(item);
        else
            Core.getInstance().loadVoiceMail(objectId, item.message.id, null);
    }

    private void stopPlayback() {
        // The progress timer is cancelled before the player is released. The item's playing flag
        // is cleared, the list is redrawn, and playingItem is null afterwards.
        if(playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if(playingItem != null) {
            playingItem.playing = false;
            adapter.notifyDataSetChanged();
        }
        playingItem = null;
    }

    private void startPlayback(MessageItem messageItem) {
        // Stops any earlier playback first; that clears playingItem, so it is set again right
        // after.
        stopPlayback();
        playingItem = messageItem;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            FileInputStream inputStream = new FileInputStream(new File(OblerexHelper.getVoiceMailPath(messageItem.message)));
            player.setDataSource(inputStream.getFD());
            inputStream.close(); // the player keeps its own copy of the descriptor
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });

            // Prepares synchronously from the local file; the completion listener tears everything
            // down when the end is reached.
            player.prepare();
            startPlaybackTimer();
            player.start();
            messageItem.playing = true;

        } catch (Exception e) {
            // On any failure the player and timer are released and the item is left not playing.
            stopPlayback();
            e.printStackTrace();
        }
    }

    private void startPlaybackTimer() {
        // No timer starts without an attached view, and each tick returns early if the fragment
        // has been detached since.
        if(getActivity() == null || getView() == null)
            return;

        playTimer = new Timer();
        playTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getView() == null)
                            return;
                        // The tick runs on the Timer thread, so the player is read and the bar
                        // moved on the UI thread; errors from the player or the holder leave the
                        // bar as it was.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null) {
                                    try {
                                        long ms = player.getCurrentPosition();
                                        playingHolder.progress.setProgress((int)ms);
                                    } catch (Exception e) {}
                                }
                            }
                        });
                    }
                }, 100, 100);
    }

    private void stopRecording() {
        // MediaRecorder.stop throws when no valid audio was captured, as after a very short press.
        // release still runs, and nulling the fields makes a second call do nothing.
        if(recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {

            }
            recorder.release();
            recorder = null;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updateTimerLabel() {
        if(getView() != null) {
            TextView tv = (TextView) getView().findViewById(R.id.lbTimer);
            // Shows the time elapsed since recordStart, formatted by MessageItem.
            tv.setText(MessageItem.formatDuration(new Date().getTime() - recordStart.getTime()));
        }
    }

    private void startRecordTimer() {
        // The first label update comes after 100 ms and then every 500 ms, applied on the UI
        // thread.
        timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    if(getActivity() == null || getView() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTimerLabel();
                        }
                    });

                }
            }, 100, 500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 109 (microphone) and 110 (storage) are the ones this fragment requests; any other
        // code goes to the superclass.
        switch (requestCode) {
            // No follow-up action after the permission dialog
            case 109:
            case 110:
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
    }

    @Override
    public void onRetry(MessageItem messageItem) {
        // Retry puts the row back in flight. Nameless messages are resent as voice from their kept
        // bytes under the tag stored in duration, so the existing pendingItems entry receives the
        // reply.
        messageItem.sending = true;
        messageItem.sent = true;
        if(messageItem.message.isNameless())
            Core.getInstance().sendVoiceMailToObject(objectId, messageItem.duration, messageItem.data);
        else {
            // A text retry becomes the tracked pendingItem and locks the input, like a fresh send.
            pendingItem = messageItem;
            setInputLocked(true);
            Core.getInstance().sendTextMessage(objectId, messageItem.message.name);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel(MessageItem messageItem) {
        // Removes the row and its pendingItems entry, keyed by the tag in duration, and drops the
        // kept audio.
        adapter.removeMessage(messageItem);
        pendingItems.remove(messageItem.duration);
        messageItem.data = null;
    }

    @Override
    public void onMenu(final MessageItem item, View menuButton) {
        PopupMenu popup = new PopupMenu(getContext(), menuButton);
        MenuInflater inflater = popup.getMenuInflater();
        // Nameless messages get the menu with sharing, and named ones the menu with copying.
        if(item.message.isNameless())
            inflater.inflate(R.menu.menu_voice_message_list_item, popup.getMenu());
        else
            inflater.inflate(R.menu.menu_dialog_list_item, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_message_copy_to_clipboard:
                        // Copy does nothing for a message without a name, but the menu click still
                        // counts as handled.
                        if(item.message.name != null)
                            Utils.copyToClipboard(getContext(), item.message.name);
                        return true;
                    case R.id.action_share_voice_message:
                        shareVoiceMail(item);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void shareVoiceMail(final MessageItem messageItem) {
        // The mp3 copy lives at a path built from the message. When it is absent, the mp3 is
        // requested and the progress dialog stays up until the load reply shares pendingShareItem.
        File file = new File(OblerexHelper.buildVoiceMailPath(messageItem.message, "mp3"));
        if (!file.exists() || file.isDirectory()){
            showProgress(getString(R.string.abc_preparing_the_data), true);
            pendingShareItem = messageItem;
            Core.getInstance().loadVoiceMail(objectId, messageItem.message.id, "mp3");
            return;
        }

        shareMp3(messageItem);
    }

    private void shareMp3(MessageItem messageItem) {
        String path = OblerexHelper.buildVoiceMailPath(messageItem.message, "mp3");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mp3");
        // The file is exposed through the app's FileProvider authority, the package name plus a
        // fixed suffix, and the read grant lets the receiving app open it.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".core.file_providers.OblerexImageFileProvider", new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(intent, getContext().getString(R.string.abc_share));
        // The chooser is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getAppContext().startActivity(chooserIntent);
    }

    @Override
    public void onPlay(MessageItem item, View button) {
        stopPlayback();
        // The holder is kept so the playback timer can move this row's progress bar.
        this.playingHolder = item.holder;
        playVoiceMail(item);
    }

    @Override
    public void onStop(MessageItem item, View button) {
        stopPlayback();
    }

    /**
     * Voice messages awaiting a reply, keyed by their send tag; sendVoiceMail fills it, and a
     * confirmed send or a cancel empties it. The initializer block creates it before any
     * constructor code runs.
     */
    private final Map<Long, MessageItem> pendingItems;
    {
        pendingItems = new HashMap<Long, MessageItem>();
    }

    /**
     * Handles the Core replies registered in onResume, updating rows, the spinner, the playback
     * and the input lock.
     */
    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getView() == null)
                return; // detached. event received after view destroy

            switch (intent.getAction()) {

                case "Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_SENT" : {
                    setInputLocked(false); // the reply unlocks the input locked while sending
                    if(pendingItem != null) {
                        // The server id replaces the placeholder 0; a missing extra leaves it at
                        // 0.
                        long mailId = intent.getLongExtra("mailId", 0);
                        pendingItem.message.id = mailId;
                        pendingItem.sent = true;
                        pendingItem.sending = false;
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

                case "Oblerex.Core.TEXT_MESSAGE_TO_OBJECT_FAILED" : {
                    setInputLocked(false);
                    if(pendingItem != null) {
                        pendingItem.sent = false;
                        pendingItem.sending = false;
                        adapter.notifyDataSetChanged();
                        ((ListView) getView().findViewById(R.id.listView))
                                .setSelection(adapter.getCount() - 1);
                    }
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_LIST_RECEIVED" : {
                    swipeRefresh.setRefreshing(false);
                    final ListView listView      = (ListView) getView().findViewById(R.id.listView);
                    List<HubObject> mails        = ((HubObjectList) intent.getSerializableExtra("list")).getItems();
                    // An afterId extra marks a reply with newer mails and a beforeId extra a reply
                    // with older mails; a reply with neither is the first page.
                    boolean loadingMore          = intent.hasExtra("afterId");
                    boolean loadingMoreOld       = intent.hasExtra("beforeId");
                    List<MessageItem> newItems   = new ArrayList<>();

                    for (HubObject mail : mails) {
                        MessageItem item = new MessageItem(context, mail);
                        item.sending = false;
                        newItems.add(item);
                        // Keeps the highest id seen, so the next resume asks only for later mails.
                        if(lastVoiceMailId == null || lastVoiceMailId < item.message.id)
                            lastVoiceMailId = item.message.id;
                    }

                    // An empty list takes the whole page as a new adapter, reversed, and scrolls
                    // to the bottom; this also happens for a newer or older page when the list was
                    // still empty.
                    if(adapter.getCount() < 1) {
                        Collections.reverse(newItems);
                        adapter = new MessageListAdapter(getContext(), newItems, ChatFragment.this);
                        listView.setAdapter(adapter);
                        listView.setSelection(adapter.getCount() -1);
                    }
                    else
                    if(loadingMore) {
                        // Newer mails are appended in the order received, and the list scrolls to
                        // the bottom.
                        adapter.addMessages(newItems);
                        listView.setSelection(adapter.getCount() - 1);
                    }
                    else if(loadingMoreOld) {
                        // An empty older page ends paging; the break leaves the switch with the
                        // spinner already hidden.
                        if(newItems.isEmpty()) {
                            endReached = true;
                            break;
                        }
                        else {
                            // Older mails are reversed and put at the top. Selecting index
                            // newItems.size() keeps the former first row in place, so with 20
                            // prepended rows it stays at position 20, and the smooth scroll then
                            // reveals the row just above it.
                            Collections.reverse(newItems);
                            adapter.prependMessages(newItems);
                            listView.setSelection(newItems.size());
                            listView.smoothScrollToPosition(newItems.size() - 1, newItems.size() - 1 );
                        }
                    }
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_LIST_FAILED" : {
                    swipeRefresh.setRefreshing(false);
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_LOAD_OK" : {
                    String type = intent.getStringExtra("type");
                    // An mp3 reply serves sharing: the dialog closes, pendingShareItem is shared,
                    // and onReceive returns.
                    if ("mp3".equals(type)) {
                        showProgress(null, false);
                        shareMp3(pendingShareItem);
                        return;
                    }

                    // Other loads resume playback only if the loaded mail is still the one
                    // waiting; the item takes the received mail before playback builds the file
                    // path from it.
                    if (playingItem != null) {
                        HubObject mail = (HubObject) intent.getSerializableExtra("mail");
                        if (playingItem.message.id.equals(mail.id)) {
                            playingItem.message = mail;
                            startPlayback(playingItem);
                        }
                    }
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_LOAD_FAILED" : {
                    if ("mp3".equals(intent.getStringExtra("type")))
                        showProgress(null, false); // the mp3 for sharing did not come
                    // Any failed load also ends playback and clears playingItem.
                    stopPlayback();
                }
                break;

                case "Oblerex.Core.NEW_OBJECT_VOICE_MAIL" : {
                    // Only mails for this object are shown; the new mail is appended, becomes
                    // lastVoiceMailId and is scrolled into view.
                    long oid = intent.getLongExtra("oid", 0);
                    if(oid == objectId) {
                        HubObject mail      = (HubObject) intent.getSerializableExtra("mail");
                        MessageItem message = new MessageItem(getContext(), mail);
                        message.sending     = false;
                        adapter.addMessage(message);
                        lastVoiceMailId = mail.id;
                        ((ListView) getView().findViewById(R.id.listView))
                                .setSelection(adapter.getCount() - 1);
                    }
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_TO_OBJECT_SENT" : {
                    // The input unlocks on any voice reply, even one for another object.
                    setInputLocked(false);
                    long tag = intent.getLongExtra("tag", 0);
                    long oid = intent.getLongExtra("oid", 0);
                    if(objectId == oid) {
                        // Matched by tag; the confirmed item takes its server id, drops its bytes
                        // and leaves pendingItems.
                        MessageItem messageItem = pendingItems.get(tag);
                        if (messageItem != null) {
                            messageItem.sent = true;
                            messageItem.sending = false;
                            messageItem.message.id = intent.getLongExtra("mailId", 0);
                            adapter.notifyDataSetChanged();
                            messageItem.data = null; // for gc
                            pendingItems.remove(tag);
                        }
                    }
                }
                break;

                case "Oblerex.Core.VOICE_MAIL_TO_OBJECT_FAILED" : {
                    setInputLocked(false);
                    long tag = intent.getLongExtra("tag", 0);
                    long oid = intent.getLongExtra("oid", 0);
                    if(objectId == oid) {
                        // A failed voice send stays in pendingItems with its bytes, so onRetry can
                        // resend it under the same tag.
                        MessageItem messageItem = pendingItems.get(tag);
                        if(messageItem != null) {
                            messageItem.sent = false;
                            messageItem.sending = false;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void showTextInput(){
        // Clears the text field and shows it with the record button, hiding the send button and
        // the timer pane.
        if(getView() == null)
            return;
        ((EditText) getView().findViewById(R.id.teMessage)).getText().clear();
        getView().findViewById(R.id.timerPane).setVisibility(View.GONE);
        getView().findViewById(R.id.teMessage).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnRecordVoice).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSendText).setVisibility(View.GONE);
    }

    private void showSendButton(){
        if(getView() == null)
            return;

        getView().findViewById(R.id.timerPane).setVisibility(View.GONE);
        getView().findViewById(R.id.teMessage).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnRecordVoice).setVisibility(View.GONE);
        getView().findViewById(R.id.btnSendText).setVisibility(View.VISIBLE);
    }

    private void showRecordingUi(){
        if(getView() == null)
            return;
        // Restarts the clock and hides the text field, leaving the record button visible so the
        // press continues on it.
        recordStart = new Date();
        updateTimerLabel();
        getView().findViewById(R.id.timerPane).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.teMessage).setVisibility(View.GONE);
        getView().findViewById(R.id.btnRecordVoice).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSendText).setVisibility(View.GONE);
    }

    /**
     * true disables the text field and both buttons, and false enables them.
     */
    private void setInputLocked(boolean locked) {
        // Does nothing once the view is gone, as in the other input helpers.
        if(getView() == null)
            return;
        getView().findViewById(R.id.teMessage).setEnabled(!locked);
        getView().findViewById(R.id.btnSendText).setEnabled(!locked);
        getView().findViewById(R.id.btnRecordVoice).setEnabled(!locked);

    }

    private void loadOlder(){
        // A null first id means there is nothing to page back from, so no request is made and
        // the spinner is dismissed.
        Long id = adapter.getFirstId();
        // The request asks for loadMoreCount (20) mails before the first id shown.
        if(id != null)
            Core.getInstance().getVoiceMailList(objectId, loadMoreCount, id);
        else
            swipeRefresh.setRefreshing(false);
    }

    private void showProgress(String text, boolean show) {
        // At most one dialog exists: showing while one is up, or hiding when none is, does
        // nothing.
        if(show && dialog == null) {
            dialog = OblerexHelper.createProgressDialog(getContext(), text, null, true, true);
            dialog.show();
        }
        else if(!show && dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
