/*
 * Builds one Button per day of a single month from the calendar_day_gridcell layout, and keeps the
 * chosen date in public fields that other code can read or set. A tap on a cell copies its day and
 * the shown month into the selection and asks the grid to redraw. getView then gives the selected
 * background only to the cell whose day, month and year all match. getSelectDate formats that
 * choice.
 */
package com.calmeren.adamlite.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calmeren.adamlite.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The publish calendar's day grid: one cell per day of the shown month. Tapping a day selects it,
 * and the selected day has its own background.
 */
public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final int textViewResourceId;
	private final int month;
	private final int year;
	private final int daysInMonth;
	public int selectDay;
	/** Zero-based, as Calendar.MONTH. */
	public int selectMonth;
	public int selectYear;

	/**
	 * selectMonth is zero-based, month (the one shown) is 1-based.
	 */
	public GridCellAdapter(Context context, int textViewResourceId, int selectDay, int selectMonth, int selectYear, int month, int year) {
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.selectDay = selectDay;
		this.selectMonth = selectMonth;
		this.selectYear = selectYear;
		this.month = month;
		this.year = year;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// Clearing first drops the current time of day, and month - 1 turns the 1-based shown
		// month into Calendar's zero-based one. For example, month 4 gives 30 cells.
		daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** The selected day as yyyy-MM-dd. */
	public String getSelectDate() {
		// selectMonth + 1 turns the zero-based month back into a calendar month, so selectMonth 0
		// with selectDay 5 ends in "-01-05".
		return String.format(Locale.US, "%04d-%02d-%02d", selectYear, selectMonth + 1, selectDay);
	}

	@Override
	public int getCount() {
		return daysInMonth;
	}

	@Override
	public Object getItem(int position) {
		// Positions are zero-based, so position 0 is day 1.
		return position + 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.calendar_day_gridcell, parent, false);
		}
		// The Button is found by the id passed to the constructor, so that id must exist in the
		// inflated cell. A recycled row is reused without inflating again.
		Button cell = (Button) row.findViewById(textViewResourceId);
		int day = position + 1;
		cell.setText(String.valueOf(day));
		cell.setTag(day);
		cell.setOnClickListener(this);
		// All three parts must match; comparing only the day would also mark the same day number
		// in every other month.
		boolean selected = day == selectDay && month - 1 == selectMonth && year == selectYear;
		cell.setBackgroundResource(selected ? R.drawable.calander_cell_selected : R.drawable.calander_cell);
		return row;
	}

	@Override
	public void onClick(View view) {
		// The tag set in getView holds the day as an Integer. The month is stored zero-based to
		// match selectMonth.
		selectDay = (Integer) view.getTag();
		selectMonth = month - 1;
		selectYear = year;
		// Redrawing moves the highlight: the old cell loses the selected background and the tapped
		// one gains it.
		notifyDataSetChanged();
	}
}
