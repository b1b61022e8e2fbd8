/*
 * Hosts a preference screen whose title and XML resource come from the titleRes and prefsRes
 * fields, so a subclass only sets those fields. onCreate applies the title and, on a fresh start,
 * adds SettingFragment, which reads prefsRes from its host activity.
 */
package com.ixvelio.cdmanager;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * SettingActivity
 *
 * クラス概要  :　設定アクティビティクラス
 * 値はデフォルトの SharedPreferences に文字列で保存する（読み出し側はすべて getString）。
 * MainActivity は戻ったとき（REQUEST_SETTING）と onResume で読み直す。
 */
public class SettingActivity extends AppCompatActivity {
	// 題名と設定一覧（詳細設定画面が差し替える）
	protected int titleRes = R.string.setting_title;
	protected int prefsRes = R.xml.setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(titleRes);

		// 設定画面の配置（回転時はフラグメントが復元される）
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.setting_container, new SettingFragment())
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

	// 設定一覧
	public static class SettingFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The cast requires the host to be SettingActivity or a subclass.
			setPreferencesFromResource(((SettingActivity) requireActivity()).prefsRes, rootKey);
		}
	}
}
