/*
 * Tests PrivacyActivity, opened from MainActivity, with its text downloaded through
 * PrivacyServerStub set up as a proxy. The download runs on another thread and reports back
 * through the main looper, so openFromLauncher polls until something is queued and then drains it.
 * One test compares the shown text with the file the server serves. The other stops the server
 * first and expects an empty view.
 */
package com.alvero.mindmap.todolist.todomaps;

import static com.alvero.mindmap.todolist.todomaps.MapListTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import hoststubs.PrivacyServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The privacy text, downloaded through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @After
    public void noProxy() {
        // Clears the proxy after each test so a later test does not route through a stopped
        // server.
        PrivacyServerStub.clearProxy();
    }

    /** Opens the privacy screen from the launcher and waits until its download has reported back. */
    static PrivacyActivity openFromLauncher() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPrivacy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        idle();
        // Waits up to 500 rounds of 10 ms, about five seconds, for the download to post to the
        // main looper; the loop ends as soon as the looper has something queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        idle();
        return privacy;
    }

    @Test
    public void showsTheServedTextAndTheBackBarClosesIt() throws Exception {
        PrivacyServerStub server = PrivacyServerStub.startAsProxy();
        try {
            PrivacyActivity privacy = openFromLauncher();
            String served = new String(Files.readAllBytes(Paths.get("stubs/host/www/todomaps/privacy.txt")));
            assertEquals(served, ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString());

            privacy.findViewById(R.id.btnBack).performClick();
            assertTrue(privacy.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void showsNothingWhenTheServerIsDown() throws Exception {
        // Starting and at once stopping leaves the proxy pointing at a server that no longer
        // answers, so the download fails.
        PrivacyServerStub.startAsProxy().stop();
        PrivacyActivity privacy = openFromLauncher();
        assertEquals("", ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString());
        // A failed download leaves the screen open with empty text.
        assertFalse(privacy.isFinishing());
    }
}
