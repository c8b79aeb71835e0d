/*
 * Drives the main screen of a countdown-and-alert app, and defines the preference keys and codes
 * it shares with the rest of the package. All settings and run state live in one private
 * SharedPreferences file: dialog handlers write to it and a Handler-driven Runnable reads it back
 * every mInterval ms to redraw the countdown through refreshView. onCreate binds the views and,
 * unless the terms screen must come first, makes sure the AlarmReceiver and AlarmReceiverMoni
 * broadcasts are scheduled when the switch is on. onCreate then starts a chain of
 * runtime-permission requests that onRequestPermissionsResult carries forward one step at a time.
 * onResume must run before anything posts to mHandler, because it creates that Handler and starts
 * the refresh loop, which onStop and onDestroy end.
 */
package com.selredor.midi;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds the key strings and numeric codes as protected static constants, so other classes in the
 * package can name the same entries, next to the activity state and the click handlers named by
 * the layout. Instance fields hold view references and scratch values only; anything that must
 * outlive the activity goes through the preference file.
 */
public class MainActivity extends AppCompatActivity {

    // DEMO (=true): demo mode
    protected static final boolean DEMO = false ;

    // TEST (=true) will activate all TEST functions
    protected static final boolean TEST = false ;

    protected static final float LOCATION_LIMIT = 400.0f;

    protected static final float HOME_LOCATION_LIMIT = 200.0f;

    protected static final float SPORT_LOCATION_LIMIT = 125.0f;


    /**
     * Name of the single preference file every method here opens in MODE_PRIVATE. All keys below
     * share this one namespace, so changing this string would make the app start from an empty
     * file and default values.
     */
    protected static final String mypreference = "SelreDor_midi_SP_V1" ;

    /**
     * Read with the default false when deciding whether to show TermsActivity, but with the
     * default true when deciding whether to ask for permissions. A missing key therefore both
     * opens the terms screen and lets the permission chain start.
     */
    protected static final String TermsAgreed = "TermsAgreedKey" ;

    /**
     * Set to true whenever onCreate schedules AlarmReceiver itself and whenever the switch is
     * turned on.
     */
    protected static final String BackgroundServiceDone = "BackgroundServiceDoneKey" ;   // true: background service started

    /**
     * Full countdown length in seconds. setDelay stores it as h*3600+m*60, and switch-on,
     * switch-off and manual reset copy it into RestTimeSec to restart the count.
     */
    protected static final String SetTime = "setTimeKey" ;

    /**
     * Both pause bounds are stored as text in the form H:MM, for example 7:05 or 22:30, exactly as
     * the time pickers write them. StartPause and EndPause split them on the colon to preset the
     * picker, so a value without a colon cannot be read back.
     */
    protected static final String StartPauseTime = "startPauseTimeKey" ;
    protected static final String EndPauseTime = "endPauseTimeKey" ;
    /**
     * Switch state. The default differs by caller: onCreate uses true when checking the schedule,
     * and panic also uses true, while the refresh loop, refreshView callers and the toggle use
     * false.
     */
    protected static final String OnOff = "onOffKey" ;
    /**
     * Seconds left on the countdown, as drawn by the refresh loop. The value may be zero or
     * negative, which refreshView shows with a leading minus sign.
     */
    protected static final String RestTimeSec = "RestTimeSecKey" ;
    /**
     * setDelay writes the same value here as into SetTime and RestTimeSec, so all three agree
     * right after a save.
     */
    protected static final String MinRestTimeSec = "MinRestTimeSecKey" ;
    protected static final String StepCountFirstStart = "stepCountFirsStartKey" ; // step count of first start adjusting
    protected static final String StepCountStart = "StepCountStartKey" ;
    protected static final String StepCount = "StepCountKey" ;
    protected static final String StepDistCount = "StepDistCountKey" ;

    /**
     * Availability flags for each sensor. setMode reads them with the default true and only turns
     * on the matching use flag when the sensor counts as available.
     */
    protected static final String SensorAccAvail = "SensorAccAvail_Key" ;
    protected static final String SensorGyroAvail = "SensorGyroAvail_Key" ;
    protected static final String SensorStepAvail = "SensorStepAvail_Key" ;
    protected static final String SensorGpsAvail = "SensorGpsAvail_Key" ;

    /**
     * Use flags written by setMode. Manual mode clears the acceleration, gyro and GPS flags, and
     * motion mode sets each one whose sensor is available. The step-sensor use flag is not touched
     * there.
     */
    protected static final String SensorAccUse = "SensorAccUse_Key" ;
    protected static final String SensorGyroUse = "SensorGyroUse_Key" ;
    protected static final String SensorStepUse = "SensorStepUse_Key" ;
    protected static final String SensorStepReg = "SensorStepReg_Key" ;   // true: step counter is registerd -> step time counter
    protected static final String SensorGpsUse = "SensorGpsUse_Key" ;
    protected static final String SensorSensitivity = "SensorSensitivity_Key" ;

    /**
     * Per-contact enables for call, SMS, location and battery messages. onCreate ORs the three
     * SMS, location and call flags, each defaulting to true, to decide whether any runtime
     * permission must be requested.
     */
    protected static final String Ena1Call = "Ena1CallKey" ;
    protected static final String Ena1SMS = "Ena1SMSKey" ;
    protected static final String Ena1Loc = "Ena1LocKey" ;
    protected static final String Ena1Bat = "Ena1BatKey" ;
    protected static final String Ena1Spare = "Ena1SpareKey" ;

    protected static final String Ena2Call = "Ena2CallKey" ;
    protected static final String Ena2SMS = "Ena2SMSKey" ;
    protected static final String Ena2Loc = "Ena2LocKey" ;
    protected static final String Ena2Bat = "Ena2BatKey" ;
    protected static final String Ena2Spare = "Ena2SpareKey" ;

    protected static final String Ena3Call = "Ena3CallKey" ;
    protected static final String Ena3SMS = "Ena3SMSKey" ;
    protected static final String Ena3Loc = "Ena3LocKey" ;
    protected static final String Ena3Bat = "Ena3BatKey" ;
    protected static final String Ena3Spare = "Ena3SpareKey" ;

    protected static final String EnableCallPhone = "EnableCallPhone_Key" ;
    protected static final String EnableSend_SMS = "EnableSend_SMS_Key" ;
    protected static final String EnableSendLoc = "EnableSendLocKey" ;
    protected static final String EnableNotif = "EnableNotifKey" ;
    protected static final String EnableNotifAction = "EnableNotifActionKey" ;
    protected static final String EnableVibrate = "EnableVibrateKey" ;
    protected static final String EnableDogBark = "EnableDogBarkKey" ;
    protected static final String EnableUseDrawOver = "EnableUseDrawOverKey" ;

    /**
     * Appended after the app label in the toolbar title by onCreate. onResume then sets the title
     * to the label alone, so the name shows only until the first resume.
     */
    protected static final String DogName = "dogNameKey" ;

    protected static final String Password = "PasswordKey" ;
    protected static final String PasswordLocked = "PasswordLockedKey" ;  // true = good password transfered - pw request not needed

    /**
     * The total counter and the three per-contact counters are zeroed together on switch-on, on
     * saving a new delay and on manual reset. The panic button zeroes only the three per-contact
     * counters.
     */
    protected static final String AlarmCounter = "AlarmCounterKey" ;
    protected static final String Alarm1Counter = "Alarm1CounterKey" ;
    protected static final String Alarm2Counter = "Alarm2CounterKey" ;
    protected static final String Alarm3Counter = "Alarm3CounterKey" ;
    protected static final String Alarm1Delay = "Alarm1DelayKey" ;
    protected static final String Alarm2Delay = "Alarm2DelayKey" ;
    protected static final String Alarm3Delay = "Alarm3DelayKey" ;

    /**
     * Text status line written on switch-on and switch-off as a resource string followed directly
     * by a time stamp.
     */
    protected static final String AlarmRecStatus = "AlarmRecStatusKey" ;
    protected static final String AlarmRecPrevTime = "alarmRecPrevTimeKey" ;
    protected static final String AlarmRecLifeCounter = "alarmRecLifeCounterKey" ;
    protected static final String AlarmRecFirstStart = "alarmRecFirsStartKey" ;
    protected static final String AlarmRecFirstStart2 = "alarmRecFirsStart2Key" ; // true = 2nd time of first start (when restTime = 0)
    protected static final String AlarmRecLongestTimeDiff = "alarmLongestTimeDiffKey" ;
    /**
     * Cleared to false on every switch-on together with AlarmRecFirstStart2.
     */
    protected static final String AlarmRecToggleBit = "AlarmRecToggleBitKey" ;

    /**
     * Written by manual reset: LastAction gets the localised text plus time, and LastActionMode
     * gets a fixed tag.
     */
    protected static final String LastAction = "LastActionKey" ;
    protected static final String LastActionMode = "LastActionModeKey" ;

    protected static final String FreeMessage = "freeMessageKey" ;

    protected static final String OwnMessage1 = "ownMessage1Key" ;
    protected static final String OwnMessage2 = "ownMessage2Key" ;

    protected static final String Message = "messageKey" ;
    protected static final String Phone = "phoneKey" ;
    /**
     * Only the value 1 counts as manual in onResume; 0, 2 or any other value makes the mode button
     * show the motion label. setMode stores 1 or 2.
     */
    protected static final String ResetMode = "ResetModeKey" ;  // 1: manual ; 2: motion

    protected static final String PictureSelected = "PictureSelectedKey" ;

    /**
     * When SportMode reads true, manual reset restarts from SportModeSetTime instead of SetTime,
     * and the refresh loop never shows the pause colours. Both reads default to true, so a missing
     * key counts as sport mode there.
     */
    protected static final String EnableSportMode = "EnableSportModeKey" ;
    protected static final String SportMode = "SportModeKey" ;
    protected static final String SportModeTime = "SportModeTimeKey" ;
    protected static final String SportModeStop = "SportModeStopKey" ;  // 0: off - 1 wait, GPS - 2: button pressed - 3: timer
    protected static final String SportModeDisSensors = "SportModeDisSensorsKey" ;  // true :  disable sensors for sport mode
    protected static final String SportModeSetTime = "SportModeSetTimeKey" ;
    protected static final String SportModeDate = "SportModeDateKey" ;
    protected static final String SportModeDistance = "SportModeDistanceKey" ;
    protected static final String SportModeSteps = "SportModeStepsKey" ;

