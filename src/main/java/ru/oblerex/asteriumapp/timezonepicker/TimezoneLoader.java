/*
 * Builds the list of selectable time zones from a bundled XML resource of string elements, each
 * holding a zone id in its name attribute and a display name in its text. Ids that the device's
 * TimeZone database doesn't recognise are dropped. The async entry point runs the parse on a new
 * thread and hands the result to the listener on the activity's UI thread. The parse checks for
 * interruption at each event and stops early with what it has so far.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import ru.oblerex.asteriumapp.fresh.R;

public class TimezoneLoader
{

    /**
     * Receives the parsed entries on the UI thread; the list can be empty or short if parsing
     * failed partway.
     */
    public interface TimezoneLoadListener{
        public void onFinish(List<TimeZoneEntry> items);
    }

    public static void loadTimezonesAsync(final Activity activity, final TimezoneLoadListener listener)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<TimeZoneEntry> result = parseTimezones(activity);
                // An interrupted parse returns only a partial list, and the interrupt flag is
                // still set, so that list is not delivered.
                if (!Thread.currentThread().isInterrupted())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onFinish(result);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    // Reads <string name="zone id">display name</string> entries from the bundled tzdata XML
    public static List<TimeZoneEntry> parseTimezones(Context context)
    {
        String zoneId = null;
        String displayName = null;

        List<TimeZoneEntry> items = new ArrayList<TimeZoneEntry>();

        try
        {
            XmlPullParser parser = context.getResources().getXml(R.xml.tzdata);

            while (XmlPullParser.END_DOCUMENT != parser.getEventType())
            {
                // Returns the entries gathered so far; isInterrupted does not clear the flag, so
                // the async caller also sees it and drops the result.
                if (Thread.currentThread().isInterrupted())
                    return items;

                switch (parser.getEventType())
                {
                case XmlPullParser.START_TAG:
                    if("string".equals(parser.getName()))
                    {
                        // Only the name attribute becomes the zone id; any other attributes on the
                        // element are ignored.
                        for (int idx = 0; idx < parser.getAttributeCount(); idx++)
                        {
                            if ("name".equals(parser.getAttributeName(idx)))
                            {
                                zoneId = parser.getAttributeValue(idx);
                                break;
                            }
                        }
                    }
                    break;

                // Each text event overwrites the pending name. For <string
                // name="Europe/Paris">Paris</string>, the value left when the end tag arrives is
                // Paris.
                case XmlPullParser.TEXT:
                    displayName = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    if("string".equals(parser.getName()))
                    {
                        // If only one of the two values is set, neither is reset here, so it
                        // carries over into the next string element.
                        if( zoneId != null && displayName != null )
                        {
                            // For example, Europe/Paris comes back with the id Europe/Paris and is
                            // kept, while an unknown id comes back with a different id and is
                            // skipped.
                            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
                            // an id the device does not know comes back as GMT under another id
                            if( timeZone.getID().equals(zoneId) )
                            {
                                // The offset label is left empty at this stage.
                                items.add(new TimeZoneEntry(displayName, zoneId, ""));
                            }
                            displayName = null;
                            zoneId = null;
                        }
                    }
                    break;
                }

                parser.next();
            }
        }
        catch (Exception e)
        {
            // Any resource or parse failure is only logged; the entries read before it are still
            // returned.
            e.printStackTrace();
        }
        return items;
    }
}
