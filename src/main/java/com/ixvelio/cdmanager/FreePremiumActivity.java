/*
 * Screen where the user watches a rewarded video ad to earn premium points. The points are kept
 * under ini_value_premium_point in the default shared preferences and shown in a local HTML page
 * through a JavaScript setPoint call. onCreate starts an ad load and a one-second Handler task
 * that animates the button's waiting label with dots until isRewardLoaded turns true, then
 * switches the button to its show style. Tapping the button asks for confirmation and plays the
 * ad; a reward adds its amount to the stored total and pushes the new total to the page. After a
 * reward, a dismissal or a failure to show, countOn loads a fresh ad and restarts the animation.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *FreePremiumActivity
 *
 * クラス概要  :　フリープレミアムアクティビティクラス
 */
public class FreePremiumActivity extends AppCompatActivity {
    /**
     * Base waiting label; the animation appends up to LOOP_MAX dots to it.
     */
    private String loopTxt;
    private Button btnShowAd;
    private Handler mHandler;
    /**
     * Value countOff stores in loopNum once an ad is ready; countOn resets loopNum to 0 before the
     * animation starts again.
     */
    private final int LOOP_OFF = -1;
    /**
     * Largest number of dots. The tick after one that shows 10 dots shows the bare label, and the
     * count starts over.
     */
    private final int LOOP_MAX = 10;
    /**
     * Overwritten with the ad's reward amount before each use in updatePointsCount.
     */
    private int add_point = 1;
    /**
     * Set true only by the load callback and set back to false at the start of every load; the
     * polling task and the click handler both read it.
     */
    private Boolean isRewardLoaded = false;
    private int loopNum = LOOP_OFF;
    /**
     * Single static formatter shared by all instances, used by addLog to stamp the time of day as
     * HH:mm:ss.
     */
    private static final SimpleDateFormat mLogDateFormat = new SimpleDateFormat(
            "HH:mm:ss", Locale.JAPAN);
    /**
     * Static so the WebView callback and updatePointsCount read the same preferences; it is
     * assigned in onCreate before either can run.
     */
    static SharedPreferences sp;
    /**
     * Holds the loaded ad until it is shown; it is cleared when the ad is dismissed or fails to
     * show.
     */
    private RewardedAd mRewardedVideoAd;
    /**
     * onCreate（）
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_premium);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //PreferenceManagerのインスタンス化
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // loopTxt has to be read before btnEnabled(false), which puts it on the button.
        loopTxt = getResources().getString(R.string.btn_free_premium_preparation);
        btnShowAd = (Button)findViewById(R.id.btn_show);
        btnEnabled(false);
        // The handler must exist before countOn posts the first tick to it.
        mHandler = new Handler();
        initWebView();
        initListener();
        countOn();
    }
    /**
     * Resumeオーバーライド
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pauseオーバーライド
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Destroyオーバーライド
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the self-reposting task stops together with the activity.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }
    /*
    動画報酬版ダイアログ表示
 */
    private void showMovieReward(){
        // Checked again here so the confirmation dialog only appears when an ad is ready; the
        // cancel button just closes the dialog.
        if (isRewardLoaded){
            addLog("動画広告の準備が完了しました。");
            //ダイアログ表示
            new AlertDialog.Builder(this)
                    .setTitle("動画の再生確認")
                    .setMessage("動画を再生しますか？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showRewardedVideo();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /*
        WebView初期化
     */
    private void initWebView(){
        WebView wView = (WebView) findViewById(R.id.web_page);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.loadUrl("file:///android_asset/free_premium.html");
        // The client is attached after loadUrl. Its onPageFinished pushes the stored point total
        // into the page, or 0 when nothing has been saved yet.
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                int pt = sp.getInt("ini_value_premium_point", 0);
                setPoint(pt);
            }
        });
    }
    /*
        リスナー登録
     */
    private void initListener(){
        int[] ids = {
                R.id.btn_show,
                R.id.btn_close,
        };
        // Both buttons get the same listener class, which switches on the view id.
        for (int id:ids) {
            findViewById(id).setOnClickListener(new ButtonClickListener());
        }
    }
    private void addLog(String text) {
        Date logTime = new Date();

        // Builds a line of the form "HH:mm:ss : text" from the current time.
        final String logLine = mLogDateFormat.format(logTime) + " : " + text;
    }

