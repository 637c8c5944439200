/*
 * Caches a post row's labels, its publish and delete buttons, and the content layout hidden for an
 * empty list.
 */
package com.calmeren.adamlite.Adapters.ViewModels;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PostViewModel {
	public TextView date;
	public TextView title;
	public TextView imageCount;
	public TextView promoTeaser;
	public ImageButton publishButton;
	public ImageButton deleteButton;
	public LinearLayout postItem;
	
}
