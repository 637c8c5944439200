/*
 * Feeds an adapter-backed view of image thumbnails, one row per ImageModel. Each row is inflated
 * once and its ImageView cached in an ImageViewModel kept as the view's tag, so recycled rows skip
 * the lookup. Binding passes the row's thumbnail URL to the shared Universal Image Loader with
 * fixed display options, then attaches a listener that reports the tapped position to the host
 * activity. An empty list still yields one row, inflated but left unbound.
 */
package com.calmeren.adamlite.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calmeren.adamlite.Adapters.ViewModels.ImageViewModel;
import com.calmeren.adamlite.Apps.App;
import com.calmeren.adamlite.Commons.AnimateFirstDisplayListener;
import com.calmeren.adamlite.NewPostActivity;
import com.calmeren.adamlite.R;
import com.calmeren.models.ImageModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ImagesViewAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

	@SuppressWarnings("unused")
    private Activity activity;
	private ArrayList<ImageModel> data;
	private static LayoutInflater inflater = null;
	public Resources res;
	ImageModel tempValues=null;
    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	public ImagesViewAdapter(Activity context, ArrayList<ImageModel> items, Resources resLocal) {
		App.Log("MenuViewAdapter");
		this.activity = context;
		this.data = items;
		this.res = resLocal;
		
		// Built once and shared by every row. A stub drawable shows while loading, separate
		// drawables cover an empty URI and a failed load, results are cached in memory and on
		// disk, and bitmaps are drawn with corners rounded by 20.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)          // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty)  // resource or drawable
                .showImageOnFail(R.drawable.ic_error)  // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

		// The inflater is static, so each construction replaces it for every instance of this
		// adapter.
		inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Reports one row when the list is empty, so size 0 gives 1 placeholder row, which getView
		// leaves unbound.
		return data.size() <= 0? 1 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ImageViewModel viewModel;
        if(convertView==null){

            /****** Inflate image_item.xml for each row ******/
        	vi = inflater.inflate(R.layout.image_item, null);

            /****** View holder object for the image_item.xml elements ******/

            viewModel = new ImageViewModel();
            viewModel.image = (ImageView)vi.findViewById(R.id.image_item_image_view);
            

            /************  Keep the holder as the view's tag ************/
            vi.setTag(viewModel);
        }
        else 
            viewModel=(ImageViewModel)vi.getTag();

        // Guards the placeholder row: with no data, data.get(0) would throw, so the inflated row
        // is returned with no image and no click listener.
        if(data.size()>0)
        {
            /***** Get each Model object from Arraylist ********/
            tempValues = data.get(position);
            
            App.Log(tempValues.thumbUrl());
            
            imageLoader.displayImage(tempValues.thumbUrl(), viewModel.image, options, animateFirstListener);
            // A new listener is set on every bind, so a recycled row reports its current position
            // rather than the one it first showed.
            vi.setOnClickListener(new ImageOnItemClickListener(position)); 
        }
      
        return vi;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
	
	 private class ImageOnItemClickListener  implements View.OnClickListener {           
	        private int mPosition;
	 
	        ImageOnItemClickListener(int position){
	            mPosition = position;
	        }
	         
	        @Override
	        public void onClick(View arg0) {


	        	// The cast requires the adapter to have been built with a NewPostActivity; any
	        	// other activity throws ClassCastException on tap.
	        	NewPostActivity sct = (NewPostActivity)activity;

	            sct.imageOnItemClick(mPosition);
	        }   
	    }
}
