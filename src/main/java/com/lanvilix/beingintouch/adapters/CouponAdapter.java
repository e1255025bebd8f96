/*
 * Binds Coupon records to rows of a RecyclerView and asks a registered listener for more coupons
 * when the user scrolls to the list's end. The constructor attaches a scroll listener to the same
 * RecyclerView and reads its LinearLayoutManager. That listener sets the public isLoading flag,
 * and nothing in this class clears it, so further requests wait until outside code sets it back to
 * false. Each row shows the Base64-decoded coupon code and a formatted end date. A tap opens
 * either the terms screen or the coupon URL, depending on the coupon type id.
 */
package com.lanvilix.beingintouch.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.coupons.Coupons.Coupon;
import com.lanvilix.beingintouch.settings.TermsActivity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Context context;
	private ArrayList<Coupon> coupons;
	private RecyclerView recyclerView;
	private SKApp app;

	private final int normalType = 1;
	/**
	 * Set to true by the scroll listener when the end is reached, which blocks any further request
	 * until it is set to false from outside.
	 */
	public boolean isLoading;
	private BaseActivity.Callback loadMoreListener;
	/**
	 * Rewritten on every scroll event: the layout manager's item count and the adapter position of
	 * the last visible row.
	 */
	private int totalItemCount, lastVisibleItem;


	public CouponAdapter(final Context context, final RecyclerView recyclerView, ArrayList<Coupon> items){
		coupons = items;
		this.context = context;
		this.recyclerView = recyclerView;
		app = (SKApp) context.getApplicationContext();
		// The cast requires the RecyclerView to already have a LinearLayoutManager, or a subclass
		// of it, set before this adapter is built.
		final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		// Asks the listener for more items once, when the list is scrolled near its end.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
					totalItemCount = layoutManager.getItemCount();
					lastVisibleItem = layoutManager.findLastVisibleItemPosition();

				// The end counts as reached when the last visible position is the final one. For
				// example, with 10 items and position 9 visible, 10 <= 10 holds. With an empty
				// list, findLastVisibleItemPosition gives -1 and 0 <= 0 also holds.
				if(!isLoading && (totalItemCount <= lastVisibleItem + 1)){
					isLoading = true;
					// isLoading is already true at this point, but the listener is only called
					// when the last visible position is above 0, so the empty and single-row cases
					// set the flag without asking for more.
					if(lastVisibleItem > 0){
						if(loadMoreListener != null)
							loadMoreListener.onDone();
					}
				}

			}
		});
	}
		
	/**
	 * Parses a yyyy-MM-dd string in the default locale. If parsing fails, the stack trace is
	 * printed and d stays null when it is handed to formatDate.
	 */
	private String formatDateString(String date) {
		Date d = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return formatDate(d);
	}
	
	private String formatDate(Date dateTime) {
		Calendar c = Calendar.getInstance();
		c.setTime(dateTime);
		// The output is a two-digit day, the full month name in the default locale, a literal
		// comma and a four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM',' yyyy");
		String formattedDate = sdf.format(dateTime);
		return formattedDate;
	}

	@Override
	public int getItemCount() {
		return coupons.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_coupan_list, parent, false);
		return new CouponViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		// onCreateViewHolder only creates CouponViewHolder, so this check passes for every row.
		if(viewHolder instanceof CouponViewHolder){
			CouponViewHolder holder = (CouponViewHolder)viewHolder;

			holder.titleText.setText(coupons.get(position).getTopDesc().trim());

			// The coupon code arrives Base64-encoded, and the decoded bytes are read as UTF-8
			// text. Input that is not valid Base64 makes Base64.decode throw
			// IllegalArgumentException.
			byte[] data = Base64.decode(coupons.get(position).getCouponCode(), Base64.DEFAULT);
			try {
				String text = new String(data, "UTF-8");
				holder.codeText.setText(text);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Type id "1", compared without regard to case, gets the HTML footer from resources,
			// whose tap opens TermsActivity. Every other type shows its own bottom text and opens
			// the coupon URL when the row is tapped.
			if (coupons.get(position).getCouponTypeId().equalsIgnoreCase("1")) {
				holder.clickText.setVisibility(View.GONE);
				holder.clickImage.setVisibility(View.GONE);
				// Holders are recycled, so the row click is cleared here; otherwise a row that
				// last showed a URL coupon would still open that URL.
				holder.mainLayout.setOnClickListener(null);
				holder.bottomText.setText(Html.fromHtml(context.getResources().getString(R.string.khandaan_footer)));
				holder.bottomText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, TermsActivity.class);
						intent.putExtra(context.getString(R.string.comeFrom), context.getString(R.string.dashboard_khandaan));
						context.startActivity(intent);
					}
				});
			} else {
				holder.bottomText.setText(coupons.get(position).getBottomDesc().trim());
				holder.clickText.setVisibility(View.VISIBLE);
				// Unsets clickable, which the type "1" branch turns on through setOnClickListener,
				// so a recycled row's footer no longer handles taps.
				holder.bottomText.setClickable(false);
				holder.clickImage.setVisibility(View.VISIBLE);
				holder.mainLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// position is captured when the row is bound, so the tap reads the coupon
						// at that index when the click happens.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(coupons.get(position).getCouponUrl()));
						context.startActivity(i);
					}
				});
			}
			holder.validText.setText(context.getResources().getString(R.string.valid_upto)+formatDateString(coupons.get(position).getEndDate()));

			// Reads the first image entry, so every coupon needs at least one item in
			// getCouponImage.
			String url = coupons.get(position).getCouponImage().get(0).getImageThumbUrl();

			// A null or empty thumbnail URL skips Picasso and shows the default photo directly.
			if(null != url && url.length() > 0)
				loadImage(url, holder.couponImage, R.drawable.default_photo);
			else
				holder.couponImage.setImageResource(R.drawable.default_photo);
		}
	}
	
	
	
	/**
	 * Views are looked up and fonts from SKApp applied once, when the holder is created. Binding
	 * then only changes text, visibility and click handlers.
	 */
	private class CouponViewHolder extends RecyclerView.ViewHolder{

		private TextView couponCodeText,codeText;
		private TextView titleText;
		private ImageView couponImage,clickImage;
		private TextView bottomText;
		private TextView clickText;
		private LinearLayout mainLayout;
		private TextView validText;
		
		CouponViewHolder(View v){
			super(v);
			mainLayout = (LinearLayout) v.findViewById(R.id.coupon_main_rl);
			clickText = (TextView) v.findViewById(R.id.click_tv);

			titleText = (TextView) v.findViewById(R.id.header_txt);
			couponCodeText = (TextView) v.findViewById(R.id.code_coupon);
			codeText = (TextView) v.findViewById(R.id.code_txt);
			validText = (TextView) v.findViewById(R.id.txt_valid);
			couponImage = (ImageView) v.findViewById(R.id.coupon_img);
			bottomText = (TextView) v.findViewById(R.id.bottom_txt);
			clickImage = (ImageView)v.findViewById(R.id.click_iv);

			clickText.setTypeface(app.fontBold);
			titleText.setTypeface(app.fontRegular);
			couponCodeText.setTypeface(app.fontRegular);
			codeText.setTypeface(app.fontSemibold);
			validText.setTypeface(app.fontLight);
			bottomText.setTypeface(app.fontLight);
		}
	}

	// Starts the load again each time it fails.
	private void loadImage(final String url, final ImageView imageView, final int placeholder) {
		// The placeholder stays in the ImageView while each attempt runs.
		Picasso.with(context).load(url).placeholder(placeholder).into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				loadImage(url, imageView, placeholder);
			}
		});
	}

	/**
	 * This listener is invoked from the scroll listener in the constructor.
	 */
	public void setLoadMoreListener(BaseActivity.Callback listener){
		loadMoreListener = listener;
	}
}
