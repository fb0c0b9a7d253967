/*
 * Tests the map editor's popup menu: choosing a background theme through SelectBackground, sharing
 * the map as a plist file, and sharing it as a PNG drawn from the node tree. It also tests
 * BitmapCache's sampled decoding. A menu item is chosen by opening the popup and clicking the
 * action-sheet item whose text is the item's string, and the started activity is then read off the
 * editor's shadow. Native graphics mode gives the exported PNG real pixels to decode and check.
 * Storage permission is granted per test, so the refusal path can be checked first.
 */
package com.alvero.mindmap.todolist.todomaps;

import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.click;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.open;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.root;
import static com.alvero.mindmap.todolist.todomaps.MapEditorTest.savedRow;
import static com.alvero.mindmap.todolist.todomaps.MapListTest.idle;
import static com.alvero.mindmap.todolist.todomaps.MapListTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.alvero.mindmap.todolist.todomaps.classes.BitmapCache;
import com.alvero.mindmap.todolist.todomaps.classes.Node;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The editor's menu: background theme, sharing the map file, sharing it as an image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /** Each test has its own storage, but FileProvider keeps the roots it first saw in a static cache. */
    @Before
    public void forgetStorageRoots() throws Exception {
        // Reaches FileProvider's private static sCache by reflection and empties it, so this
        // test's content uris are built from its own storage roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void menu(MapEditor editor, int item) {
        // Opens the popup, then taps the item whose text matches the given string resource.
        click(editor, R.id.btnPopup);
        pick(editor.getString(item));
    }

    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The chooser the editor started: its ACTION_SEND intent, checked to carry a FileProvider uri. */
    static Intent shared(MapEditor editor, String type) {
        // The editor wraps the send intent in a chooser, and the inner ACTION_SEND sits in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The uri must come from the app's FileProvider authority, so a receiving app gets a
        // content uri rather than a file path.
        assertEquals("com.alvero.mindmap.todolist.todomaps.fileprovider", uri.getAuthority());
        return send;
    }

    @Test
    public void choosingABackgroundShowsAndSavesIt() throws Exception {
        MapEditor editor = open(null);
        menu(editor, R.string.set_background);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The request carries the current theme, "default" for a new map, and the screen marks the
        // white option for it.
        assertEquals("default", request.getStringExtra("themes"));
        SelectBackground screen = Robolectric.buildActivity(SelectBackground.class, request).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selectwhite).getVisibility());

        ((View) screen.findViewById(R.id.selectpink).getParent()).performClick();
        // Clicking the parent of the pink mark selects pink and hides the white mark.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selectpink).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.selectwhite).getVisibility());
        screen.findViewById(R.id.doSave).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();

        // The editor's root view now uses the pink drawable, and the saved row's second column
        // holds a plist whose themes key is pink.
        assertEquals(R.drawable.pink, shadowOf(editor.findViewById(R.id.rootview).getBackground()).getCreatedFromResId());
        NSDictionary plist = (NSDictionary) PropertyListParser.parse((byte[]) savedRow()[1]);
        assertEquals("pink", plist.get("themes").toString());

        SelectBackground left = Robolectric.buildActivity(SelectBackground.class, request).setup().get();
        ((View) left.findViewById(R.id.selectblack).getParent()).performClick();
        // Going back after choosing another theme sets no result, so the map keeps its theme.
        left.onBackPressed();
        assertNull(shadowOf(left).getResultIntent());
    }

    @Test
    public void sharingTheMapWritesItsPlistAndOffersIt() throws Exception {
        MapEditor editor = open(null);
        click(editor, R.id.btnChildNode);
        File file = new File(Environment.getExternalStorageDirectory(), "TodoMaps/New map.todomaps");

        menu(editor, R.string.share_to_friend);
        // Without write permission, sharing shows noright_sdcard and writes no file; the dialog's
        // positive button opens the app's settings page.
        assertEquals(editor.getString(R.string.noright_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(file.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());

        allowStorage();
        menu(editor, R.string.share_to_friend);
        shared(editor, "text/xml");
        // The written file is a plist with the tree under rootnode, and its first child is the
        // task added above.
        NSDictionary rootnode = (NSDictionary) ((NSDictionary) PropertyListParser.parse(file)).get("rootnode");
        assertEquals("Task", ((NSDictionary) ((NSArray) rootnode.get("children")).objectAtIndex(0)).get("nodetitle").toString());
    }

    @Test
    public void sharingAsImageDrawsTheTreeOnTheThemeBackground() throws Exception {
        allowStorage();
        MapEditor editor = open(MapEditorTest.insertOldMap());
        Node root = root(editor);
        menu(editor, R.string.share_as_image);
        shared(editor, "image/png");

        byte[] png = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Trip.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The image adds a 40 dp margin, converted with the display density, to the tree's total
        // width and height, with half on each side.
        int margin = Math.round(40 * editor.getResources().getDisplayMetrics().density);
        assertEquals(root.getTotalWidth() + margin, image.getWidth());
        assertEquals(root.getTotalHeight() + margin, image.getHeight());
        // The corner pixel lies in the margin, so it shows the old map's theme background.
        assertEquals(0xFF3F7FBF, image.getPixel(2, 2));
        int rootMiddle = image.getHeight() / 2;
        // Halfway down, a point 4 pixels inside the root node's right edge, past the half margin,
        // must be white.
        assertEquals(0xFFFFFFFF, image.getPixel(margin / 2 + root.getNodeWidth() - 4, rootMiddle));
    }

    @Test
    public void bitmapCacheSamplesByPowersOfTwoAndKeepsTheResult() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // Asking for 16 by 16 from the blue drawable yields a bitmap 16 wide.
        Bitmap quarter = BitmapCache.get().decodeSampledBitmapFromResource(res, R.drawable.blue, 16, 16);
        assertEquals(16, quarter.getWidth());
        // Asking for 33 by 10 yields 64 wide rather than 33, so the decoder shrinks only by a
        // power of two and never scales to the exact size.
        assertEquals(64, BitmapCache.get().decodeSampledBitmapFromResource(res, R.drawable.blue, 33, 10).getWidth());
        // A 10 by 10 request returns a bitmap equal to the first result, so the cache hands back a
        // decode it kept rather than a new one.
        assertEquals(quarter, BitmapCache.get().decodeSampledBitmapFromResource(res, R.drawable.blue, 10, 10));
    }
}
