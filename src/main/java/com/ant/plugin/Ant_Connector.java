package com.ant.plugin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity-facing activity: connect calls are queued and started one at a time, and results come back
 * as local broadcasts.
 */
public class Ant_Connector extends UnityPlayerActivity 
{

	protected ListView mList;
    protected ListAdapter mAdapter;
    public static Context mContext = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The receiver is registered here, before Unity can call any connect method, so no
		// connection result is missed.
		super.onCreate(savedInstanceState);
		// Static reference to the current activity; replaced each time onCreate runs.
		mContext = this;
		bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		/*
		 * We are interested in the signals for 
		 * Device Connected
		 * Failed To Connect
		 */
		intentFilter.addAction(DEVICE_CONNECTED);
		intentFilter.addAction(FAILED_TO_CONNECT);
		// Only the two result actions are handled; everything else sent on this manager is ignored
		// by bReceiver.
		bManager.registerReceiver(bReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy()
	{
		bManager.unregisterReceiver(bReceiver);
		super.onDestroy();
	}
	
	
	/*
	 * This class is designed as a bridge between Unity and Android Services that connect to an endpoint for capturing data.
	 */
	
	
	
	/**
	 * Unity 3D call in to set up the code to connect to Speed/Cadence.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 * @param speedCadence : True = speedCadence Device, False = BikeCadence Device
	 */
	public void connect_cadence( String gameobjectName, float wheel, boolean useAndroidUI, boolean skipPreferredSearch, int deviceID, boolean speedCadence)
	{
		Intent obj = new Intent(this, Service_BikeCadence.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("wheel", wheel);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		obj.putExtra("speedCadence", speedCadence);
		// Incremented before use, so the first request gets ID 1 and IDs never repeat within this
		// activity instance.
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		intentList.add(obj);
		
		ProcessServiceQueue();
	}
	
	public void Disconnect_cadence()
	{
		Intent obj = new Intent(this, Service_BikeCadence.class);
		// Stops the running instance of this service class, but any of its intents still waiting
		// in intentList stay queued.
		stopService(obj);
	}
	
	
	/**
	 * Unity 3D call in to set up the code to connect to Speed.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 */
	public void connect_speed( String gameobjectName, float wheel, boolean useAndroidUI, boolean skipPreferredSearch, int deviceID)
	{
		Intent obj = new Intent(this, Service_Speed.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("wheel", wheel);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		intentList.add(obj);
		
		ProcessServiceQueue();
	}
	
	/**
	 * Unity 3D call in to stop the Speed service.
	 */
	public void Disconnect_speed()
	{
		Intent obj = new Intent(this, Service_Speed.class);
		stopService(obj);
	}
	
	/**
	 * Unity 3D call in to set up the code to connect to Heartrate.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 */
	public void connect_heartrate( String gameobjectName, boolean useAndroidUI, boolean skipPreferredSearch, int deviceID)
	{
		Intent obj = new Intent(this, Service_HeartRate.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		intentList.add(obj);
		ProcessServiceQueue();
	}
	
	/**
	 * Unity 3D call in to stop the Heartrate service.
	 */
	public void Disconnect_heartrate()
	{
		Intent obj = new Intent(this, Service_HeartRate.class);
		stopService(obj);
	}
	
	
	/**
	 * Unity 3D call in to set up the code to connect to Power.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 */
	public void connect_power( String gameobjectName, boolean useAndroidUI, boolean skipPreferredSearch, int deviceID)
	{
		Intent obj = new Intent(this, Service_Power.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		intentList.add(obj);
		
		ProcessServiceQueue();
		
	}
	
	/**
	 * Unity 3D call in to stop the Power service.
	 */
	public void Disconnect_power()
	{
		Intent obj = new Intent(this, Service_Power.class);
		stopService(obj);
	}
	
	/**
	 * Currently does nothing.
	 * @param deviceID - DeviceID to disconnect
	 */
	public void StopServiceForDevice ( int deviceID )
	{
		
	}
	
	
	/**
	 * Unity 3D call in to set up the code to connect to Fitness equipment.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 */
	public void connect_fitness( String gameobjectName, boolean useAndroidUI, boolean skipPreferredSearch, int deviceID)
	{
		Intent obj = new Intent(this, Service_Fitness.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		intentList.add(obj);
		
		ProcessServiceQueue();
		
	}
	
	/**
	 * Unity 3D call in to stop the Fitness service.
	 */
	public void Disconnect_fitness()
	{
		Intent obj = new Intent(this, Service_Fitness.class);
		stopService(obj);
	}
	
	/**
	 * Unity 3D call in to set up the code to connect to Fitness equipment with user settings.
	 * @param useAndroidUI : If you want Android Made Toasts or if you intercept and display the results in thier respective function calls
	 * @param skipPreferredSearch : if it will connect to a preferred devices first, or scan for what it can connect to
	 * @param jsonSettings : may contain "friendlyName", "gender", "weight", "height" and "age"; missing values use defaults
	 * @param deviceID : device to connect to. If 0 and skip is true, it wont connect to a known device and search for new devices, 
	 * if its non zero it will filter and only connect to that devices
	 */
	public void connect_fitness( String gameobjectName, boolean useAndroidUI, boolean skipPreferredSearch,  String jsonSettings, int deviceID)
	{
		Intent obj = new Intent(this, Service_Fitness.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("useAndroidUI", useAndroidUI);
		obj.putExtra("skipPreferredSearch", skipPreferredSearch);
		obj.putExtra("deviceID", deviceID);
		idIndex++;
		obj.putExtra("ID", idIndex);
		
		JSONObject j = null;
		String name = "";
		int gender = 2;
		double weight = 8000.0;
		double height = 180.0;
		int age = 24;
		int genderReceived = 0;
		try
		{
			// A null or malformed string falls through to an empty object, so every field below
			// keeps its default.
			j = jsonSettings == null ? new JSONObject() : new JSONObject(jsonSettings);
		}
		catch(JSONException e)
		{
			Log.i("ANTPLUG", "failed to decode fitness json string");
			j = new JSONObject();
		}
		// We wrap all in there own individual try catches as we would rather
		// just set these to defaults then than show nothing.
		
		try
		{
			name = j.getString("friendlyName");
		}
		catch (JSONException e){}
		
		try
		{
			gender = j.getInt("gender");
		}
		catch (JSONException e){}
		
		try
		{
			weight = j.getDouble("weight");
		}
		catch (JSONException e){}
		
		try
		{
			height = j.getDouble("height");
		}
		catch (JSONException e){}
		
		try
		{
			age = j.getInt("age");
		}
		catch (JSONException e){}
		
		
		
		
		obj.putExtra("name", name);
		obj.putExtra("gender", gender);
		obj.putExtra("age", age);
		// Divided by 100 before sending: the default 180.0 becomes 1.8.
		obj.putExtra("height", height / 100);
		// Also divided by 100: the default 8000.0 becomes 80.0.
		obj.putExtra("weight", weight / 100);
		// Always true here; the overload without settings sends no session flag.
		obj.putExtra("newSession", true); // start a new session
		
		intentList.add(obj);
		
		ProcessServiceQueue();
		
	}
	
	public void Set_fitness_Resistance(int resistance)
	{
		// Sent as a local broadcast, so only receivers registered in this process for this action
		// see it; if no fitness service is listening, the value is dropped.
		Intent set = new Intent("SET_RESISTANCE");
		set.putExtra("resistance", resistance);
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Set_fitness_TargetPower(int targetpower)
	{
		Intent set = new Intent("SET_TARGETPOWER");
		set.putExtra("targetpower", targetpower);
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Set_fitness_SimulationMode(int slope)
	{
		Intent set = new Intent("SET_SLOPE");
		set.putExtra("slope", slope);
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Request_trainer_capabilities()
	{
		Intent set = new Intent("GET_TRAINER_CAPABILITIES");
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Request_CommandStatus()
	{
		Intent set = new Intent("GET_COMMAND_STATUS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Request_UserConfig()
	{
		Intent set = new Intent("GET_USERCONFIG");
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	
	public void Set_fitness_UserConfiguration(float bikeweight, float userweight)
	{
		Intent set = new Intent("SET_USERCONF");
		set.putExtra("bikeweight", bikeweight);
		set.putExtra("userweight", userweight);
		LocalBroadcastManager.getInstance(this).sendBroadcast(set);
	}
	

	/**
	 * Unity 3D call in to start searching for several device types at once.
	 * @param gameobjectName : Unity game object that receives the results
	 * Each boolean flag selects whether that device type is included in the search.
	 */
	public void start_multiple_device_search( String gameobjectName, boolean speedCadence, boolean hr, boolean cadence, boolean speed, boolean power, boolean fec)
	{
		Log.i("ANTPLUG", "start_multiple_device_search called");
		Intent obj = new Intent(this, Service_MultiDeviceSearch.class);
		obj.putExtra("gameObject", gameobjectName);
		obj.putExtra("speedCadence", speedCadence);
		obj.putExtra("hr", hr);
		obj.putExtra("cadence", cadence);
		obj.putExtra("speed", speed);
		obj.putExtra("power", power);
		obj.putExtra("fec", fec);
		
		// Started directly, not through the queue, so it neither waits for nor blocks queued
		// connections.
		startService(obj);
	}
	public void stop_multiple_device_search()
	{
		Intent obj = new Intent(this, Service_MultiDeviceSearch.class);
		stopService(obj);
	}

	
	/*
	 * We need a FIFO queue, so you can request to connect multiple sensors and all from 
	 * one activity. This is used for Unity calls to hook in. 
	 */
	List<Intent> connectedintentList = new ArrayList<Intent>();
	List<Intent> intentList = new ArrayList<Intent>();
	
	int idIndex = 0;
	
	/* Functionality:
	 * When starting a new service it be added to list, even if its the only one, this will be the indication to the 
	 * process next list part its ready. When this service returns and says its finished we remove it. 
	 * As its remove this will signal to the list part that its available for processing the list fully again.
	 * 
	 */
	boolean ready = true;
	/**
	 * Starts only the head of the queue and then waits: ready stays false until a DEVICE_CONNECTED
	 * or FAILED_TO_CONNECT broadcast arrives, so if neither is ever sent, every later connect
	 * request stays queued. The head is not removed here; it is removed only when its result comes
	 * back.
	 */
	void ProcessServiceQueue()
	{
		// While the window lacks focus nothing is started; queued requests wait until
		// onWindowFocusChanged reports focus again.
		if( intentList.size() != 0 && hasfocus)
		{
			if ( ready )
			{
				ready = false;
				Intent service = intentList.get(0);
				startService(service);
			}
		}
	}

	
	private BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if ( intent.getAction().equals(DEVICE_CONNECTED) ) 
			{
				int DEVICE_CONNECTED_ID = intent.getIntExtra("ID", 0);
				// Kept as a record of successful connections; the queue itself is driven only by
				// intentList.
				if ( !connectedintentList.contains( intent ) )
					connectedintentList.add(intent);
				// The result's ID must be taken from the broadcast so the right queue entry is
				// dropped, even if it is not the head.
				RemoveServiceFromList(DEVICE_CONNECTED_ID);
				// Cleared after removal so the next ProcessServiceQueue call can start the new
				// head.
				ready = true;
				ProcessServiceQueue();
			}
			else if ( intent.getAction().equals(FAILED_TO_CONNECT) )
			{
				int FAILED_TO_CONNECT_ID = intent.getIntExtra("ID", 0);
				RemoveServiceFromList(FAILED_TO_CONNECT_ID);
				ready = true;
				ProcessServiceQueue();
			}
		}
	};
	
	/**
	 * Matches on the "ID" extra that the connect methods stamp. IDs start at 1, so a result
	 * carrying no ID (read as 0) matches nothing and the head entry stays in the list.
	 */
	void RemoveServiceFromList( int ID )
	{
		for( Intent i : intentList )
		{
			int sID = i.getIntExtra("ID", 0);
			if ( sID == ID )
			{
				// Removing inside a for-each is only valid because the loop breaks straight after;
				// continuing would throw ConcurrentModificationException.
				intentList.remove(i);
				break;
			}
		}
	}
	
    public static final String DEVICE_CONNECTED = "com.ant.plugin.DEVICE_CONNECTED";
    public static final String FAILED_TO_CONNECT = "com.ant.plugin.FAILED_TO_CONNECT";
    
	boolean hasfocus = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {

        super.onWindowFocusChanged(hasFocus);
        // Forwarded so the Unity player tracks focus as well as this activity.
        mUnityPlayer.windowFocusChanged(hasFocus);
        hasfocus = hasFocus;
        // Regaining focus resumes any requests that were queued while focus was lost.
        if ( hasFocus )
        	ProcessServiceQueue();
    }

    LocalBroadcastManager bManager; 
	
	
    /**
	 * Unity 3D Call in for managing ANT+ Plugins Manager
	 */
    public void Manager()
    {
    	// On false, the user is offered a link to install the ANT+ plugins instead.
    	if(!AntPluginPcc.startPluginManagerActivity(this))
		{
	    	// Built on Unity's current activity so the dialog shows over the game.
	    	AlertDialog.Builder adlgBldr = new AlertDialog.Builder(UnityPlayer.currentActivity);
	        adlgBldr.setTitle("Missing Dependency");
	        adlgBldr.setMessage("This application requires the ANT+ Plugins, would you like to install them?");
	        adlgBldr.setCancelable(true);
	        adlgBldr.setPositiveButton("Go to Store", 
	        	new DialogInterface.OnClickListener()
	            {
	        		public void onClick(DialogInterface dialog, int which)
        		    {
					    Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dsi.ant.plugins.antplus"));
					    // Needed because the store may open in a separate task from the Unity
					    // activity.
					    startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startStore); 
        		    }
        		});
	        adlgBldr.setNegativeButton("Cancel", 
	        	new DialogInterface.OnClickListener()
	            {
	        		public void onClick(DialogInterface dialog, int which)
        		    {
	        			dialog.dismiss();
        		    }
        		});
	        AlertDialog waitDialog = adlgBldr.create();
	        waitDialog.show();
		}
    }
	
	
}
