/*
 * Drives the app end to end under Robolectric, as a user would. It registers the calendar provider
 * stub and the local proxy server before any activity is built, then starts the launcher activity
 * and clicks through MapEditor to create one map. Once the main looper has drained, it prints each
 * row of the main list and draws the window into a PNG.
 */
package com.alvero.mindmap.todolist.todomaps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import hoststubs.CalendarProviderStub;
import hoststubs.PrivacyServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric (the
 * phone), makes one map with the New map button as a user would, prints what the list shows and
 * writes its screen to target/start.png. Excluded from the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The phone's host parts that Robolectric lacks.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        PrivacyServerStub.startAsProxy();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is the one started.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        main.findViewById(R.id.btnNew).performClick();
        // Robolectric does not start activities itself. The click only records the intent, which
        // is fetched here so the editor can be built from it by hand.
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        MapEditor editor = Robolectric.buildActivity(MapEditor.class, editorIntent).setup().get();
        editor.findViewById(R.id.btnChildNode).performClick();
        editor.findViewById(R.id.btnBack).performClick();
        // Work that the clicks posted to the main looper runs now, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time. A row is either a
            // bare TextView or a layout holding lbTitle and lbDate.
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView) {
                System.out.println(((TextView) row).getText());
            } else {
                System.out.println("  " + ((TextView) row.findViewById(R.id.lbTitle)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.lbDate)).getText());
            }
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target is missing.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }
}
