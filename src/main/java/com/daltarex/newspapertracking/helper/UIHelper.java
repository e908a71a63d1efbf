/*
 * Every public method goes through runOnMainThread; the dialog methods first check canShowDialog.
 * progressDialog is the one shared dialog. Each new show closes the old one through dismiss, so
 * one helper never has two progress dialogs open. A call from a background thread is posted, so
 * its effect happens later, not by the time the call returns.
 */
package com.daltarex.newspapertracking.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts, an error dialog and one progress dialog for a screen. The int arguments are string
 * resource ids.
 * <p>
 * Only the context reference is kept when the helper is made, because a helper made in an
 * Activity's field initialiser gets the Activity before it is attached; the context is used when
 * a method is called. Dialogs need an Activity: with any other context (an application context)
 * the dialog methods do nothing, while toasts still show. Calls from another thread are handed to
 * the main thread.
 */
public class UIHelper {

	private Context context;
	/**
	 * Written only inside runnables on the main thread; null when no progress dialog is up.
	 */
	private ProgressDialog progressDialog;

	public UIHelper(Context context) {
		this.context = context;
	}

	public void showLongToast(int resId) {
		showToast(resId, Toast.LENGTH_LONG);
	}

	/**
	 * For text that is not a resource, such as a server message.
	 */
	public void showLongToast(final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showShortToast(int resId) {
		showToast(resId, Toast.LENGTH_SHORT);
	}

	public void showErrorDialog(int resId) {
		if (canShowDialog()) {
			// The string is looked up here, then shown by the String overload on the main thread.
			showErrorDialog(context.getString(resId));
		}
	}

	public void showErrorDialog(final String message) {
		if (!canShowDialog()) {
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Shows a progress dialog with this message and no title, replacing the one shown before.
	 */
	public void showProgressDialog(int messageId) {
		if (canShowDialog()) {
			// A null title leaves the dialog without one.
			showProgressDialog(null, context.getString(messageId));
		}
	}

	public void showProgressDialog(String message) {
		showProgressDialog(null, message);
	}

	public void showProgressDialog(int titleId, int messageId) {
		if (canShowDialog()) {
			showProgressDialog(context.getString(titleId), context.getString(messageId));
		}
	}

	/**
	 * The dialog cannot be cancelled by the user; it stays until dismissProgressDialog.
	 */
	public void showProgressDialog(final String title, final String message) {
		if (!canShowDialog()) {
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Closes the earlier dialog first, so a second call replaces it instead of
				// stacking on top of it.
				dismiss();
				progressDialog = new ProgressDialog(context);
				if (title != null) {
					progressDialog.setTitle(title);
				}
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	/**
	 * Changes the message of the dialog shown; does nothing when none is shown.
	 */
	public void updateProgressDialog(final int messageId) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Null after dismissProgressDialog or before any show, so the update is dropped.
				if (progressDialog != null) {
					progressDialog.setMessage(context.getString(messageId));
				}
			}
		});
	}

	public void dismissProgressDialog() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	public boolean isProgressDialogShown() {
		// Reads the field on the calling thread. A show posted from another thread may not have
		// run yet, so this can return false just after it was called.
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * Clears the field even if the dialog was already closed, so later updates do nothing.
	 */
	private void dismiss() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private void showToast(final int resId, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, duration).show();
			}
		});
	}

	private boolean canShowDialog() {
		// An AlertDialog or ProgressDialog needs an Activity window, so any other Context is
		// refused.
		return context instanceof Activity;
	}

	private void runOnMainThread(Runnable runnable) {
		// On the main thread the work runs at once, before the method returns; otherwise it is
		// queued on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
