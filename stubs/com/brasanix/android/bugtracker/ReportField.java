/*
 * Stand-in for the crash reporter's report fields (com.brasanix.android.bugtracker): the fields
 * that @ReportsCrashes can list in customReportContent.
 */
package com.brasanix.android.bugtracker;

public enum ReportField {
	APP_VERSION_CODE,
	APP_VERSION_NAME,
	ANDROID_VERSION,
	PHONE_MODEL,
	STACK_TRACE
}