    /**
     * Switch-on stores LocLati and LocLong with putLong. Any reader of these two keys must use
     * getLong, because SharedPreferences throws ClassCastException when a value is fetched with a
     * getter of another type.
     */
    protected static final String LocLati = "LocLatiKey" ;
    protected static final String LocLong = "LocLongKey" ;
    protected static final String LocAcc = "LocAccKey" ;
    protected static final String LocTime = "LocTimeKey" ;
    protected static final String LocProvider = "LocProviderKey" ;
    protected static final String LocGPSstatus = "LocGPSstatusKey" ;

    protected static final String LocAcc2 = "LocAcc2Key" ;

    protected static final String LocLati2 = "LocLati2Key" ;
    protected static final String LocLong2 = "LocLong2Key" ;
    protected static final String LocTime2 = "LocTime2Key" ;
    protected static final String LocProvider2 = "LocProvider2Key" ;
    protected static final String LocGPSstatus2 = "LocGPSstatus2Key" ;

    protected static final String SportLocLati = "SportLocLatiKey" ;
    protected static final String SportLocLong = "SportLocLongKey" ;
    protected static final String SportLoc = "SportLocKey" ;
    protected static final String HomeLoc = "HomeLocKey" ;
    protected static final String HomeLocLati = "HomeLocLatiKey" ;
    protected static final String HomeLocLong = "HomeLocLongKey" ;
    protected static final String HomeLocNavi = "HomeLocNaviKey" ;  // rest time when route home starts (=MinRestTimeSec) : 0 - none

    /**
     * setDelay clears this status line to an empty string when a new delay is saved.
     */
    protected static final String Status_1 = "Status_1Key" ;
    protected static final String Status_2 = "Status_2Key" ;
    protected static final String Status_3 = "Status_3Key" ;
    protected static final String Status_4 = "Status_4Key" ;
    protected static final String Status_5 = "Status_5Key" ;

    protected static final String DoNotDisturbMode = "DoNotDisturbModeKey" ;
    /**
     * Read by doAlert with the default true, so a missing key gives the short single pulse instead
     * of the long pattern.
     */
    protected static final String SilentMode = "SilentModeKey" ;
    /**
     * Read with the default true in onCreate; when true, onCreate asks Sub.doShowLowBatAlert to
     * show its alert at start.
     */
    protected static final String BatLowAlarm = "BatLowAlarmKey" ;
    protected static final String BatLowAlarmCounter = "BatLowAlarmCounterKey" ;
    protected static final String BatLowLimit = "BatLowLimitKey" ;

    protected static final String EnableBatLowSMS = "EnableBatLowSMSKey" ;
    protected static final String MessageBat = "messageBatKey" ;

    protected static final String AirPlaneMode = "AirPlaneModeKey" ;
    /**
     * Set true by the panic button and cleared on every switch-on and switch-off.
     */
    protected static final String PanicAlert = "PanicAlertKey" ;
    /**
     * Decides how panic behaves: false (the default) fires at once, while true first asks for
     * confirmation in a dialog.
     */
    protected static final String PanicAlertAck = "PanicAlertAckKey" ;

    protected static final String DayOfMonth = "DayOfMonthKey" ;   // day when app is installed - used to check if 1st day of month
    protected static final String MonthOfYear = "MontfOfYearKey" ;   // month when app is installed - used to check if 1st day of year

    /**
     * This single flag gates the CALL_PHONE step in onResume and in getPermissionToCallPhone.
     * onCreate's own check looks at the three per-contact call enables instead.
     */
    protected static final String CallFriend1 = "CallFriend1Key" ; // switch per call icon
    /**
     * Read with the default true by onResume to show or hide the remoteOn label.
     */
    protected static final String RemoteSmsOn = "RemoteSmsOnKey" ; // Remote SMS service is used
    protected static final String Display_status_lines = "Display_status_linesKey" ; // true: display status_lines (NOT used)

    protected static final String Pos_x = "Pos_xKey" ;
    protected static final String Pos_y = "Pos_yKey" ;
    protected static final String Pos_z = "Pos_zKey" ;

    protected static final String Pos2_x = "Pos2_xKey" ;
    protected static final String Pos2_y = "Pos2_yKey" ;
    protected static final String Pos2_z = "Pos2_zKey" ;

    protected static final String Place_Away = "Place_AwayKey" ; // true: obvious away - otherwise even already home
    protected static final String Place_AwayTimeAct = "Place_AwayTimeActKey" ; // true: time action is activ - Not true when already warned or after reset
    protected static final String Place_MonitoringOn = "Place_MonitoringOnKey" ; // true: monitor place even when at home
    protected static final String Place_MaxTimeSet = "Place_MaxTimeSetKey" ; // saved setTime: use to set back when not away
    protected static final String Place_Alarm1 = "Place_Alarm1Key" ;
    protected static final String Place_Alarm2 = "Place_Alarm2Key" ;
    protected static final String Place_Alarm3 = "Place_Alarm3Key" ;
    protected static final String Place_EnableAlarm1 = "Place_EnableAlarm1Key" ;
    protected static final String Place_EnableAlarm2 = "Place_EnableAlarm2Key" ;
    protected static final String Place_EnableAlarm3 = "Place_EnableAlarm3Key" ;

    protected static final String Place1Loc = "Place1LocKey" ;
    protected static final String Place1LocLati = "Place1LocLatiKey" ;
    protected static final String Place1LocLong = "Place1LocLongKey" ;
    protected static final String Place1Name = "Place1NameKey" ;
    protected static final String Place1Radius = "Place1RadiusKey" ;
    protected static final String Place1Dist = "Place1DistKey" ;
    protected static final String Place1Status = "Place1StatusKey" ; // 0: unknown 1: outside, 2: inside

    protected static final String Place2Loc = "Place2LocKey" ;
    protected static final String Place2LocLati = "Place2LocLatiKey" ;
    protected static final String Place2LocLong = "Place2LocLongKey" ;
    protected static final String Place2Name = "Place2NameKey" ;
    protected static final String Place2Radius = "Place2RadiusKey" ;
    protected static final String Place2Dist = "Place2DistKey" ;
    protected static final String Place2Status = "Place2StatusKey" ; // 0: unknown 1: outside, 2: inside

    protected static final String Place3Loc = "Place3LocKey" ;
    protected static final String Place3LocLati = "Place3LocLatiKey" ;
    protected static final String Place3LocLong = "Place3LocLongKey" ;
    protected static final String Place3Name = "Place3NameKey" ;
    protected static final String Place3Radius = "Place3RadiusKey" ;
    protected static final String Place3Dist = "Place3DistKey" ;
    protected static final String Place3Status = "Place3StatusKey" ; // 0: unknown 1: outside, 2: inside

    // ***********************************************************************************************
    // Alarm receiver delays
    //
    protected static final int ALARMRECEIVER_DELAY_NORMAL = 60*1000 ; // 60sec: normal processing cycle
    protected static final int ALARMRECEIVER_DELAY_SPORT = 60*1000 ;  // 60sec: processing cycle in sport mode
    protected static final int ALARMRECEIVER_DELAY_PAUSE = 120*1000 ;  // 120sec: min. processing cycle during pause

    // ***********************************************************************************************

    protected static final int FLIC_ACTION_NONE = 0 ;   // FLIC button is ignored
    protected static final int FLIC_ACTION_RESET = 1 ;
    protected static final int FLIC_ACTION_ALARM = 2 ;
    protected static final int FLIC_ACTION_BARKING = 3 ;
    protected static final int FLIC_ACTION_SIREN = 4 ;
    protected static final int FLIC_ACTION_OWN_SOUND = 5 ;
    protected static final int FLIC_ACTION_OUTDOOR = 9 ;
    protected static final int FLIC_ACTION_SEND_SMS1 = 11 ;
    protected static final int FLIC_ACTION_SEND_CALL1 = 21 ;
    protected static final int FLIC_ACTION_NAVIGATE_HOME = 30 ;

    // PREFERENCES
    //

    protected static final String FlicAppInstalled = "FlicAppInstalledKey" ;     // true: flic button app is installed
    protected static final String FlicButtonConnected = "FlicButtonConnectedKey" ;  // true: flic button is connected to system
    protected static final String FlicButtonGrabbed = "FlicButtonGrabbedKey" ;  // true: flic button is grabbed by micro-WD
    protected static final String FlicButtonName = "FlicButtonNameKey" ;
    protected static final String FlicButtonColor = "FlicButtonColorKey" ;
    protected static final String FlicButtonSingleClick = "FlicButtonSingleClickKey" ;
    protected static final String FlicButtonDoubleClick = "FlicButtonDoubleClickKey" ;
    protected static final String FlicButtonLongClick = "FlicButtonLongClickKey" ;
    protected static final String FlicButton_last_click = "FlicButton_last_clickKey" ;
    protected static final String FlicButton_click_counter = "FlicButton_click_counterKey" ; // click counter (increased each button press)
    protected static final String FlicButtonOn = "FlicButtonOnKey" ; // on/off for Flic button

    protected static final String FlicButtonOwnSoundUri = "FlicButtonOwnSoundUriKey" ; // bark file Uri (selected by user)

    protected static final String FlicButton2_outdoorSound = "FlicButton2_outdoorSoundKey" ; // outdoor sound before and after barking

    protected static final String FlicButton2Connected = "FlicButton2ConnectedKey" ;    // true: 2nd button is connected to system
    protected static final String FlicButton2Grabbed = "FlicButton2GrabbedKey" ;    // true: 2nd button is grabbed by micro-WD
    protected static final String FlicButton2Name = "FlicButton2NameKey" ;
    protected static final String FlicButton2Color = "FlicButton2ColorKey" ;
    protected static final String FlicButton2UpClick = "FlicButton2UpClickKey" ;
    protected static final String FlicButton2DownClick = "FlicButton2DownClickKey" ;
    protected static final String FlicButton2_last_click = "FlicButton2_last_clickKey" ;
    protected static final String FlicButton2_click_counter = "FlicButton2_click_counterKey" ;

    protected static final String Name1 = "Name1Key" ;
    protected static final String Name2 = "Name2Key" ;
    protected static final String Name3 = "Name3Key" ;
    protected static final String Phone1 = "Phone1Key" ;
    protected static final String Phone2 = "Phone2Key" ;
    protected static final String Phone3 = "Phone3Key" ;

    protected static final String Spare1Integer = "Spare1IntegerKey" ;
    protected static final String Spare2Integer = "Spare2IntegerKey" ;
    protected static final String Spare1String = "Spare1StringKey" ;
    protected static final String Spare2String = "Spare2StringKey" ;
    protected static final String Spare1Boolean = "Spare1BooleanKey" ;
    protected static final String Spare2Boolean = "Spare2BooleanKey" ;

