package com.alvero.mindmap.todolist.todomaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's map list (jobs 1-6), driven through MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    /** What the list shows: a header's text, or a row's title. */
    static List<String> rows(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.lbTitle);
            rows.add(title == null ? ((TextView) row).getText().toString() : title.getText().toString());
        }
        return rows;
    }

    @Test
    public void showsAMapThatTheEditorSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapEditor editor = Robolectric.buildActivity(MapEditor.class).setup().get();
        editor.findViewById(R.id.btnChildNode).performClick();

        List<String> rows = rows(main);
        assertEquals(2, rows.size());
        assertEquals("New map", rows.get(1));
        assertEquals(true, rows.get(0).endsWith("(0/1)"));
    }
}
