/*
 * Shows the privacy policy layout under a toolbar; its only behavior is the close button, which
 * finishes the activity and returns to the caller.
 */
package com.ixvelio.cdmanager;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * PrivacyPolicyActivity
 *
 * クラス概要  :　プライバシーポリシー表示アクティビティクラス
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.privacy_title);

		// 閉じる
		findViewById(R.id.btn_privacy_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
