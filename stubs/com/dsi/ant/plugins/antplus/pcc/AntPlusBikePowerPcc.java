// Stand-in for the ANT+ plugin library's access to a bike power meter of the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc
{
	/**
	 * In this stub only POWER_ONLY_DATA exists; the library's DataSource also names the
	 * torque-based sources.
	 */
	public enum DataSource
	{
		POWER_ONLY_DATA
	}

	public interface ICalculatedPowerReceiver
	{
		void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
				BigDecimal calculatedPower);
	}

	private ICalculatedPowerReceiver calculatedPowerReceiver;
	private int lastEventCount = -1;
	private long lastAccumulatedPower;

	AntPlusBikePowerPcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Activity userActivity, Context bindToContext,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_POWER, 0, null, skipPreferredSearch,
				AntPlusBikePowerPcc::new, resultReceiver, stateReceiver);
	}

	/**
	 * searchProximityThreshold is ignored in this stub, whereas the library uses it to limit the
	 * search to nearby meters.
	 */
	public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context bindToContext, int antDeviceNumber,
			int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.BIKE_POWER, antDeviceNumber, null, true,
				AntPlusBikePowerPcc::new, resultReceiver, stateReceiver);
	}

	public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver)
	{
		calculatedPowerReceiver = receiver;
	}

	/** The average power since the last page: accumulated power gained over events passed, both rolling over. */
	void onPowerOnlyData(int eventCount, long accumulatedPower)
	{
		int events = (eventCount - lastEventCount) & 0xFF;
		if (lastEventCount >= 0 && events > 0 && calculatedPowerReceiver != null)
			calculatedPowerReceiver.onNewCalculatedPower(SimulatedRadio.now(), SimulatedRadio.noFlags(),
					DataSource.POWER_ONLY_DATA, BigDecimal.valueOf((accumulatedPower - lastAccumulatedPower) & 0xFFFF)
							.divide(BigDecimal.valueOf(events), MathContext.DECIMAL64));
		lastEventCount = eventCount;
		lastAccumulatedPower = accumulatedPower;
	}
}
