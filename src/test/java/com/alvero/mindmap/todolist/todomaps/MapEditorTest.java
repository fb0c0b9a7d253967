/*
 * Robolectric tests that start MapEditor with or without a mapid extra and act on it through
 * button clicks and synthetic touch events. They then check both the live Node tree and the row
 * saved in the maps table. A node is selected with a drag of zero, which acts as a tap, and the
 * saved plist is read back with dd-plist. MapListTest.idle runs after each action so that queued
 * work finishes before the checks. The tests expect each test to start with an empty maps table.
 */
package com.alvero.mindmap.todolist.todomaps;

import static com.alvero.mindmap.todolist.todomaps.MapListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.classes.MyView;
import com.alvero.mindmap.todolist.todomaps.classes.Node;
import com.alvero.mindmap.todolist.todomaps.db.DatabaseHelper;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import java.util.ArrayList;
import java.util.List;

/**
 * The map editor, driven through its buttons, node touches and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEditorTest {

    /**
     * A null mapid leaves the extra out, which opens a new map. setup takes the activity through
     * create, start and resume.
     */
    static MapEditor open(Integer mapid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapEditor.class);
        if (mapid != null) {
            intent.putExtra("mapid", mapid);
        }
        MapEditor editor = Robolectric.buildActivity(MapEditor.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * Finds the root as the level-0 Node among the scroll area's direct children, and returns null
     * if there is none.
     */
    static Node root(MapEditor editor) {
        ViewGroup area = editor.findViewById(R.id.scrollview);
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof Node && ((Node) v).getNodeLevel() == 0) {
                return (Node) v;
            }
        }
        return null;
    }

    static void click(MapEditor editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /**
     * Coordinates are relative to the view, and one timestamp serves as both down time and event
     * time. dispatchTouchEvent sends the event through the view's own touch handling.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger put on the node, moved by (dx, dy), and lifted. */
    static void drag(Node node, float dx, float dy) {
        // Starting at (5, 5) keeps the touch inside the node.
        touch(node, MotionEvent.ACTION_DOWN, 5, 5);
        if (dx != 0 || dy != 0) {
            touch(node, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        }
        // The lift is reported at the start point. When dx and dy are both 0, the whole gesture is
        // a tap, which the tests use to select a node.
        touch(node, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    /** Drags the node to just right of the target, its top at y. */
    static void dropRightOf(Node node, Node target, float y) {
        // The x offset puts the node's left edge 10 px past the target's right edge. For example,
        // a target at x 100 with width 80 and a node at x 50 give dx = 100 + 80 + 10 − 50 = 140.
        drag(node, target.getX() + target.getNodeWidth() + 10 - node.getX(), y - node.getY());
    }

    /**
     * Reads the first maps row through a separate DatabaseHelper, and returns null while no map is
     * saved. The columns are: 0 title, 1 plist bytes, 2 finished, 3 color, 4 finishpercent, 5 id.
     */
    static Object[] savedRow() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select title,plist,finished,color,finishpercent,id from maps", null);
        Object[] row = c.moveToNext()
                ? new Object[]{c.getString(0), c.getBlob(1), c.getInt(2), c.getInt(3), c.getFloat(4), c.getInt(5)}
                : null;
        c.close();
        db.close();
        return row;
    }

    static NSDictionary savedRoot() throws Exception {
        // The plist is a dictionary whose rootnode entry holds the root node, whose children array
        // in turn holds the child dictionaries in order.
        return (NSDictionary) ((NSDictionary) PropertyListParser.parse((byte[]) savedRow()[1])).get("rootnode");
    }

    static List<String> titles(Node node) {
        List<String> titles = new ArrayList<>();
        for (Node child : node.getChildNodes()) {
            titles.add(child.getTitle());
        }
        return titles;
    }

    /** Selects the root and adds a task under it: the new last child. */
    static Node addTask(MapEditor editor) {
        // Tapping the root first makes btnChildNode add under the root instead of under the
        // current selection.
        Node root = root(editor);
        drag(root, 0, 0);
        click(editor, R.id.btnChildNode);
        return root.getChildNodes().get(root.getChildNodes().size() - 1);
    }

    static void rename(Node node, String text) {
        // The first tap selects the node and the second opens its text editor, as the assertion
        // checks.
        drag(node, 0, 0);
        drag(node, 0, 0);
        assertTrue(node.isEditMode());
        // The text goes into the node's EditText child. The tests read the new title only after
        // tapping another node.
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof EditText) {
                ((EditText) node.getChildAt(i)).setText(text);
            }
        }
    }

    /** A map saved before plists had a mapversion: Trip > Pack (done, described) > Tent. */
    static int insertOldMap() {
        // Template arguments, in order: title, description, checked as a true or false element, an
        // optional textcolor entry, and the child dictionaries.
        String node = "<dict><key>nodetitle</key><string>%s</string><key>nodedesc</key><string>%s</string>"
                + "<key>checked</key><%s/>%s<key>children</key><array>%s</array></dict>";
        // Tent has textcolor 2, Pack has none and Trip has 3; after loading, the test expects Pack
        // to have colour 1.
        String tent = String.format(node, "Tent", "", "true", "<key>textcolor</key><integer>2</integer>", "");
        String pack = String.format(node, "Pack", "Bags", "true", "", tent);
        String root = String.format(node, "Trip", "", "false", "<key>textcolor</key><integer>3</integer>", pack);
        // The plist has no mapversion key, so the load test can check that saving writes version
        // 2.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>themes</key><string>blue</string><key>offsetx</key><real>1</real><key>offsety</key><real>2</real>"
                + "<key>scale</key><real>1</real><key>rootnode</key>" + root + "</dict></plist>";
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The row gets finished 0, color 3 and finishpercent 66, and the table assigns the id.
        db.execSQL("insert into maps (title,plist,finished,color,finishpercent) values (?,?,0,3,66)",
                new Object[]{"Trip", plist.getBytes()});
        db.close();
        // The tests rely on this row getting id 1 in the empty table.
        return 1;
    }

    @Test
    public void newMapHasARootOnlyAndTheFirstEditInsertsTheRow() throws Exception {
        MapEditor editor = open(null);
        assertEquals("New map", root(editor).getTitle());
        // Opening a new map saves nothing yet.
        assertEquals(null, savedRow());

        // No node was tapped, yet the new child still lands under the root, and this first edit
        // inserts the row.
        click(editor, R.id.btnChildNode);
        Object[] row = savedRow();
        assertEquals("New map", row[0]);
        assertEquals(root(editor).getTextColor(), row[3]);
        // The saved map colour is the root's colour, within 0 to 6.
        assertTrue((Integer) row[3] >= 0 && (Integer) row[3] <= 6);
        assertEquals("Task", ((NSDictionary) ((NSArray) savedRoot().get("children")).objectAtIndex(0)).get("nodetitle").toString());
    }

    @Test
    public void renamesANodeAndTheRootRenamesTheMap() throws Exception {
        MapEditor editor = open(null);
        Node root = root(editor);
        click(editor, R.id.btnChildNode);
        Node task = root.getChildNodes().get(0);

        // Tapping another node ends editing and applies the typed text.
        rename(task, "Groceries");
        drag(root, 0, 0);
        assertEquals("Groceries", task.getTitle());
        assertFalse(task.isEditMode());

        // An empty title falls back to Task.
        rename(task, "");
        drag(root, 0, 0);
        assertEquals("Task", task.getTitle());

        // The root's new title becomes the saved map's title once editing ends.
        rename(root, "Weekend");
        drag(task, 0, 0);
        assertEquals("Weekend", savedRow()[0]);
        assertEquals("Task", ((NSDictionary) ((NSArray) savedRoot().get("children")).objectAtIndex(0)).get("nodetitle").toString());
    }

    @Test
    public void addsChildrenAndASiblingRightAfterTheSelectedNode() {
        MapEditor editor = open(null);
        Node root = root(editor);
        // The second click adds under the new Task, so adding a node selects it; its Subtask sits
        // at level 2.
        click(editor, R.id.btnChildNode);
        click(editor, R.id.btnChildNode);
        assertEquals(2, root.getChildNodes().get(0).getChildNodes().get(0).getNodeLevel());
        assertEquals("Subtask", root.getChildNodes().get(0).getChildNodes().get(0).getTitle());

        rename(addTask(editor), "Last");
        // With the first Task selected, the new sibling goes right after it, which pushes Last
        // from index 1 to index 2.
        drag(root.getChildNodes().get(0), 0, 0);
        click(editor, R.id.btnBrotherNode);
        assertEquals(3, root.getChildNodes().size());
        assertEquals("Last", root.getChildNodes().get(2).getTitle());
        assertEquals(1, root.getChildNodes().get(1).getNodeLevel());
    }

    @Test
    public void deletesASubtreeAfterConfirmingButNeverTheRoot() throws Exception {
        MapEditor editor = open(null);
        Node root = root(editor);
        click(editor, R.id.btnChildNode);
        click(editor, R.id.btnChildNode);
        Node task = root.getChildNodes().get(0);
        drag(task, 0, 0);

        // Delete asks for confirmation, and the positive button removes the subtree, detaches its
        // view and saves the map.
        click(editor, R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, root.getChildNodes().size());
        assertEquals(null, task.getParent());
        assertEquals(0, ((NSArray) savedRoot().get("children")).count());

        // For the root, confirming the same dialog leaves the root in place.
        drag(root, 0, 0);
        click(editor, R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(root, root(editor));
    }

    @Test
    public void copiesASubtreeRightAfterTheOriginal() {
        MapEditor editor = open(null);
        Node root = root(editor);
        click(editor, R.id.btnChildNode);
        click(editor, R.id.btnChildNode);
        rename(addTask(editor), "Other");
        drag(root.getChildNodes().get(0), 0, 0);

        // The copy, together with its Subtask, lands at index 1, right after the original and
        // before Other.
        click(editor, R.id.btnCopy);
        assertEquals(List.of("Task", "Task", "Other"), titles(root));
        assertEquals(List.of("Subtask"), titles(root.getChildNodes().get(1)));
    }

    @Test
    public void checkingCascadesDownAndUpAndSavesTheProgress() {
        MapEditor editor = open(null);
        Node root = root(editor);
        click(editor, R.id.btnChildNode);
        click(editor, R.id.btnChildNode);
        Node task = root.getChildNodes().get(0);
        Node sub = task.getChildNodes().get(0);
        Node other = addTask(editor);

        // Checking Task also checks its Subtask. The root stays unchecked because Other is not
        // done, and the saved progress is 50.
        drag(task, 0, 0);
        click(editor, R.id.btnCheck);
        assertTrue(sub.getChecked());
        assertFalse(root.getChecked());
        assertEquals(50f, (Float) savedRow()[4], 0.01);

        drag(other, 0, 0);
        click(editor, R.id.btnCheck);
        assertTrue(root.getChecked());
        // Once every child is done the root checks itself, and the row's finished flag becomes 1.
        assertEquals(1, savedRow()[2]);
        assertEquals(100f, (Float) savedRow()[4], 0.01);

        // Unchecking the Subtask unchecks Task and the root but leaves Other checked, and the
        // saved progress falls to 25.
        drag(sub, 0, 0);
        click(editor, R.id.btnCheck);
        assertFalse(task.getChecked());
        assertFalse(root.getChecked());
        assertTrue(other.getChecked());
        assertEquals(0, savedRow()[2]);
        assertEquals(25f, (Float) savedRow()[4], 0.01);
    }

    @Test
    public void colourPopupColoursTheNodeAndTheRootColoursTheMap() {
        MapEditor editor = open(null);
        Node root = root(editor);
        click(editor, R.id.btnChildNode);
        Node task = root.getChildNodes().get(0);

        // The test treats the popup's child i as colour index i.
        click(editor, R.id.btnFontColor);
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        assertEquals(2, task.getTextColor());

        // Colouring the root also recolours its existing child and sets the saved map colour.
        drag(root, 0, 0);
        click(editor, R.id.btnFontColor);
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(5).performClick();
        assertEquals(5, root.getTextColor());
        assertEquals(5, task.getTextColor());
        assertEquals(5, savedRow()[3]);
    }

    @Test
    public void draggingReparentsOrReordersAndADropInPlaceIsATap() {
        MapEditor editor = open(null);
        Node root = root(editor);
        Node a = addTask(editor);
        Node b = addTask(editor);
        click(editor, R.id.btnChildNode);
        Node c = addTask(editor);

        // Dropping c 20 px above a moves c to the front of the root's children.
        drag(c, 0, a.getY() - c.getY() - 20);
        assertEquals(List.of(c, a, b), root.getChildNodes());

        // Dropping b just right of a makes b a's child, and b's own child moves with it, each one
        // level deeper.
        dropRightOf(b, a, a.getY());
        assertEquals(List.of(c, a), root.getChildNodes());
        assertEquals(List.of(b), a.getChildNodes());
        assertEquals(2, b.getNodeLevel());
        assertEquals(3, b.getChildNodes().get(0).getNodeLevel());

        // Once a is selected, the first tap on c only selects it; the second tap starts editing.
        drag(a, 0, 0);
        drag(c, 0, 0);
        assertFalse(c.isEditMode());
        drag(c, 0, 0);
        assertTrue(c.isEditMode());

        float x = root.getX();
        // The root, dragged by (200, 200), ends at its old x.
        drag(root, 200, 200);
        assertEquals(x, root.getX(), 0.5);
    }

    @Test
    public void aDropAboveTheFirstBranchOrBelowTheLastJoinsIt() {
        MapEditor editor = open(null);
        Node a = addTask(editor);
        Node b = addTask(editor);
        Node c = addTask(editor);

        // A drop far below every branch attaches to the last branch.
        dropRightOf(b, c, b.getY() + 2000);
        assertEquals(List.of(b), c.getChildNodes());

        // A drop near the top attaches to the first branch and takes b away from c.
        dropRightOf(b, a, 2);
        assertEquals(List.of(b), a.getChildNodes());
        assertEquals(List.of(), c.getChildNodes());
    }

    @Test
    public void movingOrCopyingKeepsTheSavedFinishedStateInStep() {
        MapEditor editor = open(null);
        Node root = root(editor);
        Node a = addTask(editor);
        Node b = addTask(editor);
        // b was just added, so it is the selected node that gets checked.
        click(editor, R.id.btnCheck);
        // Moving the checked b under a leaves a with only done children, so the check cascades up
        // to the root and the saved flag becomes 1.
        dropRightOf(b, a, a.getY());
        assertTrue(root.getChecked());
        assertEquals(1, savedRow()[2]);

        // Copying a leaves the root unchecked and sets the saved flag back to 0.
        drag(a, 0, 0);
        click(editor, R.id.btnCopy);
        assertFalse(root.getChecked());
        assertEquals(0, savedRow()[2]);
    }

    @Test
    public void panningTheBackgroundIsClamped() {
        MapEditor editor = open(null);
        // Child 0 of the scroll area is the MyView that handles background drags, and the test
        // reads its shiftX field.
        MyView lines = (MyView) ((ViewGroup) editor.findViewById(R.id.scrollview)).getChildAt(0);
        float x = root(editor).getX();
        touch(lines, MotionEvent.ACTION_DOWN, 100, 100);
        touch(lines, MotionEvent.ACTION_MOVE, 130, 100);
        // A 30 px move shifts the root by 30 px.
        assertEquals(x + 30, root(editor).getX(), 0.5);

        touch(lines, MotionEvent.ACTION_MOVE, 100000, 100);
        touch(lines, MotionEvent.ACTION_UP, 100000, 100);
        // The limit the test expects is the root view's width minus 60 dp in pixels. For example,
        // a width of 1080 px at density 2.625 gives 1080 − 158 = 922.
        int max = editor.findViewById(R.id.rootview).getWidth() - Math.round(60 * editor.getResources().getDisplayMetrics().density);
        assertEquals(max, lines.shiftX, 0.5);
    }

    @Test
    public void loadsASavedMapAndSavesItBackAsVersion2() throws Exception {
        // open(1) relies on the row inserted by insertOldMap having id 1.
        MapEditor editor = open(insertOldMap());
        Node root = root(editor);
        Node pack = root.getChildNodes().get(0);
        Node tent = pack.getChildNodes().get(0);
        assertEquals("Trip", root.getTitle());
        assertEquals(3, root.getTextColor());
        assertEquals("Bags", pack.getNodeDescription());
        assertTrue(pack.getChecked());
        // Pack had no textcolor in the plist and loads with colour 1.
        assertEquals(1, pack.getTextColor());
        assertEquals(2, tent.getTextColor());
        assertEquals(2, tent.getNodeLevel());
        // The themes string selects the background drawable of the same name.
        assertEquals(R.drawable.blue, shadowOf(editor.findViewById(R.id.rootview).getBackground()).getCreatedFromResId());

        // Adding a Subtask under Tent saves the map, rewriting the plist with mapversion 2 and
        // keeping the theme.
        drag(tent, 0, 0);
        click(editor, R.id.btnChildNode);
        NSDictionary plist = (NSDictionary) PropertyListParser.parse((byte[]) savedRow()[1]);
        assertEquals(2, ((NSNumber) plist.get("mapversion")).intValue());
        assertEquals("blue", plist.get("themes").toString());

        // Reopening the saved map keeps Pack's description and the tree, and Pack is now unchecked
        // because its new Subtask is not done.
        Node reloaded = root(open(1)).getChildNodes().get(0);
        assertEquals("Bags", reloaded.getNodeDescription());
        assertEquals(List.of("Tent"), titles(reloaded));
        assertEquals(List.of("Subtask"), titles(reloaded.getChildNodes().get(0)));
        assertFalse(reloaded.getChecked());

        // A new map edited and then recreated still shows its Task after recreation.
        ActivityController<MapEditor> recreated = Robolectric.buildActivity(MapEditor.class, new Intent(RuntimeEnvironment.getApplication(), MapEditor.class)).setup();
        idle();
        click(recreated.get(), R.id.btnChildNode);
        recreated.recreate();
        idle();
        assertEquals(List.of("Task"), titles(root(recreated.get())));
    }

    @Test
    public void descriptionPanelShowsForADescribedNodeAndCloseHidesIt() {
        MapEditor editor = open(insertOldMap());
        View panel = editor.findViewById(R.id.descView);
        drag(root(editor), 0, 0);
        // With the root selected, which has no description, the panel stays hidden.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        drag(root(editor).getChildNodes().get(0), 0, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Bags", ((TextView) editor.findViewById(R.id.lbDesc)).getText().toString());
        click(editor, R.id.btnClose);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void backClosesTheEditor() {
        MapEditor editor = open(null);
        click(editor, R.id.btnBack);
        assertTrue(editor.isFinishing());
    }
}
