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

public class GPSTracker extends Service implements LocationListener {
    private final Context mContext;
    private SharedPreferences sharedpreferences;
    private boolean disableNetwork = false;                        //Change for disable Network location provider

    protected boolean isGPSEnabled = false;        // flag for GPS status
    protected boolean isNetworkEnabled = false;    // flag for network status
    protected boolean canGetLocation = false;        // flag for GPS status

    private Location location;                    // location
    private double latitude;                    // latitude
    private double longitude;                    // longitude
    private float accuracy;                        // accuracy
    private String provider;                    // provider name
    private long locTime;                        // location time
    private String criteriaProvider;            // provider criteria

    /**
     * Zero time and zero distance request fixes as often as the provider delivers them.
     */
    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;                // Meter
    private long MIN_TIME_BW_UPDATES = 0;                            // Millisec

    protected LocationManager locationManager;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    protected Location getLocation() {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);

        Boolean accuracyTimeDistOK = true;
        Log.d("GPS Pos: ", "start getLocation");

        // Below API 16 or without fine location permission nothing is requested, canGetLocation
        // stays false and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN                                //--- Build min version Jelly Bean 4.1
                && ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (sharedpreferences.getBoolean("SportModeKey", true)) {
                MIN_TIME_BW_UPDATES = 0;
            } else MIN_TIME_BW_UPDATES = 0;

