// Stand-in for the ANT+ plugin library's access to a bike speed sensor (or a combined sensor's speed side) of the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc
{
	/** Speed in m/s from the wheel revolutions, with the wheel circumference in m. */
	public abstract static class CalculatedSpeedReceiver
	{
		private final BigDecimal wheelCircumference;
		private final SimulatedRadio.Revolutions revolutions = new SimulatedRadio.Revolutions();

		public CalculatedSpeedReceiver(BigDecimal wheelCircumference)
		{
			this.wheelCircumference = wheelCircumference;
		}

		public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal calculatedSpeed);

		void onWheelRevolutions(long cumulativeRevolutions, BigDecimal eventTime)
		{
			BigDecimal perSecond = revolutions.perSecond(cumulativeRevolutions, eventTime);
			if (perSecond != null)
				onNewCalculatedSpeed(SimulatedRadio.now(), SimulatedRadio.noFlags(),
						perSecond.multiply(wheelCircumference, MathContext.DECIMAL64));
		}
	}

	/** Distance in m since the first reading, with the wheel circumference in m. */
	public abstract static class CalculatedAccumulatedDistanceReceiver
	{
		private final BigDecimal wheelCircumference;
		private final SimulatedRadio.Revolutions revolutions = new SimulatedRadio.Revolutions();

		public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference)
		{
			this.wheelCircumference = wheelCircumference;
		}

		public abstract void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal calculatedAccumulatedDistance);

		void onWheelRevolutions(long cumulativeRevolutions)
		{
			onNewCalculatedAccumulatedDistance(SimulatedRadio.now(), SimulatedRadio.noFlags(),
					BigDecimal.valueOf(revolutions.sinceFirst(cumulativeRevolutions)).multiply(wheelCircumference,
							MathContext.DECIMAL64));
		}
	}

	private CalculatedSpeedReceiver calculatedSpeedReceiver;
	private CalculatedAccumulatedDistanceReceiver calculatedAccumulatedDistanceReceiver;

	AntPlusBikeSpeedDistancePcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	/**
	 * searchProximityThreshold is ignored in this stub; the library limits its search to sensors
	 * within that proximity.
	 */
	public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Activity userActivity,
			Context bindToContext, boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_SPD, 0, null, skipPreferredSearch,
				AntPlusBikeSpeedDistancePcc::new, resultReceiver, stateReceiver);
	}

	/**
	 * searchProximityThreshold is ignored in this stub; the library limits its search to sensors
	 * within that proximity.
	 */
	public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context bindToContext,
			int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor,
			IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_SPD, antDeviceNumber, isSpdCadCombinedSensor,
				true, AntPlusBikeSpeedDistancePcc::new, resultReceiver, stateReceiver);
	}

	public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver)
	{
		calculatedSpeedReceiver = receiver;
	}

	public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver)
	{
		calculatedAccumulatedDistanceReceiver = receiver;
	}

	void onWheelRevolutions(long cumulativeRevolutions, BigDecimal eventTime)
	{
		if (calculatedSpeedReceiver != null)
			calculatedSpeedReceiver.onWheelRevolutions(cumulativeRevolutions, eventTime);
		if (calculatedAccumulatedDistanceReceiver != null)
			calculatedAccumulatedDistanceReceiver.onWheelRevolutions(cumulativeRevolutions);
	}
}
