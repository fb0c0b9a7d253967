/*
 * Tests MainActivity's map list end to end under Robolectric. Rows are put straight into the maps
 * table through DatabaseHelper, and the activity is built afterwards so it loads them. The list is
 * read back by rendering each adapter position. Helpers drain the main looper before reading the
 * list and after a tap, because list reloads and dialog clicks are posted there rather than run at
 * once. Long-press actions go through the action sheet the activity shows, which is found as the
 * latest dialog and clicked by item text. Other test classes reuse idle and pick.
 */
package com.alvero.mindmap.todolist.todomaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.db.DatabaseHelper;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The launcher's map list, driven through MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    static void idle() {
        // Runs each task queued on the paused main looper, so posted work such as a list reload or
        // a dialog's click handler has finished before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(MainActivity main) {
        // Idles first so that an adapter refreshed by earlier actions is in place before the view
        // is returned.
        idle();
        return main.findViewById(R.id.listView);
    }

    /** What the list shows: a header's text, or a row's title. */
    static List<String> rows(MainActivity main) {
        ListView list = list(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header views carry no lbTitle; for them the row view itself is the TextView, which
            // the cast below relies on.
            TextView title = row.findViewById(R.id.lbTitle);
            rows.add(title == null ? ((TextView) row).getText().toString() : title.getText().toString());
        }
        return rows;
    }

    static void insertMap(String title, int color, boolean finished, float percent, long seconds) {
        // Opens a fresh helper on the application context for each call and closes the database
        // afterwards, so the rows are stored before MainActivity is built and queries them.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Bound arguments follow the column order: finished is stored as 1 or 0, lastupdate is the
        // seconds value, and finishpercent is the float.
        db.execSQL("insert into maps (title,finished,lastupdate,color,finishpercent) values (?,?,?,?,?)",
                new Object[]{title, finished ? 1 : 0, seconds, color, percent});
        db.close();
    }

    /** Taps the item of the action sheet that is showing. */
    static void pick(String item) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Collects each view in the sheet's window whose text matches; the first match is clicked,
        // so item texts need to differ within one sheet.
        sheet.getWindow().getDecorView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static void longPressAndPick(MainActivity main, int position, String item) {
        ListView list = list(main);
        // Calls the listener directly with a null view and id 0, which works only if the listener
        // reads just the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        pick(item);
    }

    @Test
    public void newMapOpensEditorAndItsSaveReloadsTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnNew).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapEditor.class.getName(), intent.getComponent().getClassName());
        // A new map carries no mapid extra, unlike a tapped existing row.
        assertFalse(intent.hasExtra("mapid"));

        MapEditor editor = Robolectric.buildActivity(MapEditor.class, intent).setup().get();
        // Adding a child node in the editor saves the map, and the MainActivity that is still
        // running is expected to show it without being rebuilt.
        editor.findViewById(R.id.btnChildNode).performClick();

        List<String> rows = rows(main);
        assertEquals(2, rows.size());
        assertEquals("New map", rows.get(1));
        // The header counts finished maps over all maps in its section, here 0 of 1 because the
        // new map is unfinished.
        assertTrue(rows.get(0).endsWith("(0/1)"));
    }

    @Test
    public void groupsMapsByColourHighestFirstWithCountsDatesAndProgress() {
        long now = System.currentTimeMillis() / 1000;
        long old = 1583366400L; // 2020-03-05 00:00 UTC
        insertMap("Old red", 4, false, 40, old);
        insertMap("Done blue", 1, true, 100, now);
        insertMap("New red", 4, true, 100, now);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Colour 4 sorts before colour 1, and within a section the newer lastupdate comes first;
        // Red(1/2) means one finished map out of two.
        assertEquals(Arrays.asList("Red(1/2)", "New red", "Old red", "Blue(1/1)", "Done blue"), rows(main));
        ListView list = list(main);
        View newRed = list.getAdapter().getView(1, null, list);
        View oldRed = list.getAdapter().getView(2, null, list);
        // A map updated now shows only hour and minute, while the old one shows a year/month/day
        // date, both in the default time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now * 1000)),
                ((TextView) newRed.findViewById(R.id.lbDate)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy/M/dd").format(new Date(old * 1000)),
                ((TextView) oldRed.findViewById(R.id.lbDate)).getText().toString());
        // A finished map swaps the progress ring for the finish icon; an unfinished map keeps the
        // ring, filled to its stored percent.
        assertEquals(View.VISIBLE, newRed.findViewById(R.id.imgIconFinish).getVisibility());
        assertEquals(View.INVISIBLE, newRed.findViewById(R.id.imgIcon).getVisibility());
        assertEquals(View.VISIBLE, oldRed.findViewById(R.id.imgIcon).getVisibility());
        assertEquals(40f, ((CircularProgressBar) oldRed.findViewById(R.id.imgIcon)).getProgress(), 0.01);
    }

    @Test
    public void tappingARowOpensItsMapAndAHeaderOpensNothing() {
        insertMap("Blue", 1, false, 0, 0);
        insertMap("Red", 4, false, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);

        // With colour 4 first the rows are Red header, Red, Blue header, Blue, so position 2 is a
        // header and must start nothing.
        list.performItemClick(null, 2, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(null, 3, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapEditor.class.getName(), intent.getComponent().getClassName());
        // Position 3 is the Blue map, which was inserted first and so has id 1.
        assertEquals(1, intent.getIntExtra("mapid", -1));
    }

    @Test
    public void copyAddsASecondRowWithTheSameTitleColourAndState() {
        insertMap("Trip", 2, true, 100, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 is the only map's row, just below its header.
        longPressAndPick(main, 1, "Copy");

        // The copy keeps the finished state, so the header counts 2 finished out of 2.
        assertEquals(Arrays.asList("Green(2/2)", "Trip", "Trip"), rows(main));
    }

    @Test
    public void deleteRemovesTheRowAndAnEmptiedSection() {
        insertMap("Trip", 2, false, 0, 0);
        insertMap("Work", 5, false, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Colour 5 sorts above colour 2, so position 1 is Work; deleting it empties its section,
        // and that header goes too.
        longPressAndPick(main, 1, "Delete");

        assertEquals(Arrays.asList("Green(0/1)", "Trip"), rows(main));
    }
}