    /*
        ボタン押下イベント
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_show:
                    //広告リワードの準備ができていれば動画報酬を出す
                    if (isRewardLoaded){
                        showMovieReward();
                    }
                    break;
                case R.id.btn_close:
                    finish();
                    break;
            }
        }
    }
    /**
     * Only the text, background drawable and text color change here. The view stays clickable in
     * both states, so clicks are gated by isRewardLoaded in the listener. Enabling also calls
     * countOff.
     */
    private void btnEnabled(boolean isEnabled){
        String txt = "";
        int resId;
        int resColorId;
        if (isEnabled){
            countOff();
            txt = getResources().getString(R.string.btn_free_premium_show);
            resId = R.drawable.button_free_premium_show;
            resColorId = R.color.free_premium_show;
        } else {
            txt = loopTxt;
            resId = R.drawable.button_free_premium_preparation;
            resColorId = R.color.free_premium_preparation;
        }
        btnShowAd.setText(txt);
        btnShowAd.setBackgroundResource(resId);
        int color = getResources().getColor(resColorId);
        btnShowAd.setTextColor(color);
    }
    private void countOn(){
        //動画広告をプリロードする
        loadRewardedVideoAd();
        // The load just started runs asynchronously, and isRewardLoaded stays false until
        // onAdLoaded fires.
        loopNum = 0;
        // The first tick runs one second later, and the task then reposts itself.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }
    private void countOff(){
        loopNum = LOOP_OFF;
    }
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The polling chain ends when an ad is ready; if loading fails, it keeps reposting
            // every second until the activity is destroyed.
            if (isRewardLoaded){
                // Switches the button to its show style and ends the chain by returning without
                // reposting.
                btnEnabled(true);
                return;
            }
            String txt = loopTxt;
            // Example: with loopNum at 3 it becomes 4 and the button reads the label plus four
            // dots. At loopNum 10 it resets to 0 and shows the bare label, so one full cycle takes
            // 11 ticks.
            if (loopNum < LOOP_MAX){
                loopNum++;
                StringBuilder sb = new StringBuilder();
                //文字列連結
                sb.append(txt);
                for (int i = 0; i < loopNum; i++){
                    sb.append(".");
                }
                txt = sb.toString();
            } else {
                loopNum = 0;
            }
            btnShowAd.setText(txt);
            mHandler.postDelayed(this, 1000);
        }
    };
    /**
     * setPoint
     */
    private void setPoint(final int pt){

        // WebView calls have to run on the UI thread, so the script is posted there; runOnUiThread
        // runs it at once when the caller is already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wView = (WebView) findViewById(R.id.web_page);
                // For pt 5 the loaded URL is javascript:setPoint(5);, which calls that function in
                // the local page.
                StringBuilder url = new StringBuilder("javascript:");
                url.append("setPoint(");
                url.append(pt);
                url.append(");");
                wView.loadUrl(url.toString());
            }
        });
    }
    /**
     * 広告報酬仮想通貨を加算
     *
     * @param num 加算するポイント数
     */
    private void updatePointsCount(int num) {
        //数量に加算
        int pt = sp.getInt("ini_value_premium_point", 0) + num;
        //ファイル更新
        SharedPreferences.Editor editor = sp.edit();
        // Adds num to the stored total, counting a missing total as 0. For example, a stored 3
        // plus num 2 writes 5, and 5 is then pushed to the page.
        editor.putInt("ini_value_premium_point", pt);
        // Records when the last award happened, in milliseconds since the epoch.
        editor.putLong("ini_value_premium_time", System.currentTimeMillis());
        //背景色の設定が0であれば1に変更
        if (num > 0 && sp.getInt("ini_value_premium_backcolor", 0) == 0){
            // Only a positive award turns a background color setting of 0 into 1; any other stored
            // value is left as it is.
            editor.putInt("ini_value_premium_backcolor", 1);
        }
        // apply writes to disk asynchronously; setPoint uses the local pt, so the page does not
        // wait on that write.
        editor.apply();
        setPoint(pt);
    }
    //リワード広告ロード
    private void loadRewardedVideoAd() {
        // Cleared first so the button returns to waiting until the new ad arrives.
        isRewardLoaded = false;
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // 広告が表示されるときに呼び出されます。
                        super.onAdShowedFullScreenContent();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // 広告の表示に失敗した場合に呼び出されます。
                        super.onAdFailedToShowFullScreenContent(adError);
                        // The held ad is dropped, the button goes back to waiting, and a new load
                        // starts.
                        mRewardedVideoAd = null;
                        btnEnabled(false);
                        countOn();
                    }
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // 閉じるをタップし、広告を閉じるときに呼び出されます。
                        mRewardedVideoAd = null;
                        //ボタンを利用不可にする
                        btnEnabled(false);
                        countOn();
                    }
                };
        // The ad unit id comes from a string resource, and the result arrives later through one of
        // the two callbacks below.
        RewardedAd.load(
                this,
                getString(R.string.admob_reward_unit_id),
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedVideoAd = rewardedAd;
                        // The full-screen callback is attached before isRewardLoaded is raised, so
                        // any ad the user can open already reports dismissals and show failures.
                        mRewardedVideoAd.setFullScreenContentCallback(fullScreenContentCallback);
                        isRewardLoaded = true;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        String msg = getResources().getString(R.string.msg_free_premium_fail);
                        // Failure shows two toasts, one from a string resource and one with fixed
                        // text. isRewardLoaded stays false, so the button keeps its waiting style.
                        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                        String errorMessage = String.format("広告の読込に失敗しました");
                        Toast.makeText(FreePremiumActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * 動画報酬広告の初期化
     */
    private void initRewardAd(){
    }
    private void showRewardedVideo() {
        // Does nothing when no ad is held, for example after a dismissal has cleared it.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.show(
                    this,
                    new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // User earned the reward.
                            add_point = rewardItem.getAmount();
                            // The amount reported by the ad is added, rather than a fixed value.
                            updatePointsCount(add_point);
                            String msg = getResources().getString(R.string.msg_free_premium_complete);
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            // Starts loading the next ad right after the reward; the dismissal
                            // callback also calls countOn when the ad closes.
                            countOn();
                        }
                    });
        }
    }
}
