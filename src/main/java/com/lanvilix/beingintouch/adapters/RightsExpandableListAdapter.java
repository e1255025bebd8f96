/*
 * Feeds an ExpandableListView with group titles and, under each title, SubTopic children looked up
 * by that title in a map. Group rows show a plus or minus icon according to expansion state, and
 * hide the icon when the group has no children. Child rows show the sub-topic name and, when
 * tapped, open BeingHumanRightsDetailActivity with its name and description. Two contexts are
 * kept: context inflates views and must be the SKApp object itself, while activity starts the
 * detail screen and must be an Activity.
 */
package com.lanvilix.beingintouch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.model.topic.TopicResponse.SubTopic;
import com.lanvilix.beingintouch.humanrights.BeingHumanRightsDetailActivity;

import java.util.HashMap;
import java.util.List;

public class RightsExpandableListAdapter extends BaseExpandableListAdapter{
	private Context context,activity;
	private List<String> groups;
	/**
	 * Keys are the titles held in groups. Every title needs an entry, because the child lookups
	 * call get and size on the result without a null check.
	 */
	private HashMap<String, List<SubTopic>> childrenByGroup;
	public SKApp app;

	public RightsExpandableListAdapter(Context context,Context activity,
			List<String> groups,
			HashMap<String, List<SubTopic>> childrenByGroup) {
		this.context = context;
		// The context itself is cast, not its application context, so passing an Activity here
		// throws ClassCastException.
		app = (SKApp)context;
		this.activity = activity;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the sub-topic name rather than the SubTopic, which is why getChildView casts the
		// result to String.
		return this.childrenByGroup.get(this.groups.get(groupPosition))
				.get(childPosition).getSubTopicName();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		final String childText = (String) getChild(groupPosition, childPosition);

		// A recycled row keeps its inflated layout, but text, font and click handler are set again
		// on every call, so it always reflects the current child.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_child_rights, null);
		}

		TextView txtlistChild = (TextView) convertView
				.findViewById(R.id.header_txt_child);
		txtlistChild.setTypeface(app.fontSemibold);
				
		txtlistChild.setText(childText);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,BeingHumanRightsDetailActivity.class);
				i.putExtra("title", childText);
				// The description is looked up again at click time with the captured positions, so
				// it comes from the map as it is when the row is tapped.
				i.putExtra("text",childrenByGroup.get(groups.get(groupPosition)).get(childPosition).getSubTopicDesc());
				((Activity)activity).startActivity(i);
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws NullPointerException when the map has no entry for this group's title.
		return this.childrenByGroup.get(this.groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_header_rights, null);
		}

		TextView txtHeader = (TextView) convertView
				.findViewById(R.id.header_txt);
		txtHeader.setText(headerTitle);
		txtHeader.setTypeface(app.fontSemibold);
		ImageView imgHeader = (ImageView)convertView.findViewById(R.id.header_img);
		// INVISIBLE rather than GONE keeps the icon's space in the row for groups with zero
		// children.
		if(getChildrenCount(groupPosition)<=0){
			imgHeader.setVisibility(View.INVISIBLE);
		}else{
			// For example, an expanded group with three children shows ic_minus, and the same
			// group collapsed shows ic_plus. Both branches set VISIBLE again because a recycled
			// header may have had its icon hidden.
			if (isExpanded) {
				imgHeader.setVisibility(View.VISIBLE);
				imgHeader.setImageResource(R.drawable.ic_minus);
			} else {
				imgHeader.setVisibility(View.VISIBLE);
				imgHeader.setImageResource(R.drawable.ic_plus);
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
