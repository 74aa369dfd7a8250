package com.cyratia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import adapter.TextArrayAdapter;
import dialogs.MessageDialog;

/**
 * Shows the web page of the extra "url". The Links button lists the extra "urls" (without it,
 * the url alone) and opens the chosen one.
 */
public class WebViewActivity extends FragmentActivity implements View.OnClickListener
{
  WebView webView;
  String[] urls;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    final String url = intent.getStringExtra("url");
    urls = intent.hasExtra("urls") ? intent.getStringArrayExtra("urls") : new String[] { url };

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final Button linksButton = new Button(this);
    linksButton.setText("Links");
    linksButton.setOnClickListener(this);
    webView = new WebView(this);
    // links open in this view, not in a browser
    webView.setWebViewClient(new WebViewClient());
    layout.addView(linksButton);
    layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);
    openUrl(url);
  }

  @Override
  public void onClick(final View view)
  {
    final MessageDialog dialog = new MessageDialog(this, "Links");
    dialog.setAdapter(new TextArrayAdapter(this, urls), new OptionClickListener(this, null, 1));
    dialog.show();
  }

  final void openUrl(final String url)
  {
    webView.loadUrl(url);
  }
}
