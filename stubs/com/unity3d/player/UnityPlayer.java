// Stand-in for Unity's UnityPlayer (the engine is not part of this project): it prints each
// message that the plug-in sends to the engine, one line per message.
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
	}
}
