/*
 * Checks the multi-device search, the plugin manager launcher and the connection queue. The search
 * tests add simulated sensors and see which found messages reach the Search object. The manager
 * tests register or omit the plugin package. The queue tests show that connect calls start
 * services one at a time, move on after a failure, and wait while the window has no focus.
 */
package com.ant.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchManagerQueueTest extends UnityHostTestBase
{
	@Test
	public void theSearchReportsEachChosenSensorNotYetConnected() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.BIKE_SPDCAD, 1);
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		SimulatedRadio.addSensor(DeviceType.BIKE_CADENCE, 3);
		SimulatedRadio.addSensor(DeviceType.BIKE_SPD, 4);
		SimulatedRadio.addSensor(DeviceType.BIKE_POWER, 5);
		SimulatedRadio.addFitnessEquipment(6, EquipmentType.TRAINER, EquipmentState.IN_USE, null);
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 7);
		startGame();
		// Heart rate 2 is connected first, so the search must leave it out, while heart rate 7
		// still appears.
		game.connect_heartrate("HeartRate", false, false, 2);
		settle();
		received();

		// Cadence-only sensor 3 is absent under these flags, and the found messages follow the
		// order in which the sensors were added.
		game.start_multiple_device_search("Search", true, true, false, true, true, true);
		settle();

		assertEquals(Arrays.asList("Search.ANTPLUG_foundSpeedCadence(1)", "Search.ANTPLUG_foundSpeed(4)",
				"Search.ANTPLUG_foundPower(5)", "Search.ANTPLUG_foundFec(6)", "Search.ANTPLUG_foundHr(7)"), received());
	}

	@Test
	public void aStoppedSearchReportsNothing() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		startGame();

		game.start_multiple_device_search("Search", true, true, true, true, true, true);
		// The search is started and stopped before the test settles, so no found message may
		// arrive.
		runServiceRequests();
		game.stop_multiple_device_search();
		settle();

		assertEquals(Arrays.asList(), received());
	}

	@Test
	public void aSearchStartedAgainReplacesTheEarlierOne() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		SimulatedRadio.addSensor(DeviceType.BIKE_POWER, 5);
		startGame();

		game.start_multiple_device_search("Search", true, true, true, true, true, true);
		// The second call, with only the power flag set, replaces the first, so only power sensor
		// 5 is found and heart rate 2 is not.
		game.start_multiple_device_search("Search", false, false, false, false, true, false);
		settle();

		assertEquals(Arrays.asList("Search.ANTPLUG_foundPower(5)"), received());
	}

	@Test
	public void theManagerStartsWhenThePluginServiceIsInstalled() throws Exception
	{
		installPluginService();
		// The activity is given a main launcher filter so that a launch intent for the plugin
		// package resolves to it.
		ComponentName manager = new ComponentName(SimulatedRadio.PLUGIN_SERVICE_PACKAGE, "PluginManager");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(manager);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(manager, launcher);
		startGame();

		game.Manager();

		assertEquals(manager, shadowOf(app).getNextStartedActivity().getComponent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutThePluginServiceTheManagerOffersTheStore() throws Exception
	{
		// Without installPluginService, Manager must offer the store dialog instead of launching
		// anything.
		startGame();

		game.Manager();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=com.dsi.ant.plugins.antplus",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void connectionsStartOneAtATime() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		SimulatedRadio.addSensor(DeviceType.BIKE_POWER, 5);
		startGame();

		game.connect_heartrate("HeartRate", false, false, 0);
		game.connect_power("Power", false, false, 0);
		// Before settling, only the first queued service has started; the power service waits
		// until the heart rate connection is done.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(Service_HeartRate.class.getName(), started.get(0).getComponent().getClassName());

		settle();
		assertEquals(Arrays.asList("HeartRate.ANTPLUG_ConnectEvent(SUCCESS)", "HeartRate.ANTPLUG_StateChange(TRACKING)",
				"Power.ANTPLUG_ConnectEvent(SUCCESS)", "Power.ANTPLUG_StateChange(TRACKING)"), received());
	}

	@Test
	public void theQueueGoesOnAfterAFailedConnection() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		startGame();

		game.connect_power("Power", false, false, 0);
		game.connect_heartrate("HeartRate", false, false, 0);
		settle();

		// Power has no sensor, so its search times out first, and the heart rate connection then
		// goes ahead in order.
		assertEquals(Arrays.asList("Power.ANTPLUG_ConnectEvent(SEARCH_TIMEOUT)", "HeartRate.ANTPLUG_ConnectEvent(SUCCESS)",
				"HeartRate.ANTPLUG_StateChange(TRACKING)"), received());
	}

	@Test
	public void nothingStartsWithoutFocusUntilFocusComesBack() throws Exception
	{
		installPluginService();
		SimulatedRadio.addSensor(DeviceType.HEARTRATE, 2);
		startGame();

		// With focus lost, connect_heartrate is held, and no service starts until focus returns.
		game.onWindowFocusChanged(false);
		game.connect_heartrate("HeartRate", false, false, 0);
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

		game.onWindowFocusChanged(true);
		settle();
		assertEquals(Arrays.asList("HeartRate.ANTPLUG_ConnectEvent(SUCCESS)", "HeartRate.ANTPLUG_StateChange(TRACKING)"),
				received());
	}
}
