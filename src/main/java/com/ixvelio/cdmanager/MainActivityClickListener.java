/*
 * Handles every click on the main screen by switching on the clicked view's id. Most branches
 * drive the folder list through the MainFolderViewAdapter and then call notifyDataSetChanged;
 * others open dialogs, start a barcode scan, or call one of several optional listeners that
 * callers register through the set and remove methods. The adapter, and the activity it returns,
 * is the shared route to the views, the database helper and the selection state. Cut must succeed
 * before paste, because only a successful cut makes the paste button visible. Deleting checks the
 * selection first, then asks for confirmation, then runs DeleteDatasAsyncTask.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import com.ixvelio.cdmanager.camera.BarcodeCaptureActivity;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance is meant to be set as the click listener of many buttons, so each case below is
 * reached only through the id of the view passed to onClick.
 */
public class MainActivityClickListener implements View.OnClickListener {

    /**
     * Both the in-app scanner and the external scanner are started with this request code, so the
     * scan result returned to the activity carries the same code whichever reader was used.
     */
    private final int REQUEST_CODE_BARCODE = 2;
    /**
     * Initial reader type; readBarcode treats any value other than "1" as the in-app reader, so
     * this default selects the in-app scanner.
     */
    private final String BARCODE_READER_DEFAULT = "0";

    /**
     * Name of a private preferences file used only for the barcode-help flag, kept apart from the
     * default preferences held in sp.
     */
    private final String FILE_NAME = "main.dat";
    private final String BARCODE_HELP_SHOW = "BARCODE_HELP_VIEW";

    /**
     * Every listener field stays null until registered, and onClick checks for null, so a button
     * whose listener is not registered does nothing.
     */
    private BookInputListenerInterface bookInputlistener = null;
    private SysSearchListenerInterface sysSearchlistener = null;
    private SortOptionListenerInterface sortOptionlistener = null;

    private KoboSearchListenerInterface koboSearchlistener = null;
    private SimpleNewSearchListenerInterface simpleNewSearchlistener = null;
    private WebSearchListenerInterface webSearchlistener = null;
    private JancodeSearchListenerInterface jancodeSearchlistener = null;
    private PurchasingMngListenerInterface purchasingMnglistener = null;
    private KhinbanSearchListenerInterface khinbanSearchlistener = null;

    private BookSelectedListenerInterface bookSelectedlistener = null;
    private ShowFaqListenerInterface showFaqlistener = null;
    private ShowFreePremiumListenerInterface showFreePremiumlistener = null;

    private MainFolderViewAdapter folderViewAdapter = null;
    /**
     * Overwritten at the start of every onClick from the settings; a missing setting gives "",
     * which also selects the in-app reader.
     */
    private String barcode_reader_type = BARCODE_READER_DEFAULT;
    /**
     * Static, so all instances share it; each new instance replaces it with the default
     * preferences of its own adapter's activity.
     */
    static SharedPreferences sp;

    public MainActivityClickListener(MainFolderViewAdapter folderViewAdapter) {

        //ステータスの初期化
        this.folderViewAdapter = folderViewAdapter;
        sp = PreferenceManager.getDefaultSharedPreferences(folderViewAdapter.getActivity());
    }

