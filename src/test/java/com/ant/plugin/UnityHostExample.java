/*
 * Runs one heart-rate session end to end against a simulated monitor, with no assertions: the
 * activity requests the heart-rate service, the test starts that service from the recorded intent,
 * sends three readings, disconnects, and destroys the service only if a stop was requested.
 */
package com.ant.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays the Unity host, which can't run here, for one heart-rate monitor. Each message that the game
 * receives is printed. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void heartRate()
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo plugins = new PackageInfo();
		plugins.packageName = SimulatedRadio.PLUGIN_SERVICE_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(plugins);
		SimulatedRadio.Sensor monitor = SimulatedRadio.addSensor(DeviceType.HEARTRATE, 4321);

		// The Unity player creates the activity; a Unity script calls it.
		Ant_Connector game = Robolectric.buildActivity(Ant_Connector.class).setup().get();
		game.connect_heartrate("HeartRate", false, false, 0);

		// Android starts the service that the activity asked for.
		Intent started = shadowOf(app).getNextStartedService();
		// The service is built from the intent the activity sent, so it sees that intent's extras;
		// startCommand(0, 1) delivers it as the first start, with no flags.
		ServiceController<Service_HeartRate> service = Robolectric.buildService(Service_HeartRate.class, started).create()
				.startCommand(0, 1);
		// idle runs only the main-looper tasks already due, not delayed ones, before the readings
		// go out.
		shadowOf(Looper.getMainLooper()).idle();

		monitor.sendHeartRate(72, 1, new BigDecimal("0.83"));
		monitor.sendHeartRate(75, 2, new BigDecimal("1.63"));
		monitor.sendHeartRate(78, 3, new BigDecimal("2.40"));

		game.Disconnect_heartrate();
		// The disconnect only asks Android to stop the service, so the service is destroyed here
		// only if that request was recorded.
		if (shadowOf(app).getNextStoppedService() != null)
			service.destroy();
	}
}
