/*
 * Drives an invoice-summary search: a left drawer holds the filters (customer code, block, unit,
 * address, zone, customer group and customer type), and Search packs them into a Bundle for an
 * InvoiceSummaryFragment placed in content_frame. The zone spinner is filled asynchronously, from
 * the SOAP call "fncGetZone" when online or from the local "zone" table when offline. The filter
 * content stays hidden behind a progress bar until that load succeeds, and a retry icon repeats
 * the load after a failure. Taps on a field's right-hand drawable open a lookup screen, and
 * onActivityResult copies the picked value back into that field. zoneList is shared by the spinner
 * adapter and by every place that reads the selected zone id, and its entry 0 is always "All" with
 * an empty id.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.daltarex.newspapertracking.fragment.InvoiceSummaryFragment;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InvoiceSummaryActivity extends BaseActivity implements View.OnClickListener, OnDrawableClickListener {

    private CustomEditText mCustomerCode, mBlock, mUnit, mAddress;
    private Spinner mZone, mCustomerType;
    private RadioGroup mCustomerGroup;
    private Button mSearch, mClear;
    private ProgressBar mProgressBar;
    private ImageButton mDrawerIcon;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private UIHelper helper;
    /**
     * Backing list for zoneAdapter. Position 0 is the "All" row and the loaded zones follow, so
     * the spinner position can be used directly as a list index to fetch "id".
     */
    private List<HashMap<String, String>> zoneList;
    private SimpleAdapter zoneAdapter;
    private DBHelper dbHelper;
    private View mContentView;
    private ImageView mRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(savedInstanceState, R.layout.activity_invoice_summary, true);
        setTitle(R.string.invoice_summary);
        // Assigned before the first reads of settings below (isFilterEnabled and isDeviceOffline),
        // so it must stay ahead of them.
        settings = new SettingsManager(getApplicationContext());
        helper = new UIHelper(getApplicationContext());
        dbHelper = new DBHelper(getApplicationContext());

        mContentView = findViewById(R.id.content_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mRetry = (ImageView) findViewById(R.id.retry);
        // The filters stay hidden until loadZone succeeds, so a search cannot run against an empty
        // zone list.
        mContentView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mDrawerIcon = (ImageButton) findViewById(R.id.left_button);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mCustomerCode = (CustomEditText) findViewById(R.id.customerCode);
        mBlock = (CustomEditText) findViewById(R.id.block);
        mUnit = (CustomEditText) findViewById(R.id.unit);
        mAddress = (CustomEditText) findViewById(R.id.address);
        mCustomerGroup = (RadioGroup) findViewById(R.id.shopType);
        mSearch = (Button) findViewById(R.id.search);
        mClear = (Button) findViewById(R.id.clear);
        mZone = (Spinner) findViewById(R.id.zone);
        mCustomerType = (Spinner) findViewById(R.id.customerType);

        ImageButton mRightButton = (ImageButton) findViewById(R.id.right_button);
        mRightButton.setImageResource(R.drawable.ic_print);
        zoneList = new ArrayList<>();

        // The "All" row carries an empty id, and that empty id is what gets passed on when no zone
        // is chosen.
        HashMap<String, String> item = new HashMap<>();
        item.put("id", "");
        item.put("name", "All");
        zoneList.add(item);
        // When the filter setting is on, the zone is fixed: the spinner is disabled here, and
        // loadZone later selects the configured zone.
        mZone.setEnabled(settings.isFilterEnabled() ? false : true);
        zoneAdapter = new SimpleAdapter(this, zoneList, android.R.layout.simple_spinner_item, new String[]{"name"}, new int[]{android.R.id.text1});
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mZone.setAdapter(zoneAdapter);

        mCustomerCode.setOnClickListener(this);
        mBlock.setOnClickListener(this);
        mUnit.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mRetry.setOnClickListener(this);
        mBlock.setDrawableClickListener(this);
        mUnit.setDrawableClickListener(this);
        mCustomerCode.setDrawableClickListener(this);
        mAddress.setDrawableClickListener(this);

        mDrawerIcon.setImageResource(R.drawable.ic_drawer);
        mDrawerIcon.setVisibility(View.VISIBLE);

        mDrawerLayout.setFocusableInTouchMode(false);
        // Locked closed so that swiping cannot open the drawer. Opening and closing go only
        // through the drawer icon, which calls openDrawer and closeDrawer programmatically, and
        // the lock mode does not block those calls.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The open and close overrides only delegate to super. The toggle is used here only as the
        // drawer listener.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.customer, R.string.product_code) {
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        // Online, the zone list comes from the service. Offline, the cached "zone" table text is
        // parsed as a JSON array, and a parse failure is reported like a service error so the
        // retry icon appears.
        if (!settings.isDeviceOffline()) {
            new SoapAccessTask(InvoiceSummaryActivity.this, "fncGetZone", null, new ZoneListener()).execute();
        } else {
            try {
                loadZone(new JSONArray(dbHelper.getDataFromTable("zone")));
            } catch (JSONException e) {
                loadZone(SoapAccessTask.ErrorType.SERVICE_ERROR);
            }
        }

        // Opens the drawer at start, so the filters are what the user sees first.
        mDrawerIcon.performClick();
    }

    @Override
    public void onClick(View v) {

        // Search hides the keyboard and then builds the result fragment. Clear resets the filters.
        // Retry repeats the same online or offline zone load that onCreate performs.
        switch(v.getId()){
            case R.id.search:
                hideKeyboard();
                performSearch();
                break;
            case R.id.clear:
                clearViews();
                break;
            case R.id.retry:
                // Repeated loads do not duplicate zones, because loadZone trims zoneList back to
                // the "All" row before adding entries.
                if (!settings.isDeviceOffline())
                    new SoapAccessTask(InvoiceSummaryActivity.this, "fncGetZone", null, new ZoneListener()).execute();
                else {
                    try {
                        loadZone(new JSONArray(dbHelper.getDataFromTable("zone")));
                    } catch (JSONException e) {
                        loadZone(SoapAccessTask.ErrorType.SERVICE_ERROR);
                    }
                }
                break;
            default:
                ALog.e("Unknown Button Clicked");

        }
    }

    /**
     * Maps the checked radio button to a group code. The "all" button, or no checked button,
     * yields an empty string.
     */
    private String getCustomerGroup() {
        String customerGroup;
        switch (mCustomerGroup.getCheckedRadioButtonId()) {
            case R.id.house:
                customerGroup = "HH";
                break;
            case R.id.shop:
                customerGroup = "RS";
                break;
            default:
                customerGroup = "";
        }
        return customerGroup;
    }

    /**
     * Maps the spinner's label text to a one-letter type code. "All" and any unrecognised label
     * both yield "". This relies on the spinner entries being exactly these strings.
     */
    private String getCustomerType() {
        String customerType;
        String type = (String) mCustomerType.getSelectedItem();
        if (type.equals("All")) {
            customerType = "";
        } else if (type.equals("Own")) {
            customerType = "O";
        } else if (type.equals("SPH")) {
            customerType = "S";
        } else {
            customerType = "";
        }
        return customerType;
    }

    /**
     * Reads every filter at the moment Search is pressed. The zone id comes from zoneList at the
     * spinner's position, so "All" sends "". replace keeps only one result fragment in
     * content_frame, and closing the drawer afterwards reveals it. Any exception is only printed,
     * which leaves the drawer open.
     */
    private void performSearch() {
        try {
            Fragment fragment = new InvoiceSummaryFragment();
            Bundle args = new Bundle();
            args.putString("customerCode", mCustomerCode.getText().toString());
            args.putString("customerType", getCustomerType());
            args.putString("customerGroup", getCustomerGroup());
            args.putString("block", mBlock.getText().toString());
            args.putString("unitNo", mUnit.getText().toString());
            args.putString("zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
            args.putString("address1", mAddress.getText().toString());

            fragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

            mDrawerLayout.closeDrawer(GravityCompat.START);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the text filters and resets the radio group to "all" and the type spinner to
     * position 0. The zone is left alone while the filter setting is on, so the fixed zone stays
     * selected.
     */
    private void clearViews() {
        hideKeyboard();
        mCustomerCode.setText("");
        mBlock.setText("");
        mUnit.setText("");
        mAddress.setText("");
        if (!settings.isFilterEnabled())
            mZone.setSelection(0);
        mCustomerGroup.check(R.id.all);
        mCustomerType.setSelection(0);
    }

    @Override
    public void onDrawableClick(View v, DrawablePosition target) {

        // Only taps on the right-hand compound drawable open a lookup, and taps at any other
        // position are ignored.
        if (target == DrawablePosition.RIGHT) {

            Intent intent;
            int requestCode;

            switch (v.getId()) {
                // The customer lookup receives the current block, zone, type and group so it can
                // narrow its list. The request code is sent both as the activity request code and
                // as an extra.
                case R.id.customerCode:
                    intent = new Intent(InvoiceSummaryActivity.this, SearchCustomerActivity.class);
                    requestCode = SEARCH_CUSTOMER;
                    intent.putExtra("RequestCode", requestCode);
                    intent.putExtra("BlockNo", mBlock.getText().toString());
                    intent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
                    intent.putExtra("CustomerType", getCustomerType());
                    intent.putExtra("CustomerGroup", getCustomerGroup());
                    startActivityForResult(intent, requestCode);
                    break;
                case R.id.block:
                    // The block lookup is narrowed only by the selected zone id.
                    intent = new Intent(InvoiceSummaryActivity.this, SearchBlockActivity.class);
                    requestCode = SEARCH_BLOCK;
                    intent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
                    startActivityForResult(intent, requestCode);
                    break;
                case R.id.unit:
                    // The unit lookup is narrowed by both zone and block, so choosing a block
                    // first gives a shorter unit list.
                    intent = new Intent(InvoiceSummaryActivity.this, SearchUnitActivity.class);
                    requestCode = SEARCH_UNIT_NO;
                    intent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
                    intent.putExtra("BlockNo", mBlock.getText().toString());
                    startActivityForResult(intent, requestCode);
                    break;
                case R.id.address:
                    intent = new Intent(getApplicationContext(), SearchActivity.class);
                    requestCode = SEARCH_ADDRESS;
                    intent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
                    intent.putExtra("Block", mBlock.getText().toString());
                    intent.putExtra("RequestCode", requestCode);
                    startActivityForResult(intent, requestCode);
                    break;
                default:
                    ALog.e("Unknown Drawable Clicked");
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled lookups leave the fields unchanged. Each request code fills only its own
        // field, from the extra name that its lookup returns.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SEARCH_CUSTOMER:
                    mCustomerCode.setText(data.getStringExtra("CustomerCode"));
                    break;
                case SEARCH_BLOCK:
                    mBlock.setText(data.getStringExtra("BlockNo"));
                    break;
                case SEARCH_UNIT_NO:
                    mUnit.setText(data.getStringExtra("UnitNo"));
                    break;
                case SEARCH_ADDRESS:
                    mAddress.setText(data.getStringExtra("Address"));
                    break;
                default:
                    // A successful result with any other request code is passed to the inherited
                    // handling.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

    }

    /**
     * Success path for both the online and offline zone loads. For example, with the filter
     * setting on, a configured zone id of "z2" and the array [{ID:"Z1"},{ID:"Z2"}], the loop sets
     * selected to 2, which is index 1 plus one for the "All" row; the id comparison ignores case.
     */
    private void loadZone(JSONArray zones) {
        mProgressBar.setVisibility(View.GONE);
        // A retry after a failed parse starts again from "All".
        zoneList.subList(1, zoneList.size()).clear();
        try {
            int selected = 0;
            for (int i = 0; i < zones.length(); i++) {
                HashMap<String, String> item = new HashMap<>();
                item.put("id", zones.getJSONObject(i).getString("ID"));
                item.put("name", zones.getJSONObject(i).getString("Name"));
                // The +1 accounts for "All" at position 0. If no zone id matches, selected stays 0
                // and the spinner shows "All".
                if (settings.isFilterEnabled() && settings.getZoneId().equalsIgnoreCase(zones.getJSONObject(i).getString("ID"))) {
                    selected = i + 1;
                }
                zoneList.add(item);
            }
            // The adapter is notified once, after all rows are added, and only then is the
            // selection set, so the selected position already exists.
            zoneAdapter.notifyDataSetChanged();
            if (settings.isFilterEnabled()) {
                mZone.setSelection(selected);
            }
            mRetry.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            mRetry.setVisibility(View.VISIBLE);
            helper.showErrorDialog(Log.getStackTraceString(e));
            helper.showLongToast(R.string.error_retriving_zone_list);
        }
    }

    /**
     * Failure path for the service call and for offline parse errors. It always shows the retry
     * icon, and only NETWORK_UNAVAILABLE gets the no-network message.
     */
    private void loadZone(SoapAccessTask.ErrorType errorType) {
        mProgressBar.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
        if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
            helper.showLongToast(R.string.no_network);
        } else {
            helper.showLongToast(R.string.error_retriving_zone_list);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the database helper that onCreate opened, after the superclass teardown.
        dbHelper.closeDB();
    }

    /**
     * Routes SoapAccessTask results to the two loadZone overloads. It is an inner class so it can
     * reach the activity's views and zoneList.
     */
    class ZoneListener implements SoapAccessTask.CallbackInterface{

        @Override
        public void onSuccess(JSONArray zones) {
            loadZone(zones);
        }

        @Override
        public void onFailure(SoapAccessTask.ErrorType errorType) {
            loadZone(errorType);
        }
    }
}
