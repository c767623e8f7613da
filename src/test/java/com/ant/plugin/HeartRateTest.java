/*
 * Checks that a heart rate monitor found by search reports each computed heart rate to Unity, and
 * that nothing arrives after Disconnect_heartrate.
 */
package com.ant.plugin;

import static org.junit.Assert.assertEquals;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class HeartRateTest extends UnityHostTestBase
{
	@Test
	public void heartRatesReachTheGameUntilDisconnected() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor monitor = SimulatedRadio.addSensor(DeviceType.HEARTRATE, 4321);
		startGame();

		game.connect_heartrate("HeartRate", false, false, 0);
		settle();
		// Only the first argument shows up in the messages, as computedHeartRate 72 and then 75.
		monitor.sendHeartRate(72, 1, new BigDecimal("0.83"));
		monitor.sendHeartRate(75, 2, new BigDecimal("1.63"));

		assertEquals(Arrays.asList("HeartRate.ANTPLUG_ConnectEvent(SUCCESS)", "HeartRate.ANTPLUG_StateChange(TRACKING)",
				"HeartRate.ANTPLUG_Receive_computedHeartRate(72)", "HeartRate.ANTPLUG_Receive_computedHeartRate(75)"),
				received());

		game.Disconnect_heartrate();
		settle();
		// Sent after the disconnect, so no message may reach Unity.
		monitor.sendHeartRate(80, 3, new BigDecimal("2.38"));
		assertEquals(Arrays.asList(), received());
	}
}
