/*
 * Writes, reads and deletes events in the system calendar provider through the ContentResolver,
 * keyed by the event id that addCalendarEvent returns. Adding an event takes two inserts, first
 * the event and then a reminder row pointing at its id. Callers keep that id so they can look up
 * the event's start later or delete it. Every call goes through the calendar provider, so the app
 * needs calendar read and write permissions.
 */
package com.alvero.mindmap.todolist.todomaps.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Reminders of nodes as events of the phone's calendar, with an alert at their start.
 */
public class CalendarReminderUtils {

    /**
     * One hour in milliseconds; each event ends this long after its start.
     */
    private static final long EVENT_LENGTH = 60 * 60 * 1000;

    /**
     * Adds the event to the first calendar account. Returns its id, or -1 when there is no
     * calendar account or the event could not be written.
     */
    public static long addCalendarEvent(Context context, String title, String description, long startMillis) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = -1;
        // No selection or sort order is given, so the chosen calendar is whichever row the
        // provider returns first.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        if (calendarId < 0) {
            return -1;
        }

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        event.put(CalendarContract.Events.DTEND, startMillis + EVENT_LENGTH);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // The event's time zone is the device's default zone.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return -1;
        }
        // The new event id is the last path segment of the returned URI.
        long eventId = ContentUris.parseId(eventUri);

        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // The reminder insert's result is not checked; the event id is returned either way.
        reminder.put(CalendarContract.Reminders.MINUTES, 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        return eventId;
    }

    public static void deleteCalendarEvent(Context context, long eventId) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
    }

    /**
     * Start of the event in milliseconds, or 0 when it is gone.
     */
    public static long getEventTime(Context context, long eventId) {
        // Also stays 0 when the query returns no cursor.
        long start = 0;
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                new String[]{CalendarContract.Events.DTSTART}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                start = cursor.getLong(0);
            }
            cursor.close();
        }
        return start;
    }
}
