/*
 * Runs as a started Android service that connects to one ANT+ bike speed and distance sensor and
 * streams its calculated values to a Unity GameObject. onStart copies intent extras into fields
 * and then calls resetPcc, which issues an access request. mResultReceiver reports the outcome to
 * Unity and as a local broadcast, and on success stores the PCC and subscribes to speed and
 * distance events. mDeviceStateChangeReceiver forwards state changes. All callbacks read the
 * fields set in onStart, so those must be in place before resetPcc runs.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Service_Speed extends Service
{
    
    /**
     * Chooses between the plugin's own search UI and a search without it, but only when deviceID
     * is 0.
     */
    boolean useAndroidUI;
    /**
     * Passed to requestAccess only on the UI search path.
     */
    boolean skipPreferredSearch;
    /**
     * Target GameObject for every UnitySendMessage call made by this service.
     */
    String gameObjectName;
    /**
     * Stays 0.0f when the "wheel" extra is missing, and is handed to both calculated-event
     * receivers.
     */
    float wheelSize;
    /**
     * Echoed as the "ID" extra on both result broadcasts so listeners can tell which request
     * finished.
     */
    int ID;
    /**
     * 0 selects a search; any other value requests that device number directly.
     */
    int deviceID = 0;
    
    /** ANT+ plugin PCC */
    AntPlusBikeSpeedDistancePcc bsPcc = null;
    /**
     * Closed before every new request and in onDestroy, so at most one access request or
     * connection is held at a time.
     */
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsReleaseHandle = null;

    /**
     * Runs on each startService call, so every call overwrites the settings and restarts the
     * access request. Missing extras fall back to the defaults shown.
     */
    public void onStart(Intent intent, int startid)
    {  
        // A sticky restart brings no intent; the service waits for the next connect.
        if(intent == null)
            return;
        useAndroidUI = intent.getBooleanExtra("useAndroidUI", true);
        skipPreferredSearch = intent.getBooleanExtra("skipPreferredSearch", true);
        gameObjectName = intent.getStringExtra("gameObject");
        wheelSize = intent.getFloatExtra("wheel", 0.0f);
        ID = intent.getIntExtra("ID", 0);
        deviceID = intent.getIntExtra("deviceID", 0);
        
        // Must come after the field assignments, because resetPcc and the receivers read them.
        resetPcc();
    }

    /**
     * Closes any previous handle, then picks one of three requestAccess calls. For example,
     * deviceID 0 with useAndroidUI true uses the UI overload with skipPreferredSearch. deviceID 0
     * with useAndroidUI false passes 0 as the device number without UI. deviceID 12345 passes
     * 12345.
     */
    private void resetPcc()
    {
        // Only the handle is closed here; bsPcc keeps its old value until a new result or a DEAD
        // state replaces it.
        if(bsReleaseHandle != null)
            bsReleaseHandle.close();
        
        if(deviceID == 0) {
            if(useAndroidUI) bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(
                    UnityPlayer.currentActivity, this, skipPreferredSearch, 0, mResultReceiver, mDeviceStateChangeReceiver);
            else bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(UnityPlayer.currentActivity, 
                      0, 0,   false,mResultReceiver, mDeviceStateChangeReceiver);
        }
        else bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(UnityPlayer.currentActivity, 
                deviceID, 0, false, mResultReceiver, mDeviceStateChangeReceiver);
        
    }
    
    @Override
    public void onDestroy()
    {
        if(bsReleaseHandle != null)
            bsReleaseHandle.close();
        super.onDestroy();
    }
    
    /**
     * Called with the outcome of each requestAccess. Exactly one of the two broadcasts is sent per
     * result.
     */
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mResultReceiver = 
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
    {
            public void onResultReceived(
                    AntPlusBikeSpeedDistancePcc result,RequestAccessResult resultCode,DeviceState initialDeviceState)
            {
                // Both intents are built up front so each switch branch only has to pick one; each
                // carries the same ID.
                Intent RTReturnConnected = new Intent( "com.ant.plugin.DEVICE_CONNECTED" );
                Intent RTReturnFailure = new Intent( "com.ant.plugin.FAILED_TO_CONNECT" );
                RTReturnConnected.putExtra("ID",  ID);
                RTReturnFailure.putExtra("ID",  ID);
                // Unity gets the result name for every outcome, success included, before any
                // broadcast.
                UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_ConnectEvent",  resultCode.toString());
                    
                switch(resultCode)
                {
                    case SUCCESS:
                        // Must be stored before subscribeToEvents, which dereferences bsPcc.
                        bsPcc = result;
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnConnected );
                        subscribeToEvents();
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Toast.makeText(Service_Speed.this, "Channel Not Available", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    case ADAPTER_NOT_DETECTED:
                        Toast.makeText(Service_Speed.this, 
                                "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    case BAD_PARAMS:
                        Toast.makeText(Service_Speed.this, "Bad request parameters.", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    case OTHER_FAILURE:
                        Toast.makeText(Service_Speed.this, "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    // The failure broadcast goes out first; the dialog is then built on the Unity
                    // activity rather than on the service.
                    case DEPENDENCY_NOT_INSTALLED: 
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        AlertDialog.Builder adlgBldr = new AlertDialog.Builder(UnityPlayer.currentActivity);
                        adlgBldr.setTitle("Missing Dependency");
                        adlgBldr.setMessage("The required service\n\"" + AntPlusBikeSpeedDistancePcc.getMissingDependencyName() + "\"\n was not found. You need to install the ANT+ Plugins service or" +
                                 " you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
                        adlgBldr.setCancelable(true);
                        adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent startStore = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + AntPlusBikeSpeedDistancePcc.getMissingDependencyPackageName()));  
                                // Needed because startActivity is called from a Service context,
                                // which Android requires for launches from a non-Activity context.
                                startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                
                                
                                Service_Speed.this.startActivity(startStore);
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
                    // A cancelled search only reports failure, with no toast.
                    case USER_CANCELLED:
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    case UNRECOGNIZED:
                        Toast.makeText(Service_Speed.this,
                            "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                    // Catches any result value not listed above.
                    default:
                        Toast.makeText(Service_Speed.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
                        LocalBroadcastManager.getInstance(Service_Speed.this).sendBroadcast( RTReturnFailure );
                        break;
                }
            }

            /**
             * Subscribes to the desired events
             */
            private void subscribeToEvents()
            {
            	
            	// new BigDecimal(float) widens to double and keeps the exact binary value, so a
            	// wheel of 2.1f becomes 2.099999904632568359375. Each speed value reaches Unity as
            	// its String.valueOf text.
            	bsPcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(wheelSize))
            	        {
            	                @Override
            	                public void onNewCalculatedSpeed(long estTimestamp,
            	                        EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed)
            	                {
            	                    UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_calculatedSpeed", String.valueOf(calculatedSpeed));
            	                }
            	        });
            	
            	// Uses the same wheel value as the speed receiver, so both calculations share one
            	// wheel setting.
            	bsPcc.subscribeCalculatedAccumulatedDistanceEvent(new AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver(new BigDecimal(wheelSize))
            	{
            	                @Override
            	                public void onNewCalculatedAccumulatedDistance(long estTimestamp,
            	                        EnumSet<EventFlag> eventFlags, BigDecimal calculatedAccumulatedDistance)
            	                {
            	                    UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_CalculatedAccumulatedDistance", String.valueOf(calculatedAccumulatedDistance));
            	                }
            	});
        }
        
    };
    /**
     * Every state reaches Unity by name. On DEAD, only bsPcc is cleared; the release handle stays
     * open until the next resetPcc or onDestroy.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_StateChange", newDeviceState.toString());
            if (newDeviceState == DeviceState.DEAD)
            {
                bsPcc = null;
            }

        }
    };
    
    /**
     * Returning null means clients cannot bind; the service is driven only through startService
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
