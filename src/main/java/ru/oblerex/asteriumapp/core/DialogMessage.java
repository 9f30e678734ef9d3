/*
 * A message in a one-to-one dialog, filled by parseDialogMessage and passed between screens as
 * Serializable. Its state field encodes delivery (1 delivered, 2 read, any other value neither),
 * and the mark methods set it.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

public class DialogMessage implements Serializable
{

    public long id;

    public String body;
    public Date date;
    public String title;
    public String tag;
    /**
     * Comes from the server through parseDialogMessage; isDelivered and isRead look only at 1 and
     * 2, so 0 or any other number means not yet delivered.
     */
    public int state;

    public boolean mine = false;
    public boolean sending = false;

    /**
     * Outcome of sending an own message: null while unknown, true once sent, false if it failed.
     */
    public Boolean sent = null;

    /**
     * State 2 also counts as delivered, so a read message satisfies both isDelivered() and
     * isRead().
     */
    public boolean isDelivered()
    {
        return ((1 == state)
                || (2 == state));
    }

    public boolean isRead()
    {
        return (2 == state);
    }

    /**
     * Debug text of the form "[id] date state my:mine: title".
     */
    public String toString()
    {
        return "[" + id + "] " + date + " " + state + " my:" + mine + ": " + title;
    }

    public void markDelivered()
    {
        // Sets 1 unconditionally, so calling it on a read message makes isRead false again.
        state = 1;
    }

    public void markRead()
    {
        state = 2;
    }

}
