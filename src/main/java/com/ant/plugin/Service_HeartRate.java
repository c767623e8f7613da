/*
 * Connects to one ANT+ heart-rate sensor through the ANT+ plugin library and forwards its
 * connection result, state changes and computed heart rate to a named Unity game object. Each
 * start intent supplies the game object, a request id, search options and an optional device
 * number, and then resetPcc releases any earlier access and asks for a new one. The library
 * answers through mResultReceiver, which reports the outcome to Unity and by local broadcast,
 * stores the pcc on success and subscribes to its data events. mDeviceStateChangeReceiver reports
 * later state changes. onStart assigns gameObjectName and ID before the request, since both
 * callbacks read them, and onDestroy closes the release handle.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Service_HeartRate extends Service
{	
	/**
	 * Read from the start intent, defaulting to true. When deviceID is 0 it chooses between the
	 * requestAccess form that shows the plugin's own search UI and the plain form with device
	 * number 0.
	 */
	boolean												useAndroidUI;
	/**
	 * Used only by the UI form of requestAccess, and defaults to true when the intent lacks the
	 * extra.
	 */
	boolean												skipPreferredSearch;
	/**
	 * This is the target of every UnitySendMessage call in this service, taken from the
	 * "gameObject" extra.
	 */
	String 												gameObjectName;
	float												wheelSize;
	
	/**
	 * Set only in the SUCCESS branch and cleared when the device reports DEAD, so it is null
	 * before a connection and after the device dies.
	 */
	AntPlusHeartRatePcc                                 thePCC                  = null;
	/**
	 * Returned by each requestAccess call. Closing it releases the plugin access, which resetPcc
	 * does before every new request and onDestroy does at shutdown.
	 */
	PccReleaseHandle<AntPlusHeartRatePcc>               releaseHandle           = null;
														
	/**
	 * The library calls this with the outcome of a requestAccess. It reads ID and gameObjectName
	 * from the service, so onStart assigns both before resetPcc issues the request.
	 */
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>                                          
														mResultReceiver   = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
														{
															//Handle the result, connecting to events on success or reporting failure to user.
															@Override
															public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
															{  
																// Both intents carry the request's ID so a local
																// receiver can tell which start request the result
																// belongs to. Each switch branch below sends exactly
																// one of them.
																Intent RTReturnConnected = new Intent("com.ant.plugin.DEVICE_CONNECTED");
																Intent RTReturnFailure = new Intent("com.ant.plugin.FAILED_TO_CONNECT");
																RTReturnConnected.putExtra("ID", ID);
																RTReturnFailure.putExtra("ID", ID);
																
																// Unity receives every outcome here, success or
																// failure, as the enum name such as "SUCCESS" or
																// "USER_CANCELLED", before the local broadcast goes
																// out.
																UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_ConnectEvent", resultCode.toString());
																	
																switch(resultCode)
																{
																	case SUCCESS:
																	{
																		// This must be stored before subscribeToEvents runs,
																		// because that method subscribes through thePCC.
																		thePCC = result;
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnConnected); // tell Unity we're connected
																		subscribeToEvents();
																		break;
																	}
																		
																	case USER_CANCELLED:
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure); // tell Unity we failed to connect (user cancelled)
																		break;
																		
																	case CHANNEL_NOT_AVAILABLE:
																		Toast.makeText(Service_HeartRate.this, "Channel Not Available", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure); // tell Unity we failed to connect (channel unavailable)
																		break;
																		
																	case OTHER_FAILURE:
																		Toast.makeText(Service_HeartRate.this, "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure); // tell Unity we failed to connect (other failure)
																		break;
																		
																	// Besides the failure broadcast, the user is offered
																	// a dialog built on Unity's current activity,
																	// because a dialog needs an activity window to
																	// appear in.
																	case DEPENDENCY_NOT_INSTALLED:
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure);
																		AlertDialog.Builder adlgBldr = new AlertDialog.Builder(UnityPlayer.currentActivity);
																		adlgBldr.setTitle("Missing Dependency");
																		adlgBldr.setMessage("The required service\n\""
																				+ AntPlusHeartRatePcc.getMissingDependencyName() 
																				+ "\"\n was not found. You need to install the ANT+ Plugins service or"
																				+ " you may need to update your existing version if you already have "
																				+ "it. Do you want to launch the Play Store to get it?");
																		adlgBldr.setCancelable(true);
																		adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() 
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				// FLAG_ACTIVITY_NEW_TASK is required because the
																				// store activity is started from the service's
																				// context rather than from an activity.
																				Intent startStore = new Intent(Intent.ACTION_VIEW, 
																						Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
																				startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																				
																				Service_HeartRate.this.startActivity(startStore);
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
																	
																	case BAD_PARAMS:
																		Toast.makeText(Service_HeartRate.this, "Bad request parameters.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure);
																		break;
																	
																	case ADAPTER_NOT_DETECTED:
																		Toast.makeText(Service_HeartRate.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure);
																		break;
																		
																	case UNRECOGNIZED: 
																		Toast.makeText(Service_HeartRate.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure);
																		break;
																	// Any result value without its own case is still
																	// reported as a failure, and its name is shown in
																	// the toast.
																	default:
																		Toast.makeText(Service_HeartRate.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_HeartRate.this).sendBroadcast(RTReturnFailure);
																		break;
																}}
															
															// Called only from the SUCCESS branch, after thePCC
															// has been set.
															private void subscribeToEvents()
															{
																//Subscribe to simple data received event
																thePCC.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver()
																{
																	@Override
																	public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags, 
																	    final int computedHeartRate, final long heartBeatCount,
	        															final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState)
																	{
																		// Each heart-rate data event sends the computed rate
																		// as a decimal string, so a reading of 72 reaches
																		// Unity as "72". The event's other fields are not
																		// forwarded.
																		UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_computedHeartRate", String.valueOf(computedHeartRate));
																	}
																});
																		
																thePCC.subscribePage4AddtDataEvent(new AntPlusHeartRatePcc.IPage4AddtDataReceiver()
																{
																	@Override
																	public void onNewPage4AddtData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int manufacturerSpecificByte,
	    																final BigDecimal previousHeartBeatEventTime){}
																});
																		
																thePCC.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver()
	        															{
																	@Override
																	public void onNewCumulativeOperatingTime(final long estTimestamp, final EnumSet<EventFlag> eventFlags,	
																		final long cumulativeOperatingTime){}
		        												});
																		
																thePCC.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver()
	        															{
																	@Override
																	public void onNewManufacturerAndSerial(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
																		final int manufacturerID, final int serialNumber){}
		        												});
																		
																thePCC.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() 
        														{
                                                                	@Override
                                                                	public void onNewVersionAndModel(final long estTimestamp, final EnumSet<EventFlag> eventFlags, 
                                                                		final int hardwareVersion, final int softwareVersion, final int modelNumber){}
        														});
																	
        														thePCC.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() 
        														{
                                                                    @Override
                                                                    public void onNewCalculatedRrInterval(final long estTimestamp, final EnumSet<EventFlag> eventFlags, 
	                                                                    final BigDecimal rrInterval, final AntPlusHeartRatePcc.RrFlag flag){}
        														});
        														
        														thePCC.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver()
        														{
																	@Override
																	public void onRssiData(final long estTimestamp, final EnumSet<EventFlag> evtFlags, 
																			int rssi){}
        														});
        													}													
														}; 
	/**
	 * Copied from the start intent, with 0 when absent, and attached as the "ID" extra to both
	 * connect-result broadcasts.
	 */
	int                                     			ID;
	/**
	 * 0 means no particular sensor was requested. Any other value is passed to requestAccess as
	 * the ANT device number to connect to.
	 */
	int													deviceID = 0;
		
	//Forwards state changes to Unity and drops the pcc once the device is dead
	AntPluginPcc.IDeviceStateChangeReceiver                  
														mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
														{
														    public void onDeviceStateChange(final DeviceState newDeviceState)
														    {
																UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_StateChange", newDeviceState.toString());
																if(newDeviceState==DeviceState.DEAD){
																	thePCC=null;
																}
														    }
														};
	
	/**
	 * Every start overwrites the settings and requests access again, even a repeat start of a
	 * running service, so the latest start intent decides which sensor is used.
	 */
	public void onStart(Intent intent, final int startid)
	{
		// A sticky restart brings no intent; the service waits for the next connect.
		if(intent == null)
			return;
		gameObjectName = intent.getStringExtra("gameObject");
		useAndroidUI = intent.getBooleanExtra("useAndroidUI", true);
		skipPreferredSearch = intent.getBooleanExtra("skipPreferredSearch", true);
		ID = intent.getIntExtra("ID", 0);
		deviceID = intent.getIntExtra("deviceID", 0);

		resetPcc();		
	}
	
	/**
	 * The previous handle is closed before the new request so that only one access request is held
	 * at a time, and the new handle then replaces it.
	 */
	private void resetPcc()
	{
		//Release the old access if it exists
		if(releaseHandle != null)
		{
			releaseHandle.close();			
		}

		// There are three request forms. deviceID 0 with useAndroidUI uses the plugin's search UI
		// together with skipPreferredSearch. deviceID 0 without the UI asks for device number 0. A
		// nonzero deviceID asks for that number directly and ignores useAndroidUI.
		if(deviceID==0){
			if(useAndroidUI){
				releaseHandle = AntPlusHeartRatePcc.requestAccess(UnityPlayer.currentActivity,this, skipPreferredSearch, 0, mResultReceiver, mDeviceStateChangeReceiver);
			}else{
				releaseHandle = AntPlusHeartRatePcc.requestAccess(UnityPlayer.currentActivity, 0, 0, mResultReceiver, mDeviceStateChangeReceiver);
			}
		}else{
			releaseHandle = AntPlusHeartRatePcc.requestAccess(UnityPlayer.currentActivity, deviceID, 0, mResultReceiver, mDeviceStateChangeReceiver);
		}

	}
	
	/**
	 * Closing here ends the plugin access held since the last resetPcc when the service is
	 * stopped.
	 */
	@Override
	public void onDestroy()
	{
		//Close the pcc Release Handle
		if(releaseHandle != null)
			releaseHandle.close();
				
		//Call onDestroy on superclass
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so all its input arrives through start-intent
		// extras.
		return null;
	}
}
