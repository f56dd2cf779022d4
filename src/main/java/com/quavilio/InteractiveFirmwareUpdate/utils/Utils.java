/*
 * Provides static checks to run before a Bluetooth LE scan: whether location services are on,
 * whether fine location permission is granted, and whether the platform level calls for location
 * at all. It also records in the default shared preferences that the permission was asked for.
 */
package com.quavilio.InteractiveFirmwareUpdate.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

public class Utils {
    /**
     * The key that markLocationPermissionRequested sets; nothing in this class reads it back.
     */
    private static final String PREFS_PERMISSION_REQUESTED = "location_permission_requested";

    public static boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static boolean isLocationPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** From Marshmallow on, a Bluetooth LE scan finds devices only with location on. */
    public static boolean isLocationRequired(Context context) {
        // The context is unused; the answer depends only on the SDK level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void markLocationPermissionRequested(Context context) {
        // apply saves in the background, so the call returns before the value reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFS_PERMISSION_REQUESTED, true).apply();
    }
}
