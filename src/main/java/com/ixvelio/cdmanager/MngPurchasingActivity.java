/*
 * Shows totals per month or per year through MngPurchasingAdapter, with each row summed in either
 * the suu or the kingaku mode. It opens in month view for the current calendar year. Tapping a
 * year row drills into that year's months, and tapping a month with a nonzero count opens
 * MngActivity filtered to that month. Returning from there with a cancel result reloads the
 * totals. Each load shows a spinner dialog and dismisses it once the synchronous adapter call
 * returns.
 */
package com.ixvelio.cdmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MngPurchasingActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
    public enum VIEWMODE {year, month};
    public enum SUMMODE {suu, kingaku};
    /**
     * Tags the MngActivity launch so onActivityResult can recognise its result.
     */
    private final int REQUEST_CODE_SHOW_MONTH = 1;
    /**
     * Assigned in onCreate and read by initEtc, so initEtc must run after it.
     */
    static SharedPreferences sp = null;
    private VIEWMODE vmode;
    private SUMMODE smode;
    private ProgressDialog pdialog = null;
    private DbHelper helper = null;
    private MngPurchasingAdapter viewAdapter = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng_purchasing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 共有プリファレンスを取得
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The modes are set before initVisible, which reads vmode, and initDb must run before
        // settingSearchPage, which uses the adapter.
        this.vmode = VIEWMODE.month;
        this.smode = SUMMODE.suu;
        initVisible();
        initDb();
        initListener();
        initEtc();
        Toast.makeText(this, getResources().getString(R.string.msg_pmng_exp), Toast.LENGTH_LONG).show();
        // getYearStr gives the four-digit current year, which is parsed to an int to filter the
        // first page.
        settingSearchPage(Integer.parseInt(getYearStr()));
    }
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.REQUEST_CODE_SHOW_MONTH) {
            // Only a cancel result triggers a reload, which reuses the adapter's current query
            // through reloadData.
            if (resultCode == RESULT_CANCELED) {
                reloadPage();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ElementMng ele = (ElementMng) this.viewAdapter.getItem(position);
        // In year view, the tapped row's date string is parsed as a year number and used to load
        // that year's months.
        if (this.vmode == VIEWMODE.year) {
            this.vmode = VIEWMODE.month;
            settingSearchPage(Integer.parseInt(ele.getDateStr()));
        } else {
            // A month with a zero count opens nothing and shows a message instead.
            if (ele.getPcount() > 0) {
                Intent intent = new Intent(this, MngActivity.class);
                intent.putExtra("searchDate", ele.getDateStr());
                intent.putExtra("title", getTitle());
                startActivityForResult(intent, REQUEST_CODE_SHOW_MONTH);
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_mng_null), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onClick(View view) {
        // ボタンがクリックされた時に呼び出されます
        switch (view.getId()) {
            case R.id.btn_pmng_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // Year 0 skips the bdate filter, so the year view covers every date.
            case R.id.btn_pmng_year:
                this.vmode = VIEWMODE.year;
                settingSearchPage(0);
                break;
        }
    }
    private void initVisible()
    {
        Button btnChangeYear = findViewById(R.id.btn_pmng_year);
        // The year button is hidden while the year view is already shown; settingSearchPage calls
        // this again after vmode changes.
        if (this.vmode == VIEWMODE.year) {
            btnChangeYear.setVisibility(View.GONE);
        }
        else
        {
            btnChangeYear.setVisibility(View.VISIBLE);
        }
    }
    private void initDb() {
        // LayoutInflaterを取得
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        this.helper = new DbHelper(this);
        this.viewAdapter = new MngPurchasingAdapter(this, this.helper, inflater);
        ListView uListview = findViewById(R.id.search_list);
        uListview.setAdapter(this.viewAdapter);
    }
    private void initListener()
    {
        int[] buttonArray = {R.id.btn_pmng_year, R.id.btn_pmng_cancel};
        for (int btnid : buttonArray) {
            findViewById(btnid).setOnClickListener(this);
        }
        ((ListView)findViewById(R.id.search_list)).setOnItemClickListener(this);
    }
    private void initEtc() {
        String colorStr = sp.getString("ini_value_color", "");
        changeColor(colorStr);
    }
    /**
     * Takes the clicked radio button; any button other than rb_pmng_kingaku selects suu mode.
     */
    public void onClickMode(View v)
    {
        int checkedId = ((RadioButton)v).getId();
        if( checkedId == R.id.rb_pmng_kingaku) {
            this.smode = SUMMODE.kingaku;
        } else {
            this.smode = SUMMODE.suu;
        }
        this.viewAdapter.reloadData(this.vmode, this.smode);
        this.viewAdapter.setTani(getTaniName());
    }
    /**
     * Passing 0 or less loads without a date filter. Otherwise bdate is bound between the
     * zero-padded four-digit year plus "/01/01" and the same year plus "/12/31", so the comparison
     * works on strings in that slash format.
     */
    private void settingSearchPage(int year)
    {
        StringBuilder builder = new StringBuilder();
        List<String> paramList = new ArrayList<>();
        //デフォルト待機
        showWaitDialog();

        initVisible();
        this.viewAdapter.setYear(year);

        if (year > 0) {
            builder.append(" and bdate between ? and ?");
            String dst = String.format(Locale.JAPAN, "%04d", year) + "/";
            paramList.add(dst + "01/01");
            paramList.add(dst + "12/31");
        }

        // The unit label is set before loading so it matches the sum mode being loaded.
        this.viewAdapter.setTani(getTaniName());

        //検索実行
        String[] params = paramList.toArray(new String[0]);
        this.viewAdapter.loadData(this.vmode, this.smode, builder.toString(), params);
        ListView uListview = findViewById(R.id.search_list);
        uListview.setVisibility(View.VISIBLE);
        // Posted so the scroll back to the top happens after the list has taken in the new data.
        uListview.post(new Runnable() {
            @Override
            public void run() {
                ListView uListview = findViewById(R.id.search_list);
                uListview.setSelection(0);
            }
        });
        // The load is synchronous, so the dialog is dismissed as soon as it returns.
        pdialog.dismiss();
    }
    private  String getYearStr()
    {
        // 現在日時を取得・作成
        Calendar cal = Calendar.getInstance();
        return (String) DateFormat.format("yyyy", cal);
    }
    private String getTaniName()
    {
        if(this.smode == SUMMODE.kingaku)
        {
            return getResources().getString(R.string.msg_pmng_sum_kingaku);
        }
        else {
            return getResources().getString(R.string.msg_list_book_tani);
        }
    }
    private void reloadPage() {
        //デフォルト待機
        showWaitDialog();

        this.viewAdapter.setTani(getTaniName());
        this.viewAdapter.reloadData(this.vmode, this.smode);
        pdialog.dismiss();
    }

    private void showWaitDialog() {
        // The dialog is built once and reused on later loads.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String msg = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(msg);
            //ダイアログ外へのタッチを通し、背景を暗くしない
            final Window dialogWindow = pdialog.getWindow();
            // Touches outside the dialog reach the screen behind it, and that screen is not
            // dimmed.
            dialogWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialogWindow.clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        }
        pdialog.show();
    }
    /**
     * Applies fixed colour resources to the button bar, main view, list frame, list background and
     * divider. The divider height of 1 dp is converted to pixels for setDividerHeight.
     */
    public void changeColor(String colorStr) {
        final float listDividerHeight = 1.0f;  // リストの行間[dp]
        clsColor cColor = new clsColor();
        Resources res = getResources();
        int backcolor;

        //ボタン全般
        RelativeLayout lay_button = findViewById(R.id.lay_button);
        lay_button.setBackgroundResource(R.color.mng_purchasing_button_background);
        //メインビュー全体の背景
        LinearLayout mainview = findViewById(R.id.mainview);
        mainview.setBackgroundResource(R.color.mng_purchasing_main_background);
        //リストフレーム
        LinearLayout list_back = findViewById(R.id.list_back_pmng);
        list_back.setBackgroundResource(R.color.mng_purchasing_list_frame);
        //リストの区切り線と背景
        backcolor = res.getColor(R.color.mng_purchasing_list_sep);
        ColorDrawable grayColor = new ColorDrawable(backcolor);
        ListView uListview = (ListView) findViewById(R.id.search_list);
        uListview.setDivider(grayColor);
        uListview.setBackgroundResource(R.color.mng_purchasing_list_background);
        uListview.setDividerHeight((int) cColor.convertDpToPixel(listDividerHeight, getApplicationContext()));
    }
}