            try {
                // Start value 9999 m means "no fix yet". With no last known network location,
                // accuracy > 100 holds below, so GPS is started.
                accuracy = 9999;
                locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);            // getting GPS status
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);    // getting network status

                // When set, the GPS-only branch below is taken even if the network provider is on.
                if (disableNetwork) isNetworkEnabled = false;

                // Both providers are off. canGetLocation stays false and no timeout is started.
                if (!isGPSEnabled && !isNetworkEnabled) {				// no location provider is enabled
                    Log.d("GPS Pos: ", " No location permission!");
                } else if (isNetworkEnabled) {                                    // First get location from Network Provider
                    this.canGetLocation = true;

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null ) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);         // Get location from netwok
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            locTime = location.getTime();
                            provider = location.getProvider();

                            long timeDifference = System.currentTimeMillis() - locTime;
                            Log.d("GPS Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy) + ", old=" + String.valueOf(timeDifference / 1000) + "sec");

                            // True here means the cached fix is stale. Example: a fix 90 s old
                            // gives 90000 > 60000, so it is true; with no cached fix it stays true
                            // from its start value.
                            if (timeDifference > 60000) accuracyTimeDistOK = true;
                            else accuracyTimeDistOK = false;
                        }

                        // isNetworkEnabled is always true in this branch. GPS starts when the
                        // cached fix is missing or older than 60 s, or is worse than 100 m while
                        // GPS is enabled.
                        if ((isNetworkEnabled == false) || (accuracyTimeDistOK == true) || ((accuracy > 100 && isGPSEnabled == true))) { // If not gps manager, there are problems with the location or the enabled stop position (100) is not reached -> Start gps !
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            // Handler() binds to the calling thread's Looper, so getLocation must
                            // run on a thread that has one. Otherwise the exception is caught
                            // below and no location is requested.
                            mHandler = new Handler();                                           // Timeout Handler
                            startRepeatingTask();

                        }  else if ((accuracy > 100) && (accuracyTimeDistOK == false)) // network location not accurate enough and no GPS, only start the timeout timer
                        {
                            // Network updates from the request above keep running; only the 30 s
                            // timeout is added here.
                            mHandler = new Handler();                                           // Timeout Handler
                            startRepeatingTask();
                        } else if ((accuracy <= 100) && (accuracyTimeDistOK == false)){ //  we have right location and its ok, no more location polling needed.
                            // removeUpdates drops every request of this listener, the network one
                            // included.
                            stopUsingGPS();     // Stop updates (save battery)
                            if (latitude != 0.0 && longitude != 0.0) checkLocChange(location);
                        }

                    }
                } else {                                                          // No network provider -> Start GPS only !
                    // GPS-only start has no cached fix to check, so the timeout always runs.
                    this.canGetLocation = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    mHandler = new Handler();                                           // Timeout Handler
                    startRepeatingTask();
                    if (disableNetwork == false) Log.d("GPS Pos: ", " No network location permission!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GPS Pos: ", " No location permission, error:" + e.getMessage());
            }
        }
        return location;
    }

    public void stopUsingGPS() {                                    //Stop GPS Updates
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(GPSTracker.this);
                Log.d("GPS Pos: ", " removeUpdate done");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GPS Pos: ", " removeUpdate error:" + e.getMessage());
            }
        }
    }

    /**
     * The field location holds the newest fix, from getLocation or onLocationChanged. The same
     * holds for the getters below.
     */
    protected double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;                                        // return latitude
    }

    protected double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;                                       // return longitude
    }

    protected float getAccuracy() {
        if (location != null) {
            accuracy = location.getAccuracy();
        }
        return accuracy;                                       // return accuracy
    }

    protected String getProvider() {
        if (location != null) {
            provider = location.getProvider();
        }
        return provider;                                       // return provider
    }

    protected long getTime() {
        if (location != null) {
            locTime = location.getTime();
        }
        return locTime;                                       // return location time
    }

    protected boolean canGetLocation() {                        // function to check if a location provider could be used
        return this.canGetLocation;
    }

    /**
     * Asks the user to enable GPS/network: opens the system's location settings as a new task,
     * because the caller hands in the application context.
     */
    protected void showSettingsAlert() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returning null means this service cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);

        this.location = location;                                           // the getters read the newest fix
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        locTime = location.getTime();
        provider = location.getProvider();

        long timeDifference = System.currentTimeMillis() - locTime;
        Log.d("GPS Pos: ", provider + "="+ String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy) + ", old=" + String.valueOf(timeDifference/1000)+ "sec");

        // Every fix reaches checkLocChange; the accuracy limits inside decide what is stored.
        if  ((latitude != 0.0) && (longitude != 0.0)) checkLocChange(location);
        // Below 100 m both updates and the timeout end, so no more fixes arrive until getLocation
        // runs again.
        if (accuracy < 100) {                                               // Accuracy Okay, stop GPS if it is in use and stop repeat task

            stopUsingGPS();
            stopRepeatingTask();

        }

    }

    @Override
    public void onProviderDisabled(String providerName) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("GPS Pos: ", " onProviderDisabled: " + providerName);
        // Only the GPS provider status is stored, so the status shown reflects GPS alone.
        if (providerName.equals("gps")) {
            editor.putInt("LocGPSstatusKey", LocationProvider.OUT_OF_SERVICE);
            editor.apply();
        }
    }

    @Override
    public void onProviderEnabled(String providerName) {
        Log.d("GPS Pos: ", " onProviderEnabled: " + providerName);
    }

    @Override
    public void onStatusChanged(String providerName, int status, Bundle extras) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("GPS Pos: ", " onStatusChanged: " + providerName + String.valueOf(status));            //Status: 0:OUT_OF_SERVICE, 1:TEMPORARILY_UNAVAILABLE, 2:AVAILABLE
        if (providerName.equals("gps")) {
            // The raw status int is stored; onProviderDisabled writes OUT_OF_SERVICE to the same
            // key.
            editor.putInt("LocGPSstatusKey", status);    //show gps status only for locgpsstatus
            editor.apply();
        }
    }

