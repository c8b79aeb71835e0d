package com.selredor.midi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// This class updates location data from the network and GPS providers.
// The network location is tried first; GPS is requested if it is old or inaccurate.
//
// The updated location is passed to the main program via shared preferences


public class GPSTracker2 extends Service implements LocationListener{

    /**
     * Context used for preferences, resources and the location service. Results go to the shared
     * preferences file SelreDor_midi_SP_V1 as well as through the getters.
     */
    private final Context mContext;

    // flag for GPS status
    protected boolean isGPSEnabled = false;

    // flag for network status
    protected boolean isNetworkEnabled = false;

    // flag telling whether a location provider could be used
    protected boolean canGetLocation = false;

    /**
     * The newest fix: the last known network fix from getLocation, then each fix that
     * onLocationChanged receives.
     */
    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude
    private long locTime; // time
    /**
     * Zero time and zero distance ask the providers to report every fix they produce.
     */
    private long MIN_TIME_BW_UPDATES = 0; // The minimum time between updates in milliseconds
    /**
     * Also a sentinel: it stays 99999 until a real fix arrives, so the 100 m and 1000 m tests fail
     * and nothing is saved.
     */
    private float accuracy; // accuracy (in meters)

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Timer ticks since startRepeatingTask. At one tick per second, reaching 30 ends the request
     * about 29 seconds after the start.
     */
    private int counter = 0;
    private String provider;
    private String criteriaProvider;
    private Handler mHandler;
    private SharedPreferences sharedpreferences;

    // ------------------------------------------------------------------
    public GPSTracker2(Context context) {
        this.mContext = context;
        getLocation();
    }
    // ------------------------------------------------------------------

