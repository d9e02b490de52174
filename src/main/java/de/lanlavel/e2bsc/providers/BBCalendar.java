/*
 * Reads and writes the Android calendar provider through the Qt activity's content resolver. The
 * constructor loads all calendars and keeps the primary ones, but only when both calendar
 * permissions are granted; it then loads the events of those calendars into a list and points an
 * iterator at its start. Callers walk that list with first() and next() and read the current event
 * through the static getters. add_Event takes two records split on SEPARATOR, finds or creates a
 * local calendar by owner account, and inserts or updates an event keyed by ORIGINAL_ID. The event
 * list, iterator and current entry are static, so each new instance replaces them for all callers.
 */
package de.lanlavel.e2bsc.providers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.qtproject.qt.android.QtNative;

public class BBCalendar
{
    /**
     * Field delimiter in the records given to add_Event; String.split reads it as a regular
     * expression, and since it has no special characters it matches literally.
     */
    private static final String SEPARATOR = "#CVEV#";
    private static final Uri CALENDER_URI = CalendarContract.Calendars.CONTENT_URI;
    private static final Uri EVENT_URI = CalendarContract.Events.CONTENT_URI;
    /**
     * Column order here must match the CPROJECTION_ index constants below, with IS_PRIMARY last at
     * position 5.
     */
    private static final String[] CALENDER_PROJECTION = new String[]{CalendarContract.Calendars._ID,
                                                                     CalendarContract.Calendars.NAME,
                                                                     CalendarContract.Calendars.ACCOUNT_NAME,
                                                                     CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                                                     CalendarContract.Calendars.OWNER_ACCOUNT,
                                                                     CalendarContract.Calendars.IS_PRIMARY};
    private static final String[] CALENDER_PROJECTION_API_16 = new String[]{CalendarContract.Calendars._ID,
                                                                            CalendarContract.Calendars.NAME,
                                                                            CalendarContract.Calendars.ACCOUNT_NAME,
                                                                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                                                            CalendarContract.Calendars.OWNER_ACCOUNT};
    private static final String[] EVENT_PROJECTION = new String[]{CalendarContract.Events.CALENDAR_ID,
                                                                  CalendarContract.Events.TITLE,
                                                                  CalendarContract.Events.DESCRIPTION,
                                                                  CalendarContract.Events.EVENT_LOCATION,
                                                                  CalendarContract.Events.DTSTART,
                                                                  CalendarContract.Events.DTEND,
                                                                  CalendarContract.Events.ORIGINAL_ID};
    /**
     * Positions in the projection arrays, used to pick a column name whose cursor index is then
     * looked up with getColumnIndex.
     */
    private static final int CPROJECTION_ID_INDEX = 0;
    private static final int CPROJECTION_NAME_INDEX = 1;
    private static final int CPROJECTION_ACCOUNT_NAME_INDEX = 2;
    private static final int CPROJECTION_DISPLAY_NAME_INDEX = 3;
    private static final int CPROJECTION_OWNER_ACCOUNT_INDEX = 4;
    private static final int CPROJECTION_PRIMARY_INDEX = 5;
    private static final int EPROJECTION_CALENDER_ID_INDEX = 0;
    private static final int EPROJECTION_TITLE_INDEX = 1;
    private static final int EPROJECTION_DESCRIPTION_INDEX = 2;
    private static final int EPROJECTION_EVENT_LOCATION_INDEX = 3;
    private static final int EPROJECTION_DTSTART_INDEX = 4;
    private static final int EPROJECTION_DTEND_INDEX = 5;
    private static final int EPROJECTION_ORIGINAL_ID = 6;
    /**
     * Shared by all instances; each constructor replaces it with a fresh list.
     */
    private static ArrayList<EventEntry> Events;
    /**
     * Iterator over Events that next() advances; the constructor and first() reset it.
     */
    private static Iterator<EventEntry> IEvents;
    /**
     * The event the static getters read; it is null until first() or next() sets it, so a getter
     * called earlier throws NullPointerException.
     */
    private static EventEntry AktEntry;
    /**
     * Set by get_Calendars() when both permissions are granted; get_Events() does nothing while it
     * is false.
     */
    private boolean RW_PERMISSION;
    private static ArrayList<CalendarEntry> AllCalendars;
    private static ArrayList<CalendarEntry> PrimaryCalendars;
    /**
     * IDs of the primary calendars as strings, in provider _ID order, later joined into the event
     * query.
     */
    private ArrayList<String> PRIMARY_CALENDER_IDs;

