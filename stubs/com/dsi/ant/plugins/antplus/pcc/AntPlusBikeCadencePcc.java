// Stand-in for the ANT+ plugin library's access to a bike cadence sensor (or a combined sensor's cadence side) of the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Subscriptions whose readings no job forwards are kept only: the simulated sensor sends none. */
public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc
{
	public interface ICalculatedCadenceReceiver
	{
		void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
	}

	public interface IRawCadenceDataReceiver
	{
		void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
				long cumulativeRevolutions);
	}

	public interface IMotionAndCadenceDataReceiver
	{
		void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped);
	}

	private ICalculatedCadenceReceiver calculatedCadenceReceiver;
	private final SimulatedRadio.Revolutions revolutions = new SimulatedRadio.Revolutions();

	AntPlusBikeCadencePcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity userActivity, Context bindToContext,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_CADENCE, 0, null, skipPreferredSearch,
				AntPlusBikeCadencePcc::new, resultReceiver, stateReceiver);
	}

	/**
	 * searchProximityThreshold is ignored in this stub, whereas the library limits its search to
	 * sensors within that proximity.
	 */
	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context bindToContext, int antDeviceNumber,
			int searchProximityThreshold, boolean isSpdCadCombinedSensor,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_CADENCE, antDeviceNumber,
				isSpdCadCombinedSensor, true, AntPlusBikeCadencePcc::new, resultReceiver, stateReceiver);
	}

	public boolean isSpeedAndCadenceCombinedSensor()
	{
		return sensor.type == DeviceType.BIKE_SPDCAD;
	}

	public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver)
	{
		calculatedCadenceReceiver = receiver;
	}

	/**
	 * This empty body drops the receiver, so raw cadence data never arrives, unlike the library,
	 * which delivers every raw cadence page to it.
	 */
	public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver)
	{
	}

	public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver)
	{
	}

	/** Cadence in rpm from the crank revolutions per second since the last reading. */
	void onCrankRevolutions(long cumulativeRevolutions, BigDecimal eventTime)
	{
		BigDecimal perSecond = revolutions.perSecond(cumulativeRevolutions, eventTime);
		if (perSecond != null && calculatedCadenceReceiver != null)
			calculatedCadenceReceiver.onNewCalculatedCadence(SimulatedRadio.now(), SimulatedRadio.noFlags(),
					perSecond.multiply(BigDecimal.valueOf(60)));
	}
}
