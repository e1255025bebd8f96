/*
 * Lists SubTopic search results in a ListView, each row showing the sub-topic name, and opens
 * BeingHumanRightsDetailActivity on tap. The detail screen receives the name, the description and
 * the search text this adapter was built with. Rows reuse the rights child layout and take their
 * font from the SKApp application object.
 */
package com.lanvilix.beingintouch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.model.topic.TopicResponse.SubTopic;
import com.lanvilix.beingintouch.humanrights.BeingHumanRightsDetailActivity;

import java.util.ArrayList;

public class RightsSearchAdapter extends BaseAdapter{

	ArrayList<SubTopic> items;
	Context context;
	String searchText;
	private SKApp app;
	public RightsSearchAdapter(Context context,ArrayList<SubTopic> items,String strSearch){
		this.items = items;
		this.context = context;
		this.searchText = strSearch;
		app = (SKApp)this.context.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position returns null here and 0 from getItemId; the list is read directly through
		// items instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Recycled rows keep their layout, while the text and click handler are set again on every
		// call with the current position.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_child_rights, null);
		}
			
		TextView txtlistChild = (TextView) convertView
				.findViewById(R.id.header_txt_child);
		
		txtlistChild.setText(items.get(position).getSubTopicName());
		txtlistChild.setTypeface(app.fontSemibold);
		// The handler casts context to Activity, so the adapter must be built with an Activity;
		// the constructor still reaches SKApp through getApplicationContext.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,BeingHumanRightsDetailActivity.class);
				i.putExtra("title", items.get(position).getSubTopicName());
				i.putExtra("text",items.get(position).getSubTopicDesc());
				i.putExtra("strSearch",searchText);
				((Activity) context)
						.startActivity(i);
			}
		});
		
		
		return convertView;
	}

}
