/*
 * Connects to ANT+ fitness equipment through the ANT+ plugin library and forwards its readings to
 * a Unity scene with UnityPlayer.UnitySendMessage, addressed to the game object named in the start
 * intent. Each start intent is handled by onStart, which reads the connection options, registers a
 * local broadcast receiver for control actions and then calls resetPCC. resetPCC closes any
 * earlier access and requests new access: a search dialog, a given device number, or a personal
 * session when user settings were built. On success the result receiver stores the PCC, broadcasts
 * DEVICE_CONNECTED and subscribes the general events, while the equipment-state receiver
 * subscribes the type-specific events once per connection, guarded by subscriptionsDone. Local
 * broadcasts such as SET_RESISTANCE or GET_USERCONFIG become requests on the stored PCC, whose
 * replies come back through the subscribed capability, command-status and user-configuration
 * events.
 */
package com.ant.plugin;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationInProgress;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationResponse;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.HeartRateDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationInProgressReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICommandStatusReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralMetabolicDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralSettingsReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ILapOccuredReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IRawTrainerTorqueDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITargetPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITrackResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITrainerStatusReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IUserConfigurationReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IWindResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Settings;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.TrainerDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.TrainerStatusFlag;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Service_Fitness extends Service {

	/**
	 * Stays null until an access result of SUCCESS arrives. Everything that sends requests
	 * dereferences it, and resetPCC does not clear it, so between a new request and its result it
	 * still holds the previous connection's object.
	 */
	AntPlusFitnessEquipmentPcc thePCC = null;
    /**
     * Handle from the latest access request; closing it releases that access. It is replaced on
     * every resetPCC call and closed again in onDestroy.
     */
    PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandle = null;

    /**
     * Set to false by resetPCC and to true once the first equipment-state event whose type matches
     * a case has subscribed that type's events. Later state events, which keep arriving for the
     * same connection, then skip the subscribe calls. A type that falls to the default case leaves
     * it false.
     */
    boolean subscriptionsDone = false;

    /**
     * Target of every UnitySendMessage call in this class, taken from the "gameObject" extra. Each
     * Unity method name starts with ANTPLUG_, and every value is sent as a string.
     */
    String gameObjectName;
    /**
     * useAndroidUI defaults to true and, when no device number is given, selects the library's own
     * device picker instead of a search with zero numbers.
     */
    boolean useAndroidUI, skipPreferredSearch;

    LocalBroadcastManager bManager;
    
    /**
     * Caller-chosen number from the "ID" extra, default 0. It is put on both DEVICE_CONNECTED and
     * FAILED_TO_CONNECT so a listener can match the broadcast to its own start request.
     */
    int ID;

    /**
     * All three receivers are built before the request because they are passed into it, and the
     * old handle is closed first so only one access request is held at a time. Example: settings
     * null and deviceID 0 with useAndroidUI true opens the picker; deviceID 12345 requests open
     * access to that device number with a 0 threshold; settings non-null requests a personal
     * session instead.
     */
    private void resetPCC(){
    	
    	if(releaseHandle != null){
    	releaseHandle.close();
    	}
    	// Cleared so the first equipment-state event of the new connection subscribes the
    	// type-specific events again.
    	subscriptionsDone = false;
		// The plugin calls this once per access request with the result code. The PCC object is
		// only usable when the code is SUCCESS.
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> mPluginAccessResultReceiver =
	    new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>()
	    {
	        //Handle the result, connecting to events on success or reporting failure to user.
	        @Override
	        public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult resultCode,
	                DeviceState initialDeviceState)
	        {

	      	  // Both intents are built on every result, but at most one is broadcast.
	      	  // USER_CANCELLED and each failure send the failure intent, and SUCCESS sends the
	      	  // connected intent.
	      	  Intent RTReturnConnected = new Intent("com.ant.plugin.DEVICE_CONNECTED");
	  		  Intent RTReturnFailure = new Intent("com.ant.plugin.FAILED_TO_CONNECT");
	  		
	          RTReturnConnected.putExtra("ID", ID); 
	          RTReturnFailure.putExtra("ID", ID); 
	          
	        	// Unity receives the result code's name for every outcome, success or failure,
	        	// before any broadcast or dialog.
	        	UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_ConnectEvent", resultCode.toString() );
	            switch(resultCode)
	            {
	                case SUCCESS:
	                    // Must be stored before subscribeToEvents runs, because that method and
	                    // the equipment-state receiver dereference thePCC.
	                    thePCC = result;              
	                    LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnConnected);
	                    subscribeToEvents(); 
	                    
	                    break;
	                // A cancelled search only sends the failure broadcast; no toast is shown.
	                case USER_CANCELLED:
	                	 LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);
	                     break;
	                case CHANNEL_NOT_AVAILABLE:
	    			    Toast.makeText(Service_Fitness.this, "Channel Not Available", Toast.LENGTH_SHORT).show();
	                	LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);
	                    break;
	                // The failure broadcast goes out first, then a dialog offers a store link. The
	                // dialog is built on UnityPlayer.currentActivity because a Service context
	                // cannot host an AlertDialog.
	                case DEPENDENCY_NOT_INSTALLED:
	                		Log.i( "ANTPLUG","DEPENDENCY_NOT_INSTALLED");
	                    	LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);

	    			    final AlertDialog.Builder adlgBldr = new AlertDialog.Builder( UnityPlayer.currentActivity);
	    			    adlgBldr.setTitle("Missing Dependency");
	    			    adlgBldr.setMessage("The required service\n\"" + AntPlusFitnessEquipmentPcc.getMissingDependencyName() + "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
	    			    adlgBldr.setCancelable(true);
	    			    adlgBldr.setPositiveButton("Go to Store", new OnClickListener()
		                {
		                    @Override
		                    public void onClick(final DialogInterface dialog, final int which)
		                    {
		                    	
		                        // Opens the market URI for the missing plugin package reported by
		                        // the library.
		                        Intent startStore = new Intent(Intent.ACTION_VIEW,
		                                        Uri.parse("market://details?id=" + AntPlusFitnessEquipmentPcc.getMissingDependencyPackageName()));
		                        // Required because startActivity is called from a Service context,
		                        // which has no activity task of its own.
		                        startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                   
		                        Service_Fitness.this.startActivity(startStore);

		                    }
		                });
	    			    adlgBldr.setNegativeButton("Cancel", new OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel only closes the dialog, because the failure broadcast has
								// already been sent.
								dialog.dismiss();
		
							}});
	    			    
	    			    final AlertDialog waitDialog = adlgBldr.create();

	    			    waitDialog.show();
	    			    
	    			break;
	                // Shows two toasts around the failure broadcast.
	                case BAD_PARAMS:
	    			    Toast.makeText(Service_Fitness.this, "Bad request parameters.", Toast.LENGTH_SHORT).show();
	                	 LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);
	    			    Toast.makeText(Service_Fitness.this, "RequestAccess failed. See logcat for details.", Toast.LENGTH_SHORT).show();
	    			    break;
	                case ADAPTER_NOT_DETECTED:
	        			    Toast.makeText(Service_Fitness.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
	        			    LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);
	                        break;
	                case UNRECOGNIZED:
	    			    Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
	                    LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);
	                    break;
	                // Catches any result code not listed above, so every non-success path still
	                // sends FAILED_TO_CONNECT.
	                default:
	    			    Toast.makeText(Service_Fitness.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
	                    LocalBroadcastManager.getInstance(Service_Fitness.this).sendBroadcast(RTReturnFailure);

	                    break;
	            }


	        }
	      
	        
	        
			// Registers the events that every equipment type provides, so it runs on each
			// successful connection regardless of type. Of these, only the general data event
			// forwards values to Unity, and the settings event writes a log line.
			private void subscribeToEvents() {
				
            	//////General Data
            thePCC.subscribeGeneralFitnessEquipmentDataEvent(new IGeneralFitnessEquipmentDataReceiver() {
				
				@Override
				public void onNewGeneralFitnessEquipmentData(long estTimestamp,
						EnumSet<EventFlag> eventFlags,
						BigDecimal elapsedTime, long cumulativeDistance,
						BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed,
						int instantaneousHeartRate,
						HeartRateDataSource heartRateDataSource) {
					// Four Unity calls are made per general-data event, each value converted with
					// String.valueOf. For example, an elapsedTime of BigDecimal 12.25 arrives as
					// "12.25", and a null BigDecimal would arrive as "null".
					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_instantaneousSpeed", String.valueOf(instantaneousSpeed) );
				
					
					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_instantaneousHeartRate", String.valueOf(instantaneousHeartRate) );
				
					
					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_elapsedTime", String.valueOf(elapsedTime) );
				
					
					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_cumulativeDistance", String.valueOf(cumulativeDistance) );

								
					// The heart-rate source is not forwarded; it is checked only so an
					// UNRECOGNIZED value raises a toast.
					switch (heartRateDataSource)
	                {
	                    case UNRECOGNIZED:
	                    	Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
	                    break;
	    					default:
	    					break;
	                
					}
					
					}

			});	
            
            thePCC.subscribeLapOccuredEvent(new ILapOccuredReceiver() {
				
				@Override
				public void onNewLapOccured(long estTimestamp,EnumSet<EventFlag> eventFlags,int lapCount){
					
				}}
            );
			
            thePCC.subscribeGeneralSettingsEvent(new IGeneralSettingsReceiver() {
				
				@Override
				public void onNewGeneralSettings(
						long estTimestamp,
						EnumSet<EventFlag> eventFlags,
						BigDecimal cycleLength, BigDecimal inclinePercentage,
						int resistanceLevel) {
					Log.i( "ANTPLUG","general setting event");
					
				}
			});
			
            thePCC.subscribeGeneralMetabolicDataEvent(new IGeneralMetabolicDataReceiver() {

				@Override
				public void onNewGeneralMetabolicData(
						long estTimestamp,
						EnumSet<EventFlag> eventFlags,
						BigDecimal instantaneousMetabolicEquivalents, BigDecimal instantaneousCaloricBurn,
						long cumulativeCalories) {
					
				}
			});
			
           
            thePCC.subscribeManufacturerIdentificationEvent(new IManufacturerIdentificationReceiver() {

				@Override
				public void onNewManufacturerIdentification(long estTimestamp,
						EnumSet<EventFlag> eventFlags,
						int hardwareRevision, int manufacturerID, int modelNumber) {
					
				}
			});
			
			thePCC.subscribeProductInformationEvent(new IProductInformationReceiver() {

				@Override
				public void onNewProductInformation(
						long estTimestamp,
						EnumSet<EventFlag> eventFlags,
						int mainSoftwareRevision,
						int supplementalSoftwareRevision, 
						long serialNumber) {
					
				}



			});
			
			}
		};

	    //This receives state updates from the plugin service
	    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver =
	    new AntPluginPcc.IDeviceStateChangeReceiver()
	    {
	        @Override
	        public void onDeviceStateChange(DeviceState newDeviceState)
	        {
	        	// Every state change is forwarded as the DeviceState name, for example "TRACKING"
	        	// or "CLOSED".
	        	UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_StateChange", newDeviceState.toString() );
	        if(newDeviceState == DeviceState.CLOSED){
	        }
	        	
	        }
	    };
	
	//Receives data from the ANT+ Fitness Equipment
    AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver mFitnessEquipmentStateReceiver = 
    		new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver()
    {
    	 // Runs for every equipment-state event. The first switch subscribes the data events for
    	 // the reported type, at most once per connection, and the second switch checks only
    	 // whether the state is UNRECOGNIZED.
    	 @Override
    	 public void onNewFitnessEquipmentState(long estTimestamp,
    	            EnumSet<EventFlag> eventFlags,
    	            EquipmentType equipmentType, EquipmentState equipmentState)
    	        {
    				
        	
        	
        	    switch(equipmentType)
        	    {

        	        case TREADMILL:
        	        	// Without this guard, every repeated state event would call the subscribe
        	        	// method again for the same connection.
        	        	if(!subscriptionsDone){
        	            thePCC.getTreadmillMethods().subscribeTreadmillDataEvent(new AntPlusFitnessEquipmentPcc.ITreadmillDataReceiver() {
        					
        					@Override
        					public void onNewTreadmillData(long estTimestamp,
        							EnumSet<EventFlag> eventFlags,
        							int instantaneousCadence, BigDecimal cumulativeNegativeVerticalDistance,
        							BigDecimal cumulativePositiveVerticalDistance) {
        						
        					}
        				});
        	            
    				    subscriptionsDone = true;
        	        	}
        	            break;

        	        case ELLIPTICAL:
        	        	if(!subscriptionsDone){
        	        	thePCC.getEllipticalMethods().subscribeEllipticalDataEvent(new AntPlusFitnessEquipmentPcc.IEllipticalDataReceiver() {
    					
    					@Override
    					public void onNewEllipticalData(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							BigDecimal cumulativePositiveVerticalDistance, long cumulativeStrides,
    							int instantaneousCadence, int instantaneousPower) {
    						
    					}
    				});
        	        	

        				subscriptionsDone = true;
        	        	}
        	            break;

        	        // Bike power and cadence are sent under the same Unity method names as the
        	        // trainer's raw data, so Unity handles both types through one pair of
        	        // handlers.
        	        case BIKE:
        	        	if(!subscriptionsDone){
        	        	thePCC.getBikeMethods().subscribeBikeDataEvent(new AntPlusFitnessEquipmentPcc.IBikeDataReceiver() {
        					
        					@Override
        					public void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags,
        							int instantaneousCadence, int instantaneousPower) {
        						UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_trainer_instantaneousPower", String.valueOf(instantaneousPower) );

        						
        						UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_trainer_instantaneousCadence", String.valueOf(instantaneousCadence) );

        					}
        				});
        				subscriptionsDone = true;
        	        	}
        	        	break;

        	        case ROWER:
        	        if (!subscriptionsDone){
        	        	thePCC.getRowerMethods().subscribeRowerDataEvent(new AntPlusFitnessEquipmentPcc.IRowerDataReceiver() {
    					
    					@Override
    					public void onNewRowerData(
    							long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							long cumulativeStrokes, int instantaneousCadence, int instantaneousPower) {
    						
    					}
    				});
        				subscriptionsDone = true;
        	        	}
        	            break;

        	        case CLIMBER:
        	        	if (!subscriptionsDone){
        	        	thePCC.getClimberMethods().subscribeClimberDataEvent(new AntPlusFitnessEquipmentPcc.IClimberDataReceiver() {
    					
    					@Override
    					public void onNewClimberData(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							long cumulativeStrideCycles, int instantaneousCadence, int instantaneousPower) {
    						
    					}
    				});
        	        	subscriptionsDone = true;
        	        	}
        	            break;

        	        case NORDICSKIER:
        	        	if (!subscriptionsDone){
        	        	thePCC.getNordicSkierMethods().subscribeNordicSkierDataEvent(new AntPlusFitnessEquipmentPcc.INordicSkierDataReceiver() {
    					
    					@Override
    					public void onNewNordicSkierData(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							long cumulativeStrides, int instantaneousCadence, int instantaneousPower) {
    						
    					}
    				});
        	        	subscriptionsDone = true;
        	        	}
        	            break;
        	            
        	        // A trainer gets the largest set of subscriptions, including the capability,
        	        // user configuration and command status events that answer the broadcast
        	        // requests. The flag is set only after all of them are made.
        	        case  TRAINER:
        	        if (!subscriptionsDone){
        	        	// Only an UNRECOGNIZED source has a visible effect (a toast). The listed
        	        	// sources evaluate toString and drop the result, and calculated power is
        	        	// not forwarded.
        	        	thePCC.getTrainerMethods().subscribeCalculatedTrainerPowerEvent(new ICalculatedTrainerPowerReceiver(){

    				@Override
    				public void onNewCalculatedTrainerPower(
    						long estTimestamp,
    						EnumSet<EventFlag> eventFlags,
    						TrainerDataSource dataSource,
    						BigDecimal calculatedPower) {
    					switch (dataSource)
    	                {
    	                    case TRAINER_DATA:
    	                    case TRAINER_TORQUE_DATA:
    	                    case INITIAL_VALUE_TRAINER_DATA:
    	                    case INITIAL_VALUE_TRAINER_TORQUE_DATA:
    	                    case COAST_OR_STOP_DETECTED:
    	                    	dataSource.toString();
    	                    	break;
    	                    case UNRECOGNIZED:
    	        			    Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
    	                    default:
    	        				break;
    	                }	
    				
    				}
    				
    				
    			});
        	        	// The constructor argument, 0.70 here, is the wheel circumference the
        	        	// library uses to derive speed. The calculated speed itself is not sent to
        	        	// Unity.
        	        	thePCC.getTrainerMethods().subscribeCalculatedTrainerSpeedEvent(
        	        			new AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver(new BigDecimal("0.70")) {

    				@Override
    				public void onNewCalculatedTrainerSpeed(
    						long estTimestamp,
    						EnumSet<EventFlag> eventFlags,
    						TrainerDataSource dataSource,
    						BigDecimal calculatedSpeed) {
    					switch (dataSource)
    	                {
    	                    case TRAINER_TORQUE_DATA:
    	                    case INITIAL_VALUE_TRAINER_TORQUE_DATA:
    	                    case COAST_OR_STOP_DETECTED:
    	                    	dataSource.toString();
    	                    	break;
    	                    case UNRECOGNIZED:
    	        			    Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
    	                    default:
    	        				break;
    	                }
    				
    				}
    				
    				
    			});
        	        	// Built with the same 0.70 circumference argument as the speed receiver.
        	        	// The distance value is not forwarded.
        	        	thePCC.getTrainerMethods().subscribeCalculatedTrainerDistanceEvent(
    				new AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver(new BigDecimal("0.70")) {

    				@Override
    				public void onNewCalculatedTrainerDistance(
    						long estTimestamp,
    						EnumSet<EventFlag> eventFlags,
    						TrainerDataSource dataSource,
    						BigDecimal calculatedDistance) {
    					switch (dataSource)
    	                {
    	                    case TRAINER_TORQUE_DATA:
    	                    case INITIAL_VALUE_TRAINER_TORQUE_DATA:
    	                    case COAST_OR_STOP_DETECTED:
    	                    	dataSource.toString();
    	                    	break;
    	                    case UNRECOGNIZED:
    	        			    Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
    	                    default:
    	        				break;
    	                }
    				
    				}
    				
    				
    			});
        	        	// This is the only trainer event that sends power and cadence to Unity,
        	        	// once per raw data page.
        	        	thePCC.getTrainerMethods().subscribeRawTrainerDataEvent(new IRawTrainerDataReceiver() {
    				
    				@Override
    				public void onNewRawTrainerData(long estTimestamp,
    						EnumSet<EventFlag> eventFlags,
    						long updateEventCount,
    						int instantaneousCadence,
    						int instantaneousPower, long accumulatedPower) {
    					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_trainer_instantaneousPower", String.valueOf(instantaneousPower) );
    					UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_trainer_instantaneousCadence", String.valueOf(instantaneousCadence) );
    				}
    			});	
        	        	thePCC.getTrainerMethods().subscribeRawTrainerTorqueDataEvent(new IRawTrainerTorqueDataReceiver() {
    				
    				@Override
    				public void onNewRawTrainerTorqueData(long estTimestamp,
    						EnumSet<EventFlag> eventFlags,
    						long updateEventCount, long accumulatedWheelTicks,
    						BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque) {
    					
    				}
    			});	

    				// Subscribed on the PCC itself but only inside the TRAINER branch, so
    				// GET_TRAINER_CAPABILITIES replies reach Unity only after a trainer type has
    				// been reported.
    				thePCC.subscribeCapabilitiesEvent(new ICapabilitiesReceiver() {
    					
    					@Override
    					public void onNewCapabilities(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							Capabilities capabilities) {
    						
    						// If a put throws, the exception is swallowed and the object keeps the
    						// keys added so far; the message is still sent. A full reply reads
    						// {"maximumResistance":…,"basicResistanceModeSupport":…,"targetPowerModeSupport":…,"simulationModeSupport":…}.
    						JSONObject j = new JSONObject();

    						
    						
    						try {
    					    	j.put("maximumResistance", capabilities.maximumResistance);
    					    	j.put("basicResistanceModeSupport", capabilities.basicResistanceModeSupport);
    					    	j.put("targetPowerModeSupport", capabilities.targetPowerModeSupport);
    					    	j.put("simulationModeSupport", capabilities.simulationModeSupport);
    								
    						} catch (JSONException e) {
    						}
    						
    						UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_trainer_capabilities", j.toString() );

    					}
    				});	
    				
    				
    				thePCC.getTrainerMethods().subscribeTrainerStatusEvent(new ITrainerStatusReceiver() {
    					
    					@Override
    					public void onNewTrainerStatus(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							EnumSet<TrainerStatusFlag> trainerStatusFlags) {
    						for (TrainerStatusFlag flag : trainerStatusFlags)
    		                {
    		                    switch(flag){
    		                    default:
    		                    	break;
    		                    }
    		                }
    					}
    				});
    				
    				thePCC.subscribeCalibrationInProgressEvent(new ICalibrationInProgressReceiver(){

    					@Override
    					public void onNewCalibrationInProgress(
    							long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							CalibrationInProgress cip) {
    						
    						switch (cip.temperatureCondition)
    	                    {
    	                        default:
    	                        	break;
    	                    }
    						
    						switch (cip.speedCondition)
    	                    {
    	                        default:
    	                        	break;
    	                    }
    						
    					}
    					
    				});
    				
    				thePCC.subscribeCalibrationResponseEvent(new ICalibrationResponseReceiver(){

    					@Override
    					public void onNewCalibrationResponse(
    							long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    									CalibrationResponse cr) {
    						
    						}
    					
    				});
    				
    				// Every status falls into the default case, so each command-status event sends
    				// one JSON message. The two enums are sent as their integer values with
    				// getIntValue.
    				thePCC.getTrainerMethods().subscribeCommandStatusEvent(new ICommandStatusReceiver(){

    					@Override
    					public void onNewCommandStatus(long estTimestamp,
    							EnumSet<EventFlag> eventFlags, CommandStatus commandStatus) {
    	                    switch (commandStatus.status)
    	                    {
    	                        default:
    	        					JSONObject j = new JSONObject();

    	        					
    	        					try {
								    	// rawResponseData entries 0 to 3 are stored under the keys
								    	// byte_4 to byte_7. The array must have at least four
								    	// entries, otherwise indexing throws before the message is
								    	// sent.
								    	j.put("lastReceivedCommandId", commandStatus.lastReceivedCommandId.getIntValue());
								    	j.put("status", commandStatus.status.getIntValue());
								    	j.put("lastReceivedSequenceNumber", commandStatus.lastReceivedSequenceNumber);
								    	j.put("byte_4", commandStatus.rawResponseData[0]);
								    	j.put("byte_5", commandStatus.rawResponseData[1]);
								    	j.put("byte_6", commandStatus.rawResponseData[2]);
								    	j.put("byte_7", commandStatus.rawResponseData[3]);

								
							} catch (JSONException e) {
							}
    	        					              
	        						UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_Trainer_commandStatus", j.toString() );
	        						break;
    	                    }
    	        	
    	                    switch (commandStatus.lastReceivedCommandId)
    	                    {
    	                        default:
    	                        	break;
    	                    }
    					}
    					
    				});
    				
    				thePCC.subscribeUserConfigurationEvent(new IUserConfigurationReceiver(){

    					@Override
    					public void onNewUserConfiguration(long estTimestamp,
    							EnumSet<EventFlag> eventFlags, UserConfiguration uc) {
    				
							// Both weights are BigDecimals from the library. As with capabilities,
							// a failed put still sends whatever was added.
							JSONObject j = new JSONObject();

							
							
							
							try {
								    	j.put("bicycleWeight", uc.bicycleWeight);
								    	j.put("userWeight", uc.userWeight);

								
							} catch (JSONException e) {
							}
							
    						UnityPlayer.UnitySendMessage( gameObjectName, "ANTPLUG_Receive_userConfiguration", j.toString() );
    					
    					}
    					
    				});


    				thePCC.getTrainerMethods().subscribeBasicResistanceEvent(new IBasicResistanceReceiver(){

    					@Override
    					public void onNewBasicResistance(long estTimestamp,
    							EnumSet<EventFlag> eventFlags, BigDecimal totalResistance) {
    					
    						// Only logged; the resistance echo is not forwarded to Unity.
    						Log.i( "ANTPLUG","resistance set to  " + totalResistance.toString());
    					
    						}
    				});
    				
    				thePCC.getTrainerMethods().subscribeTargetPowerEvent(new ITargetPowerReceiver(){

    					@Override
    					public void onNewTargetPower(long estTimestamp,
    							EnumSet<EventFlag> eventFlags, BigDecimal targetPower) {
    						Log.i( "ANTPLUG","resistance set to  " + targetPower.toString());
    					}
    				});
    				
    				thePCC.getTrainerMethods().subscribeTrackResistanceEvent(new ITrackResistanceReceiver(){

    					@Override
    					public void onNewTrackResistance(long estTimestamp,
    							EnumSet<EventFlag> eventFlags, BigDecimal grade, BigDecimal rollingResistanceCoefficient) {
    						
    					}
    				});
    						
    				thePCC.getTrainerMethods().subscribeWindResistanceEvent(new IWindResistanceReceiver(){

    					@Override
    					public void onNewWindResistance(long estTimestamp,
    							EnumSet<EventFlag> eventFlags,
    							BigDecimal windResistanceCoefficient, int windSpeed,
    							BigDecimal draftingFactor) {
    						
    					}
    					
    				});
    	        	// Placed after the last trainer subscription so that the whole set is
    	        	// registered before further state events are ignored.
    	        	subscriptionsDone = true;

        	        		}
        	            break;

        	        default:
        	            break;
        	    }

        	    // Runs on every state event, after the subscription check, whatever the equipment
        	    // type.
        	    switch (equipmentState)
        	    {
        	   
        	        case UNRECOGNIZED:
        			    Toast.makeText(Service_Fitness.this, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_SHORT).show();
        	            break;
        	        default:
        	            break;
        	    }

    }};

    	// Open access when no session settings were given, otherwise a personal session
    	if(settings == null){
    		// A deviceID of 0 means the start intent named no device, so a search is made instead.
    		if(deviceID == 0){
    			if(useAndroidUI){
    				releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(UnityPlayer.currentActivity, this,
    						mPluginAccessResultReceiver, mDeviceStateChangeReceiver, mFitnessEquipmentStateReceiver);
    			}else{
    				// Passes 0 for both numbers, the same zero that deviceID holds when no device
    				// was chosen.
    				releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(UnityPlayer.currentActivity, 0, 0,
    						mPluginAccessResultReceiver, mDeviceStateChangeReceiver, mFitnessEquipmentStateReceiver);
    			}
    		}else{
    			// Connects to the device number passed in the "deviceID" extra.
    			releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(UnityPlayer.currentActivity, deviceID, 0,
    					mPluginAccessResultReceiver, mDeviceStateChangeReceiver, mFitnessEquipmentStateReceiver);
    		}
    	}else{
    		// settings is only set when a start intent asks for newSession.
    		releaseHandle = AntPlusFitnessEquipmentPcc.requestNewPersonalSessionAccess(UnityPlayer.currentActivity,
    				mPluginAccessResultReceiver, mDeviceStateChangeReceiver, mFitnessEquipmentStateReceiver, 0,
    				settings, null);
    	}
    }
    
    
    Bundle bundle;
    BigDecimal wheelCircumferenceInMeters = new BigDecimal("2.07"); 
    /**
     * Null unless onStart built it from newSession extras; resetPCC tests it to choose a personal
     * session over open access.
     */
    Settings settings;
    
    
    float wheelSize; 
    
    
    ///////////////******Service Functions******////////////////////////
	
	

	
	
    boolean newSession = false;
    /**
     * Read from the "deviceID" extra on each start; 0 selects a search.
     */
    int deviceID = 0;

    
  	
   



	/**
	 * Every start intent re-reads all options and reconnects, so a new start intent replaces the
	 * current connection instead of adding a second one. Fields are assigned before resetPCC
	 * because it reads deviceID, useAndroidUI and settings, and its receivers read gameObjectName
	 * and ID.
	 */
	public void onStart(Intent intent, int startid) {
		 // A sticky restart brings no intent; the service waits for the next connect.
		 if(intent == null)
			 return;
		 
		 ///////////Broadcasts///////
		 
		 bManager = LocalBroadcastManager.getInstance(this);
    	    // Lists the seven action strings defined below; bReceiver tells them apart by intent
    	    // action.
    	    IntentFilter intentFilter = new IntentFilter();
    	    intentFilter.addAction(SET_RESISTANCE);
    	    intentFilter.addAction(GET_TRAINER_CAPABILITIES);
    	    intentFilter.addAction(SET_TARGETPOWER);
    	    intentFilter.addAction(SET_USERCONF);
    	    intentFilter.addAction(SET_SLOPE);
    	    intentFilter.addAction(GET_COMMAND_STATUS);
    	    intentFilter.addAction(GET_USERCONFIG);

    	    // A receiver from an earlier start is dropped first, so each broadcast is handled once.
    	    bManager.unregisterReceiver(bReceiver);
    	    bManager.registerReceiver(bReceiver, intentFilter);
    	    
    	    // If the extra is absent this becomes null, and all Unity messages are addressed to a
    	    // null name.
    	    gameObjectName = intent.getStringExtra("gameObject");
    	    
    	    useAndroidUI = intent.getBooleanExtra("useAndroidUI",true);
    	    skipPreferredSearch = intent.getBooleanExtra("skipPreferredSearch", true);
    	    ID = intent.getIntExtra("ID",0);
    	    
    		deviceID = intent.getIntExtra("deviceID",0);
    		newSession = intent.getBooleanExtra("newSession", false);
    		// Cleared on every start so a previous session's settings never turn a plain
    		// open-access request into a personal session.
    		settings = null;
    		
    		if(newSession){
    			String name = intent.getStringExtra("name");
    			// The int extra is used as an index into Gender.values(), with a default of 2. An
    			// index outside the enum's range throws ArrayIndexOutOfBoundsException.
    			AntPlusFitnessEquipmentPcc.Settings.Gender gender = AntPlusFitnessEquipmentPcc.Settings.Gender.values()[intent.getIntExtra("gender",2)];
    			// Narrowed to short when Settings is built; a value outside short range wraps, for
    			// example 40000 becomes -25536.
    			int age = intent.getIntExtra("age", 0);
    			// Ant_Connector has already divided both extras by 100, so they arrive in kg and m.
    			float weight = (float)intent.getDoubleExtra("weight", 0);
    			float height = (float)intent.getDoubleExtra("height", 0);

    				// The Settings constructor takes height before weight, so swapping the two
    				// variables here would swap the values silently.
    				settings = new AntPlusFitnessEquipmentPcc.Settings(name,gender, (short)age, height, weight);
    		}
    		// Called last, once every field it or its receivers read has been set from this
    		// intent.
    		resetPCC();
    
    
    
	}

	 /**
	  * Returning null means the service cannot be bound; it is driven only by start intents and
	  * local broadcasts.
	  */
	 @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	
	 @Override
	 public void onDestroy() {
		 // Releases the plugin access and the broadcast receiver held for this service.
		 // releaseHandle is null if resetPCC never ran.
		 if(releaseHandle != null){
				releaseHandle.close();
			}
		 // Matches the registration made in onStart.
		 LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
		    

	  super.onDestroy();
	  
	}
	
    	/**
    	 * These action strings must match the senders' intent actions exactly. All seven are also
    	 * added to the filter in onStart.
    	 */
    	public static final String SET_RESISTANCE = "SET_RESISTANCE";
    	public static final String SET_TARGETPOWER = "SET_TARGETPOWER";
    	public static final String SET_SLOPE = "SET_SLOPE";
    	
    	public static final String SET_USERCONF = "SET_USERCONF";
    	
    	public static final String GET_TRAINER_CAPABILITIES = "GET_TRAINER_CAPABILITIES";
    	public static final String GET_COMMAND_STATUS = "GET_COMMAND_STATUS";
    	public static final String GET_USERCONFIG = "GET_USERCONFIG";
    	
		/**
		 * Needs a non-null thePCC; it is called only from bReceiver after that check. The outcome
		 * is reported to requestFinishedReceiver.
		 */
		void SetResistance(BigDecimal resistance){
			thePCC.getTrainerMethods().requestSetBasicResistance(resistance,requestFinishedReceiver);
		}
		
		


		void SetTargetPower(BigDecimal targetPower){
			thePCC.getTrainerMethods().requestSetTargetPower(targetPower,requestFinishedReceiver);
		}
	
		/**
		 * One receiver is shared by every request this service sends. Its switch has only a
		 * default branch, so no status changes any state.
		 */
		final IRequestFinishedReceiver requestFinishedReceiver =
			new IRequestFinishedReceiver()
		{
			@Override
			public void onNewRequestFinished(RequestStatus requestStatus)
			{

				switch(requestStatus){
					default:
					break;
				}
			}
		};

	/**
	 * Each action is tested with its own if. Because the action strings are distinct, one intent
	 * triggers at most one request.
	 */
	private BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Until a device has connected there is no thePCC to send requests to.
			if(thePCC == null)
				return;
		   	if(intent.getAction().equals(SET_RESISTANCE)){
		   		// The int extra becomes an exact integer BigDecimal, for example 45 becomes 45. An
		   		// absent extra, or one stored as a different type, gives 0.
		   		BigDecimal resistance = new BigDecimal(  intent.getIntExtra("resistance", 0));
					SetResistance(resistance);
					
				}

		   	if(intent.getAction().equals(SET_TARGETPOWER)){
		   		BigDecimal targetpower = new BigDecimal(  intent.getIntExtra("targetpower", 0));
					SetTargetPower(targetpower);
					
				}
		   	
		   	if(intent.getAction().equals(SET_SLOPE)){
		   		// Only whole-number grades can be sent because the extra is read as an int, so a
		   		// float extra of 2.5 reads as 0. The second argument is passed as null.
		   		BigDecimal slope = new BigDecimal(  intent.getIntExtra("slope", 0));
		   		thePCC.getTrainerMethods().requestSetTrackResistance(slope, null,requestFinishedReceiver);
					
				}
	
		   	
		   	if(intent.getAction().equals(GET_TRAINER_CAPABILITIES)){
		   		 
		   		// The reply reaches Unity through the capabilities subscription, which exists only
		   		// once the TRAINER branch has run.
		   		thePCC.requestCapabilities(requestFinishedReceiver, null);
				
				}
		   	
		   	if(intent.getAction().equals(GET_COMMAND_STATUS)){
		   		 
		   		// The reply reaches Unity as the command-status JSON from the trainer
		   		// subscription.
		   		thePCC.getTrainerMethods().requestCommandStatus(requestFinishedReceiver, null);
				
				}
		   	
		   	
		   	if(intent.getAction().equals(GET_USERCONFIG)){
		   		 
		   		// The reply reaches Unity as the userConfiguration JSON message.
		   		thePCC.requestUserConfiguration(requestFinishedReceiver, null);
				
				}
		   	
		   	if(intent.getAction().equals(SET_USERCONF)){
		   		UserConfiguration config = new UserConfiguration();
		   		// new BigDecimal(float) widens to double and keeps the exact binary value, so
		   		// 75.3f becomes 75.3000030517578125 rather than 75.3. A missing extra, or one
		   		// stored as a double, reads as 0.
		   		config.bicycleWeight = new BigDecimal( intent.getFloatExtra("bikeweight", 0));
		   		config.userWeight = new BigDecimal( intent.getFloatExtra("userweight", 0));

		   		thePCC.requestSetUserConfiguration(config, requestFinishedReceiver);
		   		
		   		
		   		}
		   	
		   	
		} 

		
	};

}
