// Stand-in for the ANT+ plugin library's access to a heart-rate monitor of the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Subscriptions whose readings no job forwards are kept only: the simulated monitor sends none. */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc
{
	public enum DataState
	{
		LIVE_DATA
	}

	public enum RrFlag
	{
	}

	public interface IHeartRateDataReceiver
	{
		void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
				BigDecimal heartBeatEventTime, DataState dataState);
	}

	public interface IPage4AddtDataReceiver
	{
		void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerSpecificByte,
				BigDecimal previousHeartBeatEventTime);
	}

	public interface ICalculatedRrIntervalReceiver
	{
		void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal rrInterval, RrFlag flag);
	}

	private IHeartRateDataReceiver heartRateDataReceiver;

	AntPlusHeartRatePcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity userActivity, Context bindToContext,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
	{
		// userActivity and searchProximityThreshold go unused here, so no search dialog opens and
		// a sensor fits at any distance, unlike the real library, which uses them for its search.
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.HEARTRATE, 0, null, skipPreferredSearch,
				AntPlusHeartRatePcc::new, resultReceiver, stateReceiver);
	}

	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context bindToContext, int antDeviceNumber,
			int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.HEARTRATE, antDeviceNumber, null, true,
				AntPlusHeartRatePcc::new, resultReceiver, stateReceiver);
	}

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver)
	{
		heartRateDataReceiver = receiver;
	}

	public void subscribePage4AddtDataEvent(IPage4AddtDataReceiver receiver)
	{
	}

	public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver)
	{
	}

	void onHeartRate(int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime)
	{
		if (heartRateDataReceiver != null)
			heartRateDataReceiver.onNewHeartRateData(SimulatedRadio.now(), SimulatedRadio.noFlags(), computedHeartRate,
					heartBeatCount, heartBeatEventTime, DataState.LIVE_DATA);
	}
}
