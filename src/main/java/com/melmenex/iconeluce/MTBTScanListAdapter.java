/*
 * Builds list rows for peripherals, each with a name and a signal icon, and reuses recycled rows
 * through a ViewHolder kept in the view's tag. getView passes every call to getViewOptimize, which
 * picks the text, the text colour and the signal image from the alias, comState, linkState and
 * rssi.
 */
package com.melmenex.iconeluce;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MTBTScanListAdapter extends ArrayAdapter<MTBTPeripheral>
{
    /**
     * Layout inflated for each new row; it is the same id given to the superclass.
     */
    private int tvResourceId;

    public MTBTScanListAdapter(Context context, int textViewResourceId, List<MTBTPeripheral> objects)
    {
        super(context, textViewResourceId, objects);
        tvResourceId = textViewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	return getViewOptimize(position,convertView,parent);
    }
    
    /**
     * Caches the child views of a row so a recycled row skips findViewById.
     */
    private class ViewHolder {
        public TextView  name;
        public ImageView rssi;
    }
    
    public View getViewOptimize(int position, View convertView, ViewGroup parent)
    {
    	View view = null;
    	ViewHolder viewHolder;
    	
    	if (convertView == null)
    	{
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(tvResourceId, null);
	        viewHolder = new ViewHolder();
	        viewHolder.name = view.findViewById(R.id.textViewName);
	        viewHolder.rssi = view.findViewById(R.id.signalIV);
	        view.setTag(viewHolder);
    	}
    	else
    	{
    		view = convertView;
    		// A recycled view must come from this adapter, so its tag holds a ViewHolder.
    		viewHolder = (ViewHolder) view.getTag();
    	}
    	
    	MTBTPeripheral item = getItem(position);

        // Name order: the alias if it is non-empty, then the Bluetooth device name, then the fixed
        // text "bluedimm".
        if (item.alias.length() > 0) {
            viewHolder.name.setText(item.alias);
        }
        else
        {
        	if (item.peripheral != null)
        	{
                viewHolder.name.setText(item.peripheral.getName());
        	}
        	else
        	{
                viewHolder.name.setText("bluedimm");
        	}
        }

        switch (item.comState)
        {
            case MTBT_COMSTATE_OFFLINE:
            	viewHolder.name.setTextColor(Color.rgb(140, 140, 140));
                viewHolder.rssi.setImageResource(R.drawable.signal_0);
                break;
            // Online rows are black when not paired and blue when paired; offline rows are grey
            // with the empty signal icon.
            case MTBT_COMSTATE_ONLINE:
                switch (item.linkState)
                {
                    case MTBT_LINKSTATE_NOTPAIRED:
                    	viewHolder.name.setTextColor(Color.rgb(0, 0, 0));
                        break;
                    case MTBT_LINKSTATE_PAIRED:
                    	viewHolder.name.setTextColor(Color.rgb(0, 0, 255));
                        break;
                }
                // An rssi of 0 shows the empty icon, like an offline row.
                if (item.rssi == 0)
                {
                	 viewHolder.rssi.setImageResource(R.drawable.signal_0);
                }
                else
                {
	                // Thresholds are strict less-than checks. For example, -85 is not below -90
	                // but is below -80, so it shows signal_60, and -70 itself falls through to
	                // signal_100.
	                if (item.rssi < -100)
	                	 viewHolder.rssi.setImageResource(R.drawable.signal_20);
	                else if (item.rssi < -90)
	                	 viewHolder.rssi.setImageResource(R.drawable.signal_40);
	                else if (item.rssi < -80)
	                	 viewHolder.rssi.setImageResource(R.drawable.signal_60);
	                else if (item.rssi < -70)
	                	 viewHolder.rssi.setImageResource(R.drawable.signal_80);
	                else
	                	 viewHolder.rssi.setImageResource(R.drawable.signal_100);
                }
                break;
        }
       
        return view;
    }
}
