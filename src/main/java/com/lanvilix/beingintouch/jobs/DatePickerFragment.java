/*
 * newInstance stores the year, month and field tag in the arguments, so they survive the fragment
 * being recreated. onCreateDialog builds the MonthYearDialog from those arguments and the
 * listener. The listener is a plain field rather than an argument, so it must be set before
 * showing and is lost if the system recreates the fragment.
 */
package com.lanvilix.beingintouch.jobs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a MonthYearDialog for one date field. The tag names the field and comes back in
 * onDateSet.
 */
public class DatePickerFragment extends DialogFragment {

    private MonthYearDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(int year, int month, String whichDate) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putString("whichDate", whichDate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(MonthYearDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new MonthYearDialog(getActivity(), listener, args.getInt("year"), args.getInt("month"), args.getString("whichDate"));
    }
}