    @Override
    public void onClick(View view) {

        // Read again on every click so a change in the settings takes effect without building a
        // new listener.
        barcode_reader_type = sp.getString("ini_value_barcode_reader", "");
        int id = view.getId();

        switch (id) {
            // The four toggles each open one panel; these id pairs must match the map built in
            // setAllToggleOff, or another open panel would not be closed.
            case R.id.tgl_book_save:
                swToggle(id, R.id.btn_c_book_save);
                break;
            case R.id.tgl_book_search:
                swToggle(id, R.id.btn_c_book_search);
                break;
            case R.id.tgl_etc:
                swToggle(id, R.id.btn_c_etc);
                break;
            case R.id.tgl_folder_move:
                swToggle(id, R.id.btn_c_folder_move);
                break;
            // Each navigation case changes the adapter's current folder and then calls
            // notifyDataSetChanged so the list redraws with the new contents.
            case R.id.btn_u_home:
                this.folderViewAdapter.moveHomeFolder();
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_prev:
                this.folderViewAdapter.movePrevFolder();
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_up:
                this.folderViewAdapter.moveUpFolder(null);
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_next:
                this.folderViewAdapter.moveNextFolder();
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_reload:
                this.folderViewAdapter.reloadFolder();
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_folder_plus:
                createFolder();
                break;
            case R.id.btn_u_book_plus:
                if (bookInputlistener != null) {
                    bookInputlistener.inputBookData();
                }
                break;
            case R.id.btn_u_search:
                if (sysSearchlistener != null) {
                    sysSearchlistener.sysSearch();
                }
                break;
            case R.id.btn_u_barcode:
                // The help flag defaults to true, so the first scan shows the description; both of
                // its buttons then go on to readBarcode.
                if (loadKeyBarcodeHelp()) {
                    showBarcodeDescription();
                } else {
                    readBarcode();
                }
                break;
            case R.id.btn_u_counter:
                this.folderViewAdapter.changeCounterFlg(true);
                this.folderViewAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_u_book_khinban:
                if (khinbanSearchlistener != null) {
                    khinbanSearchlistener.khinbanSearch();
                }
                break;
            case R.id.btn_u_jancode:
                if (jancodeSearchlistener != null) {
                    jancodeSearchlistener.jancodeSearch();
                }
                break;
            case R.id.btn_u_mng_purchasing:
                if (purchasingMnglistener != null) {
                    purchasingMnglistener.purchasingMng();
                }
                break;
            case R.id.btn_u_web:
                if (webSearchlistener != null) {
                    webSearchlistener.webSearch();
                }
                break;
            case R.id.btn_u_multi_select:
                this.folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_MULTI);
                break;
            case R.id.btn_u_change_color:
                // The close button of the color box reaches the same showColorBox call as the
                // button that opens it.
                folderViewAdapter.getActivity().showColorBox();
                break;
            case R.id.btn_u_power:
                folderViewAdapter.getActivity().finish();
                break;
            case R.id.btn_u_trashbox:
                deleteMultiData();
                break;
            case R.id.btn_u_sort_down:
                if (sortOptionlistener != null) {
                    sortOptionlistener.selectSortOption();
                }
                break;
            case R.id.btn_u_cut:
                this.cutElement();
                break;
            case R.id.btn_u_paste:
                this.pasteElement();
                break;
            case R.id.btn_u_select_all:
                this.folderViewAdapter.setAllSelectMode(true);
                // After select-all or select-none the listener is told with a null element, since
                // no single element caused the change.
                if(bookSelectedlistener !=null){
                    bookSelectedlistener.selectedBookData(null);
                }
                break;
            case R.id.btn_u_select_non:
                this.folderViewAdapter.setAllSelectMode(false);
                if(bookSelectedlistener !=null){
                    bookSelectedlistener.selectedBookData(null);
                }
                break;
            case R.id.btn_u_cancel:
                this.folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
                break;
            case R.id.btn_close_colorbox:
                folderViewAdapter.getActivity().showColorBox();
                break;
            case R.id.btn_u_show_faq:
                if(showFaqlistener !=null){
                    showFaqlistener.showFaq();
                }
                break;
            case R.id.btn_u_free_premium:
                if(showFreePremiumlistener !=null){
                    showFreePremiumlistener.showFreePremium();
                }
                break;
            // Ids not listed here, including views that reuse this listener by mistake, are
            // ignored.
            default:
                break;
        }
    }

    /**
     * Android flips a ToggleButton's checked state before calling onClick, so isChecked here is
     * the new state. For example, tapping the search toggle while the etc panel is open first
     * unchecks etc and hides its panel, then shows the search panel. Tapping an already open
     * toggle hides its own panel.
     */
    private void swToggle(int id,int targetId) {
        setAllToggleOff(id);
        ToggleButton tgl = (ToggleButton) folderViewAdapter.getActivity().findViewById(id);
        LinearLayout layout = (LinearLayout) folderViewAdapter.getActivity().findViewById(targetId);
        if (tgl.isChecked()) {

            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes every panel except the one for selId, and only touches toggles that are checked. It
     * ends by returning the adapter to normal selection mode, so opening or closing any panel also
     * leaves multi-select.
     */
    private void setAllToggleOff(int selId) {

        HashMap<Integer, Integer> tgllist = new HashMap<Integer, Integer>();
        tgllist.put(R.id.tgl_folder_move, R.id.btn_c_folder_move);
        tgllist.put(R.id.tgl_book_save, R.id.btn_c_book_save);
        tgllist.put(R.id.tgl_book_search, R.id.btn_c_book_search);
        tgllist.put(R.id.tgl_etc, R.id.btn_c_etc);

        for (Map.Entry<Integer, Integer> pairs : tgllist.entrySet()) {
            // getKey() returns an Integer and selId is an int, so the Integer is unboxed and the
            // ids are compared by value.
            if (pairs.getKey() != selId) {
                ToggleButton tgl = (ToggleButton) folderViewAdapter.getActivity().findViewById(pairs.getKey());
                LinearLayout layout = (LinearLayout) folderViewAdapter.getActivity().findViewById(pairs.getValue());
                if (tgl.isChecked()) {
                    tgl.setChecked(false);
                    layout.setVisibility(View.GONE);
                }
            }
        }
        this.folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
    }

    /**
     * Asks for a name in a dialog with a single text field and creates the folder inside the
     * adapter's current parent folder. A name made only of spaces is rejected by the trim check,
     * but an accepted name is stored untrimmed: " A " is saved as " A ". A negative result from
     * createFolder leaves the list as it was and shows no message.
     */
    private void createFolder() {

        final MainActivity activity = folderViewAdapter.getActivity();

        // タイトルと入力フォームを表示
        final EditText editText = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_folder_create);
        builder.setMessage(R.string.msg_folder_create);
        builder.setView(editText);

        // OKボタン押した後の処理
        builder.setPositiveButton(R.string.btn_folder_create_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String text = editText.getText().toString();

                if (text.trim().length() > 0) {
                    long folder_id = folderViewAdapter.getParentId();
                    // 入力された名前でフォルダを作成
                    long flg = folderViewAdapter.helper.tblFolder.createFolder(folder_id, text);
                    if (flg >= 0) {
                        folderViewAdapter.reloadFolder();
                        folderViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // A null listener means cancel only closes the dialog.
        builder.setNegativeButton(R.string.btn_folder_create_cancel, null);

        builder.show();
    }

    /**
     * pushElements returns how many elements were taken. Zero shows the no-data toast and keeps
     * the current selection mode. A count of 3 makes the paste button visible, shows "3 " followed
     * by the cut message, and returns to normal mode.
     */
    private void cutElement() {

        Context activity = folderViewAdapter.getActivity();
        int flg = folderViewAdapter.pushElements();

        if (flg == 0) {
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.err_pop_nodata),
                    Toast.LENGTH_SHORT).show();
        } else {

            Button btn = (Button) folderViewAdapter.getActivity().findViewById(R.id.btn_u_paste);
            btn.setVisibility(View.VISIBLE);

            Toast.makeText(activity,
                    flg + " " + activity.getResources().getString(R.string.msg_pop_cut_count),
                    Toast.LENGTH_SHORT).show();

            this.folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
        }
    }

    /**
     * Only a positive count from popElement hides the paste button and reloads the list. A count
     * of zero or less changes nothing, so the paste button stays visible. In the toast the count
     * is joined to the paste message with no space, unlike the cut toast.
     */
    private void pasteElement() {

        MainActivity activity = folderViewAdapter.getActivity();
        int flg = folderViewAdapter.popElement();
        if (flg > 0) {

            Button btn = (Button) activity.findViewById(R.id.btn_u_paste);
            btn.setVisibility(View.GONE);

            folderViewAdapter.changeMultiSelectIcon();
            folderViewAdapter.reloadFolder();
            folderViewAdapter.notifyDataSetChanged();
            Toast.makeText(activity,
                    flg + activity.getResources().getString(R.string.msg_pop_paste_count) +
                            " " + activity.getResources().getString(R.string.msg_pop_complete),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The zero count from pushElements is checked before any dialog is built, so with nothing
     * selected the user sees only the toast and no confirmation.
     */
    private void deleteMultiData() {

        Context activity = folderViewAdapter.getActivity();

        if (folderViewAdapter.pushElements() == 0) {
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.err_pop_nodata),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.title_multi_delete));
        builder.setIcon(R.mipmap.caution);

        String msg = activity.getResources().getString(R.string.msg_multi_delete_1) + "\n\n" +
                activity.getResources().getString(R.string.msg_multi_delete_2) + "\n" +
                activity.getResources().getString(R.string.msg_multi_delete_3);

        builder.setMessage(msg);

        builder.setPositiveButton(activity.getResources().getString(R.string.btn_multi_delete_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity activity = folderViewAdapter.getActivity();
                // The task receives the adapter's own list, so its background loop reads the
                // selected flags on the same Element objects the list shows and clears them.
                ArrayList<Element> data = folderViewAdapter.getFolderData();
                // Any exception while building or starting the task, such as a failed cast of the
                // context inside the constructor, is caught and dropped, so the dialog just closes
                // with nothing deleted.
                try {
                    DeleteDatasAsyncTask asyncTask = new DeleteDatasAsyncTask(activity, folderViewAdapter, data);
                    asyncTask.execute("start");
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.btn_multi_delete_cancel), null);
        builder.show();

    }

    /**
     * An inner class, so onCancelled and onPostExecute use the outer folderViewAdapter while the
     * counts and deletes use viewAdapter; from deleteMultiData both are the same object.
     * onPreExecute locks the orientation and shows a progress dialog, doInBackground deletes on a
     * worker thread, and onPostExecute reloads the list and unlocks the orientation.
     */
    public class DeleteDatasAsyncTask extends AsyncTask<String, Integer, Long> {

        Context context;
        private MainFolderViewAdapter viewAdapter;
        private ArrayList<Element> data;
        ProgressDialog dialog;
        private clsOrientationUtil clsOri = null;

        public DeleteDatasAsyncTask(Context context, MainFolderViewAdapter viewAdapter, ArrayList<Element> data) {
            this.context = context;
            this.viewAdapter = viewAdapter;
            this.data = data;
            // The context is cast to Activity here, so passing a non-Activity context throws
            // ClassCastException before the task can run.
            clsOri = new clsOrientationUtil((Activity) context);
        }

        @Override
        protected void onPreExecute() {

            clsOri.lockOrientation();
            dialog = new ProgressDialog(this.context);
            dialog.setTitle(this.context.getResources().getString(R.string.msg_delete_title));
            dialog.setMessage(this.context.getResources().getString(R.string.msg_delete_execution));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            // The maximum is the selected count taken before the loop. Because cnt rises once per
            // selected element, the bar reaches this maximum when the count matches the selected
            // flags in data.
            int max = this.viewAdapter.SelectedCount();
            dialog.setMax(max);
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Long doInBackground(String... params) {

            // Nothing assigns result after this, so the task always returns 0.
            Long result = 0L;
            Long work_id = 0L;
            Element elm = null;
            int cnt = 0;
            for (Iterator<Element> it = data.iterator(); it.hasNext(); ) {

                // Cancellation is checked before each element, so elements after the stop point
                // keep their selected flag and are not deleted.
                if (this.isCancelled()) {
                    break;
                }

                elm = it.next();
                // For example, with five elements of which the second and fourth are selected,
                // progress is published as 1 and then 2. A folder goes to deleteFolderData; any
                // other type goes to deleteBook.
                if (elm.getSelected()) {
                    publishProgress(++cnt);
                    work_id = elm.getId();
                    if (elm.getType() == Element.TYPE_FOLDER) {
                        this.viewAdapter.helper.tblFolder.deleteFolderData(work_id);
                    } else {
                        this.viewAdapter.helper.tblBook.deleteBook(work_id);
                    }
                    // Clearing the flag means the element no longer counts as selected when the
                    // list is shown again.
                    elm.setSelected(false);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the value passed to publishProgress, so the dialog may be
            // updated here but not in doInBackground.
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            folderViewAdapter.changeMultiSelectIcon();
            folderViewAdapter.reloadFolder();
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(final Long result) {
            // The orientation is unlocked only after the list has reloaded and the dialog is gone.
            folderViewAdapter.changeMultiSelectIcon();
            folderViewAdapter.reloadFolder();
            dialog.dismiss();
            clsOri.unlockOrientation();
        }
    }

    // 設定に応じたバーコード読み取り
    private void readBarcode() {
        // Only the exact string "1" selects the external scanner; "0", "" or any other value uses
        // the in-app reader.
        if (this.barcode_reader_type.equals("1")) {
            this.readOuterBarcode();
        } else {
            this.readInnerBarcode();
        }
    }

    // アプリ内部でバーコードを読み取り
    private void readInnerBarcode() {
        // The intent carries three boolean extras for the capture screen. If no activity handles
        // it, the exception is dropped and nothing is shown.
        final Activity activity = folderViewAdapter.getActivity();
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", true);
        intent.putExtra("AutoCapture", true);

        try {
            activity.startActivityForResult(intent, REQUEST_CODE_BARCODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    // 別アプリ(zxing)でバーコードを読み取り
    private void readOuterBarcode() {
        final Activity activity = folderViewAdapter.getActivity();
        // setPackage makes the intent explicit to the ZXing app, so no other scanner can answer.
        // ONE_D_MODE limits the scan to one-dimensional barcodes.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_BARCODE);
        } catch (ActivityNotFoundException e) {
            // zxing非インストールの場合はマーケットに飛ばす。
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Reached only when the ZXing app is not installed; the positive button opens its
            // store page, and the negative button only closes the dialog.
            builder.setTitle(R.string.title_scanner_error)
                    .setMessage(R.string.msg_scanner_error)
                    .setPositiveButton(R.string.btn_scanner_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                            // This intent is started without a catch, so a device with nothing
                            // that handles market: links gets an ActivityNotFoundException here.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            //マーケットの起動
                            folderViewAdapter.getActivity().startActivity(marketIntent);
                        }
                    })
                    .setNegativeButton(R.string.btn_scanner_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    // バーコード読み取りの説明を表示
    private void showBarcodeDescription() {

        // Both buttons go on to scan. Only the negative button also saves false, which stops the
        // help appearing on later scans; the positive button keeps it.
        final Activity activity = folderViewAdapter.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.lbl_barcode_title));
        builder.setIcon(R.mipmap.caution);

        LayoutInflater factory = LayoutInflater.from(activity);
        View inflaterView = factory.inflate(R.layout.alert_barcode_description, null, false);

        builder.setPositiveButton(activity.getResources().getString(R.string.brn_barcode_description_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                readBarcode();
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.brn_barcode_description_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveKeyBarcodeHelp(false);
                readBarcode();
            }
        });

        builder.setView(inflaterView);
        builder.show();
    }

    private Boolean loadKeyBarcodeHelp() {
        // True when the key has never been written, so the help is shown until saveKeyBarcodeHelp
        // stores false.
        Boolean flg = true;

        final Activity activity = folderViewAdapter.getActivity();
        SharedPreferences sp = activity.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        flg = sp.getBoolean(BARCODE_HELP_SHOW, true);

        return flg;
    }

    private void saveKeyBarcodeHelp(Boolean flg) {

        final Activity activity = folderViewAdapter.getActivity();
        SharedPreferences data = activity.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();
        editor.putBoolean(BARCODE_HELP_SHOW, flg);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next loadKeyBarcodeHelp already sees the new value.
        editor.apply();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setBookInputListener(BookInputListenerInterface listener) {
        // Replaces any listener registered before, since each kind holds only one.
        this.bookInputlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeBookInputListener() {
        // After removal the book-add button does nothing, because onClick skips a null listener.
        this.bookInputlistener = null;
    }

    // リスナーを実装するための条件
    public interface BookInputListenerInterface extends EventListener {
        void inputBookData();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setSysSearchListener(SysSearchListenerInterface listener) {
        this.sysSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeSysSearchListener() {
        this.sysSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface SysSearchListenerInterface extends EventListener {
        void sysSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setSortOptionListener(SortOptionListenerInterface listener) {
        this.sortOptionlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeSortOptionListener() {
        this.sortOptionlistener = null;
    }

    // リスナーを実装するための条件
    public interface SortOptionListenerInterface extends EventListener {
        void selectSortOption();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setKoboSearchListener(KoboSearchListenerInterface listener) {
        this.koboSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeKoboSearchListener() {
        this.koboSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface KoboSearchListenerInterface extends EventListener {
        void koboSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setSimpleNewSearchListener(SimpleNewSearchListenerInterface listener) {
        this.simpleNewSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeSimpleNewSearchListener() {
        this.simpleNewSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface SimpleNewSearchListenerInterface extends EventListener {
        void simpleNewSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setWebSearchListener(WebSearchListenerInterface listener) {
        this.webSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeWebSearchListener() {
        this.webSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface WebSearchListenerInterface extends EventListener {
        void webSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setJancodeSearchListener(JancodeSearchListenerInterface listener) {
        this.jancodeSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeJancodeSearchListener() {
        this.jancodeSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface JancodeSearchListenerInterface extends EventListener {
        void jancodeSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setKhinbanSearchListener(KhinbanSearchListenerInterface listener) {
        this.khinbanSearchlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeKhinbanSearchListener() {
        this.khinbanSearchlistener = null;
    }

    // リスナーを実装するための条件
    public interface KhinbanSearchListenerInterface extends EventListener {
        void khinbanSearch();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setPurchasingMngListener(PurchasingMngListenerInterface listener) {
        this.purchasingMnglistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removePurchasingMngListener() {
        this.purchasingMnglistener = null;
    }

    // リスナーを実装するための条件
    public interface PurchasingMngListenerInterface extends EventListener {
        void purchasingMng();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setShowFaqListener(ShowFaqListenerInterface listener) {
        this.showFaqlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeShowFaqListener() {
        this.showFaqlistener = null;
    }

    // リスナーを実装するための条件
    public interface ShowFaqListenerInterface extends EventListener {
        void showFaq();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setShowFreePremiumListener(ShowFreePremiumListenerInterface listener) {
        this.showFreePremiumlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeShowFreePremiumListener() {
        this.showFreePremiumlistener = null;
    }

    // リスナーを実装するための条件
    public interface ShowFreePremiumListenerInterface extends EventListener {
        void showFreePremium();
    }

    // このメソッドを別クラスから呼び出して、リスナーを登録
    public void setBookSelectedListener(BookSelectedListenerInterface listener) {
        this.bookSelectedlistener = listener;
    }

    // このメソッドを別クラスから呼び出して、リスナーを削除
    public void removeBookSelectedListener() {
        this.bookSelectedlistener = null;
    }

    // リスナーを実装するための条件
    public interface BookSelectedListenerInterface extends EventListener {
        /**
         * The argument is null when this is called from the select-all and select-none cases in
         * onClick.
         */
        void selectedBookData(Element element);
    }

}
