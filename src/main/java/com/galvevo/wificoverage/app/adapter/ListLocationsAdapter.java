/*
 * Shows a list of CordinateAverage records as rows, each with network name, hardware address,
 * place, count, a two-decimal distance and a security label. setItems keeps the caller's list by
 * reference, so rows show whatever that list holds when they are drawn. A null or empty list gives
 * no rows. getView inflates a row only when no recycled view is passed in, and caches its text
 * views in a ViewHolder tag so later rows skip the lookups.
 */
package com.galvevo.wificoverage.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevo.wificoverage.app.R;
import com.galvevo.wificoverage.app.model.CordinateAverage;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ListLocationsAdapter extends BaseAdapter {

	public static final String TAG = "ListGroupAdapter";
	
	/**
	 * Always prints two decimals and at least one integer digit, so 3.456 becomes "3.46" and 0.5
	 * becomes "0.50".
	 */
	NumberFormat formatter = new DecimalFormat("#0.00");
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
	
	/**
	 * May be null; every accessor checks for null or empty before indexing it.
	 */
	private List<CordinateAverage> mItems;
	private LayoutInflater mInflater;
	private String sortField = "ssid";
	
	public ListLocationsAdapter(Context context, List<CordinateAverage> listLocations) {
		super();
		setItems(listLocations);
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		int size = 0;
		if (getItems() != null && !getItems().isEmpty()) {
			size = getItems().size();
		}
		return size ;
	}

	@Override
	public CordinateAverage getItem(int position) {
		CordinateAverage item = null;
		if (getItems() != null && !getItems().isEmpty()) {
			item = getItems().get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id = position;
		if (getItems() != null && !getItems().isEmpty()) {
			CordinateAverage item = getItems().get(position);
			id = item.getId();
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A fresh row is inflated with attachToRoot false because the list attaches it itself; its
		// six text views are found once and stored in the tag.
		if (convertView == null) {
		
			convertView = mInflater.inflate(R.layout.location_list_item_view, parent, false);
			
			holder = new ViewHolder();
			holder.txt_ap_ssid = (TextView) convertView.findViewById(R.id.txt_dev_ssid);
			holder.txt_dev_bssid = (TextView) convertView.findViewById(R.id.txt_dev_bssid);
			holder.txt_dev_place = (TextView) convertView.findViewById(R.id.txt_dev_place);
			holder.txt_ap_count = (TextView) convertView.findViewById(R.id.txt_ap_count);
			holder.txt_ap_distance_min = (TextView) convertView.findViewById(R.id.txt_ap_distance_min);
			holder.txt_ap_security = (TextView) convertView.findViewById(R.id.txt_ap_security);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CordinateAverage currentItem = getItem(position);

		if (currentItem != null) {
			
			holder.txt_ap_ssid.setText(currentItem.getSsid());
			
			holder.txt_dev_bssid.setText(currentItem.getBssid());	
			
			// A null place, or any place whose text contains "null" anywhere, such as " null ", is
			// shown blank, so a recycled row never keeps an old place.
			if(  (currentItem.getPlace() != null) ){
				if(!currentItem.getPlace().trim().contains("null")){
					holder.txt_dev_place.setText("" + currentItem.getPlace());
				} else {
					holder.txt_dev_place.setText("");
				}
			} else {
				holder.txt_dev_place.setText("");
			}
			
			holder.txt_ap_count.setText(""+ currentItem.getCount());
			
			holder.txt_ap_distance_min.setText(formatter.format(currentItem.getDistance()));
			
			holder.txt_ap_security.setText(currentItem.getSecurity()); 
		
		}
	
		return convertView;
	}

	public List<CordinateAverage> getItems() {
		return mItems;
	}

	public void setItems(List<CordinateAverage> mItems) {
		this.mItems = mItems;
	}

	public String getSortField() {
		return this.sortField;
	}

	public void setSortField(String sort) {
		sortField = sort;
	}
	
	/**
	 * Caches the row's views so recycled rows skip findViewById; it only fits rows inflated from
	 * the location item layout.
	 */
	class ViewHolder
	{
		TextView txt_ap_ssid;
		TextView txt_dev_bssid;
		TextView txt_dev_place;
		TextView txt_ap_count;
		TextView txt_ap_distance_min;
		
		TextView txt_ap_security;
		
	}
	

}
