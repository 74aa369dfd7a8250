/*
 * A Robolectric test of the web page screen. It is started with a page URL and a list of link URLs
 * and must load the first page. After its Links button is tapped it must list both links, and
 * clicking the second row must load that page.
 */
package com.cyratia.activity;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void linksOpenTheChosenPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/a.html")
                .putExtra("urls", new String[] { "http://127.0.0.1/a.html", "http://127.0.0.1/b.html" });
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1/a.html", shadowOf(a.webView).getLastLoadedUrl());
        ((LinearLayout) a.webView.getParent()).getChildAt(0).performClick(); // Links
        ListView rows = find(dialog(), ListView.class, 0);
        assertEquals(2, rows.getCount());
        // Row 1 is the second entry of the urls extra.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("http://127.0.0.1/b.html", shadowOf(a.webView).getLastLoadedUrl());
    }
}
