/*
 * Wraps a MonthYearPicker in an AlertDialog with OK and Cancel buttons. OK passes the picker's
 * year and 0-based month (Calendar.MONTH numbering) to the OnDateSetListener, together with the
 * whichDate string the dialog was built with. Cancel just cancels. The chosen year and month
 * survive recreation through the saved instance state.
 */
package com.lanvilix.beingintouch.jobs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvilix.beingintouch.R;

/**
 * 
 * Dialog to choose the desired month and year
 *
 */
public class MonthYearDialog extends AlertDialog implements DialogInterface.OnClickListener, MonthYearPicker.OnDateChangedListener {
	private MonthYearPicker picker;

	private OnDateSetListener callback;

	public interface OnDateSetListener {
		void onDateSet(int year, int month, String whichDate);
	}

	/**
	 * The whichDate this dialog was built for, which onDateSet receives.
	 */
	private String tag = "";

	@SuppressLint("InflateParams")
	private MonthYearDialog(Context context, int theme, OnDateSetListener callback, int year, int month, String whichDate) {
		super(context, theme);
		this.callback = callback;
		tag = whichDate;
		Context internalContext = getContext();
		View view = LayoutInflater.from(internalContext).inflate(R.layout.year_picker, null);

		// The picker view is inset 100 pixels on the left and right, with no top or bottom
		// spacing.
		setView(view, 100, 0, 100, 0);

		setButton(DialogInterface.BUTTON_POSITIVE, internalContext.getString(R.string.btnOk), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, internalContext.getString(R.string.btnCancel), this);

		picker = new MonthYearPicker(view);
		// The dialog registers as the picker's listener, but onDateChanged does nothing. Picker
		// changes reach the caller only when OK is pressed.
		picker.initialize(year, month, this);
	}

	public MonthYearDialog(Context context, OnDateSetListener callback, int year, int month, String whichDate) {
		this(context, R.style.AppCompatDateDialogStyle, callback, year, month, whichDate);
	}

	public void setMinDate(long minDate) {
		picker.setMinDate(minDate);
	}

	public void setMaxDate(long maxDate) {
		picker.setMaxDate(maxDate);
	}

	@Override
	public void onDateChanged(int year, int month) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_POSITIVE:
			if (callback != null) {
				callback.onDateSet(picker.getYear(), picker.getMonth(), tag);
			}
			break;
		case BUTTON_NEGATIVE:
			cancel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key reads as 0, and initialize then clamps year 0 up to the picker's minimum
		// date.
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		picker.initialize(year, month, this);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("year", picker.getYear());
		state.putInt("month", picker.getMonth());
		return state;
	}

}
