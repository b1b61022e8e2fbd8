/*
 * Runs the main screen of a catalogue app that keeps records with artist, title and JAN code in a
 * local SQLite store, arranged in folders and shown through MainFolderViewAdapter. A new record
 * usually starts as a barcode scan. The code is first checked against the database, then looked up
 * by an async loader against a web book API. The first hit is then either opened in
 * BookInputActivity or inserted at once with the scanner relaunched, after an optional prompt for
 * which matching folder to use. Settings, ad counters, the folder-search quota and premium points
 * all live in the default SharedPreferences `sp`, which setPreferenceDefault seeds before anything
 * reads it. Sub-screens are started with startActivityForResult, and onActivityResult routes their
 * outcomes back by request code.
 */
package com.ixvelio.cdmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixvelio.cdmanager.camera.BarcodeCaptureActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The listener interfaces let the shared click listeners created in initListener call back into
 * this activity for screen launches, edits and selections. The loader callbacks carry the
 * asynchronous web lookups, and PurchasesUpdatedListener is needed to build the billing client in
 * checkKakin.
 */
public class MainActivity extends AppCompatActivity
	implements
		NavigationView.OnNavigationItemSelectedListener,
		MainActivityClickListener.BookInputListenerInterface,
		MainActivityClickListener.BookSelectedListenerInterface,
		MainFolderViewItemClickListener.BookEdit2ListenerInterface,
		MainFolderViewItemClickListener.BookSelected2ListenerInterface,
		MainActivityClickListener.SysSearchListenerInterface,
		MainActivityClickListener.SortOptionListenerInterface,
		MainActivityClickListener.WebSearchListenerInterface,
		MainActivityClickListener.JancodeSearchListenerInterface,
		MainActivityClickListener.KhinbanSearchListenerInterface,
		MainActivityClickListener.PurchasingMngListenerInterface,
		MainActivityClickListener.ShowFaqListenerInterface,
		MainActivityClickListener.ShowFreePremiumListenerInterface,
		LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,
		PurchasesUpdatedListener
{
	// ----- アクティビティ終了コード定数 -------------------------------------
	private final int REQUEST_BOOK_SAVE = 1;		// 書籍登録アクティビティ終了コード
	/**
	 * Each request code must differ from the others, because onActivityResult picks its branch by
	 * comparing requestCode against these values one after another. REQUEST_EXTERNAL_STORAGE
	 * belongs to the permission request instead and is matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_BARCODE = 2;			// バーコード読み取りアクティビティ終了コード
	private final int REQUEST_SORT_OPTION = 3;		// ソート指定アクティビティ終了コード
	private final int REQUEST_WEB_SEARCH = 4;		// Webの書籍検索アクティビティ終了コード
	private final int REQUEST_SYS_SEARCH = 5;		// 端末の書籍検索アクティビティ終了コード
	private final int REQUEST_JANCODE_SEARCH = 6;	// JANコード取り込みアクティビティ終了コード
	private final int REQUEST_KHINBAN_SEARCH = 7;	// 品番取り込みアクティビティ終了コード
	private final int REQUEST_MNG_PURCHASING = 8;	// 購入管理アクティビティ終了コード
	private final int REQUEST_SETTING = 9;			// 設定アクティビティ終了コード
	private final int REQUEST_SETTING_ADV = 10;		// 設定（詳細設定）アクティビティ終了コード
	private final int REQUEST_PREMIUM_SERVICE = 11;	// プレミアムサービス終了コード
	private final int REQUEST_DROPBOX_BACKUP = 12;	// クラウドへバックアップアクティビティ終了コード
	private final int REQUEST_DROPBOX_RESTORE = 13;	// クラウドから復元アクティビティ終了コード
	private final int REQUEST_EXTERNAL_STORAGE = 14;//外部ストレージ利用許可

	// ----- その他定数 -------------------------------------------------------
	private static final int ADV_INC_VIEW = 1;				// 広告カウンター：画面遷移時の加算数
	/**
	 * The ad counter grows by 1 on every onResume and by 20 on every direct save in saveBook.
	 * showAdv loads an interstitial only once the counter exceeds 1000 and at least 50 records
	 * exist. For example, 40 direct saves add 800, so 201 more resumes push the counter to 1001
	 * and the next showAdv call can show an ad. All of this is skipped for users without ads.
	 */
	public static final int ADV_INC_SAVE = 20;		// 広告カウンター：データ登録時の加算数
	private static final int ADV_MIN_COUNT = 50;				// 広告表示の最小登録数
	private static final int ADV_SHOW_COUNT = 1000;				// 広告表示のカウント数
	/**
	 * For free users with more than 100 records, folder search stays on until more than 30 records
	 * have been added beyond the baseline stored in ini_value_folder_search_count.
	 */
	private static final int SEARCH_FOLDER_ADD_COUNT = 30;		// フォルダ検索モードの割り増し回数
	private static final int SEARCH_FOLDER_MAX_COUNT = 100;		// フォルダ検索モードになる数
	/**
	 * Sentinel values stored in ini_value_folder_search_count in place of a baseline count. -98
	 * means the quota has just run out and the end notice is still pending. -99 means the notice
	 * was handled, and from then on canFolderSearch returns false for free users.
	 */
	private static final int SEARCH_FOLDER_COMPLETE_STOP = -99;
	private static final int SEARCH_FOLDER_NEXT_STOP = -98;
	private static final int INTERHELP_FIRST= 1;				// 画面遷移ヘルプ：初回
	/**
	 * The two storage permissions that verifyStoragePermissions requests together before a backup
	 * or restore runs.
	 */
	private static String[] PERMISSIONS_STORAGE = {					// 外部ストレージ許可
		Manifest.permission.READ_EXTERNAL_STORAGE,					// 外部ストレージ読み出し許可
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	// 設定変更時のハンドラ
	static Handler settingChangedHandler = new Handler();
	static Handler settingAdvancedChangedHandler = new Handler();
	// 設定変更後の実行処理
	static Runnable runable = new Runnable() {@Override public void run() {}};

	// 背景色の初期値
	private final String COLOR_INI = "cream";
	// ローダーID
	private final int LOADER_ID_BARCODE = 0;		// バーコードから「楽天ブックス書籍データ照会」実行
	/**
	 * These loader ids are the switch keys in both onCreateLoader and onLoadFinished. The product
	 * lookup (id 1) only starts as a fallback, when the barcode lookup (id 0) returns no usable
	 * item.
	 */
	private final int LOADER_ID_PRODUCT = 1;		// 商品コードから「楽天ブックス書籍データ照会」実行
	private final int LOADER_ID_MESSAGE = 2;		// メッセージ確認
	/**
	 * Both keys hold yyyy/MM/dd strings that are compared through convertDateToInt.
	 * PREF_MSG_DATE_CHK limits the message query to once per day. PREF_MSG_DATE_SAVE makes sure a
	 * message dated on or before the last shown one is not opened again.
	 */
	private final String PREF_MSG_DATE_CHK = "MSG_DATE_CHK";	// メッセージ確認済日付
	private final String PREF_MSG_DATE_SAVE = "MSG_DATE_SAVE";	// メッセージ登録済日付
	// 設定（デフォルト値）
	private final String FOLDER_MAX_DEFAULT = "0";
	private final String FOLDER_COUNT_DEFAULT = "1";
	/**
	 * The reader type is stored as a string. readBarcode and the REQUEST_BARCODE branch test only
	 * for "1", the external scanner app; every other value uses the built-in camera activity.
	 */
	private final String BARCODE_READER_DEFAULT = "0";			// 内部カメラ
	private final String BARCODE_READER_AT_UPDATE = "1";		// 更新時に外部リーダーに変更
	// ヘルプ画面かアップデートのお知らせかを判別
	private final String FILE_NAME = "main.dat";
	/**
	 * Kept in a separate preferences file named by FILE_NAME, not in `sp`. initEtc uses it only
	 * for the flag that shows the first-launch help once.
	 */
	private final String PREF_HELP_SHOW = "HELP_VIEW";			// ヘルプ画面を見たかフラグ
	// アプリ評価
	private final String PREF_EVALUATE_SHOW = "EVALUATE_SHOW";	// アプリ評価 表示数
	private final String PREF_EVALUATE_NEXT = "EVALUATE_NEXT";	// アプリ評価 前回表示時の登録数
	/**
	 * Once 100 records exist, each launch counts toward EVALUATE_RUN. On the fifth counted launch
	 * the rating dialog shows, the show count becomes EVALUATE_END, and the record total is saved.
	 * After that, the dialog returns only when the total crosses into a new block of 500, as
	 * worked in showEveluatePlease.
	 */
	private final int EVALUATE_RUN = 5;						// アプリ評価 表示実行回数
	private final int EVALUATE_BOOK = 100;						// アプリ評価 表示の登録数
	private final int EVALUATE_NEXT = 500;						// アプリ評価 次回表示の登録数 (登録数はその登録数を超えた場合に表示する)
	private final int EVALUATE_END = -1;						// アプリ評価終了

	private Tracker mTracker;
	/**
	 * Only built when the stored purchase flag is still undetermined. That is why onDestroy checks
	 * it for null before ending the connection.
	 */
	private BillingClient billingClient;
	// ----- 変数や型 ---------------------------------------------------------
	private DbHelper helper = null;
	/**
	 * Used to restart each lookup loader by id. Every start destroys an existing loader first so
	 * that it picks up the new arguments.
	 */
	private LoaderManager manager = null;
	/**
	 * Holds a lookup result while the folder-choice dialog in selectFolder is open, so the dialog
	 * callback can still save it after the user picks a folder.
	 */
	ArrayList<LinkedHashMap<String, Object>> data_book;
	/**
	 * Set just before the duplicate dialog opens, because bookExistItemListener reads it when the
	 * user picks an option.
	 */
	private long existId = -1;
	/**
	 * The last JAN code sent to the barcode lookup. startBbookSearchInRakutenProduct reuses it for
	 * the fallback keyword search.
	 */
	private String janBck = "";
	/**
	 * Read by the confirm button in deleteBook, which runs after the method itself has returned.
	 */
	private long deleteId = -1;
	/**
	 * A cached record count, used by canFolderSearch, the rating prompt and the message filter. It
	 * is refreshed in onCreate, after the web, JAN and part-number screens return, and when the
	 * about box is built.
	 */
	private Integer total_count = 0;
	// SharedPreferences から取得した設定値
	private String folder_max = FOLDER_MAX_DEFAULT;
	/**
	 * Mirrors the saved settings so that the REQUEST_SETTING_ADV branch can tell whether the
	 * folder display really changed before it redraws.
	 */
	private String folder_count_method = FOLDER_COUNT_DEFAULT;
	private String barcode_reader_type = BARCODE_READER_DEFAULT;
	// 設定
	static SharedPreferences sp;
	// プログレスダイアログ
	private ProgressDialog pdialog = null;
	/**
	 * mIsNoAdv is true when a purchase was recorded. Together with premium_point > 0, it turns off
	 * ads, ad counting, the folder-search quota and its notices throughout the class.
	 */
	private boolean mIsNoAdv = false;
	private int premium_point;	// プレミアムポイント
	// AdMob
	@Nullable
	private InterstitialAd interstitialAd;
	/**
	 * Created lazily in setVisibleAdv. It stays null for users without ads, so the lifecycle
	 * methods check it for null before resuming, pausing or destroying it.
	 */
	private AdView mAdView;

	// ボタンリスナー（本クラスで利用するもの。アダプターでの利用分は別クラス参照）
	DialogInterface.OnClickListener detailItemListener =
			new DialogInterface.OnClickListener() {
				// `which` is the row position in the list that detailOnClickHandler builds. Rows
				// 0–2 exist for every element. Rows 3–6 are added only for records whose artist or
				// title is not blank, so for folders only the first three cases can be reached.
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
                        case 0:
                            // フォルダ		：フォルダ名変更
                            // 書籍		：編集
                            if (targetElement.getType() == Element.TYPE_FOLDER) {
                                changeFolderName();
                            } else {
                                editBookData(targetElement);
                            }
                            break;
						case 1:
							// フォルダ		：フォルダ削除
							// 書籍		：書籍削除
							if (targetElement.getType() == Element.TYPE_FOLDER) {
								deleteFolder();
							} else {
								deleteBook(targetElement.getId());
							}
							break;
						case 2:
							// pushElement returns how many elements are now held for moving. The
							// paste button is shown and the count reported only when that number
							// is positive.
							int select_count = viewAdapter.pushElement(targetElement);
							if (select_count > 0) {
								// 貼り付けボタン表示
								Button btn_paste = viewAdapter.getActivity().findViewById(R.id.btn_u_paste);
								btn_paste.setVisibility(View.VISIBLE);
								// トースト表示
								String msg = String.valueOf(select_count) + " "
										   + getResources().getString(R.string.msg_pop_cut_count);
								Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
							break;
						// The record's id goes along with the proposed name, so that createFolder
						// can move this record into the new folder once the folder exists.
						case 3:
							// 書籍		：作者名でフォルダ作成
							if (targetElement.getType() == Element.TYPE_BOOK) {
								// フォルダ名の生成
								String name = targetElement.getBook().artist;
								// フォルダ作成ダイアログ表示
								createFolder(name, targetElement.getId());
							}
							break;
						case 4:
							// 書籍		：タイトルでフォルダ作成
							if (targetElement.getType() == Element.TYPE_BOOK) {
								// フォルダ名の生成
								String name = targetElement.getName();
								// フォルダ作成ダイアログ表示
								createFolder(name, targetElement.getId());
							}
							break;
						case 5:
							if (targetElement.getType() == Element.TYPE_BOOK) {
								String artist = targetElement.getBook().artist;
								// An empty title asks WebSearchActivity for the artist alone. Row
								// 6 passes both the artist and the title.
								webSearchArtist(artist, "");
							}
							break;
						case 6:
							if (targetElement.getType() == Element.TYPE_BOOK) {
								String artist = targetElement.getBook().artist;
								String title = targetElement.getName();
								webSearchArtist(artist, title);
							}
							break;
					}
				}
			};

	// ロングクリックしたエレメントの保持
	private Element targetElement;
	// 登録アダプター
	private MainFolderViewAdapter viewAdapter;
	LinkedHashMap<Long, String> list_folders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar) ;
		setSupportActionBar(toolbar);
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// GoogleAnalytics-- ここから --------------------
		mTracker = ((BuseyApplication) getApplication()).getDefaultTracker();
		// GoogleAnalytics-- ここまで --------------------

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// 設定変更ハンドラの実行
		settingChangedHandler.post(runable);
		settingAdvancedChangedHandler.post(runable);
		manager = getLoaderManager();
		// Order matters here. `sp` and the default values must exist before initDb reads the saved
		// folder id, before initVisible reads folder_count_method, and before initEtc reads the
		// colour. The adapter created in initDb is in turn needed by initVisible, initListener and
		// changeColor.
		setPreferenceDefault();
		// 初期処理
		initDb();
		// 登録数取得
		total_count = helper.tblBook.getBookTotalCount();
		// On the first run, the current record count becomes the folder-search baseline. A user
		// who already has 250 records keeps folder search until the total passes 280. A fresh
		// install stores 0, which canFolderSearch handles as a special case.
		int search_count = sp.getInt("ini_value_folder_search_count", -1);
		if (search_count == -1) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_folder_search_count", total_count);
			editor.apply();
		}

		// 表示の初期化
		initVisible();
		// リスナーの設定
		initListener();
		// その他処理・動作
		initEtc();
		// Admob
		initAdView();
	    // フォルダ検索
		checkSearchFolderEnd();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics start and stop reports are paired with onStart and onStop so that each
		// visible period of this screen is tracked.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// フォルダの表示上限数
		Integer max_value = Integer.parseInt(sp.getString("ini_value_folder_max", "0"));
		TextView lbl_line_limit = findViewById(R.id.lbl_line_limit);
		if (max_value > 0){
		    String msg = getResources().getString(R.string.msg_line_limit);
		    msg = msg.replace("xxx", max_value.toString());
			lbl_line_limit.setText(msg);
			lbl_line_limit.setVisibility(View.VISIBLE);
		} else {
			lbl_line_limit.setVisibility(View.GONE);
		}

		// プレミアムポイント更新
		checkPremiumPoint();
		// 広告カウントアップ
		addAdvCounter(ADV_INC_VIEW);
		// AdMob
		if (mAdView != null) {
			// The banner only exists while ads are shown, so resume and pause are forwarded only
			// when it was created.
			mAdView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		// Ends the billing connection opened by checkKakin. This is needed only when the purchase
		// check actually ran during this activity's life.
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	// 初期値設定（デフォルト値の設定・プログラム内での利用）
	private void setPreferenceDefault() {
		// -1 means the purchase state was never recorded, which starts an asynchronous purchase
		// query. Only a value greater than 0 counts as no-ads.
		int kakin_flg = sp.getInt("ini_value_kakin_no_adv", -1);
		mIsNoAdv = (kakin_flg > 0);
		if (kakin_flg < 0) {
			checkKakin();
		}

		int point = sp.getInt("ini_value_premium_point", -1);
		if (point < 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_premium_point", 0);
			editor.apply();
			point = 0;
		}
		this.premium_point = point;

        // Barcodeリーダーのデフォルト設定
		String bdate = sp.getString("ini_value_bdate", "");
		boolean is_updated = !bdate.equals("");
		barcode_reader_type = sp.getString("ini_value_barcode_reader", "");
		if (is_updated && barcode_reader_type.equals("")) {
			// アップデート時は、リーダーのデフォルトを外部に設定する
			barcode_reader_type = BARCODE_READER_AT_UPDATE;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_barcode_reader", barcode_reader_type);
			editor.apply();
		}
		if (sp.getString("ini_value_bdate", "").equals("")) {
			// 購入日を自動入力する
			SharedPreferences.Editor editor = sp.edit();
			// "0" here means the purchase date is filled in automatically: getIniBuyDate compares
			// against "0".
			editor.putString("ini_value_bdate", "0");
			editor.apply();
		}
		if (sp.getString("ini_value_rdate", "").equals("")) {
			// 読了日は自動入力しない
			SharedPreferences.Editor editor = sp.edit();
			// "1" means the read date is left empty. getIniReadedDate fills it with today only
			// when the value is "0".
			editor.putString("ini_value_rdate", "1");
			editor.apply();
		}
		// フォルダ上限値の取得
		folder_max = sp.getString("ini_value_folder_max", "");
		if (folder_max.equals("")) {
			folder_max = FOLDER_MAX_DEFAULT;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_folder_max", folder_max);
			editor.apply();
		}
		// フォルダの登録数表示の可否
		folder_count_method = sp.getString("ini_value_folder_count", "");
		if (folder_count_method.equals("")) {
			folder_count_method = FOLDER_COUNT_DEFAULT;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_folder_count", folder_count_method);
			editor.apply();
		}
		// Barcodeリーダーの種別
		barcode_reader_type = sp.getString("ini_value_barcode_reader", "");
		if (barcode_reader_type.equals("")) {
			barcode_reader_type = BARCODE_READER_DEFAULT;
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_barcode_reader", barcode_reader_type);
			editor.apply();
		}
		// 画像サイズ
		if (sp.getString("ini_value_image_size", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_image_size", "1");
			editor.apply();
		}
		// バックアップ
		if (sp.getString("ini_value_backup_ext", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_backup_ext", "1");
			editor.apply();
		}
		if (sp.getString("ini_value_backup_folder", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_backup_folder", "0");
			editor.apply();
		}
		// 書籍保存の連続/単発
		if (sp.getString("barcode_repeat_mode", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("barcode_repeat_mode", "1");
			editor.apply();
		}
		// フォルダ検索
		if (sp.getString("folder_search_mode", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("folder_search_mode", "1");
			editor.apply();
		}
		// 広告カウンター
		String preferenceKey = getResources().getString(R.string.advPrefereceKey);
		int count = sp.getInt(preferenceKey, -1);
		if (count == -1) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(preferenceKey, 0);
			editor.apply();
		}
		// 背景色
		if (sp.getString("ini_value_color", "").equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ini_value_color", COLOR_INI);
			editor.apply();
		}
	}
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// An open drawer takes the back action first. Only with the drawer closed does the back
		// action reach the default handling.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		if (id == R.id.nav_settings) {
			// 設定
			Intent intent = new Intent(this, SettingActivity.class);
			startActivityForResult(intent, REQUEST_SETTING);
		} else if (id == R.id.nav_settings_advanced) {
			// 詳細設定
			Intent intent = new Intent(this, SettingAdvancedActivity.class);
			startActivityForResult(intent, REQUEST_SETTING_ADV);
		} else if (id == R.id.nav_premium_service) {
			// プレミアムサービス
			Intent intent = new Intent(this, PremiumActivity.class);
			startActivityForResult(intent, REQUEST_PREMIUM_SERVICE);
		} else if (id == R.id.nav_restore_to_body) {
			// 本体から復元
			restoreData();
			// These three items return before the closing step below, so the drawer is not closed
			// for them.
			return true;
		} else if (id == R.id.nav_backup_to_cloud) {
			// クラウドへバックアップ
			dropboxBackupData();
			return true;
		} else if (id == R.id.nav_restore_to_cloud) {
			// クラウドから復元
			dropboxRestoreData();
			return true;
		} else if (id == R.id.nav_privacypolicy) {
			// プライバシーポリシー
			Intent intent = new Intent(this, PrivacyPolicyActivity.class);
			startActivity(intent);
		} else if (id == R.id.nav_help) {
			// ヘルプ
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (id == R.id.nav_about_app) {
			// このアプリについて
			createAboutApp();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);	// ドロワーを閉じる
		return true;
	}

	// 呼び出したアクティビティからの戻り
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String barcode = "";
		// Result codes from BookInputActivity are matched as plain numbers. -1 is also the value
		// of Activity.RESULT_OK, while 0 (RESULT_CANCELED) matches no case. In that case msg stays
		// empty and no toast is shown.
		if (requestCode == REQUEST_BOOK_SAVE) {
			// 書籍登録・編集
			String msg = "";
			switch (resultCode) {
				case -2:
					// 登録アダプター内容の再描画
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.err_book_saving);
					break;
				case 1:
					// 登録アダプター内容の再読み込み・再描画
					viewAdapter.reloadFolder();
					msg = getResources().getString(R.string.msg_book_saved);
					showAdv();
					// フォルダ検索
                    checkSearchFolderEnd();
					break;
				// A value of 1 counts as a completed save, which is why only that case runs the ad
				// check and the folder-search quota check.
				case -1:
					msg = getResources().getString(R.string.msg_book_save_cancel);
					break;

				case 2:
					viewAdapter.reloadFolder();
					msg = getResources().getString(R.string.msg_book_deleted);
					break;
			}
			// パラメータに0文字以上のメッセージがあるときのみ表示
			if (msg.length() > 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_BARCODE) {
			// バーコード読み取り
			boolean outerReader = barcode_reader_type.equals("1");
			try {
				if (outerReader) {
					// 外部のバーコードリーダーを利用する場合
					barcode = data.getStringExtra("SCAN_RESULT");
				} else if (resultCode == Activity.RESULT_OK) {
					barcode = data.getStringExtra("Barcode");
				}
			} catch (Exception e) {
				barcode = "";
			}

			// バーコード桁数をリソースから取得
			int barcCodeLen = Integer.parseInt(getResources().getString(R.string.barcode_len));
			// An empty result means scanning has ended, so this is where the ad check and the
			// quota check run for a scan session.
			if (barcode == null || barcode.isEmpty()) {
				showAdv();
				// フォルダ検索
                checkSearchFolderEnd();
			} else if (barcode.length() == barcCodeLen) {
				// JANコードから楽天検索
				startBbookSearchInRakuten(barcode);
			} else {
				// 桁数が一致しない場合はエラーを表示
				String msg = getResources().getString(R.string.err_barcode_length_01);
				msg += String.valueOf(barcode.length());
				msg += getResources().getString(R.string.err_barcode_length_02);
				// トースト表示
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				// 連続読み取りがオンの場合はバーコードを起動
				String repeat_mode = sp.getString("barcode_repeat_mode", "");
				if (repeat_mode.equals("0")) {
					readBarcode();
				}
			}

		} else if (requestCode == REQUEST_SORT_OPTION) {
			// ソートオプション指定
			if (resultCode == 1) {
				// 登録アダプター内容の再読み込み・再描画
				viewAdapter.reloadFolder();
			}
		} else if (requestCode == REQUEST_WEB_SEARCH) {
			// WEB検索からの戻り
			try {
				// Records may have been saved on the web search screen, so the list and the cached
				// count are reloaded. Any error here is ignored so that the screen stays usable.
				viewAdapter.reloadFolderData();
				total_count = helper.tblBook.getBookTotalCount();
			} catch (Exception e) {
				// データ再読み込みエラー
			}
			if (resultCode == 1) {
				showAdv();
				// フォルダ検索
				checkSearchFolderEnd();
			}
		} else if (requestCode == REQUEST_JANCODE_SEARCH || requestCode == REQUEST_KHINBAN_SEARCH) {
			// JANコードからの書籍登録、品番からの書籍登録
			try {
				// If the result or its list is missing, the exception is swallowed. The folder is
				// still reloaded and the count refreshed just below.
				@SuppressWarnings("unchecked") ArrayList<Long> saved_ids = (ArrayList<Long>) data.getSerializableExtra("saved_ids");
				addBookAfterData(saved_ids);
			} catch (Exception e) {
				// データ再読み込みエラー
			}
			viewAdapter.reloadFolderData();
			total_count = helper.tblBook.getBookTotalCount();
			if (resultCode == 1) {
				showAdv();
				// フォルダ検索
                checkSearchFolderEnd();
			}
		} else if (requestCode == REQUEST_SYS_SEARCH) {
			// 端末検索からの戻り
			if (resultCode == Activity.RESULT_OK) {
				// Each id returned by the search screen becomes a selected record element and is
				// added to the pending selection. The list is reloaded in every case, even when
				// the search was cancelled.
				@SuppressWarnings("unchecked") ArrayList<Long> b_ids = (ArrayList<Long>) data.getSerializableExtra("edata");
				ArrayList<Element> b_elems = new ArrayList<>();
				for (Long edata : b_ids) {
					// エレメント作成
					Element e = new Element(Element.TYPE_BOOK, edata, Element.MULTI_PARENT, "", 0L, "", 0, null);
					e.setSelected(true);
					b_elems.add(e);
				}
				// 選択済みに追加
				viewAdapter.pushDatas(Element.NULL_PARENT, b_elems);
			}
			viewAdapter.reloadFolder();
		} else if (requestCode == REQUEST_MNG_PURCHASING) {
			// 購入管理
			viewAdapter.reloadFolder();
		} else if (requestCode == REQUEST_SETTING) {
			// 設定
			checkPremiumPoint();
		} else if (requestCode == REQUEST_SETTING_ADV) {
			// 詳細設定
			// フォルダ上限値の変化チェック
			String max_value = sp.getString("ini_value_folder_max", FOLDER_MAX_DEFAULT);
			// フォルダの登録数表示の可否
			String count_method = sp.getString("ini_value_folder_count", FOLDER_COUNT_DEFAULT);
			// Only a real change in the limit or the counter mode triggers a redraw, which is why
			// the old values are kept in fields.
			if (!max_value.equals(folder_max) || !count_method.equals(folder_count_method)) {
				folder_max = max_value;
				folder_count_method = count_method;
				// 再描画
				viewAdapter.setFolderCountMethod(count_method);
				setFolderCounterVisible();
			}
			// Barcodeリーダーの種別
			barcode_reader_type = sp.getString("ini_value_barcode_reader", BARCODE_READER_AT_UPDATE);
		} else if (requestCode == REQUEST_DROPBOX_RESTORE) {
			// Dropboxから復元
			if (resultCode == Activity.RESULT_CANCELED) {
				// On cancel, the adapter switches to folder id -1, the same id onCreate uses when
				// no folder id is saved, and then redraws.
				viewAdapter.changeFolderData(-1);
				viewAdapter.notifyDataSetChanged();
			}
		}
	}

	// バーコード読み取りの種別（内部：外部）に応じて呼び分け
	private void readBarcode() {
		// Every path that relaunches scanning goes through here, so the reader setting is applied
		// the same way each time.
		if (barcode_reader_type.equals("1")) {
			readOuterBarcode();	// 外部バーコードリーダーを実行
		} else {
			readInnerBarcode();	// 内部バーコードリーダーを実行
		}
	}

	// 内部バーコードリーダー
	private void readInnerBarcode() {
		// The built-in camera activity returns the code in the "Barcode" extra, which is read only
		// when the result is RESULT_OK.
		Intent intent = new Intent(getApplication(), BarcodeCaptureActivity.class);
		// REQUEST_BARCODE 戻ってきます
		try {
			startActivityForResult(intent, REQUEST_BARCODE);
		} catch (ActivityNotFoundException e) {
			// 特になし
		}
	}

	// 外部バーコードリーダー
	private void readOuterBarcode() {
		// The intent is limited to the ZXing scanner package and to one-dimensional codes. The
		// scanner returns the code in "SCAN_RESULT". If the app is missing, the dialog below
		// offers to open its store page.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		// REQUEST_BARCODE 戻ってきます
		try {
			startActivityForResult(intent, REQUEST_BARCODE);
		} catch (ActivityNotFoundException e) {
			// バーコードリーダーをインストールを促すダイアログ
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.title_scanner_error)
					.setMessage(R.string.msg_scanner_error)
					.setPositiveButton(R.string.btn_scanner_positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// インストール画面へ遷移 [Play ストア を開くURI]
							Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.btn_scanner_negative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	}

	// 戻るが押下された際のロジック
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 上位フォルダへ戻る。戻れない場合は終了
			long parent_id = viewAdapter.movePrevFolder();
			// movePrevFolder returns the id of the folder it moved to. A value below -1 means
			// there is no higher folder, so the activity finishes. Otherwise the key is used up by
			// the folder move.
			if (parent_id < -1) {
				finish();
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle bundle) {
		// The two web lookups build the same base query. The barcode lookup adds the out-of-stock
		// flag and sends the code as jan; the product lookup sends the same code as a keyword.
		// forceLoad starts each loader right away, since initLoader alone would not begin a fresh
		// load here.
		Loader loader = null;
		String rakuten_url = "";
		String app_id = "";
		String af_id = "";
		String jan = "";

		switch (id) {
			case LOADER_ID_BARCODE:
				jan = bundle.getString("jan");
				rakuten_url = bundle.getString("rakutenUrl");
				app_id = bundle.getString("applicationId");
				af_id = bundle.getString("affiliateId");
				// 楽天ブックスAPIを呼び出すURI生成

				String strUrl = rakuten_url + "?applicationId=" +  app_id
						+ "&affiliateId=" + af_id
						+ "&outOfStockFlag=1"
						+ "&jan=" + jan;
				String image_size = sp.getString("ini_value_image_size", "");
				loader = new MainHttpAsyncLoader(this, strUrl, ParseRakutenBookData.INCLUCE_IMAGE, image_size, id, jan);
				loader.forceLoad();
				break;
			case LOADER_ID_PRODUCT:
				jan = bundle.getString("jan");
				rakuten_url = bundle.getString("rakutenUrl");
				app_id = bundle.getString("applicationId");
				af_id = bundle.getString("affiliateId");
				// 楽天ブックスAPIを呼び出すURI生成
				strUrl = rakuten_url + "?applicationId=" +  app_id
						+ "&affiliateId=" + af_id
						+ "&keyword=" + jan;
				image_size = sp.getString("ini_value_image_size", "");
				loader = new MainHttpAsyncLoader(this, strUrl, ParseRakutenBookData.INCLUCE_IMAGE, image_size, id, jan);
				loader.forceLoad();
				break;

			case LOADER_ID_MESSAGE:
				String url = bundle.getString("url");
				// Adds a fixed key parameter to the message URL before the message loader is
				// created.
				url += "&key=" + 0;
				loader = new MsgHttpAsyncLoader(this, url);
				loader.forceLoad();
				break;
		}

		return loader;
	}
	@Override
	public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader, ArrayList<LinkedHashMap<String, Object>> data_book) {
		// The parameter has the same name as the field and hides it. this.data_book is set only on
		// the folder-search path, where the dialog in selectFolder needs the result after this
		// method returns.
		int id = loader.getId();
        switch (id) {
			case LOADER_ID_BARCODE:
				// A result counts as a hit only with at least two entries, because the item used
				// is read from index 1.
				if (data_book != null && data_book.size() > 1) {
                LinkedHashMap<String, Object> book = data_book.get(1);
                String artist = (String)book.get("artist");
                String artist_kana = (String)book.get("artist_kana");
                String title = (String)book.get("title");
                String title_kana = (String)book.get("title_kana");
                if (canFolderSearch()) {
                    // フォルダ検索
                    this.data_book = data_book;
                    selectFolder( artist, artist_kana, title, title_kana);
                } else {

                    long parent_id = viewAdapter.getParentId();
                    // 登録データループ処理
                    saveDataLoop(data_book, parent_id);
                }
            } else {
                // With no barcode hit, the same code is tried again as a product keyword via
                // janBck. Only if that also fails does showBarcodeError appear.
                startBbookSearchInRakutenProduct();
            }
                break;
			case LOADER_ID_PRODUCT:
				if (data_book != null && data_book.size() > 1) {
					LinkedHashMap<String, Object> book = data_book.get(1);
					String artist = (String)book.get("artist");
					String artist_kana = (String)book.get("artist_kana");
					String title = (String)book.get("title");
					if (canFolderSearch()) {
						// フォルダ検索
						this.data_book = data_book;
						selectFolder( artist, artist_kana, title, "");
					} else {
						long parent_id = viewAdapter.getParentId();
						// 登録データループ処理
						saveDataLoop(data_book, parent_id);
					}
				} else {
					showBarcodeError();
				}
				break;
			case LOADER_ID_MESSAGE:
				// Entries with a single key are skipped. Each remaining message is opened only if
				// it passes the count rule and carries a date newer than the last one shown.
				if (data_book == null || data_book.size() <= 0) {
					return;
				}
				for (LinkedHashMap<String, Object> map : data_book) {
					if (map.size() == 1) {
						continue;
					}
					// 日付
					String last_save_date = sp.getString(PREF_MSG_DATE_SAVE, "");
					String date = (String)map.get("date");

					// 表示最小数
					int min = Integer.parseInt((String)map.get("min"));
					int min_value = 0;
					// A positive minimum is compared with the cached record count. For example,
					// min 50 with 40 records fails (50 <= 40 is false), while min 0 compares 0 <=
					// 0 and always passes.
					if (min > 0) {
						// 書籍数の取得
						min_value = total_count;
					}
					// The saved date is updated before the message screen opens, and
					// last_save_date is read again on each pass. A later entry in the same list is
					// therefore shown only if its date is strictly newer.
					if (min <= min_value) {
						// 最低条件クリア
						if (convertDateToInt(last_save_date) < convertDateToInt(date)) {
							// 登録日の更新
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(PREF_MSG_DATE_SAVE, date);
							editor.apply();
							// 表示
							Intent intent = new Intent(this, InterMessageActivity.class);
							intent.putExtra("url", (String)map.get("url"));
							startActivity(intent);
						}
					}
				}
				break;
		}
	}
	/**
	 * getFoldersInBookAttr returns folder ids mapped to names. With no match, or a single match
	 * that is the current folder, the record is saved directly. Any other case, including one
	 * match elsewhere, asks the user through a list dialog.
	 */
	public void selectFolder(String artist, String artist_kana, String title, String title_kana) {
		// 該当書籍と同じ属性のフォルダを取得
		list_folders = helper.tblFolder.getFoldersInBookAttr(artist, artist_kana, title, title_kana);
		if (list_folders.size() == 0) {
			// 該当フォルダなし
			// 登録データループ処理
			long parent_id = viewAdapter.getParentId();
			saveDataLoop(data_book, parent_id);
		} else {
			// 該当フォルダが現在のフォルダのみの場合はそのまま登録
			long parent_id = viewAdapter.getParentId();
			if (list_folders.size() == 1) {
				for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
					parent_id = entry.getKey();
				}
			}
			if (list_folders.size() == 1 && parent_id == viewAdapter.getParentId()) {
				// 登録データループ処理
				saveDataLoop(data_book, parent_id);
			} else {
				// 登録フォルダ選択処理
				ArrayList<String> items = new ArrayList<>();
				// 表示順序 無視、現在のフォルダ、以降の登録先フォルダ
				items.add(getResources().getString(R.string.btn_select_folder_ignore));
				// Row 0 ignores the record, row 1 saves into the current folder, and rows 2 onward
				// follow the map's iteration order. The click handler below relies on this layout.
				items.add(getResources().getString(R.string.btn_select_folder_now));
				for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
					items.add(entry.getValue());
				}
				// 選択の実行
				String[] items2 = items.toArray(new String[0]);
				String dlg_title = getResources().getString(R.string.msg_select_folder);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(dlg_title);
				// ボタンリスナー
				builder.setItems(items2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// フォルダID特定
						long folder_id = -99;
						switch (which) {
							case 0:
								// 無視
								String msg = getResources().getString(R.string.msg_book_save_ignore);
								Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
								break;
							case 1:
								// 現在のフォルダに登録
								folder_id = viewAdapter.getParentId();
								break;
							default:
								// フォルダに登録
								int i = 1;
								// i starts at 1 and is increased before the comparison, so the
								// first map entry matches which == 2. folder_id keeps -99 for
								// "ignore", which sends the user back to the scanner instead of
								// saving.
								for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
									i += 1;
									if (i == which){
										folder_id = entry.getKey();
										break;
									}
								}
								break;
						}
						if (folder_id < -1){
							// 保存しない場合はバーコード読み取りへ戻る
							readBarcode();
						} else {
							// 登録データループ処理
							saveDataLoop(data_book, folder_id);
						}
					}
				});
				// ダイアログの生成・表示
				AlertDialog dlg = builder.create();
				// Touching outside the dialog closes it without calling the handler, so neither a
				// save nor a scanner relaunch happens.
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}
		}
	}
	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {
		// 特になし（インターフェース実装に向け定義）
	}

	// 画面項目の初期化：可視設定
	private void initVisible() {
		// フォルダカウンタ
		setFolderCounterVisible();
	}
	private void setFolderCounterVisible() {
		Button btn_u_counter = findViewById(R.id.btn_u_counter);
		int v = View.GONE;
		// Only mode "2" shows the counter button and clears the adapter's counter flag. In every
		// other mode the button is hidden and the flag is left as it is.
		if (folder_count_method.equals("2")) {
			v = View.VISIBLE;
			viewAdapter.changeCounterFlg(false);
		}
		btn_u_counter.setVisibility(v);
	}

	// Admob広告
	private void initAdView() {
		setVisibleAdv();
	}

	// データベースの初期化
	private void initDb() {
			// Builds the database helper and the adapter, creates the initial data, and reopens
			// the folder whose id was saved under ini_value_folder_id (-1 when none is saved).
			// Then it binds the adapter to the list.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			helper = new DbHelper(this);
			// アダプターの設定
			viewAdapter = new MainFolderViewAdapter(this, helper, inflater);
			// 初期データの生成
			viewAdapter.createInitialData();
			// フォルダの切り替え
			long folder_id = sp.getLong("ini_value_folder_id", -1);
			viewAdapter.changeFolderData(folder_id);
			// リストビューへアダプターの設定
			ListView listView = findViewById(R.id.folderView);
			listView.setAdapter(viewAdapter);
	}

	// リスナー
	private void initListener() {
		// ---- 共通 ----
		// コントロールリスナー
		int[] intViews = new int[]{
				// toggle_buttons
				R.id.tgl_folder_move, R.id.tgl_book_save, R.id.tgl_book_search, R.id.tgl_etc, // navigation_buttons
				R.id.btn_u_home, R.id.btn_u_up, R.id.btn_u_multi_select, R.id.btn_u_prev, R.id.btn_u_next, R.id.btn_u_sort_down, // etc_buttons
				R.id.btn_u_reload, R.id.btn_u_power, R.id.btn_u_change_color, R.id.btn_close_colorbox, R.id.btn_u_show_faq, R.id.btn_u_free_premium, // book_search_buttons
				R.id.btn_u_search, R.id.btn_u_mng_purchasing, // book_save_buttons
				R.id.btn_u_folder_plus, R.id.btn_u_book_plus, R.id.btn_u_book_khinban, R.id.btn_u_barcode, R.id.btn_u_jancode, R.id.btn_u_web, // others
				R.id.btn_u_paste, R.id.btn_u_cancel, R.id.btn_u_cut, R.id.btn_u_trashbox, R.id.btn_u_select_all, R.id.btn_u_select_non, R.id.btn_u_counter

		};
		// One listener instance serves every button and receives the adapter. Each id must exist
		// in activity_main, because findViewById returning null would make this loop throw.
		MainActivityClickListener mainActivityClickListener = new MainActivityClickListener(viewAdapter);
		for (int viewId : intViews) {
			View v = findViewById(viewId);
			v.setOnClickListener(mainActivityClickListener);
		}
		// リストアイテムクリックリスナー
		ListView listview = findViewById(R.id.folderView);
		MainFolderViewItemClickListener itemClickListener = new MainFolderViewItemClickListener(viewAdapter);
		listview.setOnItemClickListener(itemClickListener);
		// その他リスナー
		mainActivityClickListener.setSysSearchListener(this);
		mainActivityClickListener.setSortOptionListener(this);
		mainActivityClickListener.setWebSearchListener(this);
		mainActivityClickListener.setJancodeSearchListener(this);
		mainActivityClickListener.setKhinbanSearchListener(this);
		mainActivityClickListener.setPurchasingMngListener(this);
		mainActivityClickListener.setShowFaqListener(this);
		mainActivityClickListener.setShowFreePremiumListener(this);
		mainActivityClickListener.setBookSelectedListener(this);
		mainActivityClickListener.setBookInputListener(this);
		itemClickListener.setBookEdit2Listener(this);
		itemClickListener.setBookSelected2Listener(this);
	}

	// mainActivityのonCreate時
	private void initEtc() {
		boolean is_update = false;	// アップデートのお知らせを表示したか
		SharedPreferences main = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		// 画面の色指定
		String color = sp.getString("ini_value_color", COLOR_INI);
		changeColor(color);
		clsColor objColor = new clsColor();
		objColor.setButtonChecked(color, this);
		// 新機能バージョンチェック
		String new_version = getResources().getString(R.string.ver_new_function);
		// Versions are compared as strings, character by character. This gives the right order
		// only while both values share the same fixed-width format as the resource string.
		String old_version = sp.getString("ini_value_new_function", "19900101");
		Boolean isHelp = main.getBoolean(PREF_HELP_SHOW, false);
		// At most one of these startup screens opens, in this order: first-launch help, then the
		// update notice, then the one-time folder-search intro, and otherwise the daily message
		// check.
		if (isHelp == false) {
			// 画面遷移
			SharedPreferences.Editor editor = main.edit();
			editor.putBoolean(PREF_HELP_SHOW, true);
			editor.apply();
			// 画面遷移ヘルプを起動
			showInterHelp(INTERHELP_FIRST);
		} else if (old_version.compareTo(new_version) < 0) {
			// アップデートのお知らせを表示
			createNewFunction();
			is_update = true;
		} else {
			int value = sp.getInt("ini_value_show_folder_search_intro", 0);
			if (value == 0) {
				showMsgStartOfFolderSearch();
				// 処理済としておく
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("ini_value_show_folder_search_intro", 1);
				editor.apply();
			} else {
				// お知らせ表示
				showInterMessge();
			}
		}
        // The version is saved whatever branch ran. On a first launch the help screen is shown,
        // and this also marks the current version as seen, so its update notice is never shown.
        if (old_version.compareTo(new_version) < 0) {
            // 表示済バージョンの保存
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ini_value_new_function", new_version);
            editor.apply();
        }

		// After an update notice, neither the rating prompt nor an ad opens. Otherwise an ad is
		// tried only when the rating prompt did not appear.
		if (!is_update) {
			// アップデートのお知らせを表示しない場合
	        // アプリ評価のお願い
	        boolean is_first = showEveluatePlease();
	        if (is_first == false) {
	            // いずれのメッセージも表示しない場合、Admobを表示
	            showAdv();
	        }
		}
	}
	// ----- リスナー定義 ----------------------------------------

	// 書籍登録・編集画面呼び出し
	@Override
	public void inputBookData() {
		Intent intent = new Intent(this, BookInputActivity.class);
		// BookInputActivity gets the current folder as the parent and reports back through
		// REQUEST_BOOK_SAVE, where the result code decides the toast and reload.
		intent.putExtra("id", -1L);		// 新規登録時は「-1」を設定
		intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}
	// 書籍データ編集呼び出し
	@Override
	public void editBookData(Element element) {
		// Editing uses the same screen and request code as a new record. Only the id extra
		// differs.
		long book_id = element.getId();
		Intent intent = new Intent(this, BookInputActivity.class);
		intent.putExtra("id", book_id) ;
		intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}

	private void saveDataLoop(ArrayList<LinkedHashMap<String, Object>> data_book, long parent_id) {
		// In mode "1" the found item opens pre-filled in the input screen. Any other value inserts
		// it at once with saveBook and relaunches the scanner for the next code.
		String repeat_mode = sp.getString("barcode_repeat_mode", "");
		if (repeat_mode.equals("1")) {
			// データ登録画面の呼び出し
			setBookData(data_book.get(1), parent_id);
		} else {
			// 自動でDB登録し、続けてバーコードを読ませる
			saveBook(data_book.get(1), parent_id);
			// バーコードの再起動
			readBarcode();
		}
	}
	// 書籍データを設定して登録画面を呼び出し
	private void setBookData(LinkedHashMap<String, Object> data, long parent_id) {
		// Element.FROM_WEB as the id marks the input as coming from a lookup. Every field of the
		// found item is copied into the intent under its own key.
		Intent intent = new Intent(this, BookInputActivity.class);
		intent.putExtra("id", Element.FROM_WEB) ;
		// フォルダが別フォルダの場合は、該当キーを付与
		if (parent_id == viewAdapter.getParentId()) {
			intent.putExtra("parent_id", viewAdapter.getParentId());
		} else {
			intent.putExtra("parent_id", parent_id);
		}
		// データの設定
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			try {
				String key = (String)entry.getKey();
				// The image travels as a Bitmap under "img", and every other value is cast to
				// String. A value of another type throws, is caught, and is shown as a toast, and
				// the remaining entries are still copied.
				switch(key){
					case "image":
						intent.putExtra("img", (Bitmap) data.get("image"));
						break;
					default:
						intent.putExtra(key, (String) entry.getValue());
				}
			} catch (Exception e) {
				Toast.makeText(this, entry.toString(), Toast.LENGTH_SHORT).show();
			}
		}
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}

	// 書籍データ選択
	@Override
	public void selectedBookData(Element element) {
		// Selecting a record only refreshes the multi-select icon. The selection itself is kept by
		// the adapter.
		viewAdapter.changeMultiSelectIcon();
	}

	// JANコードから一括登録されたデータの再表示
	public void addBookAfterData(ArrayList<Long> data) {
		// Adds each saved id to the open folder over one writable connection, which is closed in
		// finally. If the database cannot be opened, the method returns before any UI change.
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			return;
		}
		try {
			for (long book_id : data) {
				viewAdapter.addFolderBook(db, book_id);
			}
		} catch (Exception e) {
			// no action
		} finally {
			db.close();
		}
		// リスト最終へ移動・フォーカス
		ListView folderView = findViewById(R.id.folderView);
		// setSelection with the item count scrolls to the end of the list, where the new records
		// were appended.
		int i = folderView.getCount();
		folderView.setSelection(i);
		// メッセージあり
		String msg = getResources().getString(R.string.msg_barcode_saved_list);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		// 「データなし」表示を非表示
		TextView lbl_folder_null = findViewById(R.id.lbl_folder_null);
		lbl_folder_null.setVisibility(View.GONE);
	}

	// 楽天検索（JANコード）
	private	void startBbookSearchInRakuten(String jan) {
		// A result of 0 means no stored record has this JAN code, so a web lookup starts. Any
		// other id opens the duplicate dialog for that record.
		long bookId = helper.tblBook.getIdFromJan(jan, -1);
		if (bookId == 0) {
			// 該当データなしの場合
			// 検索処理を開始する
			Bundle args = new Bundle();
			args.putString("rakutenUrl", getResources().getString(R.string.rakutenUrl));
			args.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
			args.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
			args.putString("jan", jan);
			// Saved here because the product fallback in onLoadFinished receives no arguments and
			// needs the same code.
			janBck = jan;
			Loader fLoader = manager.getLoader(LOADER_ID_BARCODE);
			// initLoader would reuse an existing loader with this id, together with its old
			// arguments and result. Destroying it first makes sure the new code is searched.
			if (fLoader != null) {
				// Loader の前の状態をリセットして、新たにLoaderを作成する
				manager.destroyLoader(LOADER_ID_BARCODE);
			}
			// Loader の実行
			manager.initLoader(LOADER_ID_BARCODE, args, this);
		} else {
			// 存在する場合
			existId = bookId;
			bookExistOnClickHandler(bookId);
		}
	}
	// 楽天検索（商品検索）
	private	void startBbookSearchInRakutenProduct() {
		// 検索処理を開始する
		Bundle args = new Bundle();
		args.putString("rakutenUrl", getResources().getString(R.string.rakutenProductUrl));
		args.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
		args.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
		args.putString("jan", janBck);
		// The same reset as for the barcode loader, so a second fallback search does not reuse an
		// earlier keyword.
		Loader fLoader = manager.getLoader(LOADER_ID_PRODUCT);
		if (fLoader != null) {
			// Loader の前の状態をリセットして、新たにLoaderを作成する
			manager.destroyLoader(LOADER_ID_PRODUCT);
		}
		// Loader の実行
		manager.initLoader(LOADER_ID_PRODUCT, args, this);
	}

	// 書籍データの保存（連続登録時）
	private long saveBook(LinkedHashMap<String, Object> data, long parent_id) {
		// データ項目
		LinkedHashMap<String, Integer> targets = viewAdapter.helper.tblBook.getColumns();
		// Returns the new row id; -1 if the database cannot be opened or the insert fails; -2 if
		// any step throws.
		SQLiteDatabase db;
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			return -1;
		}
		// データのセット
		long pos = -1;
		try {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				String key = entry.getKey();
				// Only keys that match a column of the record table are copied, and each value is
				// cast to String. Keys such as "image" are handled separately below.
				if (targets.containsKey(key)) {
					values.put(key, (String)entry.getValue());
				}
			}
			// カラム新規設定
			values.put("parent_id", parent_id);
			// The optional fields are added only when their settings produce a non-empty value.
			// For example, sd_conv gets today only when ini_value_rdate is "0".
			String inmode = sp.getString("ini_value_inmode", "");
			if (inmode.length() > 0) { values.put("inmode", inmode); }
			String bDate = getIniBuyDate();
			if (bDate.length() > 0) { values.put("bdate", bDate); }
			String rDate = getIniReadedDate();
			if (rDate.length() > 0) { values.put("sd_conv", rDate); }
			// 作成日時
			String now = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
			values.put("c_dtm", now);
			// 画像
			clsImage util = new clsImage();
			Bitmap image = (Bitmap)data.get("image");
			// A missing image is stored as an empty string. Otherwise the bitmap is converted to
			// bytes by clsImage.
			if (image == null) {
				values.put("img", "");
			} else {
				values.put("img", util.getByteArrayFromBitmap(image));
			}
			// insertの実行
			pos = db.insert(DbTblDatBook.TBL_NAME, null, values);
			// リスト再描画
			if (parent_id == viewAdapter.getParentId()) {
				viewAdapter.addFolderBook(db, pos);
				// リスト最終へ移動・フォーカス
				ListView folderView = findViewById(R.id.folderView);
				int i = folderView.getCount();
				folderView.setSelection(i);
				// メッセージあり
				String msg = getResources().getString(R.string.msg_barcode_saved_list);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				// 「データなし」表示を非表示
				TextView lbl_folder_null = findViewById(R.id.lbl_folder_null);
				lbl_folder_null.setVisibility(View.GONE);
			} else {
				// メッセージあり
				String msg = getResources().getString(R.string.msg_book_saved);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			// 広告カウントアップ
			addAdvCounter();

		} catch (Exception e) {
			// メッセージなし
			return -2;
		} finally {
			// The connection opened at the top is closed on every path out of the try, including
			// the early return of -2.
			db.close();
		}

		return pos;
	}

	// 本体へバックアップ
	private void backupData() {
		String msg = "";
		if (this.isSdCardMounted()) {
			String primary_path = this.getSdAppPath();
			msg = getResources().getString(R.string.msg_backup_sdcard) + "\n" + primary_path + "\n\n";
		}
		msg += getResources().getString(R.string.msg_backup);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.title_backup));
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.btn_backup_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 権限チェック
				verifyStoragePermissions();
				showWaitDialog(R.string.msg_backup_executing);
				String storageFolder = "";
				if (isSdCardMounted()) {
					storageFolder = getSdAppPath() + File.separator;
				}
				clsOrientationUtil ou = new clsOrientationUtil(MainActivity.this);
				new DataBackupAsyncLoader(MainActivity.this, helper, pdialog, ou).execute(storageFolder);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_backup_negative), null);
		builder.show();
	}
	// 本体から復元
	private void restoreData() {
		// When external storage is mounted, a missing backup file ends the restore with a toast
		// before any dialog opens. When it is not mounted, the folder string stays empty and no
		// file check is made.
		String msg = "";
		if (isSdCardMounted()) {
			String primary_path = getSdAppPath();
			msg = getResources().getString(R.string.msg_restore_sdcard) + "\n" + primary_path + "\n\n";
			// Above SDK 29 the path is the app's external files folder, which getExternalFilesDir always
			// creates, so the backup's own dat_book.csv is looked for.
			File file = new File(primary_path, DbTblDatBook.TBL_NAME + ".csv");
		    if (!file.exists() ) {
		        // ファイルなしの場合は、その旨のメッセージを表示し終了
				String err_msg = getResources().getString(R.string.err_restore_no_backup);
				Toast.makeText(this, err_msg, Toast.LENGTH_SHORT).show();
                return;
		    }
		}

		msg += getResources().getString(R.string.msg_restore);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.title_restore));
		builder.setMessage(msg);
		builder.setIcon(R.mipmap.caution);
		builder.setPositiveButton(getResources().getString(R.string.btn_restore_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 権限チェック
				verifyStoragePermissions();
				// requestPermissions does not wait for an answer, so the progress dialog and the
				// restore task start straight away. A later grant is handled in
				// onRequestPermissionsResult.
				showWaitDialog(R.string.msg_restore_executing);
				String storageFolder = "";
				if (isSdCardMounted()) {
					storageFolder = getSdAppPath() + File.separator;
				}
				clsOrientationUtil ou = new clsOrientationUtil(MainActivity.this);
				// The adapter is passed along with the helper so that the restore task can refresh
				// the list itself. The progress dialog is passed too.
				new DataRestoreAsyncLoader(MainActivity.this, helper, viewAdapter, pdialog, ou).execute(storageFolder);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_restore_negative), null);
		builder.show();
	}

	// クラウドへバックアップ
	private void dropboxBackupData() {
		// The backup screen's result has no branch of its own in onActivityResult. Only a
		// cancelled restore triggers a folder refresh.
		Intent intent = new Intent(this, DropboxBackupActivity.class);
		startActivityForResult(intent, REQUEST_DROPBOX_BACKUP);
	}

	// クラウドから復元
	private void dropboxRestoreData() {
		Intent intent = new Intent(this, DropboxRestoreActivity.class);
		startActivityForResult(intent, REQUEST_DROPBOX_RESTORE);
	}

	// 端末の書籍検索
	@Override
	public void sysSearch() {
		// Selected ids come back in the "edata" extra with RESULT_OK and are handled in the
		// REQUEST_SYS_SEARCH branch.
		Intent intent = new Intent(this, SysSearchActivity.class);
		startActivityForResult(intent, REQUEST_SYS_SEARCH);
	}
    // ソートオプション指定
    @Override
    public void selectSortOption() {
        Intent intent = new Intent(this, SortOptionActivity.class);
        // Passes -1 as the id. A result code of 1 from this screen reloads the folder.
        intent.putExtra("id", -1L);
        startActivityForResult(intent, REQUEST_SORT_OPTION);
    }
    // JANコードによる取り込み
    @Override
    public void jancodeSearch() {
        Intent intent = new Intent(this, JancodeSearchActivity.class);
        intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
        // canFolderSearch is evaluated once, at launch. The call can also write the quota sentinel
        // as a side effect, just as a scan would.
        intent.putExtra("can_folder_search", canFolderSearch());
        startActivityForResult(intent, REQUEST_JANCODE_SEARCH);
    }
    // 品番による取り込み
    @Override
    public void khinbanSearch() {
        // Shares the REQUEST_KHINBAN_SEARCH branch with the JAN screen, so both return the list of
        // saved ids in "saved_ids".
        Intent intent = new Intent(this, KhinbanSearchActivity.class);
        intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
		intent.putExtra("can_folder_search", canFolderSearch());
        startActivityForResult(intent, REQUEST_KHINBAN_SEARCH);
    }
	// Web書籍検索
	@Override
	public void webSearch() {
		// Launched with the current folder and the folder-search flag. On return, the list and the
		// count are reloaded whatever the result code.
		Intent intent = new Intent(this, WebSearchActivity.class);
		intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
		intent.putExtra("can_folder_search", canFolderSearch());
		startActivityForResult(intent, REQUEST_WEB_SEARCH);
	}
	// Web書籍検索（アーティスト）
	public void webSearchArtist(String artist_name, String title) {
		// Used by the long-press menu. It sends the record's artist, and for row 6 also its title,
		// to the same web search screen.
		Intent intent = new Intent(this, WebSearchActivity.class);
		intent.putExtra("parent_id", viewAdapter.getParentId());	// 親フォルダID
		intent.putExtra("artist_name", artist_name);
		intent.putExtra("title", title);
		intent.putExtra("can_folder_search", canFolderSearch());
		startActivityForResult(intent, REQUEST_WEB_SEARCH);
	}
	// 購入管理の呼び出し
	@Override
	public void purchasingMng() {
		// The purchasing screen can change records, so its return always reloads the folder.
		Intent intent = new Intent(this, MngPurchasingActivity.class);
		startActivityForResult(intent, REQUEST_MNG_PURCHASING);
	}
	// よくある質問の表示
	@Override
	public void showFaq() {
		Intent intent = new Intent(this, FaqActivity.class);
		startActivity(intent);
	}
	// 無料プレミアム受け取りの表示
	@Override
	public void showFreePremium() {
		Intent intent = new Intent(this, FreePremiumActivity.class);
		startActivity(intent);
	}
	// ----- アダプターからコール -----------------------------------------
	// ロングクリック処理
	public void detailOnClickHandler(View v) {
		// The tapped view's tag holds its Element. It is kept in targetElement because the shared
		// detailItemListener and the dialogs it opens read it later.
		targetElement = (Element)v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(targetElement.getName());
		ArrayList<String> items = new ArrayList<>();
		items.add(getResources().getString(R.string.booklist_longclick_change));	// フォルダ：名称変更　/書籍：編集
		items.add(getResources().getString(R.string.booklist_longclick_delete));	// フォルダ：削除	　/ 書籍：削除
		items.add(getResources().getString(R.string.booklist_longclick_cut));		// フォルダ：切り取り/ 書籍：切り取り

		if (targetElement.getType() == Element.TYPE_BOOK) {
			String artist = targetElement.getBook().artist.trim(); // 作者の空白を除く
			String title = targetElement.getName().trim(); // タイトルの空白を除く
			// Artist and title are trimmed before the test. A record whose two fields are both
			// blank gets only the three common rows, which keeps the dialog rows aligned with
			// detailItemListener's case numbers.
			if (artist.isEmpty() && title.isEmpty()) {
				// 作者とタイトルが空の場合は追加しない
			} else {
				// 作者名でフォルダ作成
				items.add(getResources().getString(R.string.booklist_longclick_create_artist_folder));
				// タイトルでフォルダ作成
				items.add(getResources().getString(R.string.booklist_longclick_create_title_folder));

				// Webで作者名を検索
				items.add(getResources().getString(R.string.booklist_longclick_search_artist));
				// Webで作者名とタイトルを検索
				items.add(getResources().getString(R.string.booklist_longclick_search_artist_series));
			}
		}
		String[] items2 = items.toArray(new String[0]);
		builder.setItems(items2, detailItemListener);
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
	// 登録時の重複データを検出したときの処理
	DialogInterface.OnClickListener bookExistItemListener =
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The rows match those built in bookExistOnClickHandler. Row 0 edits the
					// existing record and does nothing if it can no longer be loaded, row 1 opens
					// the delete confirmation, and row 2 relaunches the scanner only in continuous
					// mode.
					switch (which) {
						case 0:
							// 上書き（データ設定画面遷移）
							Element element = new ElementBook(helper).loadBookElement(existId);
							if (element != null) {
								editBookData(element);
							}
							break;
						case 1:
							// 削除
							deleteBook(existId);
							break;
						case 2:
							// 無視
							String repeat_mode = sp.getString("barcode_repeat_mode", "");
							if (repeat_mode.equals("0")) {
								// 連続登録（バーコードを再起動）
								readBarcode();
							}
							break;
					}
				}
			};
	// 登録時の重複データ処理
	public void bookExistOnClickHandler(long id) {
		// The record name is read from the database and shown in brackets above the question. The
		// three options are handled by bookExistItemListener.
		String book_name = viewAdapter.helper.tblBook.getBookName(id);
		String title = "[" + book_name + "]\n" + getResources().getString(R.string.msg_book_exist);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(title);
		ArrayList<String> items = new ArrayList<>();
		items.add(getResources().getString(R.string.book_exist_update));	// 上書き
		items.add(getResources().getString(R.string.book_exist_delete));	// 削除
		items.add(getResources().getString(R.string.book_exist_ignore));	// 無視
		String[] items2 = items.toArray(new String[0]);
		builder.setItems(items2, bookExistItemListener);
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
	// フォルダ名変更
	private void changeFolderName() {
		final EditText editView = new EditText(this);
		long folder_id = targetElement.getId();
		editView.setText(viewAdapter.helper.tblFolder.getFolderName(folder_id));
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.title_folder_namechange));
		builder.setMessage(getResources().getString(R.string.msg_folder_namechange));
		builder.setView(editView);
		builder.setPositiveButton(getResources().getString(R.string.btn_folder_namechange_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = editView.getText().toString();
				// Names that are blank after trimming are ignored. On success the element is
				// renamed in place and the list redrawn, without reloading the folder.
				if (name.trim().length() > 0) {
					// フォルダ名変更の反映：該当データの再読み込み
					long folder_id = targetElement.getId();
					ContentValues values = new ContentValues();
					values.put("name", name);
					// A value of 0 or more from the update counts as success. The row is picked
					// with an _id condition built from the folder id.
					long flg = viewAdapter.updateFolderData("_id=" + folder_id, values);
					if (flg >= 0) {
						targetElement.setName(name);
						// リスト再描画
						viewAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_folder_namechange_cancel), null);
		builder.show();
	}
	// フォルダ削除
	private void deleteFolder() {
		// The confirm handler reads targetElement again at click time, so it deletes whichever
		// element is held when the button is pressed.
		long folder_id = targetElement.getId();
		String folder_name = viewAdapter.helper.tblFolder.getFolderName(folder_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.title_folder_delete));
		builder.setIcon(R.mipmap.caution);
		String msg = "[" + folder_name + "]" + " " + getResources().getString(R.string.msg_folder_delete_1) + "\n\n"
				+ getResources().getString(R.string.msg_folder_delete_2) + "\n"
				+ getResources().getString(R.string.msg_folder_delete_3);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.btn_folder_delete_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// フォルダ削除の反映：該当データの再読み込み
				long folder_id = targetElement.getId();
				viewAdapter.helper.tblFolder.deleteFolderData(folder_id);
				viewAdapter.reloadFolder();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_folder_delete_cancel), null);
		builder.show();
	}
	// 書籍削除
	private void deleteBook(long id) {
		// Stored in deleteId because the confirm button runs after this method has returned. The
		// duplicate dialog and the long-press menu both use this path.
		deleteId = id;
		String book_name = viewAdapter.helper.tblBook.getBookName(deleteId);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.title_book_delete));
		builder.setIcon(R.mipmap.caution);
		String msg = "[" + book_name + "]" + " " + getResources().getString(R.string.msg_book_delete_1) + "\n"
				+ getResources().getString(R.string.msg_book_delete_2);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.btn_book_delete_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 書籍削除の反映：該当データの再読み込み
				viewAdapter.helper.tblBook.deleteBook(deleteId);
				viewAdapter.reloadFolder();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_book_delete_cancel), null);
		builder.show();
	}
	// フォルダ作成
	private void createFolder(String msg, long target_id) {
		MainActivity main_activity = viewAdapter.getActivity();
		final EditText editView = new EditText(main_activity);
		editView.setText(msg);
		// The record id rides on the EditText's tag and is read back as a long in the OK handler.
		editView.setTag(target_id);
		AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
		builder.setTitle(R.string.title_folder_create);
		builder.setMessage(R.string.msg_folder_create);
		builder.setView(editView);
		builder.setPositiveButton(R.string.btn_folder_create_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = editView.getText().toString();
				// A blank name creates nothing. If the folder is created under the current folder
				// but the record move fails, the list is still reloaded, just without the success
				// toast.
				if (name.trim().length() > 0) {
					// フォルダの作成処理
					long parent_id = viewAdapter.getParentId();
					long folder_id = viewAdapter.helper.tblFolder.createFolder(parent_id, name);
					if (folder_id >= 0) {
						// 該当書籍の移動
						long book_id = (long)editView.getTag();
						if (viewAdapter.helper.tblBook.changeParent(book_id, folder_id)) {
							String msg = getResources().getString(R.string.msg_folder_create_move_book);
							Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
						// リスト再描画
						viewAdapter.reloadFolder();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.btn_folder_create_cancel, null);
		builder.show();
	}
	// バーコードエラー表示
	private void showBarcodeError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.lbl_barcode_title));
		builder.setIcon(R.mipmap.caution);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.alert_barcode_error, null, false);
		builder.setPositiveButton(getResources().getString(R.string.btn_barcode_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 連続登録時はバーコードを再起動
				String repeat_mode = sp.getString("barcode_repeat_mode", "");
				// In continuous mode the scanner is relaunched after the error, so a failed code
				// does not end the session.
				if (repeat_mode.equals("0")) {
					readBarcode();
				}
			}
		});
		builder.setView(customView);
		builder.show();
	}

	// 初期購入日取得
	private String getIniBuyDate() {
		String bdate = "";
		// The default "0" here matches the value setPreferenceDefault writes. With "0" every new
		// record gets today as its purchase date.
		if (sp.getString("ini_value_bdate", "0").equals("0")) {
			bdate = getToday();
		}
		return bdate;
	}
	// 初期読了日取得
	private String getIniReadedDate() {
		String rdate = "";
		// With the default "1", the read date is left empty. Only "0" fills in today.
		if (sp.getString("ini_value_rdate", "1").equals("0")) {
			rdate = getToday();
		}
		return rdate;
	}
	// 本日日付取得
	private String getToday() {
		String s_date;
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, hence the +1. createDateString pads the month and day to two
		// digits, so month 3 and day 9 become 03 and 09.
		s_date = createDateString(
			    cal.get(Calendar.YEAR),
			    cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH)
		);
		return s_date;
	}
	// 日付文字列の生成
	private String createDateString(int year, int month, int day) {
		// Produces yyyy/MM/dd, the format that convertDateToInt reduces to an ordered number.
		return String.format(Locale.JAPAN,"%1$04d", year) + "/" +
			   String.format(Locale.JAPAN,"%1$02d", month) + "/" +
		       String.format(Locale.JAPAN,"%1$02d", day);
	}
	// このアプリについて
	private void createAboutApp() {
		String pck = getPackageName();
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.about_app, null, false);
		// 登録数
		TextView item_count = (TextView)customView.findViewById(R.id.itemCount);
		String msg;
		msg = createMessageCountAllBooks();
		item_count.setText(msg);
		// バージョンアップの変更内容を表示
		String new_function;
		new_function = "";
		String new_alert = "";
		String msg_content = getResources().getString(R.string.msg_new_function_detail);
		// The "new in this version" part is added only when the detail resource is non-empty. The
		// rating button opens the evaluation link resource followed by the package name.
		if (msg_content.equals("") == false) {
			new_function += "\n\n" + getResources().getString(R.string.msg_new_function_ver)
						 + "\n" + getResources().getString(R.string.msg_new_function_detail);
		}
		((TextView)(customView.findViewById(R.id.txtNewFunction))).setText(
				getResources().getString(R.string.msg_about_ver) + getVersionName(this) + "    "
				+ getResources().getString(R.string.copyright)
				+ new_function
		);
		new_alert = getResources().getString(R.string.msg_new_function_alert);
		((TextView)(customView.findViewById(R.id.txtNewAlert))).setText(new_alert);
		// AlertDialogを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setView(customView);
    	builder.setPositiveButton(getResources().getString(R.string.msg_about_ok), null);
		// 評価ボタンの表示
	    builder.setNegativeButton(getResources().getString(R.string.msg_about_evaluate), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        // アプリ評価画面へ遷移 [Play ストア を開くURI]
	        Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
	      }
	    });
		// AlertDialog表示
		builder.show();
	}
	// 登録冊数メッセージ生成
	private String createMessageCountAllBooks() {
		total_count = helper.tblBook.getBookTotalCount();
		return getResources().getString(R.string.msg_about_book_count) + " " + total_count.toString() + getResources().getString(R.string.msg_list_book_tani);
	}

	// 最新情報の表示
	private void createNewFunction() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.new_function, null, false);
		// バージョンアップの変更内容を表示
		String new_function;
		new_function = getResources().getString(R.string.msg_about_ver) + getVersionName(this);
		String msg_content = getResources().getString(R.string.msg_new_function_detail);
		// Shares the detail resource with the about box but adds an update heading. It is shown
		// once per version from initEtc.
		if (msg_content.equals("") == false) {
			new_function +=
				"\n\n" + getResources().getString(R.string.msg_new_function_vup)
				+ "\n" + getResources().getString(R.string.msg_new_function_ver)
				+ "\n" + getResources().getString(R.string.msg_new_function_detail);
		}
		((TextView)(customView.findViewById(R.id.txtNewFunction))).setText(new_function);
		String new_alert = getResources().getString(R.string.msg_new_function_alert);
		((TextView)(customView.findViewById(R.id.txtNewAlert))).setText(new_alert);
		// AlertDialogを生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setView(customView);
    	builder.setPositiveButton(getResources().getString(R.string.msg_new_function_ok), null);
		// AlertDialog表示
		builder.show();
	}
	public static String getVersionName(Context context){
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns an empty string when the package cannot be found, so callers can append it to
		// text without a null check.
		return "";
	}
	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	// アプリ評価の表示
	private boolean showEveluatePlease() {
		int show_count = sp.getInt(PREF_EVALUATE_SHOW, 0);
		// After the prompt has been shown five times, startups no longer count. Instead, the
		// prompt returns each time the total moves into a new block of 500.
		if (show_count == EVALUATE_END) {
			// すでに表示完了済（==起動数は関係なし）
			// 登録数が前回表示時の次の区切りを超えているかを確認
			int next_count_before = sp.getInt(PREF_EVALUATE_NEXT, 0);
			int now_count = (total_count - 1) / EVALUATE_NEXT;
			// Example: a saved value of 120 gives block 0. At 501 records, (501 - 1) / 500 = 1 >
			// 0, so the prompt shows and 501 is saved. At 1000 records the block is still 1; at
			// 1001 it becomes 2 and the prompt returns.
			if (next_count_before / EVALUATE_NEXT >= now_count) {
				// 表示不要
				return false;
			} else {
				// 表示
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(PREF_EVALUATE_NEXT, total_count);
				editor.apply();
			}
		} else {
			if (total_count >= EVALUATE_BOOK) {
				// 起動数のインクリメント
				show_count ++;
				// 起動数の更新
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(PREF_EVALUATE_SHOW, show_count);
				editor.apply();
			}
			// The prompt appears only on the fifth counted startup. That same call switches to the
			// block rule, so earlier startups return false and let initEtc try an ad instead.
			if (show_count >= EVALUATE_RUN) {
				// 以降、表示完了済
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(PREF_EVALUATE_SHOW, EVALUATE_END);
				editor.putInt(PREF_EVALUATE_NEXT, total_count);
				editor.apply();
			} else {
				return false;
			}
		}

		String pck = getPackageName();
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.evaluate_please, null, false);
		// 登録数
		TextView item_count = (TextView)customView.findViewById(R.id.itemCount);
		if (total_count >= EVALUATE_NEXT) {
			// The count in the text is rounded down to a multiple of 500, so 1234 records are
			// shown as 1000.
			int count = (total_count / EVALUATE_NEXT) * EVALUATE_NEXT;
		 	String msg = getResources().getString(R.string.msg_evaluate_count_prev)
						 + String.valueOf(count) + " " + getResources().getString(R.string.msg_list_book_tani)
						 + getResources().getString(R.string.msg_evaluate_count_after)
						 + "\n";
			item_count.setText(msg);
			item_count.setVisibility(View.VISIBLE);
		} else {
			item_count.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
    	builder.setPositiveButton(getResources().getString(R.string.msg_evaluate_ok), null);
		// 評価ボタンの表示
	    builder.setNegativeButton(getResources().getString(R.string.msg_evaluate_evaluate), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        // アプリ評価画面へ遷移 [Play ストア を開くURI]
	        Uri uri = Uri.parse(getResources().getString(R.string.evaluate_http) + pck);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
	      }
	    });
		// AlertDialog表示
		builder.show();

		return true;
	}
	// SDカードの存在確認
	private boolean isSdCardMounted() {
		// Only MEDIA_MOUNTED counts as available. Any other state, including read-only, makes the
		// backup and restore paths use an empty folder string.
		String primary = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		if (primary.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
	// バックアップ先のパス取得
	private String getSdAppPath() {
		String storageFolder = "";
		if (isSdCardMounted()) {
			// Above API level 29 the app's own external files folder is used. Older versions build
			// a path under the shared storage root, chosen by ini_value_backup_folder.
			if (Build.VERSION.SDK_INT > 29) {
				// アプリ固有ストレージ
				storageFolder = getExternalFilesDir(null).toString();
			} else {
				storageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
				// 保存先フォルダ
				String backup_folder = sp.getString("ini_value_backup_folder", "0");
				switch (backup_folder) {
					// The last part of the package name becomes a subfolder. For example,
					// com.ixvelio.cdmanager becomes com.ixvelio/cdmanager under the storage root.
					case "1":
						// パッケージ名の最後の要素をサブフォルダとする
						String packageName =getApplicationContext().getPackageName();
						String[] pname = packageName.split("\\.");
						if (pname.length != 0) {
							StringBuffer sb = new StringBuffer();
							for (int j = 0; j < (pname.length-1); j++) {
								sb.append(pname[j]);
								if (j < (pname.length-2)) {
									sb.append(".");
								}
							}
							sb.append("/");
							sb.append(pname[pname.length-1]);
							packageName = sb.toString();
						}
						storageFolder += packageName;
						break;
					case "2":
						storageFolder = getExternalFilesDir(null).toString();
						break;
					// For any value other than "1" or "2", including the default "0", the full
					// package name becomes a single folder under the root.
					default:
						storageFolder += getApplicationContext().getPackageName();
				}
			}
		}
		return storageFolder;
	}
	// プログレスダイアログを表示
	private void showWaitDialog(int msg_id) {
		// One progress dialog is created and then reused. Each call only changes its message and
		// shows it with a range of 0 to 100.
		if (pdialog == null) {
			pdialog = new ProgressDialog(this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdialog.setCancelable(false);
		}
		String msg = getResources().getString(msg_id);
		pdialog.setMessage(msg);
		pdialog.incrementProgressBy(0);
		pdialog.setMax(100);
		pdialog.show();
	}
	// フォルダ検索可能
	private boolean canFolderSearch() {
        boolean can = false;
		// フォルダ検索の設定
        String folder_mode = sp.getString("folder_search_mode", "");
        // Any mode other than "1" turns folder search off, whatever the user's premium state.
        if (!folder_mode.equals("1")) {
        	// 検索無効
        	return can;
        }
        // 広告表示なし(課金済or有料ポイント)は、特に制限なし
        // 表示ありの場合
		// 	一定数以下(100件以下)は、特に制限なし
		if (mIsNoAdv == true || premium_point > 0) {
			// 広告なし
			can = true;
		} else {
			// Free users with 100 records or fewer can always search. Above that, the stored
			// baseline decides.
			if (total_count <= SEARCH_FOLDER_MAX_COUNT) {
				// 広告あり、一定冊数以下
				can = true;
			} else {
                // 保存済の登録数の取得
				int count = sp.getInt("ini_value_folder_search_count", 0);
                // -98 still allows search, because the quota has only just run out.
                // checkSearchFolderEnd shows the notice and moves the value to -99, which allows
                // nothing further.
                if (count == SEARCH_FOLDER_NEXT_STOP) {
				    can = true;
                } else {
                    // フォルダ検索の制限
                    if (count == 0) {
                        // A baseline of 0 (a fresh install) has no grace period. The first check
                        // past 100 records stores -98 and denies the search.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("ini_value_folder_search_count", SEARCH_FOLDER_NEXT_STOP);
                        editor.apply();
                    } else if (count > 0) {
                        // Records added since the baseline. With a baseline of 250, 275 records
                        // gives 25 and allows search, while 281 gives 31, stores -98 and denies.
                        int day = (int) (total_count - count);
                        if (day <= SEARCH_FOLDER_ADD_COUNT) {
                            can = true;
                        } else {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("ini_value_folder_search_count", SEARCH_FOLDER_NEXT_STOP);
                            editor.apply();
                        }
                    }
                }
			}
		}
		return can;
	}
	// フォルダ検索終了のチェック
	private void checkSearchFolderEnd() {
        if (mIsNoAdv == true || premium_point > 0) {
			return;
		}
		// Called only for its side effect of storing -98 when the quota has run out. Its return
		// value is not needed here.
		canFolderSearch();
        int count = sp.getInt("ini_value_folder_search_count", 0);
        if (count == SEARCH_FOLDER_NEXT_STOP) {
            // メッセージの表示
            String folder_mode = sp.getString("folder_search_mode", "");
            // The notice appears only when folder search is switched on. The value moves to -99
            // either way, so this runs at most once.
            if (folder_mode.equals("1") && mIsNoAdv == false) {
                // フォルダ検索が有効な無料版のみ表示
                showMsgEndOfFolderSearch();
            }
			// 終了済として保存
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("ini_value_folder_search_count", SEARCH_FOLDER_COMPLETE_STOP);
            editor.apply();
        }
	}
	// フォルダ検索 開始の通知
	private void showMsgStartOfFolderSearch() {
		// Only free users see the start notice. initEtc marks it as shown either way, so it is not
		// offered again.
		if (mIsNoAdv == true || premium_point > 0) {
			// 無料版ではない
			return;
		}
		AlertDialog.Builder aDialog = new AlertDialog.Builder(MainActivity.this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.view_dialog_img, null, false);
		ImageView img = (ImageView) customView.findViewById(R.id.image);
		int res = R.drawable.img_folder_search_start;
		img.setImageResource(res);
		aDialog.setPositiveButton(getResources().getString(R.string.msg_folder_search_ok), (dialog, which) -> {});
		aDialog.setView(customView);
		aDialog.show();
	}
	// フォルダ検索 終了の通知
	private void showMsgEndOfFolderSearch() {
		// The second button leads to the free-points screen, which is the way back to unlimited
		// folder search.
		if (mIsNoAdv == true || premium_point > 0) {
			// 無料版ではない
			return;
		}
		AlertDialog.Builder aDialog = new AlertDialog.Builder(MainActivity.this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.view_dialog_img, null, false);
		ImageView img = (ImageView) customView.findViewById(R.id.image);
		int res = R.drawable.img_folder_search_end;
		img.setImageResource(res);
		aDialog.setPositiveButton(getResources().getString(R.string.msg_folder_search_ok), (dialog, which) -> {});
		aDialog.setNegativeButton(getResources().getString(R.string.msg_folder_search_free_point), (dialog, which) -> {
			// 無料ポイント画面へ遷移
			showFreePremium();
		});
		aDialog.setView(customView);
		aDialog.show();
	}
	// 背景色選択パレットの表示/非表示
	public void showColorBox() {
		ScrollView selColorBox = findViewById(R.id.selColorBox);
		if (selColorBox.getVisibility() == View.GONE) {
			selColorBox.setVisibility(View.VISIBLE);
		} else {
			selColorBox.setVisibility(View.GONE);
		}
		RadioButton rb_color_yurufuwa = findViewById(R.id.rb_color_yurufuwa);
		// The extra colour option is shown or hidden each time the palette opens, following
		// canFreeBackcolor at that moment.
		if (canFreeBackcolor() == true) {
			rb_color_yurufuwa.setVisibility(View.VISIBLE);
		} else {
			rb_color_yurufuwa.setVisibility(View.GONE);
		}
	}
	// 無料でゆるふわピンクを利用可能か
	private boolean canFreeBackcolor() {
		if (mIsNoAdv) {
			return true;
		} else {
			// Once any premium points have been seen, the colour unlock is stored permanently, so
			// it stays after the points run out.
			int flg = sp.getInt("ini_value_premium_backcolor", 0);
			if (flg > 0) {
				return true;
			} else if (premium_point > 0) {
                if (flg <= 0) {
					// flgが0以下の場合、利用可能として保存
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("ini_value_premium_backcolor", 1);
					editor.apply();
				}
				return true;
			}
		}
		return false;
	}
	public void onClickRadioButton(View view) {
		RadioButton rb = (RadioButton)view;
		clsColor objColor = new clsColor();
		// The radio id is mapped to a colour name, which is applied and then saved so that initEtc
		// can restore it on the next launch.
		String preference_name = objColor.getPrefferenceName(rb.getId());
		changeColor(preference_name);
		// 保存処理
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ini_value_color", preference_name);
		editor.apply();
	}
	public void onClickRadioBase(View view) {
	}
	// 色の変更
	public void changeColor(String colorName) {
		// 色情報
		clsColor obj_color = new clsColor();
		clsColorData color = obj_color.getColorData(colorName);
		// 表示
		// [画面全体、リスト共通]
		Resources res = getResources();
		// All colours come from one clsColorData entry picked by name. Main and list backgrounds,
		// text, divider, buttons and folder-path buttons are updated together.
		int backcolor_main = res.getColor(color.main_back);

		RelativeLayout mlay = findViewById(R.id.container_main);
		mlay.setBackgroundColor(backcolor_main);
		// [メイン画面]
		LinearLayout mview = findViewById(R.id.mainview);
		mview.setBackgroundColor(backcolor_main);
		// [フォルダリストビュー]
		int intValue = res.getColor(color.list_back);
		RelativeLayout list_back = findViewById(R.id.list_back_main);
		list_back.setBackgroundColor(intValue);
		// データなしの表示
		intValue = res.getColor(color.list_text);
		TextView lbl_folder_null = findViewById(R.id.lbl_folder_null);
		lbl_folder_null.setTextColor(intValue);
		// 区切り線
		intValue = res.getColor(color.list_div);
		ColorDrawable color_drawable = new ColorDrawable(intValue);
		ListView list_main = findViewById(R.id.folderView);
		list_main.setDivider(color_drawable);
		// The divider height is set again each time, one dp converted to pixels, because
		// setDivider replaces the drawable that defines the height.
		list_main.setDividerHeight((int) obj_color.convertDpToPixel(1, getApplicationContext()));
		// [ボタン類]
		int[] toggleButtons = new int[]{
				R.id.tgl_folder_move,
				R.id.tgl_book_save,
				R.id.tgl_book_search,
				R.id.tgl_etc
		};
		for (int item : toggleButtons) {
			ToggleButton tb = findViewById(item);
			tb.setBackgroundResource(color.btn_drawable);
			tb.setTextColor(res.getColor(color.btn_text));
		}
		// [フォルダパスのボタン類]
		LinearLayout llFolders = findViewById(R.id.buttons_folder_path);
		// Only LinearLayout children of the path bar are styled, and the first child of each is
		// cast to Button.
		for (int i = 0; i < llFolders.getChildCount(); i++) {
			if (llFolders.getChildAt(i) instanceof LinearLayout) {
				LinearLayout llEach = (LinearLayout) llFolders.getChildAt(i);
				Button btnEach = (Button) llEach.getChildAt(0);
				btnEach.setBackgroundResource(color.btn_folder_drawable);
				btnEach.setTextColor(res.getColor(color.btn_folder_text));

			}
		}
		// アダプターの背景色を設定
		viewAdapter.setColorName(colorName);
	}
	// ----- Admob --------------------------------------
	// Admob広告の表示
	private void showAdv() {
		// The counter must exceed 1000 and the database must hold at least 50 records. The count
		// is read fresh here, not from total_count.
		if (mIsNoAdv == true || premium_point > 0) {
			return;
		}
		// 最低書籍登録数を満たしていない場合は終了
		// 表示カウント数を満たしていない場合は終了
		String preferenceKey = getResources().getString(R.string.advPrefereceKey);
		int count = sp.getInt(preferenceKey, 0);
		if (count > ADV_SHOW_COUNT && helper.tblBook.getBookTotalCount() >= ADV_MIN_COUNT) {
			createAdv();
		}
	}
	// 広告カウントアップ
	private void addAdvCounter() {
		addAdvCounter(ADV_INC_SAVE);// データ登録のインクリメント
	}
	/**
	 * Does nothing without ads, so purchases and points also stop the counter from growing.
	 */
	private void addAdvCounter(int cnt) {
		if (mIsNoAdv == true || premium_point > 0) {
			return;
		}
		String preferenceKey = getResources().getString(R.string.advPrefereceKey);
		int count = sp.getInt(preferenceKey, 0);
		count = count + cnt;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(preferenceKey, count);
		editor.apply();
	}
	// 広告カウントクリア（内部メソッド）
	private void clearAdvCounter() {
		String preferenceKey = getResources().getString(R.string.advPrefereceKey);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(preferenceKey, 0);
		editor.apply();
	}
	/**
	 * The ad is shown as soon as it loads. The counter is cleared only when it actually appears on
	 * screen, so a failed load or show leaves it above the threshold and the next showAdv tries
	 * again.
	 */
	private void createAdv() {
		if (mIsNoAdv == true || premium_point > 0) {
			return;
		}
		// 広告表示時のコールバック
		FullScreenContentCallback fullScreenContentCallback =
				new FullScreenContentCallback() {
					// 広告表示時
					@Override
					public void onAdShowedFullScreenContent() {
						super.onAdShowedFullScreenContent();
						// 広告カウントクリア
						clearAdvCounter();
					}
					// 広告表示失敗時
					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						super.onAdFailedToShowFullScreenContent(adError);
					}
					// 広告を閉じた時
					@Override
					public void onAdDismissedFullScreenContent() {
						super.onAdDismissedFullScreenContent();
						// 広告の破棄
						interstitialAd = null;
					}
				};
		// 広告を作成
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(
				// 広告表示を行うActivity
				this,
				// 広告ID
				getString(R.string.admob_interstitial_unit_id),
				// 広告リクエスト
				adRequest,
				// 広告読み込み完了時リスナー
				new InterstitialAdLoadCallback() {
					// 広告ロード完了時
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						// 広告を保存
						interstitialAd = ad;
						// コールバックの登録
						interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
						// 広告を表示
						interstitialAd.show(MainActivity.this);
					}
					// 広告ロード失敗時
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError adError) {
						// 特になし
					}
				}
		);
	} // end of createAdv
	// プレミアム判定
	private void checkPremiumPoint() {
		// Refreshes mIsNoAdv and premium_point from storage and charges points for time used.
		// Every path ends in setVisibleAdv, so the banner follows the result.
		this.mIsNoAdv = (sp.getInt("ini_value_kakin_no_adv", -1) > 0);
		if (this.mIsNoAdv == true) {
			setVisibleAdv();
			return;
		}
		// A start time of 0 or less means points have not started to run down, so no time is
		// charged.
		int point = sp.getInt("ini_value_premium_point", 0);
		this.premium_point = point;
		if (this.premium_point <= 0) {
			setVisibleAdv();
			return;
		}
		// プレミアムポイント使用日時の取得
		long usedPoint = sp.getLong("ini_value_premium_time", 0);
		if (usedPoint <= 0) {
			// ポイント使用開始前
			setVisibleAdv();
			return;
		}
		// 経過時間（6時間単位）から消費ポイントを算出
		int add_point = (int) Math.floor((System.currentTimeMillis() - usedPoint) / 21600000L);
		// ポイント使用日時の更新
		if (add_point > 0) {
			// One point is charged per full six hours (21600000 ms) since the stored start time.
			// For example, 3 points after 14 hours: 2 are charged, 1 remains, and the start time
			// moves forward 12 hours, so the other 2 hours count toward the next point.
			int point1st = this.premium_point;
			long newTime = 0;
			if (point1st >= add_point) {
				this.premium_point = point1st - add_point;
				newTime = usedPoint + add_point * 21600000L;
			} else {
				// When the elapsed time uses up more points than remain, the balance becomes 0 and
				// the start time is stored as 0. The message below then tells the user the points
				// are used up.
				this.premium_point = 0;
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_premium_point", this.premium_point);
			editor.putLong("ini_value_premium_time", newTime);
			editor.apply();
			// メッセージ表示、ポイント切れ(0件の場合)
			if (point1st > 0 && this.premium_point <= 0) {
				alert(getResources().getString(R.string.msg_point_used));
			}
		}
		setVisibleAdv();
	}

	// 広告表示の切り替え
	private void setVisibleAdv() {
		LinearLayout layAdv = findViewById(R.id.lay_adv);
		// Removing the views and hiding the layout turns ads off at once when a purchase or points
		// appear. A banner is only created when the layout is empty, so repeated calls do not
		// reload it.
		if (mIsNoAdv == true|| premium_point > 0) {
			// 広告非表示
			if (layAdv.getChildCount() > 0) {
				layAdv.removeAllViews();
			}
			if (layAdv.getVisibility() != View.GONE) {
				layAdv.setVisibility(View.GONE);
			}
		} else {
			// 広告表示
			if (layAdv.getChildCount() == 0) {
				// Admob画面配置
				layAdv.removeAllViews();
				// AdView作成
				mAdView = new AdView(this);
				mAdView.setAdSize(getAdSize());
				// Admob広告IDの取得
				String appUnitId = getResources().getString(R.string.admob_unit_id);
				mAdView.setAdUnitId(appUnitId);
				layAdv.addView(mAdView);
				// 広告準備
				AdRequest req = new AdRequest.Builder().build();
				// The banner's size is set before the ad unit and the load request, because the
				// size must already be known when the ad is requested.
				mAdView.loadAd(req);
				if (layAdv.getVisibility() != View.VISIBLE) {
					layAdv.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	// Admob画面全体幅に合わせる
	private AdSize getAdSize() {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float density = outMetrics.density;
			float adWidthPixels = outMetrics.widthPixels;
			// Adaptive banner sizes take a width in dp, so the screen width in pixels is divided
			// by the density. For example, 1080 px at density 3 gives 360.
			int adWidth = (int) (adWidthPixels / density);
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

	}
	// 課金履歴の確認
	private void checkKakin() {
        // Only runs while the stored purchase flag is -1. The query starts only after a successful
        // connection, so a failed setup leaves the flag undetermined until the next launch.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    getKakinHistory();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
	}
	private void getKakinHistory() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    // Any in-app purchase in the PURCHASED state turns ads off. The banner itself
                    // is updated the next time checkPremiumPoint runs, for example on onResume.
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            setKakinBuy();
                            break;
                        }
                    }
                });
	}
	private void setKakinBuy() {
		this.mIsNoAdv = true;
		// Writes 1 only when the stored flag is not yet positive, so a recorded purchase is not
		// written again.
		int flg = sp.getInt("ini_value_kakin_no_adv", -1);
		if (flg <= 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_kakin_no_adv", mIsNoAdv ? 1 : 0);
			editor.apply();
		}
	}

	// メッセージ表示
	private void alert(String msg) {
		// A plain dialog with one neutral button, used for the message that points have run out.
		String btn_name = getResources().getString(R.string.msg_ok);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		dialog.setNeutralButton(btn_name, null);
		dialog.create().show();
	}

	// 書き込み権限の許可をユーザーに求める
	private void verifyStoragePermissions() {
		// 書き込み権限を確認
		int writePermission = ActivityCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 読み出し権限を確認
		int readPermission = ActivityCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		// Asks only when at least one of the two permissions is missing. Both are requested
		// together under REQUEST_EXTERNAL_STORAGE.
		if (writePermission != PackageManager.PERMISSION_GRANTED
				|| readPermission != PackageManager.PERMISSION_GRANTED) {
			// 許可されていないので許可ダイアログを表示する
			ActivityCompat.requestPermissions(
					MainActivity.this,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE);
		}
	}
	// ユーザーの許可回答
	// 許可された場合はアプリを再起動する
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// Only the first grant result is checked. A grant leads to a dialog offering to
			// restart the app.
			case REQUEST_EXTERNAL_STORAGE:
				// 許可されたかどうかをチェックする
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可された場合
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					String msg = getResources().getString(R.string.msg_backup_system_restart);
					builder.setMessage(msg);
					builder.setPositiveButton(getResources().getString(R.string.btn_backup_positive), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// システム再起動
							systemRestart();
						}
					});
					builder.show();
				}
				return;
		}
	}
	// システム再起動
	private void systemRestart() {
		// 再起動用のインテント
		Intent intent = new Intent(this, MainActivity.class);
		// The alarm fires the PendingIntent for MainActivity 100 ms later, after System.exit has
		// ended the current process, so the app starts again fresh.
		PendingIntent restartIntent = PendingIntent.getActivity(this, 1/*ID (any)*/,
				intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()	+ 100, restartIntent);
		// アプリケーションを終了する
		System.exit(0);
	}

	// ヘルプ表示
	private void showInterHelp(int id) {
		// The id extra selects which help sequence InterHelpActivity shows. initEtc passes
		// INTERHELP_FIRST on the first launch.
		Intent intent = new Intent(MainActivity.this, InterHelpActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}
	// メッセージ表示
	private void showInterMessge() {
		// 処理済日付の取得
		String check_date = sp.getString(PREF_MSG_DATE_CHK, "");
		// システム日付
		String now_date = getToday();
		// Runs the message query at most once per calendar day. Today is saved before the loader
		// starts, and the previous check date goes into the URL (empty on the first run).
		int convert_since = convertDateToInt(check_date);
		int convert_now = convertDateToInt(now_date);
		if (convert_since < convert_now) {
			// 処理済日時更新
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(PREF_MSG_DATE_CHK, now_date);
			editor.apply();
			// 処理の実施
			String url = getResources().getString(R.string.msg_url) + "&chkdate=" + check_date;
		 	Bundle args = new Bundle();
			args.putString("url", url);
			// The same reset as for the lookup loaders, so a new day's query is not answered with
			// an earlier loader's result.
			Loader fLoader = manager.getLoader(LOADER_ID_MESSAGE);
			if (fLoader != null) {
				// Loader の前の状態をリセットして、新たにLoaderを作成する
				manager.destroyLoader(LOADER_ID_MESSAGE);
			}
			// Loader の実行
			manager.initLoader(LOADER_ID_MESSAGE, args, this);
		}
	}
	// 日付を数値変換
	private int convertDateToInt(String ymd) {
			// Removing the slashes turns yyyy/MM/dd into an eight-digit number that sorts the same
			// way as the dates. An empty or non-numeric string becomes 0, which sorts before any
			// real date.
			String tmp = ymd.replace("/", "");
			// 変換処理
			int value = 0;
			if (tmp.equals("") == true) {
				return value;
			} else {
				try {
					value = Integer.parseInt(tmp);
				} catch (Exception e) {
					value = 0;
				}
			}
			return value;
	}
}
