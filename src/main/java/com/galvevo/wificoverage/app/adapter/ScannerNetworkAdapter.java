/*
 * Lists Wi-Fi ScanResult entries as rows showing SSID, BSSID, frequency, an estimated distance,
 * signal level and a short security label taken from the capabilities string. The distance comes
 * from GlobalConstants.calculateDistance applied to level and frequency, and the level also drives
 * a progress bar. Rows are recycled through a ViewHolder tag. Open networks get a green header and
 * grey background, and other rows have those backgrounds cleared so recycled views do not keep
 * them.
 */
package com.galvevo.wificoverage.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.wificoverage.app.R;
import com.galvevo.wificoverage.app.model.GlobalConstants;

import java.text.DecimalFormat;
import java.util.List;

public class ScannerNetworkAdapter extends BaseAdapter {

	public static final String TAG = "ScannerNetworkAdapter";
	
	
	/**
	 * Keeps at most one decimal digit, so a distance of 12.34 is shown as "[12.3m]".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#.#");
	
	private List<ScanResult> mItems;
	private LayoutInflater mInflater;
	
	public ScannerNetworkAdapter(Context context, List<ScanResult> scanResults) {
		super();
		setItems(scanResults);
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
	public ScanResult getItem(int position) {
		ScanResult item = null;
		if (getItems() != null && !getItems().isEmpty()) {
			item = getItems().get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
		
			// Inflated only when no recycled view is passed in; attachToRoot is false because the
			// list attaches the row itself.
			convertView = mInflater.inflate(R.layout.scanner_item_view, parent, false);
			
			holder = new ViewHolder();
			holder.txt_ssid_name = (TextView) convertView.findViewById(R.id.txt_ssid_name);
			holder.txt_bssid_name = (TextView) convertView.findViewById(R.id.txt_bssid_name);
			holder.txt_frequency = (TextView) convertView.findViewById(R.id.txt_frequency);
			holder.txt_signal = (TextView) convertView.findViewById(R.id.txt_signal);
			holder.txt_distance = (TextView) convertView.findViewById(R.id.txt_distance);
			
			holder.txt_capabilities = (TextView) convertView.findViewById(R.id.txt_capabilities);
			
			holder.progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			
			holder.view_header = convertView.findViewById(R.id.view_header);
			
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			
			// tag the item view with widgets 
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ScanResult currentItem = getItem(position);

		if (currentItem != null) {
			
			holder.txt_ssid_name.setText(currentItem.SSID);
			
			holder.txt_bssid_name.setText(currentItem.BSSID);
			
			holder.txt_frequency.setText("["+ currentItem.frequency + " Mhz]");
			
			holder.txt_distance.setText("["+ decimalFormat.format(GlobalConstants.calculateDistance(currentItem.level, currentItem.frequency)) + "m]");
			
			// The one label is both shown in brackets and used to pick the row colouring below.
			String security = ScannerNetworkAdapter.getSecurity(currentItem.capabilities);
			
			holder.txt_capabilities.setText("["+security+"]");
			
			// Only networks classed as "Open" get the green header and grey background; a recycled
			// row of any other network has them cleared.
			if(security.equalsIgnoreCase("open")){
				holder.view_header.setBackgroundColor(Color.GREEN);
				holder.container.setBackgroundColor(Color.LTGRAY);
			} else {
				holder.view_header.setBackgroundResource(0);
				holder.container.setBackgroundResource(0);
			}
			
			// The raw level is shown in dBm, and the bar takes it shifted up by 120, so -70 dBm
			// gives progress 50.
			holder.txt_signal.setText("["+ currentItem.level + " dBm]" );
			
			// correct the level value for display on progress bar
			holder.progress_bar.setProgress(currentItem.level + 120);
		}
	
		return convertView;
	}
	
	public List<ScanResult> getItems() {
		return mItems;
	}

	public void setItems(List<ScanResult> mItems) {
		this.mItems = mItems;
	}
	
	/**
	 * Holds the row's views, including the header strip and container whose backgrounds change
	 * with security.
	 */
	class ViewHolder
	{
		TextView txt_ssid_name;
		TextView txt_bssid_name;
		TextView txt_frequency;
		TextView txt_distance;
		TextView txt_signal;
		TextView txt_capabilities;
		
		ProgressBar progress_bar;
		
		View view_header;
		
		RelativeLayout container;
	}
	
	/**
	 * Returns the first label whose substring test passes, in the order WEP, WPA-PSK, WPA2-PSK,
	 * WPA2, WPA, EAP, PSK, and "Open" when none match. Because of that order,
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives "WPA-PSK". "[WPA2-PSK-CCMP]" alone gives "WPA2-PSK",
	 * since it does not contain "WPA-PSK". An empty string gives "Open". The argument must not be
	 * null.
	 */
	static String getSecurity(String result)
	{
		return result.contains("WEP")?"WEP":
				result.contains("WPA-PSK")?"WPA-PSK":
					(result.contains("WPA2-PSK")?"WPA2-PSK":
						(result.contains("WPA2")?"WPA2":
							(result.contains("WPA")?"WPA":
								(result.contains("EAP")?"EAP.WPA_WPA2":
							(result.contains("PSK")?"PSK":"Open")))));
	}
	
	
}
