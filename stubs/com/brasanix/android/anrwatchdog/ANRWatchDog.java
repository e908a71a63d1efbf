/*
 * Stand-in for the crash reporter's ANR watchdog (com.brasanix.android.anrwatchdog). The app only
 * creates one and never starts it, so it has nothing to do.
 */
package com.brasanix.android.anrwatchdog;

public class ANRWatchDog {

	public ANRWatchDog() {
	}
}
