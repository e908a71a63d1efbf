/*
 * Runs one SOAP call off the UI thread and reports it once on the UI thread. A caller builds the
 * task, may chain showProgressDialog on the UI thread, then executes it. doInBackground checks the
 * network, builds the request from the function name and parameters, sends it and parses the
 * reply; when it returns null it records the reason in error. onPostExecute dismisses any dialog
 * and calls onSuccess or onFailure depending on that result.
 */
package com.daltarex.newspapertracking.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls one function of the web service in the background. The service answers a JSON array as
 * text; it is parsed and handed to the callback on the UI thread.
 */
public class SoapAccessTask extends AsyncTask<Void, Void, JSONArray> {

	private static final String TAG = "SoapAccessTask";

	// Namespace of the .asmx service; the SOAP action is this namespace followed by the function
	// name.
	private static final String NAMESPACE = "http://tempuri.org/";

	public interface CallbackInterface {
		void onSuccess(JSONArray jsonArray);

		void onFailure(ErrorType errorType);
	}

	public enum ErrorType {
		NETWORK_UNAVAILABLE,
		// The call failed, or its answer was not a JSON array.
		SERVICE_ERROR
	}

	private final Context context;
	private final String url;
	private final String function;
	private final List<PropertyInfo> params;
	private final CallbackInterface callback;
	private UIHelper helper;
	/**
	 * Written by doInBackground only on the paths that return null, so onFailure always receives a
	 * set value.
	 */
	private ErrorType error;

	/**
	 * Calls the web service URL stored in the settings.
	 */
	public SoapAccessTask(Context context, String function, List<PropertyInfo> params, CallbackInterface callback) {
		this(context, new SettingsManager(context).getWebserviceUrl(), function, params, callback);
	}

	public SoapAccessTask(Context context, String url, String function, List<PropertyInfo> params, CallbackInterface callback) {
		this.context = context;
		this.url = url;
		this.function = function;
		this.params = params;
		this.callback = callback;
	}

	/**
	 * Shows a progress dialog now; it is dismissed when the call ends.
	 */
	public SoapAccessTask showProgressDialog(String message) {
		helper = new UIHelper(context);
		helper.showProgressDialog(message);
		return this;
	}

	public SoapAccessTask showProgressDialog(int messageId) {
		helper = new UIHelper(context);
		helper.showProgressDialog(messageId);
		return this;
	}

	@Override
	protected JSONArray doInBackground(Void... unused) {
		// Checked before any request is built, so with no network the service is never contacted
		// and nothing is logged.
		if (!Util.isNetworkReachable(context)) {
			error = ErrorType.NETWORK_UNAVAILABLE;
			return null;
		}
		try {
			SoapObject request = new SoapObject(NAMESPACE, function);
			// A null parameter list sends the function with no arguments.
			if (params != null) {
				for (PropertyInfo param : params) {
					request.addProperty(param);
				}
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
			envelope.setOutputSoapObject(request);
			new HttpTransportSE(url).call(NAMESPACE + function, envelope);
			// A null reply becomes the text "null", which JSONArray rejects, so it ends as
			// SERVICE_ERROR. An empty "[]" still counts as success, with length 0.
			return new JSONArray(String.valueOf(envelope.getResponse()));
		} catch (IOException | JSONException e) {
			Log.e(TAG, function + " failed", e);
			error = ErrorType.SERVICE_ERROR;
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		// helper is set only by showProgressDialog; without that call there is no dialog to
		// dismiss.
		if (helper != null) {
			helper.dismissProgressDialog();
		}
		if (result != null) {
			callback.onSuccess(result);
		} else {
			callback.onFailure(error);
		}
	}
}
