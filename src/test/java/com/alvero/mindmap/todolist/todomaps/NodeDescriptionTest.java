/*
 * Tests NodeDescription, the screen MapEditor opens for a node's note and reminder, along with the
 * calendar event it writes. Before each test CalendarProviderStub is registered as the calendar
 * content provider, so events and reminders go into tables the test can query through the same
 * ContentResolver. A typical flow opens a map in the editor, selects a node and taps the note
 * button. It then builds NodeDescription from the intent the editor started for a result, sets
 * text and a time, and saves. Last, it hands the result intent back to the editor by hand, because
 * Robolectric does not deliver it. Calendar permission and the account are set up separately so
 * each refusal can be checked on its own.
 */
package com.alvero.mindmap.todolist.todomaps;

import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.click;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.drag;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.open;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.root;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.savedRoot;
import static com.alvero.mindmap.todolist.todomaps.MapListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvero.mindmap.todolist.todomaps.classes.Node;
import com.alvero.mindmap.todolist.todomaps.util.CalendarReminderUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import hoststubs.CalendarProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;

/**
 * A node's description and calendar reminder, from the editor's note button.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeDescriptionTest {
    private ContentResolver resolver;

    @Before
    public void phone() {
        // Registers the provider under the calendar authority so CalendarContract URIs resolve to
        // it within this test's application.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        // Kept for the whole test so that inserts and queries all reach the provider registered
        // above.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    void account() {
        // One calendar row gives the app an account to attach events to; without it, save shows
        // please_set_account.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    void allowCalendar() {
        // Grants both read and write; the permission test calls this only partway through, so it
        // sees the refusal first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    /** A phone with a calendar account and calendar permission, and a new map with one task selected. */
    MapEditor taskWithCalendar() {
        account();
        allowCalendar();
        MapEditor editor = open(null);
        click(editor, R.id.btnChildNode);
        return editor;
    }

    /** The editor's note button for its selected node: the NodeDescription it opens. */
    static NodeDescription describe(MapEditor editor) {
        return describing(editor).get();
    }

    static ActivityController<NodeDescription> describing(MapEditor editor) {
        // The note button starts NodeDescription for a result; the test takes that intent from the
        // editor's shadow and builds the screen from it through setup.
        click(editor, R.id.btnNodeInfo);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Returning the controller rather than the activity lets a caller recreate the screen, as
        // the save test does.
        ActivityController<NodeDescription> screen = Robolectric.buildActivity(NodeDescription.class, intent).setup();
        // Idles so work posted while the screen was created and resumed has run before the test
        // reads its views.
        idle();
        return screen;
    }

    /**
     * Takes a calendar month from 1 to 12 and converts it for DatePicker, whose months start at 0,
     * so month 5 is passed as 4.
     */
    static void pick(NodeDescription screen, int year, int month, int day, int hour, int minute) {
        screen.findViewById(R.id.rowReminder).performClick();
        // The reminder row opens a popup whose content's first child holds a DatePicker, a
        // TimePicker and a confirm button, in that order; the child indices used here depend on
        // that layout.
        ViewGroup picker = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        ((DatePicker) picker.getChildAt(0)).updateDate(year, month - 1, day);
        ((TimePicker) picker.getChildAt(1)).setCurrentHour(hour);
        ((TimePicker) picker.getChildAt(1)).setCurrentMinute(minute);
        // Confirms the choice; a past time or a finished node brings up an alert instead of
        // filling the label.
        picker.getChildAt(2).performClick();
        idle();
    }

    static String dialogMessage() {
        // Reads the message of the most recent AlertDialog, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Save, and hand the result back to the editor as the phone would. */
    static void save(MapEditor editor, NodeDescription screen) {
        screen.findViewById(R.id.doSave).performClick();
        idle();
        // A save that passes its checks finishes the screen; a refused save leaves it open, as the
        // permission test asserts.
        assertTrue(screen.isFinishing());
        // Passes the screen's result intent to the editor as an OK result for its next started
        // activity, in place of the framework's delivery.
        shadowOf(editor).receiveResult(shadowOf(editor).peekNextStartedActivity(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
    }

    Cursor events() {
        // Tests read these columns by index: 0 is the id, 1 the title, 2 the description and 3
        // dtstart.
        return resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "title", "description", "dtstart"}, null, null, null);
    }

    @Test
    public void savesTheDescriptionAndAReminderAsACalendarEvent() throws Exception {
        MapEditor editor = taskWithCalendar();
        Node task = root(editor).getChildNodes().get(0);
        NodeDescription screen = describe(editor);
        ((EditText) screen.findViewById(R.id.txtDescription)).setText("Milk and eggs");
        pick(screen, 2030, 5, 6, 7, 8);
        assertEquals("2030.05.06 07:08", ((TextView) screen.findViewById(R.id.lbReminder)).getText().toString());
        save(editor, screen);

        // The event start is stored in epoch milliseconds for the default time zone, so the
        // expected value is parsed with the same pattern the label shows.
        long start = new SimpleDateFormat("yyyy.MM.dd HH:mm").parse("2030.05.06 07:08").getTime();
        Cursor events = events();
        assertTrue(events.moveToFirst());
        assertEquals("Task", events.getString(1));
        assertEquals("Milk and eggs", events.getString(2));
        assertEquals(start, events.getLong(3));
        // The node keeps the event's row id, as a string, as its reminder identifier.
        assertEquals(String.valueOf(events.getLong(0)), task.getReminderIdentifier());
        // The node's first child view is an ImageView that now shows the reminder icon.
        assertEquals(R.drawable.icon_reminder, shadowOf(((ImageView) task.getChildAt(0)).getDrawable()).getCreatedFromResId());
        Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI, new String[]{"event_id", "method"}, null, null, null);
        assertTrue(reminders.moveToFirst());
        // Exactly one reminder row points back at the event, and it uses the alert method.
        assertEquals(events.getLong(0), reminders.getLong(0));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, reminders.getInt(1));
        // The editor's description label starts with an alarm-clock character and the reminder
        // time, then CR LF, then the note text.
        assertEquals("\u23f02030.05.06 07:08\r\nMilk and eggs", ((TextView) editor.findViewById(R.id.lbDesc)).getText().toString());
        // The map's saved plist stores the reminder id and the time in seconds, hence start /
        // 1000.
        NSDictionary saved = (NSDictionary) ((NSArray) savedRoot().get("children")).objectAtIndex(0);
        assertEquals(task.getReminderIdentifier(), saved.get("reminder").toString());
        assertEquals(String.valueOf(start / 1000), saved.get("remindertime").toString());

        NodeDescription again = describe(editor);
        assertEquals("2030.05.06 07:08", ((TextView) again.findViewById(R.id.lbReminder)).getText().toString());
        assertEquals("Milk and eggs", ((EditText) again.findViewById(R.id.txtDescription)).getText().toString());
        // Leaving with back must leave the event alone, so its time is still the original start.
        again.onBackPressed();
        assertEquals(start, CalendarReminderUtils.getEventTime(editor, Long.parseLong(task.getReminderIdentifier())));

        // recreate destroys and rebuilds the screen, so the reminder label must come back from
        // saved state. Saving again must update the existing event rather than add a second one,
        // which the moveToNext check confirms.
        NodeDescription restored = describing(editor).recreate().get();
        assertEquals("2030.05.06 07:08", ((TextView) restored.findViewById(R.id.lbReminder)).getText().toString());
        restored.findViewById(R.id.doSave).performClick();
        assertEquals(String.valueOf(start / 1000), shadowOf(restored).getResultIntent().getStringExtra("remindertime"));
        events = events();
        assertTrue(events.moveToFirst());
        assertEquals("Task", events.getString(1));
        assertFalse(events.moveToNext());
    }

    @Test
    public void refusesAPastTimeOrAFinishedNodeAndClearingReturnsNoReminder() {
        MapEditor editor = taskWithCalendar();
        NodeDescription screen = describe(editor);
        // A time in the past is refused with select_time_correct, and the label stays empty.
        pick(screen, 2020, 1, 2, 3, 4);
        assertEquals(screen.getString(R.string.select_time_correct), dialogMessage());
        assertEquals("", ((TextView) screen.findViewById(R.id.lbReminder)).getText().toString());

        pick(screen, 2030, 1, 2, 3, 4);
        // Clearing the chosen time makes save return "-1" for both reminder and remindertime, and
        // no event is written.
        screen.findViewById(R.id.imgIconClear).performClick();
        screen.findViewById(R.id.doSave).performClick();
        assertEquals("-1", shadowOf(screen).getResultIntent().getStringExtra("reminder"));
        assertEquals("-1", shadowOf(screen).getResultIntent().getStringExtra("remindertime"));
        assertFalse(events().moveToFirst());

        // Once the node is checked, the reminder row shows node_finished instead of opening the
        // picker.
        click(editor, R.id.btnCheck);
        NodeDescription finished = describe(editor);
        finished.findViewById(R.id.rowReminder).performClick();
        assertEquals(screen.getString(R.string.node_finished), dialogMessage());
    }

    @Test
    public void withoutPermissionOrAccountSaveSaysSoAndReturnsNothing() {
        MapEditor editor = open(null);
        NodeDescription screen = describe(editor);
        pick(screen, 2030, 1, 2, 3, 4);
        // Without calendar permission, save shows noright_calendar, keeps the screen open and
        // requests the permissions; the dialog's positive button then opens the app's settings
        // page.
        screen.findViewById(R.id.doSave).performClick();
        assertEquals(screen.getString(R.string.noright_calendar), dialogMessage());
        assertFalse(screen.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        allowCalendar();
        // With permission granted but no calendar row, save shows please_set_account and sets no
        // result.
        screen.findViewById(R.id.doSave).performClick();
        assertEquals(screen.getString(R.string.please_set_account), dialogMessage());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void checkingOrDeletingANodeRemovesItsEvent() {
        MapEditor editor = taskWithCalendar();
        Node task = root(editor).getChildNodes().get(0);
        NodeDescription screen = describe(editor);
        pick(screen, 2030, 1, 2, 3, 4);
        save(editor, screen);
        long checkedEvent = Long.parseLong(task.getReminderIdentifier());
        // Checking the node deletes its event, so getEventTime gives 0 for that id, and it empties
        // the node's reminder identifier.
        click(editor, R.id.btnCheck);
        assertEquals(0, CalendarReminderUtils.getEventTime(editor, checkedEvent));
        assertEquals("", task.getReminderIdentifier());

        drag(root(editor), 0, 0);
        click(editor, R.id.btnChildNode);
        screen = describe(editor);
        pick(screen, 2030, 1, 2, 3, 4);
        save(editor, screen);
        assertTrue(events().moveToFirst());
        // Deleting the node and confirming the dialog removes its event, leaving the events table
        // empty.
        click(editor, R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(events().moveToFirst());
    }
}
