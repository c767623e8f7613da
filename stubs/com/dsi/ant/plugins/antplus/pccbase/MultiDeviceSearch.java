// Stand-in for the ANT+ plugin library's search for several device types at once, over the SimulatedRadio; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.SimulatedRadio;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class MultiDeviceSearch
{
	public enum RssiSupport
	{
		AVAILABLE, UNAVAILABLE, UNKNOWN_OLDSERVICE
	}

	public interface SearchCallbacks
	{
		void onSearchStarted(RssiSupport supportsRssi);

		void onDeviceFound(MultiDeviceSearchResult deviceFound);

		void onSearchStopped(RequestAccessResult reason);
	}

	public interface RssiCallback
	{
		void onRssiUpdate(int resultId, int rssi);
	}

	public static class MultiDeviceSearchResult
	{
		public final int resultID;
		private final DeviceType deviceType;
		private final int deviceNumber;
		private final boolean alreadyConnected;

		MultiDeviceSearchResult(int resultID, SimulatedRadio.Sensor sensor)
		{
			this.resultID = resultID;
			deviceType = sensor.type;
			deviceNumber = sensor.deviceNumber;
			alreadyConnected = sensor.isConnected();
		}

		public DeviceType getAntDeviceType()
		{
			return deviceType;
		}

		public int getAntDeviceNumber()
		{
			return deviceNumber;
		}

		public boolean isAlreadyConnected()
		{
			return alreadyConnected;
		}
	}

	private boolean closed;

	/**
	 * Starts the search: on the main looper, the start, then, after a search period of one second, each sensor in range
	 * whose type is asked for.
	 */
	public MultiDeviceSearch(Context context, final EnumSet<DeviceType> deviceTypes, final SearchCallbacks callbacks,
			RssiCallback rssiCallback)
	{
		// rssiCallback is never called here, even while rssiSupport says AVAILABLE, unlike the
		// real search, which sends RSSI updates for found devices through it.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			if (!closed)
				callbacks.onSearchStarted(SimulatedRadio.rssiSupport);
		});
		mainHandler.postDelayed(() -> {
			int resultID = 0;
			for (SimulatedRadio.Sensor sensor : SimulatedRadio.sensorsInRange())
				if (!closed && deviceTypes.contains(sensor.type))
					callbacks.onDeviceFound(new MultiDeviceSearchResult(resultID++, sensor));
		}, 1000);
	}

	public void close()
	{
		closed = true;
	}
}
