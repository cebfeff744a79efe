/*
 * Holds a device position taken from the LocationManager. The constructor starts it by reading the
 * last known fix and registering for updates from the network and GPS providers. Updates arrive on
 * the main looper at onLocationChanged, which overwrites the stored location along with its
 * latitude and longitude copies. The registration stays active until stopUsingGPS is called. Every
 * permission, provider or service failure is printed and leaves the previous values in place.
 */
package net.dravafen.papertrell.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Keeps the device's last known position (network or GPS). Without a location permission, or
 * with both providers off, the position stays 0,0.
 */
public class GPSTracker implements LocationListener {

    // the minimum distance (metres) and time (ms) between updates
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * 60 * 1000 ms is one minute between updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;

    private final Context mContext;
    private LocationManager locationManager;
    private Location location;
    private double latitude = 0d;
    private double longitude = 0d;

    public GPSTracker(Context context) {
        // The application context is kept so the long-lived listener does not hold on to the
        // calling activity.
        this.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        getLocation();
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the last known position and asks for updates from every enabled provider.
     */
    public Location getLocation() {
        try {
            // Checking first avoids the SecurityException the location calls would throw. With
            // neither fine nor coarse permission, nothing is registered and the current value is
            // returned, which is null at first.
            if (!hasPermission()) {
                return location;
            }
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return location;
            }
            String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (String provider : providers) {
                boolean enabled = false;
                try {
                    enabled = locationManager.isProviderEnabled(provider);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!enabled) {
                    continue;
                }
                // Passing the main looper lets this run from any thread, since updates are
                // delivered on the main thread rather than the caller's.
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                // Keeps the newer of the two providers' last fixes by timestamp; network is read
                // first, so a GPS fix older than the network one is ignored.
                if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) {
                    setLocation(lastKnown);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * The latitude and longitude copies make the getters return 0 before any fix, without callers
     * needing a null check.
     */
    private void setLocation(Location newLocation) {
        location = newLocation;
        latitude = newLocation.getLatitude();
        longitude = newLocation.getLongitude();
    }

    /**
     * Stops the updates this tracker asked for.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                // One call removes this listener from every provider it was registered with.
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            setLocation(newLocation);
        }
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
}
