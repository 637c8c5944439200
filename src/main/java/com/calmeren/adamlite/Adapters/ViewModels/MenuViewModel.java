/*
 * Caches a menu row's background layout and its month and year labels for reuse.
 */
package com.calmeren.adamlite.Adapters.ViewModels;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuViewModel {
	public RelativeLayout backGround;
	public TextView year;
	public TextView month;
	
}
