// Stand-in for the ANT+ plugin library's base of accesses to the newer device profiles; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.util.EnumSet;

/** Subscriptions whose readings no job forwards are kept only: the simulated sensors send none. */
public abstract class AntPlusCommonPcc extends AntPluginPcc
{
	public interface IManufacturerIdentificationReceiver
	{
		void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
				int manufacturerID, int modelNumber);
	}

	public interface IProductInformationReceiver
	{
		void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
				int supplementalSoftwareRevision, long serialNumber);
	}

	public interface IRequestFinishedReceiver
	{
		void onNewRequestFinished(RequestStatus requestStatus);
	}

	public interface IRssiReceiver
	{
		void onRssiData(long estTimestamp, EnumSet<EventFlag> evtFlags, int rssi);
	}

	protected AntPlusCommonPcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver)
	{
	}

	public void subscribeProductInformationEvent(IProductInformationReceiver receiver)
	{
	}
}
