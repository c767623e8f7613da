// Stand-in for the ANT+ plugin library's base of accesses to the older device profiles; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Subscriptions whose readings no job forwards are kept only: the simulated sensors send none. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc
{
	public interface ICumulativeOperatingTimeReceiver
	{
		void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
	}

	public interface IManufacturerAndSerialReceiver
	{
		void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
	}

	public interface IVersionAndModelReceiver
	{
		void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion,
				int modelNumber);
	}

	protected AntPlusLegacyCommonPcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver)
	{
	}

	public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver)
	{
	}

	public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver)
	{
	}
}
