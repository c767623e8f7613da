/*
 * Shared base for the host tests. freshState clears static state that would otherwise carry over
 * from an earlier test, and startGame builds the activity. settle then plays Android's part,
 * serving the service start and stop requests and draining the main looper until neither produces
 * more work. received hands over the messages UnityPlayer has collected.
 */
package com.ant.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Unity host and Android's part: each test starts from a fresh state, builds Ant_Connector as the Unity
 * player would, and runs the services that the activity asks Android to start and stop.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTestBase
{
	Application app;
	Ant_Connector game;
	/**
	 * Holds the created, not yet destroyed services, keyed by the class name in the intent's
	 * component, so that a repeated start reuses the same service.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * JUnit makes a new instance for each test, so start ids count 1, 2, 3… afresh in every test,
	 * across all services.
	 */
	private int startId;

	@Before
	public void freshState() throws Exception
	{
		// LocalBroadcastManager keeps its one instance in a static field, which outlives a test.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The field is static, so the target is null; the next getInstance then builds a manager
		// bound to this test's application.
		instance.set(null, null);
		SimulatedRadio.reset();
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
	}

	void installPluginService()
	{
		PackageInfo plugins = new PackageInfo();
		plugins.packageName = SimulatedRadio.PLUGIN_SERVICE_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(plugins);
	}

	void startGame()
	{
		game = Robolectric.buildActivity(Ant_Connector.class).setup().get();
	}

	/** Android's part: stops and starts the services asked for, in that order; true if there were any. */
	@SuppressWarnings("unchecked")
	boolean runServiceRequests() throws Exception
	{
		boolean any = false;
		Intent intent;
		// Stops are served before starts. A stop followed by a start of the same class in one
		// batch therefore destroys the old service and creates a new one with the next start id.
		while ((intent = shadowOf(app).getNextStoppedService()) != null)
		{
			// A stop for a class that isn't running destroys nothing but still counts as work
			// done.
			ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
			any = true;
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null)
				running.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			// withIntent hands this start's intent to a reused service, so the service sees the
			// new extras.
			service.withIntent(intent).startCommand(0, ++startId);
			any = true;
		}
		return any;
	}

	/** Runs Android's part and the main looper, delayed tasks too, until nothing is left to do. */
	void settle() throws Exception
	{
		// Requests already made are served first. Each looper pass may then post new requests and
		// each request may post new tasks, so the loop repeats until one pass of requests finds
		// none; runToEndOfTasks also runs delayed tasks.
		runServiceRequests();
		do
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		while (runServiceRequests());
	}

	/** The messages received since the last call. */
	List<String> received()
	{
		// The messages are copied before clearing, so the returned list doesn't change when later
		// messages arrive.
		List<String> messages = new ArrayList<String>(UnityPlayer.messages);
		UnityPlayer.messages.clear();
		return messages;
	}
}
