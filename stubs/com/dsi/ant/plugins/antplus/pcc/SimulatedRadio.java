// Stand-in for the ANT radio, the ANT+ Plugins Service and the sensors in range: the entry that the example and the tests use to play the sensors.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.HeartRateDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Settings;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Units of the calculated values: speed in m/s, distance in m (from the wheel circumference in m), cadence in rpm,
 * power in W. Trainer commands take resistance in %, target power in W and grade in %.
 */
public final class SimulatedRadio
{
	public static final String PLUGIN_SERVICE_PACKAGE = "com.dsi.ant.plugins.antplus";

	public static boolean adapterPresent = true;
	public static MultiDeviceSearch.RssiSupport rssiSupport = MultiDeviceSearch.RssiSupport.AVAILABLE;

	private static final List<Sensor> inRange = new ArrayList<Sensor>();
	private static final Map<DeviceType, Sensor> lastConnected = new EnumMap<DeviceType, Sensor>(DeviceType.class);

	private SimulatedRadio()
	{
	}

	/** An adapter, no sensor in range, none connected before. */
	public static void reset()
	{
		adapterPresent = true;
		rssiSupport = MultiDeviceSearch.RssiSupport.AVAILABLE;
		inRange.clear();
		lastConnected.clear();
	}

	/** A sensor comes in range; BIKE_SPDCAD is a combined speed-and-cadence sensor. */
	public static Sensor addSensor(DeviceType type, int deviceNumber)
	{
		Sensor sensor = new Sensor(type, deviceNumber);
		inRange.add(sensor);
		return sensor;
	}

	public static Equipment addFitnessEquipment(int deviceNumber, EquipmentType equipmentType, EquipmentState equipmentState,
			Capabilities capabilities)
	{
		Equipment equipment = new Equipment(deviceNumber, equipmentType, equipmentState, capabilities);
		inRange.add(equipment);
		return equipment;
	}

	public static List<Sensor> sensorsInRange()
	{
		return new ArrayList<Sensor>(inRange);
	}

	public static boolean pluginServiceInstalled(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(PLUGIN_SERVICE_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The result comes later, on the main looper. Device number 0 takes any sensor of the type; combined null takes
	 * combined sensors and others alike. Without skipPreferredSearch, the sensor last connected for the type comes
	 * first while it is in range.
	 */
	static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(final Context context, final DeviceType type,
			final int deviceNumber, final Boolean combined, final boolean skipPreferredSearch, final Function<Sensor, T> open,
			final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
			final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver)
	{
		final Access access = new Access(stateReceiver);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (access.closed)
				return;
			RequestAccessResult failure = !pluginServiceInstalled(context) ? RequestAccessResult.DEPENDENCY_NOT_INSTALLED
					: !adapterPresent ? RequestAccessResult.ADAPTER_NOT_DETECTED : RequestAccessResult.SEARCH_TIMEOUT;
			// A sensor is picked at once from those in range, unlike the real plugin, which
			// searches over the air and gives SEARCH_TIMEOUT only when its search time runs out.
			Sensor found = failure == RequestAccessResult.SEARCH_TIMEOUT
					? find(type, deviceNumber, combined, skipPreferredSearch) : null;
			if (found == null)
			{
				resultReceiver.onResultReceived(null, failure, DeviceState.DEAD);
				return;
			}
			T pcc = open.apply(found);
			access.sensor = found;
			access.pcc = pcc;
			found.open.add(access);
			lastConnected.put(type, found);
			resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
			stateReceiver.onDeviceStateChange(DeviceState.TRACKING);
		});
		return new PccReleaseHandle<T>(access::close);
	}

	private static Sensor find(DeviceType type, int deviceNumber, Boolean combined, boolean skipPreferredSearch)
	{
		Sensor preferred = lastConnected.get(type);
		if (!skipPreferredSearch && preferred != null && inRange.contains(preferred)
				&& preferred.fits(type, deviceNumber, combined))
			return preferred;
		for (Sensor sensor : inRange)
			if (sensor.fits(type, deviceNumber, combined))
				return sensor;
		return null;
	}

	static long now()
	{
		return System.currentTimeMillis();
	}

	static EnumSet<EventFlag> noFlags()
	{
		return EnumSet.noneOf(EventFlag.class);
	}

	static final class Access
	{
		final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;
		Sensor sensor;
		AntPluginPcc pcc;
		boolean closed;

		Access(AntPluginPcc.IDeviceStateChangeReceiver stateReceiver)
		{
			this.stateReceiver = stateReceiver;
		}

		void close()
		{
			closed = true;
			if (sensor != null)
				sensor.open.remove(this);
		}
	}

	/** The revolutions of one receiver's readings: the count and event time (s) of the last, and the first count. */
	static final class Revolutions
	{
		private Long first;
		private Long last;
		private BigDecimal lastTime;

		long sinceFirst(long count)
		{
			if (first == null)
				first = count;
			return count - first;
		}

		/** Revolutions per second since the previous reading; null for the first reading or when no new event came. */
		BigDecimal perSecond(long count, BigDecimal time)
		{
			BigDecimal rate = last == null || time.compareTo(lastTime) == 0 ? null
					: BigDecimal.valueOf(count - last).divide(time.subtract(lastTime), MathContext.DECIMAL64);
			last = count;
			lastTime = time;
			return rate;
		}
	}

	public static class Sensor
	{
		public final DeviceType type;
		public final int deviceNumber;
		final List<Access> open = new ArrayList<Access>();

		Sensor(DeviceType type, int deviceNumber)
		{
			this.type = type;
			this.deviceNumber = deviceNumber;
		}

