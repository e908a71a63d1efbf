/*
 * Settings screen where the user enters a web service URL, validates it over SOAP, activates the
 * device, and then picks a zone, route, printer MAC address, language and two switches before
 * saving. The "CallingActivity" extra picks the mode: code ACTIVITY_HOME restores the saved
 * settings and treats the stored URL as already validated, while any other code starts from the
 * URL field and ends at LoginActivity. Network work runs through SoapAccessTask with callback
 * listeners, which toggle views, write results into SettingsManager, or finish the screen on
 * failure. The zone and route loads share functionCount, so the inputs and save button appear only
 * after both lists are in. isUrlValidated gates saving.
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Handles clicks on the URL text, the validate button and the save button, plus taps on the
 * printer field's drawable.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, OnDrawableClickListener {

    private EditText mWebserviceUrlED;
    private TextView mWebserviceUrlTV;
    private TextView mCurrentVersion;
    private Button mValidateUrl;
    private Spinner mZoneSpinner;
    private Spinner mRouteSpinner;
    private Spinner mLanguageSpinner;
    private CustomEditText mPrinterAddress;
    private ImageButton mSave;
    private ViewSwitcher mSwitcher;
    /**
     * Set true in restore mode or after the server accepts the URL, and false when the user taps
     * the URL text to edit it. Saving is refused while it is false.
     */
    private boolean isUrlValidated = false;

    private UIHelper helper;
    private SessionManager sessionManager;
    private SettingsManager settings;

    /**
     * Read from the edit field only when validation starts, so every later SOAP call and the saved
     * value use the URL that was sent to fncValidateURL.
     */
    private String webserviceUrl;
    private String oldWebserviceURL;
    /**
     * Number of zone and route list loads finished since the last reset. hideProgessAndShowViews
     * reveals the inputs when it reaches 2.
     */
    private int functionCount;
    /**
     * Defaults to 0 when the intent has no "CallingActivity" extra. It is compared with
     * ACTIVITY_HOME throughout to pick restore or first-setup behaviour.
     */
    private int callingActivity;
    private ImageView mLogo;
    private CompoundButton mEnableFilter;
    private CompoundButton mEnableDefaultPrint;
    private DBHelper dbHelper;

    /**
     * Any toggle change makes the save button visible.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            mSave.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Any spinner selection makes the save button visible. onNothingSelected is left empty, so
     * clearing a selection does not show the button.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            mSave.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initializing Activity
        setContentView(savedInstanceState, R.layout.activity_settings, true);
        setTitle(R.string.settings);

        // Read before any views are wired, because the restore branch at the end of onCreate
        // depends on it.
        callingActivity = getIntent().getIntExtra("CallingActivity", 0);

        // initializing objects
        helper = new UIHelper(this);
        sessionManager = new SessionManager(this);
        settings = new SettingsManager(this);
        dbHelper = new DBHelper(this);

        // initializing views
        mWebserviceUrlED = (EditText) findViewById(R.id.webserviceUrl);
        mPrinterAddress = (CustomEditText) findViewById(R.id.printerMacID);
        mWebserviceUrlTV = (TextView) findViewById(R.id.textView);
        mCurrentVersion = (TextView) findViewById(R.id.currentVersion);
        mValidateUrl = (Button) findViewById(R.id.validate);
        mZoneSpinner = (Spinner) findViewById(R.id.zoneSpinner);
        mRouteSpinner = (Spinner) findViewById(R.id.routeSpinner);
        mLanguageSpinner = (Spinner) findViewById(R.id.languageSpinner);
        mSave = (ImageButton) findViewById(R.id.right_button);
        mSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        mLogo = (ImageView) findViewById(R.id.logo);
        mEnableFilter = (CompoundButton) findViewById(R.id.enableFilter);
        mEnableDefaultPrint = (CompoundButton) findViewById(R.id.enableDefaultPrint);

        // Listeners
        mWebserviceUrlTV.setOnClickListener(this);
        mValidateUrl.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mPrinterAddress.setDrawableClickListener(this);

        // Appends the version code to the text already in the view rather than replacing it.
        mCurrentVersion.append(String.valueOf(Util.getApplicationVersionCode(getApplicationContext())));

        mEnableFilter.setOnCheckedChangeListener(onCheckedChangeListener);
        mEnableDefaultPrint.setOnCheckedChangeListener(onCheckedChangeListener);

        // Restoring saved settings for calling activity code ACTIVITY_HOME
        if (callingActivity == ACTIVITY_HOME) {
            isUrlValidated = true;
            // Restore mode skips URL validation and goes straight to loading the stored values and
            // the spinner lists.
            restoreSettings();
        }
    }

    /**
     * Method used to restore old settings
     */
    private void restoreSettings() {
        // Hiding validate button and logo
        Util.showViews(false, mValidateUrl, mLogo);

        // The dialog is closed in hideProgessAndShowViews once both lists load, or in the route or
        // zone failure listeners.
        helper.showProgressDialog(R.string.restoring_settings);

        webserviceUrl = settings.getWebserviceUrl();
        // Kept as a separate copy so the save handler can tell whether the user validated a
        // different URL.
        oldWebserviceURL = settings.getWebserviceUrl();
        mWebserviceUrlED.setText(webserviceUrl);
        mWebserviceUrlTV.setText(webserviceUrl);
        // Switches the ViewSwitcher from the editable field to the read-only text. Tapping that
        // text calls showPrevious to go back.
        mSwitcher.showNext();

        mEnableFilter.setChecked(settings.isFilterEnabled());
        mEnableDefaultPrint.setChecked(settings.isDefaultPrintEnabled());

        // Getting spinner values from web services, or from the local database when offline
        if (!settings.isDeviceOffline()) {
            // Both requests run independently and may finish in either order. functionCount makes
            // the screen wait for both.
            new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                    "fncGetRoute", null, new RouteListener())
                    .execute();
            new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                    "fncGetZone", null, new ZoneListener()).execute();
        }
        else {
            // Offline, the cached table contents are parsed as JSON and fed through the same
            // loaders, so functionCount still reaches 2.
            try {
                onLoadZone(new JSONArray(
                        dbHelper.getDataFromTable("zone")
                ));
                onLoadRoute(new JSONArray(
                        dbHelper.getDataFromTable("route")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Printer Settings
        mPrinterAddress.setText(settings.getPrinterMacAddress());

        // Language Settings
        String[] languages = getResources().getStringArray(R.array.supported_languages);
        // Linear search for the stored language string. If nothing matches, the spinner keeps its
        // current selection.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(settings.getLanguage())) {
                mLanguageSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns to edit mode: only the URL field and validate button stay usable, and
            // validation is cleared so save is refused until the URL is validated again.
            case R.id.textView:
                mSwitcher.showPrevious();
                Util.showViews(true, mValidateUrl);
                Util.showViews(false, mEnableFilter, mZoneSpinner,
                        mRouteSpinner, mSave, mPrinterAddress, mLanguageSpinner,
                        mEnableDefaultPrint);
                isUrlValidated = false;
                break;
            case R.id.validate:
                validateURL();
                break;
            case R.id.right_button:
                if (isUrlValidated) {
                    // Check MAC Address
                    if (!TextUtils.isEmpty(mPrinterAddress.getText()) &&
                            !mPrinterAddress.getText().toString()
                                    .matches("[0-9A-Fa-f]{2}([-:])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$")) {
                        helper.showLongToast(R.string.enter_valid_mac_address);
                        break;
                    }

                    // Save Settings
                    settings.save(webserviceUrl, mEnableFilter.isChecked(), (String) ((HashMap<?, ?>) mZoneSpinner
                            .getSelectedItem()).get("id"), (String) ((HashMap<?, ?>) mRouteSpinner
                            .getSelectedItem()).get("id"), mPrinterAddress
                            .getText().toString(),
                            mEnableDefaultPrint.isChecked(),
                            mLanguageSpinner.getSelectedItem().toString());

                    // Setting new language
                    Resources res = getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    Configuration conf = res.getConfiguration();
                    conf.locale = settings.getLanguageLocale();
                    res.updateConfiguration(conf, dm);

                    // Code ACTIVITY_HOME means the screen was opened to edit existing settings. Then
                    // an unchanged URL returns to HomeActivity, while a changed URL clears the login
                    // session and only finishes. Any other caller goes on to LoginActivity.
                    if (callingActivity == ACTIVITY_HOME) {
                        // oldWebserviceURL is assigned only in restoreSettings, and that runs only
                        // for code ACTIVITY_HOME, the only path that reads it.
                        if (oldWebserviceURL.equals(webserviceUrl)) {
                            startActivity(new Intent(this, HomeActivity.class));
                        } else {
                            sessionManager.clearLoginSession();
                        }
                    } else {
                        startActivity(new Intent(this, LoginActivity.class));
                    }

                    // The toast and finish run on every save path, so this screen never stays on
                    // the back stack after saving.
                    helper.showLongToast(R.string.settings_saved);
                    finish();
                }
                else {
                    helper.showLongToast(R.string.validate_url);
                }
                break;
            default:
                ALog.e("Unknown Button Clicked");
                break;
        }
    }

    /**
     * Validating Web Service URL
     */
    private void validateURL() {
        webserviceUrl = mWebserviceUrlED.getText().toString();

        // Showing Progress Bar
        showViews(true, R.id.progressViews);
        Util.showViews(false, mValidateUrl, mEnableFilter, mZoneSpinner,
                mRouteSpinner, mPrinterAddress, mLanguageSpinner, mSave);

        new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                "fncValidateURL", null,
                new UrlValidateListener()).execute();
    }

    /**
     * This listener is used to update activity according to the result of URL
     * Validation
     *
     */
    private class UrlValidateListener implements SoapAccessTask.CallbackInterface {

        /**
         * Runs the second step of setup: check the URL's answer, then check whether this device is
         * registered on that server.
         */
        @Override
        public void onSuccess(JSONArray arr) {
            try {
                // Result is compared as a string, ignoring case, so "True" and "TRUE" both pass.
                if (arr.getJSONObject(0).getString("Result")
                        .equalsIgnoreCase("True")) {
                    // Advances the switcher only on success, so a rejected URL leaves the editable
                    // field in place.
                    mSwitcher.showNext();
                    mWebserviceUrlTV.setText(webserviceUrl);
                    isUrlValidated = true;

                    // Validating device
                    List<PropertyInfo> list = new ArrayList<>();
                    // The device is identified to the server by its Settings.Secure ANDROID_ID.
                    list.add(newPropertyInfo("DeviceID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));

                    new SoapAccessTask(getApplicationContext(), webserviceUrl,
                            "fncValidateDevice", list,
                            new SoapAccessTask.CallbackInterface() {
                                @Override
                                public void onFailure(SoapAccessTask.ErrorType error) {
                                    // Any failure of the device check closes the screen, with a
                                    // toast only when the network was unavailable.
                                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                                        helper.showLongToast(R.string.no_network);
                                    }
                                    finish();
                                }

                                @Override
                                public void onSuccess(JSONArray jsonArray) {
                                    try {
                                        // Here Result is read as a boolean. true stores the device
                                        // as active and fetches the master data, and false stores
                                        // it as inactive and asks for an activation code.
                                        if (jsonArray.getJSONObject(0)
                                                .getBoolean("Result")) {
                                            settings.activateDevice(true);
                                            callServices();
                                        } else {
                                            settings.activateDevice(false);
                                            showInputAlertDialog();
                                        }
                                    } catch (JSONException e) {
                                        helper.showErrorDialog(Log
                                                .getStackTraceString(e));
                                        finish();
                                    }
                                }
                            }).execute();
                } else {
                    // Restores the validate button and hides the progress views so the user can
                    // correct the URL and try again.
                    helper.showLongToast((R.string.invalid_url));

                    // Hiding Progress Bar
                    Util.showViews(true, mValidateUrl);
                    showViews(false, R.id.progressViews);
                }
            } catch (JSONException e) {
                helper.showErrorDialog(Log.getStackTraceString(e));
                finish();
            }
        }

        /**
         * Shows a toast that depends on the failure type and leaves the screen in edit mode for
         * another attempt.
         */
        @Override
        public void onFailure(SoapAccessTask.ErrorType error) {
            // Hiding Progress Bar
            Util.showViews(true, mValidateUrl);
            showViews(false, R.id.progressViews);

            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                helper.showLongToast(R.string.no_network);
            }
            else {
                helper.showLongToast(R.string.invalid_url);
            }
        }
    }

    @Override
    public void onDrawableClick(View view, OnDrawableClickListener.DrawablePosition target) {
        // Only the right-hand drawable of the printer field opens the printer finder. Other taps
        // and other views are ignored.
        switch (view.getId()) {
            case R.id.printerMacID:
                if (target == OnDrawableClickListener.DrawablePosition.RIGHT) {
                    Intent findPrinterIntent = new Intent(this,
                            PrinterFinderActivity.class);
                    // Request code SEARCH_PRINTER must match the case handled in onActivityResult.
                    startActivityForResult(findPrinterIntent, SEARCH_PRINTER);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SEARCH_PRINTER:
                // Only a RESULT_OK return updates the field. The address is read from the
                // "MACAddress" extra, and save is shown so the change can be stored.
                if (resultCode == RESULT_OK) {
                    mPrinterAddress.setText(data.getStringExtra("MACAddress"));
                    Util.showViews(true, mSave);
                }
                break;
            default:
                // Request codes this screen does not handle go to BaseActivity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Method used for getting activation code from user
     */
    private void showInputAlertDialog()
    {
        // The dialog cannot be cancelled, so the user must submit a code to get past activation.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.device_activation);
        dialog.setMessage(R.string.enter_activation_code);
        dialog.setCancelable(false);
        final EditText input = new EditText(this);
        dialog.setView(input);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The positive button closes the current dialog, so an empty entry shows a fresh
                // copy with a toast asking for the code.
                if (TextUtils.isEmpty(input.getText()))
                {
                    showInputAlertDialog();
                    helper.showLongToast(R.string.please_enter_activation_code);
                }
                else
                {
                    List<PropertyInfo> list = new ArrayList<>();
                    list.add(newPropertyInfo("DeviceID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                    // The server checks the code against the same ANDROID_ID that was used for the
                    // device check.
                    list.add(newPropertyInfo("ActivationCode", input.getText().toString()));

                    new SoapAccessTask(getApplicationContext(), webserviceUrl,
                            "fncDeviceActivation", list,
                            new SoapAccessTask.CallbackInterface()
                            {
                                @Override
                                public void onFailure(SoapAccessTask.ErrorType error)
                                {
                                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                    {
                                        helper.showLongToast(R.string.no_network);
                                    }
                                    // A failed request opens the prompt again, so the user can
                                    // retry once the network is back.
                                    showInputAlertDialog();
                                }

                                @Override
                                public void onSuccess(JSONArray jsonArray)
                                {
                                    try
                                    {
                                        JSONObject object = jsonArray.getJSONObject(0);
                                        // On success this matches the device-check path: mark the
                                        // device active and fetch the master data.
                                        if (object.getBoolean("Result"))
                                        {
                                            settings.activateDevice(true);
                                            callServices();
                                        }
                                        else
                                        {
                                            settings.activateDevice(false);
                                            showInputAlertDialog();
                                            // The server's explanation is read from the "Messge"
                                            // key and shown over the new prompt.
                                            helper.showLongToast(object.getString("Messge"));
                                        }
                                    } catch (JSONException e)
                                    {
                                        // A malformed reply shows the stack trace but does not
                                        // prompt again or finish.
                                        helper.showErrorDialog(Log.getStackTraceString(e));
                                    }
                                }
                            }).execute();
                }
            }
        });
        dialog.show();
    }

    /**
     * Listener for fncGetRoute function which populates route spinner
     * with values
     *
     */
    private class RouteListener implements SoapAccessTask.CallbackInterface {

        @Override
        public void onFailure(SoapAccessTask.ErrorType error) {
            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                helper.showLongToast(R.string.no_network);
            }
            // In restore mode a failed route load closes the progress dialog and returns to
            // HomeActivity, because the spinners cannot be filled. The zone listener does the
            // same; whichever fails second finds the screen finishing and starts nothing.
            if(callingActivity == ACTIVITY_HOME && !isFinishing()) {
                helper.dismissProgressDialog();
                finish();
                startActivity(new Intent(SettingsActivity.this, HomeActivity.class));
            }
        }

        @Override
        public void onSuccess(JSONArray arr) {
            // Feeds onLoadRoute, which fills the route spinner and advances functionCount.
            onLoadRoute(arr);
        }
    }

    /**
     * Listener for fncGetZone function which populates zone spinner
     * with values
     *
     */
    private class ZoneListener implements SoapAccessTask.CallbackInterface {

        @Override
        public void onFailure(SoapAccessTask.ErrorType error) {
            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                helper.showLongToast(R.string.no_network);
            }
            // Mirrors RouteListener.onFailure for the zone list.
            if(callingActivity == ACTIVITY_HOME && !isFinishing()) {
                helper.dismissProgressDialog();
                finish();
                startActivity(new Intent(SettingsActivity.this, HomeActivity.class));
            }
        }

        @Override
        public void onSuccess(JSONArray arr) {
            // Feeds onLoadZone, which fills the zone spinner and advances functionCount.
            onLoadZone(arr);
        }
    }

    /**
     * Starts five independent requests after activation. Only the route and zone replies drive
     * functionCount and reveal the inputs. The other three write server data into settings, and
     * the master-setting or company-details failures finish the screen.
     */
    private void callServices() {
        new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                "fncGetServerDate", null,
                new GetServerDateListener()).execute();
        new SoapAccessTask(getApplicationContext(), webserviceUrl,
                "fncGetMasterSetting", null,
                new GetMasterSettingListener()).execute();
        new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                "fncGetRoute", null, new RouteListener())
                .execute();
        new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                "fncGetZone", null, new ZoneListener()).execute();
        new SoapAccessTask(SettingsActivity.this, webserviceUrl,
                "fncGetCompanyDetails", null,
                new GetCompanyDetailsListener()).execute();
    }

    private class GetServerDateListener implements SoapAccessTask.CallbackInterface
    {
        @Override
        public void onFailure(SoapAccessTask.ErrorType error)
        {
            // Unlike the other listeners here, a failed server-date request only shows a toast and
            // keeps the screen open.
            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
            {
                helper.showLongToast(R.string.no_network);
            }
        }

        @Override
        public void onSuccess(JSONArray jsonArray)
        {
            try
            {
                String date = jsonArray.getJSONObject(0).getString("ServerDate");
                // The "ServerDate" string is split on "/" and its three parts are stored as
                // integers in the order they appear.
                String[] splits = date.split("/");
                settings.putServerDate(Integer.parseInt(splits[0]), Integer.parseInt(splits[1]), Integer.parseInt(splits[2]));
            } catch (JSONException e)
            {
                helper.showErrorDialog(Log.getStackTraceString(e));
                finish();
            }
        }
    }

    private class GetMasterSettingListener implements SoapAccessTask.CallbackInterface
    {
        @Override
        public void onFailure(SoapAccessTask.ErrorType error)
        {
            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
            {
                helper.showLongToast(R.string.no_network);
            }
            finish();
        }

        @Override
        public void onSuccess(JSONArray jsonArray)
        {
            try
            {
                String code;
                int value;
                // Each entry is a Code and integer Value pair. Only the three codes below are
                // stored, and any other code is skipped.
                for (int i=0;i<jsonArray.length();i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    code = object.getString("Code");
                    value = object.getInt("Value");

                    if (code.equals("PRINTOUTSTANDINGHH"))
                    {
                        settings.setPrintOutstandingForHH(value);
                    }
                    else if (code.equals("PRINTOUTSTANDINGRS"))
                    {
                        settings.setPrintOutstandingForRS(value);
                    }
                    else if (code.equals("PRINTPRICEINGHH"))
                    {
                        settings.setPrintPricingForHH(value);
                    }
                }
            } catch (JSONException e)
            {
                helper.showErrorDialog(Log.getStackTraceString(e));
                finish();
            }
        }
    }

    private class GetCompanyDetailsListener implements SoapAccessTask.CallbackInterface
    {
        @Override
        public void onFailure(SoapAccessTask.ErrorType error)
        {
            if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
            {
                helper.showLongToast(R.string.no_network);
            }
            finish();
        }

        @Override
        public void onSuccess(JSONArray jsonArray)
        {
            try
            {
                // Only the first object is read. Every key is fetched with getString, so a missing
                // key throws JSONException and ends in the error dialog and finish.
                JSONObject object = jsonArray.getJSONObject(0);
                settings.putCompanyDetails(object.getString("CompName"),
                        object.getString("AdditionalCompanyName"),
                        object.getString("Add1"),
                        object.getString("Add2"),
                        object.getString("Add3"),
                        object.getString("Country"),
                        object.getString("Zip"),
                        object.getString("Phone"),
                        object.getString("TaxType"),
                        object.getString("TaxValue"),
                        object.getString("GstRegNo"));
                settings.putInvoiceHeading(object.getString("InvoicePrintOutHeading"));
            } catch (JSONException e) {
                helper.showErrorDialog(Log.getStackTraceString(e));
                finish();
            }
        }
    }

    /**
     * Builds one map per zone with "id" and "name" keys. The adapter shows "name", and the save
     * handler reads "id". In restore mode pos becomes the index whose ID matches the saved zone,
     * ignoring case. For a saved "z2" and rows "z1","z2", pos becomes 1. With no match it stays 0,
     * and if IDs repeat the last match wins.
     */
    private void onLoadZone(JSONArray arr) {
        List<HashMap<String, String>> list = new ArrayList<>();
        try {
            int len = arr.length();
            int pos = 0;
            for (int i = 0; i < len; i++) {
                HashMap<String, String> map = new HashMap<>();
                if(callingActivity == ACTIVITY_HOME) {
                    if(settings.getZoneId().equalsIgnoreCase(arr.getJSONObject(i).getString("ID"))) {
                        pos = i;
                    }
                }
                map.put("id", arr.getJSONObject(i).getString("ID"));
                map.put("name", arr.getJSONObject(i).getString("Name"));
                list.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(SettingsActivity.this,
                    list, android.R.layout.simple_spinner_item,
                    new String[] { "name" }, new int[] { android.R.id.text1 });
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mZoneSpinner.setAdapter(adapter);
            mZoneSpinner.setSelection(pos);

            // Called only after the adapter and selection are set, so the views revealed at count
            // 2 show the loaded list.
            hideProgessAndShowViews();
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
            finish();
        }
    }

    /**
     * Same steps as onLoadZone, applied to route data and the saved route ID.
     */
    private void onLoadRoute(JSONArray arr) {
        List<HashMap<String, String>> list = new ArrayList<>();
        try {
            int len = arr.length();
            int pos = 0;
            for (int i = 0; i < len; i++) {
                HashMap<String, String> map = new HashMap<>();
                if(callingActivity == ACTIVITY_HOME) {
                    if(settings.getRouteId().equalsIgnoreCase(arr.getJSONObject(i).getString("ID"))) {
                        pos = i;
                    }
                }
                map.put("id", arr.getJSONObject(i).getString("ID"));
                map.put("name", arr.getJSONObject(i).getString("Name"));
                list.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(SettingsActivity.this,
                    list, android.R.layout.simple_spinner_item,
                    new String[] { "name" }, new int[] { android.R.id.text1 });
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mRouteSpinner.setAdapter(adapter);
            mRouteSpinner.setSelection(pos);

            hideProgessAndShowViews();
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
            finish();
        }
    }

    /**
     * Shows the settings views once both zone and route spinners are loaded
     */
    private void hideProgessAndShowViews() {
        // Route and zone each add one. The first completion gives 1 and does nothing, and the
        // second gives 2 and reveals the inputs.
        functionCount++;

        if (functionCount == 2) {
            // Reset to 0 so a later pair of loads, such as the one started by callServices, counts
            // from zero again.
            functionCount = 0;
            // Hiding Progress Bar
            showViews(false, R.id.progressViews);

            // Showing other views
            Util.showViews(true, mEnableFilter, mZoneSpinner,
                    mRouteSpinner, mLanguageSpinner, mPrinterAddress, mEnableDefaultPrint);
            // Save becomes visible in both modes once the lists are in, not only after a change.
            Util.showViews(true, mSave);

            if (callingActivity == ACTIVITY_HOME) {
                // Closing Progress Dialog
                helper.dismissProgressDialog();

                // These listeners are attached only after the adapters and restored selections are
                // set, and only in restore mode (ACTIVITY_HOME). They reveal the save button once the
                // user changes a spinner.
                mZoneSpinner.setOnItemSelectedListener(onItemSelectedListener);
                mRouteSpinner.setOnItemSelectedListener(onItemSelectedListener);
                mLanguageSpinner.setOnItemSelectedListener(onItemSelectedListener);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In restore mode, going back reopens HomeActivity before the default handling finishes
        // this screen.
        if (callingActivity == ACTIVITY_HOME) {
            startActivity(new Intent(SettingsActivity.this, HomeActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the DBHelper that onCreate opened. It runs after the superclass teardown.
        dbHelper.closeDB();
    }
}