//------- Code for GPS Timer
    private int counter = 0;
    private Handler mHandler;
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            counter = counter + 1;
            // The first run is synchronous and later runs come every 1000 ms. Run 1 at 0 s gives
            // counter 1 and run 30 at about 29 s gives 30, which stops both GPS and timer.
            if (counter > 29){      //30 Sec. reached, stop GPS and Timer ! no Pos found
                stopUsingGPS();
                stopRepeatingTask();
                Log.d("GPS Pos: "," location request timeout");
            } else mHandler.postDelayed(mStatusChecker, 1000);      /// Sec delay

            Log.d("GPS Pos: "," timer counter= "+ String.valueOf(counter));
        }
    };

    private void startRepeatingTask() {             // Timeout start
        // Resetting the counter restarts the full 30-run window each time a timeout is started.
        counter = 0;
        try {
            mStatusChecker.run();        // first run happens in the current thread
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopRepeatingTask()  {         // Timeout stop
        try {
            // mHandler is null if no timeout was ever started; the catch absorbs the resulting
            // exception.
            mHandler.removeCallbacks(mStatusChecker);
        }catch (Exception e){
        e.printStackTrace();
        }
    }

//-----  The Main Code ---------------------------------
    protected void checkLocChange(Location location) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = mContext.getResources();                    //get language resources

        double newlat = location.getLatitude();
        double newlong = location.getLongitude();
        float newAccuracy = location.getAccuracy();
        String newProvider = location.getProvider();
        long locTime = location.getTime();

        float locDiff = 0;

        Location locOld = new Location("");                                               // Compare actual location with the saved last location
        double oldLat = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));   // get old lati/long
        double oldLong = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));

        // Coordinates are kept as raw long bits because SharedPreferences has no double type. Zero
        // bits decode to 0.0, which is taken as "nothing saved yet". The first fix seeds the
        // reference, and locDiff stays 0.
        if (oldLat == 0) {
            editor.putLong("LocLatiKey", Double.doubleToLongBits(newlat));
            editor.putLong("LocLongKey", Double.doubleToLongBits(newlong));
            editor.apply();
            oldLat = newlat;       // for locDiff=0
            oldLong = newlong;
        }
        locOld.setLatitude(oldLat);
        locOld.setLongitude(oldLong);

        Location locAct = new Location("");
        locAct.setLatitude(newlat);
        locAct.setLongitude(newlong);

        // Any zero coordinate is treated as no fix, and the distance is forced to 0.
        if ( newlat != 0 && newlong !=0 && oldLat != 0 && oldLong !=0 ) locDiff = locOld.distanceTo(locAct);      // Distance of last location to actual
        else locDiff = 0;        //Lati oder longi is zero -> error (=> provider=!network)

        // ---Recording timestamp, which is shown in the status ---

        String dateString = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        long timeDifference = System.currentTimeMillis()-locTime;
        // A fix older than 60 s gets "??:??" instead of the current clock time.
        if (timeDifference > 60000) dateString = "??:??";                         // if location is older then 1min -> show ??:??

        // ---- Status text: status label, time, provider, latitude, longitude, accuracy

        DecimalFormat df = new DecimalFormat("###0.0");
        Log.d("GPS Pos: Loc.diff=", df.format(locDiff) + "m   ");

        DecimalFormat loc = new DecimalFormat("00.0000");
        // Separators and the Unicode minus are replaced so coordinates always show '.' and ASCII
        // '-' in any locale. Example: a German locale formats 48.1 as "48,1000", shown as
        // "48.1000".
        String posStatus = res.getString(R.string.Motion_gps_status) + dateString + ":" + newProvider +":" + loc.format(newlat).replace(",",".").replace("−","-") + ", " + loc.format(newlong).replace(",",".").replace("−","-") + ", " + res.getString(R.string.accuracy_short) + df.format(newAccuracy) + "m";
        editor.putString("Status_4Key", posStatus);
        editor.apply();

        // The saved reference point moves only on a jump over 400 m with accuracy under 200 m.
        // Smaller drifts are always measured against the same old point, so they can add up until
        // they cross 400 m.
        if (locDiff > MainActivity.LOCATION_LIMIT && newAccuracy < 200) {                             // Location changed more than ~400m and accuracy is < 200m

            dateString = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());   // full date string will shown in actions overview
            // Distances are added as whole meters. Example: 450.7 m adds 450 to both counters.
            int locDiffInt = (int) locDiff;
            // The last action entry is written only when GPS sensing is on and no panic alert is
            // active.
            if (sharedpreferences.getBoolean("SensorGpsUse_Key", true) && (sharedpreferences.getBoolean("PanicAlertKey", false) == false)) {
                editor.putString("LastActionKey", res.getString(R.string.Motion_gps_changed) + df.format(locDiff) + "m   " + dateString);
                editor.putString("LastActionModeKey", "LOCATION CHANGED");
            }                                       //last action overview

            int stepDistCount = sharedpreferences.getInt("StepDistCountKey", 0); //Saving the locatiob difference in stepdistance -> running done
            editor.putInt("StepDistCountKey", stepDistCount + locDiffInt);

            if (sharedpreferences.getBoolean("SportModeKey", true)) {      //sportmode running saving locatiob difference
                int sportModeDistance = sharedpreferences.getInt("SportModeDistanceKey", 0);
                editor.putInt("SportModeDistanceKey", sportModeDistance + locDiffInt);
            }

            editor.putLong("LocLatiKey", Double.doubleToLongBits(newlat));   //save last (actual) location
            editor.putLong("LocLongKey", Double.doubleToLongBits(newlong));
            editor.putFloat("LocAccKey", newAccuracy);
            editor.putLong("LocTimeKey", locTime);
            editor.putString("LocProviderKey", newProvider);
            editor.apply();

        }   //>400m -----------------------