    // Notification management
    //
    protected static final String NotifLine1 = "NotifLine1Key" ;
    protected static final String NotifLine2 = "NotifLine2Key" ;
    protected static final String NotifLine3 = "NotifLine3Key" ;
    protected static final String NotifLine4 = "NotifLine4Key" ;
    protected static final String NotifLine5 = "NotifLine5Key" ;

    // Remote SMS
    //
    protected static final String RemoteSms_enableReqAll = "RemoteSms_enableReqAllKey" ;   // request SMS is allowed for all numbers
    protected static final String RemoteSms_enablePmOnOffAll = "RemoteSms_enablePmOnOffAllKey" ; // PM On/Off SMS is allowed for all numbers
    protected static final String RemoteSms_enableWdOnOffAll = "RemoteSms_enableWdOnOffAllKey" ; // WD On/Off SMS is allowed for all numbers
    protected static final String RemoteSms_req_SMS_code = "RemoteSms_req_SMS_codeKey" ;     // if not empty send this SMS back instead of normal SMS
    protected static final String RemoteSms_req_phoneNo = "RemoteSms_req_phoneNoKey" ;      // phone number for request SMS
    protected static final String RemoteSms_req_wait_user = "RemoteSms_req_wait_userKey" ;      // is waiting for user response for request SMS authorization
    protected static final String RemoteSms_req_counter = "RemoteSms_req_counterKey" ;     // counter of request SMS received in one session
    protected static final String RemoteSms_last_req = "RemoteSms_last_reqKey" ;       // last request SMS received (until not used)
    protected static final String RemoteSms_last_PmOnOff = "RemoteSms_last_PmOnOffKey" ;       // last On/Off SMS received (until not used)
    protected static final String RemoteSms_last_WdOnOff = "RemoteSms_last_WdOnOffKey" ;       // last wd On/Off SMS received (until not used)
    protected static final String RemoteSms_req_wait_user_time = "RemoteSms_req_wait_user_timeKey" ;      // time when user wait timer started
    protected static final String RemoteSms_req_wait_user_timer = "RemoteSms_req_wait_user_timerKey" ;      // seconds user wait timer is expired - to time out broadcaster

    protected static final String RemoteSms_PmOnOff_OnCode = "RemoteSms_PmOnOff_OnCodeKey" ;   // Remote SMS code for Alarm Receiver PM On
    protected static final String RemoteSms_PmOnOff_OffCode = "RemoteSms_PmOnOff_OffCodeKey" ; // Remote SMS code for Alarm Receiver PM Off
    protected static final String RemoteSms_PmOnOff_counter = "RemoteSms_PmOnOff_counterKey" ; // counter for Alarm Receiver PM On/Off code
    protected static final String RemoteSms_enablePmOnOff1 = "RemoteSms_enablePmOnOff1Key" ; // Remote SMS On/Off for friend1 Phone number allowed
    protected static final String RemoteSms_enablePmOnOff2 = "RemoteSms_enablePmOnOff2Key" ; // Remote SMS On/Off for friend2 Phone number allowed
    protected static final String RemoteSms_enablePmOnOff3 = "RemoteSms_enablePmOnOff3Key" ; // Remote SMS On/Off for friend3 Phone number allowed
    protected static final String RemoteSms_enablePmOn = "RemoteSms_enablePmOnKey" ; // Remote SMS On for all Phone numbers allowed
    protected static final String RemoteSms_enablePmOff = "RemoteSms_enablePmOffKey" ; // Remote SMS Off for all Phone numbers allowed

    protected static final String RemoteSms_enableReqPause = "RemoteSms_enableReqPauseKey" ;  // during pause interval do not enable Remote SMS ("silent time") - This will be used to additional lock the user reset SMS
    protected static final String RemoteSms_enableReq1 = "RemoteSms_enableReq1Key" ;     // Request SMS is allowed from friend1 phone number and send only SMS back
    protected static final String RemoteSms_enableReq2 = "RemoteSms_enableReq2Key" ;     // Request SMS is allowed from friend2 phone number and send only SMS back
    protected static final String RemoteSms_enableReq3 = "RemoteSms_enableReq3Key" ;     // Request SMS is allowed from friend3 phone number and send only SMS back

    protected static final String RemoteSms_WdOnOff_OnCode = "RemoteSms_WdOnOff_OnCodeKey" ;   // Remote SMS code for WD On code for phone numbers in "Ena", disable when empty/not allowed
    protected static final String RemoteSms_WdOnOff_OffCode = "RemoteSms_WdOnOff_OffCodeKey" ; // Remote SMS code for WD Off code for phone numbers in "Ena", disable when empty/not allowed
    protected static final String RemoteSms_WdOnOff_counter = "RemoteSms_WdOnOff_counterKey" ; // counter for WD On/Off code

    protected static final String RemoteSms_enableWdOnOff1 = "RemoteSms_enableWdOnOff1Key" ; // Remote SMS On/Off for friend1 Phone number for WD On/Off
    protected static final String RemoteSms_enableWdOnOff2 = "RemoteSms_enableWdOnOff2Key" ; // Remote SMS On/Off for friend2 Phone number for WD On/Off
    protected static final String RemoteSms_enableWdOnOff3 = "RemoteSms_enableWdOnOff3Key" ; // Remote SMS On/Off for friend3 Phone number for WD On/Off
    protected static final String RemoteSms_enableWdOn = "RemoteSms_enableWdOnKey" ; // Remote SMS WD On for all Phone numbers allowed
    protected static final String RemoteSms_enableWdOff = "RemoteSms_enableWdOffKey" ; // Remote SMS WD Off for all Phone numbers allowed

    // Request codes
    //
    private static final int REQUEST_EXIT = 999 ;
    /**
     * Request codes must differ from each other and from SEND_SMS_PERMISSIONS_REQUEST (1), because
     * onRequestPermissionsResult uses them to know which step of the permission chain answered.
     * REQUEST_EXIT tags the terms screen started for a result.
     */
    private static final int RECEIVE_SMS_PERMISSIONS_REQUEST = 20 ;
    private static final int WRITE_EXT_PERMISSIONS_REQUEST = 11 ;
    private static final int ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST = 10 ;
    private static final int CALL_PHONE_PERMISSIONS_REQUEST = 3 ;

    // ***********************************************************************************************

    protected static final int Display_status_lines_code = 2310 ;

    /**
     * Broadcast action names. registerSmsReceivers filters only on WD_ACTION_SMS_SENT and
     * WD_ACTION_SMS_DELIVERED; the two variants ending in 2 are not registered in this class.
     */
    protected static final String WD_ACTION_SMS_SENT = "SELREDOR_MIDI_SMS_SENT" ;
    protected static final String WD_ACTION_SMS_SENT2 = "SELREDOR_MIDI_SMS_SENT2" ;
    protected static final String WD_ACTION_SMS_DELIVERED = "SELREDOR_MIDI_SMS_DELIVERED" ;
    protected static final String WD_ACTION_SMS_DELIVERED2 = "SELREDOR_MIDI_SMS_DELIVERED2" ;
    // One instance of each SMS receiver, so that unregisterReceiver finds the one registered before
    private static final SMSsendBroadReceiver smsSentReceiver = new SMSsendBroadReceiver();
    /**
     * Being static, one receiver object per process serves every MainActivity instance.
     * Registration and removal both go through the application context, so the switch-off handler
     * can remove what an earlier instance registered.
     */
    private static final SMSdeliveryBroadReceiver smsDeliveredReceiver = new SMSdeliveryBroadReceiver();

    protected static final int NOTIFICATION_NR_MAIN = 1908 ;
    protected static final int NOTIFICATION_NR_FALL = 1908 ;
    protected static final int NOTIFICATION_NR_BACK = 1909 ;

    protected static final int NOTIF_RECEIVER_RESET = 1 ;
    protected static final int NOTIF_RECEIVER_CALL_ICE = 2 ;
    protected static final int NOTIF_RECEIVER_NO_FALLING = 3 ;


    /**
     * View references bound in onCreate. onResume, refreshView and the refresh loop use them
     * without null checks, so they depend on onCreate having run first.
     */
    private ToggleButton toggleOnOff;
    private TextView btnMode;
    private TextView startPauseTime;
    private TextView endPauseTime;
    private Button setTime;
    private TextView number1;
    private TextView number2;
    private TextView number3;
    private TextView counter;
    private TextView remoteOn;
    private Button panic;

    /**
     * Value last drawn by the refresh loop or onResume. It mirrors RestTimeSec while the switch is
     * on and SetTime while it is off.
     */
    private int restSeconds;
    /**
     * Snapshot of RestTimeSec taken each time startRepeatingTask runs; lastTrueRestSeconds is set
     * to the same value at that moment.
     */
    private int trueRestSeconds = 0;
    private int lastTrueRestSeconds = 0;
    private Context context;

    /**
     * Shared preference handle, reassigned by many handlers to the application-context file.
     * onResume reads it before reassigning it, which relies on onCreate having set it.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Resources taken in onCreate and used by dialogs, toasts and refreshView. Several methods
     * shadow it with a local of the same name.
     */
    private Resources res;

    /**
     * Kept as fields rather than locals because the call dialog's click listener reads them only
     * when the user confirms. Another callPhone before that tap would overwrite them.
     */
    private String phoneNr, name;

    private long locTime ;

    private double latitude;
    private double longitude;
    private float accuracy;

    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    GPSTracker2 gps;

    /**
     * Created in onResume. Before that it is null, so the postDelayed in the refresh loop throws,
     * and startRepeatingTask and stopRepeatingTask catch and print that exception.
     */
    private Handler mHandler;

    /**
     * Refresh period in milliseconds between runs of mStatusChecker; 10000 ms means the countdown
     * label updates at most every 10 seconds.
     */
    private int mInterval = 10000; // 10 seconds by default, can be changed later
    /**
     * Code for the first step of the permission chain; onRequestPermissionsResult moves on to
     * location when it sees this code.
     */
    private static final int SEND_SMS_PERMISSIONS_REQUEST = 1;



