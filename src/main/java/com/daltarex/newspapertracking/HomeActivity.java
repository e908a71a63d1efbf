/*
 * Main menu: each button either opens a feature screen or starts an offline data upload or
 * download. The visible buttons depend on permission flags in settings and, for several, on the
 * device not being in offline mode. Every button routes to the single onClick, which first blocks
 * all actions when the device is in online mode and the network is unreachable. The downloader and
 * uploader share one DBHelper, which is closed when the activity is destroyed.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.OfflineDataDownloader;
import com.daltarex.newspapertracking.helper.OfflineDataUploader;
import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.Util;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

	private SessionManager sessionManager;
	/**
	 * Shared by the downloader and uploader built in onCreate and closed in onDestroy.
	 */
	private DBHelper dbHelper;
	private UIHelper helper;
	private OfflineDataDownloader dataDownloader;
	private OfflineDataUploader dataUploader;

	private Button mToggleOffline;
	private Button mPaperReceive;
	private Button mInvoice;
	private Button mInvoiceSummary;
	private Button mReceiptSummary;
	private Button mCustomer;
	private Button mDistributionList;
	private Button mBlockDistributionList;
	private Button mPaperStop;
	private Button mPaperStopSummery;
	private Button mSettings;
	private ImageButton mLogout;
	private Button upload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_home, true);
		setTitle(R.string.app_name);

		sessionManager = new SessionManager(this);
		dbHelper = new DBHelper(this);
		helper = new UIHelper(this);
		dataDownloader = new OfflineDataDownloader(this, dbHelper);
		dataUploader = new OfflineDataUploader(this, dbHelper);
		mToggleOffline = (Button) findViewById(R.id.switch_mode);
		mPaperReceive = (Button) findViewById(R.id.paperReceive);
		mInvoice = (Button) findViewById(R.id.invoice);
		mInvoiceSummary = (Button) findViewById(R.id.invoiceSummary);
		mReceiptSummary = (Button) findViewById(R.id.receiptSummary);
		mCustomer = (Button) findViewById(R.id.customer);
		mDistributionList = (Button) findViewById(R.id.distributionList);
		mBlockDistributionList = (Button) findViewById(R.id.blockDistributionList);
		mPaperStop = (Button) findViewById(R.id.paperStop);
		mPaperStopSummery = (Button) findViewById(R.id.paperStopSummary);
		mSettings = (Button) findViewById(R.id.settings);
		mLogout = (ImageButton) findViewById(R.id.left_button);
		upload = (Button) findViewById(R.id.upload);

		mToggleOffline.setOnClickListener(this);
		mPaperReceive.setOnClickListener(this);
		mInvoice.setOnClickListener(this);
		mInvoiceSummary.setOnClickListener(this);
		mReceiptSummary.setOnClickListener(this);
		mCustomer.setOnClickListener(this);
		mDistributionList.setOnClickListener(this);
		mBlockDistributionList.setOnClickListener(this);
		mPaperStop.setOnClickListener(this);
		mPaperStopSummery.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		upload.setOnClickListener(this);

		// Logout uses the left header button, which this screen makes visible.
		mLogout.setVisibility(View.VISIBLE);

		// Button labels and visibility are computed once here, so they reflect the settings as
		// they were when the menu was created.
		initializeComponents();
	}

	@Override
	public void onClick(View v) {
		// In offline mode every button works without a network. In online mode with no network,
		// every button, including settings and logout, only shows the toast.
		if (!settings.isDeviceOffline() && !isNetworkReachable()) {
			helper.showLongToast(R.string.no_network);
		} else {
			Intent intent;
			switch (v.getId()) {
			case R.id.paperReceive:
				startActivity(new Intent(this, PaperReceiveActivity.class));
				break;
			case R.id.invoice:
				intent = new Intent(this, InvoiceActivity.class);
				// ACTIVITY_HOME tells the opened screen that it was launched from this menu.
				// Settings receives the same code.
				intent.putExtra("CallingActivity", ACTIVITY_HOME);
				startActivity(intent);
				break;
			case R.id.invoiceSummary:
				startActivity(new Intent(this, InvoiceSummaryActivity.class));
				break;
			case R.id.receiptSummary:
				startActivity(new Intent(this, ReceiptSummaryActivity.class));
				break;
			case R.id.customer:
				startActivity(new Intent(this, CustomerListActivity.class));
				break;
			case R.id.distributionList:
				startActivity(new Intent(this, DistributionListActivity.class));
				break;
			case R.id.blockDistributionList:
				startActivity(new Intent(this, BlockDistributionListActivity.class));
				break;
			case R.id.paperStop:
				startActivity(new Intent(this, ConsolidatedPaperStopActivity.class));
				break;
			case R.id.paperStopSummary:
				startActivity(new Intent(this, PaperStopSliderActivity.class));
				break;
			// Upload acts only in offline mode, which is also the only mode in which
			// initializeComponents shows it.
			case R.id.upload:
				if (settings.isDeviceOffline()) {
					dataUploader.start(false);
				}
				break;
			// The toggle uploads when offline and downloads when online, both with true as the
			// argument.
			case R.id.switch_mode:
				if (settings.isDeviceOffline()) {
					dataUploader.start(true);
				} else {
					dataDownloader.start(true);
				}
				break;
			case R.id.settings:
				intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("CallingActivity", ACTIVITY_HOME);
				startActivity(intent);
				// The menu is finished after opening settings, so it is not left underneath.
				finish();
				break;
			case R.id.left_button:
				// The stored login session is cleared before the menu closes.
				sessionManager.clearLoginSession();
				finish();
				break;

			default:
				break;
			}
		}
	}

	private void initializeComponents() {
		// The label and icon name the mode the user would switch to, not the current one.
		mToggleOffline
				.setText(settings.isDeviceOffline() ? R.string.switch_to_online
						: R.string.switch_to_offline);
		mToggleOffline
				.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(
								settings.isDeviceOffline() ? R.drawable.ic_switch_to_online
										: R.drawable.ic_switch_to_offline),
						null, getResources().getDrawable(R.drawable.arrow),
						null);
		// Paper receive, both distribution lists and both paper stop buttons need online mode as
		// well as permission; invoice, the summaries, customer and settings depend on permission
		// alone.
		Util.showViews(
				settings.isPaperReceiveAllowed() && !settings.isDeviceOffline(),
				mPaperReceive);
		Util.showViews(settings.isInvoiceAllowed(), mInvoice);
		Util.showViews(settings.isInvoiceSummaryAllowed(), mInvoiceSummary);
		Util.showViews(settings.isReceiptSummaryAllowed(), mReceiptSummary);
		Util.showViews(settings.isCustomerAllowed(), mCustomer);
		// One permission flag controls both distribution list buttons.
		Util.showViews(settings.isDistributionListAllowed()
				&& !settings.isDeviceOffline(), mDistributionList, mBlockDistributionList);
		Util.showViews(settings.isPaperStopAllowed() && !settings.isDeviceOffline(),
				mPaperStop);
		Util.showViews(settings.isPaperStopAllowed() && !settings.isDeviceOffline(),
				mPaperStopSummery);
		Util.showViews(settings.isSettingsAllowed(), mSettings);
		Util.showViews(settings.isDeviceOffline(), upload);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database is closed after the base class has torn down, as the last step of this
		// activity's life.
		dbHelper.closeDB();
	}

}
