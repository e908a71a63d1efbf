/*
 * Shows a splash screen, applies the saved language and decides which screen follows. If the
 * settings are not configured, it opens settings. If they are configured and the device is online,
 * it validates the device over SOAP and may ask for an activation code. It then chains server
 * date, company details, master settings, user permissions (for a logged-in user only) and an
 * update check, and each reply is stored in SettingsManager. Offline mode skips the network and
 * uses the local date. The shared `intent` field holds the next screen, and runnableStartActivity
 * starts it after a delay of SPLASH_SCREEN_TIME.
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.SoapAccessTask.ErrorType;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class SplashScreenActivity extends BaseActivity {

	private SettingsManager settings;
	private UIHelper helper;
	private SessionManager sessionManager;
	/**
	 * The destination screen. runnableStartActivity reads it, so it must be assigned before
	 * invokeHandler(runnableStartActivity) is posted; on the online path callServices assigns it
	 * before the SOAP chain starts.
	 */
	private Intent intent;
	// Splash screen timer
	private static int SPLASH_SCREEN_TIME = 3000;
	/**
	 * -1 means no version has been received from the server yet; GetCompanyDetailsListener fills
	 * it from "AndroidVersion", and checkForUpdate treats -1 as unknown.
	 */
	private int latestVersion = -1;
	
	/**
	 * Posted with the splash delay after a network-unavailable toast, so the activity closes after
	 * SPLASH_SCREEN_TIME rather than at once.
	 */
	private Runnable runnableFinishActivity = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
	
	/**
	 * Finishing right after the launch takes the splash screen off the back stack, so Back from
	 * the next screen does not return here.
	 */
	private Runnable runnableStartActivity = new Runnable() {
		
		@Override
		public void run() {
			startActivity(intent);
        	finish();			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The log tag is set before anything else so later ALog output carries the app name.
		ALog.setTag(getResources().getString(R.string.app_name));
		sessionManager = new SessionManager(this);
		settings = new SettingsManager(this);
		// The saved locale is applied before setContentView, so the layout inflates with strings
		// in the chosen language.
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		Locale.setDefault(settings.getLanguageLocale());
		conf.locale = settings.getLanguageLocale();
		res.updateConfiguration(conf, dm);
		setContentView(R.layout.activity_splash_screen);
		// The progress views stay visible while the background requests run.
		findViewById(R.id.progressViews).setVisibility(View.VISIBLE);
		helper = new UIHelper(this);

		if (!settings.isConfigured()) {
			intent = new Intent(this, SettingsActivity.class);
			// The extra tells SettingsActivity that it was opened from the splash screen.
			intent.putExtra("CallingActivity", ACTIVITY_SPLASH_SCREEN);
			invokeHandler(runnableStartActivity);
		} 
		else { 
			if (!settings.isDeviceOffline()) {				
				List<PropertyInfo> params = new ArrayList<>();
				// ANDROID_ID identifies this device to the server, in the same way as in the
				// activation request.
				params.add(newPropertyInfo("DeviceID", Secure.getString(this.getContentResolver(), Secure.ANDROID_ID)));

				new SoapAccessTask(getApplicationContext(), "fncValidateDevice", params, new SoapAccessTask.CallbackInterface() {					
					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							// Only the first row's "Result" is read. True marks the device active
							// and starts the data chain; false marks it inactive and asks for an
							// activation code.
							boolean result = jsonArray.getJSONObject(0).getBoolean("Result");
							if (result) {
								settings.activateDevice(true);
								callServices();
							}
							else {
								settings.activateDevice(false);
								showInputAlertDialog();
							}
						} 
						catch (JSONException e) {
							// A malformed reply shows the stack trace and closes the splash
							// screen.
							helper.showErrorDialog(Log.getStackTraceString(e));
							finish();
						}
					}
					
					@Override
					public void onFailure(ErrorType error) {
						// Every failure closes the activity, and only a missing network adds a
						// toast.
						if (error == ErrorType.NETWORK_UNAVAILABLE) {
							helper.showLongToast(R.string.no_network);
						}
						finish();
					}
				}).execute();
			} else {
				if (settings.isDeviceActivated()) {
					Calendar c = Calendar.getInstance();
					// With no server to ask, today's local date is stored as day, month, year.
					// Calendar.MONTH counts from zero, so +1 turns March's 2 into 3.
					settings.putServerDate(c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
					if(sessionManager.isLoggedIn()) {
			        	intent = new Intent(this, HomeActivity.class);
			        }
			        else {
			        	intent = new Intent(this, LoginActivity.class);
			        }
			        invokeHandler(runnableStartActivity);
				} else {
					// The device is offline and not activated, so it must enter an activation code
					// before it can continue.
					showInputAlertDialog();
				}
			}
		}
	}

	/**
	 * Every delayed step goes through here with the same fixed delay of 3000 ms.
	 */
	private void invokeHandler(Runnable runnable) {
		// Splash screen timer
		new Handler().postDelayed(runnable, SPLASH_SCREEN_TIME);
	}

	// Check for update.
	private void checkForUpdate() {			
		// An installed version code lower than the server's offers an update. While latestVersion
		// is still -1, a non-negative version code never takes this branch.
		if(Util.getApplicationVersionCode(getApplicationContext()) < latestVersion) {
			// Update available.
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
			builder.setTitle(R.string.update).setMessage(R.string.do_you_want_to_update);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						// Try playstore.
						intent.setData(Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
					}
					catch(ActivityNotFoundException e) {
						// Browser.
			        	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
						startActivity(intent);
					}
					// After the store opens, the splash screen closes without going on to the next
					// screen.
					finish();
				}
			});
		    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.dismiss();
		        	// Declining the update continues to the chosen screen after the usual delay.
		        	invokeHandler(runnableStartActivity);		        	
		        }
			});
			builder.show();
		}
		else if(latestVersion != -1 && Util.getApplicationVersionCode(getApplicationContext()) > latestVersion) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
			builder.setTitle(R.string.warning).setMessage(R.string.update_warning);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					invokeHandler(runnableStartActivity);
				}
			});
			builder.show();
		}
		else {
			invokeHandler(runnableStartActivity);
		}
	}

	/**
	 * Third step of the chain. It stores the company fields, the invoice heading and the server's
	 * Android version, then requests master settings. A missing key throws JSONException and
	 * closes the activity.
	 */
	private class GetCompanyDetailsListener implements SoapAccessTask.CallbackInterface {

		public void onSuccess(JSONArray jsonArray) {
			try {
				JSONObject temp = jsonArray.getJSONObject(0);					
				settings.putCompanyDetails(temp.getString("CompName"), temp.getString("AdditionalCompanyName"), temp.getString("Add1"), temp.getString("Add2"), temp.getString("Add3"), temp.getString("Country"), temp.getString("Zip"), temp.getString("Phone"), temp.getString("TaxType"), temp.getString("TaxValue"), temp.getString("GstRegNo"));
				settings.putInvoiceHeading(temp.getString("InvoicePrintOutHeading"));
				latestVersion = temp.getInt("AndroidVersion");
				new SoapAccessTask(getApplicationContext(), "fncGetMasterSetting", null, new GetMasterSettingListener()).execute();

			} catch (JSONException e) {
				finish();
			}				
		}

		/**
		 * All four listeners share this failure rule: a missing network toasts and closes after
		 * the delay, and any other error offers the settings screen.
		 */
		public void onFailure(ErrorType error) {
			if (error == ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
				invokeHandler(runnableFinishActivity);
			} else {
				showDialog();
			}
		}
	}

	private class GetServerDateListener implements SoapAccessTask.CallbackInterface {

		public void onSuccess(JSONArray jsonArray) {
			try {
				JSONObject temp = jsonArray.getJSONObject(0);					
				// "ServerDate" is split on "/" and read as day, month, year, the same order that
				// onCreate passes to putServerDate.
				String serverDate[] = temp.getString("ServerDate").split("/");
				settings.putServerDate(Integer.parseInt(serverDate[0]), Integer.parseInt(serverDate[1]), Integer.parseInt(serverDate[2]));
				// Second step of the chain; company details follow only after the date is stored.
				new SoapAccessTask(SplashScreenActivity.this, "fncGetCompanyDetails", null, new GetCompanyDetailsListener()).execute();				
			} catch (JSONException e) {
				finish();
			}
		}

		public void onFailure(ErrorType error) {
			if (error == ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
				invokeHandler(runnableFinishActivity);
			} else {
				showDialog();
			}
		}
	}

	private class GetMasterSettingListener implements SoapAccessTask.CallbackInterface {

		public void onSuccess(JSONArray jsonArray) {
			try {
				// Each row carries a Code and an integer Value. Unknown codes are ignored, and a
				// repeated code keeps the value of its last row.
				for(int i = 0; i < jsonArray.length(); i++) {							
					JSONObject temp = jsonArray.getJSONObject(i);
					String code = temp.getString("Code");								
					int value = temp.getInt("Value");
					if(code.equals("PRINTOUTSTANDINGHH")) {
						settings.setPrintOutstandingForHH(value);
					}
					else if(code.equals("PRINTOUTSTANDINGRS")) {
						settings.setPrintOutstandingForRS(value);
					}
					else if(code.equals("PRINTPRICEINGHH")) {
						settings.setPrintPricingForHH(value);
					}
				}
				// Permissions are fetched only for a logged-in user, keyed by the user's group
				// code; otherwise the chain goes straight to the update check.
				if(sessionManager.isLoggedIn()) {
					List<PropertyInfo> params = new ArrayList<>();
					params.add(newPropertyInfo("sUserGroupCode", sessionManager.getUserGroup()));
					new SoapAccessTask(getApplicationContext(), "fncGetUserPermission", params, new GetUserPermissionListener()).execute();
				}
				else {
					checkForUpdate();
				}
			} catch (JSONException e) {
				finish();
			}
		}

		public void onFailure(ErrorType error) {
			if (error == ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
				invokeHandler(runnableFinishActivity);
			} else {
				showDialog();
			}
		}
	}

	private class GetUserPermissionListener implements SoapAccessTask.CallbackInterface {

		public void onSuccess(JSONArray jsonArray) {
			try {
				for(int i = 0; i < jsonArray.length(); i++) {							
					JSONObject temp = jsonArray.getJSONObject(i);
					boolean result = temp.getBoolean("Result");								
					// FormCode chooses which permission the Result sets, and codes outside 1 to 14
					// are ignored.
					switch (temp.getInt("FormCode")) {
					case 1: // Settings
						settings.setAllowSettings(result);
						break;
					case 2: // Paper Receive
						settings.setAllowPaperReceive(result);
						break;
					case 3: // Add Invoice
						settings.setAllowInvoice(result);
						break;
					case 4: // Invoice Summary
						settings.setAllowInvoiceSummary(result);
						break;
					case 5: // Collection
						settings.setAllowCashCollection(result);
						break;
					case 6: // Paper Return
						settings.setAllowPaperReturn(result);
						break;
					case 7: // Edit Invoice
						settings.setAllowEditInvoice(result);
						break;
					case 8: // Delete Invoice
						settings.setAllowDeleteInvoice(result);
						break;
					case 9: // Paper Stop
						settings.setAllowPaperStop(result);
						break;
					case 10: // Receipt Summary
						settings.setAllowReceiptSummary(result);
						break;
					case 11: // Customer List
						settings.setAllowCustomer(result);
						break;
					case 12: // Distribution List
						settings.setAllowDistributionList(result);
						break;
					case 13: // Print Collection Report
						settings.setAllowPrintCollectionReport(result);
						break;
					case 14: // Temporary Stop Paper
						settings.setAllowAddTempStop(result);
						break;
					}
				}
				// The update check runs only after every permission row has been stored.
				checkForUpdate();
			} catch (JSONException e) {
				helper.showLongToast(R.string.unable_to_get_permissions);
				finish();
			}
		}

		public void onFailure(ErrorType error) {
			if (error == ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
				invokeHandler(runnableFinishActivity);
			} else {
				showDialog();
			}
		}
	}

	/**
	 * Used after a server error other than a missing network. Yes opens settings, marked as called
	 * from the splash screen, and No closes the app's splash screen.
	 */
	private void showDialog() {
		helper.showLongToast(R.string.error_connecting_to_server);
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
		builder.setTitle(R.string.confirm).setMessage(R.string.app_settings);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(SplashScreenActivity.this, SettingsActivity.class);
				intent.putExtra("CallingActivity", ACTIVITY_SPLASH_SCREEN);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		builder.show();
	}

	/**
	 * When a configuration change is delivered here, the splash screen restarts itself, so the
	 * whole startup sequence runs again from onCreate.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Intent i = new Intent(SplashScreenActivity.this, SplashScreenActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Asks for an activation code. Cancelling with Back, touching outside or pressing Cancel
	 * closes the activity.
	 */
	private void showInputAlertDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreenActivity.this);
		dialog.setTitle(R.string.device_activation);
		dialog.setMessage(R.string.enter_activation_code);
		dialog.setCancelable(true);
		final EditText input = new EditText(SplashScreenActivity.this);			
		dialog.setView(input);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();					
			}
		});

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty entry reopens the prompt, because the clicked dialog has already
				// closed, and shows a hint.
				if (TextUtils.isEmpty(input.getText())) {
					showInputAlertDialog();
					helper.showLongToast(R.string.please_enter_activation_code);
				} 
				else {					
					List<PropertyInfo> params = new ArrayList<>();
					params.add(newPropertyInfo("DeviceID", Secure.getString(getContentResolver(), Secure.ANDROID_ID)));
					// The entered code is sent along with the same ANDROID_ID used for validation.
					params.add(newPropertyInfo("ActivationCode", input.getText().toString()));

					new SoapAccessTask(getApplicationContext(), "fncDeviceActivation", params, new SoapAccessTask.CallbackInterface() {					

						@Override
						public void onSuccess(JSONArray jsonArray) {
							try {
								JSONObject temp = jsonArray.getJSONObject(0);
								// On success the device is activated and the same chain as the
								// validation path runs. Otherwise the prompt reopens and the
								// server's text from the "Messge" key is shown.
								if(temp.getBoolean("Result")) {
									settings.activateDevice(true);
									callServices();
								}
								else {
									settings.activateDevice(false);
									showInputAlertDialog();                       	
									helper.showLongToast(temp.getString("Messge"));
								}
							} catch (JSONException e) {
								helper.showErrorDialog(Log.getStackTraceString(e));
							}
						}

						@Override
						public void onFailure(ErrorType error) {
							if (error == ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							}
							// Any request failure reopens the prompt so the code can be entered
							// again.
							showInputAlertDialog();
						}
					}).execute();
				}
			}
		});

		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Picks the destination from the login state now, then starts the chain at the server date;
	 * runnableStartActivity later launches this intent.
	 */
	private void callServices() {
		if(sessionManager.isLoggedIn()) {
        	intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
        }
        else {
        	intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
        }
		// Get server date.
		new SoapAccessTask(SplashScreenActivity.this, "fncGetServerDate", null, new GetServerDateListener()).execute();
	}
}
