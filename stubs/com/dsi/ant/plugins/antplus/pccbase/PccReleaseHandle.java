// Stand-in for the ANT+ plugin library's handle on a request for access; the game brings the real library.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T>
{
	private final Runnable release;

	public PccReleaseHandle(Runnable release)
	{
		this.release = release;
	}

	/** Releases the access: it gets no result, state or reading after this. */
	public void close()
	{
		release.run();
	}
}
