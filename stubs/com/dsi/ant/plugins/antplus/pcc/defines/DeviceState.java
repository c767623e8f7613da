// Stand-in for the ANT+ plugin library's state of an access to a sensor; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState
{
	DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST
}
