/*
 * Checks the values that the speed, cadence, combined and power services derive from simulated
 * sensor events, and how the search UI treats a preferred device. rideOnWheel connects speed with
 * the given wheel value, sends three wheel readings, disconnects, sends one more, and returns what
 * reached Unity.
 */
package com.ant.plugin;

import static org.junit.Assert.assertEquals;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SensorJobsTest extends UnityHostTestBase
{
	private List<String> rideOnWheel(SimulatedRadio.Sensor sensor, float wheel) throws Exception
	{
		game.connect_speed("Bike", wheel, false, false, 0);
		settle();
		sensor.sendWheelRevolutions(10, new BigDecimal("1.0"));
		sensor.sendWheelRevolutions(13, new BigDecimal("2.0"));
		sensor.sendWheelRevolutions(19, new BigDecimal("3.0"));
		game.Disconnect_speed();
		settle();
		sensor.sendWheelRevolutions(25, new BigDecimal("4.0"));
		return received();
	}

	@Test
	public void speedAndDistanceComeFromTheWheelThatTheGamePassed() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor sensor = SimulatedRadio.addSensor(DeviceType.BIKE_SPD, 11);
		startGame();

		// With wheel 2.0 the first reading gives distance 0. The second adds 3 revolutions in 1 s,
		// so speed is 3 x 2 / 1 = 6 and distance 6. The third adds 6 in 1 s, giving 12 and 18.
		// With 1.5 the same counts give 4.5, 9.0 and 13.5, printed with a decimal point. The
		// reading after the disconnect adds nothing.
		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(0)",
				"Bike.ANTPLUG_Receive_calculatedSpeed(6)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(6)",
				"Bike.ANTPLUG_Receive_calculatedSpeed(12)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(18)"),
				rideOnWheel(sensor, 2.0f));
		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(0.0)",
				"Bike.ANTPLUG_Receive_calculatedSpeed(4.5)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(4.5)",
				"Bike.ANTPLUG_Receive_calculatedSpeed(9.0)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(13.5)"),
				rideOnWheel(sensor, 1.5f));
	}

	@Test
	public void cadenceComesFromTheCrank() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor sensor = SimulatedRadio.addSensor(DeviceType.BIKE_CADENCE, 22);
		startGame();

		game.connect_cadence("Bike", 2.0f, false, false, 0, false);
		settle();
		// The first reading gives no cadence. One revolution in 0.5 s is 120 per minute, and one
		// in 1.0 s is 60. The reading after the disconnect is dropped.
		sensor.sendCrankRevolutions(0, new BigDecimal("0.0"));
		sensor.sendCrankRevolutions(1, new BigDecimal("0.5"));
		sensor.sendCrankRevolutions(2, new BigDecimal("1.5"));
		game.Disconnect_cadence();
		settle();
		sensor.sendCrankRevolutions(3, new BigDecimal("2.0"));

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_calculatedCadence(120)", "Bike.ANTPLUG_Receive_calculatedCadence(60)"), received());
	}

	@Test
	public void aCombinedSensorGivesCadenceAndSpeedThroughBothAccesses() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor sensor = SimulatedRadio.addSensor(DeviceType.BIKE_SPDCAD, 777);
		startGame();

		// The last argument also opens speed on the same sensor, 777. That is why the wheel
		// readings arrive too: 3 revolutions in 1 s on wheel 2.0 give speed 6 and distance 6.
		game.connect_cadence("Bike", 2.0f, false, false, 777, true);
		settle();
		sensor.sendCrankRevolutions(0, new BigDecimal("0.0"));
		sensor.sendCrankRevolutions(1, new BigDecimal("0.5"));
		sensor.sendWheelRevolutions(0, new BigDecimal("0.0"));
		sensor.sendWheelRevolutions(3, new BigDecimal("1.0"));
		game.Disconnect_cadence();
		settle();
		sensor.sendCrankRevolutions(2, new BigDecimal("1.0"));
		sensor.sendWheelRevolutions(6, new BigDecimal("2.0"));

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_calculatedCadence(120)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(0)",
				"Bike.ANTPLUG_Receive_calculatedSpeed(6)", "Bike.ANTPLUG_Receive_CalculatedAccumulatedDistance(6)"),
				received());
	}

	@Test
	public void powerComesFromAccumulatedPowerOverEvents() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor meter = SimulatedRadio.addSensor(DeviceType.BIKE_POWER, 33);
		startGame();

		game.connect_power("Bike", false, false, 0);
		settle();
		// Power is the change in accumulated power over the change in event count: (450 - 200) /
		// (2 - 1) = 250 and (1050 - 450) / (4 - 2) = 300. The first event gives no value.
		meter.sendPower(1, 200);
		meter.sendPower(2, 450);
		meter.sendPower(4, 1050);
		game.Disconnect_power();
		settle();
		meter.sendPower(5, 1350);

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_calculatedPower(250)", "Bike.ANTPLUG_Receive_calculatedPower(300)"), received());
	}

	@Test
	public void thePreferredSensorComesFirstUnlessTheSearchSkipsIt() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor first = SimulatedRadio.addSensor(DeviceType.HEARTRATE, 1);
		SimulatedRadio.Sensor last = SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		startGame();
		// A first connection to 2 by number sets up the later searches. With the UI and no skip,
		// readings come from 2 (62). With skipPreferredSearch, they come from 1 (63).
		game.connect_heartrate("HeartRate", false, false, 2);
		settle();
		game.Disconnect_heartrate();
		settle();
		received();

		game.connect_heartrate("HeartRate", true, false, 0);
		settle();
		first.sendHeartRate(61, 1, new BigDecimal("1.0"));
		last.sendHeartRate(62, 1, new BigDecimal("1.0"));
		game.Disconnect_heartrate();
		game.connect_heartrate("HeartRate", true, true, 0);
		settle();
		first.sendHeartRate(63, 2, new BigDecimal("2.0"));
		last.sendHeartRate(64, 2, new BigDecimal("2.0"));

		assertEquals(Arrays.asList("HeartRate.ANTPLUG_ConnectEvent(SUCCESS)", "HeartRate.ANTPLUG_StateChange(TRACKING)",
				"HeartRate.ANTPLUG_Receive_computedHeartRate(62)", "HeartRate.ANTPLUG_ConnectEvent(SUCCESS)",
				"HeartRate.ANTPLUG_StateChange(TRACKING)", "HeartRate.ANTPLUG_Receive_computedHeartRate(63)"),
				received());
	}
}
