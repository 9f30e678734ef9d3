package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

public class DialogMessage implements Serializable
{

    public long id;

    public String body;
    public Date date;
    public String title;
    public String subtitle;
    public int state;

    public boolean mine = false;
    public boolean read = false;

    public Boolean flagged = null;

    /**
     * State 2 also counts as open, so a resolved notification satisfies both isOpen() and
     * isResolved().
     */
    public boolean isOpen()
    {
        return ((1 == state)
                || (2 == state));
    }

    public boolean isResolved()
    {
        return (2 == state);
    }

    public String toString()
    {
        return "[" + id + "] " + date + " " + state + " my:" + mine + ": " + title;
    }

    public void markOpen()
    {
        state = 1;
    }

    public void markResolved()
    {
        state = 2;
    }

}
