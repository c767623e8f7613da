// Stand-in for the ANT+ plugin library's ANT+ device types; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType
{
	/**
	 * Six types only; the real enum lists more profiles.
	 */
	BIKE_POWER, BIKE_SPDCAD, BIKE_CADENCE, BIKE_SPD, HEARTRATE, FITNESS_EQUIPMENT
}
