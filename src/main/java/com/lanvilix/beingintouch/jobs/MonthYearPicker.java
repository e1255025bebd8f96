/*
 * Drives a month NumberPicker and a year NumberPicker from one selected Calendar, kept between a
 * minimum and a maximum date. A wheel change is applied to a scratch calendar as a month or year
 * step. setSelectedMonthYear then clamps it into range, updatePickers redraws the wheels, and the
 * listener is told. The range starts as 1 January 1900 to 31 December 2100 and the selection as
 * the current month. initialize replaces the selection and the listener.
 */
package com.lanvilix.beingintouch.jobs;

import android.view.View;
import android.widget.NumberPicker;

import com.lanvilix.beingintouch.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * Number picker to choose month and years.
 *
 */
public class MonthYearPicker {
	private final NumberPicker monthPicker;
	private final NumberPicker yearPicker;
	private String[] monthLabels;
	private int monthCount;
	/**
	 * Scratch calendar for the range setters and the wheel arithmetic. Its value is overwritten
	 * before each use.
	 */
	private Calendar tempCalendar;
	private Calendar minDate;
	private Calendar maxDate;
	private Calendar selectedDate;
	private Locale locale;
	private OnDateChangedListener listener;

	public MonthYearPicker(View view) {
		// setLocale runs first, because it creates the four calendars and the month labels that
		// the wheels below need.
		setLocale(Locale.getDefault());
		NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				tempCalendar.setTimeInMillis(selectedDate.getTimeInMillis());
				if (picker == monthPicker) {
					// A wrap on the month wheel crosses the year boundary. December to January
					// adds one month, so December 2020 becomes January 2021, and January to
					// December subtracts one. Any other move adds the difference, e.g. 3 to 5 adds
					// two months.
					if (oldVal == 11 && newVal == 0) {
						tempCalendar.add(Calendar.MONTH, 1);
					} else if (oldVal == 0 && newVal == 11) {
						tempCalendar.add(Calendar.MONTH, -1);
					} else {
						tempCalendar.add(Calendar.MONTH, newVal - oldVal);
					}
				} else if (picker == yearPicker) {
					// The year wheel sets the year directly; setSelectedMonthYear then clamps it
					// into range.
					tempCalendar.set(Calendar.YEAR, newVal);
				} else {
					throw new IllegalArgumentException();
				}
				setSelectedMonthYear(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH));
				updatePickers();
				notifyListener();
			}
		};
		monthPicker = (NumberPicker) view.findViewById(R.id.month);
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(monthCount - 1);
		monthPicker.setDisplayedValues(monthLabels);
		monthPicker.setOnLongPressUpdateInterval(200);
		monthPicker.setOnValueChangedListener(onChangeListener);
		yearPicker = (NumberPicker) view.findViewById(R.id.year);
		yearPicker.setOnLongPressUpdateInterval(100);
		yearPicker.setOnValueChangedListener(onChangeListener);

		// clear() resets the time fields, so the default limits fall at midnight of those two
		// days.
		tempCalendar.clear();
		tempCalendar.set(1900, 0, 1);
		setMinDate(tempCalendar.getTimeInMillis());
		tempCalendar.clear();
		tempCalendar.set(2100, 11, 31);
		setMaxDate(tempCalendar.getTimeInMillis());
		// The selection starts at the present moment, and initialize draws the wheels with no
		// listener attached.
		selectedDate.setTimeInMillis(System.currentTimeMillis());
		initialize(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), null);
	}

	/**
	 * Builds a new Calendar for the locale at the same instant as from, or at the current time
	 * when from is null, as on the first setLocale call.
	 */
	private Calendar copyCalendar(Calendar from, Locale locale) {
		Calendar to;
		if (from == null)
			to = Calendar.getInstance(locale);
		else {
			long timeInMillis = from.getTimeInMillis();
			to = Calendar.getInstance(locale);
			to.setTimeInMillis(timeInMillis);
		}
		return to;
	}

	/**
	 * Changes year and month, keeping the time, then clamps the result to minDate and maxDate.
	 * The day goes to the 1st first, so a 31st can't roll a shorter month into the next one.
	 */
	private void setSelectedMonthYear(int year, int month) {
		selectedDate.set(Calendar.DAY_OF_MONTH, 1);
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.MONTH, month);
		if (selectedDate.before(minDate))
			selectedDate.setTimeInMillis(minDate.getTimeInMillis());
		else if (selectedDate.after(maxDate))
			selectedDate.setTimeInMillis(maxDate.getTimeInMillis());
	}

	private void setLocale(Locale locale) {
		if (!locale.equals(this.locale)) {
			this.locale = locale;
		}

		tempCalendar = copyCalendar(tempCalendar, locale);
		minDate = copyCalendar(minDate, locale);
		maxDate = copyCalendar(maxDate, locale);
		selectedDate = copyCalendar(selectedDate, locale);
		// For a Gregorian calendar this gives 12: the maximum MONTH value 11, plus one.
		monthCount = tempCalendar.getActualMaximum(Calendar.MONTH) + 1;
		monthLabels = new DateFormatSymbols().getShortMonths();

		// When the short month names start with a digit, they are replaced by the plain numbers 1
		// to monthCount.
		if (usesDigitMonthLabels()) {
			monthLabels = new String[monthCount];
			for (int i = 0; i < monthCount; i++) {
				monthLabels[i] = String.format("%d", i + 1);
			}
		}
	}

	private void updatePickers() {
		// equals compares the instant and the calendar settings, so it holds, for instance, after
		// the selection was clamped onto a limit. Example: with the minimum in March 1900 and the
		// selection there, the month wheel runs 2..11, shows March to December and doesn't wrap.
		if (selectedDate.equals(minDate)) {
			// Labels are cleared before the range changes, so the old label array isn't checked
			// against the new bounds.
			monthPicker.setDisplayedValues(null);
			monthPicker.setMinValue(selectedDate.get(Calendar.MONTH));
			monthPicker.setMaxValue(selectedDate.getActualMaximum(Calendar.MONTH));
			monthPicker.setWrapSelectorWheel(false);
		} else if (selectedDate.equals(maxDate)) {
			monthPicker.setDisplayedValues(null);
			monthPicker.setMinValue(selectedDate.getActualMinimum(Calendar.MONTH));
			monthPicker.setMaxValue(selectedDate.get(Calendar.MONTH));
			monthPicker.setWrapSelectorWheel(false);
		} else {
			monthPicker.setDisplayedValues(null);
			monthPicker.setMinValue(0);
			monthPicker.setMaxValue(11);
			monthPicker.setWrapSelectorWheel(true);
		}
		// The labels are then sliced to the wheel's range, so wheel value v shows monthLabels[v].
		String[] displayedValues = Arrays.copyOfRange(monthLabels, monthPicker.getMinValue(), monthPicker.getMaxValue() + 1);
		monthPicker.setDisplayedValues(displayedValues);
		yearPicker.setMinValue(minDate.get(Calendar.YEAR));
		yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
		yearPicker.setWrapSelectorWheel(false);
		// Year is set before month, both from selectedDate and after the new ranges are in place.
		yearPicker.setValue(selectedDate.get(Calendar.YEAR));
		monthPicker.setValue(selectedDate.get(Calendar.MONTH));
	}

	private boolean usesDigitMonthLabels() {
		return Character.isDigit(monthLabels[0].charAt(0));
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onDateChanged(getYear(), getMonth());
		}
	}

	public int getYear() {
		return selectedDate.get(Calendar.YEAR);
	}

	/**
	 * Sets and clamps the selection and redraws the wheels before storing the listener, so setting
	 * up never notifies anyone. A null listener silences later changes.
	 */
	public void initialize(int year, int month, OnDateChangedListener onDateChangedListener) {
		setSelectedMonthYear(year, month);
		updatePickers();
		this.listener = onDateChangedListener;
	}

	public void setMinDate(long minDate) {
		tempCalendar.setTimeInMillis(minDate);
		if (tempCalendar.get(Calendar.YEAR) != this.minDate.get(Calendar.YEAR) || tempCalendar.get(Calendar.DAY_OF_YEAR) == this.minDate.get(Calendar.DAY_OF_YEAR)) {
			this.minDate.setTimeInMillis(minDate);
			// A selection before the new minimum is moved onto it, which gives updatePickers the
			// minimum's narrowed month range.
			if (selectedDate.before(this.minDate)) {
				selectedDate.setTimeInMillis(this.minDate.getTimeInMillis());
			}
			updatePickers();
		}
	}

	/**
	 * The month is 0-based, as in Calendar.MONTH, so 0 is January.
	 */
	public int getMonth() {
		return selectedDate.get(Calendar.MONTH);
	}

	public void setMaxDate(long maxDate) {
		tempCalendar.setTimeInMillis(maxDate);
		if (tempCalendar.get(Calendar.YEAR) != this.maxDate.get(Calendar.YEAR) || tempCalendar.get(Calendar.DAY_OF_YEAR) == this.maxDate.get(Calendar.DAY_OF_YEAR)) {
			this.maxDate.setTimeInMillis(maxDate);
			// Likewise, a selection past the new maximum is moved onto it.
			if (selectedDate.after(this.maxDate)) {
				selectedDate.setTimeInMillis(this.maxDate.getTimeInMillis());
			}
			updatePickers();
		}
	}

	/**
	 * Called after each wheel change with the clamped year and the 0-based month.
	 */
	public interface OnDateChangedListener {
		void onDateChanged(int year, int month);
	}
}
