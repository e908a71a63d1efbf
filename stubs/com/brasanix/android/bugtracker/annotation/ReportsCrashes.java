/*
 * Stand-in for the crash reporter's configuration annotation
 * (com.brasanix.android.bugtracker.annotation), put on the Application class and read by
 * BugTracker.init at run time.
 */
package com.brasanix.android.bugtracker.annotation;

import com.brasanix.android.bugtracker.ReportField;
import com.brasanix.android.bugtracker.ReportingInteractionMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportsCrashes {

	/** Key of a web form to post reports to; reports here go by mail only. */
	String formKey();

	/** Address the report is mailed to. */
	String mailTo();

	ReportingInteractionMode mode();

	/** String resource shown in the toast when mode is TOAST. */
	int resToastText();

	/** The fields the report holds, in this order. */
	ReportField[] customReportContent();
}
