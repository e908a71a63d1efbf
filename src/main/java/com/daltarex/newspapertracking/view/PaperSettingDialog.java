/*
 * Read-only dialog showing one PaperSetting taken from the arguments Bundle under "PaperSetting":
 * its product code as the title, eight per-day counts, and the start and end dates. The dialog has
 * no title, a transparent background, and closes on an outside touch.
 */
package com.daltarex.newspapertracking.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.PaperSetting;

public class PaperSettingDialog extends DialogFragment {
	
	/**
	 * Set only through setArguments; null until then.
	 */
	private PaperSetting paperSetting;

	@Override
	public void setArguments(Bundle args) {
		// Passed to super as well, so a dialog made again from saved state gets them back here;
		// must be called before onCreateView, which reads paperSetting without a null check.
		super.setArguments(args);
		paperSetting = args.getParcelable("PaperSetting");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this comes
		// first.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clears the window background so only the inflated layout draws one.
		getDialog().getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		View view = inflater.inflate(R.layout.dialog_paper_setting, container);
		getDialog().setCanceledOnTouchOutside(true);
		
		// Needs at least eight entries, ordered Monday through Sunday with the holiday count at
		// index 7, unlike Calendar's Sunday-first numbering.
		int[] paperCount = paperSetting.getPaperCount();
		
		((TextView) view.findViewById(R.id.title)).setText(paperSetting.getProductCode());
		((TextView) view.findViewById(R.id.monday)).setText(String.valueOf(paperCount[0]));
		((TextView) view.findViewById(R.id.tuesday)).setText(String.valueOf(paperCount[1]));
		((TextView) view.findViewById(R.id.wednesday)).setText(String.valueOf(paperCount[2]));
		((TextView) view.findViewById(R.id.thursday)).setText(String.valueOf(paperCount[3]));
		((TextView) view.findViewById(R.id.friday)).setText(String.valueOf(paperCount[4]));
		((TextView) view.findViewById(R.id.saturday)).setText(String.valueOf(paperCount[5]));
		((TextView) view.findViewById(R.id.sunday)).setText(String.valueOf(paperCount[6]));
		((TextView) view.findViewById(R.id.holiday)).setText(String.valueOf(paperCount[7]));
		((TextView) view.findViewById(R.id.startDate)).setText(paperSetting.getStartDate());
		((TextView) view.findViewById(R.id.endDate)).setText(paperSetting.getEndDate());
		
		return view;
	}
	

}
