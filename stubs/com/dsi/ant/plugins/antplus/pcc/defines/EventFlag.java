// Stand-in for the ANT+ plugin library's flags on an event; the simulated radio sets none.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag
{
}