//------------- Home Location  ****************************
        double homeLati = Double.longBitsToDouble(sharedpreferences.getLong("HomeLocLatiKey", 0));    // get Home Pos from Settings
        double homeLongi = Double.longBitsToDouble(sharedpreferences.getLong("HomeLocLongKey", 0));

        locOld.setLatitude(homeLati);                                                  // Check distance, actual location to HomeLocation
        locOld.setLongitude(homeLongi);

        float farHomeLoc = locOld.distanceTo(locAct);

        // Home counts within 200 m at accuracy under 200 m. With no home saved, the distance is
        // taken from 0,0.
        if (farHomeLoc < MainActivity.HOME_LOCATION_LIMIT && newAccuracy < 200) {//-----Home Loc is true (200m)------
            editor.putBoolean("HomeLocKey", true);                       //Home Location is true !

//--------Sportmode wird bei Homeloc=true abgeschaltet
            if (sharedpreferences.getBoolean("SportModeKey", true) && sharedpreferences.getBoolean("SportModeStopKey", true)) {              //Home.Loc in Sportmode, then sportmode off
				// Sport mode ends at home only after more than 400 m were run, so it does not stop
				// right at departure.
				if (sharedpreferences.getInt("SportModeDistanceKey", 0) > 400){ //Home Loc follow Sportmode 400m
                    // The setTimeKey value is copied to RestTimeSecKey when sport mode ends.
                    int rest = sharedpreferences.getInt("setTimeKey", 0);
                    editor.putBoolean("SportModeKey", false);                //Turn off Sportmode
                    editor.putBoolean("SportModeDisSensorsKey", false);
                    editor.putInt("RestTimeSecKey", rest);                      // show seperat Restime
                    String dateS = new SimpleDateFormat("d.MM, HH:mm").format(Calendar.getInstance().getTime());
                    editor.putString("SportModeDateKey", dateS);             // Save Sport Mode Date
                }
            }
            Log.d("GPS Pos: HomeLoc=true", "");
            editor.apply();
        } else {                                        // HOME LOC not true
            editor.putBoolean("HomeLocKey", false);
            Log.d("GPS Pos: HomeLoc=false", "");
            editor.apply();
        }
