/*
 * Checks the fitness equipment path against simulated trainers and bikes: data events reaching
 * Unity, user settings taken from a JSON string, trainer controls and requests, and silence after
 * a disconnect. equipment installs the plugin service, adds device 44 with fixed capabilities and
 * starts the game. connectedTrainer also connects, sends the state and drains the messages, so
 * each control test sees only its own output.
 */
package com.ant.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.HeartRateDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Settings;
import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class FitnessTest extends UnityHostTestBase
{
	private SimulatedRadio.Equipment equipment(EquipmentType type) throws Exception
	{
		installPluginService();
		Capabilities capabilities = new Capabilities();
		// These four values come back as the capabilities JSON in capabilitiesComeFromTheTrainer.
		capabilities.maximumResistance = 1000;
		capabilities.basicResistanceModeSupport = true;
		capabilities.targetPowerModeSupport = true;
		capabilities.simulationModeSupport = false;
		SimulatedRadio.Equipment equipment = SimulatedRadio.addFitnessEquipment(44, type, EquipmentState.IN_USE, capabilities);
		startGame();
		return equipment;
	}

	private SimulatedRadio.Equipment connectedTrainer() throws Exception
	{
		SimulatedRadio.Equipment trainer = equipment(EquipmentType.TRAINER);
		game.connect_fitness("Trainer", false, false, 0);
		settle();
		trainer.sendState();
		received();
		return trainer;
	}

	@Test
	public void aTrainerGivesGeneralDataPowerAndCadenceUntilDisconnected() throws Exception
	{
		SimulatedRadio.Equipment trainer = equipment(EquipmentType.TRAINER);
		game.connect_fitness("Trainer", false, false, 0);
		settle();
		trainer.sendState();
		// General data turns into four messages in the order speed, heart rate, elapsed time,
		// distance, which is not the order of the arguments.
		trainer.sendGeneralData(new BigDecimal("12.5"), 100, new BigDecimal("8.2"), 140, HeartRateDataSource.ANTPLUS_HRM);
		// This single trainer event yields both the power 210 and the cadence 90 messages; the one
		// sent after Disconnect_fitness yields nothing.
		trainer.sendRawTrainerData(1, 90, 210, 210);
		game.Disconnect_fitness();
		settle();
		trainer.sendRawTrainerData(2, 91, 220, 430);

		assertEquals(Arrays.asList("Trainer.ANTPLUG_ConnectEvent(SUCCESS)", "Trainer.ANTPLUG_StateChange(TRACKING)",
				"Trainer.ANTPLUG_Receive_instantaneousSpeed(8.2)", "Trainer.ANTPLUG_Receive_instantaneousHeartRate(140)",
				"Trainer.ANTPLUG_Receive_elapsedTime(12.5)", "Trainer.ANTPLUG_Receive_cumulativeDistance(100)",
				"Trainer.ANTPLUG_Receive_trainer_instantaneousPower(210)",
				"Trainer.ANTPLUG_Receive_trainer_instantaneousCadence(90)"), received());
	}

	@Test
	public void aBikeGivesPowerAndCadence() throws Exception
	{
		SimulatedRadio.Equipment bike = equipment(EquipmentType.BIKE);
		// The bike is asked for by its number, 44, rather than by search.
		game.connect_fitness("Bike", false, false, 44);
		settle();
		bike.sendState();
		bike.sendBikeData(85, 180);

		assertEquals(Arrays.asList("Bike.ANTPLUG_ConnectEvent(SUCCESS)", "Bike.ANTPLUG_StateChange(TRACKING)",
				"Bike.ANTPLUG_Receive_trainer_instantaneousPower(180)",
				"Bike.ANTPLUG_Receive_trainer_instantaneousCadence(85)"), received());
	}

	@Test
	public void aPersonalSessionTakesItsSettingsFromTheJson() throws Exception
	{
		SimulatedRadio.Equipment trainer = equipment(EquipmentType.TRAINER);
		// Weight 6500 becomes 65.0 kg and height 170 becomes 1.7 m, so the JSON carries weight in
		// hundredths of a kilogram and height in centimetres; gender 0 maps to FEMALE.
		game.connect_fitness("Trainer", false, false,
				"{\"friendlyName\":\"Ann\",\"gender\":0,\"weight\":6500,\"height\":170,\"age\":31}", 0);
		settle();

		Settings settings = trainer.settings;
		assertEquals("Ann", settings.name);
		assertEquals(Settings.Gender.FEMALE, settings.gender);
		assertEquals(31, settings.age);
		assertEquals(1.7f, settings.heightInMeters, 0.0001f);
		assertEquals(65.0f, settings.weightInKg, 0.0001f);
	}

	@Test
	public void missingSettingsNullAndAStringThatIsNotJsonTakeTheDefaults() throws Exception
	{
		SimulatedRadio.Equipment trainer = equipment(EquipmentType.TRAINER);
		// A JSON holding only a name, a string that does not parse, and null all leave gender
		// UNKNOWN, age 24, height 1.8 m and weight 80 kg. The name checked after the loop is empty
		// because the last pass, null, supplies none.
		for (String json : new String[] { "{\"friendlyName\":\"Bo\"}", "not json", null })
		{
			game.connect_fitness("Trainer", false, false, json, 0);
			settle();
			game.Disconnect_fitness();
			settle();

			Settings settings = trainer.settings;
			assertEquals(Settings.Gender.UNKNOWN, settings.gender);
			assertEquals(24, settings.age);
			assertEquals(1.8f, settings.heightInMeters, 0.0001f);
			assertEquals(80.0f, settings.weightInKg, 0.0001f);
		}
		assertEquals("", trainer.settings.name);
	}

	@Test
	public void aConnectWithoutSettingsAfterAPersonalSessionOpensTheDeviceAskedFor() throws Exception
	{
		equipment(EquipmentType.TRAINER);
		SimulatedRadio.Equipment other = SimulatedRadio.addFitnessEquipment(45, EquipmentType.TRAINER,
				EquipmentState.IN_USE, null);
		// After a session with settings, a plain connect naming 45 must still open device 45.
		game.connect_fitness("Trainer", false, false, "{\"friendlyName\":\"Ann\"}", 0);
		settle();

		game.connect_fitness("Trainer", false, false, 45);
		settle();

		assertTrue(other.isConnected());
	}

	@Test
	public void trainerControlsReachTheTrainer() throws Exception
	{
		SimulatedRadio.Equipment trainer = connectedTrainer();

		// Resistance 40, target power 250 and grade 3 are each read back from the simulated
		// trainer as a BigDecimal after their own settle.
		game.Set_fitness_Resistance(40);
		settle();
		assertEquals(new BigDecimal(40), trainer.basicResistance);
		game.Set_fitness_TargetPower(250);
		settle();
		assertEquals(new BigDecimal(250), trainer.targetPower);
		game.Set_fitness_SimulationMode(3);
		settle();
		assertEquals(new BigDecimal(3), trainer.grade);
	}

	@Test
	public void theUserConfigurationThatWasSetComesBack() throws Exception
	{
		connectedTrainer();

		// The configuration is set and requested within one settle, and the answer echoes both
		// weights as JSON.
		game.Set_fitness_UserConfiguration(10.5f, 72.25f);
		game.Request_UserConfig();
		settle();

		assertEquals(Arrays.asList("Trainer.ANTPLUG_Receive_userConfiguration({\"bicycleWeight\":10.5,\"userWeight\":72.25})"),
				received());
	}

	@Test
	public void capabilitiesComeFromTheTrainer() throws Exception
	{
		connectedTrainer();

		game.Request_trainer_capabilities();
		settle();

		assertEquals(Arrays.asList("Trainer.ANTPLUG_Receive_trainer_capabilities({\"maximumResistance\":1000,"
				+ "\"basicResistanceModeSupport\":true,\"targetPowerModeSupport\":true,\"simulationModeSupport\":false})"),
				received());
	}

	@Test
	public void theCommandStatusTellsOfTheLastCommand() throws Exception
	{
		connectedTrainer();

		// Two commands go out before one status request, and the status describes only the later
		// one, with sequence number 1 where a single command gives 0.
		game.Set_fitness_Resistance(40);
		game.Set_fitness_TargetPower(200);
		game.Request_CommandStatus();
		settle();

		// Target power 200 W goes as 800 quarter watts, bytes 6 and 7 least significant first.
		assertEquals(Arrays.asList("Trainer.ANTPLUG_Receive_Trainer_commandStatus({\"lastReceivedCommandId\":49,"
				+ "\"status\":0,\"lastReceivedSequenceNumber\":1,\"byte_4\":-1,\"byte_5\":-1,\"byte_6\":32,\"byte_7\":3})"),
				received());
	}

	@Test
	public void aTrainerHearsEachControlOnceAndNoneAfterDisconnect() throws Exception
	{
		SimulatedRadio.Equipment trainer = connectedTrainer();
		// A second connect on an open connection must leave a single link, so the one resistance
		// command below shows sequence number 0.
		game.connect_fitness("Trainer", false, false, 0);
		settle();
		trainer.sendState();
		received();

		game.Set_fitness_Resistance(40);
		game.Request_CommandStatus();
		settle();
		assertEquals(Arrays.asList("Trainer.ANTPLUG_Receive_Trainer_commandStatus({\"lastReceivedCommandId\":48,"
				+ "\"status\":0,\"lastReceivedSequenceNumber\":0,\"byte_4\":-1,\"byte_5\":-1,\"byte_6\":-1,\"byte_7\":80})"),
				received());

		game.Disconnect_fitness();
		settle();
		// After the disconnect the target power never reaches the trainer, so the field stays
		// null.
		game.Set_fitness_TargetPower(250);
		settle();
		assertNull(trainer.targetPower);
	}

	@Test
	public void trainerControlsWithoutAConnectionAreDropped() throws Exception
	{
		installPluginService();
		startGame();
		// No equipment is added, so the search times out, and every control and request below is
		// dropped without any message to Unity.
		game.connect_fitness("Trainer", false, false, 0);
		settle();

		game.Set_fitness_Resistance(40);
		game.Set_fitness_TargetPower(250);
		game.Set_fitness_SimulationMode(3);
		game.Set_fitness_UserConfiguration(10.5f, 72.25f);
		game.Request_UserConfig();
		game.Request_trainer_capabilities();
		game.Request_CommandStatus();
		settle();

		assertEquals(Arrays.asList("Trainer.ANTPLUG_ConnectEvent(SEARCH_TIMEOUT)"), received());
	}
}
