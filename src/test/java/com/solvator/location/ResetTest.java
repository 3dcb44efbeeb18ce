/*
 * Tests the reset confirmation that both the reset button and the toolbar's settings item open. A
 * yes asks the tracking server to drop the current id's positions. Once the server answers, the
 * app switches to a new twelve-character id and closes the dialog. With no server listening, the
 * request fails, the id stays and the dialog still closes. A no changes nothing. The server tests
 * run against the in-memory TrackingServer on port 8080 and wait for its asynchronous reply.
 */
package com.solvator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import tracker.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void yesRemovesTheHistoryAndGivesANewId() throws IOException {
        HttpServer server = new TrackingServer().start(8080);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String id = AppUtil.getUDID(app);
            // Stores one position for the id directly, the way the service would, so there is
            // history for the reset to remove.
            TrackingTest.get("http://tracker.example:8080/addlocation.php?id=" + id + "&lat=1&lng=2");
            // Each line the server lists is the id, a space, then lat and lng joined by a comma.
            assertEquals(id + " 1,2\n", TrackingTest.get("http://geo-portal.example:8080/" + id));
            activity.findViewById(R.id.btn_reset).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);

            // The reset request is answered asynchronously, so the test polls until the success
            // toast appears instead of asserting at once.
            TrackingTest.waitFor(() -> "Previously shared url permanently removed.".equals(ShadowToast.getTextOfLatestToast()));
            assertNotEquals(id, AppUtil.getUDID(app));
            assertEquals(12, AppUtil.getUDID(app).length());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // An empty body means no position remains under the old id.
            assertEquals("", TrackingTest.get("http://geo-portal.example:8080/" + id));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void yesWithTheServerDownKeepsTheId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = AppUtil.getUDID(app);
        activity.findViewById(R.id.btn_reset).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // Nothing listens on the port in this test, so the request fails. The failure shows up as
        // a log under tag fatal whose message begins with onFailure.
        TrackingTest.waitFor(() -> ShadowLog.getLogsForTag("fatal").stream().anyMatch(log -> log.msg.startsWith("onFailure: ")));
        assertEquals(id, AppUtil.getUDID(app));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuItemOpensTheDialogAndNoChangesNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = AppUtil.getUDID(app);
        // Idling first lets any posted menu setup run before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = answer(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertEquals(id, AppUtil.getUDID(app));
    }

    /**
     * Shared by all three tests: it checks that the latest dialog is the reset question, clicks
     * the given button and runs the posted work, then returns the dialog for further checks.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to reset your tracking history?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
