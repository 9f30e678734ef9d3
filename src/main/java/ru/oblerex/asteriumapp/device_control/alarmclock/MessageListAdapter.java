/*
 * Binds MessageItem entries to list rows, choosing a voice or text layout for each item and
 * sending button clicks back through a MessageActionListener. Every clickable view in a row
 * carries its MessageItem as a tag, so the single onClick here can dispatch by view id without
 * tracking positions. getView also stores the row's ViewHolder in the item, so other code can
 * reach the visible row's views. The list changes through the add, prepend and remove methods, and
 * each of them calls notifyDataSetChanged.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.dialog.Utils;
import ru.oblerex.asteriumapp.fresh.R;

public class MessageListAdapter extends BaseAdapter implements View.OnClickListener
{
    private final int typeIncomingVoice = 0;
    private final int typeOutgoingVoice = 1;
    private final int typeText = 2;
    /**
     * Equal in value to the two voice types above, so in getView the compact types select the same
     * layouts as the voice types.
     */
    private final int typeCompactIncoming = 0;
    private final int typeCompactOutgoing = 1;
    private final Context context;
    private List<MessageItem> messages;
    private final MessageActionListener listener;

    public MessageListAdapter(Context context, List<MessageItem> messages, MessageActionListener listener)
    {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    /**
     * Id of the first message, or null when the list is empty; after prependMessages this is the
     * first of the prepended items.
     */
    public Long getFirstId()
    {
        return messages.isEmpty() ? null : messages.get(0).message.id;
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id comes from the item's hashCode, so it stays the same for as long as that object
        // remains in the list.
        return position < messages.size() ? messages.get(position).hashCode() : 0;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover every value getItemViewType returns, which are 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        MessageItem item = (MessageItem) getItem(position);
        // A nameless message that is active gives 0, a nameless one that is inactive gives 1, and
        // a named message gives 2; a position past the end gives 1.
        return item != null ? (item.message.isNameless() ? (item.message.active ? typeCompactIncoming : typeCompactOutgoing) : typeText) : 1;
    }

    public static class ViewHolder
    {
        public View playButton;
        public TextView messageLabel;
        public View stopButton;
        public ProgressBar progress;
        public TextView dateLabel;
        public View menuButton;
        public View failedPanel;
        public View retryButton;
        public View cancelButton;

        /**
         * Views missing from a layout stay null; getView checks only failedPanel for null and
         * touches the play, stop and progress views only for nameless messages.
         */
        public ViewHolder(View view)
        {
            playButton = view.findViewById(R.id.btnPlay);
            stopButton = view.findViewById(R.id.btnStop);
            messageLabel = (TextView) view.findViewById(R.id.lbMessageText);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            dateLabel = (TextView) view.findViewById(R.id.lbDate);
            menuButton = view.findViewById(R.id.btnMessageMenu);
            failedPanel = view.findViewById(R.id.ctlPostFailed);
            retryButton = view.findViewById(R.id.btnRetry);
            cancelButton = view.findViewById(R.id.btnCancel);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int type = getItemViewType(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder h;

        // The list recycles views by type, so a non-null convertView already carries the
        // ViewHolder set for this same layout.
        switch (type)
        {
            case typeIncomingVoice:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.dialog_voice_message_person_list_item, parent, false);
                    h = new ViewHolder(convertView);
                    convertView.setTag(h);
                }
                else
                {
                    h = (ViewHolder) convertView.getTag();
                }
                break;
            case typeCompactOutgoing:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.dialog_voice_message_my_list_item, parent, false);
                    h = new ViewHolder(convertView);
                    convertView.setTag(h);
                }
                else
                {
                    h = (ViewHolder) convertView.getTag();
                }
                break;
            default:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.dialog_text_message_my_list_item, parent, false);
                    h = new ViewHolder(convertView);
                    convertView.setTag(h);
                }
                else
                {
                    h = (ViewHolder) convertView.getTag();
                }
                break;
        }

        MessageItem item = (MessageItem) getItem(position);
        // A recycled holder moves to whichever item is bound last, so item.holder refers to this
        // item only while the row still shows it.
        item.holder = h;
        boolean isIncoming = !item.message.active;
        // Rows still sending are drawn at half opacity, and their menu button is hidden below.
        Utils.setViewAlpha(convertView, item.sending ? 0.5f : 1.0f);
        h.dateLabel.setText(item.dateText);
        String messageText = item.message.isNameless() ? item.durationText : item.message.name;
        h.messageLabel.setText(messageText);
        h.menuButton.setTag(item);
        h.menuButton.setOnClickListener(this);
        h.menuButton.setVisibility(item.sending ? View.INVISIBLE : View.VISIBLE);

        if (item.message.isNameless())
        {
            h.playButton.setTag(item);
            h.playButton.setOnClickListener(this);
            h.playButton.setVisibility(item.playing ? View.GONE : View.VISIBLE);
            h.stopButton.setTag(item);
            h.stopButton.setOnClickListener(this);
            h.stopButton.setVisibility(item.playing ? View.VISIBLE : View.GONE);
            h.progress.setVisibility(item.playing ? View.VISIBLE : View.INVISIBLE);
            h.progress.setMax(item.message.duration);
            // Resets the bar when the item is not playing, so a recycled row does not keep the
            // previous item's progress.
            if (!item.playing)
            {
                h.progress.setProgress(0);
            }
        }

        if (h.failedPanel != null)
        {
            // The failure panel with retry and cancel appears only for inactive messages whose
            // sent flag is false.
            h.failedPanel.setVisibility(item.sent || !isIncoming ? View.GONE : View.VISIBLE);
            h.retryButton.setOnClickListener(this);
            h.retryButton.setTag(item);
            h.cancelButton.setOnClickListener(this);
            h.cancelButton.setTag(item);
        }

        return convertView;
    }

    @Override
    public void onClick(View v)
    {
        // Without a listener, every click is ignored.
        if (listener == null)
        {
            return;
        }

        // getView set an item tag on every view that has this click listener.
        MessageItem item = (MessageItem) v.getTag();

        switch (v.getId())
        {
            case R.id.btnPlay:
                listener.onPlay(item, v);
                break;
            case R.id.btnStop:
                listener.onStop(item, v);
                break;
            case R.id.btnRetry:
                listener.onRetry(item);
                break;
            case R.id.btnCancel:
                listener.onCancel(item);
                break;
            case R.id.btnMessageMenu:
                listener.onMenu(item, v);
                break;
        }
    }

    public void removeMessage(MessageItem item)
    {
        messages.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Appends the items at the end, keeping their order.
     */
    public void addMessages(List<MessageItem> items)
    {
        messages.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Puts the items before the existing ones and replaces the list reference, so the list passed
     * to the constructor stops receiving later changes.
     */
    public void prependMessages(List<MessageItem> items)
    {
        List<MessageItem> all = new ArrayList<>();

        all.addAll(items);
        all.addAll(messages);
        messages = all;
        notifyDataSetChanged();
    }

    public void addMessage(MessageItem messageItem)
    {
        messages.add(messageItem);
        notifyDataSetChanged();
    }

    public interface MessageActionListener
    {
        void onPlay(MessageItem item, View view);

        void onStop(MessageItem item, View view);

        void onRetry(MessageItem item);

        void onCancel(MessageItem item);

        void onMenu(MessageItem item, View view);
    }
}
