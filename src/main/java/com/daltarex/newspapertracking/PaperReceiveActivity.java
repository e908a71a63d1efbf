/*
 * Records how many newspapers of each product were received from one vendor on one date, and
 * uploads the figures. The user enters a vendor code and date, performSearch calls the SOAP method
 * fncGetProductForPaperReceive, and GetProductForPaperReceiveListener fills `list` with
 * ProductGroup rows shown in the ListView. Picking a row or typing a product code loads that
 * product into the entry fields. Each of the six breakdown fields recomputes mQuantity as their
 * sum, and addQuantity writes the fields back into the matching ProductGroup. save confirms, then
 * sends every product with a positive quantity to fncSavePaperReceive. After a search, the date,
 * vendor and search controls are rebound to clearExisting, so changing them first asks to discard
 * the loaded list.
 */
package com.daltarex.newspapertracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.ProductGroupAdapter;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.ProductGroup;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Registered as the click listener for search, add, clear, save and the quantity field; onClick
 * dispatches by view id.
 */
public class PaperReceiveActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton mSave;
	private TextView mDateSelector;
	private CustomEditText mVendorCode, mProductCode;
	private TextView mProductName;
	private EditText mQuantity, Vendor, Subscriber, FirstSmpcps,
			ManagementAds, PromoAds, DirectOutlet;
	private Button mSearch;
	private ImageButton mAdd, mClear;
	private ListView mListView;
	/**
	 * Row last tapped in the list; used only to copy its values into the entry fields.
	 */
	private ProductGroup selectedItem;
	private ProductGroupAdapter adapter;
	/**
	 * Null until the first search reply, then replaced on every successful reply; product codes
	 * typed or picked are matched against it case-insensitively.
	 */
	private List<ProductGroup> list;
	/**
	 * Captured when the search runs and reused by save, so the upload uses the vendor and date
	 * that loaded the list, not whatever the fields show later.
	 */
	private String selectedVendorCode;
	private String selectedDate;
	/**
	 * Day, 1-based month and year of the chosen date; showDatePicker passes month - 1 because the
	 * picker counts months from 0.
	 */
	private int date, month, year;

	/**
	 * Keys read from each object of the fncGetProductForPaperReceive reply; every numeric value
	 * arrives as a string and is parsed with Integer.parseInt.
	 */
	private static final String KEY_ID = "ID";
	private static final String KEY_NAME = "Name";
	private static final String KEY_QUANTITY = "Qty";
	private static final String KEY_VENDOR = "Vendor";
	private static final String KEY_SUBSCRIBER = "Subscriber";
	private static final String KEY_FIRSTSMPCPS = "FirstSmpcps";
	private static final String KEY_MANAGEMENTADS = "ManagementAds";
	private static final String KEY_PROMOADS = "PromoAds";
	private static final String KEY_DIRECTOUTLET = "DirectOutlet";

	private UIHelper helper = new UIHelper(PaperReceiveActivity.this);
	/**
	 * True only while the save dialog was opened by the back key, so that answering No leaves the
	 * screen instead of staying on it.
	 */
	private boolean isBackPressed = false;
	HorizontalScrollView horizontal_scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_paper_receive,
				true);
		setTitle(R.string.paper_receive);
		mSave = (ImageButton) findViewById(R.id.right_button);
		mDateSelector = (TextView) findViewById(R.id.dateSelector);
		mVendorCode = (CustomEditText) findViewById(R.id.vendorCode);
		mProductCode = (CustomEditText) findViewById(R.id.productCode);
		mProductName = (TextView) findViewById(R.id.productName);
		mQuantity = (EditText) findViewById(R.id.quantity);
		mSearch = (Button) findViewById(R.id.search);
		mAdd = (ImageButton) findViewById(R.id.add);
		mClear = (ImageButton) findViewById(R.id.clear);
		mListView = (ListView) findViewById(R.id.listview);
		horizontal_scroll=(HorizontalScrollView) findViewById(R.id.horizontal_scroll);

		Vendor = (EditText) findViewById(R.id.Vendor);
		Subscriber = (EditText) findViewById(R.id.Subscriber);
		FirstSmpcps = (EditText) findViewById(R.id.FirstSmpcps);
		ManagementAds = (EditText) findViewById(R.id.ManagementAds);
		PromoAds = (EditText) findViewById(R.id.PromoAds);
		DirectOutlet = (EditText) findViewById(R.id.DirectOutlet);

		mSearch.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mClear.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mQuantity.setOnClickListener(this);

		// Every edit of a breakdown field recomputes the total, so mQuantity always mirrors their
		// sum after such an edit; a value typed straight into mQuantity is overwritten by the next
		// breakdown change.
		Vendor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Subscriber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		FirstSmpcps.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ManagementAds.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		PromoAds.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		DirectOutlet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				addQtyCalc();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Copies the tapped product into the entry fields so it can be edited and committed again
		// with add.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				selectedItem = adapter.getItem(position);
				mProductCode.setText(selectedItem.getCode());
				mProductCode.setSelection(mProductCode.getText().length());
				mProductName.setText(selectedItem.getName());

				// A zero quantity is treated as not yet entered, so the fields are blanked rather
				// than showing zeros.
				if (selectedItem.getQuantity() == 0) {
					mQuantity.setText("");
					Vendor.setText("");
					Subscriber.setText("");
					FirstSmpcps.setText("");
					ManagementAds.setText("");
					PromoAds.setText("");
					DirectOutlet.setText("");
				} else {
					// Each setText here fires addQtyCalc, so the stored quantity is set after them,
					// or it would be replaced by the sum of the breakdown fields.
					Vendor.setText(String.valueOf(selectedItem.getVendor()));
					Subscriber.setText(String.valueOf(selectedItem
							.getSubscriber()));
					FirstSmpcps.setText(String.valueOf(selectedItem
							.getFirstsmpcps()));
					ManagementAds.setText(String.valueOf(selectedItem
							.getManagementads()));
					PromoAds.setText(String
							.valueOf(selectedItem.getPromoads()));
					DirectOutlet.setText(String.valueOf(selectedItem
							.getDirectoutlet()));
					mQuantity.setText(String
							.valueOf(selectedItem.getQuantity()));
				}

				// Focus, cursor at the end and keyboard on the quantity field, ready for typing
				// the next figure.
				mQuantity.requestFocus();
				mQuantity.setSelection(mQuantity.getText().length());
				showKeyboard(mQuantity);
			}
		});

		// Tapping the right-hand drawable opens SearchActivity to pick a vendor; the chosen code
		// comes back through onActivityResult.
		mVendorCode.setDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onDrawableClick(View v, OnDrawableClickListener.DrawablePosition target) {
				if (target == OnDrawableClickListener.DrawablePosition.RIGHT) {
					Intent vendorIntent = new Intent(PaperReceiveActivity.this,
							SearchActivity.class);
					vendorIntent.putExtra("RequestCode", SEARCH_VENDOR);
					startActivityForResult(vendorIntent, SEARCH_VENDOR);
				}
			}
		});

		mProductCode.setDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onDrawableClick(View v, OnDrawableClickListener.DrawablePosition target) {
				if (target == OnDrawableClickListener.DrawablePosition.RIGHT) {
					Intent productIntent = new Intent(
							PaperReceiveActivity.this, SearchActivity.class);
					productIntent.putExtra("RequestCode", SEARCH_PRODUCT_GROUP);
					startActivityForResult(productIntent, SEARCH_PRODUCT_GROUP);
				}
			}
		});

		// The keyboard's Search action runs the same search as the search button.
		mVendorCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
			}
		});

		// The keyboard's Done action on quantity commits the entry, like the add button.
		mQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addQuantity();
					return true;
				}
				return false;
			}
		});

		// When the product code loses focus, the typed code is looked up in the list; on a match
		// the stored casing of the code and its name replace the field text, and the quantity is
		// filled, blank for zero. The breakdown fields are not touched here. An unmatched code is
		// left as typed, and an empty code clears name and quantity.
		mProductCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					if (!TextUtils.isEmpty(editText.getText())) {
						for (ProductGroup productGroup : list) {
							if (productGroup.getCode().equalsIgnoreCase(
									editText.getText().toString())) {
								mProductCode.setText(productGroup.getCode());
								mProductName.setText(productGroup.getName());
								mQuantity
										.setText(productGroup.getQuantity() != 0 ? String
												.valueOf(productGroup
														.getQuantity()) : "");
								mQuantity.setSelection(mQuantity.getText()
										.length());
								break;
							}
						}
					} else {
						mProductName.setText("");
						mQuantity.setText("");
					}
				}
			}
		});

		mDateSelector.setOnTouchListener(dateListener);
		// This first text is built from the raw numbers, while onDateSet formats day and month
		// through Util.appendZeroIfNeeded, so the two texts can differ in form.
		mDateSelector.setText(new StringBuilder().append(serverDate)
				.append("/").append(serverMonth).append("/").append(serverYear)
				.toString());
		// Keeps the numeric fields in step with the shown text so the picker opens on the same
		// day.
		date = serverDate;
		month = serverMonth;
		year = serverYear;

		((TextView) findViewById(R.id.column1)).setText(R.string.code);
		((TextView) findViewById(R.id.column2)).setText(R.string.name);
		((TextView) findViewById(R.id.column3)).setText(R.string.quantity);
		((TextView) findViewById(R.id.column4)).setText(R.string.vendor);
		((TextView) findViewById(R.id.column5)).setText(R.string.subscriber);
		((TextView) findViewById(R.id.column6)).setText(R.string.firstsmpcps);
		((TextView) findViewById(R.id.column7))
				.setText(R.string.managementads);
		((TextView) findViewById(R.id.column8)).setText(R.string.promoads);
		((TextView) findViewById(R.id.column9))
				.setText(R.string.directoutlet);

		Util.showViews(true, findViewById(R.id.column4),
				findViewById(R.id.column5), findViewById(R.id.column6),
				findViewById(R.id.column7), findViewById(R.id.column8),
				findViewById(R.id.column9));

		// The empty view is shown while the adapter has no rows, including before any search.
		mListView.setEmptyView(findViewById(android.R.id.empty));
		showKeyboard(mVendorCode);
	}

	/**
	 * Last sum written by addQtyCalc; nothing else reads or writes it.
	 */
	private int addQty;

	/**
	 * Sums the six breakdown fields, with an empty field counting as 0, and writes the sum as text
	 * into mQuantity. For example Vendor 10, Subscriber 5 and the rest empty give 15. mQuantity
	 * has no watcher, so writing it does not call this method again.
	 */
	public void addQtyCalc() {
		int i_Vendor;
		int i_Subscriber;
		int i_FirstSmpcps;
		int i_ManagementAds;
		int i_PromoAds;
		int i_DirectOutlet;

		String mVendor = Vendor.getText().toString();
		String mSubscriber = Subscriber.getText().toString();
		String mFirstSmpcps = FirstSmpcps.getText().toString();
		String mManagementAds = ManagementAds.getText().toString();
		String mPromoAds = PromoAds.getText().toString();
		String mDirectOutlet = DirectOutlet.getText().toString();

		if (mVendor.matches("")) {
			i_Vendor = 0;
		} else {
			i_Vendor = Integer.parseInt(mVendor);
		}

		if (mSubscriber.matches("")) {
			i_Subscriber = 0;
		} else {
			i_Subscriber = Integer.parseInt(mSubscriber);
		}

		if (mFirstSmpcps.matches("")) {
			i_FirstSmpcps = 0;
		} else {
			i_FirstSmpcps = Integer.parseInt(mFirstSmpcps);
		}

		if (mManagementAds.matches("")) {
			i_ManagementAds = 0;
		} else {
			i_ManagementAds = Integer.parseInt(mManagementAds);
		}

		if (mPromoAds.matches("")) {
			i_PromoAds = 0;
		} else {
			i_PromoAds = Integer.parseInt(mPromoAds);
		}

		if (mDirectOutlet.matches("")) {
			i_DirectOutlet = 0;
		} else {
			i_DirectOutlet = Integer.parseInt(mDirectOutlet);
		}

		addQty = i_Vendor + i_Subscriber + i_FirstSmpcps + i_ManagementAds
				+ i_PromoAds + i_DirectOutlet;
		mQuantity.setText("" + addQty);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			performSearch();
			break;
		case R.id.add:
			addQuantity();
			break;
		case R.id.clear:
			clearViews();
			break;
		// A lone "0", as left after the breakdown fields are cleared, is removed so the user types
		// over it; any other value just gets the cursor at its end.
		case R.id.quantity:
			if (mQuantity.getText().toString().equals("0")) {
				mQuantity.setText("");
			} else {
				mQuantity.setSelection(mQuantity.getText().length());
			}
			break;
		case R.id.right_button:
			// A save started from the button must not finish the screen when declined.
			isBackPressed = false;
			save();
			break;
		default:
			ALog.e("Unknown Button Clicked");
			break;
		}
	}

	private void showDatePicker() {
		// onDateSet's day parameter is named selectedDate and hides the String field of that name,
		// so the field is not changed here. Picking the third month gives monthOfYear 2, stored as
		// month 3.
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int monthOfYear, int selectedDate) {
				date = selectedDate;
				month = monthOfYear + 1;
				year = selectedYear;
				mDateSelector.setText(new StringBuilder()
						.append(Util.appendZeroIfNeeded(date)).append("/")
						.append(Util.appendZeroIfNeeded(month)).append("/")
						.append(year).toString());

			}
		};
		DatePickerFragment datePicker = createDatePicker(listener, year,
				month - 1, date);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Opens the picker only when the finger lifts, and consumes only that event.
	 */
	private View.OnTouchListener dateListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				showDatePicker();
			} else {
				return false;
			}

			return true;
		}
	};

	/**
	 * Commits the entry fields to the product whose code matches the typed code. Nothing happens
	 * unless both code and quantity are filled. The quantity is stored as typed, not recomputed,
	 * and each empty breakdown field is stored as 0. An unmatched code leaves the list and fields
	 * unchanged.
	 */
	private void addQuantity() {
		int in_Vendor;
		int in_Subscriber;
		int in_FirstSmpcps;
		int in_ManagementAds;
		int in_PromoAds;
		int in_DirectOutlet;

		if (!TextUtils.isEmpty(mProductCode.getText())
				&& !TextUtils.isEmpty(mQuantity.getText())) {
			hideKeyboard();
			for (ProductGroup productGroup : list) {
				if (productGroup.getCode().equalsIgnoreCase(
						mProductCode.getText().toString())) {
					// If parsing fails, a toast appears and the fields stay filled, but setters
					// that already ran keep the values they stored.
					try {
						productGroup.setQuantity(Integer.parseInt(mQuantity
								.getText().toString()));

						if (Vendor.getText().toString().matches("")) {
							in_Vendor = 0;
						} else {
							in_Vendor = Integer.parseInt(Vendor.getText()
									.toString());
						}
						productGroup.setVendor(in_Vendor);

						if (Subscriber.getText().toString().matches("")) {
							in_Subscriber = 0;
						} else {
							in_Subscriber = Integer.parseInt(Subscriber
									.getText().toString());
						}
						productGroup.setSubscriber(in_Subscriber);

						if (FirstSmpcps.getText().toString().matches("")) {
							in_FirstSmpcps = 0;
						} else {
							in_FirstSmpcps = Integer.parseInt(FirstSmpcps
									.getText().toString());
						}
						productGroup.setFirstsmpcps(in_FirstSmpcps);

						if (ManagementAds.getText().toString().matches("")) {
							in_ManagementAds = 0;
						} else {
							in_ManagementAds = Integer.parseInt(ManagementAds
									.getText().toString());
						}

						productGroup.setManagementads(in_ManagementAds);

						if (PromoAds.getText().toString().matches("")) {
							in_PromoAds = 0;
						} else {
							in_PromoAds = Integer.parseInt(PromoAds.getText()
									.toString());
						}

						productGroup.setPromoads(in_PromoAds);

						if (DirectOutlet.getText().toString().matches("")) {
							in_DirectOutlet = 0;
						} else {
							in_DirectOutlet = Integer.parseInt(DirectOutlet
									.getText().toString());
						}
						productGroup.setDirectoutlet(in_DirectOutlet);

						// Clearing and refreshing happen only after every value was stored, so the
						// list shows the new figures.
						clearViews();
						adapter.notifyDataSetChanged();
					} catch (NumberFormatException e) {
						helper.showShortToast(R.string.invalid_quantity);
					}
					break;

				}
			}

			// The save button is only shown while at least one product has a quantity
			showViews(false, R.id.right_button);
			for (ProductGroup group : list) {
				if (group.getQuantity() > 0) {
					showViews(true, R.id.right_button);
					break;
				}
			}

		}
	}

	/**
	 * Asks before uploading. Yes builds the request from the route and user settings, the vendor
	 * and date captured at search time, and the product data string. No either finishes, when
	 * reached through the back key, or just closes the dialog.
	 */
	private void save() {
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.save)
				.setMessage(R.string.que_save)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								List<PropertyInfo> params = new ArrayList<>();
								params.add(newPropertyInfo("sRouteCode",
										settings.getRouteId()));
								params.add(newPropertyInfo("sVendorCode",
										selectedVendorCode));
								params.add(newPropertyInfo("sDate",
										selectedDate));
								params.add(newPropertyInfo("sUser",
										settings.getUserId()));

								// Each product: code^qty^vendor^subscriber^firstsmpcps^managementads^promoads^directoutlet, separated by "!"
								StringBuilder data = new StringBuilder();
								for (ProductGroup productGroup : list) {
									if (productGroup.getQuantity() > 0) {
										data.append(productGroup.getCode())
												.append("^")
												.append(productGroup
														.getQuantity())
												.append("^")
												.append(productGroup
														.getVendor())
												.append("^")
												.append(productGroup
														.getSubscriber())
												.append("^")
												.append(productGroup
														.getFirstsmpcps())
												.append("^")
												.append(productGroup
														.getManagementads())
												.append("^")
												.append(productGroup
														.getPromoads())
												.append("^")
												.append(productGroup
														.getDirectoutlet())
												.append("!");
									}
								}
								// Drops the trailing "!". For products A with 5 and B with 3 the
								// data reads "A^5^…!B^3^…". At least one qualifying product is
								// needed for a "!" to exist; save is reachable only while the save
								// button is visible, and addQuantity shows that button only when
								// some quantity is positive.
								data.deleteCharAt(data
										.lastIndexOf("!"));
								params.add(newPropertyInfo("Data",
										data.toString()));

								// Runs the upload behind a progress dialog; SavePaperListener
								// decides whether the screen closes.
								new SoapAccessTask(PaperReceiveActivity.this,
										"fncSavePaperReceive", params,
										new SavePaperListener())
										.showProgressDialog(
												getString(R.string.uploading_to_server))
										.execute();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (isBackPressed) {
									finish();
								}
							}
						}).show();
	}

	/**
	 * Needs a non-empty vendor code, otherwise only a toast is shown. Captures the vendor and
	 * date, shows the progress views and hides entry rows, list and save button until the reply
	 * arrives.
	 */
	private void performSearch() {
		if (!mVendorCode.getText().toString().equals("")) {
			selectedVendorCode = mVendorCode.getText().toString();
			selectedDate = mDateSelector.getText().toString();

			List<PropertyInfo> params = new ArrayList<>();
			params.add(newPropertyInfo("sDate", selectedDate));
			params.add(newPropertyInfo("sVendorCode", selectedVendorCode));

			showViews(true, R.id.progressViews);
			showViews(true, R.id.horizontal_scroll);

			showViews(false, R.id.productRow, R.id.quantityRow, R.id.vendorRow,R.id.mgtRow,
					R.id.listview_with_header, R.id.right_button);
			hideKeyboard();
			new SoapAccessTask(PaperReceiveActivity.this,
					"fncGetProductForPaperReceive", params,
					new GetProductForPaperReceiveListener()).execute();
		} else {
			helper.showLongToast(R.string.enter_vendor_code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled here; any other result goes to the base class.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SEARCH_VENDOR:
				// A picked vendor only fills the code; the search still has to be run by the user.
				mVendorCode.setText(data.getStringExtra("VendorCode"));
				break;
			case SEARCH_PRODUCT_GROUP:
				// A picked product fills code and name, then focuses quantity for typing the
				// received count.
				mProductCode.setText(data.getStringExtra("ProductCode"));
				mProductName.setText(data.getStringExtra("ProductName"));
				mQuantity.requestFocus();
				break;
			default:
				ALog.e("Unknown Request Code : %d ", requestCode);
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Empties all entry fields and returns focus to the product code. Each breakdown setText
	 * recomputes the sum, so mQuantity ends up as "0" rather than empty.
	 */
	private void clearViews() {
		hideKeyboard();
		mProductCode.setText("");
		mProductName.setText("");
		mQuantity.setText("");
		Vendor.setText("");
		Subscriber.setText("");
		FirstSmpcps.setText("");
		ManagementAds.setText("");
		PromoAds.setText("");
		DirectOutlet.setText("");
		mProductCode.requestFocus();
	}

	@Override
	public void onBackPressed() {
		// A visible save button means committed quantities that are not yet uploaded, so back goes
		// through the save dialog with isBackPressed set.
		if (mSave.getVisibility() == View.VISIBLE) {
			isBackPressed = true;
			save();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Handles the product list reply for performSearch.
	 */
	private class GetProductForPaperReceiveListener implements SoapAccessTask.CallbackInterface {
		@Override
		public void onSuccess(JSONArray jsonArray) {
			JSONObject object;
			// A new list replaces the old one, and a new adapter is built on it below.
			list = new ArrayList<>();
			int len = jsonArray.length();
			if (len != 0) {
				for (int i = 0; i < len; i++) {
					try {
						object = jsonArray.getJSONObject(i);
						list.add(new ProductGroup(object.getString(KEY_ID),
								object.getString(KEY_NAME), Integer
										.parseInt(object
												.getString(KEY_QUANTITY)),
								Integer.parseInt(object.getString(KEY_VENDOR)),
								Integer.parseInt(object
										.getString(KEY_SUBSCRIBER)),
								Integer.parseInt(object
										.getString(KEY_FIRSTSMPCPS)),
								Integer.parseInt(object
										.getString(KEY_MANAGEMENTADS)),
								Integer.parseInt(object.getString(KEY_PROMOADS)),
								Integer.parseInt(object
										.getString(KEY_DIRECTOUTLET))));
					} catch (JSONException e) {
						// A malformed entry shows the error dialog and is skipped; the loop goes
						// on with the next entry.
						helper.showErrorDialog(Log.getStackTraceString(e));
					}
				}

				adapter = new ProductGroupAdapter(PaperReceiveActivity.this,
						list, R.layout.paper_receive_list_item);
				showViews(false, R.id.progressViews);
				showViews(true, R.id.productRow, R.id.quantityRow,
						R.id.vendorRow,R.id.mgtRow, R.id.listview_with_header);
				// From now on the date, vendor code and search button only ask to discard the
				// loaded data. Their touch listener consumes every event, so they cannot be edited
				// or clicked until the user agrees.
				mDateSelector.setOnTouchListener(clearExisting);
				mVendorCode.setOnTouchListener(clearExisting);
				mSearch.setOnTouchListener( clearExisting );
				mSearch.setOnClickListener( null );
				clearViews();
				mListView.setAdapter(adapter);
			} else {
				// An empty reply means no products for this vendor and date; the entry rows stay
				// hidden.
				showViews(false, R.id.progressViews);
				helper.showLongToast(R.string.invalid_vendor_code);
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			// On failure the progress views go away and the entry rows stay hidden, so the user
			// can search again.
			showViews(false, R.id.progressViews);
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_product_list);
			}
		}
	}

	/**
	 * Handles the reply to fncSavePaperReceive.
	 */
	private class SavePaperListener implements SoapAccessTask.CallbackInterface {
		@Override
		public void onSuccess(JSONArray jsonArray) {
			try {
				// Success is the "Result" string of the first object, compared case-insensitively
				// with "true".
				boolean isSuccessful = jsonArray.getJSONObject(0)
						.getString("Result").toLowerCase(Locale.ENGLISH)
						.equals("true");
				// Only a successful save closes the screen; otherwise the entered figures stay for
				// another try.
				if (isSuccessful) {
					showViews(false, R.id.right_button);
					helper.showShortToast(R.string.saved_successfully);
					finish();
				} else {
					helper.showLongToast(R.string.saving_error);
				}
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			// Failures only report; the list and save button stay as they were, so save can be
			// retried.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.unable_to_save);
			}
		}
	}

	/**
	 * Guards the search controls after a successful search: lifting a finger on them asks whether
	 * to discard the loaded data. Yes restores the server date, clears the vendor code, empties
	 * the list and puts the original listeners back. It returns true for every event so the
	 * guarded views never act on a touch themselves.
	 */
	private View.OnTouchListener clearExisting = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						PaperReceiveActivity.this);
				dialog.setCancelable(true).setTitle(R.string.save)
						.setMessage(R.string.clear_existing_data)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDateSelector.setText(new StringBuilder()
										.append(serverDate).append("/")
										.append(serverMonth).append("/")
										.append(serverYear).toString());
								date = serverDate;
								month = serverMonth;
								year = serverYear;
								mVendorCode.setText("");
								// The list is emptied in place because the adapter shares it, so
								// the refresh shows no rows.
								if (list != null) {
									list.clear();
									adapter.notifyDataSetChanged();
								}
								// Restores the state before the first search: date picker,
								// editable vendor code and the normal search click.
								mDateSelector.setOnTouchListener(dateListener);
								mVendorCode.setOnTouchListener(null);
								mSearch.setOnTouchListener( null );
								mSearch.setOnClickListener( PaperReceiveActivity.this );
								clearViews();
								showViews(false, R.id.productRow,
										R.id.quantityRow, R.id.vendorRow,R.id.mgtRow,
										R.id.listview_with_header, R.id.right_button);
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}
			return true;
		}
	};
}
