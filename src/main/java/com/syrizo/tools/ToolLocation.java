/*
 * Reads the device's last known position and asks for location permission. getLastLocation
 * compares the cached fixes of the GPS and network providers and returns the newer one as a JSON
 * object with lat, lng and time; it never starts a new fix. requestPermissions asks for fine and
 * coarse access together under REQUEST_LOCATION, so the calling activity's permission callback has
 * to check for that code.
 */
package com.syrizo.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

public class ToolLocation {
    public static final int REQUEST_LOCATION = 101;

    /**
     * The newest last known position of the GPS or network provider, or null when there is none
     * or location is not granted.
     */
    public static JSONObject getLastLocation(Context context) {
        if (!granted(context)) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = manager.getLastKnownLocation(provider);
            // Only a strictly later time wins, so when the times tie, the GPS fix, which is
            // checked first, is kept.
            if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
        }
        if (best == null) return null;
        JSONObject json = new JSONObject();
        json.put("lat", best.getLatitude());
        json.put("lng", best.getLongitude());
        // Location.getTime is the fix's UTC time in milliseconds.
        json.put("time", best.getTime());
        return json;
    }

    /**
     * True when location is granted; otherwise asks for it with request code 101.
     */
    public static boolean requestPermissions(Activity activity) {
        if (granted(activity)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        return false;
    }

    private static boolean granted(Context context) {
        // Either permission is enough, so a grant of coarse access alone still lets
        // getLastLocation run.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
