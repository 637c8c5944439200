/*
 * An image-loading listener whose static set records each URI that has finished with a bitmap.
 * Only the first finish for a URI starts a 500 ms fade on its ImageView.
 */
package com.calmeren.adamlite.Commons;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades an image in the first time its URI is shown; later displays of that URI appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// add returns false for a URI that is already in the set, so repeats skip the fade. The
		// set is shared by every instance.
		if (loadedImage != null && displayedImages.add(imageUri)) {
			FadeInBitmapDisplayer.animate((ImageView) view, 500);
		}
	}
}
