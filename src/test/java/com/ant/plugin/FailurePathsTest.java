/*
 * Drives the game's connect calls against the simulated radio and checks the failure paths the
 * sensor services share: a missing plugin service, a device number that is not on the air, a
 * sensor that leaves range, and a sticky restart with no intent. listenForFailures records the ID
 * of every failed-connection broadcast, so a test can check that a failure reaches local receivers
 * as well as Unity.
 */
package com.ant.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The failure paths that the sensor services share, each seen once. */
public class FailurePathsTest extends UnityHostTestBase
{
	/**
	 * IDs taken from failure broadcasts, in arrival order; 0 when a broadcast carries no ID.
	 */
	private final List<Integer> failedIds = new ArrayList<Integer>();

	private void listenForFailures()
	{
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				failedIds.add(intent.getIntExtra("ID", 0));
			}
		}, new IntentFilter(Ant_Connector.FAILED_TO_CONNECT));
	}

	@Test
	public void withoutThePluginServiceTheGameIsOfferedTheStore() throws Exception
	{
		// installPluginService is not called, so the access request ends in
		// DEPENDENCY_NOT_INSTALLED and the service shows its store dialog.
		SimulatedRadio.addSensor(DeviceType.BIKE_POWER, 33);
		startGame();
		listenForFailures();

		game.connect_power("Bike", false, false, 0);
		settle();

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(DEPENDENCY_NOT_INSTALLED)"), received());
		// The one failure broadcast carries ID 1 for this first connection.
		assertEquals(Arrays.asList(1), failedIds);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Missing Dependency", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=com.dsi.ant.plugins.antplus",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aDeviceNumberOutOfRangeTimesOut() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.BIKE_CADENCE, 22);
		startGame();
		listenForFailures();

		// Only sensor 22 exists, so asking for 23 ends the search in SEARCH_TIMEOUT and one
		// failure broadcast.
		game.connect_cadence("Bike", 2.0f, false, false, 23, false);
		settle();

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SEARCH_TIMEOUT)"), received());
		assertEquals(Arrays.asList(1), failedIds);
	}

	@Test
	public void aSensorLeavingRangeIsReportedDead() throws Exception
	{
		installPluginService();
		SimulatedRadio.Sensor sensor = SimulatedRadio.addSensor(DeviceType.BIKE_SPD, 11);
		startGame();
		game.connect_speed("Bike", 2.0f, false, false, 0);
		settle();
		// Drains the connection messages so that the assertion below sees only the state change.
		received();

		sensor.leaveRange();
		sensor.sendWheelRevolutions(3, new BigDecimal("1.0"));

		assertEquals(Arrays.asList("Bike.ANTPLUG_StateChange(DEAD)"), received());
	}

	@Test
	public void aServiceRestartedWithoutItsIntentWaitsForTheNextStart() throws Exception
	{
		// Android restarts a sticky service whose process it killed with no intent.
		for (Class<? extends Service> type : Arrays.asList(Service_HeartRate.class, Service_Speed.class,
				Service_BikeCadence.class, Service_Power.class, Service_Fitness.class, Service_MultiDeviceSearch.class))
		{
			ServiceController<? extends Service> service = Robolectric.buildService(type).create();
			// A null intent, as in a sticky restart, must make every service return before it
			// reads extras, so no message reaches Unity.
			service.get().onStartCommand(null, 0, 1);
			settle();
			service.destroy();
		}

		assertEquals(Arrays.asList(), received());
	}
}
