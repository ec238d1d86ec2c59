package com.galtatro.maptell;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chat rows: the message and its time. Own messages ("tohim", or a history row from
 * Consts.MyEmail) sit on the right in green, the others on the left in white.
 */
public class CustomMessagesAdapter extends ArrayAdapter<MessagesHolder> {

	public CustomMessagesAdapter(Context context, int resource, ArrayList<MessagesHolder> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(getContext()).inflate(R.layout.message_row, parent, false);
		MessagesHolder mh = getItem(position);
		TextView txt_msg = (TextView) vi.findViewById(R.id.txt_msg);
		TextView txt_time = (TextView) vi.findViewById(R.id.txt_time);
		txt_msg.setText(mh.getMessage());
		txt_time.setText(mh.getDatetime());

		boolean mine = "tohim".equals(mh.getToWhome()) || Consts.MyEmail.equals(mh.getToWhome());
		((LinearLayout) vi).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
		txt_msg.setBackgroundColor(mine ? 0xFFC8E6C9 : Color.WHITE);
		return vi;
	}
}
