/*
 * Shows blog posts as rows with a date, title, teaser, media count, and publish and delete
 * buttons. Each row's views are looked up once into a PostViewModel kept as the view's tag.
 * Binding fills them from the Post at that position and attaches three listeners. Each listener
 * sends the position and a PostItemClickType to BlogActivity.onItemClick, which decides what
 * happens. With an empty list one row is still produced, with its content hidden.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmeren.adamlite.Adapters.ViewModels.PostViewModel;
import com.calmeren.adamlite.BlogActivity;
import com.calmeren.adamlite.R;
import com.calmeren.models.Post;

import java.util.ArrayList;

public class PostViewAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

	@SuppressWarnings("unused")
    private Activity activity;
	private ArrayList<Post> data;
	private static LayoutInflater inflater = null;
	public Resources res;
	Post tempValues=null;
	int i=0;
	
	public PostViewAdapter(Activity context, ArrayList<Post> items, Resources resLocal) {
		this.activity = context;
		this.data = items;
		this.res = resLocal;
		
		inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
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
	
	/**
	 * Tells BlogActivity which part of a row was tapped: the row itself, its publish button or its
	 * delete button.
	 */
	public enum PostItemClickType{
	    SelecteItem,
	    Publish,
	    Delete
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        PostViewModel viewModel;
        if(convertView==null){

            /****** Inflate post_item.xml for each row ******/
        	vi = inflater.inflate(R.layout.post_item, null);

            /****** View holder object for the post_item.xml elements ******/

            viewModel = new PostViewModel();
            viewModel.date = (TextView)vi.findViewById(R.id.post_item_date_text);
            viewModel.title = (TextView)vi.findViewById(R.id.post_item_title);
            viewModel.imageCount = (TextView)vi.findViewById(R.id.post_item_media_count_text);
            viewModel.promoTeaser = (TextView)vi.findViewById(R.id.post_item_promoTeaser);
            viewModel.publishButton = (ImageButton)vi.findViewById(R.id.post_item_publish_button);
            viewModel.deleteButton = (ImageButton)vi.findViewById(R.id.post_item_delete_button);
            viewModel.postItem = (LinearLayout)vi.findViewById(R.id.post_item);

            /************  Keep the holder as the view's tag ************/
            vi.setTag(viewModel);
        }
        else 
            viewModel=(PostViewModel)vi.getTag();

        if(data.size()<=0)
        {
        	// Placeholder row for an empty list; INVISIBLE keeps its layout space but shows
        	// nothing, and no listeners are attached.
        	viewModel.postItem.setVisibility(View.INVISIBLE);
        }
        else  {
        	// Reset on every bind because a recycled view may have been hidden earlier. The
        	// publish button's drawable is then picked from statusId: one drawable for 3 and
        	// another for any other value.
        	viewModel.postItem.setVisibility(View.VISIBLE);
            /***** Get each Model object from Arraylist ********/

        	tempValues = data.get(position);

            /************  Set Model values in Holder elements ***********/
        	
            if(tempValues.statusId==3)
            	viewModel.publishButton.setBackgroundResource(R.drawable.post_item_publish_button);
            else
            	viewModel.publishButton.setBackgroundResource(R.drawable.post_item_publish2_button);
        	viewModel.date.setText(tempValues.getDate());
        	viewModel.title.setText(tempValues.title);
        	viewModel.promoTeaser.setText(tempValues.promoTeaser);
        	// Shown in parentheses, so an imageCount of 4 displays "(4)".
        	viewModel.imageCount.setText("("+tempValues.imageCount+")");
        	// Listeners are rebuilt on each bind so recycled buttons report the current position.
        	// All three share one class and differ only by click type.
        	viewModel.publishButton.setOnClickListener(new OnItemClickListener(position, PostItemClickType.Publish));
        	viewModel.deleteButton.setOnClickListener(new OnItemClickListener(position, PostItemClickType.Delete));
        	vi.setOnClickListener(new OnItemClickListener(position, PostItemClickType.SelecteItem)); 
        }
      
        return vi;
    }

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}

    private class OnItemClickListener  implements View.OnClickListener {           
        private int mPosition;
        PostItemClickType mClickType;
 
        OnItemClickListener(int position, PostItemClickType clickType){
            mPosition = position;
            mClickType = clickType;
        }
         
        @Override
        public void onClick(View arg0) {
        	
        	// Requires the adapter's activity to be a BlogActivity; otherwise the cast throws on
        	// the first tap.
        	BlogActivity sct = (BlogActivity)activity;

            sct.onItemClick(mPosition, mClickType);
           
        }   
    }
}
