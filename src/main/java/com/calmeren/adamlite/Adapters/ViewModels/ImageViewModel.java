/*
 * Caches a row's ImageView so recycled rows skip findViewById.
 */
package com.calmeren.adamlite.Adapters.ViewModels;

import android.widget.ImageView;

public class ImageViewModel {
	public ImageView image;
	
}
