/*
 * Adapts a list of Data_events into list rows, one row per element of the list, which is held by
 * reference. getView inflates or reuses a row. It then fills the row with the title, a formatted
 * creation time, a distance in metres or kilometres and a category icon chosen from the event
 * type. The picture link goes to one ImageLoader, which the adapter creates once and all rows
 * share.
 */
package imagehandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtatro.maptell.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import methods.Data_events;

public class CLV_event_list extends BaseAdapter {
	 
    Context context;
    ArrayList<Data_events> data;
    public ImageLoader imageLoader; 
    DecimalFormat decf;
 
    public CLV_event_list(Context context, ArrayList<Data_events> data) {
        this.context = context;
        this.data = data;
        imageLoader = new ImageLoader(this.context);
        // The pattern keeps at most two fraction digits and drops trailing zeros, so 850.456
        // prints as 850.46 and 2.50 as 2.5.
        decf = new DecimalFormat("##.##");
    }
 
    @Override
    public int getCount() {
        return data.size();
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Data_events at that position.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.clv_event_list, null);
        }
 
	        ViewHolder holder = new ViewHolder();
	        holder.img_elist = (ImageView) vi.findViewById(R.id.img_elist);
	        holder.img_cat = (ImageView) vi.findViewById(R.id.img_cat);
	        holder.txt_elist = (TextView) vi.findViewById(R.id.txt_elist);
	        holder.txt_distance = (TextView) vi.findViewById(R.id.txt_distance);
	        holder.txt_timeStamp = (TextView) vi.findViewById(R.id.txt_timestamp);
	        
	        // The parsed value is scaled by 1000 into the milliseconds Date expects, so "60"
	        // becomes 60000 ms; a non-numeric string makes parseLong throw.
	        long long_mill = Long.parseLong(data.get(position).getDatetime());
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm");
			Date resultdate = new Date(long_mill * 1000);
			holder.txt_timeStamp.setText(sdf.format(resultdate));
			
			holder.txt_elist.setText(data.get(position).getTitle());
			double km = data.get(position).getDistance();
			// Only values above 1000 are switched to kilometres: 1534.2 shows as 1.53 km, while
			// exactly 1000 stays 1000 m.
			if(km>1000){
				km = km/1000;
				holder.txt_distance.setText(decf.format(km)+" km" );
			}else{
				holder.txt_distance.setText(decf.format(km)+" m" );
			}
			
			// Matching is exact and case-sensitive, and getType must not be null.
			if(data.get(position).getType().equals("Social")){
	        	 holder.img_cat.setImageResource(R.drawable.social_icon);
	         }else if (data.get(position).getType().equals("Sports")){
	        	 holder.img_cat.setImageResource(R.drawable.sport_icon);
	         } else if (data.get(position).getType().equals("Educational")){
	        	 holder.img_cat.setImageResource(R.drawable.edu_icon);
	         } else if (data.get(position).getType().equals("Fun")){
	        	 holder.img_cat.setImageResource(R.drawable.fun_icon);
	         } 
			
			ImageView image= holder.img_elist;
			// Loading is delegated to the shared ImageLoader with the event's link and this row's
			// image view.
			imageLoader.DisplayImage(data.get(position).getLink(), image,1);
			Log.v("Link Image",data.get(position).getLink());
			vi.setTag(holder);
	    
        return vi;
    }
    
    public static class ViewHolder {
		ImageView img_elist,img_cat;
	    TextView txt_elist,txt_distance,txt_timeStamp;  
	}

 
}
