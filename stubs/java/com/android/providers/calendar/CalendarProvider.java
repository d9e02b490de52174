// Stand-in for Android's calendar provider (CalendarContract.AUTHORITY), which a phone has installed
// and Robolectric lacks: a ContentProvider over SQLite with a calendars and an events table that hold
// just the CalendarContract columns that the app reads and writes. The caller's projection, selection,
// arguments and sort order are applied as given; query parameters on the URI are ignored.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider
{
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate()
    {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                           + Calendars.NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                           + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                           + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                           + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.IS_PRIMARY + " INTEGER, "
                           + Calendars.CALENDAR_TIME_ZONE + " TEXT)");
                // As in the real provider, an event needs its calendar's id.
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                           + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.TITLE + " TEXT, "
                           + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                           + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                           + Events.ORIGINAL_ID + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        return true;
    }

    /** Calendars.CONTENT_URI and Events.CONTENT_URI name their table in their first path segment. */
    private static String table(Uri uri)
    {
        return uri.getPathSegments().get(0).equals("events") ? "events" : "calendars";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
