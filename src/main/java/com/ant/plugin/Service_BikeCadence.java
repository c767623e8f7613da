/*
 * Runs as an Android service that connects to an ANT+ bike cadence sensor and relays its readings
 * to a Unity game object. Each start reads connection settings from the intent, closes any earlier
 * plugin handles and requests cadence access, either through the plugin's device search UI or by
 * device number. The access result goes to Unity and to a local broadcast tagged with the caller's
 * ID. On success, calculated cadence is forwarded, and a combined speed and cadence sensor gets a
 * second speed-and-distance connection on the same device number. Device state changes also go to
 * Unity, and a DEAD state drops the stored plugin reference.
 */
package com.ant.plugin;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Service_BikeCadence extends Service {
    boolean useAndroidUI;
    boolean skipPreferredSearch;
    /**
     * ID is only echoed back in the connect and failure broadcasts, so a listener can tell which
     * request they answer. A deviceID of 0 selects the search-based request paths in resetPcc, and
     * any other value requests that device directly.
     */
    int ID, deviceID;
    /**
     * Name of the Unity game object that receives every UnitySendMessage call in this service.
     */
    String gameObjectName;
    /**
     * Wheel circumference handed to the speed and distance receivers, 0 when the extra is absent.
     * It is converted with new BigDecimal(float), which keeps the float's exact binary value, so
     * 2.1f arrives as 2.099999904632568359375.
     */
    float wheelSize;
    /**
     * Passed as the combined-sensor flag only on the direct device-number request, and ignored by
     * both search paths.
     */
    boolean speedCadence;

    /**
     * Set only by a SUCCESS result and cleared when the cadence device reports DEAD;
     * subscribeToEvents reads it right after it is set.
     */
    AntPlusBikeCadencePcc bcPcc = null;
    /**
     * The release handles own the plugin connections; resetPcc and onDestroy close them to release
     * the device.
     */
    PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;

    /**
     * Filled only when the cadence sensor reports itself as a combined speed and cadence unit and
     * the speed request succeeds.
     */
    AntPlusBikeSpeedDistancePcc bsPcc = null;
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsReleaseHandle = null;

    @Override
    public void onStart(Intent intent, int startid) {
        // A sticky restart brings no intent; the service waits for the next connect.
        if (intent == null)
            return;
        deviceID = 0;
        speedCadence = false;

        // Defaults when an extra is missing: search UI on, preferred search skipped, no game
        // object name, wheel 0, ID 0, not combined, device number 0 so the search path is used.
        useAndroidUI = intent.getBooleanExtra("useAndroidUI", true);
        skipPreferredSearch = intent.getBooleanExtra("skipPreferredSearch", true);
        gameObjectName = intent.getStringExtra("gameObject");
        wheelSize = intent.getFloatExtra("wheel", 0);
        ID = intent.getIntExtra("ID", 0);
        speedCadence = intent.getBooleanExtra("speedCadence", false);
        deviceID = intent.getIntExtra("deviceID", 0);
        // The connection starts only after every field is set, because the callbacks read
        // gameObjectName, ID and wheelSize when they arrive.
        resetPcc();
    }

    private void resetPcc() {
        // Closing the earlier handles first means a repeated start replaces the previous
        // connection rather than adding a second one.
        if(null != bcReleaseHandle)
            bcReleaseHandle.close();

        if(null != bsReleaseHandle)
            bsReleaseHandle.close();

        // With device number 0 and the Android UI, the plugin shows its own device picker attached
        // to the current Unity activity. With 0 and no UI, it requests device number 0, threshold
        // 0, not combined. Otherwise it requests the given device, passing speedCadence as the
        // combined-sensor flag.
        if (deviceID == 0) {
            if (useAndroidUI) {
                bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(UnityPlayer.currentActivity, this,
                        skipPreferredSearch, 0, mResultReceiver, mDeviceStateChangeReceiver);}
            else {
                    bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(UnityPlayer.currentActivity, 0, 0, false, mResultReceiver, mDeviceStateChangeReceiver);
            }
        } else {
            bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(UnityPlayer.currentActivity, deviceID, 0, speedCadence, mResultReceiver, mDeviceStateChangeReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // Releases both plugin connections when the service stops; a speed handle exists only if a
        // combined sensor was found.
        if(null != bcReleaseHandle)
            bcReleaseHandle.close();
        if(null != bsReleaseHandle)
            bsReleaseHandle.close();
        super.onDestroy();
    }

    /**
     * Receives the outcome of each cadence access request asynchronously from the plugin, so it
     * uses the fields as they stand when the callback arrives.
     */
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mResultReceiver = new AntPluginPcc
            .IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
    {
        @Override
        public void onResultReceived(AntPlusBikeCadencePcc result,
                                     RequestAccessResult resultCode, DeviceState initialDeviceState)
        {
            // Every result code, success or not, is first reported to Unity as its enum name.
            UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_ConnectEvent", resultCode.toString());
            Intent RTReturnConnected = new Intent("com.ant.plugin.DEVICE_CONNECTED");
            Intent RTReturnFailure = new Intent("com.ant.plugin.FAILED_TO_CONNECT");

            // Both intents carry the caller's ID; each result code sends exactly one of them, the
            // connected one only for SUCCESS.
            RTReturnConnected.putExtra("ID", ID);
            RTReturnFailure.putExtra("ID", ID);
            switch(resultCode)
            {
                case SUCCESS:
                    // The result is stored before subscribeToEvents runs, since that method
                    // subscribes through bcPcc.
                    bcPcc = result;

                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnConnected);
                    subscribeToEvents();
                    break;
                case USER_CANCELLED:
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(Service_BikeCadence.this, "Channel Not Available",
                            Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(Service_BikeCadence.this, "RequestAccess failed. See logcat for details.",
                            Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                case ADAPTER_NOT_DETECTED:
                    Toast.makeText(Service_BikeCadence.this, "ANT Adapter Not Available. " +
                                    "Built-in ANT hardware or external adapter required.",
                            Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                case BAD_PARAMS:
                    Toast.makeText(Service_BikeCadence.this, "Bad request parameters.",
                            Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    // The dialog is built on the current Unity activity because a dialog window
                    // needs an activity context, which a service does not provide.
                    AlertDialog.Builder adlgBldr = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    adlgBldr.setTitle("Missing Dependency");
                    adlgBldr.setMessage("The required service\n\""
                            + AntPlusBikeCadencePcc.getMissingDependencyName()
                            + "\"\n was not found. You need to install the ANT+ Plugins service or"
                            + " you may need to update your existing version if you already have "
                            + "it. Do you want to launch the Play Store to get it?");
                    adlgBldr.setCancelable(true);
                    adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent startStore = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + AntPlusBikeCadencePcc.getMissingDependencyPackageName()));
                            // The store is opened through the service's own startActivity, and
                            // starting an activity from a non-activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startStore);
                        }
                    });
                    adlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog waitDialog = adlgBldr.create();
                    waitDialog.show();
                    break;
                case UNRECOGNIZED:
                    Toast.makeText(Service_BikeCadence.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?",
                            Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;
                // Covers result codes not listed above; they still show a toast and send the
                // failure broadcast.
                default:
                    Toast.makeText(Service_BikeCadence.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
                    LocalBroadcastManager.getInstance(Service_BikeCadence.this).sendBroadcast(RTReturnFailure);
                    break;

            }
        }

        // Called once per successful access. It registers the cadence receivers, then takes one of
        // two branches depending on whether the sensor reports combined speed and cadence.
        private void subscribeToEvents()
        {
            bcPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver()
            {
                @Override
                public void onNewCalculatedCadence(long estTimestamp,
                                                   EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence)
                {
                    // Cadence reaches Unity as the BigDecimal's string form, so the game object
                    // has to parse it back into a number.
                    UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_calculatedCadence", String.valueOf(calculatedCadence));
                }
            });

            bcPcc.subscribeRawCadenceDataEvent(new AntPlusBikeCadencePcc.IRawCadenceDataReceiver()
            {
                @Override
                public void onNewRawCadenceData(long estTimestamp,
                                                EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                                                long cumulativeRevolutions)
                {
                }
            });

            //For combined speed/cadence sensors, we should subscribe to the corresponding bike speed service
            //if we want to receive speed data
            if(bcPcc.isSpeedAndCadenceCombinedSensor())
            {
                // Opens a second connection for speed and distance on the same ANT device number,
                // flagged as a combined sensor. Its handle goes in bsReleaseHandle so that
                // resetPcc and onDestroy close it.
                bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(Service_BikeCadence.this, bcPcc.getAntDeviceNumber(), 0, true, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>(){
                    @Override
                    public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceStateCode) {
                        // Only SUCCESS is acted on; any other result leaves bsPcc null and sends
                        // nothing to Unity or to broadcast listeners.
                        switch(resultCode) {
                            case SUCCESS:
                                bsPcc = result;
                                // Both receivers use the wheel circumference captured when they
                                // subscribe, so a new wheel size takes effect only through a new
                                // connection from the next start.
                                bsPcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(wheelSize)) {
                                    @Override
                                    public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed) {
                                        UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_calculatedSpeed", String.valueOf(calculatedSpeed));
                                    }
                                });
                                bsPcc.subscribeCalculatedAccumulatedDistanceEvent(new AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver(new BigDecimal(wheelSize)) {
                                    @Override
                                    public void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal calculatedAccumulatedDistance) {
                                        UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_CalculatedAccumulatedDistance", String.valueOf(calculatedAccumulatedDistance));
                                    }
                                });
                                break;
                        }
                    }
                }, new AntPluginPcc.IDeviceStateChangeReceiver(){
                    @Override
                    public void onDeviceStateChange(final DeviceState newDeviceState) {
                        // Speed-connection state changes are not reported to Unity; DEAD only
                        // drops the bsPcc reference, and the handle stays open until resetPcc or
                        // onDestroy closes it.
                        switch (newDeviceState) {
                            case DEAD:
                                bsPcc = null;
                                break;
                            case CLOSED:
                                break;
                            case PROCESSING_REQUEST:
                                break;
                            case SEARCHING:
                                break;
                            case TRACKING:
                                break;
                        }
                    }
                });
            }
            else
            {
                // Cadence-only sensors get the legacy and common page subscriptions instead; their
                // handlers take no action on the values received.
                bcPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver()
                {
                    @Override
                    public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, final long cumulativeOperatingTime)
                    {

                    }
                });

                bcPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver()
                {
                    @Override
                    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                           int manufacturerID, int serialNumber)
                    {

                    }
                });

                bcPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver()
                {
                    @Override
                    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                     int hardwareVersion, int softwareVersion, int modelNumber)
                    {
                    }
                });

                bcPcc.subscribeBatteryStatusEvent(new AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver()
                {
                    @Override
                    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                   BigDecimal batteryVoltage, BatteryStatus batteryStatus)
                    {

                    }
                });

                bcPcc.subscribeMotionAndCadenceDataEvent(new AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver()
                {
                    @Override
                    public void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                          boolean isPedallingStopped)
                    {

                    }
                });
            }
        }
    };

    /**
     * Handles state changes for the cadence connection only; the speed connection has its own
     * receiver inside subscribeToEvents.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            // Each state is sent to Unity by enum name, for example SEARCHING and then TRACKING
            // while a sensor is found.
            UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_StateChange", newDeviceState.toString());
            if (newDeviceState == DeviceState.DEAD) {
                // After DEAD the reference is dropped, but the release handle stays open until the
                // next start or onDestroy closes it.
                bcPcc = null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
