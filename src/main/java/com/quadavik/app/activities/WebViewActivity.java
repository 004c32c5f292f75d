/*
 * Displays a web page in a WebView with JavaScript enabled and titles the action bar from the
 * launching intent. onCreate does all the setup from the intent's extras, and the only menu item
 * handled is the Up arrow, which closes the screen.
 */
package com.quadavik.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadavik.app.R;

/**
 * Shows the page of the extra "url" under the extra "headline".
 */
public class WebViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		getSupportActionBar().setTitle(getIntent().getStringExtra("headline"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing returns to whichever screen launched this one, rather than to a
				// declared parent activity.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