    /**
     * Order matters here: preferences are opened and checked before views read them, views are
     * bound before any text is set, and the schedule check runs only after the terms gate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the screen show over the lock screen, wake the display and stay on. The
        // refresh loop and onPause clear them again, so they hold only briefly.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Uses the application context so the handle is the same file the receivers read. The
        // editor below is applied only when AlarmReceiver has to be scheduled.
        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();


        // -------------------------------------------------
        // check saved preference variables
        //
        Sub.checkPrefs(this) ;
        // -------------------------------------------------


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        res = getResources();
        // Replaces the toolbar's overflow icon with the app's own menu drawable.
        Drawable d = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_stat_menu);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // Title is the label plus a space plus the stored name; with no name stored, it ends in a
        // trailing space.
        myToolbar.setTitle(res.getString(R.string.AppLabel) + " " + sharedpreferences.getString(DogName, ""));
        myToolbar.setOverflowIcon(d);
        setSupportActionBar(myToolbar);


        number1 = (TextView) findViewById(R.id.btnNumber1);
        number2 = (TextView) findViewById(R.id.btnNumber2);
        number3 = (TextView) findViewById(R.id.btnNumber3);
        counter = (TextView) findViewById(R.id.Counter);
        remoteOn = (TextView) findViewById(R.id.RemoteOn);
        toggleOnOff = (ToggleButton) findViewById(R.id.btnToggleOnOff);
        btnMode = (TextView) findViewById(R.id.btnMode);
        startPauseTime = (TextView) findViewById(R.id.btnStartPause);
        endPauseTime = (TextView) findViewById(R.id.btnEndPause);
        setTime = (Button) findViewById(R.id.btnSetTime);
        panic = (Button) findViewById(R.id.btnPanicAlert);


        // Pause bounds are shown as stored text; both are empty when nothing has been picked yet.
        startPauseTime.setText(sharedpreferences.getString(StartPauseTime, ""));
        endPauseTime.setText(sharedpreferences.getString(EndPauseTime, ""));
        // form_contact gives an empty label when both name and number are empty.
        number1.setText(form_contact(sharedpreferences.getString(Name1,""), sharedpreferences.getString(Phone1,"")));
        number2.setText(form_contact(sharedpreferences.getString(Name2,""), sharedpreferences.getString(Phone2,"")));
        number3.setText(form_contact(sharedpreferences.getString(Name3,""), sharedpreferences.getString(Phone3,"")));
        // Shows SetTime as a raw number of seconds; onResume then overwrites it with the
        // hour:minute form from Sub.secondsToStringTime.
        setTime.setText(String.valueOf(sharedpreferences.getInt(SetTime, 0)));

        // Restores the toggle without firing OnOff, because OnOff runs only through the view's
        // click.
        toggleOnOff.setChecked(sharedpreferences.getBoolean(OnOff, false));
        if (sharedpreferences.getBoolean(BatLowAlarm, true)) Sub.doShowLowBatAlert(this) ;

        // Started for a result so that onActivityResult can close this activity when the terms
        // screen returns RESULT_OK.
        if (!sharedpreferences.getBoolean(TermsAgreed, false)) {
            Intent details = new Intent(this, TermsActivity.class);
            startActivityForResult(details, REQUEST_EXIT);
        } else {
            // Checked with the default true, so on a first run with no stored switch state the
            // receivers get scheduled.
            if (sharedpreferences.getBoolean(OnOff, true)) {

                // Check ALARM RECEIVER
                //
                Intent alarmReceiverIntent = new Intent(getApplicationContext(), AlarmReceiver.class);

                // FLAG_NO_CREATE returns null instead of creating anything, which turns this call
                // into a probe. Any PendingIntent for AlarmReceiver with request code 0 counts as
                // present.
                PendingIntent alarmReceiverPendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmReceiverIntent, PendingIntent.FLAG_NO_CREATE);  // exists ? ;
                boolean alarmReceiverUp = (alarmReceiverPendIntent != null) ;
                if (alarmReceiverUp == false) {
                    // FLAG_CANCEL_CURRENT drops any stale PendingIntent with the same identity
                    // before making a new one for the alarm.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    int delay = 1 * 1000;   // 1sec
                    // ELAPSED_REALTIME_WAKEUP counts from boot, including deep sleep, and wakes
                    // the device. The broadcast is due about 1 s from now, though set is inexact
                    // from KitKat on.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmIntent);
                    // Marks that onCreate itself started the background cycle; the toast below
                    // tells the user.
                    editor.putBoolean(BackgroundServiceDone, true) ;
                    editor.apply();
                    Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_AlarmRec_started), Toast.LENGTH_LONG);
                    toast.show();
                }

                // Check ALARM RECEIVER MONI
                //
                Intent alarmReceiverMoniIntent = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                // The same probe for AlarmReceiverMoni, which also uses request code 0. Its intent
                // names a different class, so the two PendingIntents do not match each other.
                PendingIntent alarmReceiverMoniPendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmReceiverMoniIntent, PendingIntent.FLAG_NO_CREATE);  // exists ? ;
                boolean alarmReceiverMoniUp = (alarmReceiverMoniPendIntent != null) ;
                if (alarmReceiverMoniUp == false) {
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmReceiverMoniIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The monitor receiver starts 120 s after the main one rather than at once.
                    int delay = 120 * 1000;   // 120sec
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmIntent);
                }
            }
        }


        // Each enabled feature whose permission is missing sets PermissionsNeeded. One missing
        // permission is enough to start the whole chain at its first step.
        if (sharedpreferences.getBoolean(TermsAgreed, true)) {      // TRUE default
            boolean PermissionsNeeded = false ;

            // Every enable defaults to true, so on a fresh install all three permissions count as
            // needed.
            if (sharedpreferences.getBoolean(Ena1SMS, true) || sharedpreferences.getBoolean(Ena2SMS, true) || sharedpreferences.getBoolean(Ena3SMS, true)) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }
            if (sharedpreferences.getBoolean(Ena1Loc, true) || sharedpreferences.getBoolean(Ena2Loc, true) || sharedpreferences.getBoolean(Ena3Loc, true)) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }
            // The decision here uses the per-contact call enables, while the chain's CALL_PHONE
            // step checks CallFriend1 instead.
            if (sharedpreferences.getBoolean(Ena1Call, true) || sharedpreferences.getBoolean(Ena2Call, true) || sharedpreferences.getBoolean(Ena3Call, true)) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }

            // Runtime permissions exist only from Android M, and getPermissionToSendSMS is marked
            // as needing API M. Older versions skip the chain entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionsNeeded) getPermissionToSendSMS();
            }
        }

    }




    // **************************** OnOff *********************************************
    //
    // OnOff is called by watchdog logo and shows yes/no dialog
    //

    public void OnOff (View view) {

        // Named by the layout as the toggle's onClick. The toggle has already flipped when this
        // runs, so isChecked is the state the user asks for; declining the dialog flips it back.
        Resources res = getResources();
        //Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        // Reopens the file through the application context so the dialog listeners below share
        // this same handle.
        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        if (on) {

            // WD IS Switched ON
            //
            if (sharedpreferences.getString(Phone1, "").length() < 4) {
                // A first contact number shorter than 4 characters only triggers this warning; the
                // confirm dialog still opens and the switch can still be turned on.
                Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.No_phone_number), Toast.LENGTH_LONG);
                toast.show();
            }

            // Nothing is written until the user taps Yes, so the preference and the alarms change
            // only on confirmation.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.Watchdog_on));

            builder.setMessage("");

            // Yes writes OnOff, schedules both receivers, resets the counters and the countdown,
            // redraws, restarts the refresh loop and, on Android O and later, registers the SMS
            // receivers.
            builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    Resources res = getResources();
                    // Written before the alarms are set but stored by the single apply further
                    // down, so the whole batch lands together.
                    editor.putBoolean(OnOff, true);

                    Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    // With flags 0, a matching existing PendingIntent is reused. Setting an alarm
                    // with an equal PendingIntent replaces its earlier alarm, so the main receiver
                    // is rescheduled for 1 s from now rather than added twice.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);

                    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    int delay = 1 * 1000;   // 1sec
                    // A 1 s delay means the receiver runs almost at once after switch-on.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);

                    Intent alarmMoniIntent = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                    // The monitor receiver gets the same replace-on-set treatment and fires 120 s
                    // later.
                    PendingIntent pendingMoniIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmMoniIntent, 0);

                    AlarmManager alarmMgrMoni = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    int delayMoni = 120 * 1000;   // 120sec
                    alarmMgrMoni.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMoni, pendingMoniIntent);


                    // init variables ...
                    editor.putLong(LocLati, 0) ;
                    // Zero marks the stored position as not yet known; both keys are stored as
                    // longs here.
                    editor.putLong(LocLong, 0) ;

                    editor.putBoolean(AlarmRecFirstStart2, false) ;     // false: it is 1st second of AlarmReceived

                    // The countdown restarts from the full delay; for example, a SetTime of 3600
                    // makes the counter show 1:00.
                    editor.putInt(RestTimeSec, sharedpreferences.getInt(SetTime, 0));
                    // Clearing every alarm counter means a switch-on begins with no alarms
                    // counted.
                    editor.putInt(AlarmCounter, 0);
                    editor.putInt(Alarm1Counter, 0);
                    editor.putInt(Alarm2Counter, 0);
                    editor.putInt(Alarm3Counter, 0);
                    // Switch-on always leaves sport mode.
                    editor.putBoolean(SportMode, false);

                    editor.putBoolean(AlarmRecToggleBit, false) ;

                    editor.putBoolean(BackgroundServiceDone, true) ;

                    editor.putBoolean(PanicAlert, false) ;

                    // Draws from the SetTime value passed in, not from RestTimeSec, because the
                    // editor has not been applied yet.
                    refreshView(true, sharedpreferences.getInt(SetTime, 0));
                    // In SimpleDateFormat, a year pattern of other than exactly two letters prints
                    // the full year, so yyy gives four digits. The format uses the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String currentTime = sdf.format(Calendar.getInstance().getTime());

                    editor.putString(AlarmRecStatus, res.getString(R.string.Watchdog_started) + currentTime);
                    editor.apply();

                    // Colours the toggle and the panic text at once, without waiting for the next
                    // refresh run.
                    toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_green));
                    panic.setTextColor(Color.RED);

                    // Removing queued runs before starting again keeps exactly one self-posting
                    // chain; without it, every switch-on would add another loop.
                    stopRepeatingTask();
                    startRepeatingTask();

                    // start SMS SENT / DELIVERED BroadcastReceivers
                    //
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Registration happens only from Android O, through the shared helper that
                        // unregisters first.
                        registerSmsReceivers();
                    }


                }
            });

            builder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // No leaves OnOff unwritten and only flips the toggle back to off.
                    toggleOnOff.setChecked(false);

                }
            });
            // A cancel listener is needed because back or an outside tap does not trigger the
            // negative button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    toggleOnOff.setChecked(false);   // back or an outside tap declines too
                }
            });
            builder.show();
        } else {

            // WD IS Switched OFF
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Switching off runs through the same confirm pattern, with the roles of true and
            // false swapped.
            builder.setTitle(res.getString(R.string.Watchdog_off));

            builder.setMessage("");
            builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {


                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    Resources res = getResources();
                    editor.putBoolean(OnOff, false);

                    // Switching off also ends sport mode and clears its sensor override.
                    editor.putBoolean(SportMode, false);
                    editor.putBoolean(SportModeDisSensors, false);

                    // RestTimeSec is set back to the full delay, so the count starts fresh at the
                    // next switch-on.
                    editor.putInt(RestTimeSec, sharedpreferences.getInt(SetTime, 0));

                    // Any pending panic is cleared along with the switch.
                    editor.putBoolean(PanicAlert, false) ;

                    SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String currentTime = sdf.format(Calendar.getInstance().getTime());

                    editor.putString(AlarmRecStatus, res.getString(R.string.Watchdog_stopped) + currentTime);
                    editor.apply();
                    // Red toggle and black panic text mark the off state until the next refresh
                    // run confirms it.
                    toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_red));
                    panic.setTextColor(Color.BLACK);

                    // Restarting the loop redraws at once with the off state, so the counter shows
                    // SetTime and the blink stops.
                    stopRepeatingTask();
                    startRepeatingTask();

                    try {
                        // stop SMS SENT BroadcastReceiver
                        //
                        // If the shared instance is not registered, this throws and the exception
                        // is swallowed.
                        getApplicationContext().unregisterReceiver(smsSentReceiver);         // unregister if present
                    } catch (Exception e) {
                        // receiver NOT registered ...
                    }

                    try {
                        // stop SMS DELIVERED BroadcastReceiver
                        //
                        getApplicationContext().unregisterReceiver(smsDeliveredReceiver);       // unregister if present
                    } catch (Exception e) {
                        // receiver NOT registered ...
                    }



                }
            });
            // No restores the toggle to on without touching any preference.
            builder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    toggleOnOff.setChecked(true);

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    toggleOnOff.setChecked(true);   // back or an outside tap declines too
                }
            });
            builder.show();
        }
    }
    // **************************** OnOff *********************************************



    public void setMode(View view) {

        // Offers manual or motion reset mode. The editor is created up front and applied only by
        // Save, so Cancel leaves the file untouched.
        SharedPreferences.Editor editor;

        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        editor = sharedpreferences.edit();
        Resources res = getResources();

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View viewMode = inflater.inflate(R.layout.mode_input, null);
        // The checkboxes come from the inflated mode_input layout, so these ids must exist in that
        // layout.
        final CheckBox mode1CheckBox = (CheckBox) viewMode.findViewById(R.id.mode1CheckBox);
        final CheckBox mode2CheckBox = (CheckBox) viewMode.findViewById(R.id.mode2CheckBox);

        // A stored 0, the default, leaves both boxes unchecked.
        int mode = sharedpreferences.getInt(ResetMode, 0);
        if (mode == 1) {
            mode1CheckBox.setChecked(true);
        } else if (mode == 2) {
            mode2CheckBox.setChecked(true);
        }

        // Checking one box unchecks the other; unchecking leaves both empty, which Save treats as
        // motion mode.
        mode1CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode1CheckBox.isChecked()) {
                    mode2CheckBox.setChecked(false);
                }
            }
        });

        mode2CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode2CheckBox.isChecked()) {
                    mode1CheckBox.setChecked(false);
                }
            }
        });

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(viewMode)
                // Add action buttons
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Only a checked first box selects manual mode; any other state,
                            // including both boxes empty, stores mode 2.
                            if (mode1CheckBox.isChecked()) {
                                editor.putInt(ResetMode, 1);
                                editor.putBoolean(SensorAccUse, false);
                                editor.putBoolean(SensorGyroUse, false);
                                editor.putBoolean(SensorGpsUse, false);
                                btnMode.setText(res.getString(R.string.Mode_myself));
                            } else {
                                // Motion mode turns sensor use on where available but never turns
                                // a flag off, so a sensor marked unavailable keeps its previous
                                // use flag.
                                editor.putInt(ResetMode, 2);
                                // Availability defaults to true, so a sensor never probed counts
                                // as usable.
                                if (sharedpreferences.getBoolean(SensorAccAvail, true)) {
                                    editor.putBoolean(SensorAccUse, true);
                                }
                                if (sharedpreferences.getBoolean(SensorGyroAvail, true)) {
                                    editor.putBoolean(SensorGyroUse, true);
                                }
                                if (sharedpreferences.getBoolean(SensorGpsAvail, true)) {
                                    editor.putBoolean(SensorGpsUse, true);
                                }

                                // The button label follows the chosen mode at once; onResume
                                // derives the same label from ResetMode.
                                btnMode.setText(res.getString(R.string.Mode_motion));

                            }

                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();

    }


    /**
     * Lets the user pick the pause start time. It needs a stored value of the form H:MM, because
     * the picker is preset by splitting that text on the colon.
     */
    public void StartPause(View view) {

        // The editor created here is separate from the one the picker callback makes and applies.
        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Get time in text view
        String st = "";
        if (sharedpreferences.contains(StartPauseTime)) {
            st = sharedpreferences.getString(StartPauseTime, "");
        }
        // For 22:05 this gives h=22 and m=5. An empty value has no second part, so result[1]
        // throws ArrayIndexOutOfBoundsException, which nothing here catches.
        String[] result = st.split(":");
        Integer h = Integer.parseInt(result[0].trim());
        Integer m = Integer.parseInt(result[1].trim());

        // The picker opens on the stored time and uses 12- or 24-hour display to match the system
        // setting.
        TimePickerDialog tp = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedpreferences.edit();

                Boolean pause = false;
                // Minutes below 10 are padded and hours are not: 7:05 is stored, never 07:5 or
                // 07:05.
                if (minute < 10) {
                    startPauseTime.setText(hourOfDay + ":0" + minute);
                    editor.putString(StartPauseTime, hourOfDay + ":0" + minute);
                    editor.apply();
                } else {
                    startPauseTime.setText(hourOfDay + ":" + minute);
                    editor.putString(StartPauseTime, hourOfDay + ":" + minute);
                    editor.apply();
                }
                // Reads back both labels so the colour reflects the new start together with the
                // existing end.
                String s = startPauseTime.getText().toString();
                String e = endPauseTime.getText().toString();
                if (!s.equals("") && !e.equals("")) {
                    pause = Sub.checkPause(s, e);
                }
                // Sub.checkPause's result decides the colour: true makes both buttons green, false
                // keeps the plain style. With either label empty, the check is skipped and the
                // buttons stay plain.
                if (!pause) {
                    startPauseTime.setBackground(res.getDrawable(R.drawable.button_own));
                    endPauseTime.setBackground(res.getDrawable(R.drawable.button_own));
                } else {
                    startPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));
                    endPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));
                }
            }
        }, h, m, DateFormat.is24HourFormat(this));
        tp.show();

    }

    /**
     * Mirror of StartPause for the end of the pause, with the same H:MM requirement on the stored
     * value.
     */
    public void EndPause(View view) {

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Get time in text view
        String st = "";
        if (sharedpreferences.contains(EndPauseTime)) {
            st = sharedpreferences.getString(EndPauseTime, "");
        }
        // Parses the stored end time the same way, so an empty or colon-free value throws here
        // too.
        String[] result = st.split(":");
        Integer h = Integer.parseInt(result[0].trim());
        Integer m = Integer.parseInt(result[1].trim());

        TimePickerDialog tp = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedpreferences.edit();
                Boolean pause = false;
                // Same padding rule as the start time, written to EndPauseTime.
                if (minute < 10) {
                    endPauseTime.setText(hourOfDay + ":0" + minute);
                    editor.putString(EndPauseTime, hourOfDay + ":0" + minute);
                    editor.apply();
                } else {
                    endPauseTime.setText(hourOfDay + ":" + minute);
                    editor.putString(EndPauseTime, hourOfDay + ":" + minute);
                    editor.apply();
                }
                String s = startPauseTime.getText().toString();
                String e = endPauseTime.getText().toString();
                if (!s.equals("") && !e.equals("")) {
                    pause = Sub.checkPause(s, e);
                }
                if (!pause) {
                    startPauseTime.setBackground(res.getDrawable(R.drawable.button_own));
                    endPauseTime.setBackground(res.getDrawable(R.drawable.button_own));
                } else {
                    startPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));
                    endPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));
                }
            }
        }, h, m, DateFormat.is24HourFormat(this));
        tp.show();

    }


    /**
     * Edits contact slot 1. The three number methods differ only in their keys and label.
     */
    public void number1(View view) {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setTitle(res.getString(R.string.Input_phone_number));

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Phone input type brings up a dial-pad keyboard but does not restrict what can be typed.
        final EditText phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(res.getString(R.string.Input_phone_hint));
        layout.addView(phoneInput);

        final EditText nameInput = new EditText(this);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(res.getString(R.string.Input_name_hint));
        layout.addView(nameInput);
        alertDialog.setView(layout);

        // The same editor serves Save and Delete; each path applies its own changes.
        final SharedPreferences.Editor editor;
        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // setText("") followed by append places the cursor after the stored number instead of at
        // the start.
        phoneInput.setText("");
        phoneInput.append(sharedpreferences.getString(Phone1, ""));
        nameInput.setText("");
        nameInput.append(sharedpreferences.getString(Name1, ""));

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newPhone = phoneInput.getText().toString();
                        String newName = nameInput.getText().toString();
                        try {
                            // Empty or shorter than 5 characters is refused with a toast; the
                            // dialog still closes and nothing is saved.
                            if (TextUtils.isEmpty(newPhone)) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();

                            } else {
                                if (newPhone.length() <5) {
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();

                                } else {
                                    // Label and stored values change only for an accepted number;
                                    // the name may be empty.
                                    number1.setText(form_contact(newName, newPhone));
                                    editor.putString(Phone1, newPhone);
                                    editor.putString(Name1, newName);
                                    editor.apply();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Delete clears both name and number without asking for confirmation.
        alertDialog.setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                editor.putString(Phone1, "");
                editor.putString(Name1, "");
                editor.apply();
                // apply updates the in-memory values at once, so reading back here already returns
                // empty strings and the label becomes empty.
                number1.setText(form_contact(sharedpreferences.getString(Name1,""), sharedpreferences.getString(Phone1,"")));

            }
        });

        // Cancel closes the dialog without touching the stored values.
        alertDialog.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();

    }


    /**
     * Same flow as number1 for slot 2, using Phone2, Name2 and the number2 label.
     */
    public void number2(View view) {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);

        alertDialog.setTitle(res.getString(R.string.Input_phone_number));

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(res.getString(R.string.Input_phone_hint));
        layout.addView(phoneInput);

        final EditText nameInput = new EditText(this);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(res.getString(R.string.Input_name_hint));
        layout.addView(nameInput);
        alertDialog.setView(layout);

        final SharedPreferences.Editor editor;
        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        editor = sharedpreferences.edit();
        phoneInput.setText("");
        phoneInput.append(sharedpreferences.getString(Phone2, ""));
        nameInput.setText("");
        nameInput.append(sharedpreferences.getString(Name2, ""));

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newPhone = phoneInput.getText().toString();
                        String newName = nameInput.getText().toString();
                        try {
                            if (TextUtils.isEmpty(newPhone)) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();
                            } else {
                                if (newPhone.length() <5) {
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();

                                } else {
                                    number2.setText(form_contact(newName, newPhone));
                                    editor.putString(Phone2, newPhone);
                                    editor.putString(Name2, newName);
                                    editor.apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });
        alertDialog.setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                editor.putString(Phone2, "");
                editor.putString(Name2, "");
                editor.apply();
                number2.setText(form_contact(sharedpreferences.getString(Name2,""), sharedpreferences.getString(Phone2,"")));

            }
        });

        alertDialog.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();

    }


    /**
     * Same flow as number1 for slot 3, using Phone3, Name3 and the number3 label.
     */
    public void number3(View view) {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);

        alertDialog.setTitle(res.getString(R.string.Input_phone_number));

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(res.getString(R.string.Input_phone_hint));
        layout.addView(phoneInput);

        final EditText nameInput = new EditText(this);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(res.getString(R.string.Input_name_hint));
        layout.addView(nameInput);
        alertDialog.setView(layout);

        final SharedPreferences.Editor editor;
        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        editor = sharedpreferences.edit();
        phoneInput.setText("");
        phoneInput.append(sharedpreferences.getString(Phone3, ""));
        nameInput.setText("");
        nameInput.append(sharedpreferences.getString(Name3, ""));

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newPhone = phoneInput.getText().toString();
                        String newName = nameInput.getText().toString();
                        try {
                            if (TextUtils.isEmpty(newPhone)) {

                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();
                            } else {
                                if (newPhone.length() <5) {
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number), Toast.LENGTH_LONG).show();

                                } else {
                                    number3.setText(form_contact(newName, newPhone));
                                    editor.putString(Phone3, newPhone);
                                    editor.putString(Name3, newName);
                                    editor.apply();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });
        alertDialog.setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                editor.putString(Phone3, "");
                editor.putString(Name3, "");
                editor.apply();
                number3.setText(form_contact(sharedpreferences.getString(Name3,""), sharedpreferences.getString(Phone3,"")));

            }
        });

        alertDialog.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }


    /**
     * Edits the countdown length through four preset boxes or free text. Saving rewrites the delay
     * and restarts the count and the alarm counters.
     */
    public void setDelay(View view) {


        SharedPreferences.Editor editor;
        SharedPreferences sharedpreferences;

        sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        editor = sharedpreferences.edit();
        Resources res = getResources();

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view_delay = inflater.inflate(R.layout.delay_input, null);
        final CheckBox delay1CheckBox = (CheckBox) view_delay.findViewById(R.id.delay1CheckBox);
        final CheckBox delay2CheckBox = (CheckBox) view_delay.findViewById(R.id.delay2CheckBox);
        final CheckBox delay3CheckBox = (CheckBox) view_delay.findViewById(R.id.delay3CheckBox);
        final CheckBox delay4CheckBox = (CheckBox) view_delay.findViewById(R.id.delay4CheckBox);
        final EditText time = (EditText) view_delay.findViewById(R.id.Time);

        time.setText("");
        // The text field starts with the stored delay shown in the form Sub.secondsToStringTime
        // produces.
        time.append(Sub.secondsToStringTime(sharedpreferences.getInt(SetTime, 0)));

        // A preset box is checked only on an exact match: 1800, 3600, 14400 or 28800 seconds. Any
        // other delay leaves all four boxes unchecked.
        int time_val = sharedpreferences.getInt(SetTime, 0);

        if (time_val == 30*60){
            delay1CheckBox.setChecked(true);
        }else if (time_val == 1*3600){
            delay2CheckBox.setChecked(true);
        }else if (time_val == 4*3600){
            delay3CheckBox.setChecked(true);
        }else if (time_val == 8*3600){
            delay4CheckBox.setChecked(true);
        }

        // Checking a preset unchecks the other three and writes its time into the field;
        // unchecking leaves the field text as it is.
        delay1CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delay1CheckBox.isChecked()) {
                    delay2CheckBox.setChecked(false);
                    delay3CheckBox.setChecked(false);
                    delay4CheckBox.setChecked(false);
                    time.setText("00:30");
                }
            }
        });

        delay2CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delay2CheckBox.isChecked()) {
                    delay1CheckBox.setChecked(false);
                    delay3CheckBox.setChecked(false);
                    delay4CheckBox.setChecked(false);
                    time.setText("01:00");
                }
            }
        });

        delay3CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delay3CheckBox.isChecked()) {
                    delay1CheckBox.setChecked(false);
                    delay2CheckBox.setChecked(false);
                    delay4CheckBox.setChecked(false);
                    time.setText("04:00");
                }
            }
        });

        delay4CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delay4CheckBox.isChecked()) {
                    delay1CheckBox.setChecked(false);
                    delay2CheckBox.setChecked(false);
                    delay3CheckBox.setChecked(false);
                    time.setText("08:00");
                }
            }
        });


        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(view_delay)
                // Add action buttons
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Minutes default to 0, so text without a colon counts as whole hours.
                        Integer h = 0, m = 0;

                        String t = time.getText().toString();

                        try {
                            if (TextUtils.isEmpty(t)) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_time_format), Toast.LENGTH_LONG).show();
                            } else if (time.length() > 5) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_time_format), Toast.LENGTH_LONG).show();
                            } else {

                                // Accepted forms: ":45" gives 0 h 45 min. "2:30" gives 2 h 30 min,
                                // which is 9000 s. "3" gives 3 h, which is 10800 s. Minutes are
                                // not limited to 59. A non-number throws NumberFormatException,
                                // which is caught and told, and nothing is saved.
                                int p = t.indexOf(":");
                                if (p == 0) {
                                    String[] result = t.split(":");
                                    h = 0;
                                    m = Integer.parseInt(result[1].trim());
                                } else if (t.contains(":")) {
                                    String[] result = t.split(":");
                                    h = Integer.parseInt(result[0].trim());
                                    m = Integer.parseInt(result[1].trim());
                                } else {
                                    h = Integer.valueOf(t);
                                }

                                // A zero length is refused, since it would put the countdown at
                                // zero from the start.
                                if (h == 0 && m == 0) {
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.hour_and_min_are_zero), Toast.LENGTH_LONG).show();
                                } else {
                                    // For 2:30 both labels show the formatted value of 9000 s at
                                    // once, before the next refresh run.
                                    setTime.setText(Sub.secondsToStringTime(h * 3600 + m * 60));
                                    counter.setText(Sub.secondsToStringTime(h * 3600 + m * 60));
                                    // SetTime, RestTimeSec and MinRestTimeSec receive the same
                                    // value, so saving a delay also restarts the running countdown
                                    // from it.
                                    editor.putInt(SetTime, h * 3600 + m * 60);
                                    editor.putInt(RestTimeSec, h * 3600 + m * 60);

                                    // init MinRestTimeSec as well
                                    editor.putInt(MinRestTimeSec, h * 3600 + m * 60);


                                    // Saving a new delay clears the fifth status line and all
                                    // alarm counters.
                                    editor.putString(Status_5, "");
                                    editor.putInt(AlarmCounter, 0);
                                    editor.putInt(Alarm1Counter, 0);
                                    editor.putInt(Alarm2Counter, 0);
                                    editor.putInt(Alarm3Counter, 0);
                                    editor.apply();

                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures end here: the stack trace is printed, the user sees
                            // the format toast, and nothing is applied.
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_time_format), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();

    }


    /**
     * Layout click targets for the three contact slots; each passes its slot number on to
     * callPhone.
     */
    public void callPhone1(View view) {
        callPhone(1);
    }

    public void callPhone2(View view) {
        callPhone(2);
    }

    public void callPhone3(View view) {
        callPhone(3);
    }


    /**
     * Resolves the slot to a stored number and name, checks both, then asks for confirmation
     * before placing a direct call.
     */
    protected void callPhone(Integer nr) {

        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);

        phoneNr = "";
        name = "";

        // A slot other than 1, 2 or 3 leaves both empty, which the checks below reject.
        switch (nr) {

            case 1:

                phoneNr = sharedpreferences.getString(Phone1, "");
                name = sharedpreferences.getString(Name1, "");
                break;
            case 2:
                phoneNr = sharedpreferences.getString(Phone2, "");
                name = sharedpreferences.getString(Name2, "");
                break;
            case 3:
                phoneNr = sharedpreferences.getString(Phone3, "");
                name = sharedpreferences.getString(Name3, "");
                break;
        }

        // Fewer than 3 characters stops here with a toast that shows the stored text.
        if (TextUtils.isEmpty(phoneNr) || (phoneNr.length() <3)) {
            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format) + " : " + phoneNr, Toast.LENGTH_LONG).show();
        } else {
            // A 3- or 4-character number only gets a warning toast; the call flow still continues.
            if (phoneNr.length() <5) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format) + "??? : " + phoneNr, Toast.LENGTH_LONG).show();
            }
            // Without CALL_PHONE, only a toast appears; this method never requests the permission
            // itself.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),res.getString(R.string.Enable_to_call_phone_missing_permission),Toast.LENGTH_LONG).show() ;
            } else {

                if (phoneNr.equals("") || phoneNr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_no_phone_number), Toast.LENGTH_LONG).show();
                } else {

                    Resources res = getResources();
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    // Title is the resource text followed directly by the name and the number in
                    // brackets.
                    builder.setTitle(res.getString(R.string.PHONE_CALL) + name + " (" + phoneNr + ")?");
                    builder.setPositiveButton(res.getString(R.string.Call), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ACTION_CALL dials at once without the dialer's own confirmation,
                            // which is why it needs the CALL_PHONE permission.
                            Intent call = new Intent(Intent.ACTION_CALL);
                            call.setData(Uri.parse("tel:" + phoneNr));
                            // Checked again because the permission could be revoked while the
                            // dialog was open; in that case the tap does nothing.
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            } else {
                                startActivity(call);
                                Log.d("MainAct: ", "PHONE CALL " + name + " " + phoneNr);
                                Toast.makeText(getApplicationContext(), res.getString(R.string.PHONE_CALL) + name, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Raises a panic alert by storing PanicAlert and waking AlarmReceiver about 1 s later. It has
     * effect only while the switch reads on.
     */
    public void panic(View view) {

        SharedPreferences sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();

        // Uses the default true, so with no stored switch state the panic is not refused.
        if (!sharedpreferences.getBoolean(OnOff,true)) {
            Toast toast = Toast.makeText(this, res.getString(R.string.Toast_watchdog_not_on), Toast.LENGTH_LONG);
            toast.show();
        } else {

            // When the acknowledge flag is false, the alert fires at once; when true, a dialog
            // asks first.
            boolean locked = sharedpreferences.getBoolean(PanicAlertAck, false) ;
            if (locked == false) {

                // The direct path zeroes the three per-contact counters but not the total alarm
                // counter.
                editor.putBoolean(PanicAlert, true);
                editor.putInt(Alarm1Counter, 0);
                editor.putInt(Alarm2Counter, 0);
                editor.putInt(Alarm3Counter, 0);

                editor.apply();

                Context context = getApplicationContext();
                Intent baseIntent = new Intent(context, AlarmReceiver.class);
                // Request code 0 and the AlarmReceiver class match the regular schedule.
                // FLAG_CANCEL_CURRENT cancels that existing PendingIntent before this one-second
                // alarm is set with a new one.
                PendingIntent pendingPanicIntent = PendingIntent.getBroadcast(context, 0, baseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int delay = 1*1000 ;    // 1sec

                // From KitKat on, set may be deferred, so setExact is used to keep the one-second
                // delay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingPanicIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingPanicIntent);
                }

            } else {

                Resources res = getResources();

                // The confirm path stores PanicAlert and schedules the same one-second wake-up,
                // but leaves the counters unchanged.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(res.getString(R.string.Panic) + "?");

                builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only PanicAlert is written on this path.
                        editor.putBoolean(PanicAlert, true);
                        editor.apply();

                        Context context = getApplicationContext();
                        Intent baseIntent = new Intent(context, AlarmReceiver.class);
                        PendingIntent pendingPanicIntent = PendingIntent.getBroadcast(context,0,baseIntent,PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        int delay = 1*1000 ;    // 1sec

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delay, pendingPanicIntent);
                        } else {
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delay, pendingPanicIntent);
                        }
                    }
                });
                builder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }


    /**
     * Manual reset: after confirmation it restarts RestTimeSec from the sport or normal delay,
     * redraws, and records the action with a time stamp.
     */
    public void Set(View view) {

        Resources res = getResources();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Reset_restTime));

        builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedpreferences.edit();
                Resources res = getApplicationContext().getResources();

                // Holds whichever delay applies to the current mode; it stays 0 if the chosen key
                // was never stored.
                Integer setT = 0 ;

                // The default true means that with no stored sport flag the reset uses
                // SportModeSetTime.
                if (sharedpreferences.getBoolean(SportMode,true)) {     // detected sport mode
                    setT = sharedpreferences.getInt(SportModeSetTime, 0) ;
                } else {                                                // detected NO sport mode
                    setT = sharedpreferences.getInt(SetTime, 0) ;
                }

                // Writes the chosen delay as the new remaining time; the refresh loop picks it up
                // after apply.
                editor.putInt(RestTimeSec, setT);

                boolean on = sharedpreferences.getBoolean(OnOff, false);
                // Redraws from setT directly, because the editor is applied only a few lines
                // later.
                refreshView(on, setT);


                SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String currentTime = sdf.format(Calendar.getInstance().getTime());

                // The localised text and time stamp go to LastAction; the fixed tag in
                // LastActionMode does not depend on the language.
                editor.putString(LastAction, res.getString(R.string.Reset_manual) + " " + currentTime);
                editor.putString(LastActionMode, "RESET MANUAL");
                editor.putInt(AlarmCounter, 0);
                editor.putInt(Alarm1Counter, 0);
                editor.putInt(Alarm2Counter, 0);
                editor.putInt(Alarm3Counter, 0);
                editor.apply();
            }


        });

        builder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * First step of the chain SEND_SMS, then location, then CALL_PHONE, then RECEIVE_SMS. A step
     * that is not needed or already granted calls the next one directly; a request hands over to
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToSendSMS() {

        // Now let's check the permission
        if (sharedpreferences.getBoolean(Ena1SMS, true) || sharedpreferences.getBoolean(Ena2SMS, true) || sharedpreferences.getBoolean(Ena3SMS, true)) {
            // The permission is needed only if any of the three SMS enables is true, each
            // defaulting to true.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                // True after an earlier denial without never ask again. Only a toast appears and
                // the chain stops, so later steps wait until the next onResume check.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.SEND_SMS)) {

                    // The user has previously denied this permission but
                    // has not checked the box to not ask again! Show an explanation
                    // to the user as to why this permission is required for this app

                    Toast.makeText(this, res.getString(R.string.Enable_to_send_SMS_missing_in_permission), Toast.LENGTH_SHORT).show();

                } else {

                    // Ask for the permission
                    requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, SEND_SMS_PERMISSIONS_REQUEST);
                }
            } else {

                // Already granted: goes straight on to the location step.
                getPermissionToAccessFineLocation();

            }
        } else {

            // SMS not enabled for any contact: skips to the location step.
            getPermissionToAccessFineLocation();

        }
    }


    /**
     * Second step. It is needed only if a location enable is true, and it leads to the CALL_PHONE
     * step.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToAccessFineLocation() {

        // Now let's check the permission
        if (sharedpreferences.getBoolean(Ena1Loc, true) || sharedpreferences.getBoolean(Ena2Loc, true) || sharedpreferences.getBoolean(Ena3Loc, true)) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // As with SMS, a rationale case ends the chain with a toast instead of moving on.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The user has previously denied this permission but
                    // has not checked the box to not ask again! Show an explanation
                    // to the user as to why this permission is required for this app

                    Toast.makeText(this, res.getString(R.string.Enable_to_send_Location_missing_in_permission), Toast.LENGTH_SHORT).show();

                } else {

                    // Ask for the permission
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
                }
            } else {

                getPermissionToCallPhone();

            }
        } else {

            getPermissionToCallPhone();

        }
    }


    /**
     * Third step, gated on CallFriend1 alone. It leads to the RECEIVE_SMS step.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToCallPhone() {

        // Now let's check the permission
        if (sharedpreferences.getBoolean(CallFriend1, true)) {
            // When CALL_PHONE is already granted, disableBatOpt is not reached from here; only a
            // grant received in onRequestPermissionsResult opens that prompt.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {

                    // The user has previously denied this permission but
                    // has not checked the box to not ask again! Show an explanation
                    // to the user as to why this permission is required for this app

                    Toast.makeText(this, res.getString(R.string.Enable_to_call_phone_missing_permission), Toast.LENGTH_SHORT).show();

                } else {

                    // Ask for the permission
                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSIONS_REQUEST);
                }
            } else {

                getPermissionToReceiveSMS() ;

            }
        } else {

            getPermissionToReceiveSMS() ;

        }
    }


    /**
     * Last step, with no preference gate and no follow-up; once the permission is granted, nothing
     * happens.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToReceiveSMS() {

        // Permission is not granted
        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECEIVE_SMS)) {

                // The rationale case reuses the send-SMS message text.
                Toast.makeText(this, res.getString(R.string.Enable_to_send_SMS_missing_in_permission), Toast.LENGTH_SHORT).show();

            } else {

                // No explanation needed, we can request the permission.

                requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_PERMISSIONS_REQUEST);
            }
        }
    }


    /**
     * From Android M, offers to exempt the app from battery optimisation, doing nothing if it is
     * already exempt.
     */
    protected void disableBatOpt() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Already exempt means no dialog is shown at all.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // no need to do anything

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(res.getString(R.string.BatOpt_titel));
                builder.setMessage(res.getString(R.string.BatOpt_text));
                // There is no negative button; back or an outside tap simply closes the dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getPackageName();
                        Intent intent = new Intent();
                        // Opens the system prompt for this package. This intent action requires
                        // the app to declare the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission.
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);

                    }
                });
                builder.show();
            }
        }
    }


    /**
     * Continues the permission chain. SMS, location and call results move on to the next step
     * whether granted or denied. A denied or cancelled request gives an empty or non-granted
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each case continues the chain with the next step, so the requests appear one after
        // another instead of all at once.
        switch (requestCode) {
            case SEND_SMS_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                } else {

                    // permission denied

                }

                // Moves on to location whether SMS was granted or not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionToAccessFineLocation();
                }
            }
            break;

            case ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                } else {

                    // permission denied

                }
                // Moves on to CALL_PHONE whatever the location result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionToCallPhone();
                }
            }
            break;

            // Only a granted CALL_PHONE leads to the battery optimisation prompt. The chain goes on
            // to RECEIVE_SMS either way.
            case CALL_PHONE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    disableBatOpt();

                } else {

                    // permission denied

                }
                // Moves on to the last step whatever the call result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionToReceiveSMS();
                }
            }
            break;

            // End of the chain; the result is not used further.
            case RECEIVE_SMS_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                } else {

                    // permission denied

                }
            }
            break;

            // Codes this activity did not send are passed up to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }




    /**
     * Refresh loop body: reads the switch, pause bounds and remaining time from preferences,
     * redraws, then reposts itself mInterval later on mHandler.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            String s, e;
            Boolean pause = false;

            sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

            // Read fresh on every run so that changes made by the receivers show up without any
            // callback.
            Boolean on_off  = sharedpreferences.getBoolean(OnOff, false);

            s = sharedpreferences.getString(StartPauseTime, "");
            e = sharedpreferences.getString(EndPauseTime, "");
            pause = Sub.checkPause(s, e);
            // Sport mode, with the default true, overrides the pause check, so the buttons never
            // show green in sport mode.
            if (sharedpreferences.getBoolean(SportMode,true)) {
                pause = false ;
            }

            if (pause ) {

                startPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));
                endPauseTime.setBackground(res.getDrawable(R.drawable.button_own_green));

            } else {

                startPauseTime.setBackground(res.getDrawable(R.drawable.button_own ));
                endPauseTime.setBackground(res.getDrawable(R.drawable.button_own ));
            }

            // Remaining time drives the counter while the switch is on.
            restSeconds = sharedpreferences.getInt(RestTimeSec, 0);


            // While off, the counter shows the full delay instead of the stored remaining time.
            if (on_off  == false) {
                restSeconds = sharedpreferences.getInt(SetTime, 0);
            }

            // Draws before reposting, so an exception thrown by the redraw also stops the loop.
            refreshView(on_off, restSeconds);

            // Each run posts the next one; only removeCallbacks on this same Handler ends the
            // chain.
            mHandler.postDelayed(mStatusChecker, mInterval);

            // Every run clears the flags that onCreate and onResume add. startRepeatingTask runs
            // this once straight away, so onResume adds them again after it, and they hold until
            // the next run, mInterval later.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        }
    };


    /**
     * Runs the loop body once, synchronously, which also queues the next run, then snapshots
     * RestTimeSec.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
            // Reads the handle that the loop body has just reassigned to the application-context
            // file.
            trueRestSeconds = sharedpreferences.getInt(RestTimeSec, 0) ;
            lastTrueRestSeconds = trueRestSeconds ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Any exception, such as a null mHandler before the first onResume, is printed rather than
     * thrown.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Vibrates once without repeating: the index -1 means the pattern is not looped.
     */
    protected void doAlert() {

        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The pattern alternates off and on times in milliseconds, starting with a 0 ms wait.
        // Silent mode gives one 100 ms pulse.
        if (sharedpreferences.getBoolean(SilentMode,true)) {    // TRUE: silent mode
            v.vibrate(new long[]{0L, 100L}, -1);
        } else {
            // Full pattern: on 1000, 3000 and 2000 ms pulses with 100 ms gaps, for a total of 7300
            // ms from start to end.
            v.vibrate(new long[]{0L, 1000L, 100L, 1000L, 100L, 2000L, 100L, 3000L}, -1);

        }
    }



    /**
     * Shows the signed remaining time as hours and minutes, dropping the seconds. It blinks under
     * 30 minutes and turns red under 10 minutes, but only while the switch is on.
     */
    void refreshView(boolean on_off, int restSeconds) {

        // absolute value for display; animation and color use the signed value
        int absSeconds = restSeconds ;
        String sign = "" ;
        // Zero counts as negative, so 0 shows as -0:00, and -125 becomes 125, shown as -0:02.
        if (restSeconds <= 0) {
            sign = "-" ;
            absSeconds = restSeconds * (-1) ;
        }
        // For 5430 s, hours = 1 and minutes = (5430 - 3600) / 60 = 30, giving 1:30. Hours are not
        // padded; minutes are padded to two digits below.
        int hours = absSeconds / 3600;
        int minutes = (absSeconds - hours * 3600) / 60;

        String Hrs = String.valueOf(hours);
        String Min = String.valueOf(minutes);

        if (minutes < 10) {
            Min = "0" + Min;
        }
        counter.setText(sign + Hrs + ":" + Min);

        // Fades from invisible to visible over 500 ms and reverses forever, one blink per second.
        // Each call starts a new animation, so the blink restarts on every refresh.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);

        // The signed value is compared, so any negative time also blinks while the switch is on.
        if ((restSeconds < (60 * 30)) && on_off) {
            anim.setDuration(500); // duration - half a second
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE); // repeat animation INFINITE
            counter.startAnimation(anim);
        } else {
            counter.clearAnimation();
        }

        // Under 600 s, including negatives, the counter turns red while on; otherwise it is black.
        if ((restSeconds < (60 * 10)) && on_off) {
            counter.setTextColor(Color.RED);
        } else {
            counter.setTextColor(Color.BLACK);
        }

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // The toggle background and the panic text colour follow the switch on each redraw.
        if (on_off) {
            toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_green ));
            panic.setTextColor(Color.RED);
        } else {
            toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_red ));
            panic.setTextColor(Color.BLACK);
        }

    }


    /**
     * Formats a contact label as the name, a line break and the number in brackets, with
     * everything after the name at half size.
     */
    private SpannableString form_contact(String n, String num) {

        // For n="Ann" and num="12345" the text is "Ann\n(12345)", 11 characters long.
        SpannableString str1 = new SpannableString(n + "\n" + "(" + num + ")");
        // The span runs from the end of the name to n+num+3, the full length, covering the line
        // break and both brackets; in the example above, 3 to 11.
        str1.setSpan(new RelativeSizeSpan(0.5f), n.length(), n.length() + num.length() + 3, 0); // set size
        // Only when both parts are empty is the label blank; an empty name alone still shows the
        // number in brackets.
        if (n.length() == 0 && num.length() == 0) {
            str1 = new SpannableString("");
        }
        return str1;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds every label from preferences, restarts the refresh loop on a new Handler, re-runs
     * the permission check and re-registers the SMS receivers.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // This launch uses startActivity, so no result comes back; the finish on RESULT_OK in
        // onActivityResult applies only to the launch from onCreate.
        if (sharedpreferences.getBoolean(TermsAgreed, false) == false) {
            Intent termsIntent = new Intent(this, TermsActivity.class);
            startActivity(termsIntent);
        }

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        // Replaces the raw seconds set in onCreate with the formatted delay.
        setTime.setText(Sub.secondsToStringTime(sharedpreferences.getInt(SetTime, 0)));

        toggleOnOff.setChecked(sharedpreferences.getBoolean(OnOff, false));
        boolean on = sharedpreferences.getBoolean(OnOff, false);
        if (on) {
            toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_green ));
        }else{
            toggleOnOff.setBackground(res.getDrawable(R.drawable.button_own_red ));
        }

        number1.setText(form_contact(sharedpreferences.getString(Name1,""), sharedpreferences.getString(Phone1,"")));
        number2.setText(form_contact(sharedpreferences.getString(Name2,""), sharedpreferences.getString(Phone2,"")));
        number3.setText(form_contact(sharedpreferences.getString(Name3,""), sharedpreferences.getString(Phone3,"")));

        // First redraw from the stored remaining time; a second one follows after the permission
        // check.
        restSeconds = sharedpreferences.getInt(RestTimeSec, 0);
        refreshView(on, restSeconds);



        // Same check as in onCreate, except that the call step is gated on CallFriend1 here.
        if (sharedpreferences.getBoolean(TermsAgreed, true)) {  // TRUE default
            boolean PermissionsNeeded = false ;

            if (sharedpreferences.getBoolean(Ena1SMS, true) || sharedpreferences.getBoolean(Ena2SMS, true) || sharedpreferences.getBoolean(Ena3SMS, true)) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }
            if (sharedpreferences.getBoolean(Ena1Loc, true) || sharedpreferences.getBoolean(Ena2Loc, true) || sharedpreferences.getBoolean(Ena3Loc, true)) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }
            // Uses the same flag the chain's call step checks, so a need found here matches what
            // getPermissionToCallPhone will ask for.
            if (sharedpreferences.getBoolean(CallFriend1, true)) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionsNeeded = true ;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionsNeeded) getPermissionToSendSMS();
            }
        }


        // TITLE
        //
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // Replaces the onCreate title, dropping the stored name.
        myToolbar.setTitle(res.getString(R.string.AppLabel));


        // Refresh VIEW
        //
        boolean status = sharedpreferences.getBoolean(OnOff,false) ;
        // Reads the state again, so a change a receiver made during the permission check still
        // shows.
        int restTime = sharedpreferences.getInt(RestTimeSec,0) ;
        refreshView(status, restTime);         // display is on .. update ...
        startPauseTime.setText(sharedpreferences.getString(StartPauseTime, ""));
        endPauseTime.setText(sharedpreferences.getString(EndPauseTime, ""));


        // Regenerate VIEW
        //
        if (sharedpreferences.getInt(ResetMode,0) == 1) {
            // Only mode 1 gets the manual label; every other stored value shows motion.
            btnMode.setText(res.getString(R.string.Mode_myself));
        }else {
            btnMode.setText(res.getString(R.string.Mode_motion));
        }

        // INVISIBLE keeps the label's space in the layout, so the layout does not shift when the
        // state changes.
        if (sharedpreferences.getBoolean(RemoteSmsOn,true)) {
            remoteOn.setVisibility(View.VISIBLE);
        }else {
            remoteOn.setVisibility(View.INVISIBLE);
        }

        // periodic status refresh every mInterval ms
        if (mHandler != null) mHandler.removeCallbacks(mStatusChecker);
        // The no-argument Handler binds to the calling thread's looper, here the main thread,
        // which the view updates in the loop need.
        mHandler = new Handler();
        // mHandler is created anew on every resume, once the callbacks of the previous one are
        // removed: a pause without onStop leaves them queued.
        startRepeatingTask();

        // Added after the first refresh run, which clears them, so they hold until the next run
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Re-registers on each resume; the helper unregisters first, so registrations do not pile
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerSmsReceivers();
        }
    }


    /**
     * Registers the shared SMS sent and delivered receivers once: each is unregistered first if
     * it is registered, so a repeated call does not add a second registration.
     */
    private void registerSmsReceivers() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it turns unregistering into a no-op when nothing was registered.
        try {
            getApplicationContext().unregisterReceiver(smsSentReceiver);         // unregister if present
        } catch (Exception e) {
            // receiver NOT registered ...
        }
        // Registered on the application context, so the receiver stays active after this activity
        // is destroyed, until it is explicitly unregistered.
        getApplicationContext().registerReceiver(smsSentReceiver, new IntentFilter(WD_ACTION_SMS_SENT));

        try {
            getApplicationContext().unregisterReceiver(smsDeliveredReceiver);       // unregister if present
        } catch (Exception e) {
            // receiver NOT registered ...
        }
        getApplicationContext().registerReceiver(smsDeliveredReceiver, new IntentFilter(WD_ACTION_SMS_DELIVERED));
    }

    /**
     * Clears the lock-screen and wake flags on leaving, so the device locks normally while another
     * app is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // Clears the same flag set that onCreate and onResume add.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    /**
     * The refresh loop keeps running while the activity is only paused and stops here, once it is
     * no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Removes queued runs; onResume starts a new loop on a new Handler.
        stopRepeatingTask();
    }

    /**
     * Stops the loop again in case onStop did not run first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
    }



    /**
     * Any other result from the terms screen leaves this activity open, and onResume checks the
     * agreement again.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the terms activity
        if (requestCode == REQUEST_EXIT) {
            // User hit "Exit" - so exit
            if (resultCode == RESULT_OK) {
                // Closes the main screen when the terms screen returns RESULT_OK.
                finish();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each item opens its own activity and returns true to mark the selection as handled.
            case R.id.action_feedback:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                return true;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            case R.id.action_remoteSMS:
                Intent remoteSmsIntent = new Intent(this, RemoteSMSActivity.class);
                startActivity(remoteSmsIntent);
                return true;

            case R.id.action_help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;

            // Starts a new MainActivity from within this one, with no intent flags set.
            case R.id.action_main:
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                return true;

            case R.id.action_terms:
                Intent termsIntent = new Intent(this, TermsActivity.class);
                startActivity(termsIntent);
                return true;

            // Ids not handled here go to the superclass, which handles standard items such as home
            // navigation.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