//------------------Sport Location ************************
        double sportLati = Double.longBitsToDouble(sharedpreferences.getLong("SportLocLatiKey", 0));  // get Sport Pos from Settings
        double sportLongi = Double.longBitsToDouble( sharedpreferences.getLong("SportLocLongKey", 0));

        locOld.setLatitude(sportLati);                                               // Check distance, actual location to Sport Location
        locOld.setLongitude(sportLongi);
        float farSportLoc = locOld.distanceTo(locAct);

        // The sport place uses a tighter 125 m radius.
        if (farSportLoc < MainActivity.SPORT_LOCATION_LIMIT && newAccuracy < 200) {    //----- Sport Loc is true (125m)-----
            editor.putBoolean("SportLocKey", true);                      // Sport Location is true !

//-------- Sportmode wird bei SportLoc=true abgeschaltet, wie bei Home Loc
            if (sharedpreferences.getBoolean("SportModeKey", true) && sharedpreferences.getBoolean("SportModeStopKey", true)) {  //Sport Loc in Sportmode, then sportmode off
				// At the sport place the run must exceed 250 m before sport mode ends.
				if (sharedpreferences.getInt("SportModeDistanceKey", 0) > 250){ //  Sport.Loc follow Sportmode 250m
					int rest = sharedpreferences.getInt("setTimeKey", 0);
					editor.putBoolean("SportModeKey", false);            //Turn off Sportmode
					editor.putBoolean("SportModeDisSensorsKey", false);
					editor.putInt("RestTimeSecKey", rest);                  // show seperat Restime
					String dateS = new SimpleDateFormat("d.MM, HH:mm").format(Calendar.getInstance().getTime());
					editor.putString("SportModeDateKey", dateS);         // Save Sport Mode Date
				}
            }
            Log.d("GPS Pos: SportLoc=true", "");
            editor.apply();
        }
        else {                                        // SPORT LOC not true
            editor.putBoolean("SportLocKey", false);                     //set Sport Location is false !
            Log.d("GPS Pos:SportLoc=false", "");
            editor.apply();
        }

