/*
 * Puts one horizontal LinearLayout inside the scroll view and mirrors the adapter into it.
 * setAdapter moves the observer onto the new adapter and fills the row. Each change notification
 * empties the row and asks the adapter for every view again.
 */
package com.calmeren.adamlite.Commons;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows its adapter's views side by side in a horizontally scrolling row, rebuilt whenever the
 * adapter's data changes. The row views keep their own click listeners.
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter listAdapter) {
		if (adapter != null) {
			// Unregistering the old adapter stops its changes from refilling the row after it has
			// been replaced.
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = listAdapter;
		// listAdapter is used at once, so it must not be null.
		adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// convertView is always null, so every refill builds new views instead of recycling
			// the old ones.
			row.addView(adapter.getView(i, null, row));
		}
	}
}
