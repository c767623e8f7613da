// Stand-in for the ANT+ plugin library's base of accesses to bike speed and cadence sensors; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc
{
	public interface IBatteryStatusReceiver
	{
		void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage,
				BatteryStatus batteryStatus);
	}

	protected AntPlusBikeSpdCadCommonPcc(SimulatedRadio.Sensor sensor)
	{
		super(sensor);
	}

	/** Kept only: the simulated sensors send no battery status. */
	public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver)
	{
	}
}
