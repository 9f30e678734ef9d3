/*
 * Wraps one HubObject message with its display state for a message list: flags for sending, sent
 * and playing, the row's ViewHolder, and duration and date texts computed once at construction.
 */
package ru.oblerex.asteriumapp.device_control.alarmclock;

import android.content.Context;
import android.text.format.DateUtils;

import ru.oblerex.asteriumapp.core.HubObject;

public class MessageItem
{
    public HubObject message = null;
    public boolean sending = true;
    public boolean sent = true;
    public boolean playing = false;
    public long duration;
    public byte[] data = null;
    public String durationText;
    public String dateText;
    public MessageListAdapter.ViewHolder holder;

    public MessageItem(Context context, HubObject data)
    {
        this.message = data;
        // Only nameless messages get a duration text; the adapter shows the message name for all
        // others.
        if (message.isNameless())
        {
            durationText = formatDuration(message.duration);
        }
        // Relative text at one-second resolution, which switches to an absolute date for messages
        // older than two days.
        dateText = DateUtils.getRelativeDateTimeString(context, message.createdAt.getTime(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS * 2, 0).toString();
    }

    /**
     * Treats duration as milliseconds and fixes the minutes digit at 0; for example, 7500 gives
     * "0:07".
     */
    public static String formatDuration(long duration)
    {
        return String.format("0:%02d", duration / 1000);
    }
}
