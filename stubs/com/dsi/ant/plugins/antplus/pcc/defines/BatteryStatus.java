// Stand-in for the ANT+ plugin library's battery status of a sensor; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * No constants here, unlike the real enum, which names battery levels.
 */
public enum BatteryStatus
{
}