    public BBCalendar()
    {
        Events = new ArrayList<>();
        AllCalendars = new ArrayList<>();
        PrimaryCalendars = new ArrayList<>();
        PRIMARY_CALENDER_IDs = new ArrayList<>();

        get_Calendars();
        get_Events();

        // The iterator starts before the first event, so the first call to next() yields
        // Events[0].
        IEvents = Events.listIterator();
    }


    private void get_Calendars()
    {
        // Both permissions are needed; otherwise RW_PERMISSION stays false, no calendars load,
        // and get_Events() returns at once.
        if (QtNative.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            QtNative.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {
            RW_PERMISSION = true;
            ContentResolver contentResolver = QtNative.activity().getContentResolver();
            Cursor cursor = null;
            String selection = null;
            String[] selectionArgs = null;
            // Sorting by _ID makes both calendar order and primary-ID order follow the provider
            // IDs.
            String sortOrder = CALENDER_PROJECTION[CPROJECTION_ID_INDEX];

            cursor = contentResolver.query(CALENDER_URI, CALENDER_PROJECTION, selection, selectionArgs, sortOrder);

            try
            {
                if ((cursor != null) && cursor.moveToFirst())
                {
                    final int cursorID = cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_ID_INDEX]);
                    final int cursorName = cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_NAME_INDEX]);
                    final int cursorAccountName =
                        cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_ACCOUNT_NAME_INDEX]);
                    final int cursorOwnerAccount =
                        cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_OWNER_ACCOUNT_INDEX]);
                    final int cursorPrimary = cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_PRIMARY_INDEX]);

                    do
                    {
                        // Each cursor row becomes an entry with version "1", prodid from
                        // OWNER_ACCOUNT, calname from NAME and caldesc from ACCOUNT_NAME.
                        final CalendarEntry calendarEntry =
                            new CalendarEntry(cursor.getString(cursorID),
                                              "1",
                                              cursor.getString(cursorOwnerAccount),
                                              cursor.getString(cursorName),
                                              cursor.getString(cursorAccountName),
                                              cursor.getString(cursorPrimary));
                        AllCalendars.add(calendarEntry);

                        // A calendar counts as primary when IS_PRIMARY reads "1"; when that column
                        // reads null, it counts if its owner account is non-empty. So IS_PRIMARY
                        // "0" is skipped, while a null IS_PRIMARY with owner "x" is kept.
                        if ((calendarEntry.calPrimary == null) ? !calendarEntry.prodid.isEmpty()
                                                               : calendarEntry.calPrimary.equals("1"))
                        {
                            PrimaryCalendars.add(calendarEntry);
                            PRIMARY_CALENDER_IDs.add(cursor.getString(cursorID));
                        }
                    } while (cursor.moveToNext());
                }
            } finally
            {
                if (cursor != null) cursor.close();
            }
        }
    }


    private void get_Events()
    {
        if (!RW_PERMISSION) return;

        ContentResolver contentResolver = QtNative.activity().getContentResolver();
        Cursor cursor = null;
        String calendar_primary_list = "";
        String selection = null;
        final String[] selectionArgs = null;
        final String sortOrder = null;
        int i = 0;

        final int size = PRIMARY_CALENDER_IDs.size();

        // Joins the IDs with ", " and no trailing separator, so IDs 3 and 7 give "3, 7".
        for (i = 0; i < size; i++)
        {
            if (i == size - 1)
                calendar_primary_list = calendar_primary_list + PRIMARY_CALENDER_IDs.get(i);
            else
                calendar_primary_list = calendar_primary_list + PRIMARY_CALENDER_IDs.get(i) + ", ";
        }

        // With the IDs above the selection reads "calendar_id IN (3, 7)"; the IDs are written into
        // the SQL text itself rather than passed as selection arguments.
        selection = EVENT_PROJECTION[EPROJECTION_CALENDER_ID_INDEX] + " IN (" + calendar_primary_list + ")";
        cursor = contentResolver.query(EVENT_URI, EVENT_PROJECTION, selection, selectionArgs, sortOrder);
        try
        {
            if ((cursor != null) && cursor.moveToFirst())
            {
                final int cursorTitle = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_TITLE_INDEX]);
                final int cursorDesc = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_DESCRIPTION_INDEX]);
                final int cursorLocation = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_EVENT_LOCATION_INDEX]);
                final int cursorDTStart = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_DTSTART_INDEX]);
                final int cursorDTEnd = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_DTEND_INDEX]);
                final int cursorOriginalID = cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_ORIGINAL_ID]);

                do
                {
                    // Argument order follows the six-argument EventEntry constructor (title,
                    // description, start, end, location, original ID), not the projection order.
                    final EventEntry entry =
                        new EventEntry(cursor.getString(cursorTitle),
                                       cursor.getString(cursorDesc),
                                       cursor.getString(cursorDTStart),
                                       cursor.getString(cursorDTEnd),
                                       cursor.getString(cursorLocation),
                                       cursor.getString(cursorOriginalID));

                    Events.add(entry);
                } while (cursor.moveToNext());
            }
        } finally
        {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Linear search of AllCalendars for the entry whose string id equals the decimal form of id;
     * returns null when none matches.
     */
    private CalendarEntry get_Calendar(int id)
    {
        final int size = AllCalendars.size();

        for (int i = 0; i < size; i++)
        {
            if (AllCalendars.get(i).id.equals(String.valueOf(id))) return AllCalendars.get(i);
        }

        return null;
    }


    /**
     * Deletes every calendar whose OWNER_ACCOUNT equals prodid, then reloads through
     * get_Calendars(), which appends to the calendar lists.
     */
    private void delete_Calendar(String prodid)
    {
        final String selection = CALENDER_PROJECTION[CPROJECTION_OWNER_ACCOUNT_INDEX] + "=?";
        final String[] selectionArgs = {prodid};

        Log.i("BBCalendar", "Delete Selection " + selection);

        ContentResolver contentResolver = QtNative.activity().getContentResolver();
        contentResolver.delete(CALENDER_URI, selection, selectionArgs);
        get_Calendars();
    }


    /**
     * AktEntry becomes the first event, but the new iterator also starts before that event, so a
     * following next() returns the same first event again. With no events, nothing changes.
     */
    public void first()
    {
        if (Events.size() > 0)
        {
            IEvents = Events.listIterator();
            AktEntry = Events.get(0);
        }
    }


    public int size()
    {
        return Events.size();
    }


    /**
     * Moves AktEntry to the next event and logs it; once the list is used up it returns false and
     * leaves AktEntry unchanged.
     */
    public boolean next()
    {
        if (IEvents.hasNext())
        {
            AktEntry = IEvents.next();
            Log.i("BBCalendar", "Aktuelles Event\n" + AktEntry.toString());
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * CALVCON is a calendar record and EVVCON an event record. The calendar is matched by owner
     * account; if none exists, it is created and its id read back by a second lookup. The event is
     * inserted when no event carries its uid as ORIGINAL_ID and updated otherwise. Invalid events
     * are dropped inside addEvent and updateEvent, yet the method returns true in every case.
     */
    public boolean add_Event(String CALVCON, String EVVCON)
    {
        CalendarEntry ent = new CalendarEntry(CALVCON);

        int CALid = ent.calExists();

        if (CALid == -1)
        {
            ent.addToAndroid();
            // If the insert was rejected, calExists() returns -1 again and id becomes "-1".
            ent.id = String.valueOf(ent.calExists());
        }
        else
        {
            // Swaps the parsed entry for the loaded one from AllCalendars, which carries the
            // provider id that addEvent and updateEvent write as CALENDAR_ID.
            ent = get_Calendar(CALid);
        }

        EventEntry event = new EventEntry(EVVCON);

        if (ent.hasEvent(event) == -1)
        {
            ent.addEvent(event);
        }
        else
        {
            ent.updateEvent(event);
        }

        return true;
    }


    /**
     * The DTStart and DTEnd getters return epoch milliseconds as decimal strings, as read from the
     * provider.
     */
    public static String getSummary()
    {
        return AktEntry.summary;
    }


    public static String getDescription()
    {
        return AktEntry.description;
    }


    public static String getLocation()
    {
        return AktEntry.location;
    }


    public static String getDTStart()
    {
        return AktEntry.dtstart;
    }


    public static String getDTEnd()
    {
        return AktEntry.dtend;
    }


    /**
     * One calendar, either read from the provider or parsed from a record; prodid holds the owner
     * account, which is the key used to find the calendar again.
     */
    private class CalendarEntry
    {
        private String calPrimary;
        private String id;
        private String version;
        private String prodid;
        private String calname;
        private String caldesc;


        private CalendarEntry(String id, String version, String prodid, String calname, String caldesc, String calPrimary)
        {
            this.id = id;
            this.version = version;
            this.prodid = prodid;
            this.calname = calname;
            this.caldesc = caldesc;
            this.calPrimary = calPrimary;
        }


        /**
         * Record fields in order are version, prodid, calname and caldesc; extra fields are
         * ignored and missing ones stay null. Because split drops trailing empty strings,
         * "a#CVEV#b#CVEV#" sets only version and prodid.
         */
        private CalendarEntry(String VCON)
        {
            String[] parts = VCON.split(SEPARATOR);

            for (int i = 0; i < parts.length; i++)
            {
                switch (i)
                {
                    case 0:
                        version = parts[i];
                        break;
                    case 1:
                        prodid = parts[i];
                        break;
                    case 2:
                        calname = parts[i];
                        break;
                    case 3:
                        caldesc = parts[i];
                    default:
                        break;
                }
            }
        }


        /**
         * Looks up calendars whose OWNER_ACCOUNT equals prodid and returns the _ID of the first
         * row, or -1 when no row matches or the query returns no cursor.
         */
        private int calExists()
        {
            ContentResolver contentResolver = QtNative.activity().getContentResolver();

            final String selection = CALENDER_PROJECTION[CPROJECTION_OWNER_ACCOUNT_INDEX] + "=?";

            final String[] selectionArgs = {prodid};

            Cursor cursor =
                contentResolver.query(CALENDER_URI, CALENDER_PROJECTION, selection, selectionArgs, null);

            try
            {
                if ((cursor != null) && cursor.moveToFirst())
                {
                    return cursor.getInt(cursor.getColumnIndex(CALENDER_PROJECTION[CPROJECTION_ID_INDEX]));
                }
            } finally
            {
                // The finally block closes the cursor on the early return above as well.
                if (cursor != null) cursor.close();
            }

            return -1;
        }


        /**
         * Inserts this calendar as a local-account calendar owned by prodid, named calname, under
         * account name caldesc, not primary, red and in a fixed time zone, then reloads the
         * calendar lists.
         */
        private void addToAndroid()
        {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = QtNative.activity().getContentResolver();

            values.put(CalendarContract.Calendars.ACCOUNT_NAME, caldesc);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put(CalendarContract.Calendars.NAME, calname);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calname);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.RED);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, prodid);
            values.put(CalendarContract.Calendars.IS_PRIMARY, "0");
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");

            Uri.Builder builder = CALENDER_URI.buildUpon();

            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, caldesc);
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                                         CalendarContract.ACCOUNT_TYPE_LOCAL);
            // The provider accepts calendar inserts only from a sync adapter, so the URI carries
            // CALLER_IS_SYNCADAPTER along with the account name and type, which must match the
            // values above.
            builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

            try
            {
                contentResolver.insert(builder.build(), values);
            }
            catch (IllegalArgumentException e)
            {
                // A rejected insert is only logged, and calExists() in add_Event then still finds
                // nothing.
                Log.e("BBCalendar", e.getMessage());
            }

            get_Calendars();
        }


        /**
         * Queries events in any calendar whose ORIGINAL_ID equals the event's uid; returns a
         * non-negative value when at least one row matches and -1 otherwise, and add_Event uses it
         * only as a found flag.
         */
        private int hasEvent(EventEntry event)
        {
            ContentResolver contentResolver = QtNative.activity().getContentResolver();

            final String selection = EVENT_PROJECTION[EPROJECTION_ORIGINAL_ID] + "=?";

            final String[] selectionArgs = {event.uid};

            Cursor cursor =
                contentResolver.query(EVENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

            try
            {
                if ((cursor != null) && cursor.moveToFirst())
                {
                    return cursor.getColumnIndex(EVENT_PROJECTION[EPROJECTION_ORIGINAL_ID]);
                }
            } finally
            {
                if (cursor != null) cursor.close();
            }

            return -1;
        }


        /**
         * Inserts the event into this calendar, storing uid as ORIGINAL_ID so that hasEvent() and
         * updateEvent() can find it later.
         */
        private void addEvent(EventEntry event)
        {
            if (!event.isValid()) return;

            ContentValues values = new ContentValues();
            ContentResolver contentResolver = QtNative.activity().getContentResolver();

            values.put(CalendarContract.Events.CALENDAR_ID, id);
            values.put(CalendarContract.Events.TITLE, event.summary);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            values.put(CalendarContract.Events.DTSTART, event.dtstart);
            values.put(CalendarContract.Events.DTEND, event.dtend);
            values.put(CalendarContract.Events.ORIGINAL_ID, event.uid);

            // The provider requires EVENT_TIMEZONE on insert; the device's default zone is used,
            // the same zone in which the record times were parsed.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            try
            {
                contentResolver.insert(EVENT_URI, values);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("BBCalendar", e.getMessage());
            }
        }


        /**
         * Rewrites every event, in any calendar, whose ORIGINAL_ID equals uid, and sets its
         * CALENDAR_ID to this calendar, so a matching event found elsewhere moves here.
         * ORIGINAL_ID and the time zone are left unchanged.
         */
        private void updateEvent(EventEntry event)
        {
            if (!event.isValid()) return;

            ContentResolver contentResolver = QtNative.activity().getContentResolver();

            final String selection = EVENT_PROJECTION[EPROJECTION_ORIGINAL_ID] + "=?";

            final String[] selectionArgs = {event.uid};

            ContentValues values = new ContentValues();

            values.put(CalendarContract.Events.CALENDAR_ID, id);
            values.put(CalendarContract.Events.TITLE, event.summary);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            values.put(CalendarContract.Events.DTSTART, event.dtstart);
            values.put(CalendarContract.Events.DTEND, event.dtend);

            try
            {
                contentResolver.update(EVENT_URI, values, selection, selectionArgs);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("BBCalendar", e.getMessage());
            }
        }


        @Override
        public String toString()
        {
            String result = "";

            result += "id = " + id + "\n";
            result += "version = " + version + "\n";
            result += "prodid = " + prodid + "\n";
            result += "calname = " + calname + "\n";
            result += "caldesc = " + caldesc + "\n";
            result += "calPrimary = " + calPrimary + "\n";

            return result;
        }
    }

    /**
     * One event, built from a provider row or from a record, with uid as its match key stored as
     * ORIGINAL_ID. dtstart, dtend, summary, description and uid start as empty strings, so a
     * record too short to set them leaves them empty rather than null.
     */
    private class EventEntry
    {
        private String created;
        private String lastmodified;
        private String dtstamp;
        private String dtstart = "";
        private String dtend = "";
        private String sequence;
        private String summary = "";
        private String description = "";
        private String location;
        private String uid = "";
        private String organizer;
        private String comment;


        private EventEntry(String created, String lastmodified, String dtstamp, String dtstart, String dtend,
                           String sequence, String summary, String description, String location, String uid,
                           String organizer, String comment)
        {
            this.created = created;
            this.lastmodified = lastmodified;
            this.dtstamp = dtstamp;
            this.dtstart = dtstart;
            this.dtend = dtend;
            this.sequence = sequence;
            this.summary = summary;
            this.description = description;
            this.location = location;
            this.uid = uid;
            this.organizer = organizer;
            this.comment = comment;
        }


        /**
         * Used for provider rows; fields not passed, such as created and organizer, stay null.
         */
        private EventEntry(String summary, String description, String dtstart, String dtend, String location,
                           String uid)
        {
            this.summary = summary;
            this.description = description;
            this.dtstart = dtstart;
            this.dtend = dtend;
            this.location = location;
            this.uid = uid;
        }


        /**
         * Record layout has 12 fields: created, lastmodified, dtstamp, dtstart, dtend, sequence,
         * summary, description, location, uid, organizer and comment. The first five are 14-digit
         * yyyyMMddHHmmss values, parsed in the device's default time zone and stored as epoch
         * milliseconds in decimal. A value that fails to parse leaves its field null, or empty for
         * dtstart and dtend, as are missing summary, description and uid.
         */
        private EventEntry(String VCON)
        {
            String[] parts = VCON.split(SEPARATOR);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            // The field's position picks its target, and positions beyond 11 are ignored.
            for (int i = 0; i < parts.length; i++)
            {
                switch (i)
                {
                    case 0:
                        try
                        {
                            // SimpleDateFormat is lenient by default, so an out-of-range part such
                            // as month 13 rolls over instead of failing.
                            created = String.valueOf(sdf.parse(parts[i]).getTime());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try
                        {
                            lastmodified = String.valueOf(sdf.parse(parts[i]).getTime());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try
                        {
                            dtstamp = String.valueOf(sdf.parse(parts[i]).getTime());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try
                        {
                            dtstart = String.valueOf(sdf.parse(parts[i]).getTime());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try
                        {
                            dtend = String.valueOf(sdf.parse(parts[i]).getTime());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        sequence = parts[i];
                        break;
                    case 6:
                        summary = parts[i];
                        break;
                    case 7:
                        description = parts[i];
                        break;
                    case 8:
                        location = parts[i];
                        break;
                    case 9:
                        uid = parts[i];
                        break;
                    case 10:
                        organizer = parts[i];
                        break;
                    case 11:
                        comment = parts[i];
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * An event needs summary, description, uid, start and end before it is written; location
         * may be missing. A record with only 9 fields, for example, leaves uid empty and is
         * rejected.
         */
        public boolean isValid()
        {
            //id kommt nicht in Frage weil id von Android
            return !(summary.isEmpty() || description.isEmpty() || uid.isEmpty() || dtstart.isEmpty() ||
                     dtend.isEmpty());
        }


        /**
         * Multi-line dump that next() writes to its log line.
         */
        @Override
        public String toString()
        {
            String result = "";

            result += "created = " + created + "\n";
            result += "lastmodified = " + lastmodified + "\n";
            result += "dtstamp = " + dtstamp + "\n";
            result += "dtstart = " + dtstart + "\n";
            result += "dtend = " + dtend + "\n";
            result += "sequence = " + sequence + "\n";
            result += "summary = " + summary + "\n";
            result += "description = " + description + "\n";
            result += "location = " + location + "\n";
            result += "uid = " + uid + "\n";
            result += "organizer = " + organizer + "\n";
            result += "comment = " + comment + "\n";

            return result;
        }
    }
}
