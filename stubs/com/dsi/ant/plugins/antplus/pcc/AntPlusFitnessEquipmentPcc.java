// Stand-in for the ANT+ plugin library's access to fitness equipment, a SimulatedRadio.Equipment; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.io.File;
import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Subscriptions whose readings no job forwards are kept only: the simulated equipment sends none. Commands are
 * answered at once, and carry their data bytes 4 to 7 as the fitness-equipment command pages do: basic resistance in
 * 0.5 % units, target power in 0.25 W units, grade in 0.01 % units from -200 %, rolling resistance in 5E-5 units.
 */
public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc
{
	public enum EquipmentType
	{
		TREADMILL, ELLIPTICAL, BIKE, ROWER, CLIMBER, NORDICSKIER, TRAINER
	}

	/**
	 * In this stub only IN_USE and UNRECOGNIZED exist; the library's EquipmentState also has
	 * ASLEEP_OFF, READY and FINISHED_PAUSED.
	 */
	public enum EquipmentState
	{
		IN_USE, UNRECOGNIZED
	}

	public enum HeartRateDataSource
	{
		ANTPLUS_HRM, UNRECOGNIZED
	}

	public enum TrainerDataSource
	{
		TRAINER_DATA, TRAINER_TORQUE_DATA, INITIAL_VALUE_TRAINER_DATA, INITIAL_VALUE_TRAINER_TORQUE_DATA,
		COAST_OR_STOP_DETECTED, UNRECOGNIZED
	}

	/**
	 * The enum is empty in this stub, so no trainer status flag can be reported; the library lists
	 * flags such as the calibration-required ones.
	 */
	public enum TrainerStatusFlag
	{
	}

	public static class Capabilities
	{
		public int maximumResistance;
		public boolean basicResistanceModeSupport;
		public boolean targetPowerModeSupport;
		public boolean simulationModeSupport;
	}

	public static class UserConfiguration
	{
		public BigDecimal bicycleWeight;
		public BigDecimal userWeight;
	}

	public static class CommandStatus
	{
		public enum CommandId
		{
			/**
			 * Only the commands this stub sends are listed here; the library's CommandId also
			 * includes wind resistance.
			 */
			BASIC_RESISTANCE(48), TARGET_POWER(49), TRACK_RESISTANCE(51), NO_CONTROL_PAGE_RECEIVED(255);

			private final int intValue;

			CommandId(int intValue)
			{
				this.intValue = intValue;
			}

			public int getIntValue()
			{
				return intValue;
			}
		}

		public enum Status
		{
			/**
			 * In this stub only PASS and UNINITIALIZED exist; the library's Status also has FAIL,
			 * NOT_SUPPORTED, REJECTED and PENDING.
			 */
			PASS(0), UNINITIALIZED(255);

			private final int intValue;

			Status(int intValue)
			{
				this.intValue = intValue;
			}

			public int getIntValue()
			{
				return intValue;
			}
		}

		public CommandId lastReceivedCommandId;
		public Status status;
		public int lastReceivedSequenceNumber;
		public byte[] rawResponseData;
	}

	public static class CalibrationInProgress
	{
		public enum TemperatureCondition
		{
		}

		public enum SpeedCondition
		{
		}

		public TemperatureCondition temperatureCondition;
		public SpeedCondition speedCondition;
	}

	public static class CalibrationResponse
	{
	}

	public static class Settings
	{
		public enum Gender
		{
			FEMALE, MALE, UNKNOWN
		}

		public final String name;
		public final Gender gender;
		public final short age;
		public final float heightInMeters;
		public final float weightInKg;

		public Settings(String name, Gender gender, short age, float heightInMeters, float weightInKg)
		{
			this.name = name;
			this.gender = gender;
			this.age = age;
			this.heightInMeters = heightInMeters;
			this.weightInKg = weightInKg;
		}
	}

	public interface IFitnessEquipmentStateReceiver
	{
		void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType,
				EquipmentState equipmentState);
	}

	public interface IGeneralFitnessEquipmentDataReceiver
	{
		void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
				long cumulativeDistance, BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed,
				int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
	}

	public interface ILapOccuredReceiver
	{
		void onNewLapOccured(long estTimestamp, EnumSet<EventFlag> eventFlags, int lapCount);
	}

	public interface IGeneralSettingsReceiver
	{
		void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength,
				BigDecimal inclinePercentage, int resistanceLevel);
	}

	public interface IGeneralMetabolicDataReceiver
	{
		void onNewGeneralMetabolicData(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal instantaneousMetabolicEquivalents, BigDecimal instantaneousCaloricBurn, long cumulativeCalories);
	}

	public interface ICapabilitiesReceiver
	{
		void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities);
	}

	public interface IUserConfigurationReceiver
	{
		void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration);
	}

	public interface ICalibrationInProgressReceiver
	{
		void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags,
				CalibrationInProgress calibrationInProgress);
	}

	public interface ICalibrationResponseReceiver
	{
		void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags,
				CalibrationResponse calibrationResponse);
	}

	public interface ITreadmillDataReceiver
	{
		void onNewTreadmillData(long estTimestamp, EnumSet<EventFlag> eventFlags, int instantaneousCadence,
				BigDecimal cumulativeNegativeVerticalDistance, BigDecimal cumulativePositiveVerticalDistance);
	}

	public interface IEllipticalDataReceiver
	{
		void onNewEllipticalData(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal cumulativePositiveVerticalDistance, long cumulativeStrides, int instantaneousCadence,
				int instantaneousPower);
	}

	public interface IBikeDataReceiver
	{
		void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags, int instantaneousCadence,
				int instantaneousPower);
	}

	public interface IRowerDataReceiver
	{
		void onNewRowerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrokes,
				int instantaneousCadence, int instantaneousPower);
	}

	public interface IClimberDataReceiver
	{
		void onNewClimberData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrideCycles,
				int instantaneousCadence, int instantaneousPower);
	}

	public interface INordicSkierDataReceiver
	{
		void onNewNordicSkierData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides,
				int instantaneousCadence, int instantaneousPower);
	}

	public interface ICalculatedTrainerPowerReceiver
	{
		void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource,
				BigDecimal calculatedPower);
	}

	public abstract static class CalculatedTrainerSpeedReceiver
	{
		/**
		 * The wheel circumference is ignored in this stub and no trainer speed is ever calculated,
		 * whereas the library uses it to compute speed from wheel data.
		 */
		public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference)
		{
		}

		public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
				TrainerDataSource dataSource, BigDecimal calculatedSpeed);
	}

	public abstract static class CalculatedTrainerDistanceReceiver
	{
		/**
		 * The wheel circumference is ignored in this stub and no trainer distance is ever
		 * calculated, whereas the library uses it to compute distance from wheel data.
		 */
		public CalculatedTrainerDistanceReceiver(BigDecimal wheelCircumference)
		{
		}

		public abstract void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
				TrainerDataSource dataSource, BigDecimal calculatedDistance);
	}

	public interface IRawTrainerDataReceiver
	{
		void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount,
				int instantaneousCadence, int instantaneousPower, long accumulatedPower);
	}

	public interface IRawTrainerTorqueDataReceiver
	{
		void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount,
				long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque);
	}

	public interface ITrainerStatusReceiver
	{
		void onNewTrainerStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
				EnumSet<TrainerStatusFlag> trainerStatusFlags);
	}

	public interface ICommandStatusReceiver
	{
		void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus);
	}

	public interface IBasicResistanceReceiver
	{
		void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
	}

	public interface ITargetPowerReceiver
	{
		void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower);
	}

	public interface ITrackResistanceReceiver
	{
		void onNewTrackResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal grade,
				BigDecimal rollingResistanceCoefficient);
	}

	public interface IWindResistanceReceiver
	{
		void onNewWindResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal windResistanceCoefficient,
				int windSpeed, BigDecimal draftingFactor);
	}

	public class TreadmillMethods
	{
		/**
		 * This empty body drops the receiver, as do the other empty subscribe methods of the
		 * per-type method classes, so those events never fire in this stub; the library delivers
		 * each matching data page.
		 */
		public void subscribeTreadmillDataEvent(ITreadmillDataReceiver receiver)
		{
		}
	}

	public class EllipticalMethods
	{
		public void subscribeEllipticalDataEvent(IEllipticalDataReceiver receiver)
		{
		}
	}

	public class BikeMethods
	{
		private IBikeDataReceiver bikeDataReceiver;

		public void subscribeBikeDataEvent(IBikeDataReceiver receiver)
		{
			bikeDataReceiver = receiver;
		}
	}

	public class RowerMethods
	{
		public void subscribeRowerDataEvent(IRowerDataReceiver receiver)
		{
		}
	}

	public class ClimberMethods
	{
		public void subscribeClimberDataEvent(IClimberDataReceiver receiver)
		{
		}
	}

	public class NordicSkierMethods
	{
		public void subscribeNordicSkierDataEvent(INordicSkierDataReceiver receiver)
		{
		}
	}

	public class TrainerMethods
	{
		private IRawTrainerDataReceiver rawTrainerDataReceiver;
		private ICommandStatusReceiver commandStatusReceiver;
		private IBasicResistanceReceiver basicResistanceReceiver;
		private ITargetPowerReceiver targetPowerReceiver;
		private ITrackResistanceReceiver trackResistanceReceiver;

		/**
		 * In this stub the empty subscriptions below drop their receivers, so calculated trainer
		 * power, speed, distance, torque data, trainer status and wind resistance are never
		 * reported, unlike the library.
		 */
		public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver)
		{
		}

		public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver receiver)
		{
		}

		public void subscribeCalculatedTrainerDistanceEvent(CalculatedTrainerDistanceReceiver receiver)
		{
		}

		public void subscribeRawTrainerTorqueDataEvent(IRawTrainerTorqueDataReceiver receiver)
		{
		}

		public void subscribeTrainerStatusEvent(ITrainerStatusReceiver receiver)
		{
		}

		public void subscribeWindResistanceEvent(IWindResistanceReceiver receiver)
		{
		}

		public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver)
		{
			rawTrainerDataReceiver = receiver;
		}

		public void subscribeCommandStatusEvent(ICommandStatusReceiver receiver)
		{
			commandStatusReceiver = receiver;
		}

		public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver)
		{
			basicResistanceReceiver = receiver;
		}

		public void subscribeTargetPowerEvent(ITargetPowerReceiver receiver)
		{
			targetPowerReceiver = receiver;
		}

		public void subscribeTrackResistanceEvent(ITrackResistanceReceiver receiver)
		{
			trackResistanceReceiver = receiver;
		}

		/** Total resistance in %. */
		public void requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver requestFinishedReceiver)
		{
			equipment().basicResistance = totalResistance;
			equipment().command(CommandStatus.CommandId.BASIC_RESISTANCE, requestFinishedReceiver, 0xFF, 0xFF, 0xFF,
					totalResistance.multiply(BigDecimal.valueOf(2)).intValue());
			sensor.deliver(AntPlusFitnessEquipmentPcc.class, pcc -> {
				if (pcc.trainer.basicResistanceReceiver != null)
					pcc.trainer.basicResistanceReceiver.onNewBasicResistance(SimulatedRadio.now(), SimulatedRadio.noFlags(),
							totalResistance);
			});
		}

		/** Target power in W. */
		public void requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver requestFinishedReceiver)
		{
			int quarterWatts = targetPower.multiply(BigDecimal.valueOf(4)).intValue();
			equipment().targetPower = targetPower;
			equipment().command(CommandStatus.CommandId.TARGET_POWER, requestFinishedReceiver, 0xFF, 0xFF,
					quarterWatts & 0xFF, quarterWatts >> 8 & 0xFF);
			sensor.deliver(AntPlusFitnessEquipmentPcc.class, pcc -> {
				if (pcc.trainer.targetPowerReceiver != null)
					pcc.trainer.targetPowerReceiver.onNewTargetPower(SimulatedRadio.now(), SimulatedRadio.noFlags(),
							targetPower);
			});
		}

		/** Grade in %; a null rolling resistance coefficient leaves the trainer's own. */
		public void requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient,
				IRequestFinishedReceiver requestFinishedReceiver)
		{
			int hundredths = grade.add(BigDecimal.valueOf(200)).multiply(BigDecimal.valueOf(100)).intValue();
			equipment().grade = grade;
			equipment().rollingResistanceCoefficient = rollingResistanceCoefficient;
			equipment().command(CommandStatus.CommandId.TRACK_RESISTANCE, requestFinishedReceiver, 0xFF,
					hundredths & 0xFF, hundredths >> 8 & 0xFF, rollingResistanceCoefficient == null ? 0xFF
							: rollingResistanceCoefficient.divide(new BigDecimal("0.00005")).intValue());
			sensor.deliver(AntPlusFitnessEquipmentPcc.class, pcc -> {
				if (pcc.trainer.trackResistanceReceiver != null)
					pcc.trainer.trackResistanceReceiver.onNewTrackResistance(SimulatedRadio.now(),
							SimulatedRadio.noFlags(), grade, rollingResistanceCoefficient);
			});
		}

		/** The answer goes to the given receiver, or, if null, to the subscribed one. */
		public void requestCommandStatus(IRequestFinishedReceiver requestFinishedReceiver,
				ICommandStatusReceiver commandStatusReceiver)
		{
			ICommandStatusReceiver receiver = commandStatusReceiver != null ? commandStatusReceiver
					: this.commandStatusReceiver;
			// In this stub the request always finishes with SUCCESS; the library can also report
			// one of its failure statuses.
			requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
			if (receiver != null)
				receiver.onNewCommandStatus(SimulatedRadio.now(), SimulatedRadio.noFlags(), equipment().lastCommand);
		}
	}

	private final IFitnessEquipmentStateReceiver stateReceiver;
	private IGeneralFitnessEquipmentDataReceiver generalDataReceiver;
	private ICapabilitiesReceiver capabilitiesReceiver;
	private IUserConfigurationReceiver userConfigurationReceiver;
	private final TreadmillMethods treadmill = new TreadmillMethods();
	private final EllipticalMethods elliptical = new EllipticalMethods();
	private final BikeMethods bike = new BikeMethods();
	private final RowerMethods rower = new RowerMethods();
	private final ClimberMethods climber = new ClimberMethods();
	private final NordicSkierMethods nordicSkier = new NordicSkierMethods();
	private final TrainerMethods trainer = new TrainerMethods();

	AntPlusFitnessEquipmentPcc(SimulatedRadio.Sensor sensor, IFitnessEquipmentStateReceiver stateReceiver)
	{
		super(sensor);
		this.stateReceiver = stateReceiver;
	}

	public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Activity userActivity,
			Context bindToContext, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver)
	{
		return requestNewOpenAccess(bindToContext, 0, 0, resultReceiver, stateReceiver, fitnessEquipmentStateReceiver);
	}

	/**
	 * searchProximityThreshold is ignored in this stub, whereas the library limits its search to
	 * equipment within that proximity.
	 */
	public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context bindToContext,
			int antDeviceNumber, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
			IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.FITNESS_EQUIPMENT, antDeviceNumber, null, true,
				sensor -> new AntPlusFitnessEquipmentPcc(sensor, fitnessEquipmentStateReceiver), resultReceiver,
				stateReceiver);
	}

	/** A session on the first equipment found (or that device number), which keeps the Settings. */
	public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewPersonalSessionAccess(Context bindToContext,
			IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
			IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver, int antDeviceNumber, Settings settings,
			File[] fitFiles)
	{
		return SimulatedRadio.requestAccess(bindToContext, DeviceType.FITNESS_EQUIPMENT, antDeviceNumber, null, true,
				sensor -> {
					((SimulatedRadio.Equipment) sensor).settings = settings;
					return new AntPlusFitnessEquipmentPcc(sensor, fitnessEquipmentStateReceiver);
				}, resultReceiver, stateReceiver);
	}

	private SimulatedRadio.Equipment equipment()
	{
		return (SimulatedRadio.Equipment) sensor;
	}

	public TreadmillMethods getTreadmillMethods()
	{
		return treadmill;
	}

	public EllipticalMethods getEllipticalMethods()
	{
		return elliptical;
	}

	public BikeMethods getBikeMethods()
	{
		return bike;
	}

	public RowerMethods getRowerMethods()
	{
		return rower;
	}

	public ClimberMethods getClimberMethods()
	{
		return climber;
	}

	public NordicSkierMethods getNordicSkierMethods()
	{
		return nordicSkier;
	}

	public TrainerMethods getTrainerMethods()
	{
		return trainer;
	}

	public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver)
	{
		generalDataReceiver = receiver;
	}

	public void subscribeCapabilitiesEvent(ICapabilitiesReceiver receiver)
	{
		capabilitiesReceiver = receiver;
	}

	public void subscribeUserConfigurationEvent(IUserConfigurationReceiver receiver)
	{
		userConfigurationReceiver = receiver;
	}

	/**
	 * In this stub the empty subscriptions below drop their receivers, so lap, general settings,
	 * metabolic and calibration events never fire; the library delivers them when the equipment
	 * sends them.
	 */
	public void subscribeLapOccuredEvent(ILapOccuredReceiver receiver)
	{
	}

	public void subscribeGeneralSettingsEvent(IGeneralSettingsReceiver receiver)
	{
	}

	public void subscribeGeneralMetabolicDataEvent(IGeneralMetabolicDataReceiver receiver)
	{
	}

	public void subscribeCalibrationInProgressEvent(ICalibrationInProgressReceiver receiver)
	{
	}

	public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver receiver)
	{
	}

	/** The answer goes to the given receiver, or, if null, to the subscribed one. */
	public void requestCapabilities(IRequestFinishedReceiver requestFinishedReceiver, ICapabilitiesReceiver receiver)
	{
		ICapabilitiesReceiver answer = receiver != null ? receiver : capabilitiesReceiver;
		// The request always reports SUCCESS in this stub, never one of the library's failure
		// statuses.
		requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
		if (answer != null)
			answer.onNewCapabilities(SimulatedRadio.now(), SimulatedRadio.noFlags(), equipment().capabilities);
	}

	public void requestSetUserConfiguration(UserConfiguration userConfiguration,
			IRequestFinishedReceiver requestFinishedReceiver)
	{
		// In this stub the configuration is only stored on the simulated equipment, where
		// requestUserConfiguration reads it back; the library sends it to the equipment.
		equipment().userConfiguration = userConfiguration;
		requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
	}

	/** The answer goes to the given receiver, or, if null, to the subscribed one. */
	public void requestUserConfiguration(IRequestFinishedReceiver requestFinishedReceiver,
			IUserConfigurationReceiver receiver)
	{
		IUserConfigurationReceiver answer = receiver != null ? receiver : userConfigurationReceiver;
		requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
		if (answer != null)
			answer.onNewUserConfiguration(SimulatedRadio.now(), SimulatedRadio.noFlags(), equipment().userConfiguration);
	}

	void onState(EquipmentType equipmentType, EquipmentState equipmentState)
	{
		if (stateReceiver != null)
			stateReceiver.onNewFitnessEquipmentState(SimulatedRadio.now(), SimulatedRadio.noFlags(), equipmentType,
					equipmentState);
	}

	void onGeneralData(BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed,
			int instantaneousHeartRate, HeartRateDataSource heartRateDataSource)
	{
		if (generalDataReceiver != null)
			generalDataReceiver.onNewGeneralFitnessEquipmentData(SimulatedRadio.now(), SimulatedRadio.noFlags(),
					elapsedTime, cumulativeDistance, instantaneousSpeed, false, instantaneousHeartRate,
					heartRateDataSource);
	}

	void onBikeData(int instantaneousCadence, int instantaneousPower)
	{
		if (bike.bikeDataReceiver != null)
			bike.bikeDataReceiver.onNewBikeData(SimulatedRadio.now(), SimulatedRadio.noFlags(), instantaneousCadence,
					instantaneousPower);
	}

	void onRawTrainerData(long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower)
	{
		if (trainer.rawTrainerDataReceiver != null)
			trainer.rawTrainerDataReceiver.onNewRawTrainerData(SimulatedRadio.now(), SimulatedRadio.noFlags(),
					updateEventCount, instantaneousCadence, instantaneousPower, accumulatedPower);
	}
}
