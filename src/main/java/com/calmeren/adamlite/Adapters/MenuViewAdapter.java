/*
 * Lists month and year menu entries and keeps one row selected by position. getView caches the
 * row's views in a MenuViewModel tag and fills in the month and year text. The row whose position
 * equals curPostion gets the highlight colour, and its holder is remembered in preViewModel; every
 * other row gets the normal colour. A tap moves the highlight from preViewModel to the tapped
 * holder. Only when the position changed does it update curPostion and notify BlogActivity. An
 * empty list yields one unbound row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmeren.adamlite.Adapters.ViewModels.MenuViewModel;
import com.calmeren.adamlite.Apps.App;
import com.calmeren.adamlite.BlogActivity;
import com.calmeren.adamlite.R;
import com.calmeren.models.MonthMenu;

import java.util.ArrayList;

public class MenuViewAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

	@SuppressWarnings("unused")
    private Activity activity;
	private ArrayList<MonthMenu> data;
	private static LayoutInflater inflater = null;
	public Resources res;
	MonthMenu tempValues=null;
	/**
	 * Selected position; it starts at 0, so the first month is highlighted before any tap.
	 */
	int curPostion = 0;
	public MenuViewModel preViewModel;
	boolean isFirst = true;
	
	public MenuViewAdapter(Activity context, ArrayList<MonthMenu> items, Resources resLocal) {
		App.Log("MenuViewAdapter");
		this.activity = context;
		this.data = items;
		this.res = resLocal;
		inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
	}

	@Override
	public int getCount() {
		// Size 0 still reports 1 row, which getView leaves unbound.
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
        MenuViewModel viewModel;
        if(convertView==null){

            /****** Inflate menu_item.xml for each row ******/
        	vi = inflater.inflate(R.layout.menu_item, null);

            /****** View holder object for the menu_item.xml elements ******/

        	viewModel = new MenuViewModel();
        	viewModel.backGround = (RelativeLayout)vi.findViewById(R.id.menu_item_background);
        	viewModel.month = (TextView)vi.findViewById(R.id.menu_item_month);
        	viewModel.year = (TextView)vi.findViewById(R.id.menu_item_year);

            /************  Keep the holder as the view's tag ************/
            vi.setTag(viewModel);
        }
        else 
            viewModel=(MenuViewModel)vi.getTag();

        if(data.size()>0)
        {
            /***** Get each Model object from Arraylist ********/

        	tempValues = data.get(position);
            /************  Set Model values in Holder elements ***********/

        	viewModel.month.setText(tempValues.Month);
        	// Concatenating with an empty string turns Year into a String, so the text form of
        	// setText is used.
        	viewModel.year.setText(""+tempValues.Year);
            
        	App.Log(position);
        	// The selected row is highlighted on each bind, wherever it has scrolled to
        	if(position == curPostion){
            	// Recorded so a later tap can clear this row's highlight without searching for it.
            	preViewModel = viewModel;
            	preViewModel.backGround.setBackgroundResource(R.color.blog_tab_bar_background);
        	}
        	else{
        		viewModel.backGround.setBackgroundResource(R.color.menu_item_background);
        	}
        	
            vi.setOnClickListener(new MenuOnItemClickListener( position, viewModel ));
        }
        return vi;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
    
    private class MenuOnItemClickListener  implements View.OnClickListener {           
        private int mPosition;
        private MenuViewModel viewModel;
 
        MenuOnItemClickListener(int position, MenuViewModel _viewModel){
            mPosition = position;
            viewModel = _viewModel;
        }
         
        @Override
        public void onClick(View arg0) {
        	// Relies on the selected row having been bound at least once so that preViewModel is
        	// set. The recolouring runs even when the tapped row is already selected.
        	preViewModel.backGround.setBackgroundResource(R.color.menu_item_background);
        	viewModel.backGround.setBackgroundResource(R.color.blog_tab_bar_background);
            preViewModel = viewModel;

        	BlogActivity sct = (BlogActivity) activity;
        	
        	// Example: with curPostion 0, tapping row 3 sets curPostion to 3 and calls
        	// menuOnItemClick(3). Tapping row 3 again only recolours and sends nothing.
        	if(mPosition != curPostion)
        	{
        		curPostion = mPosition;
        		sct.menuOnItemClick(mPosition);
        	}

        }   
    }
}