//**************************************************       Monitoring Place 1 - 3
        if (sharedpreferences.getBoolean("Place_MonitoringOnKey", true) && sharedpreferences.getBoolean("onOffKey", true)) { //if Place Monitoring and Main switch are on

            String monitoringDate = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            double placeLati =0;
            double placeLongi =0;
            float placeRadius = 0;
            //****************** get saved place location from setting
            placeLati = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLatiKey", 0));
            placeLongi = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLongKey", 0));
            // Zero coordinates for the fix or the place mean no check; the stored state and
            // distance are left untouched.
            if (newlat != 0 && newlong !=0 && placeLati !=0 && placeLongi !=0) {        // Lati or long = 0 means no saved place locations

                locOld.setLatitude(placeLati);                                          // Check distance, actual location to Place 1 Location
                locOld.setLongitude(placeLongi);
                float farPlaceLoc = locOld.distanceTo(locAct);
                // The distance is stored on every valid fix, whether or not the state changes.
                editor.putFloat("Place1DistKey", farPlaceLoc);

                placeRadius= sharedpreferences.getFloat("Place1RadiusKey", 0);//get actual setting radius
                // Hysteresis band: the place counts as entered only below radius minus 50 m and
                // left only beyond radius plus 50 m, both with accuracy better than half the
                // radius. Between the bands the stored state is kept. Example: radius 300 enters
                // below 250 m with accuracy under 150 m.
                if ((farPlaceLoc < placeRadius-50) && (newAccuracy < (placeRadius * 0.5))) { // Place 1 is true but only if the accuracy is better than the radius

                    // The status text is written only on a change of state. The default false
                    // makes the very first entry produce an arrive message.
                    if (sharedpreferences.getBoolean("Place1LocKey", false) == false) {
                        editor.putString("Place1StatusKey", res.getString(R.string.Homeloc_arrive_in) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_1 come in");
                    }
                    editor.putBoolean("Place1LocKey", true);                       //Place1 is true !
                } else if (((farPlaceLoc > placeRadius + 50) && (newAccuracy < (placeRadius * 0.5))) || farPlaceLoc > (placeRadius*5)) { // too far from Place or GPS signal too weak

                    // The default true here makes the very first exit, with no stored state,
                    // produce a leave message.
                    if (sharedpreferences.getBoolean("Place1LocKey", true)) {
                        editor.putString("Place1StatusKey", res.getString(R.string.Homeloc_move_off) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_1 go out");
                    }
                    editor.putBoolean("Place1LocKey", false);                       //Set Place1 is false !
                }
            }
//**************************************************************          Place 2
            placeLati = Double.longBitsToDouble(sharedpreferences.getLong("Place2LocLatiKey", 0));     // get saved location
            placeLongi = Double.longBitsToDouble(sharedpreferences.getLong("Place2LocLongKey", 0));
            if (newlat != 0 && newlong !=0 && placeLati !=0 && placeLongi !=0) {           // Check lati or long = 0, if then no saved locations

                locOld.setLatitude(placeLati);                                              // Check distance, actual location to Place 2 Location
                locOld.setLongitude(placeLongi);
                float farPlaceLoc = locOld.distanceTo(locAct);
                editor.putFloat("Place2DistKey", farPlaceLoc);

                placeRadius= sharedpreferences.getFloat("Place2RadiusKey", 0);//get actual setting radius
                if ((farPlaceLoc < placeRadius - 50) && (newAccuracy < (placeRadius * 0.5))) { // Place 2 is true, but only if the accuracy is better than the radius

                    if (sharedpreferences.getBoolean("Place2LocKey", false) == false) {
                        editor.putString("Place2StatusKey", res.getString(R.string.Homeloc_arrive_in) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_2 come in");
                    }
                    editor.putBoolean("Place2LocKey", true);                       //Place2 is true !
                } else if (((farPlaceLoc > placeRadius + 50) && (newAccuracy < (placeRadius * 0.5))) || farPlaceLoc > (placeRadius * 5)) {  // too far from Place or GPS signal too weak

                    if (sharedpreferences.getBoolean("Place2LocKey", true)) {
                        editor.putString("Place2StatusKey", res.getString(R.string.Homeloc_move_off) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_2 go out");
                    }
                    editor.putBoolean("Place2LocKey", false);                       //Set Place2 is false !
                }
            }
//**************************************************************       Place 3
            placeLati = Double.longBitsToDouble(sharedpreferences.getLong("Place3LocLatiKey", 0));
            placeLongi = Double.longBitsToDouble( sharedpreferences.getLong("Place3LocLongKey", 0));
            if (newlat != 0 && newlong !=0 && placeLati !=0 && placeLongi !=0) {      // Check lati or long = 0, if then no saved locations

                locOld.setLatitude(placeLati);                                        // Check distance, actual location to Place3 Location
                locOld.setLongitude(placeLongi);
                float farPlaceLoc = locOld.distanceTo(locAct);
                editor.putFloat("Place3DistKey", farPlaceLoc);       // Save distance

                placeRadius= sharedpreferences.getFloat("Place3RadiusKey", 0);     //get actual setting radius
                if ((farPlaceLoc < placeRadius - 50) && (newAccuracy < (placeRadius * 0.5))) { // Place 3 is true, but only if the accuracy is better than the radius

                    if (sharedpreferences.getBoolean("Place3LocKey", false) == false) {
                        editor.putString("Place3StatusKey", res.getString(R.string.Homeloc_arrive_in) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_3 come in");
                    }
                    editor.putBoolean("Place3LocKey", true);       //Place3 is true !
                } else if ((farPlaceLoc > placeRadius + 50) && (newAccuracy < (placeRadius * 0.5)) || farPlaceLoc > (placeRadius * 5)) { // more than 50 meters outside and accuracy must be good or it is more than 5 times the radius away, then place 3 is not true !

                    if (sharedpreferences.getBoolean("Place3LocKey", true)) {
                        editor.putString("Place3StatusKey", res.getString(R.string.Homeloc_move_off) + monitoringDate);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_3 go out");
                    }
                    editor.putBoolean("Place3LocKey", false);                       //Set Place3 is false !
                }
            }
            // A single apply commits all three places together.
            editor.apply();
        }
    }
}