    protected Location getLocation() {

// --- Read shared preferences data------
    sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();
    Resources res = mContext.getResources();       // Language handling

    Log.d("GPS2 Pos: ", "start getLocation");
        // Does nothing below API 16 or without fine location permission. The method then returns
        // the location field unchanged, which is null on the first call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //-------------------------------------------------------------
                accuracy = 99999; // default value if not defined then fail
                Boolean oldPos = true; // treated as old until a last known location is found
                try {
                    // Any exception from here on, including a SecurityException if permission is
                    // withdrawn, is caught below and only logged.
                    locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                    // getting GPS status
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // getting network status
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        // no location provider is enabled
                        Log.d("GPS2 Pos: "," No location permission!");
                    } else {
                        if (isNetworkEnabled) {
                            // The same listener is registered for network and, in some branches,
                            // GPS, so onLocationChanged receives fixes from both.
                            this.canGetLocation = true;
                            // First get location from a few last towers
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            if (locationManager != null) {
                                // Returns null when the provider has no cached fix. Accuracy and
                                // oldPos then keep their defaults and the GPS branch runs.
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    accuracy = location.getAccuracy(); // in meters
                                    locTime = location.getTime(); // in milliseconds
                                    provider = location.getProvider();
                                    // Old position check
                                    oldPos = System.currentTimeMillis() - locTime > 1000 * 60;
                                    Log.d("GPS2 Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude)
                                            + ", accuracy=" + String.valueOf(accuracy)
                                            + ", old=" + String.valueOf((System.currentTimeMillis() - locTime) / 1000) + "sec");
                                }
                                // Network data is fresh and either accurate or GPS is not available
                                if (isNetworkEnabled && !oldPos && (accuracy <= 100 || !isGPSEnabled)) {
                                    // Reached only with a fresh fix. At 100 m or better it is
                                    // stored at once. Worse than 100 m gets here only with GPS
                                    // off, so the timer waits for better network fixes.
                                    if (accuracy <= 100 && !oldPos) {
                                        // Removes this listener from every provider, including the
                                        // network request just made, so no further callbacks
                                        // arrive.
                                        stopUsingGPS(); // Stop active gps update
                                        // Zero means no fix, so a point exactly on the equator or
                                        // the prime meridian is never stored.
                                        if (latitude != 0 && longitude != 0) {
                                            // Save network data to shared preferences
                                            editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude));
                                            // Coordinates are stored as raw double bits in long
                                            // keys; readers must decode them with
                                            // Double.longBitsToDouble.
                                            editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));
                                            editor.putFloat("LocAcc2Key", accuracy);
                                            // Provider time of the fix, not the save time; the
                                            // status text uses the clock time instead.
                                            editor.putLong("LocTime2Key", locTime);
                                            editor.putString("LocProvider2Key", provider);
                                            // Count time for status
                                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                            // Status text is prefix, HH:mm, provider, lat, lon and
                                            // accuracy. A network fix at 60.1234567, 24.5 with
                                            // 12.34 m at 12:05 gives "12:05:network:60.1235,
                                            // 24.5000, " then the accuracy label and "12.3m".
                                            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                                            DecimalFormat df = new DecimalFormat ("###0.0");
                                            DecimalFormat df2 = new DecimalFormat ("00.0000");
                                            // Formatting uses the default locale, so comma
                                            // separators and the Unicode minus sign are replaced
                                            // to keep dot decimals and an ASCII minus.
                                            editor.putString("Status_4Key",
                                                    res.getString(R.string.Motion_gps_status) +
                                                            currentDateandTime
                                                            + ":" + provider + ":"
                                                            + df2.format(latitude).replace(",", ".").replace("−", "-")
                                                            + ", " + df2.format(longitude).replace(",", ".").replace("−", "-")
                                                            + ", " + res.getString(R.string.accuracy_short) + df.format(accuracy)
                                                            + "m");
                                            // apply writes to disk asynchronously; readers in the
                                            // same process see the new values at once.
                                            editor.apply();
                                        }
                                        // Need update if bad location data
                                    } else { // network data not accurate enough
                                        // Handler binds to the calling thread's Looper. It must
                                        // exist before startRepeatingTask, whose first tick posts
                                        // through it.
                                        mHandler = new Handler();
                                        startRepeatingTask(); //  Wait for location updates
                                    }
                                } else { // network data old or inaccurate
                                    // Call GPS request, try location via a GPS satellite provider
                                    locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            MIN_TIME_BW_UPDATES,
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                                    // GPS is added alongside the still-registered network
                                    // listener. Whichever delivers a fix under 100 m first ends
                                    // both.
                                    mHandler = new Handler();
                                    startRepeatingTask(); //  Try to get GPS location updated
                                }
                            }
                        }
                        // Network provider disabled, use GPS only
                        else {
                            // GPS-only path: no last known fix is read, so accuracy stays 99999
                            // until a GPS callback arrives.
                            this.canGetLocation = true;
                            // GPS location provider
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            mHandler = new Handler();
                            startRepeatingTask(); // Start update timeout timer
                            Log.d("GPS2 Pos: ", " No network location permission!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("GPS2 Pos: ", " No location permission, error:" + e.getMessage());
                }
            }
        }
        // May be null, since it is set only from a last known network fix.
        return location;
    }

    //------------------------------------------------------------
    public void stopUsingGPS(){
        // Despite the name, removes this listener from all providers. Failures are logged and
        // ignored.
        if(locationManager != null){
            try{
                locationManager.removeUpdates(GPSTracker2.this);
                Log.d("GPS2 Pos: ", " removeUpdate done");
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("GPS2 Pos: "," removeUpdate error:" + e.getMessage());
            }
        }
    }

    protected double getLatitude(){
        // Refreshes only while the location field is non-null. It holds the newest fix, from
        // getLocation or onLocationChanged. The same holds for the other getters.
        if(location != null){
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }

    protected float getAccuracy(){
        if(location != null){
            accuracy = location.getAccuracy(); // meters
        }
        // return accuracy
        return accuracy;
    }

    protected double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }

    protected boolean canGetLocation() {
        return this.canGetLocation;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported.
        return null;
    }

    protected void showSettingsAlert(){
    }

    /**
     * Saves every non-zero fix whatever its accuracy. Only a fix under 100 m stops updates and the
     * timer; this is strictly less, unlike the 100 m allowed in getLocation.
     */
    @Override
    public void onLocationChanged(Location location) {

 // --- Read shared preferences data------
    sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();
    Resources res = mContext.getResources();       // Language handling
        // Initialize the location fields
        this.location = location; // the getters read the newest fix
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        locTime = location.getTime();
        provider = location.getProvider();
        Log.d("GPS2 Pos: ",provider + "=" + String.valueOf(latitude) +", " + String.valueOf(longitude)
                + ", accuracy=" + String.valueOf(accuracy)
                + ", old=" + String.valueOf((System.currentTimeMillis() - locTime)/1000) + "sec");
        if(latitude != 0 && longitude != 0 ) {
            // -------- Save location to shared preferences ----------------
            editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude));
            editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));
            editor.putFloat("LocAcc2Key", accuracy);
            editor.putLong("LocTime2Key", locTime);
            editor.putString("LocProvider2Key", provider);
            // Count time for status bar
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
            DecimalFormat df = new DecimalFormat ("###0.0");
            DecimalFormat df2 = new DecimalFormat ("00.0000");
            editor.putString("Status_4Key",
                    res.getString(R.string.Motion_gps_status)+
                            currentDateandTime + ":" + provider + ":" +
                            df2.format(latitude).replace(",",".").replace("−","-") + ", " +
                            df2.format(longitude).replace(",",".").replace("−","-") + ", " +
                            res.getString(R.string.accuracy_short) + df.format(accuracy) + "m");
            editor.apply();
        }
        // stop GPS if accuracy OK
        if(accuracy < 100){
            stopUsingGPS(); // Stop active gps update
            // If no timer was ever started, mHandler is null and the resulting exception is caught
            // in stopRepeatingTask.
            stopRepeatingTask();
        }

    }

    /**
     * Only GPS is tracked. Disabling it records 0, the same value as
     * LocationProvider.OUT_OF_SERVICE.
     */
    @Override
    public void onProviderDisabled(String provider) {

     // --- Read shared preferences data------
    sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("GPS2 Pos: "," onProviderDisabled: " + provider);
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
           editor.putInt("LocGPSstatusKey", LocationProvider.OUT_OF_SERVICE);
           editor.apply();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.d("GPS2 Pos: "," onProviderEnabled: " + provider);

    }

    /**
     * Stores the raw provider status for GPS only; other providers are just logged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
     // --- Read shared preferences data------
    sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("GPS2 Pos: "," onStatusChanged: " + provider + String.valueOf(status));
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
           editor.putInt("LocGPSstatusKey",status);
           editor.apply();
        }
    }

    // -----------------------------------------------
    // --- GPS status check timer -------
    // -----------------------------------------------
    Runnable mStatusChecker = new Runnable() {
        // The first tick runs synchronously in startRepeatingTask, later ones every second via
        // mHandler. On timeout the last values are saved under a looser 1000 m limit; the 99999
        // default keeps an unfilled position out.
        @Override
        public void run() {
     // --- Read shared preferences data------
    sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();
    Resources res = mContext.getResources();       // Language handling
            counter++;
            if (counter > 29) { // timeout after 30 ticks
                stopUsingGPS(); // Stop active gps update
                stopRepeatingTask();
                // Save location data to shared preferences if discovered and valid
                if(accuracy <= 1000 && latitude != 0 && longitude != 0) {
                    editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude));
                    editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));
                    editor.putFloat("LocAcc2Key", accuracy);
                    editor.putLong("LocTime2Key", locTime);
                    editor.putString("LocProvider2Key", provider);
                    // Count time for status
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                    DecimalFormat df = new DecimalFormat("###0.0");
                    DecimalFormat df2 = new DecimalFormat("00.0000");
                    editor.putString("Status_4Key", res.getString(R.string.Motion_gps_status) +
                            currentDateandTime + ":" + provider + ":" +
                            df2.format(latitude).replace(",", ".").replace("−", "-") + ", " +
                            df2.format(longitude).replace(",", ".").replace("−", "-") + ", " +
                            res.getString(R.string.accuracy_short) + df.format(accuracy) + "m");
                    editor.apply();
                } // end of lat, lon not null
                Log.d("GPS2 Pos: "," location request timeout");
            } else
            {
                // Re-posting itself keeps the timer alive; removing the pending post stops it.
                mHandler.postDelayed(mStatusChecker, 1 * 1000); //every x seconds
            }
            Log.d("GPS2 Pos: "," timer counter= "+ String.valueOf(counter));
        }
    };
    //------------------------------------------------------------
    private void startRepeatingTask() {
        // Reset so a restarted request gets the full timeout window.
        counter = 0;
        try {
            // The first tick runs on the caller's thread; exceptions from it are only printed.
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------
    private void stopRepeatingTask() {
        try{
            mHandler.removeCallbacks(mStatusChecker);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------
}
