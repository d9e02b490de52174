/*
 * Checks the calendar and contacts code against the phone's calendar provider, registered under
 * CalendarContract.AUTHORITY, and against a shadow package manager. Calendar rows are inserted
 * through the resolver and then read back. They are read either through BBCalendar's first/next
 * and its static getters, or by querying the provider after BBCalendar.add_Event. Records are
 * strings whose fields are joined by #CVEV#. setUp launches the app's activity first, because the
 * vCard test finds the insert-contact intent among that activity's started activities.
 */
package de.lanlavel.e2bsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;

import com.android.providers.calendar.CalendarProvider;

import de.lanlavel.e2bsc.providers.BBCalendar;
import de.lanlavel.e2bsc.providers.BBContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest
{
    /**
     * add_Event creates the calendar with the second field as owner account and the third as name,
     * which the add test queries for.
     */
    private static final String CALENDAR_RECORD = "1#CVEV#owner@example#CVEV#Work#CVEV#desc";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // The phone's calendar provider, installed beside the app.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        activity = QShareActivityTest.launch(null).get();
    }

    /**
     * Inserts a calendar and returns its row id; IS_PRIMARY is 1 or 0, and only the primary one
     * should feed BBCalendar.
     */
    private long calendar(int primary)
    {
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, "Calendar" + primary);
        values.put(Calendars.OWNER_ACCOUNT, "user" + primary + "@example");
        values.put(Calendars.IS_PRIMARY, primary);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    /**
     * Each event lasts 3600000 ms, one hour. Its notes and room are its title plus a suffix, which
     * assertCurrentEvent relies on.
     */
    private void event(long calendar, String title, long start)
    {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, title + " notes");
        values.put(Events.EVENT_LOCATION, title + " room");
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 3600000);
        resolver.insert(Events.CONTENT_URI, values);
    }

    /**
     * BBCalendar's getters are static, so they report whichever event the last first() or next()
     * reached.
     */
    private static void assertCurrentEvent(String title, long start)
    {
        assertEquals(title, BBCalendar.getSummary());
        assertEquals(title + " notes", BBCalendar.getDescription());
        assertEquals(title + " room", BBCalendar.getLocation());
        assertEquals(String.valueOf(start), BBCalendar.getDTStart());
        assertEquals(String.valueOf(start + 3600000), BBCalendar.getDTEnd());
    }

    @Test
    public void readsTheEventsOfPrimaryCalendarsOnlyWithPermission()
    {
        long primary = calendar(1);
        event(primary, "Standup", 1000);
        event(primary, "Review", 2000);
        event(calendar(0), "Private", 3000);
        // Without the calendar permissions nothing is read, although three events exist.
        assertEquals(0, new BBCalendar().size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        BBCalendar calendar = new BBCalendar();
        // Standup and Review come from the primary calendar; Private, in the calendar with
        // IS_PRIMARY 0, is left out.
        assertEquals(2, calendar.size());
        calendar.first();
        assertCurrentEvent("Standup", 1000);
        // Two next() calls after first() are needed to reach Review, and with two events the third
        // returns false.
        assertTrue(calendar.next());
        assertTrue(calendar.next());
        assertCurrentEvent("Review", 2000);
        assertFalse(calendar.next());
    }

    private static String eventRecord(String summary)
    {
        // Twelve fields: the fourth and fifth are start and end as yyyyMMddHHmmss, the seventh is
        // the summary and the tenth is the uid that later adds match on.
        return "20240101120000#CVEV#20240101120000#CVEV#20240101120000#CVEV#20240105090000#CVEV#20240105100000"
               + "#CVEV#0#CVEV#" + summary + "#CVEV#Plan#CVEV#Room 1#CVEV#uid-1#CVEV#org#CVEV#note";
    }

    /** The calendar id, title, start and uid of the only event that the provider holds. */
    private String[] onlyEvent()
    {
        // ORIGINAL_ID is requested because the assertion below expects the record's uid in that
        // column.
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{Events.CALENDAR_ID, Events.TITLE,
                                            Events.DTSTART, Events.ORIGINAL_ID}, null, null, null))
        {
            // Exactly one event must exist, so an update that inserted a second row fails here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)};
        }
    }

    @Test
    public void addEventCreatesItsCalendarThenUpdatesByUid() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        BBCalendar calendar = new BBCalendar();
        calendar.add_Event(CALENDAR_RECORD, eventRecord("Meeting"));

        String calendarId;
        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars.NAME},
                                            Calendars.OWNER_ACCOUNT + "=?", new String[]{"owner@example"}, null))
        {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            calendarId = cursor.getString(0);
            assertEquals("Work", cursor.getString(1));
        }
        // The expected start is the fourth field parsed in the default time zone into epoch
        // milliseconds.
        String start = String.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240105090000").getTime());
        assertArrayEquals(new String[]{calendarId, "Meeting", start, "uid-1"}, onlyEvent());

        // Same uid with a new summary, so the event is updated in place.
        calendar.add_Event(CALENDAR_RECORD, eventRecord("Moved"));
        assertEquals("Moved", onlyEvent()[1]);
        // An empty summary, a start that cannot be parsed and a record of only two fields are each
        // refused, so the title stays Moved.
        calendar.add_Event(CALENDAR_RECORD, eventRecord(""));
        calendar.add_Event(CALENDAR_RECORD, eventRecord("Late").replace("20240105090000", "soon"));
        calendar.add_Event(CALENDAR_RECORD, "20240101120000#CVEV#Short");
        assertEquals("Moved", onlyEvent()[1]);
    }

    @Test
    public void vCardOpensTheInsertContactScreen() throws Exception
    {
        // Registers an editor activity whose filter matches the insert action with the raw-contact
        // type, so the intent that BBContacts starts can resolve.
        ComponentName editor = new ComponentName("com.android.contacts", "com.android.contacts.ContactEditor");
        IntentFilter filter = new IntentFilter(ContactsContract.Intents.Insert.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(ContactsContract.RawContacts.CONTENT_TYPE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, filter);
        String card = "BEGIN:VCARD\nVERSION:4.0\nN:Doe;John;;Dr.;\nFN:John Doe\nORG:Example Inc.\nTITLE:Engineer\n"
                      + "TEL;TYPE=work;VALUE=uri:tel:+49-30-1234\nADR;TYPE=work:;;Street 1;Berlin;;10115;Germany\n"
                      + "EMAIL:john@example.com\nREV:20240101T000000Z\nEND:VCARD";

        // Refused: version 3.0, a trailing newline, and a card cut at the first "N:". That "N:"
        // falls inside "BEGIN:", so the text starts with "N:VCARD". None of them starts an
        // activity.
        assertFalse(new BBContacts().add_VCard(card.replace("4.0", "3.0")));
        assertFalse(new BBContacts().add_VCard(card + "\n"));
        assertFalse(new BBContacts().add_VCard(card.substring(card.indexOf("N:"))));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(new BBContacts().add_VCard(card));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // The name extra keeps a trailing space; the phone drops its tel: prefix and takes its
        // type from the TYPE parameter.
        assertEquals("John Doe ", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Example Inc.", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("+49-30-1234", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("work", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE_TYPE));
        assertEquals("john@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }
}
