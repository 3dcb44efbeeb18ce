/*
 * Reads and writes two private SharedPreferences files and queries system services. "INFO" holds
 * the token, the tracking flag and the tag. "APP_INFO" holds the activity status flag. Setters
 * write with commit(), so the value can be read back at once; most of them print and swallow any
 * exception. Getters return a fixed default when a key was never written. The remaining methods
 * check the location setting, a running service and network connectivity.
 */
package com.solvator.location;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Contains methods to get useful information.
 */
public class AppUtil {

     /**
      * Returns the token last written by resetUDID, or the default if none was ever stored.
      */
     public static String getUDID(Context context) {
        SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
        return info.getString("TOKEN", "");
    }

    public static void resetUDID(Context context) {
        try
        {
            SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed=info.edit();
            // Keeps the first 12 characters of a random UUID string in its 8-4-4-4-12 form, so the
            // token looks like "xxxxxxxx-xxx", with hex digits and one hyphen.
            ed.putString("TOKEN",String.valueOf(UUID.randomUUID()).substring(0,12));
            ed.commit();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setTracking(Context context,boolean yes) {
        try
        {
            SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed=info.edit();
            ed.putBoolean("TRACKER",yes);
            ed.commit();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isTracking(Context context) {
        SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
        // Tracking counts as off until setTracking has stored a value.
        return info.getBoolean("TRACKER", false);
    }

    public static boolean isLocationEnabled(Context context) {

        // From KitKat on, the single location mode setting is read; older versions read the list
        // of allowed providers instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so location is reported as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else{
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Any non-empty provider list counts as enabled.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static void setTag(Context context,String tag) {
        try
        {
            SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed=info.edit();
            ed.putString("TAG",tag);
            ed.commit();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getTag(Context context) {
        SharedPreferences info = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
        return info.getString("TAG", "");
    }

    public static boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; a match needs the fully qualified class
        // name to be equal.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppRunningInBackground(Context context)
    {
        SharedPreferences info = context.getSharedPreferences("APP_INFO", Context.MODE_PRIVATE);
        // Defaults to true, so the app counts as in the background until setAppRunningStatus
        // writes a value.
        return info.getBoolean("ACTIVITY_STATUS", true);
    }

    public static void setAppRunningStatus(Context context,boolean status)
    {
        SharedPreferences info = context.getSharedPreferences("APP_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed=info.edit();
        ed.putBoolean("ACTIVITY_STATUS",status);
        ed.commit();
    }

    public static boolean isInternetConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs an active network that is both available and connected; no active network gives
        // false.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
