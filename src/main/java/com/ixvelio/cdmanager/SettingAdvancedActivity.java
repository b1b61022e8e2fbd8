package com.ixvelio.cdmanager;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * SettingAdvancedActivity
 *
 * クラス概要  :　詳細設定アクティビティクラス
 * フォルダの表示件数、フォルダ内のCD数の表示、バーコードリーダーの種別。
 * MainActivity は戻ったとき（REQUEST_SETTING_ADV）にこの3項目を読み直す。
 */
public class SettingAdvancedActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.setting_advanced_title);

		// 設定画面の配置（回転時はフラグメントが復元される）
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.setting_container, new SettingAdvancedFragment())
					.commit();
		}
		// 閉じる
		findViewById(R.id.btn_setting_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 詳細設定一覧
	public static class SettingAdvancedFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.setting_advanced, rootKey);
		}
	}
}
