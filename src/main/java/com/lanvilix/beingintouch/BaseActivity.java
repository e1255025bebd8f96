/*
 * Base class for activities: onCreate caches the application object in app, onResume stores the
 * resumed activity in the static current field, and setToolbarTitle sets a toolbar's title text in
 * the app's semibold typeface.
 */
package com.lanvilix.beingintouch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class BaseActivity extends AppCompatActivity {
    public SKApp app;

    public static BaseActivity current;

    public void setToolbarTitle(Toolbar toolbar, String text) {
        TextView tv = (TextView) toolbar.findViewById(R.id.actionbar_title);
        tv.setTypeface(((SKApp) getApplicationContext()).fontSemibold);
        tv.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SKApp) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps pointing at the last resumed activity; nothing here clears it.
        current = this;
    }

    public interface Callback {
        public void onDone();
    }
}
