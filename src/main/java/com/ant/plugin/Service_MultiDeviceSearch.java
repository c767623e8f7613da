/*
 * Runs an ANT+ multi-device search inside a started service and reports each found sensor that is
 * not already connected to a Unity game object, by device type and number. onStart chooses the
 * device types from boolean intent extras, closes any earlier search and opens a new
 * MultiDeviceSearch wired to the two callback fields. The found-device callback turns the device
 * type into a Unity method name and passes the ANT device number as a string. RSSI updates are
 * matched against the found-device list by result id. onDestroy closes the search.
 */
package com.ant.plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumSet;

public class Service_MultiDeviceSearch extends Service
{
	/**
	 * This is the Unity object that receives every ANTPLUG_found message, set from the
	 * "gameObject" extra on each start.
	 */
	String gameObjectName;
	
	public static final String EXTRA_KEY_MULTIDEVICE_SEARCH_RESULT = "com.dsi.ant.antplus.pluginsampler.multidevicesearch.result";
	public static final String BUNDLE_KEY = "com.dsi.ant.antplus.pluginsampler.multidevicesearch.bundle";
	public static final String FILTER_KEY = "com.dsi.ant.antplus.pluginsampler.multidevicesearch.filter";
	
	//UI elements.
	TextView                                                            mStatus;
	ListView 															mFoundDevicesList;
	/**
	 * Pairs a search result with the latest signal strength reported for it.
	 */
	public class MultiDeviceSearchResultWithRSSI
	{
		public MultiDeviceSearch.MultiDeviceSearchResult mDevice;
		/**
		 * Integer.MIN_VALUE means no RSSI update for this result has arrived yet.
		 */
		public int mRSSI = Integer.MIN_VALUE;
	}
	ArrayList<MultiDeviceSearchResultWithRSSI>                          mFoundDevices = new ArrayList<MultiDeviceSearchResultWithRSSI>();
	ListView                                                            mConnectedDevicesList;
	ArrayList<MultiDeviceSearchResultWithRSSI>                          mConnectedDevices = new ArrayList<MultiDeviceSearchResultWithRSSI>();
	/**
	 * Holds the active search between onStart and onDestroy, and is closed and replaced on each
	 * start.
	 */
	MultiDeviceSearch                                                   mSearch;
	Context                                                             mContext;
	
	@Override
	public void onStart(Intent intent, final int startid)
	{
		// A sticky restart brings no intent; the service waits for the next start.
		if(intent == null)
			return;
		//Context used for the search toasts
		mContext = this;
		gameObjectName = intent.getStringExtra("gameObject");

		// Each type flag defaults to true, so an intent with no type extras searches all six
		// types. For example, speed=false and power=false leave BIKE_SPDCAD, HEARTRATE,
		// BIKE_CADENCE and FITNESS_EQUIPMENT.
		EnumSet<DeviceType> devices = EnumSet.noneOf(DeviceType.class);
		
		if(intent.getBooleanExtra("speedCadence", true)	)			{devices.add(DeviceType.BIKE_SPDCAD);}
		if(intent.getBooleanExtra("hr", true)	)					{devices.add(DeviceType.HEARTRATE);}
		if(intent.getBooleanExtra("cadence", true)	)				{devices.add(DeviceType.BIKE_CADENCE);}
		if(intent.getBooleanExtra("speed", true)	)				{devices.add(DeviceType.BIKE_SPD);}
		if(intent.getBooleanExtra("power", true)	)				{devices.add(DeviceType.BIKE_POWER);}
		if(intent.getBooleanExtra("fec", true)	)					{devices.add(DeviceType.FITNESS_EQUIPMENT);}

		// mCallback and mRssiCallback are field initializers, so both are already non-null when
		// the search is created here. A search from an earlier start is closed first.
		if(mSearch != null)
			mSearch.close();
		mSearch = new MultiDeviceSearch(Service_MultiDeviceSearch.this, devices, mCallback, mRssiCallback);
		
		Log.i("ANTPLUG","scan started");
	}
	
	@Override
	public void onDestroy()
	{
		// Closing ends the search opened in onStart, if one was.
		super.onDestroy();
		//Stop search
		if(mSearch != null)
    		mSearch.close();
	}
	
	private MultiDeviceSearch.SearchCallbacks mCallback = new MultiDeviceSearch.SearchCallbacks()
    {
        //Device found
        public void onDeviceFound(final MultiDeviceSearch.MultiDeviceSearchResult deviceFound)
        {           
            MultiDeviceSearchResultWithRSSI result = new MultiDeviceSearchResultWithRSSI();
            result.mDevice=deviceFound;
            
            // Devices already connected elsewhere send nothing. For the others, the type picks the
            // Unity method, so a heart-rate sensor numbered 12345 calls ANTPLUG_foundHr with
            // "12345".
            if(!deviceFound.isAlreadyConnected())
            {
            	if(deviceFound.getAntDeviceType() == DeviceType.BIKE_CADENCE){
            		UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundCadence", String.valueOf(deviceFound.getAntDeviceNumber()));
                }else if(deviceFound.getAntDeviceType() == DeviceType.BIKE_POWER){
                	UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundPower", String.valueOf(deviceFound.getAntDeviceNumber()));
                }else if(deviceFound.getAntDeviceType() == DeviceType.BIKE_SPD){
                	UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundSpeed", String.valueOf(deviceFound.getAntDeviceNumber()));
                }else if(deviceFound.getAntDeviceType() == DeviceType.FITNESS_EQUIPMENT){
                	UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundFec", String.valueOf(deviceFound.getAntDeviceNumber()));
                }else if(deviceFound.getAntDeviceType() == DeviceType.BIKE_SPDCAD){
                	UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundSpeedCadence", String.valueOf(deviceFound.getAntDeviceNumber()));
                }else if(deviceFound.getAntDeviceType() == DeviceType.HEARTRATE){
                	UnityPlayer.UnitySendMessage(gameObjectName, "ANTPLUG_foundHr", String.valueOf(deviceFound.getAntDeviceNumber()));
                }
            }
        }
        
        public void onSearchStopped(RequestAccessResult reason)
        {
        }

    	@Override
    	public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
    	    // A toast appears only in the two reduced-support cases. Full RSSI support shows
    	    // nothing.
    	    if(supportsRssi == MultiDeviceSearch.RssiSupport.UNAVAILABLE)
    	    {
    	        Toast.makeText(mContext, "Rssi information not available.", Toast.LENGTH_SHORT).show();
    	    }
    	    else if (supportsRssi == MultiDeviceSearch.RssiSupport.UNKNOWN_OLDSERVICE)
    	    {
                Toast.makeText(mContext, "Rssi might be supported. Please upgrade the plugin service.", Toast.LENGTH_SHORT).show();
    	    }
    	}
    };

    /**
     * Scans the list in order by resultID and updates the first match only. An id that matches no
     * entry changes nothing.
     */
    private MultiDeviceSearch.RssiCallback mRssiCallback= new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(int resultId, int rssi)
        {
            // Look for the device in our list of found devices and update the Rssi
            for (MultiDeviceSearchResultWithRSSI result : mFoundDevices)
            {
                if (result.mDevice.resultID == resultId)
                {
                    result.mRSSI = rssi;
                    break;
                }
            }
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so the search settings come only from
		// start-intent extras.
		return null;
	}
}
