/*
 * Calls fncGetRetailCustomer through SoapAccessTask against a WebServiceStandIn whose URL is first
 * stored in SettingsManager. The test polls until the success callback sets the answer field or a
 * time limit passes.
 */
package com.daltarex.newspapertracking.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.daltarex.newspapertracking.helper.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceStandIn;

/**
 * The SOAP task against the web service stand-in, at the URL stored in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapAccessTaskTest {

	/**
	 * Set by the success callback. It stays null until the answer has been delivered on the main
	 * looper.
	 */
	private JSONArray answer;

	@Test
	public void callsTheStoredUrlAndHandsBackTheJsonArray() throws Exception {
		WebServiceStandIn service = WebServiceStandIn.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The task finds the service through the stored URL, so the URL has to be stored
			// before the task is built.
			new SettingsManager(app).putWebserviceUrl(service.getUrl());
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(Util.newPropertyInfo("Zone", "Z01"));

			new SoapAccessTask(app, "fncGetRetailCustomer", params, new SoapAccessTask.CallbackInterface() {
				@Override
				public void onSuccess(JSONArray jsonArray) {
					answer = jsonArray;
				}

				@Override
				public void onFailure(SoapAccessTask.ErrorType errorType) {
					// Any failure fails the test at once and carries the error type.
					throw new AssertionError(errorType);
				}
			}).execute();

			// This test does not override the executor, so it waits: up to 200 rounds of 50 ms,
			// about 10 seconds. Each round idles the main looper so a posted callback can run.
			for (int i = 0; i < 200 && answer == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, answer.length());
			assertEquals("S2001", answer.getJSONObject(0).getString("ID"));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the service running.
			service.stop();
		}
	}
}
