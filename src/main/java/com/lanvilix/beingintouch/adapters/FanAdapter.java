/*
 * Shows Fan entries in a RecyclerView, each row holding the fan's full name and a profile
 * thumbnail. onCreateViewHolder delegates to createFanViewHolder, and onBindViewHolder delegates
 * to bindFan. bindFan fills the name and either loads the thumbnail through Picasso with
 * CircleTransform or falls back to the default user drawable.
 */
package com.lanvilix.beingintouch.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.model.fan.Fan;
import com.lanvilix.beingintouch.image.ImageUrls;
import com.lanvilix.beingintouch.utils.CircleTransform;

import java.util.List;

public class FanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Fan> fans;
	private Context context;

	public FanAdapter(Context context, List<Fan> fans) {
		this.fans = fans;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty, so the adapter can be built before fans are available.
		return fans != null ? fans.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createFanViewHolder(parent, viewType);
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createFanViewHolder is the only place holders are created.
		bindFan((FanViewHolder)holder, position);
    }

	public void bindFan(FanViewHolder holder, int position) {
		try {
			Fan fan = fans.get(position);
			// Java string concatenation turns a null first or last name into the text "null"
			// rather than throwing.
			holder.nameText.setText(fan.getFirstName() + " " + fan.getLastName());

			ImageUrls profileImage = fan.getImage();
			// Starts empty so that a fan without a profile image falls through to the default
			// image below.
			String imageUrl = "";
			if(null != profileImage)
				imageUrl = profileImage.getImageThumbUrl();

			if(null != imageUrl && imageUrl.length() > 0)
				Picasso.with(context).load(imageUrl).placeholder(R.drawable.default_user).error(R.drawable.default_user).transform(new CircleTransform()).into(holder.photoView);
			else
				holder.photoView.setImageResource(R.drawable.default_user);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static class FanViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        private ImageView photoView;

		public FanViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.txtFanName);
			photoView = (ImageView) itemView.findViewById(R.id.imgFan);
		}
	}

    public FanViewHolder createFanViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_fan, parent, false);
            return new FanViewHolder(itemView);
    }
}
