// Stand-in for Unity's player: it prints and keeps each message that the game would receive; the game brings the real one.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** What the game received, in order, each as gameObject.method(message). */
	public static final List<String> messages = new ArrayList<String>();

	public UnityPlayer(Activity activity)
	{
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}

	/**
	 * Empty here, unlike the real player, which passes focus changes to the game.
	 */
	public void windowFocusChanged(boolean hasFocus)
	{
	}
}
