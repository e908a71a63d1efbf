/*
 * Gives the app's screens a shared setup step and small helpers. Subclasses call the
 * three-argument setContentView from onCreate in place of super.onCreate. It loads settings,
 * installs the view factory, may request a custom title bar, inflates the layout, shows the
 * offline banner and copies the server date into fields that screens use as their default date.
 * The other helpers toggle view visibility, show or hide the soft keyboard, build SOAP properties,
 * build date-picker fragments and check connectivity.
 */
package com.daltarex.newspapertracking;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.CustomViewFactory;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.view.DatePickerFragment;

import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;

public abstract class BaseActivity extends FragmentActivity implements Constants
{
	protected SettingsManager settings;

	protected int serverDate;

	protected int serverMonth;

	protected int serverYear;

	private boolean customTitleSupported;

	public void setContentView(final Bundle savedInstanceState, final int layoutResID, final boolean hasCustomTitleBar)
	{
		settings = new SettingsManager(this);

		// The factory is set before any inflation, so the layout inflated below already passes
		// through it.
		LayoutInflater.from(this).setFactory(CustomViewFactory.getInstance());

		if (hasCustomTitleBar)
		{
			// Window features must be requested before super.onCreate and before the content view
			// is set. The result records whether the platform granted the custom title, and
			// setTitle relies on it.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		super.onCreate(savedInstanceState);

		super.setContentView(layoutResID);

		if (customTitleSupported)
		{
			// The custom title layout can replace the window title only after the content view is
			// set. It provides the R.id.title view that setTitle writes to.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		}
		showViews(settings.isDeviceOffline(), R.id.offline_pattern);

		// The three entries become serverDate, serverMonth and serverYear, which screens show as
		// the default date before the user picks another.
		HashMap<String, Integer> date = settings.getServerDate();

		serverDate  = date.get("server_date");
		serverMonth = date.get("server_month");
		serverYear  = date.get("server_year");
	}

	public void setTitle(final CharSequence title)
	{
		// When the custom title was not granted, this does nothing, so the standard window title
		// stays unchanged.
		if (customTitleSupported)
		{
			((TextView) findViewById(R.id.title)).setText(title);
		}
	}

	public void setTitle(final int resID)
	{
		setTitle(getResources().getString(resID));
	}

	protected void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// With no focused view there is no window token to pass, so the keyboard is left as it is.
		if (getCurrentFocus() != null)
		{
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void showKeyboard(final EditText editText)
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
	}

	public static PropertyInfo newPropertyInfo(final String name, final String value)
	{
		PropertyInfo propertyInfo = new PropertyInfo();

		propertyInfo.setName(name);
		propertyInfo.setValue(value);

		return propertyInfo;
	}

	public void showViews(final boolean show, final int... resId)
	{
		int visibility;

		if (show)
		{
			visibility = View.VISIBLE;
		}
		else
		{
			// GONE, unlike INVISIBLE, also frees the view's space in the layout.
			visibility = View.GONE;
		}
		for (int id : resId)
		{
			findViewById(id).setVisibility(visibility);
		}
	}

	protected DatePickerFragment createDatePicker(final DatePickerDialog.OnDateSetListener listener, final int year, final int month,
			final int date)
	{
		// The picker reads its start date from these arguments. The month is passed through
		// unchanged, so callers must give the zero-based month that DatePickerDialog uses.
		DatePickerFragment datePicker = new DatePickerFragment();
		Bundle b = new Bundle();

		b.putInt("year"  , year);
		b.putInt("month" , month);
		b.putInt("date"  , date);
		datePicker.setArguments(b);
		datePicker.setCallBack(listener);

		return datePicker;
	}

	protected boolean isNetworkReachable()
	{
		ConnectivityManager mManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo current = mManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// unreachable.
		return current != null && current.getState() == NetworkInfo.State.CONNECTED;
	}

}
