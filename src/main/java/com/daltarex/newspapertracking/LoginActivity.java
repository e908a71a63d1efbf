/*
 * Checks a user id and password, loads that user's group permissions into settings, and then opens
 * HomeActivity. Each step has an online path through SoapAccessTask and an offline path through
 * DBHelper, which returns JSON text. Both paths feed the same onLogin and onUserPermissionSuccess
 * methods, so their JSON shapes must match. While a request runs, the input views are hidden and
 * the progress views shown, and the failure branches below restore them. userId and password are
 * captured on click and reused after the asynchronous steps when the session is saved.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private EditText mUserId, mPassword;
    private CheckBox mRememberMe;
    private Button mLogin;
    private UIHelper helper;
    private SessionManager sessionManager;
    private DBHelper dbHelper;
    /**
     * Captured in onClick and read again in onUserPermissionSuccess, after the asynchronous calls
     * have returned.
     */
    private String userId, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(savedInstanceState, R.layout.activity_login, true);
        setTitle(R.string.login);

        mUserId = (EditText) findViewById(R.id.userId);
        mPassword = (EditText) findViewById(R.id.password);
        mRememberMe = (CheckBox) findViewById(R.id.rememberMe);
        mLogin = (Button) findViewById(R.id.login);
        mLogin.setOnClickListener(this);

        helper = new UIHelper(this);
        sessionManager = new SessionManager(this);
        dbHelper = new DBHelper(this);
    }

    @Override
    public void onClick(View v) {
        userId = mUserId.getText().toString();
        password = mPassword.getText().toString();

        // Both values must be non-empty. No trimming is done, so a value made only of spaces
        // passes this check.
        if(userId.equals("") || password.equals("")){
            helper.showShortToast(R.string.user_id_or_password_missing);
        } else {
            // Hiding the inputs and the button while the request runs prevents a second
            // submission.
            Util.showViews(false, mUserId, mPassword, mRememberMe, mLogin);
            showViews(true, R.id.progressViews);

            if (!settings.isDeviceOffline()) {
                List<PropertyInfo> properties = new ArrayList<>();
                properties.add(newPropertyInfo("sUserID", userId));
                properties.add(newPropertyInfo("sPassword", password));
                new SoapAccessTask(LoginActivity.this, "fncCheckUserNameAndPassword", properties, new LoginListener())
                        .execute();
            } else {
                try {
                    // Offline, the database answers in the same JSON array form as the service. A
                    // parse failure here is only printed.
                    onLogin(new JSONArray(dbHelper.isUserValid(userId, password)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads only the first object in the array. "Result" is compared to "true" ignoring case, so
     * "True" also passes. On success, "UserGroup" selects which permissions to load. An empty
     * array or missing keys throw JSONException, and the catch below restores the inputs and shows
     * the stack trace.
     */
    private void onLogin(JSONArray response) {
        try {
            if (response.getJSONObject(0).getString("Result").equalsIgnoreCase("true")) {
                final String userGroup = response.getJSONObject(0).getString("UserGroup");
                if (!settings.isDeviceOffline()) {
                    List<PropertyInfo> parameters = new ArrayList<>();
                    parameters.add(newPropertyInfo("sUserGroupCode", userGroup));
                    new SoapAccessTask(getApplicationContext(), "fncGetUserPermission", parameters, new SoapAccessTask.CallbackInterface() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            LoginActivity.this.onUserPermissionSuccess(userGroup, response);
                        }

                        @Override
                        public void onFailure(SoapAccessTask.ErrorType errorType) {
                            // Any failure of the permission call returns the user to the login
                            // form, with a message chosen by error type.
                            if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                helper.showLongToast(R.string.no_network);
                            else
                                helper.showLongToast(R.string.unable_to_get_permissions);
                            Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
                            showViews(false, R.id.progressViews);
                        }
                    }
                ).execute();
                } else {
                    onUserPermissionSuccess(userGroup, new JSONArray(dbHelper.getUserPermission(userGroup)));
                }
            } else {
                Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
                showViews(false, R.id.progressViews);
                helper.showLongToast(R.string.invalid_username_or_password);
            }
        } catch (JSONException e) {
            Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
            showViews(false, R.id.progressViews);
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * An empty array counts as a failure. Otherwise, each entry's "FormCode" selects one
     * permission flag in settings and its boolean "Result" sets that flag. Unknown codes are
     * ignored, a repeated code keeps its last value, and flags for codes that are absent keep
     * whatever was stored before.
     */
    private void onUserPermissionSuccess(String userGroup, JSONArray response) {
        if (response.length() == 0) {
            helper.showLongToast(R.string.unable_to_get_permissions);
            Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
            showViews(false, R.id.progressViews);
        } else {
            // Flags are written one by one, so a malformed entry partway through leaves the
            // earlier flags already applied when the catch runs.
            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject temp = response.getJSONObject(i);
                    boolean isAllowed = temp.getBoolean("Result");
                    switch (temp.getInt("FormCode")) {
                        case 1:
                            settings.setAllowSettings(isAllowed);
                            break;
                        case 2:
                            settings.setAllowPaperReceive(isAllowed);
                            break;
                        case 3:
                            settings.setAllowInvoice(isAllowed);
                            break;
                        case 4:
                            settings.setAllowInvoiceSummary(isAllowed);
                            break;
                        case 5:
                            settings.setAllowCashCollection(isAllowed);
                            break;
                        case 6:
                            settings.setAllowPaperReturn(isAllowed);
                            break;
                        case 7:
                            settings.setAllowEditInvoice(isAllowed);
                            break;
                        case 8:
                            settings.setAllowDeleteInvoice(isAllowed);
                            break;
                        case 9:
                            settings.setAllowPaperStop(isAllowed);
                            break;
                        case 10:
                            settings.setAllowReceiptSummary(isAllowed);
                            break;
                        case 11:
                            settings.setAllowCustomer(isAllowed);
                            break;
                        case 12:
                            settings.setAllowDistributionList(isAllowed);
                            break;
                        case 13:
                            settings.setAllowPrintCollectionReport(isAllowed);
                            break;
                        case 14:
                            settings.setAllowAddTempStop(isAllowed);
                            break;
                    }
                }
                // With "remember me" checked, the session stores the id, the password and the user
                // group. Otherwise, only the user id is stored.
                if (mRememberMe.isChecked()) {
                    sessionManager.createLoginSession(userId, password);
                    sessionManager.putUserGroup(userGroup);
                } else {
                    sessionManager.putUserId(userId);
                }
                // finish removes the login screen, so going back from the home screen does not
                // return here.
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } catch (JSONException e) {
                helper.showErrorDialog(Log.getStackTraceString(e));
                helper.showLongToast(R.string.unable_to_get_permissions);
                Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
                showViews(false, R.id.progressViews);
            }
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        dbHelper.closeDB();
    }

    /**
     * Handles the credential check when online. A failure restores the inputs before the toast and
     * uses a separate message when the network is unavailable.
     */
    class LoginListener implements SoapAccessTask.CallbackInterface {

        @Override
        public void onSuccess(JSONArray response) {
            onLogin(response);
        }

        @Override
        public void onFailure(SoapAccessTask.ErrorType errorType) {
            Util.showViews(true, mUserId, mPassword, mRememberMe, mLogin);
            showViews(false, R.id.progressViews);
            if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                helper.showLongToast(R.string.no_network);
            else
                helper.showLongToast(R.string.unable_to_login);
        }
    }
}
