package ru.oblerex.asteriumapp.dialogs;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.DialogMessage;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Shows a list of DialogMessage messages with two row layouts, one for own messages and one for
 * the other person's. Every row button reports back through the single onClick below.
 */
public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private List<DialogMessage> messages;
    private final int typeMine = 0;
    private final int typePerson = 1;
    private final MessageActionListener listener;
    /**
     * Keyed by tag so updateStatus can find a sent message by its tag. Only addMessage fills
     * this map, so messages added any other way cannot be found by tag.
     */
    private Map<String, DialogMessage> messagesByTag = new ConcurrentHashMap<>();

    public interface MessageActionListener {
        void onRetry(DialogMessage msg);
        void onMenuClick(DialogMessage msg, View anchor);
        void onCancel(DialogMessage msg);
    }

    public MessageAdapter(Context context, List<DialogMessage> messages, MessageActionListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the notification's hash code, or 0 past the end of the list.
        return position < messages.size() ? messages.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogMessage ntf = (DialogMessage) getItem(position);
        boolean mine = ntf.mine;
        // convertView is not reused; a new row is inflated on every call, with the layout chosen
        // by who wrote the message.
        convertView = LayoutInflater.from(context).inflate(mine ? R.layout.dialog_message_my_list_item : R.layout.dialog_message_person_list_item, null);
        convertView.setTag(mine ? typeMine : typePerson);

        float alpha = ntf.sending ? 0.5f : 1.0f;
        Utils.setViewAlpha(convertView, alpha);

        TextView lbDate = (TextView) convertView.findViewById(R.id.lbDate);
        lbDate.setText(formatDate(ntf.date));
        TextView lbMsgBody = (TextView) convertView.findViewById(R.id.lbMessageText);
        lbMsgBody.setText(ntf.body);

        if(mine) {
            View imgDelivered = convertView.findViewById(R.id.imgDelivered);
	        // The delivered mark shows once the message is delivered or read. The read mark shows
	        // only when it is read.
	        imgDelivered.setVisibility(ntf.isDelivered() || ntf.isRead() ? View.VISIBLE : View.GONE);
	        View imgReaded = convertView.findViewById(R.id.imgReaded);
	        imgReaded.setVisibility(ntf.isRead() ? View.VISIBLE : View.GONE);

	        // This is an identity check against Boolean.FALSE. A null or true flag hides the
	        // failure panel. updateStatus autoboxes false to Boolean.FALSE, so that path shows it.
	        convertView.findViewById(R.id.ctlPostFailed).setVisibility(Boolean.FALSE == ntf.sent ? View.VISIBLE : View.GONE);
	        View btnRetry = convertView.findViewById(R.id.btnRetry);
	        btnRetry.setOnClickListener(this);
	        btnRetry.setTag(ntf);
	        View btnCancel = convertView.findViewById(R.id.btnCancel);
	        btnCancel.setOnClickListener(this);
	        btnCancel.setTag(ntf);
        }

        View menuBtn = convertView.findViewById(R.id.btnMessageMenu);
        menuBtn.setOnClickListener(this);
        menuBtn.setTag(ntf);

        return convertView;
    }

    private String formatDate(Date date) {
        // Gives a relative time such as "5 minutes ago" to the second. Times older than two days
        // show a date instead.
        return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0).toString();
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if(listener == null) return;
        // The tag is the DialogMessage that getView set on this button.
        DialogMessage msg = (DialogMessage) v.getTag();

        switch (v.getId()) {
            case R.id.btnMessageMenu:
                listener.onMenuClick(msg, v);
                break;
            case R.id.btnRetry:
                listener.onRetry(msg);
                break;

            case R.id.btnCancel:
                listener.onCancel(msg);
                break;
        }

    }

    public void addMessage(DialogMessage msg) {
	    messagesByTag.put(msg.tag, msg);
		appendMessage(msg);
    }

	/**
	 * A message with a null tag is left in place, both in the map and in the list.
	 */
	public void removeMessage(DialogMessage msg) {
		if(msg.tag != null) {
			messagesByTag.remove(msg.tag);
			messages.remove(msg);
			notifyDataSetChanged();
		}
	}

	/**
	 * Clearing sending redraws the row at full alpha. The id is only replaced when a non-null one is
	 * given.
	 */
	public void updateStatus(String tag, boolean sent, Long id) {
		DialogMessage msg = messagesByTag.get(tag);
		if(msg != null) {
			msg.sending = false;
			msg.sent = sent;
			if(id != null) {
				msg.id = id;
			}
			notifyDataSetChanged();
		}
	}

	public void addAllToEnd(List<DialogMessage> items) {
		messages.addAll(items);
		notifyDataSetChanged();
	}

    /**
     * This builds a new list, so afterwards messages no longer refers to the list passed to the
     * constructor.
     */
    public void prependMessages(List<DialogMessage> items) {
        List<DialogMessage> newNotifs = new ArrayList<>();
        newNotifs.addAll(items);
        newNotifs.addAll(messages);
        messages = newNotifs;
        notifyDataSetChanged();
    }

    public void appendMessage(DialogMessage ntf) {
        messages.add(ntf);
        notifyDataSetChanged();
    }

	/**
	 * Stops at the first id match. Nothing is redrawn when no message matches.
	 */
	public void markDelivered(long msgId) {
		for(DialogMessage ntf : messages) {
			if(msgId == ntf.id) {
				if( ! ntf.isDelivered()) ntf.markDelivered();
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void markRead(long msgId) {
		for(DialogMessage ntf : messages) {
			if(msgId == ntf.id) {
				if( ! ntf.isRead()) ntf.markRead();
				notifyDataSetChanged();
				break;
			}
		}
	}
}
