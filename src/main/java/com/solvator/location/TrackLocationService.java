/*
 * Runs as a foreground service that listens for GPS fixes and posts each one, with the device id
 * and tag from AppUtil, to AppConfig.URL_SERVICE. onStartCommand shows the ongoing notification
 * and registers this object as the location listener on the first start only. onLocationChanged
 * builds the form fields for each fix and hands them to the one async HTTP client. onDestroy
 * unregisters the listener, which ends both the fixes and the posts.
 */
package com.solvator.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Foreground service that sends the device's positions to the tracking server.
 */
public class TrackLocationService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "tracking";
    /**
     * Shared by every fix, and each fix becomes its own POST; results are only logged, so a failed
     * send is not retried.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on every start command leaves one channel.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Tracking On")
                .setSmallIcon(R.drawable.ic_directions_run_white_24dp)
                .build();
        // The job starts this service with startForegroundService, which requires startForeground
        // soon after. The fixed id 1 means repeated starts update one notification.
        startForeground(1, notification);

        // The null check keeps repeated start commands from registering the listener twice. The
        // first command asks for GPS updates at least AppConfig.interval ms apart, with no minimum
        // distance.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.interval, 0, this);
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is sent as form fields. lat and lng are the doubles' decimal strings, so a fix
        // at 52.5, 13.4 arrives as "52.5" and "13.4".
        RequestParams params = new RequestParams();
        params.put("id", AppUtil.getUDID(getApplicationContext()));
        params.put("tag", AppUtil.getTag(getApplicationContext()));
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        client.post(AppConfig.URL_SERVICE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Log.d("TrackLocationService", "Location sent: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.d("TrackLocationService", "Location not sent: " + error.getMessage());
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            // The manager is null here only if no start command ever ran, so there is no listener
            // to remove.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means no client can bind; the service is only ever started.
        return null;
    }
}