		/** Whether an open access holds this sensor. */
		public boolean isConnected()
		{
			return !open.isEmpty();
		}

		boolean fits(DeviceType wanted, int number, Boolean combined)
		{
			boolean isCombined = type == DeviceType.BIKE_SPDCAD;
			boolean typeFits = type == wanted
					|| isCombined && (wanted == DeviceType.BIKE_CADENCE || wanted == DeviceType.BIKE_SPD);
			return typeFits && (number == 0 || number == deviceNumber) && (combined == null || combined == isCombined);
		}

		<T> void deliver(Class<T> pccClass, Consumer<T> reading)
		{
			for (Access access : new ArrayList<Access>(open))
				if (pccClass.isInstance(access.pcc))
					reading.accept(pccClass.cast(access.pcc));
		}

		public void sendHeartRate(int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime)
		{
			deliver(AntPlusHeartRatePcc.class, pcc -> pcc.onHeartRate(computedHeartRate, heartBeatCount, heartBeatEventTime));
		}

		/** Cumulative wheel revolutions and the time (s) of the last wheel event. */
		public void sendWheelRevolutions(long cumulativeRevolutions, BigDecimal eventTime)
		{
			deliver(AntPlusBikeSpeedDistancePcc.class, pcc -> pcc.onWheelRevolutions(cumulativeRevolutions, eventTime));
		}

		/** Cumulative crank revolutions and the time (s) of the last crank event. */
		public void sendCrankRevolutions(long cumulativeRevolutions, BigDecimal eventTime)
		{
			deliver(AntPlusBikeCadencePcc.class, pcc -> pcc.onCrankRevolutions(cumulativeRevolutions, eventTime));
		}

		/** A power-only page: its event count (8 bits) and accumulated power (W, 16 bits). */
		public void sendPower(int eventCount, long accumulatedPower)
		{
			deliver(AntPlusBikePowerPcc.class, pcc -> pcc.onPowerOnlyData(eventCount, accumulatedPower));
		}

		/** The sensor goes out of range: each open access gets DEAD, and nothing more. */
		public void leaveRange()
		{
			inRange.remove(this);
			for (Access access : new ArrayList<Access>(open))
			{
				open.remove(access);
				access.stateReceiver.onDeviceStateChange(DeviceState.DEAD);
			}
		}
	}

	public static class Equipment extends Sensor
	{
		public final EquipmentType equipmentType;
		public final EquipmentState equipmentState;
		final Capabilities capabilities;
		UserConfiguration userConfiguration = new UserConfiguration();
		CommandStatus lastCommand = commandStatus(CommandStatus.CommandId.NO_CONTROL_PAGE_RECEIVED,
				CommandStatus.Status.UNINITIALIZED, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
		private int sequenceNumber;

		/** What the trainer was last set to; null until set. */
		public BigDecimal basicResistance, targetPower, grade, rollingResistanceCoefficient;
		/** The Settings of the last personal session opened on this equipment. */
		public Settings settings;

		Equipment(int deviceNumber, EquipmentType equipmentType, EquipmentState equipmentState, Capabilities capabilities)
		{
			super(DeviceType.FITNESS_EQUIPMENT, deviceNumber);
			this.equipmentType = equipmentType;
			this.equipmentState = equipmentState;
			this.capabilities = capabilities;
		}

		public void sendState()
		{
			deliver(AntPlusFitnessEquipmentPcc.class, pcc -> pcc.onState(equipmentType, equipmentState));
		}

		/** Elapsed time in s, distance in m, speed in m/s, heart rate in bpm. */
		public void sendGeneralData(BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed,
				int instantaneousHeartRate, HeartRateDataSource heartRateDataSource)
		{
			deliver(AntPlusFitnessEquipmentPcc.class, pcc -> pcc.onGeneralData(elapsedTime, cumulativeDistance,
					instantaneousSpeed, instantaneousHeartRate, heartRateDataSource));
		}

		public void sendBikeData(int instantaneousCadence, int instantaneousPower)
		{
			deliver(AntPlusFitnessEquipmentPcc.class, pcc -> pcc.onBikeData(instantaneousCadence, instantaneousPower));
		}

		public void sendRawTrainerData(long updateEventCount, int instantaneousCadence, int instantaneousPower,
				long accumulatedPower)
		{
			deliver(AntPlusFitnessEquipmentPcc.class, pcc -> pcc.onRawTrainerData(updateEventCount, instantaneousCadence,
					instantaneousPower, accumulatedPower));
		}

		/** A command page was received: it passes, and its data bytes 4 to 7 become the last command's. */
		void command(CommandStatus.CommandId id, IRequestFinishedReceiver requestFinishedReceiver, int... dataBytes)
		{
			// Every command passes here, unlike a real trainer, which can reject a command or fail
			// to answer it.
			lastCommand = commandStatus(id, CommandStatus.Status.PASS, sequenceNumber++, dataBytes);
			requestFinishedReceiver.onNewRequestFinished(RequestStatus.SUCCESS);
		}

		private static CommandStatus commandStatus(CommandStatus.CommandId id, CommandStatus.Status status,
				int sequenceNumber, int... dataBytes)
		{
			CommandStatus commandStatus = new CommandStatus();
			commandStatus.lastReceivedCommandId = id;
			commandStatus.status = status;
			commandStatus.lastReceivedSequenceNumber = sequenceNumber;
			commandStatus.rawResponseData = new byte[dataBytes.length];
			for (int i = 0; i < dataBytes.length; i++)
				commandStatus.rawResponseData[i] = (byte) dataBytes[i];
			return commandStatus;
		}
	}
}
