package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/) for the phone's calendar provider, authority com.android.calendar, which
 * Robolectric lacks. The calendars, events and reminders tables live in an in-memory SQLite
 * database; query, insert and delete work on their CalendarContract URIs, and on a single row
 * when the URI ends in its id. Deleting an event deletes its reminders. The tests and the start
 * register it with Robolectric.setupContentProvider.
 */
public class CalendarProviderStub extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calendars (_id integer primary key autoincrement, account_name text,"
                + " calendar_displayName text)");
        db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
                + " description text, dtstart integer, dtend integer, hasAlarm integer, eventTimezone text)");
        db.execSQL("create table reminders (_id integer primary key autoincrement, event_id integer,"
                + " minutes integer, method integer)");
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** The selection, narrowed to the row whose id ends the URI; index 0 is the where clause. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = selection;
        if (uri.getPathSegments().size() > 1) {
            where = selection == null ? "_id=?" : "_id=? and (" + selection + ")";
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(0, where);
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] w = where(uri, selection, selectionArgs);
        return db.query(table(uri), projection, w[0], Arrays.copyOfRange(w, 1, w.length), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String[] w = where(uri, selection, selectionArgs);
        String[] args = Arrays.copyOfRange(w, 1, w.length);
        if (table.equals("events")) {
            db.delete("reminders", "event_id in (select _id from events" + (w[0] == null ? "" : " where " + w[0]) + ")", args);
        }
        return db.delete(table, w[0], args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never updates calendar rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
