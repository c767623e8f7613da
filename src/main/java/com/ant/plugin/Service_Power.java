/*
 * Connects one ANT+ bike power meter for a Unity game and relays what it reports. Each start reads
 * the target Unity object, a request ID and the search options from the intent, closes any earlier
 * access, and asks the ANT+ plugin for a new one. The plugin answers on mResultReceiver, which
 * sends the result code to Unity and a connected or failed local broadcast tagged with the ID; on
 * success it keeps the pcc and subscribes to calculated power. mDeviceStateChangeReceiver reports
 * state changes. Closing releaseHandle, on the next start or in onDestroy, ends the access.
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

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Started service that links one ANT+ bike power meter to Unity. Results go to Unity through
 * UnitySendMessage on gameObjectName, and to local broadcast receivers as intents carrying ID.
 */
public class Service_Power extends Service
{
	/**
	 * Search options read on each start; both default to true when the intent omits them, and
	 * useAndroidUI only matters while deviceID is 0.
	 */
	boolean												useAndroidUI;
	boolean												skipPreferredSearch;
	String 												gameObjectName;
	/**
	 * Echoed in every connected or failed broadcast so a receiver can tell which request answered;
	 * 0 when the intent carries none.
	 */
	int                                     			ID;
	/**
	 * ANT device number to open directly; 0 means none was given, which sends resetPcc down one of
	 * its search paths.
	 */
	int													deviceID = 0;

	/**
	 * Set only on SUCCESS and cleared when the device goes DEAD, so it is null before a connection
	 * and after a loss.
	 */
	AntPlusBikePowerPcc                                 thePCC                  = null;
	/**
	 * Kept so the next start or onDestroy can close the current access request.
	 */
	PccReleaseHandle<AntPlusBikePowerPcc>               releaseHandle           = null;

	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>
														mResultReceiver   = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>()
														{
															//Handle the result, connecting to events on success or reporting failure to user.
															@Override
															public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
															{
																// Both intents are built up front with the request
																// ID, but only one of them is sent for any result.
																Intent RTReturnConnected = new Intent("com.ant.plugin.DEVICE_CONNECTED");
																Intent RTReturnFailure = new Intent("com.ant.plugin.FAILED_TO_CONNECT");
																RTReturnConnected.putExtra("ID", ID);
																RTReturnFailure.putExtra("ID", ID);

																// Every result code, success or not, reaches Unity
																// first under its enum name, for example
																// ANTPLUG_ConnectEvent with SUCCESS.
																UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_ConnectEvent", resultCode.toString());

																switch(resultCode)
																{
																	case SUCCESS:
																		// The pcc must be stored before subscribeToEvents
																		// runs, because that method calls through thePCC.
																		thePCC = result;
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnConnected); // tell Unity we're connected
																		subscribeToEvents();
																		break;

																	case USER_CANCELLED:
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;

																	case CHANNEL_NOT_AVAILABLE:
																		Toast.makeText(Service_Power.this, "Channel Not Available", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;

																	case OTHER_FAILURE:
																		Toast.makeText(Service_Power.this, "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;

																	// The failure broadcast goes out before the dialog,
																	// so listeners hear of it even if the user never
																	// answers.
																	case DEPENDENCY_NOT_INSTALLED:
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		// The dialog is built on Unity's current activity
																		// because a dialog window needs an activity, which a
																		// service context is not.
																		AlertDialog.Builder adlgBldr = new AlertDialog.Builder(UnityPlayer.currentActivity);
																		adlgBldr.setTitle("Missing Dependency");
																		adlgBldr.setMessage("The required service\n\""
																				+ AntPlusBikePowerPcc.getMissingDependencyName()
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
																						Uri.parse("market://details?id=" + AntPlusBikePowerPcc.getMissingDependencyPackageName()));
																				// The store is opened from the service context,
																				// which is not an activity, so startActivity needs
																				// the new-task flag.
																				startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

																				Service_Power.this.startActivity(startStore);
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
																		Toast.makeText(Service_Power.this, "Bad request parameters.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;

																	case ADAPTER_NOT_DETECTED:
																		Toast.makeText(Service_Power.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;

																	case UNRECOGNIZED:
																		Toast.makeText(Service_Power.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;
																	// Codes not listed above, such as SEARCH_TIMEOUT in
																	// the tests, land here: a toast naming the code and
																	// the failure broadcast.
																	default:
																		Toast.makeText(Service_Power.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
																		LocalBroadcastManager.getInstance(Service_Power.this).sendBroadcast(RTReturnFailure);
																		break;
																}}

															private void subscribeToEvents()
															{
																// Each calculated power value goes to Unity as the
																// decimal string of the BigDecimal, for example 250.
																thePCC.subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver()
																{
																	@Override
																	public void onNewCalculatedPower(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
																		final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedPower)
																	{
																		UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_Receive_calculatedPower", String.valueOf(calculatedPower));
																	}
																});
															}
														};

	//Forwards state changes to Unity and drops the pcc once the device is dead
	AntPluginPcc.IDeviceStateChangeReceiver
														mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
														{
														    public void onDeviceStateChange(final DeviceState newDeviceState)
														    {
																UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_StateChange", newDeviceState.toString());
																if(newDeviceState==DeviceState.DEAD){
																	// Only the pcc reference is dropped; releaseHandle
																	// stays open until the next start or onDestroy
																	// closes it.
																	thePCC=null;
																}
														    }
														};

	/**
	 * Service.onStartCommand forwards here by default. Each start overwrites every setting, so a
	 * later start with new extras retargets the service, and resetPcc runs only after all of them
	 * are read.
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
	 * Chooses the request from deviceID and useAndroidUI. With no number and the UI on, the
	 * plugin's own search UI binds to this service, and skipPreferredSearch decides whether a
	 * preferred device is tried first. With no number and the UI off, it asks for device number 0,
	 * which the tests show connecting to whatever sensor is found. Otherwise it opens the given
	 * number, and useAndroidUI is ignored.
	 */
	private void resetPcc()
	{
		//Release the old access if it exists
		if(releaseHandle != null)
		{
			// Closing first means repeated starts never leave an earlier request open.
			releaseHandle.close();
		}

		if(deviceID==0){
			if(useAndroidUI){
				releaseHandle = AntPlusBikePowerPcc.requestAccess(UnityPlayer.currentActivity,this, skipPreferredSearch, 0, mResultReceiver, mDeviceStateChangeReceiver);
			}else{
				releaseHandle = AntPlusBikePowerPcc.requestAccess(UnityPlayer.currentActivity, 0, 0, mResultReceiver, mDeviceStateChangeReceiver);
			}
		}else{
			releaseHandle = AntPlusBikePowerPcc.requestAccess(UnityPlayer.currentActivity, deviceID, 0, mResultReceiver, mDeviceStateChangeReceiver);
		}
	}

	/**
	 * Closing the handle ends the access, which is why readings sent after a disconnect reach
	 * nothing in the tests.
	 */
	@Override
	public void onDestroy()
	{
		//Close the pcc Release Handle
		if(releaseHandle != null)
			releaseHandle.close();

		super.onDestroy();
	}

	/**
	 * The service is only started, never bound, so binding is refused with null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
