/*
 * Tests tracking itself. They cover MainActivity starting and stopping TrackLocationService along
 * with its scheduled job, the guards for disabled location and missing network, the service
 * posting fixes to the in-memory TrackingServer, and TrackLocationJobService restarting the
 * service only while the tracking flag is set. The static helpers get and waitFor are also used by
 * ResetTest. get fetches a server page as a string. waitFor polls, idling the main looper, until a
 * condition holds.
 */
package com.solvator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import tracker.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants both location permissions in the shadow app, then reports the grant to the activity
     * under request code 123. This puts the activity past its permission flow before any button is
     * pressed.
     */
    static MainActivity grantedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        String[] all = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        shadowOf(app).grantPermissions(all);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(123, all, new int[] {PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    @Test
    public void startAndStopTheTrackingService() {
        MainActivity activity = grantedActivity();
        Button button = activity.findViewById(R.id.btn_enable);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Starting must launch the service, change the label to STOP, show the icon, show the
        // toast and leave a pending job with id 5.
        button.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackLocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(button.getText().toString().endsWith("STOP"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_icon).getVisibility());
        assertEquals("Location Tracker: Tracking On", ShadowToast.getTextOfLatestToast());
        assertNotNull(jobs.getPendingJob(5));

        // Stopping reverses each of these, including removing job 5.
        button.performClick();
        assertEquals(TrackLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(button.getText().toString().endsWith("START"));
        assertEquals(View.GONE, activity.findViewById(R.id.track_icon).getVisibility());
        assertEquals("Location Tracker: Tracking Off", ShadowToast.getTextOfLatestToast());
        assertNull(jobs.getPendingJob(5));
    }

    @Test
    public void locationOffOrNoNetworkStartsNothing() {
        MainActivity activity = grantedActivity();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is checked first. Only after it is turned back on does the missing network get
        // its own toast.
        shadowOf(locations).setLocationEnabled(false);
        activity.findViewById(R.id.btn_enable).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location not found."));

        shadowOf(locations).setLocationEnabled(true);
        // A null active network is how the shadow reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_enable).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An Internet Connection not detected."));
        // Neither refused click starts the service or sets the tracking flag.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(false, AppUtil.isTracking(app));
    }

    @Test
    public void serviceSendsEachPositionToTheServer() throws IOException {
        // The server is stopped in finally, so port 8080 is free for the next test even when an
        // assertion fails.
        HttpServer server = new TrackingServer().start(8080);
        try {
            // These fix the id and tag that the service will read for its id and tag fields.
            AppUtil.resetUDID(app);
            AppUtil.setTag(app, "team");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Built directly rather than through the activity, so only fine location is granted.
            // startCommand runs onStartCommand, which registers the GPS listener.
            ServiceController<TrackLocationService> service = Robolectric.buildService(TrackLocationService.class).create().startCommand(0, 1);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            String id = AppUtil.getUDID(app);
            String page = "http://geo-portal.example:8080/" + id;
            // Each simulated fix reaches onLocationChanged and is posted. The page is polled until
            // the asynchronous POST has been stored.
            shadowOf(locations).simulateLocation(position(52.5, 13.4));
            waitFor(() -> !get(page).isEmpty());
            // Moves the looper clock past AppConfig.interval, the minimum time the service asked
            // for between updates, before the second fix is simulated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.interval));
            shadowOf(locations).simulateLocation(position(48.1, 11.6));
            // Two lines mean both fixes were stored, in the order they were sent.
            waitFor(() -> get(page).split("\n").length == 2);
            assertEquals(id + " 52.5,13.4\n" + id + " 48.1,11.6\n", get(page));
            // The tag page lists the same positions, since both were posted with the tag team.
            assertEquals(get(page), get("http://geo-portal.example:8080/*team"));

            service.destroy();
            // An empty listener list shows that onDestroy's removeUpdates ran.
            assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jobStartsTheServiceOnlyWhileTracking() {
        TrackLocationJobService job = Robolectric.buildService(TrackLocationJobService.class).create().get();
        // A null JobParameters works because onStartJob never reads it. With the flag off, nothing
        // starts.
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());

        AppUtil.setTracking(app, true);
        job.onStartJob(null);
        assertEquals(TrackLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The fix's elapsed time is taken from the clock, so a fix made after idleFor carries a later
     * time than the first.
     */
    private static Location position(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Reads the whole body as UTF-8. Any I/O error, including a refused connection or a 400
     * answer, fails the test as an AssertionError.
     */
    static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms for up to 30 seconds, idling the main looper each round so callbacks
     * posted to the main thread can run. On timeout it fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of continuing to poll.
                throw new AssertionError(e);
            }
        }
    }
}
