/*
 * Robolectric tests of MainActivity's first launch: the button labels, the hidden tracking icon, a
 * twelve-character device id that a second activity reuses, and the permission flow. The second
 * test drives the flow by calling onRequestPermissionsResult directly and reading the shadow's
 * last requested permission. Fine location is asked with code 123, and background location with
 * code 456 only after a grant. A rationale dialog comes between the two when the system says one
 * should be shown.
 */
package com.solvator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void opensTheScreenAndKeepsTheDeviceId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.btn_enable);
        // endsWith lets a label carry other text before the action word.
        assertTrue(start.getText().toString().endsWith("START"));
        assertTrue(((Button) activity.findViewById(R.id.btn_text)).getText().toString().endsWith("SHARE"));
        assertTrue(((Button) activity.findViewById(R.id.btn_copy_tag)).getText().toString().endsWith("COPY"));
        assertTrue(((Button) activity.findViewById(R.id.btn_view)).getText().toString().endsWith("VIEW"));
        assertTrue(((Button) activity.findViewById(R.id.btn_reset)).getText().toString().endsWith("RESET"));
        assertEquals(View.GONE, activity.findViewById(R.id.track_icon).getVisibility());
        String id = AppUtil.getUDID(activity);
        assertEquals(12, id.length());

        // A second activity in the same app must read the same id, so the id must not be
        // regenerated on each launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(id, AppUtil.getUDID(activity));
    }

    @Test
    public void grantLeadsToBackgroundRequestAndDenialToItsToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // A denial only shows the toast. The next click on start then asks again with code 123.
        activity.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permissions Denied"));

        activity.findViewById(R.id.btn_enable).performClick();
        assertEquals(123, shadow.getLastRequestedPermission().requestCode);

        // When no rationale is due, a grant for 123 is followed at once by the background request
        // with code 456.
        activity.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        asked = shadow.getLastRequestedPermission();
        assertEquals(456, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        // With a rationale due, the grant does not ask yet. The last request stays the same
        // object, and a dialog explains the reason.
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSame(asked, shadow.getLastRequestedPermission());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().startsWith("This app collects location data"));
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the test checks for a new
        // 456 request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertEquals(456, shadow.getLastRequestedPermission().requestCode);
    }
}
