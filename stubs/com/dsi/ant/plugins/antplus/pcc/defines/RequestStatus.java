// Stand-in for the ANT+ plugin library's results of a request sent to a sensor; the game brings the real library.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus
{
	/**
	 * Only SUCCESS here; the real enum also has failures.
	 */
	SUCCESS
}
