// Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview.HtmlHttpImageGetter): an Html.ImageGetter that
// returns an empty drawable at once, loads the image over HTTP in the background and then shows it in the TextView.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {
    private final TextView container;
    private final String baseUrl;
    private final boolean matchParentWidth;

    public HtmlHttpImageGetter(TextView textView, String baseUrl, boolean matchParentWidth) {
        this.container = textView;
        this.baseUrl = baseUrl;
        this.matchParentWidth = matchParentWidth;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        new Thread(() -> {
            try {
                URL url = baseUrl == null || baseUrl.isEmpty() ? new URL(source) : new URL(new URL(baseUrl), source);
                Bitmap bitmap;
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) return;
                final Bitmap loaded = bitmap;
                container.post(() -> show(urlDrawable, loaded));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return urlDrawable;
    }

    private void show(UrlDrawable urlDrawable, Bitmap bitmap) {
        Drawable d = new BitmapDrawable(container.getResources(), bitmap);
        float density = container.getResources().getDisplayMetrics().density;
        int width = (int) (bitmap.getWidth() * density), height = (int) (bitmap.getHeight() * density);
        int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if ((matchParentWidth || width > available) && available > 0) {
            height = height * available / Math.max(1, width);
            width = available;
        }
        d.setBounds(0, 0, width, height);
        urlDrawable.setBounds(0, 0, width, height);
        urlDrawable.drawable = d;
        // setting the text again makes the TextView lay out with the new image size
        container.setText(container.getText());
    }

    private static class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }
    }
}
