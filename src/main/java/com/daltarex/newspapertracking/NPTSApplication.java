package com.daltarex.newspapertracking;

import android.app.Application;

import com.github.anrwatchdog.ANRWatchDog;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the five fields listed here, and the user is told by a toast.
 */
@ReportsCrashes(formKey = "",
mailTo = "crash-reports@mail.example",
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text,
customReportContent = {
		ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL,
        ReportField.STACK_TRACE })

public class NPTSApplication extends Application {
	public ANRWatchDog watchDog = new ANRWatchDog();
	
	@Override
	public void onCreate() {
		// ACRA is set up only after the base Application has finished its own creation.
		super.onCreate();
	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	}
}
