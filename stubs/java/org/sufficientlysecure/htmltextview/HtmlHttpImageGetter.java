// Stand-in for html-textview (org.sufficientlysecure, not served): loads an <img> over HTTP off the main thread and shows it in the TextView when it has come.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;

    public HtmlHttpImageGetter(TextView textView) {
        container = textView;
    }

    /**
     * Returns an empty drawable at once; the loaded image fills it later and the text is set
     * again so its lines make room. An image that can't be loaded stays empty.
     */
    @Override
    public Drawable getDrawable(final String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        new Thread(() -> {
            try (InputStream in = new URL(source).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    container.post(() -> {
                        drawable.addLevel(1, 1, new BitmapDrawable(container.getResources(), bitmap));
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        drawable.setLevel(1);
                        container.setText(container.getText());
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return drawable;
    }
}
