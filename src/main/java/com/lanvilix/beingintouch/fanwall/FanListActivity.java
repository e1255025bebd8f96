/*
 * Screen that lists the fans fetched by FriendWallActivity in a vertical RecyclerView. onCreate
 * inflates the layout, and initViews binds the views and hands the static FriendWallActivity.fans
 * list to a FanAdapter. That list must already be filled before this screen starts.
 */
package com.lanvilix.beingintouch.fanwall;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.adapters.FanAdapter;
import com.lanvilix.beingintouch.model.fan.Fan;

import java.util.List;

public class FanListActivity extends BaseActivity {

    private RecyclerView recyclerViewFans;

    private void showFans(List<Fan> fans) {
        FanAdapter fanAdapter = new FanAdapter(this, fans);
        recyclerViewFans.setAdapter(fanAdapter);
    }

    private void initViews() {
        recyclerViewFans = (RecyclerView) findViewById(R.id.recyclerViewFans);
        recyclerViewFans.setLayoutManager(new LinearLayoutManager(FanListActivity.this));
        findViewById(R.id.back_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The list comes from the shared static field, not from the Intent. FriendWallActivity
        // opens this screen only when that field is non-null and non-empty.
        showFans(FriendWallActivity.fans);
    }

    /**
     * Handles clicks by view id. Only imgMenu is acted on, and it closes the screen just as the
     * back arrow does.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.imgMenu:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fan_list_layout);
        initViews();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Runs on every return to the foreground, so the screen is recorded each time and not only
        // on creation.
        app.trackScreen(getString(R.string.screenFanList));
    }
}
