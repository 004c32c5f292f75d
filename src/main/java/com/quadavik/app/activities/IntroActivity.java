package com.quadavik.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quadavik.app.R;
import com.quadavik.app.util.URLs;

/**
 * Welcome screen for users without a token: log in, register, and the terms and privacy pages.
 */
public class IntroActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, LoginActivity.class));
			}
		});

		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this, SignupActivity.class));
			}
		});

		findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPage(URLs.getAPIURL_Terms(), getString(R.string.intro_terms));
			}
		});

		findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPage(URLs.getAPIURL_Privacy(), getString(R.string.intro_privacy));
			}
		});
	}

	void openPage(String url, String headline) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("headline", headline);
		startActivity(intent);
	}
}
