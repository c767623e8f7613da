// Stand-in for the ANT+ plugin library's base of every access to a sensor, bound to a sensor of the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc
{
	public interface IPluginAccessResultReceiver<T>
	{
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}

	public interface IDeviceStateChangeReceiver
	{
		void onDeviceStateChange(DeviceState newDeviceState);
	}

	protected final SimulatedRadio.Sensor sensor;

	protected AntPluginPcc(SimulatedRadio.Sensor sensor)
	{
		this.sensor = sensor;
	}

	public int getAntDeviceNumber()
	{
		return sensor.deviceNumber;
	}

	/** Kept only: the simulated radio sends no signal strength. */
	public void subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver rssiReceiver)
	{
	}

	public static String getMissingDependencyName()
	{
		return "ANT+ Plugins Service";
	}

	public static String getMissingDependencyPackageName()
	{
		return SimulatedRadio.PLUGIN_SERVICE_PACKAGE;
	}

	/** Starts the ANT+ Plugins Service's launch activity; false when the service is not installed. */
	public static boolean startPluginManagerActivity(Activity activity)
	{
		if (!SimulatedRadio.pluginServiceInstalled(activity))
			return false;
		activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(SimulatedRadio.PLUGIN_SERVICE_PACKAGE));
		return true;
	}
}
