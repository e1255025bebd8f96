/*
 * Binds each row of the merged MediaStore cursor to a grid cell: a camera icon at position 0, and
 * Glide thumbnails for the other rows. Video cells get a play icon and a duration label in m:ss or
 * h:mm:ss form. Image cells show a tick when their path is in the activity's selectedPaths, read
 * through CustomGalleryActivity.instance.
 */
package com.lanvilix.beingintouch.customgallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppConstants;

import java.util.concurrent.TimeUnit;

/**
 * Grid cells for a MediaStore image or video cursor. The mode follows
 * AppConstants.galleryMediaType, as in the activity. Row 0 is always drawn as the camera tile.
 */
public class GalleryCursorAdapter extends ResourceCursorAdapter
{
    /**
     * Obtained once in the constructor and reused by newView for every cell.
     */
    private LayoutInflater inflater;
    /**
     * Passed by the activity so image cells never show a tick in single-select mode.
     */
    private final boolean singleSelect;

    /**
     * Flags 0 means no automatic requery and no content observer, so the grid reflects the cursor
     * as it was when queried.
     */
    public GalleryCursorAdapter(Context context, Cursor cursor, boolean singleSelect)
    {
        super(context, R.layout.gallery_item, cursor, 0);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.singleSelect = singleSelect;
    }

    /**
     * Negative input gives an empty label. For example, 3725000 ms becomes 1 h, then 125000 ms
     * left gives 2 min, then 5 s, so the label is "01:02:05". 65000 ms becomes "01:05".
     */
    @SuppressLint("DefaultLocale")
    private static String formatDuration(long duration) {
        if (duration < 0) {
            return "";
        }
        // Each unit is taken out before the next is computed, so minutes and seconds stay below
        // 60.
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration = duration - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration = duration - TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        // The hours field appears only for clips of an hour or more.
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Holds the cell's four child views for a single bind. bindView fills a new one on every call.
     */
    private class ViewHolder
    {
        private ImageView thumbnail, videoIcon, selectedMark;
        private TextView durationText;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
        // The views are looked up again on every bind, since the holder is not stored on the view.
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (ImageView) v.findViewById(R.id.imgQueue);
        holder.videoIcon = (ImageView) v.findViewById(R.id.video_icon);
        holder.selectedMark = (ImageView) v.findViewById(R.id.imgQueueMultiSelected);
        holder.durationText = (TextView) v.findViewById(R.id.txt_duration);
        // The first cursor row is the blank row the activity puts in front for the camera icon.
        if(cursor.getPosition() == 0){
            // Recycled cells can land at position 0, so every overlay is hidden explicitly.
            Glide.with(context).load(R.drawable.camera).into(holder.thumbnail);

            holder.videoIcon.setVisibility(View.GONE);
            holder.selectedMark.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
        }else {
            // The mode comes from the same static field the activity sets in onCreate, so it
            // matches the cursor's columns.
            if (AppConstants.galleryMediaType.equalsIgnoreCase("video")) {
                try {
                    Glide.with(context).load("file://"+cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media.DATA)))
                            .placeholder(R.drawable.no_video)
                            .into(holder.thumbnail);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.selectedMark.setVisibility(View.GONE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    // Failures reading the path or duration are caught, which leaves the cell
                    // partly bound rather than crashing the grid.
                    long duration = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media.DURATION));
                    holder.durationText.setText(formatDuration(duration));
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                String imagePath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                // The mark follows the activity's current picks.
                // Single-select never shows it.
                if(singleSelect){
                    holder.selectedMark.setVisibility(View.GONE);
                }else if(CustomGalleryActivity.instance.selectedPaths.contains(imagePath)) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                }
                else {
                    holder.selectedMark.setVisibility(View.GONE);
                }
                Glide.with(context)
                        .load("file://"+cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA)))
                        .placeholder(R.drawable.no_image)
                        .into(holder.thumbnail);
                holder.videoIcon.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cells are inflated without attaching them to the parent, so the GridView can add them
     * itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.gallery_item, parent, false);
    }
}
