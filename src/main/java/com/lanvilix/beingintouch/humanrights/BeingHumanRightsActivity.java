/*
 * Shows rights topics from the "wsListTopics" service as an expandable list, with one group per
 * topic and that topic's sub-topics underneath. The first load waits until the user has accepted a
 * disclaimer, and the acceptance is remembered in preferences. loadTopics sends the request with
 * code 1, and onResponse parses the reply with Gson into groupTitles, topicItems and allItems. The
 * search toolbar filters allItems locally and swaps the expandable list for a flat result list;
 * cancelling swaps the two back. Pull-to-refresh calls loadTopics without the loading dialog.
 */
package com.lanvilix.beingintouch.humanrights;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.adapters.RightsExpandableListAdapter;
import com.lanvilix.beingintouch.adapters.RightsSearchAdapter;
import com.lanvilix.beingintouch.model.topic.TopicResponse;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BeingHumanRightsActivity extends BaseActivity implements
		OnClickListener, ApiCodeResponseListener {
	LinearLayout contentLayout;
	private ExpandableListView rightsListView;
	private ListView searchListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView cancelButton, emptyView;
	private EditText searchEditText;
	private ImageView searchIcon;
	private Toolbar toolbar, searchToolbar;
	private Dialog progressDialog;
	private Context context;
	private List<String> groupTitles = new ArrayList<>();
	private RightsExpandableListAdapter rightsAdapter;
	/**
	 * Sub-topic lists are keyed by topic name, so if two topics share a name the later list
	 * replaces the earlier one, while groupTitles still holds both titles.
	 */
	private HashMap<String, List<TopicResponse.SubTopic>> topicItems = new HashMap<>();
	/**
	 * Holds every topic's sub-topics, in response order, in one flat list. Search scans only this
	 * list, so it is empty until a response parses.
	 */
	private ArrayList<TopicResponse.SubTopic> allItems = new ArrayList<>();
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_human_rights);
		initViews();
		// This must be set before showDisclaimer, which builds its Dialog from context. Moving it
		// below the check would give the Dialog a null context.
		context = this;
		// Any stored value counts as agreement; only a missing preference, returned as the null
		// default, brings up the disclaimer.
		if (PrefsUtils
				.readString(getString(R.string.prefAgreeDisclaimer), null) == null)
			showDisclaimer();
		else {
			loadTopics(true);
		}
	}

	/**
	 * show is true for the first load and false for pull-to-refresh, where the swipe indicator
	 * already shows progress. Without a network it stops both indicators and shows a toast.
	 * Otherwise the result arrives later in onResponse or onError.
	 */
	private void loadTopics(final Boolean show) {
		if (show && !isFinishing()) {
			progressDialog = AppUtils.createLoadingDialog(this);
			progressDialog.show();
		}
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			swipeRefreshLayout.setRefreshing(false);
			// progressDialog can be null here when show was false and no earlier load created one.
			if (!isFinishing() && progressDialog != null
					&& progressDialog.isShowing())
				progressDialog.dismiss();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.msg_internet_not_available),
					Toast.LENGTH_SHORT).show();
		} else {
			// Request code 1 comes back in onResponse, whose switch handles only that code.
			ApiClient.create().postWithCode(this, "wsListTopics",
					null, 1);
		}
	}

	private void initViews() {
		setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar),
				getString(R.string.dashboard_human_rights).toUpperCase());
		rightsListView = (ExpandableListView) findViewById(R.id.expandablelstview_rights);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.rights_srl);
		searchListView = (ListView) findViewById(R.id.searchlstview_rights);
		contentLayout = (LinearLayout) findViewById(R.id.ll);
		toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		emptyView = (TextView) findViewById(R.id.txtviewempty);
		if (toolbar != null) {
			toolbar.setBackgroundColor(Color.TRANSPARENT);
			toolbar.findViewById(R.id.action_bar_iv_left)
					.setOnClickListener(this);
		}

		searchToolbar = (Toolbar) findViewById(R.id.my_search_toolbar);
		cancelButton = (TextView) findViewById(R.id.actionbar_cancel);
		searchIcon = (ImageView) findViewById(R.id.action_bar_iv_search);
		searchEditText = (EditText) findViewById(R.id.actionabr_search_et);
		searchIcon.setVisibility(View.VISIBLE);
		searchIcon.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		cancelButton.setTypeface(app.fontLight);

		searchEditText.setTypeface(app.fontLight);

		emptyView.setTypeface(app.fontRegular);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadTopics(false);
			}

		});

		// Handles the keyboard's search action. An empty query is ignored but still reported as
		// handled, and other actions return false so default handling runs.
		searchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (!searchEditText.getText().toString()
									.equalsIgnoreCase("")) {
								rightsListView.setVisibility(View.GONE);
								swipeRefreshLayout.setVisibility(View.GONE);
								emptyView.setVisibility(View.GONE);
								AppUtils.hideKeyboard(BeingHumanRightsActivity.this);
								ArrayList<TopicResponse.SubTopic> searchItems = new ArrayList<>();
								// Both the query and the fields are lower-cased, so matching
								// ignores case. For example, "Free" becomes "free" and matches a
								// sub-topic named "Freedom of Speech".
								String strSearch = searchEditText.getText()
										.toString().toLowerCase();
								for (TopicResponse.SubTopic item : allItems) {
									if (item.getSubTopicDescText()
											.toLowerCase().contains(strSearch)
											|| item.getSubTopicName()
													.toLowerCase()
													.contains(strSearch)) {
										searchItems.add(item);
									}
								}

								// Matches replace the hidden expandable list with a flat list. No
								// matches show the empty view with the no-results text instead.
								if (searchItems.size() > 0) {
									searchListView.setVisibility(View.VISIBLE);
									searchListView
											.setAdapter(new RightsSearchAdapter(
													BeingHumanRightsActivity.this,
													searchItems, strSearch));
								} else {
									searchListView.setVisibility(View.GONE);
									emptyView.setVisibility(View.VISIBLE);
									emptyView.setText(R.string.no_search_data);
								}

							}
							handled = true;
						}
						return handled;
					}
				});
	}

	/**
	 * The dialog cannot be cancelled, so the back key cannot skip it. Agree saves the marker and
	 * starts the first load with the loading dialog; Cancel closes the activity without loading.
	 */
	private void showDisclaimer() {
		final Dialog disclaimerDialog = new Dialog(context);
		disclaimerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		disclaimerDialog.setContentView(R.layout.popup_disclaimer);
		disclaimerDialog.setCancelable(false);
		TextView disclaimerTextView = (TextView) disclaimerDialog
				.findViewById(R.id.disclaimer_text_view);
		TextView agreeTextView = (TextView) disclaimerDialog
				.findViewById(R.id.txt_agree);
		TextView cancelTextView = (TextView) disclaimerDialog
				.findViewById(R.id.txt_cancel);
		agreeTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				PrefsUtils.saveString(
						getString(R.string.prefAgreeDisclaimer), "Agree");
				disclaimerDialog.dismiss();
				loadTopics(true);
			}
		});

		cancelTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				disclaimerDialog.dismiss();
				finish();
			}
		});

		agreeTextView.setTypeface(app.fontRegular);
		cancelTextView.setTypeface(app.fontRegular);
		disclaimerTextView.setTypeface(app.fontRegular);
		WindowManager.LayoutParams lp = disclaimerDialog.getWindow()
				.getAttributes();
		lp.dimAmount = 0.8f;
		disclaimerDialog.getWindow().setAttributes(lp);
		disclaimerDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		disclaimerDialog.show();
	}

	/**
	 * Only clears the indicators; whatever list is already showing stays as it was.
	 */
	@Override
	public void onError(VolleyError error) {
		swipeRefreshLayout.setRefreshing(false);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onResponse(String response, int code) {
		swipeRefreshLayout.setRefreshing(false);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		switch (code) {
		case 1:
			// New collections are created rather than cleared. The adapter on screen keeps the old
			// lists, so a failed parse leaves the previous topics visible, but search finds
			// nothing until a reply parses.
			groupTitles = new ArrayList<>();
			topicItems = new HashMap<>();
			allItems = new ArrayList<>();
			try {
				Gson gson = new Gson();
				TopicResponse topicResponse = gson.fromJson(response,
						TopicResponse.class);
				// Status 1 fills the list. Statuses -10, -11 and -12 show the logout dialog with
				// the server's message. Status -1 changes nothing, and any other status only sets
				// the empty view's text, leaving its visibility as it is.
				if (topicResponse.response.status == 1) {
					for (int i = 0; i < topicResponse.getResponse().getTopics()
							.size(); i++) {
						groupTitles
								.add(topicResponse.getResponse().getTopics()
										.get(i).getTopicName());
						topicItems.put(
								topicResponse.getResponse().getTopics().get(i)
										.getTopicName(),
								topicResponse.getResponse().getTopics().get(i)
										.getSubTopics());

						allItems.addAll(topicResponse.getResponse()
								.getTopics().get(i).getSubTopics());
					}

					rightsAdapter = new RightsExpandableListAdapter(
							getApplicationContext(), this, groupTitles,
							topicItems);
					rightsListView.setAdapter(rightsAdapter);

					int count = rightsAdapter.getGroupCount();
					// Expands every group, indexes 0 to count-1, so all sub-topics are visible at
					// once.
					for (int i = 1; i <= count; i++) {
						rightsListView.expandGroup(i - 1);
					}
				} else if (topicResponse.response.status == -10
						|| topicResponse.response.status == -11
						|| topicResponse.response.status == -12) {
					AppUtils.showLogoutDialog(this,
							topicResponse.response.message);
				} else if (topicResponse.response.status != -1) {
					emptyView.setText(R.string.no_rights_data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.action_bar_iv_left)
			onBackPressed();

		if (view.getId() == R.id.action_bar_iv_search) {
			searchToolbar.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.GONE);
			// Opening search clears the previous query but leaves the earlier results list until
			// the next search or cancel.
			searchEditText.setText("");
			searchEditText.requestFocus();
			AppUtils.showKeyboard(searchEditText, this);
		}

		// Cancel restores the toolbar and expandable list and hides both search result views,
		// whatever state the last search left.
		if (view.getId() == R.id.actionbar_cancel) {
			searchToolbar.setVisibility(View.GONE);
			toolbar.setVisibility(View.VISIBLE);
			rightsListView.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			AppUtils.hideKeyboard(this);
		}
	}
}
