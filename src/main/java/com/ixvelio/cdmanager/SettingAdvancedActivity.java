/*
 * Shows the advanced preference screen by reusing SettingActivity with its own title and XML.
 */
package com.ixvelio.cdmanager;

/**
 * SettingAdvancedActivity
 *
 * クラス概要  :　詳細設定アクティビティクラス
 * フォルダの表示件数、フォルダ内のCD数の表示、バーコードリーダーの種別。
 * MainActivity は戻ったとき（REQUEST_SETTING_ADV）にこの3項目を読み直す。
 */
public class SettingAdvancedActivity extends SettingActivity {

	/**
	 * These assignments run after the superclass field initializers, so they are in place by
	 * onCreate.
	 */
	public SettingAdvancedActivity() {
		titleRes = R.string.setting_advanced_title;
		prefsRes = R.xml.setting_advanced;
	}
}
