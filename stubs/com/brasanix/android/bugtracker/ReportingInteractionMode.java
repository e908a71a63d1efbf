/*
 * Stand-in for the crash reporter's interaction modes (com.brasanix.android.bugtracker): how the
 * user is told of a crash. TOAST shows the resToastText of @ReportsCrashes.
 */
package com.brasanix.android.bugtracker;

public enum ReportingInteractionMode {
	TOAST
}
